/*
 * Moves from the tip dialog to the journey toggle in the navigation drawer. It logs the tap,
 * clears the tip toggle, sets the journey toggle's hint to "tip", dismisses the dialog and opens
 * the drawer. Later it checks the journey toggle and then clicks it.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class TbJourneyClickListener implements View.OnClickListener {
    public final TipMenuState host;
    public final String screenName;
    public void onClick(View v) {
        host.app.logAction(screenName, "pressed tbJourney", ActionLog.TAP, R.id.tbJourney);
        host.journeyTipToggle.setChecked(false);
        host.filterTarget.devicesSection.journeyToggle.setHint("tip");
        host.dialog.dismiss();
        host.app.mainActivity.drawerLayout.openDrawer(host.app.mainActivity.navView, true);
        host.app.mainActivity.drawerLayout.invalidate();
        // Both delays count from this click, not from each other. The toggle is checked at 750 ms
        // and clicked at 1500 ms, both after the drawer has been asked to open.
        host.app.mainActivity.drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                host.filterTarget.devicesSection.journeyToggle.setChecked(true);
            }
        }, 700 + 50);
        host.app.mainActivity.drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                host.filterTarget.devicesSection.journeyToggle.performClick();
            }
        }, 1500);
    }
    public TbJourneyClickListener(TipMenuState hostArg, String screenNameArg) {
        this.host = hostArg;
        this.screenName = screenNameArg;
    }
}
