/*
 * Refreshes the clicked toggle's icon through the search place dialog's application. The checked
 * state stays as the click left it.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

public class ToggleClickListener3
    implements View.OnClickListener
{
	public final SearchPlaceDialog owner;

	public ToggleClickListener3(final SearchPlaceDialog owner)
	{
		this.owner = owner;
	}

	@Override
    public void onClick(View v)
    {
         ToggleButton  toggle = (ToggleButton) v;
		owner.app.updateToggleIcon(toggle);
    }
}
