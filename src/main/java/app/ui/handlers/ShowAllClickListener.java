/*
 * Handles the show-all toggle: it logs the tap and passes the toggle state to the controller. It
 * then sets the toggle from the controller's showAllFlag, so both agree before the members are
 * refreshed.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class ShowAllClickListener implements View.OnClickListener {
    public final String screenName;
    public final GroupLayoutController.AllMembersSection host;
    public void onClick(View view) {
        host.grid.app.logAction(screenName, "pressed tbAllMembersShowAll", ActionLog.TAP, R.id.tbAllMembersShowAll);
        host.grid.controller.setShowAll(host.showAllToggle.isChecked());
        host.showAllToggle.setChecked(host.grid.controller.showAllFlag);
        host.grid.controller.refreshMembers(true);
    }
    public ShowAllClickListener(GroupLayoutController.AllMembersSection hostArg, GroupLayoutController gridArg, String screenNameArg) {
        this.host = hostArg;
        this.screenName = screenNameArg;
    }
}
