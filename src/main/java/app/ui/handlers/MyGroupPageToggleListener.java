/*
 * Handles the my-group page toggle. It logs the click, forces the toggle on, shows the my-group
 * panel and switches the main activity to page 0. Because the toggle is checked just before the
 * test, the panel always ends up visible.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class MyGroupPageToggleListener implements View.OnClickListener {
	public final TipMenuState owner;
	public final String logTag;

	public MyGroupPageToggleListener(TipMenuState v, String logTag1) {
		owner = v;
		logTag = logTag1;
	}

	@Override
	public void onClick(View v) {
		owner.app.logClick(logTag, "pressed tbMyGroupPage", ActionLog.ACTION_TOGGLE, R.id.tbMyGroupPage);
		owner.myGroupToggle.setChecked(true);
		owner.myGroupPanel.setVisibility(owner.myGroupToggle.isChecked() ? View.VISIBLE : View.GONE);
		owner.app.mainActivity.setPage(0);
	}
}
