/*
 * Handles the invite tip by logging the press, unchecking the tip toggle, giving the toolbar
 * invite button a "tip" hint and closing the tip dialog. It then opens the navigation drawer and
 * later simulates a press of the invite button.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class InviteClickListener implements View.OnClickListener {
    public final TipMenuState owner;
    public final String logTag;

    public InviteClickListener(TipMenuState tipMenuIn, String logTagIn) {
        this.owner = tipMenuIn;
        this.logTag = logTagIn;
    }


    @Override
    public void onClick(View v) {
        owner.app.logAction(this.logTag, "pressed tbInvite", ActionLog.UI_ACTION, R.id.tbInvite);
        owner.inviteTipToggle.setChecked(false);
        owner.filterTarget.toolbar.inviteButton.setHint("tip");
        owner.dialog.close();
        owner.app.mainActivity.drawerLayout.openDrawer(owner.app.mainActivity.navView, true);
        owner.app.mainActivity.drawerLayout.invalidate();
        // Two delayed runnables are posted on the drawer layout. The invite button is checked at
        // 750 ms and clicked at 1500 ms, so its real handler runs after the drawer has been asked
        // to open.
        owner.app.mainActivity.drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                owner.filterTarget.toolbar.inviteButton.setChecked(true);
            }
        }, 750);
        owner.app.mainActivity.drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                owner.filterTarget.toolbar.inviteButton.performClick();
            }
        }, 1500);
    }
}
