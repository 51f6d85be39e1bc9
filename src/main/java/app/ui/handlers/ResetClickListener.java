/*
 * Click handler that unchecks the section's default type button, then reselects the section's
 * default event types.
 */
package app.ui.handlers;

import android.view.View;

public class ResetClickListener implements View.OnClickListener {
	public final GroupLayoutController.DetailSection owner;

	public ResetClickListener(final GroupLayoutController.DetailSection section, final GroupLayoutController host) {
		this.owner = section;
	}

	@Override
	public void onClick(View view) {
		this.owner.typeDefaultButton.setChecked(false);
		this.owner.selectDefaultEventTypes();
	}
}
