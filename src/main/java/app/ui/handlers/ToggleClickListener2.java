/*
 * Click listener that passes the clicked view, cast to ToggleButton, to the BLE scan section's
 * selectTab; any other view type throws ClassCastException.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

public class ToggleClickListener2 implements View.OnClickListener {
    public final GroupLayoutController.BleScanSection target;

    public ToggleClickListener2(GroupLayoutController.BleScanSection d, GroupLayoutController grid) {
        this.target = d;
    }

    public void onClick(View v) {
        target.selectTab((ToggleButton) v);
    }
}
