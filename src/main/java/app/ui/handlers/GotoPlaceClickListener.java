/*
 * Responds to a tap on the goto place button by logging the press, unchecking that button,
 * resetting the toolbar goto-place toggle's hint, closing the host dialog and opening the main
 * navigation drawer. It then works on the toolbar toggle, which it reaches through the shared host
 * state, in two delayed steps.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Handles taps on the goto place button.
 */
public class GotoPlaceClickListener implements View.OnClickListener {
    public final TipMenuState host;
    public final String placeName;

    public GotoPlaceClickListener(TipMenuState host, String placeName) {
        this.host = host;
        this.placeName = placeName;
    }

    @Override
    public void onClick(View view) {
        host.app.logButtonPress(placeName, "pressed tbGotoPlace", ActionLog.buttonPress, R.id.tbGotoPlace);
        host.gotoPlaceButton.setChecked(false);
        host.filterTarget.toolbar.gotoPlaceToggle.setHint("tip");
        host.dialog.dismiss();
        LevActivity_Main main = host.app.mainActivity;
        main.drawerLayout.openDrawer(main.navView, true);
        host.app.mainActivity.drawerLayout.invalidate();
        // Both callbacks are posted to the drawer layout with delays counted from now, not chained
        // one after the other. The toggle is checked at 750 ms and clicked at 1500 ms, both after
        // the drawer open call.
        host.app.mainActivity.drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                host.filterTarget.toolbar.gotoPlaceToggle.setChecked(true);
            }
        }, 750);
        host.app.mainActivity.drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                host.filterTarget.toolbar.gotoPlaceToggle.performClick();
            }
        }, 1500);
    }
}
