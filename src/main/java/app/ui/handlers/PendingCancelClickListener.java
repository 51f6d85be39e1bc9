/*
 * Cancels the go-to-place section by unchecking its refresh toggle. It then asks the group
 * controller to sync and redraw this group page.
 */
package app.ui.handlers;

import android.view.View;

public class PendingCancelClickListener implements View.OnClickListener {
    public final GroupLayoutController.GotoPlaceSection owner;

    public PendingCancelClickListener(GroupLayoutController.GotoPlaceSection PendingSectionIn, GroupLayoutController group) {
        this.owner = PendingSectionIn;
    }

    @Override
    public void onClick(View v) {
        this.owner.refreshToggle.setChecked(false);
        // The three flags are passed as true, true, false.
        this.owner.grid.controller.syncAndRedrawThisGroupPage(true,true,false);
    }
}
