/*
 * Handles a press of the add-member button by logging it, unchecking the add toggle, creating a
 * new member row and opening the member edit dialog on a device record built from that row. All
 * state is reached through the section holder's grid, so the grid, its app and its controller must
 * be set before the first click.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class AddMemberClickListener implements View.OnClickListener {

    public final GroupLayoutController.MembersSection holder;
    public final String         logTag;

    public AddMemberClickListener(GroupLayoutController.MembersSection holder,
                                  GroupLayoutController controller,
                                  String tag) {
        this.holder = holder;
        this.logTag = tag;
    }

    @Override
    public void onClick(View v) {
        holder.grid.app.logButtonPress(logTag, "pressed tbPatientsAddMember",
                ActionLog.BUTTON_PRESS, R.id.tbPatientsAddMember);
        holder.addToggle.setChecked(false);

        // localDatabase.member must be set. A null member fails here, and nothing in this handler
        // catches it.
        LocalDatabase.MemberTable mem = holder.grid.app.localDatabase.memberTable;
        Lev_ThisApplication.LocatedDevice locatedDevice =
                holder.grid.deviceInfo;

        // The row takes its group id from the controller's myGroup, so myGroup must be non-null
        // when the button is pressed.
        final LocalDatabase.MemberTable.MemberRow newMemberRecord =
                mem.newMemberRow(
                        holder.grid.controller.myGroup.groupId);

        Lev_ThisApplication.LocatedDevice newMemberGroupInfo =
                holder.grid.createGroupInfo(newMemberRecord);
        new EditMemberDialog(
                holder.grid.controller,
                newMemberGroupInfo,
                4);
    }
}
