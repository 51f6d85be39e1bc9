/*
 * Handles a tap on the all-groups toggle. It logs the press, closes the drawers, unchecks the
 * toggle and clears its hint, then restyles the toggle and opens the navigation drawer. The owning
 * section supplies the toggle and, through its grid, the app, the logger and the main activity.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class AllGroupsClickListener implements View.OnClickListener {
    public final String buttonName;
    public final GroupLayoutController.ActivityReportSection owner;

    public AllGroupsClickListener(GroupLayoutController.ActivityReportSection opener, GroupLayoutController handler, String btName) {
        this.owner = opener;
        this.buttonName = btName;
    }

    @Override
    public void onClick(View v) {
        owner.grid.app.logAction(buttonName, "pressed tbAllGroups", ActionLog.BUTTON_PRESS, R.id.tbAllGroups);
        owner.grid.app.mainActivity.drawerLayout.closeDrawers();
        // The toggle works as a push button: it is unchecked at once, so a tap leaves it off.
        owner.allGroupsButton.setChecked(false);
        String methodTag = "MemberIconsGrid".concat(".GroupSectionMenuGrid: tbAllGroups.onClick ");
        if (owner.grid.app.myDevice.tmmId == null) {
            owner.grid.logger.log(methodTag.concat("LTA.MyDevice.TMM_ID == null"));
        }
        owner.allGroupsButton.setHint(null);
        owner.grid.app.mainActivity.setButtonHintDrawable(owner.allGroupsButton);
        owner.grid.app.mainActivity.drawerLayout.openDrawer(owner.grid.app.mainActivity.navView, true);
    }
}
