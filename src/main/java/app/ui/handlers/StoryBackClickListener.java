/*
 * Back-button handler for the story detail section. It logs the press, unchecks the section's back
 * toggle and asks the section to collapse through tryCollapse.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class StoryBackClickListener implements View.OnClickListener
{
    public final GroupLayoutController.DetailSection storyPage;
    public final String label;

    public StoryBackClickListener(GroupLayoutController.DetailSection storyPage, GroupLayoutController controller, String contrlName) {
        this.storyPage = storyPage;
        label = contrlName;
    }

    @Override
    public void onClick(View view) {
        storyPage.grid.app.logUserAction(label, "pressed tbStoryBack",
                ActionLog.ACTION_CLICK, R.id.tbStoryBack);
        // reset the triggering button
        storyPage.backButton.setChecked(false);
        storyPage.tryCollapse();
    }

}
