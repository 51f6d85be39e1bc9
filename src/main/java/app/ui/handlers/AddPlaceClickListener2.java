/*
 * Handles a press on the add-place toggle of a journey section. It records the click against the
 * toggle's id, unchecks the toggle, and starts the map activity with the extra MapMode set to
 * MobilityGroup and the extra AddPlace set to AddPlace.
 */
package app.ui.handlers;

import android.content.Intent;
import android.view.View;
import android.widget.ToggleButton;

import app.log.ActionLog;
import app.ui.handlers.GroupLayoutController.JourneySection;

import com.torrenia.mobility.levmobility.LevActivityFrag_Map;
import com.torrenia.mobility.trustedlocationaid.R;

public class AddPlaceClickListener2 implements View.OnClickListener {
public final JourneySection owner;

@Override
public void onClick(View v) {
    owner.grid.app.recordClick(logTag, "pressed tbPlacesAddPlace", ActionLog.CATEGORY_CLICK, R.id.tbPlacesAddPlace);

    ((ToggleButton) v).setChecked(false);

    Intent mapScreen = new Intent(owner.grid.context, LevActivityFrag_Map.class);
    mapScreen.putExtra("MapMode", "MobilityGroup");
    mapScreen.putExtra("AddPlace", "AddPlace");
    owner.grid.app.mainActivity.app.mainActivity.startActivity(mapScreen);

}

public final String logTag;

public AddPlaceClickListener2(JourneySection owner, GroupLayoutController groupController, final String logTag) {
    this.owner = owner;
    this.logTag = logTag;
}

}
