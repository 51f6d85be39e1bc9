package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Leaves invite mode: disables it, unchecks and clears the invite button, then goes back.
 */
public class InviteClickListener3 implements View.OnClickListener {
    public final String tag;
    public final MemberIconsGrid.ActivityReportSection owner;

    public InviteClickListener3(MemberIconsGrid.ActivityReportSection owner, MemberIconsGrid grid, String tag) {
        this.owner = owner;
        this.tag = tag;
    }

    @Override
    public void onClick(View view) {
        owner.parent.app.logUserAction(tag, "pressed tbInvite", ActionLog.BUTTON_PRESSED, R.id.tbInvite);

        owner.parent.app.mainActivity.inviteMode.setEnabled(false);
        owner.inviteButton.setChecked(false);

        // The group filter and the member selection are cleared before handleBack runs.
        owner.parent.controller.groupIdFilter = null;
        owner.parent.controller.myGroup.members.reset();
        owner.inviteButton.setHint(null);
        owner.parent.app.mainActivity.updateButton(owner.inviteButton);

        owner.handleBack();

    }
}
