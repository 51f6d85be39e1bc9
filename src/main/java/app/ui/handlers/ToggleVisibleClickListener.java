/*
 * Click handler that refreshes the layout only when the section's blank detail view is visible;
 * exceptions are logged.
 */
package app.ui.handlers;

import android.view.View;

public class ToggleVisibleClickListener implements View.OnClickListener {
	public final String tag;
	public final GroupLayoutController.AppPrivacySection section;

	public ToggleVisibleClickListener(final GroupLayoutController.AppPrivacySection section, final GroupLayoutController host, String parentTag) {
		this.tag = parentTag;
		this.section = section;
	}

	@Override
	public void onClick(View view) {
		try {
			int oldValue = this.section.blankDetail.getVisibility();
			boolean doReset = false;
			// INVISIBLE and GONE both leave doReset false, so only VISIBLE leads to a refresh.
			if (oldValue == View.VISIBLE) {
				doReset = true;
			} else if (oldValue == View.GONE) {
				doReset = false;
			}
			if (doReset) {
				this.section.grid.refreshLayout();
			}
		} catch (Exception e) {
			this.section.grid.app.logError(tag, e, null);
		}
	}
}
