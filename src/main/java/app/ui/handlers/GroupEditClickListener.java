/*
 * Click handler that logs the press, unchecks the group tip toggle, marks the drawer's edit-group
 * button with the hint "tip" and dismisses the tip dialog. It then opens the navigation drawer and
 * schedules two delayed steps on it: first checking the edit-group button, then clicking it.
 */
package app.ui.handlers;

import android.view.View;
import android.view.ViewGroup;

import app.log.ActionLog;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.trustedlocationaid.R;

public class GroupEditClickListener implements View.OnClickListener
{
    public final String label;
    public final TipMenuState groupPage;

    public GroupEditClickListener(TipMenuState submenu, String contrlName) {
        groupPage = submenu;
        label = contrlName;
    }

    @Override
    public void onClick(View view) {
        groupPage.app.logUserAction(label, "pressed tbGroupEdit",
                ActionLog.ACTION_CLICK, R.id.tbGroupEdit);
        // reset the triggering button
        groupPage.groupTipToggle.setChecked(false);

// set a hint on the Members button
        groupPage.filterTarget.drawerMenu.editGroupButton.setHint("tip");
        // The dialog is dismissed before the drawer is asked to open.
        groupPage.dialog.dismiss();
        // open the drawer
        LevActivity_Main main = groupPage.app.mainActivity;
        main.drawerLayout.openDrawer(main.navView, true);
        groupPage.app.mainActivity.drawerLayout.invalidate();
// select the Members button
        ViewGroup layout = groupPage.app.mainActivity.drawerLayout;
        Runnable memberChecker = new Runnable() {
            @Override
            public void run() {
                groupPage.filterTarget.drawerMenu.editGroupButton.setChecked(true);
            }
        };
        // Both runnables are posted on the drawer layout, so they run on its UI thread. The check
        // happens 750 ms after this click and the click 1500 ms after it, which keeps the check
        // ahead of the click.
        layout.postDelayed(memberChecker, 750);
// click the Members button
        Runnable memberClicker = new Runnable() {
            @Override
            public void run() {
                groupPage.filterTarget.drawerMenu.editGroupButton.performClick();
            }
        };
        layout.postDelayed(memberClicker, 1500);
    }

}
