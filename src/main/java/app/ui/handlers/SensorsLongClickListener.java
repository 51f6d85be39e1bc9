/*
 * Handles a long press on the sensors header: it logs the press, shows the help text for that
 * section, and then performs a normal click on the header so the header's click handler also runs.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import app.ui.handlers.GroupLayoutController.BleScanSection;
import com.torrenia.mobility.trustedlocationaid.R;

public class SensorsLongClickListener implements View.OnLongClickListener {

	public final BleScanSection host;
	public final String logTag;

	public SensorsLongClickListener(BleScanSection host,
									  GroupLayoutController grid, String logKey) {
		this.host = host;
		this.logTag = logKey;
	}

	@Override
	public boolean onLongClick(View v) {
		host.grid.app.logClick(logTag, "pressed(long) llGroupSectionSensors", ActionLog.CLICK, R.id.llGroupSectionSensors);
		GroupLayoutController grid = host.grid;
		grid.showSectionHelp(grid.resources.getString(R.string.section_contacts), "contacts");
		host.headerLayout.performClick();
		// Returning true consumes the long press, so Android does not also deliver a separate
		// click for it.
		return true;
	}
};
