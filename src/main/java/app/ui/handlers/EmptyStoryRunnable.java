/*
 * Runnable that turns the story section into its empty state. It replaces every event row with a
 * single inflated row that shows the "no story events" text, then adjusts which panels are
 * visible. Exceptions are logged with the label.
 */
package app.ui.handlers;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrenia.mobility.trustedlocationaid.R;

public class EmptyStoryRunnable implements Runnable
{
    private final GroupPage owner;
    private final String label;

    public EmptyStoryRunnable(GroupPage owner, String label) {
        this.owner = owner;
        this.label = label;
    }

    @Override
    public void run() {
        try {
            GroupLayoutController.DetailSection storyPage = owner.groupController.storySection;

            // Existing rows are removed first, so the placeholder is the only row left.
            storyPage.eventsLayout.removeAllViewsInLayout();
            LinearLayout row = (LinearLayout) LayoutInflater.from(owner.context)
                    .inflate(R.layout.story_event_group, null);
            ((TextView) row.findViewById(R.id.txtStoryEventGroupText))
                    .setText(owner.resources.getString(R.string.story_no_story_events));
            storyPage.eventsLayout.addView(row);
            storyPage.eventsLayout.invalidate();
            // With no events, the menu and filter-by panels are hidden while the filter-group
            // panel is shown.
            storyPage.menuLayout.setVisibility(View.GONE);
            storyPage.filterGroupLayout.setVisibility(View.VISIBLE);
            storyPage.filterByLayout.setVisibility(View.GONE);

        } catch (Exception exc) {
            owner.app.logError(label.concat("vroot.post.run: "), exc, null);
        }
    }

}
