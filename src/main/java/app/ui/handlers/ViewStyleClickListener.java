/*
 * Opens the sort-style dialog from the all-members section. It logs the press and unchecks the
 * view-style toggle, then builds a SortStyleDialog with the grid's controller and the main
 * activity.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class ViewStyleClickListener implements View.OnClickListener {
    public final GroupLayoutController.AllMembersSection owner;
    public final String logTag;

    public ViewStyleClickListener(GroupLayoutController.AllMembersSection AllMembersSectionIn, GroupLayoutController group, String logTagIn) {
        this.owner = AllMembersSectionIn;
        this.logTag = logTagIn;
    }

    @Override
    public void onClick(View v) {
        this.owner.grid.app.logAction(logTag, "pressed tbAllMembersViewStyle", ActionLog.UI_ACTION, R.id.tbAllMembersViewStyle);
        // The toggle is unchecked before the dialog is created, so it does not stay pressed while
        // the dialog shows.
        this.owner.viewStyleToggle.setChecked(false);
        SortStyleDialog dialogViewStyle = new SortStyleDialog(this.owner.grid.controller, null, null, null, this.owner.grid.app.mainActivity, false);
    }
}
