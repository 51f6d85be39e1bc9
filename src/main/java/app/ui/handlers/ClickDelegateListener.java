/*
 * Turns a click into a press of the search dialog's positive button, after unchecking the
 * current-location toggle and hiding the status text.
 */
package app.ui.handlers;

import android.view.View;

public class ClickDelegateListener implements View.OnClickListener {
	public final SearchPlaceDialog owner;

	public ClickDelegateListener(SearchPlaceDialog s) {
		super();
		owner=s;

	}

	@Override
	public void onClick(View v) {

		owner.currentLocationToggle.setChecked(false);
		owner.statusText.setVisibility(View.GONE);
		// The toggle and status are reset first, so they are already off when the positive
		// button's own handler runs.
		owner.panel.positiveButton.performClick();
	}
}
