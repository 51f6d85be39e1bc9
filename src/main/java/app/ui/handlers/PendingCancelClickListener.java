package app.ui.handlers;

import android.view.View;

public class PendingCancelClickListener implements View.OnClickListener {
    public final GroupLayoutController.PendingSection owner;

    public PendingCancelClickListener(GroupLayoutController.PendingSection PendingSectionIn, GroupLayoutController group) {
        this.owner = PendingSectionIn;
    }

    @Override
    public void onClick(View v) {
        this.owner.pendingRefreshButton.setChecked(false);
        // Clears the refresh toggle, then syncs and redraws this group page with flags true, true,
        // false.
        this.owner.owner.controller.syncAndRedrawThisGroupPage(true,true,false);
    }
}
