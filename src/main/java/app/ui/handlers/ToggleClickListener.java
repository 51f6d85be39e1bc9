/*
 * Passes each click to the BleScanSection's selectTab with the clicked view cast to ToggleButton.
 * Attached to any other kind of view, it throws ClassCastException.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

public class ToggleClickListener implements View.OnClickListener {
    public final GroupLayoutController.BleScanSection toggleHandler;
    public void onClick(View header) {
        ToggleButton tb = (ToggleButton) header;
        toggleHandler.selectTab(tb);
    }
    public ToggleClickListener(GroupLayoutController.BleScanSection action, GroupLayoutController grid) {
        this.toggleHandler = action;
    }
}
