/*
 * Opens the main navigation drawer from the activity report section. It logs the press, closes any
 * open drawers, unchecks the menu button, and then opens the navigation view drawer with
 * animation.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class MainMenuClickListener implements View.OnClickListener {
    public final GroupLayoutController.ActivityReportSection owner;
    public final String logTag;

    public MainMenuClickListener(GroupLayoutController.ActivityReportSection activitySectionIn, GroupLayoutController group, String logTagIn) {
        this.owner = activitySectionIn;
        this.logTag = logTagIn;
    }

    @Override
    public void onClick(View v) {
        this.owner.grid.app.logAction(logTag, "pressed tbMainMenu", ActionLog.UI_ACTION, R.id.tbMainMenu);
        this.owner.grid.app.mainActivity.drawerLayout.closeDrawers();
        this.owner.mainMenuButton.setChecked(false);

        String strLogTag = "MemberIconsGrid" + ".GroupSectionMenuGrid: tbMainMenu.onClick ";
        // A missing device id is only logged. The drawer still opens afterward.
        if (this.owner.grid.app.myDevice.tmmId == null) {
            this.owner.grid.logger.log(strLogTag + "LTA.MyDevice.TMM_ID == null");
        }
        // Drawers are closed before this line, so the navigation view opens from a closed state.
        this.owner.grid.app.mainActivity.drawerLayout.openDrawer(this.owner.grid.app.mainActivity.navigationView, true);
    }
}
