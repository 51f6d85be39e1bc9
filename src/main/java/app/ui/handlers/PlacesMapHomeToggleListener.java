/*
 * Logs a press of the places-map home toggle and sets it checked again, so a press can never leave
 * it off. Only the journey section is kept; the controller argument is ignored.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class PlacesMapHomeToggleListener implements View.OnClickListener {
	public final GroupLayoutController.JourneySection parent;
	public final String logTag;

	public PlacesMapHomeToggleListener(GroupLayoutController.JourneySection n, GroupLayoutController m, String s){
		parent=n;
		logTag=s;
	}

	public void onClick(View view) {
		parent.grid.app.logClick(logTag, "pressed tbPlacesMapHome", ActionLog.ACTION_TOGGLE, R.id.tbPlacesMapHome);
		((ToggleButton) view).setChecked(true);
	}
}
