/*
 * Click handler that, on any click, asks the owning detail section to collect its filter event
 * types; the clicked view is not inspected.
 */
package app.ui.handlers;

import android.view.View;

public class DismissClickListener implements View.OnClickListener {
    public final GroupLayoutController.DetailSection argument;

    public DismissClickListener(GroupLayoutController.DetailSection argument, GroupLayoutController handler) {
        this.argument = argument;
    }

    @Override
    public void onClick(View v) {
        argument.collectFilterEventTypes();
    }
}
