/*
 * On click, opens the map activity in group mode. It logs the press, closes the main activity's
 * drawers and unchecks the map toggle. It then starts the map screen with extra MapMode set to
 * MobilityGroup. Afterwards the toggle's hint is cleared and the main activity updates the
 * toggle's appearance.
 */
package app.ui.handlers;

import android.content.Intent;
import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.levmobility.LevActivityFrag_Map;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.trustedlocationaid.R;

public class GroupMapClickListener2 implements View.OnClickListener {

    public final GroupLayoutController.ActivityReportSection groupMapHolder;
    public final String logTag;

    public GroupMapClickListener2(GroupLayoutController.ActivityReportSection groupMapHolder, GroupLayoutController myMemberIconsGrid, String logTag) {
        this.groupMapHolder = groupMapHolder;
        this.logTag = logTag;
    }

    @Override
    public void onClick(View view) {
        groupMapHolder.grid.app.logClick(logTag, "pressed tbGroupMap", ActionLog.NORMAL, R.id.tbGroupMap);
        groupMapHolder.grid.app.mainActivity.drawerLayout.closeDrawers();
        // Unchecking first keeps the toggle from staying pressed while the map opens as a separate
        // activity.
        groupMapHolder.groupMapButton.setChecked(false);
        Intent intent = new Intent(this.groupMapHolder.grid.context, LevActivityFrag_Map.class);
        intent.putExtra("MapMode", "MobilityGroup");
        LevActivity_Main main = groupMapHolder.grid.app.mainActivity;
        // The activity is started from the main activity that the application holds, reached
        // through main.
        main.application.mainActivity.startActivity(intent);
        groupMapHolder.groupMapButton.setHint(null);
        groupMapHolder.grid.app.mainActivity.updateToggleButton(groupMapHolder.groupMapButton);
    }
}
