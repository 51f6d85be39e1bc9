/*
 * Click handler that, whichever view was clicked, only unchecks the tasks section's filter toggle.
 */
package app.ui.handlers;

import android.view.View;

public class UncheckClickListener implements View.OnClickListener {
    public UncheckClickListener(GroupLayoutController.AppAccessSection s,GroupLayoutController handler) {
        this.owner = s;
    }

    public final GroupLayoutController.AppAccessSection owner;

    @Override
    public void onClick(View v) {
        owner.filterTasksButton.setChecked(false);
    }
}
