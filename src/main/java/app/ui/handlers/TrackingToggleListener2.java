/*
 * Handles the popup's tracking button: logs the press, unchecks it, resets the toolbar toggle's
 * hint, dismisses the popup and closes the drawer, then schedules the toolbar toggle to be checked
 * and clicked.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class TrackingToggleListener2 implements View.OnClickListener {
    public final TipMenuState panel;
    public final String trackingTag;

    public TrackingToggleListener2(TipMenuState panel, String trackingTag) {
        this.panel = panel;
        this.trackingTag = trackingTag;
    }

    @Override
    public void onClick(View v) {
        panel.app.logAction(trackingTag, "pressed tbTracking", ActionLog.PRESSED, R.id.tbTracking);
        // update UI
        panel.trackingButton.setChecked(false);
        panel.filterTarget.toolbar.trackingToggle.setHint("tip"); // reset the hint
        panel.dialog.dismiss(); // hide popup
        // close the drawer
        panel.app.mainActivity.drawerLayout.closeDrawer(panel.app.mainActivity.drawerView, true);
        panel.app.mainActivity.drawerLayout.invalidate();
        // check the menu button, then click it, after short delays
        panel.app.mainActivity.drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                panel.filterTarget.toolbar.trackingToggle.setChecked(true);
            }
        }, 750);
        panel.app.mainActivity.drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                panel.filterTarget.toolbar.trackingToggle.performClick();
            }
        }, 1500);
    }
}
