/*
 * Turns a press of the keypad's Enter button into a press of the join dialog's positive button,
 * after unchecking the toggle and logging the click.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import app.ui.handlers.JoinGroupDialog.NumericKeypad;
import com.torrenia.mobility.trustedlocationaid.R;

public class EnterClickListener implements View.OnClickListener {

	public final NumericKeypad host;
	public final String logTag;

	public EnterClickListener(NumericKeypad host,
							  JoinGroupDialog joinGroupDialog,
							  String logKey) {
		this.host = host;
		this.logTag = logKey;
	}

	@Override
	public void onClick(View v) {
		host.enterButton.setChecked(false);
		host.app.logClick(logTag, "pressed btnEnter", ActionLog.CLICK, R.id.btnEnter);
		// Reuses the positive button's own handler, so Enter and that button run the same join
		// path.
		host.joinDialog.dialog.positiveButton.performClick();
	}
};
