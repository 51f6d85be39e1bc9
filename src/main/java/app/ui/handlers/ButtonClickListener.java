/*
 * Click listener that asks the detail section to collect its filter event types on every click,
 * whatever view was clicked.
 */
package app.ui.handlers;

import android.view.View;

public class ButtonClickListener implements View.OnClickListener {
    public final GroupLayoutController.DetailSection target;
    public ButtonClickListener(GroupLayoutController.DetailSection e, GroupLayoutController grid) {
        this.target = e;
    }

    @Override
    public void onClick(View v) {
        target.collectFilterEventTypes();
    }
}
