/*
 * Handles the group-map tip by logging the press, unchecking the tip toggle, marking the toolbar
 * group-map button with the "tip" hint and closing the tip dialog. It then opens the navigation
 * drawer and later simulates a press of the real group-map button.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class GroupMapClickListener implements View.OnClickListener {
    public final TipMenuState owner;
    public final String logTag;

    public GroupMapClickListener(TipMenuState tipMenuIn, String logTagIn) {
        this.owner = tipMenuIn;
        this.logTag = logTagIn;
    }


    @Override
    public void onClick(View v) {
        owner.app.logAction(this.logTag, "pressed tbGroupMap", ActionLog.UI_ACTION, R.id.tbGroupMap);

        owner.mapTipToggle.setChecked(false);
        owner.filterTarget.toolbar.groupMapButton.setHint("tip");
        owner.dialog.close();
        owner.app.mainActivity.drawerLayout.openDrawer(owner.app.mainActivity.navView, true);
        owner.app.mainActivity.drawerLayout.invalidate();
        // Both runnables are posted on the drawer layout. The button is checked at 750 ms and
        // clicked at 1500 ms, so the simulated click lands 750 ms after the checked state shows.
        owner.app.mainActivity.drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                owner.filterTarget.toolbar.groupMapButton.setChecked(true);
            }
        }, 750);
        owner.app.mainActivity.drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                owner.filterTarget.toolbar.groupMapButton.performClick();
            }
        }, 1500);
    }
}
