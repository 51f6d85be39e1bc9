/*
 * Handles a press on the invite button of the activity report section. It logs the press, disables
 * invite mode and unchecks the button, then drops group filtering and redraws the button. Finally
 * it hands over to the section's back handling.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class InviteClickListener3 implements View.OnClickListener {
    public final String tag;
    public final GroupLayoutController.ActivityReportSection owner;

    public InviteClickListener3(GroupLayoutController.ActivityReportSection owner, GroupLayoutController grid, String tag) {
        this.owner = owner;
        this.tag = tag;
    }

    @Override
    public void onClick(View view) {
        owner.grid.app.logUserAction(tag, "pressed tbInvite", ActionLog.BUTTON_PRESSED, R.id.tbInvite);

        owner.grid.app.mainActivity.inviteMode.setEnabled(false);
        owner.inviteButton.setChecked(false);

        // Group filtering is dropped by nulling the id filter and resetting the group's member
        // list.
        owner.grid.controller.groupIdFilter = null;
        owner.grid.controller.myGroup.members.reset();
        owner.inviteButton.setHint(null);
        // The button is redrawn after its hint is cleared, so the redrawn button shows no hint.
        owner.grid.app.mainActivity.updateButton(owner.inviteButton);

        owner.handleBack();

    }
}
