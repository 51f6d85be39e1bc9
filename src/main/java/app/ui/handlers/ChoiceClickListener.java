/*
 * Unchecks the clicked toggle button, then asks the owning sort dialog to update its sort toggles,
 * passing 3.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

public class ChoiceClickListener implements View.OnClickListener
{
	public final SortStyleDialog dialog;

	public ChoiceClickListener(SortStyleDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view)
	{
		// The cast has no type check, so this handler only fits ToggleButton views.
		ToggleButton toggle =  (ToggleButton) view;
		toggle.setChecked(false);
		this.dialog.updateSortToggles(3);
	}

}
