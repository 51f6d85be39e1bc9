/*
 * Handles a tap on the device section's back toggle. It logs the press and unchecks meBackToggle
 * so it stays a momentary button. It then asks the grid to refresh its layout.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;
import app.ui.handlers.GroupLayoutController.MyDeviceSection;

public class MeBackClickListener implements View.OnClickListener {
    public final MyDeviceSection owner;
    public final String logTag;

    public MeBackClickListener(MyDeviceSection owner, GroupLayoutController grid, String str) {
        this.owner = owner;
        logTag = str;
    }
    @Override
    public void onClick(View view) {

        owner.grid.app.logAction(logTag, "pressed tbMeBack",
                ActionLog.EVENT_CLICK, R.id.tbMeBack);

        owner.meBackToggle.setChecked(false);

        // The refresh runs only while the section is expanded; on a collapsed section the tap just
        // logs and unchecks.
        if (owner.expanded) {
            owner.grid.refreshLayout();
        }
    }
}
