/*
 * Handles the journey toggle: logs the press, unchecks the toggle so it acts as a plain button,
 * opens a journey dialog for the main activity's selected group, then clears the toggle's hint and
 * reapplies its hint drawable.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class JourneyClickListener implements View.OnClickListener {
    public final GroupLayoutController.MyDeviceSection host;
    public final String tag;
    public JourneyClickListener(GroupLayoutController.MyDeviceSection host, GroupLayoutController controller, String tag) {
        this.host = host; this.tag = tag;
    }

    @Override
    public void onClick(View v) {
        host.grid.app.logClick(tag, "pressed tbJourney", ActionLog.BUTTON_PRESS, R.id.tbJourney);
        ((ToggleButton) v).setChecked(false);
        new JourneyDialog(host.grid.app.mainActivity.selectedGroup, host.grid.app.mainActivity);
        host.journeyToggle.setHint(null);
        host.grid.app.mainActivity.setButtonHintDrawable(host.journeyToggle);
    }
}
