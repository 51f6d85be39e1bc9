/*
 * Responds to the places-journey toggle by logging the click, resetting the toggle and opening a
 * JourneyDialog for the main activity's selected group.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

import app.log.ActionLog;
import app.ui.handlers.GroupLayoutController.JourneySection;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.trustedlocationaid.R;

public class PlacesJourneyClickListener implements View.OnClickListener {

	public final JourneySection host;
	public final String logTag;

	public PlacesJourneyClickListener(JourneySection host,
									   GroupLayoutController grid, String logKey) {
		this.host = host;
		this.logTag = logKey;
	}

	@Override
	public void onClick(View v) {
		host.grid.app.logClick(logTag, "pressed tbPlacesJourney", ActionLog.CLICK, R.id.tbPlacesJourney);
		((ToggleButton) v).setChecked(false);
		LevActivity_Main main = host.grid.app.mainActivity;
		new JourneyDialog(main.selectedGroup, main);
	}
};
