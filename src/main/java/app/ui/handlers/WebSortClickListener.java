/*
 * Handles the web sort button: it logs the tap and sets the sort button back to unchecked. It then
 * builds a SortStyleDialog from the grid's controller and the main activity, with three arguments
 * null and the last true.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class WebSortClickListener implements View.OnClickListener {
    public final GroupLayoutController.BatterySection host;
    public final String screenName;
    public void onClick(View view) {
        host.grid.app.logAction(screenName, "pressed tbWebSort", ActionLog.TAP, R.id.tbWebSort);
        host.sortButton.setChecked(false);
        SortStyleDialog sortStyleDialog = new SortStyleDialog(host.grid.controller, null, null, null, host.grid.app.mainActivity, true);
    }
    public WebSortClickListener(GroupLayoutController.BatterySection hostArg, GroupLayoutController gridArg, String screenNameArg) {
        this.host = hostArg;
        this.screenName = screenNameArg;
    }
}
