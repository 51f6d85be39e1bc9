package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Handles the map members toggle of the places section: it opens the member picker in map mode,
 * as the map section header does.
 */
public class MapMembersClickListener implements View.OnClickListener {
    public final GroupLayoutController.JourneySection section;
    public final String tag;

    public MapMembersClickListener(GroupLayoutController.JourneySection section, GroupLayoutController grid, String tag) {
        this.section = section;
        this.tag = tag;
    }

    @Override
    public void onClick(View view) {
        try {
            section.grid.app.logAction(tag, "pressed tbPlacesMapMembers", ActionLog.ACTION_CLICK, R.id.tbPlacesMapMembers);
            // The toggle acts as a push button.
            ((ToggleButton) view).setChecked(false);
            new SelectMemberDialog(section.host, section.grid.app.mainActivity, true, false, false, false);
        } catch (Exception e) {
            section.grid.app.logException(tag, e, null);
        }
    }
}
