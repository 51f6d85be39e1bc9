package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

/**
 * Unchecks the pressed toggle and applies option 11 in the owning dialog.
 */
public class ViewModeOptionClickListener
    implements View.OnClickListener
{
	public final SortStyleDialog owner;

	public ViewModeOptionClickListener(final SortStyleDialog owner)
	{
		this.owner = owner;
	}

	@Override
    public void onClick(View v)
    {
         ToggleButton  toggle = (ToggleButton) v;
		// The pressed toggle never stays checked; the displayed state is left to
		// updateSortToggles.
		toggle.setChecked( false );

		owner.updateSortToggles(11);
    }
}
