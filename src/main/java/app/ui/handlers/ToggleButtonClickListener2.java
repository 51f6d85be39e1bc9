/*
 * Click handler that passes the clicked view, which must be a ToggleButton or the cast throws, to
 * the section's selectTab.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

public class ToggleButtonClickListener2 implements View.OnClickListener {
	public final GroupLayoutController.BleScanSection owner;

	public ToggleButtonClickListener2(final GroupLayoutController.BleScanSection section, final GroupLayoutController host) {
		this.owner = section;
	}

	@Override
	public void onClick(View view) {
		this.owner.selectTab((ToggleButton)view);
	}
}
