/*
 * Handles a tap on the absolute-timestamps toggle. It logs the press, closes the drawer and passes
 * the toggle's state to the shared controller. It then redraws through a programmatic click on the
 * controller's refresh toggle.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;
import app.ui.handlers.GroupLayoutController.ActivityReportSection;

public class AbsTimestampsClickListener implements View.OnClickListener {
    public final ActivityReportSection section;
    public final String logTag;

    public AbsTimestampsClickListener(ActivityReportSection section, GroupLayoutController grid, String str) {
        this.section = section;
        this.logTag = str;
    }
    @Override
    public void onClick(View v) {
        section.grid.app.logAction(logTag, "pressed tbShowAbsTimestamps",
                ActionLog.EVENT_CLICK, R.id.tbShowAbsTimestamps);

        section.grid.app.mainActivity.drawerLayout.closeDrawers();
        section.grid.controller.setShowAbsTimestamps(section.absTimestampsButton.isChecked());
        // Both this toggle and the all-members toggle are set from hasStories, not from the tapped
        // state, so the two sections show the same value.
        section.grid.allMembersSection.showAbsTimestampsToggle.setChecked(section.grid.controller.hasStories);
        section.absTimestampsButton.setChecked(section.grid.controller.hasStories);
        section.grid.controller.refreshToggle.performClick();
        section.absTimestampsButton.setHint((String) null);
        section.grid.app.mainActivity.setButtonHintDrawable(section.absTimestampsButton);
    }
}
