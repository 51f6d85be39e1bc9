/*
 * Click handler that unchecks the clicked ToggleButton, so it does not stay checked after a click.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

public class UncheckClickListener4 implements View.OnClickListener {
	public UncheckClickListener4(final GroupLayoutController.MyDeviceSection section, final GroupLayoutController host) {
	}

	@Override
	public void onClick(View view) {
		ToggleButton toggle = (ToggleButton)view;
		toggle.setChecked(false);
	}
}
