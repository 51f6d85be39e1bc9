package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import app.ui.handlers.JoinGroupDialog.SettingsHolder;
import com.torrenia.mobility.trustedlocationaid.R;

public class EnterClickListener implements View.OnClickListener {

	public final SettingsHolder host;
	public final String logTag;

	public EnterClickListener(SettingsHolder host,
							  JoinGroupDialog joinGroupDialog,
							  String logKey) {
		this.host = host;
		this.logTag = logKey;
	}

	@Override
	public void onClick(View v) {
		host.enterKey.setChecked(false);
		host.app.logClick(logTag, "pressed btnEnter", ActionLog.CLICK, R.id.btnEnter);
		// The dialog's own enter button handles the action, so both buttons share one path. The
		// toggle is reset first so it never stays checked.
		host.joinDialog.dialog.enterButton.performClick();
	}
};
