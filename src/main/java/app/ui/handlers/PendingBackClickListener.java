package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Back press in the pending section. It logs the press, unchecks the toggle and rebuilds the group
 * layout through refreshLayout.
 */
public class PendingBackClickListener implements View.OnClickListener {
    public final GroupLayoutController.PendingSection owner;
    public final String logTag;

    public PendingBackClickListener(GroupLayoutController.PendingSection PendingSectionIn, GroupLayoutController group, String logTagIn) {
        this.owner = PendingSectionIn;
        this.logTag = logTagIn;
    }

    @Override
    public void onClick(View v) {
        this.owner.owner.app.logAction(logTag, "pressed tbPendingBack", ActionLog.UI_ACTION, R.id.tbPendingBack);
        this.owner.pendingBackButton.setChecked(false);
        this.owner.owner.refreshLayout();
    }
}
