/*
 * Starts a place search from the dialog's text field: logs the click, hides the keyboard, stores
 * the query, clears any selected address and runs the dialog's search task on a new thread.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

public class SearchPlaceClickListener implements View.OnClickListener
{
	public final SearchPlaceDialog dialog;

	public SearchPlaceClickListener(SearchPlaceDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view)
	{
		String intro = String.format("%s.EnterSearchPlaceClick: ", "Dialog_SearchPlace");
		try
		{
			dialog.app.logAction(intro, "action EnterSearchPlaceClick", ActionLog.CLICK_ACTION);
			dialog.hideKeyboard();
			String place = dialog.query = dialog.searchInput.getText().toString();
			// Cleared before the search starts, so no address from an earlier search stays
			// selected.
			dialog.selectedAddress = null;
			SearchPlaceDialog.PlaceSearchTask task = dialog.new PlaceSearchTask(place);
			// The task runs off the UI thread, so exceptions it throws there never reach the catch
			// below.
			new Thread(task).start();
		}
		catch (Exception x)
		{
			dialog.app.logException(intro, x, null);
		}
	}

}
