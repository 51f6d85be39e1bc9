/*
 * Handles a tap on the group-credit tip: logs it, unchecks the expiry tip toggle, sets the credit
 * button's hint, closes the tip dialog and opens the navigation drawer, then checks and clicks the
 * filter panel's credit button on two delayed timers.
 */
package app.ui.handlers;

import android.view.View;

import com.torrenia.mobility.trustedlocationaid.R;

import app.log.ActionLog;

public class GroupCreditListener implements View.OnClickListener {

    public final TipMenuState owner;
    public final String tag;

    public GroupCreditListener (TipMenuState d, String t) {
        owner = d;
        tag = t;
    }

    @Override
    public void onClick(View view) {
        owner.app.logEvent(tag, "pressed " + "tbGroupCredit", ActionLog.TAP_ACTION, R.id.tbGroupCredit);
        owner.expiryTipToggle.setChecked(false);
        owner.filterTarget.filterPanel.creditButton.setHint("tip");
        owner.dialog.dismiss();
        owner.app.mainActivity.drawerLayout.openDrawer(owner.app.mainActivity.navView,true);
        // Both later steps are posted to the drawer layout, so they run on the UI thread after
        // this handler returns, 750 ms and 1500 ms from now.
        owner.app.mainActivity.drawerLayout.invalidate();

        // Check the tip toggle first, then click it a moment later
        owner.app.mainActivity.drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                owner.filterTarget.filterPanel.creditButton.setChecked(true);
            }
        }, 750);

        // The click runs 750 ms after the check, so it always acts on a button already set to
        // checked.
        owner.app.mainActivity.drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                owner.filterTarget.filterPanel.creditButton.performClick();
            }
        }, 1500);
    }
}
