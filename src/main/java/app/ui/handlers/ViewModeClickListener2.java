/*
 * Handles the view mode toggle: logs the press, closes any open drawers and unchecks the toggle.
 * It then opens a view mode dialog on the grid's controller with its three optional arguments
 * null, clears the toggle's hint and refreshes its hint drawable.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class ViewModeClickListener2 implements View.OnClickListener {
    public final GroupLayoutController.ActivityReportSection host;
    public final String tag;
    public ViewModeClickListener2(GroupLayoutController.ActivityReportSection host, GroupLayoutController controller, String tag) {
        this.host = host; this.tag = tag;
    }

    @Override
    public void onClick(View v) {
        host.grid.app.logClick(tag, "pressed tbViewMode", ActionLog.BUTTON_PRESS, R.id.tbViewMode);
        host.grid.app.mainActivity.drawerLayout.closeDrawers();
        host.viewModeButton.setChecked(false);
        new ViewModeDialog(host.grid.controller, null, null, null, host.grid.app.mainActivity);
        host.viewModeButton.setHint(null);
        host.grid.app.mainActivity.setButtonHintDrawable(host.viewModeButton);
    }
}
