/*
 * Handles the private-link button. It logs the press and unchecks the button, then opens a
 * KeypadScreen only when the main activity exists and checkRestartNeeded returns true. A missing
 * activity is logged, and any exception from the restart check or the keypad is logged with the
 * same tag.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.trustedlocationaid.R;

public class LinkToPrivateClickListener implements View.OnClickListener {
    public final GroupLayoutController.GroupLinksSection owner;
    public final String logTag;

    public LinkToPrivateClickListener(GroupLayoutController.GroupLinksSection LinksSectionIn, GroupLayoutController group, String logTagIn) {
        this.owner = LinksSectionIn;
        this.logTag = logTagIn;
    }

    @Override
    public void onClick(View v) {
        this.owner.grid.app.logAction(this.logTag, "pressed tbLinkToPrivate", ActionLog.UI_ACTION, R.id.tbLinkToPrivate);
        this.owner.privateLinkButton.setChecked(false);

        String strLogTag = String.format("%s.LinkToPrivate: ", "MemberIconsGrid");
        LevActivity_Main myActivityMain = owner.grid.app.mainActivity;
        // With no main activity, the method logs and returns before the restart check.
        if (myActivityMain == null) {
            owner.grid.logger.log(strLogTag + "myActivityMain == null");
            return;
        }
        try {
            // A false result from checkRestartNeeded ends the click without opening the keypad.
            if (!myActivityMain.checkRestartNeeded()) {
                return;
            }
            new KeypadScreen();

        } catch (Exception ex) {
            owner.grid.app.logException(strLogTag, ex, null);
        }
    }
}
