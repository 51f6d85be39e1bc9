/*
 * Click handler for the group menu header that logs HIDE or SHOW depending on whether the menu
 * grid is visible. A visible grid leads to refreshLayout on the grid. A hidden one first resets
 * the sections, then refreshes them, then calls show on the menu section.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class GroupMenuToggleListener implements View.OnClickListener
{
    public final String label;
    public final GroupLayoutController.ActivityReportSection menuPage;

    public GroupMenuToggleListener(GroupLayoutController.ActivityReportSection menuPage, GroupLayoutController controller, String contrlName) {
        this.menuPage = menuPage;
        label = contrlName;
    }

    @Override
    public void onClick(View view) {
        try {
// toggle the visibility of the menu grid
            boolean viz = menuPage.menuDetail.getVisibility() == View.VISIBLE;
            menuPage.grid.app.logUserAction(label, "pressed llGroupMenuGrid".concat(viz ? " HIDE" : " SHOW"),
                    ActionLog.ACTION_CLICK, R.id.llGroupMenuGrid);
            if (viz) {
                menuPage.grid.refreshLayout();
            } else {
// reset the sections and menus
                menuPage.grid.resetSections();
                menuPage.grid.refreshSections();
// show the menu submenus
                menuPage.show();
            }
        } catch (Exception exc) {
            menuPage.grid.app.logError(label, exc, null);
        }
    }

}
