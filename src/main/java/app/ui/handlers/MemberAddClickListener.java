/*
 * Handles the tip panel's add-member button by taking the user to the add-member toggle in the
 * navigation drawer. A click records the action, unchecks the tip toggle, sets the hint "tip" on
 * the drawer's add-member toggle, dismisses the tip dialog and opens the drawer. Two runnables
 * posted on the drawer layout then follow. The first sets that toggle checked after 750 ms, and
 * the second performs a click on it after 1500 ms, so both come after the drawer open request.
 */
package app.ui.handlers;

import android.view.View;
import android.view.ViewGroup;

import app.log.ActionLog;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.trustedlocationaid.R;

public class MemberAddClickListener implements View.OnClickListener {
  public final TipMenuState panel;
  public final String source;

  public MemberAddClickListener(TipMenuState panel, String source) {
    this.panel = panel;
    this.source = source;
  }

  @Override
  public void onClick(View source) {
    panel.app.recordAction(this.source, "pressed tbAddMember", ActionLog.TYPE_BUTTON, R.id.tbAddMember);
    panel.memberTipToggle.setChecked(false);
    panel.filterTarget.addMemberSection.addMemberToggle.setHint("tip");
    panel.dialog.dismiss();
    LevActivity_Main mainActivity = panel.app.mainActivity;
    mainActivity.drawerLayout.openDrawer(mainActivity.navView, true);
    panel.app.mainActivity.drawerLayout.invalidate();
    final ViewGroup drawer = panel.app.mainActivity.drawerLayout;
    Runnable checkRunnable = new Runnable() {
      @Override
      public void run() {
        MemberAddClickListener.this.panel.filterTarget.addMemberSection.addMemberToggle.setChecked(true);
      }
    };
    drawer.postDelayed(checkRunnable, 750);
    ViewGroup clickDrawer = panel.app.mainActivity.drawerLayout;
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        MemberAddClickListener.this.panel.filterTarget.addMemberSection.addMemberToggle.performClick();
      }
    };
    clickDrawer.postDelayed(runnable, 1500);
  }
}
