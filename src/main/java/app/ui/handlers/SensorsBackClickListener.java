/*
 * Handles a tap on the sensors section's back toggle. It logs the press and unchecks backToggle so
 * it acts as a momentary button. It refreshes the grid layout only while the section is expanded;
 * on a collapsed section the tap just logs and unchecks.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;
import app.ui.handlers.GroupLayoutController.BleScanSection;

public class SensorsBackClickListener implements View.OnClickListener {
    public final BleScanSection owner;
    public final String logTag;

    public SensorsBackClickListener(BleScanSection owner, GroupLayoutController grid, String str) {
        this.owner = owner;
        this.logTag = str;
    }
    @Override
    public void onClick(View v) {

        owner.grid.app.logAction(logTag, "pressed tbSensorsBack",
                ActionLog.EVENT_CLICK, R.id.tbSensorsBack);

        owner.backToggle.setChecked(false);

        if (owner.expanded) {
            owner.grid.refreshLayout();
        }
    }
}
