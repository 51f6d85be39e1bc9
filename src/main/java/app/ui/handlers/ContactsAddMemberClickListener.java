/*
 * Handles a press on the contacts section's add-member toggle. It logs the press and unchecks the
 * toggle, then creates a new member row for the controller's current group. It passes that row
 * through createGroupInfo and opens an EditMemberDialog on the result with mode 2.
 */
package app.ui.handlers;

import android.view.View;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

import app.log.ActionLog;

public class ContactsAddMemberClickListener implements View.OnClickListener {
    public final GroupLayoutController.ContactsSection holder;
    public final String tag;

    @Override
    public void onClick(View v) {
        holder.grid.app.logEvent( tag, "pressed tbContactsAddMember", ActionLog.BUTTON_PRESS, R.id.tbContactsAddMember);
        // Unchecked right away, so the toggle stays a press-only button while the member dialog is
        // shown.
        holder.addToggle.setChecked( false );

        LocalDatabase.MemberTable.MemberRow consentRecord =
                holder.grid.app.localDatabase.memberTable.newMemberRow(holder.grid.controller.currentGroup.groupId);
        Lev_ThisApplication.LocatedDevice h = holder.grid.createGroupInfo( consentRecord );

        // open the dialog to add a member
        new EditMemberDialog( holder.grid.controller, h, 2 );

    }

    public ContactsAddMemberClickListener(GroupLayoutController.ContactsSection holder, GroupLayoutController controller, String tag) {
        this.holder = holder;
        this.tag = tag;
    }
}
