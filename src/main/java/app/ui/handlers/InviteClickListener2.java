/*
 * Handles the invite toggle in the alert section by logging the press, unchecking the toggle,
 * clearing the controller's group id filter, redrawing the group page's invites and clearing the
 * toggle's hint.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import app.ui.handlers.GroupLayoutController.AlertSection;
import com.torrenia.mobility.trustedlocationaid.R;

public class InviteClickListener2 implements View.OnClickListener {
    public final String label;
    public final AlertSection host;

    public InviteClickListener2(final AlertSection host, GroupLayoutController parent, String label) {
        this.host = host;
        this.label = label;
    }

    @Override
    public void onClick(View view) {
        host.grid.app.logUserAction( label, "pressed tbInvitesInvite", ActionLog.BUTTON_PRESS, R.id.tbInvitesInvite);
        host.inviteToggle.setChecked(false); // invite
        // The filter is cleared before refreshInvites so the redraw no longer uses the previous
        // group id.
        host.grid.controller.groupIdFilter = null;
        host.grid.controller.myGroup.groupPage.refreshInvites();
        host.inviteToggle.setHint(null);
    }
}
