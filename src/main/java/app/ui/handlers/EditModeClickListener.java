/*
 * On click, resets the detail section's story filter to "off, show all" and opens the section. It
 * checks the off and show-all buttons and unchecks the member and place filters. It clears every
 * member and place selection field and hides the type layout, then re-syncs toggles, prepares
 * story event filters and opens.
 */
package app.ui.handlers;

import android.view.View;

public class EditModeClickListener implements View.OnClickListener {

    public final GroupLayoutController.DetailSection holder;

    public EditModeClickListener(GroupLayoutController.DetailSection holder, GroupLayoutController page) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        holder.filterOffButton.setChecked(true);
        holder.filterGroupLayout.setVisibility(View.VISIBLE);
        holder.filterMemberButton.setChecked(false);
        holder.filterPlaceButton.setChecked(false);
        holder.showAllButton.setChecked(true);
        holder.selectDefaultEventTypes();
        // The selection fields are cleared before the sync, prepare and open calls below, so those
        // calls run against the cleared state.
        holder.memberId = null;
        holder.memberName = null;
        holder.placeId = null;
        holder.placeName = null;
        holder.placeIconKey = null;
        holder.typeLayout.setVisibility(View.GONE);
        holder.syncFilterToggles();
        holder.prepareStoryEventFilters();
        holder.openSection();
    }
}
