/*
 * Click handler that logs the press, closes the drawers, unchecks the add-place button and starts
 * LevActivityFrag_Map with extras MapMode=MobilityGroup and AddPlace=AddPlace. Once the activity
 * has been started, it clears the button's hint and has the main activity apply the button's hint
 * drawable.
 */
package app.ui.handlers;

import android.content.Intent;
import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.levmobility.LevActivityFrag_Map;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.trustedlocationaid.R;

public class AddPlaceClickListener implements View.OnClickListener
{
    public final GroupLayoutController.ActivityReportSection groupPage;
    public final String label;

    public AddPlaceClickListener(GroupLayoutController.ActivityReportSection groupPage, GroupLayoutController controller, String contrlName) {
        this.groupPage = groupPage;
        label = contrlName;
    }

    @Override
    public void onClick(View view) {
        groupPage.grid.app.logUserAction(label, "pressed tbAddPlace",
                ActionLog.ACTION_CLICK, R.id.tbAddPlace);
        groupPage.grid.app.mainActivity.drawerLayout.closeDrawers();
        groupPage.addPlaceButton.setChecked(false);
        // The intent is built from the grid's context but is started through the main activity.
        Intent intPlaces = new Intent(groupPage.grid.context, LevActivityFrag_Map.class);
        intPlaces.putExtra("MapMode", "MobilityGroup");
        intPlaces.putExtra("AddPlace", "AddPlace");
        LevActivity_Main mainActy = groupPage.grid.app.mainActivity;
        mainActy.app.mainActivity.startActivity(intPlaces);
        groupPage.addPlaceButton.setHint(null);
        groupPage.grid.app.mainActivity.setButtonHintDrawable(groupPage.addPlaceButton);
    }

}
