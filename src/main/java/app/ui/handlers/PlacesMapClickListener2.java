/*
 * Click handler for the places map toggle: it unchecks the toggle and opens the map activity in
 * group mode, flagged to show a place when one is selected.
 */
package app.ui.handlers;

import android.content.Intent;
import android.view.View;
import android.widget.ToggleButton;

import app.log.ActionLog;
import com.torrenia.mobility.levmobility.LevActivityFrag_Map;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.trustedlocationaid.R;

public class PlacesMapClickListener2 implements View.OnClickListener {
	public final String tag;
	public final GroupLayoutController.JourneySection section;

	public PlacesMapClickListener2(final GroupLayoutController.JourneySection section, final GroupLayoutController host, String parentTag) {
		this.tag = parentTag;
		this.section = section;
	}

	@Override
	public void onClick(View view) {
		section.grid.app.logAction(tag, "pressed tbPlacesMapZZZ", ActionLog.ACTION_CLICK, R.id.tbPlacesMapZZZ);
		ToggleButton toggle = (ToggleButton)view;
		// Unchecked at once, so the toggle acts as a push button and keeps no checked state.
		toggle.setChecked(false);
		Intent intent2 = new Intent(section.grid.context, LevActivityFrag_Map.class);
		intent2.putExtra("MapMode", "MobilityGroup");
		// Only the ShowPlace marker extra is added; the selected place itself is not put in the
		// intent.
		if (section.selectedPlace != null) {
			intent2.putExtra("ShowPlace", "ShowPlace");
		}
		LevActivity_Main mainActivity = section.grid.app.mainActivity;
		// Launched through the main activity, so mainActivity and its application chain must be non-null
		// here.
		mainActivity.application.mainActivity.startActivity(intent2);
	}
}
