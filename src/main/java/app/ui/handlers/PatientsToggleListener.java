/*
 * Toggles the members section of a group layout from its header. The current visibility of the
 * detail layout decides the branch and the logged HIDE or SHOW suffix. A visible section just
 * triggers a layout refresh; a hidden one closes the other sections, refreshes them and expands
 * this one. Exceptions are logged rather than thrown.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import app.ui.handlers.GroupLayoutController.MembersSection;

import com.torrenia.mobility.trustedlocationaid.R;

public class PatientsToggleListener implements View.OnClickListener {
public final MembersSection owner;

@Override
public void onClick(View v) {
    try {
        boolean wasVisible = owner.detailLayout.getVisibility() == View.VISIBLE;
        owner.grid.app.recordClick(logTag, "pressed llGroupSectionPatients" + (wasVisible ? " HIDE" : " SHOW"), ActionLog.CATEGORY_CLICK, R.id.llGroupSectionPatients);
        if (wasVisible) {
            owner.grid.refreshLayout();
        } else {
            owner.grid.closeOtherSections();
            owner.grid.refreshSections();
            owner.expand();
        }

    } catch (Exception ex) {
        owner.grid.app.logException(logTag, ex, null);
    }
}

public PatientsToggleListener(MembersSection owner, GroupLayoutController groupController, final String logTag) {
    this.owner = owner;
    this.logTag = logTag;
}

public final String logTag;

}
