/*
 * Forwards every click on the attached view to collectFilterEventTypes on the DetailSection given
 * to the constructor; the clicked view is ignored.
 */
package app.ui.handlers;

import android.view.View;

public class ActionClickListener5 implements View.OnClickListener {
    public final GroupLayoutController.DetailSection action;
    public void onClick(View view) {
        action.collectFilterEventTypes();
    }
    public ActionClickListener5(GroupLayoutController.DetailSection action, GroupLayoutController grid) {
        this.action = action;
    }
}
