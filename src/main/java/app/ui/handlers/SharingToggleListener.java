/*
 * Pressing the sharing toggle logs the click and unchecks the toggle, so it does not stay on. It
 * then opens a privacy settings dialog on the main activity for the section's host.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class SharingToggleListener implements View.OnClickListener {
	public final GroupLayoutController.MyDeviceSection parent;
	public final String logTag;

	public SharingToggleListener(GroupLayoutController.MyDeviceSection u, GroupLayoutController m, String s){
		parent=u;
		logTag=s;
	}

	public void onClick(View view) {
		parent.grid.app.logClick(logTag, "pressed tbSharing", ActionLog.ACTION_TOGGLE, R.id.tbSharing);
		parent.sharingToggle.setChecked(false);
		new PrivacySettingsDialog(parent.grid.app.mainActivity, parent.host);
	}
}
