/*
 * Handles the view mode button: it logs the press, unchecks the owner's icon tip toggle, sets the
 * filter target's view mode button hint to "tip", dismisses the owner's dialog and opens the main
 * activity's navigation drawer with animation. Two runnables posted on the drawer layout then act
 * on that same view mode button later.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.trustedlocationaid.R;

public class ViewModeClickListener implements View.OnClickListener {
    public final TipMenuState owner;
    public final String tag;

    public ViewModeClickListener(TipMenuState owner, String tag) {
        this.owner = owner;
        this.tag = tag;
    }

    @Override
    public void onClick(View v) {
        owner.app.logAction(tag, "pressed tbViewMode",
                ActionLog.viewModeAction, R.id.tbViewMode);
        owner.iconTipToggle.setChecked(false);
        owner.filterTarget.tipLayout.viewModeButton.setHint("tip");
        owner.dialog.dismiss();
        LevActivity_Main main = owner.app.mainActivity;
        main.drawerLayout.openDrawer(main.navView, true);
        owner.app.mainActivity.drawerLayout.invalidate();
        // check the tip button after a short delay, then click it
        Runnable newTipRunnable0 = new Runnable() {
            @Override
            public void run() {
                owner.filterTarget.tipLayout.viewModeButton.setChecked(true);
            }
        };
        // Both delays count from this click: the button is checked at 750 ms and clicked at 1500
        // ms, so performClick runs after setChecked, on the main thread that owns the drawer
        // layout.
        owner.app.mainActivity.drawerLayout.postDelayed(newTipRunnable0, 750);
        Runnable newTipRunnable1 = new Runnable() {
            @Override
            public void run() {
                owner.filterTarget.tipLayout.viewModeButton.performClick();
            }
        };
        owner.app.mainActivity.drawerLayout.postDelayed(newTipRunnable1, 1500);
    }
}
