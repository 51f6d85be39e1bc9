/*
 * Shows or hides a detail section's type panel, always hiding the filter-by panel and unchecking
 * show-all, then re-syncs the section's filter toggles.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.LinearLayout;

public class FilterToggleListener implements View.OnClickListener {

    public final GroupLayoutController.DetailSection holder;

    /**
     * The controller argument is not kept.
     */
    public FilterToggleListener (GroupLayoutController.DetailSection h, GroupLayoutController c) {
        holder = h;
    }

    @Override
    public void onClick(View v) {
        holder.showAllButton.setChecked(false);
        holder.filterByLayout.setVisibility(View.GONE);
        LinearLayout extraPanel = holder.typeLayout;
        // GONE becomes VISIBLE; VISIBLE or INVISIBLE becomes GONE.
        extraPanel.setVisibility(extraPanel.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        holder.syncFilterToggles();
    }
}
