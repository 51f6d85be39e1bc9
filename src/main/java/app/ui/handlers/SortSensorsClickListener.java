/*
 * Handles a tap on the sensor sort toggle. It logs the press and unchecks the toggle at once, so
 * it works as a push button. It then creates a SortStyleDialog for the grid's controller on the
 * main activity, passing true as the last argument.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class SortSensorsClickListener implements View.OnClickListener {
    public final String buttonName;
    public final GroupLayoutController.BleScanSection owner;

    public SortSensorsClickListener(GroupLayoutController.BleScanSection owner, GroupLayoutController handler, String btName) {
        this.owner = owner;
        this.buttonName = btName;
    }

    @Override
    public void onClick(View v) {
        owner.grid.app.logAction(buttonName, "pressed tbSensorsSort", ActionLog.BUTTON_PRESS, R.id.tbSensorsSort);
        owner.sortToggle.setChecked(false);
        new SortStyleDialog(owner.grid.controller, null, null, null, owner.grid.app.mainActivity, true);
    }
}
