/*
 * On a long press of the map members toggle, logs it, performs a normal click on that toggle and
 * then shows the help for the map section.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class PlacesMapLongClickListener implements View.OnLongClickListener {

    public final GroupLayoutController.JourneySection places;
    public final String tag;

    public PlacesMapLongClickListener(GroupLayoutController.JourneySection places, GroupLayoutController owner, String tag) {
        this.places = places;
        this.tag = tag;
    }

    @Override
    public boolean onLongClick(View v) {
        places.grid.app.logViewEvent(tag, "pressed(long) tbPlacesMapMembers",
                ActionLog.PRESS_EVENT, R.id.tbPlacesMapMembers);
        places.mapMembersToggle.performClick();
        places.grid.showSectionHelp(places.grid.resources.getString(R.string.section_map),
                "map");
        // Returning true consumes the long press, so the view does not also deliver an ordinary
        // click from it.
        return true;
    }
}
