/*
 * Handles a tap on the filter-tasks-by-member toggle. It logs the press and unchecks the toggle so
 * it works as a push button. It then creates a TaskDetailMenu for the section's host, passing the
 * member record found for the host's groupId.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class MemberFilterClickListener implements View.OnClickListener {
    public final String memberName;
    public final GroupLayoutController.AppAccessSection owner;

    public MemberFilterClickListener(GroupLayoutController.AppAccessSection s, GroupLayoutController handler, String memberName) {
        this.owner = s;
        this.memberName = memberName;
    }

    @Override
    public void onClick(View v) {
        owner.grid.app.logAction(memberName, "pressed tbFilterTasksByMember", ActionLog.BUTTON_PRESS, R.id.tbFilterTasksByMember);
        ((ToggleButton) v).setChecked(false);
        // The new menu is built here but not kept in any field.
        new TaskDetailMenu(owner.host, owner.grid.app.mainActivity, null, null, owner.grid.app.localDatabase.memberTable.findRecord(owner.host.groupId), null);
    }
}
