/*
 * Handles the places goto toggle: logs the press and unchecks the toggle so it stays a momentary
 * button, then opens a goto-place dialog for the selected place and the main activity's selected
 * group.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class PlacesGotoClickListener implements View.OnClickListener {
    public final GroupLayoutController.JourneySection host;
    public final String tag;
    public PlacesGotoClickListener(GroupLayoutController.JourneySection host, GroupLayoutController controller, String tag) {
        this.host = host; this.tag = tag;
    }

    @Override
    public void onClick(View v) {
        host.grid.app.logClick(tag, "pressed tbPlacesGoto", ActionLog.BUTTON_PRESS, R.id.tbPlacesGoto);
        ((ToggleButton) v).setChecked(false);
        // With no place selected, the click only logs and unchecks.
        if (host.selectedPlace != null) {
            new GotoPlaceDialog(host.selectedPlace, host.grid.app.mainActivity.selectedGroup, host.grid.app.mainActivity);
        }
    }
}
