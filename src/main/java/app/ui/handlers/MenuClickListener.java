/*
 * Handles a tap on the menu toggle: logs it, unchecks the menu toggle, shows or hides the menu
 * panel to match the show toggle, and returns the main activity to page 0.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class MenuClickListener implements View.OnClickListener
{
	public final TipMenuState tm;
	public final String tag;

	public MenuClickListener(TipMenuState tm, String tag)
	{
		this.tm = tm;
		this.tag = tag;
	}

	@Override
	public void onClick(View view)
	{
		tm.app.logClick(tag, "pressed tbMenu", ActionLog.TAP_ACTION, R.id.tbMenu);

		tm.menuToggle.setChecked(false);
		// The panel is visible only while showToggle is checked, and GONE otherwise.
		tm.menuPanel.setVisibility(tm.showToggle.isChecked() ? View.VISIBLE : View.GONE);

		tm.app.mainActivity.setPage(0);
	}
}
