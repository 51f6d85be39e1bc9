/*
 * Handles the group-credit toggle: it logs the click, closes the drawer, and then branches on
 * ownership. If the current user owns the group, the controller's pending update runs; otherwise a
 * long snackbar says only the owner can extend expiry. In both branches the toggle ends unchecked
 * and its hint is reset.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import app.ui.handlers.GroupLayoutController.ActivityReportSection;
import com.google.android.material.snackbar.Snackbar;
import com.torrenia.mobility.trustedlocationaid.R;

public class GroupCreditClickListener implements View.OnClickListener {

	public final ActivityReportSection host;
	public final String logTag;

	public GroupCreditClickListener(ActivityReportSection host,
									GroupLayoutController grid, String logKey) {
		this.host = host;
		this.logTag = logKey;
	}

	@Override
	public void onClick(View v) {
		GroupLayoutController grid = host.grid;
		grid.app.logClick(logTag, "pressed tbGroupCredit", ActionLog.CLICK, R.id.tbGroupCredit);
		grid.app.mainActivity.drawerLayout.closeDrawers();
		host.creditButton.setChecked(false);
		String logPrefix = "MemberIconsGrid" + ".GroupSectionMenuGrid: tbGroupCredit.onClick ";
		// A missing device id is only logged; the handler still goes on to the owner check.
		if (grid.app.myDevice.tmmId == null) {
			grid.logger.log(logPrefix + "LTA.MyDevice.TMM_ID == null");
		}
		if (grid.controller.myGroup.isOwner) {
			grid.controller.pendingUpdate.run();
		} else {
			String msg = grid.resources.getString(R.string.toast_only_group_owner_can_extend_expiry);
			Snackbar bar = Snackbar.make(host.grid.app.mainActivity.contentView, msg, Snackbar.LENGTH_LONG);
			bar.setAction("Action", null);
			bar.show();
		}
		// The hint is cleared and the activity's hint-drawable routine is reapplied whichever
		// branch ran.
		host.creditButton.setHint(null);
		host.grid.app.mainActivity.setButtonHintDrawable(host.creditButton);
	}
};
