/*
 * Handles a press on the detail section's acknowledge-all button by unchecking it and then
 * acknowledging every event through the section.
 */
package app.ui.handlers;

import android.view.View;

public class ResetClickListener3 implements View.OnClickListener {
    public final GroupLayoutController.DetailSection owner;

    public ResetClickListener3(GroupLayoutController.DetailSection owner, GroupLayoutController controller) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.ackAllButton.setChecked(false);
        owner.ackAllEvents();
    }
}
