/*
 * On click, shows the detail section's filter group layout and opens a member filter dialog for
 * the section's host, built with the main activity and the grid's story section.
 */
package app.ui.handlers;

import android.view.View;

public class ShowPanelClickListener implements View.OnClickListener {

    public final GroupLayoutController.DetailSection holder;

    public ShowPanelClickListener(GroupLayoutController.DetailSection holder, GroupLayoutController page) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        holder.filterGroupLayout.setVisibility(View.VISIBLE);
        new StoryFilterMemberDialog(holder.host, holder.grid.app.mainActivity, holder.grid.storySection);
    }
}
