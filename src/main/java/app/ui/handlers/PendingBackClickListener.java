/*
 * Backs out of the go-to-place section. It logs the press, unchecks the back toggle and refreshes
 * the grid layout.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class PendingBackClickListener implements View.OnClickListener {
    public final GroupLayoutController.GotoPlaceSection owner;
    public final String logTag;

    public PendingBackClickListener(GroupLayoutController.GotoPlaceSection PendingSectionIn, GroupLayoutController group, String logTagIn) {
        this.owner = PendingSectionIn;
        this.logTag = logTagIn;
    }

    @Override
    public void onClick(View v) {
        this.owner.grid.app.logAction(logTag, "pressed tbPendingBack", ActionLog.UI_ACTION, R.id.tbPendingBack);
        // The toggle is unchecked before the refresh so the rebuilt layout does not show it
        // pressed.
        this.owner.backToggle.setChecked(false);
        this.owner.grid.refreshLayout();
    }
}
