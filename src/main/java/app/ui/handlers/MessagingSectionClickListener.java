/*
 * Toggles the messaging entry of the groups section. When its detail is visible, the grid layout
 * is refreshed. Otherwise a NewMessageDialog is opened for the grid's device, but only if the
 * device info and its member record both exist. The press is logged with HIDE or SHOW, and
 * exceptions are logged.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class MessagingSectionClickListener implements View.OnClickListener {
    public final GroupLayoutController.MeSectionGroups owner;
    public final String logTag;

    public MessagingSectionClickListener(GroupLayoutController.MeSectionGroups MeSectionIn, GroupLayoutController group, String logTagIn) {
        this.owner = MeSectionIn;
        this.logTag = logTagIn;
    }

    @Override
    public void onClick(View v) {
        try {
            boolean hide = this.owner.detail.getVisibility() == View.VISIBLE;

            this.owner.grid.app.logAction(this.logTag, "pressed llGroupSectionMessaging" + (hide ? " HIDE" : " SHOW")
            , ActionLog.UI_ACTION
            , R.id.llGroupSectionMessaging);
            if (hide) {
                this.owner.grid.refreshLayout();

            } else {
                // Each missing piece is logged under its own message, so a failed open shows
                // whether the device or its record was null. In either case no dialog is created.
                if (this.owner.grid.deviceInfo == null) {
                    this.owner.grid.logger.log(String.format("%s MyDevice == null", this.logTag));
                } else {
                    if (this.owner.grid.deviceInfo.memberRecord == null) {
                        this.owner.grid.logger.log(String.format("%s MyDevice.rc == null", this.logTag));
                    } else {
                        // Null is passed for the last two arguments.
                        new NewMessageDialog(this.owner.grid.controller, this.owner.grid.deviceInfo, null, null);
                    }
                }
            }

        } catch (Exception ex) {
            this.owner.grid.app.logException(this.logTag, ex, null);
        }
    }

}
