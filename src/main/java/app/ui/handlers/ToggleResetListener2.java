/*
 * Makes a sort toggle act as a push button. A click unchecks it, then asks the sort dialog to
 * update its toggles with the value 12.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

public class ToggleResetListener2 implements View.OnClickListener {
	public final SortStyleDialog owner;

	@Override
	public void onClick(View v) {
		ToggleButton b = (ToggleButton) v;
		b.setChecked(false);
		owner.updateSortToggles(12);
	}

	public ToggleResetListener2(SortStyleDialog s) {
		owner = s;
	}
}
