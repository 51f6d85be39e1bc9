package app.ui.handlers;

import android.content.Intent;
import android.view.View;
import android.widget.ToggleButton;

import app.log.ActionLog;
import app.ui.handlers.GroupLayoutController.PlacesPage;

import com.torrenia.mobility.levmobility.LevActivityFrag_Map;
import com.torrenia.mobility.trustedlocationaid.R;

public class AddPlaceClickListener2 implements View.OnClickListener {
public final PlacesPage owner;

@Override
public void onClick(View v) {
    owner.groupController.app.recordClick(logTag, "pressed tbPlacesAddPlace", ActionLog.CATEGORY_CLICK, R.id.tbPlacesAddPlace);

    ((ToggleButton) v).setChecked(false);

    Intent mapScreen = new Intent(owner.groupController.context, LevActivityFrag_Map.class);
    mapScreen.putExtra("MapMode", "MobilityGroup");
    mapScreen.putExtra("AddPlace", "AddPlace");
    // Not wrapped in try. Both app.mainActivity references must be non-null or the click throws.
    owner.groupController.app.mainActivity.app.mainActivity.startActivity(mapScreen);

}

public final String logTag;

public AddPlaceClickListener2(PlacesPage owner, GroupLayoutController groupController, final String logTag) {
    this.owner = owner;
    this.logTag = logTag;
}

}
