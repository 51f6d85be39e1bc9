/*
 * Click handler for a group's map section: it either refreshes the layout or builds a member
 * selection dialog.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class MapSectionClickListener implements View.OnClickListener {
	public final String tag;
	public final GroupLayoutController.AlertsSection section;

	public MapSectionClickListener(final GroupLayoutController.AlertsSection section, final GroupLayoutController host, String parentTag) {
		this.tag = parentTag;
		this.section = section;
	}

	@Override
	public void onClick(View view) {
		try {
			// An expired group, whose validUntil lies before now in UTC millis, only refreshes the
			// layout.
			if (this.section.host.group.validUntil < section.grid.logger.nowUtcMillis()) {
				section.grid.refreshLayout();
				return;
			}
			// The first click ever is recorded as done in preferences and turned into a long click
			// on the section header.
			if (section.grid.app.firstClickMap) {
				section.grid.app.firstClickMap = false;
				section.grid.app.prefs.edit().putBoolean("FirstClickMap", section.grid.app.firstClickMap).commit();
				section.header.performLongClick();
				return;
			}

			boolean wasVisible = (section.detail.getVisibility() == View.VISIBLE);

			String actionText = "pressed llGroupSectionMap" + (wasVisible ? " HIDE" : " SHOW");
			section.grid.app.logAction(tag, actionText, ActionLog.ACTION_CLICK, R.id.llGroupSectionMap);
			// A hidden detail leads to a SelectMemberDialog instead; a visible one refreshes the
			// layout.
			if (!wasVisible) {
				SelectMemberDialog mapMenu = new SelectMemberDialog(section.host, section.grid.app.mainActivity, true, false, false, false);
				return;
			}
			section.grid.refreshLayout();
		} catch (Exception e) {
			section.grid.app.logError(tag, e, null);
		}
	}
}
