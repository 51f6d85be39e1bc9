/*
 * Confirm handler for the view mode dialog: refreshes the member when the main activity's check
 * with 1 passes, then closes the dialog.
 */
package app.ui.handlers;

import android.view.View;

public class ConfirmClickListener implements View.OnClickListener
{
	public final ViewModeDialog owner;

	public ConfirmClickListener(ViewModeDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View view)
	{
		if (owner.app.mainActivity.checkMember(owner.member, 1))
		{
			owner.member.refresh();
		}

		// Runs whether or not the check passed.
		owner.dialog.dismiss();
	}

}
