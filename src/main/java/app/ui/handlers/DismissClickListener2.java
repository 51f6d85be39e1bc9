/*
 * Same action as DismissClickListener: any click calls collectFilterEventTypes on the owning
 * detail section, whichever view was clicked.
 */
package app.ui.handlers;

import android.view.View;

public class DismissClickListener2 implements View.OnClickListener {
    public DismissClickListener2(GroupLayoutController.DetailSection argument, GroupLayoutController tasksSection1) {
        this.owner = argument;
    }

    public final GroupLayoutController.DetailSection owner;

    @Override
    public void onClick(View v) {
        owner.collectFilterEventTypes();
    }
}
