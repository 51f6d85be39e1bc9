/*
 * Handles a press of the add-member toggle in the all-members section. It logs the press, unchecks
 * the toggle, creates a new member row for the controller's current group, turns that row into a
 * device record through createGroupInfo and opens EditMemberDialog on it in add mode.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import app.ui.handlers.GroupLayoutController.AllMembersSection;
import app.ui.handlers.LocalDatabase.MemberTable.MemberRow;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class AddMemberClickListener2 implements View.OnClickListener {
    public final String label;
    public final AllMembersSection host;

    public AddMemberClickListener2(final AllMembersSection host, GroupLayoutController parent, String label) {
        this.host = host;
        this.label = label;
    }

    @Override
    public void onClick(View view) {
        host.grid.app.logUserAction( label, "pressed tbAllMembersAddMember", ActionLog.BUTTON_PRESS, R.id.tbAllMembersAddMember);
        // Unchecking at once makes the toggle behave as a momentary button, so it never stays
        // checked after a press.
        host.addMemberToggle.setChecked(false); // addMember.
        Lev_ThisApplication.LocatedDevice deviceInfo = host.grid.deviceInfo;
        // The new row is keyed by the current group's key, so controller.myGroup must already be
        // set when this fires.
        MemberRow memberRow = host.grid.app.localDatabase.memberTable.newMemberRow(host.grid.controller.myGroup.groupKey);
        Lev_ThisApplication.LocatedDevice rc = host.grid.createGroupInfo(memberRow);
        new EditMemberDialog(host.grid.controller, rc, 1); // Add
    }
}
