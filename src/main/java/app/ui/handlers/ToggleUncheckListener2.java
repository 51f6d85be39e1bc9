/*
 * Unchecks whichever ToggleButton was clicked, making it press-only. The clicked view has to be a
 * ToggleButton or the cast throws.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

public class ToggleUncheckListener2 implements View.OnClickListener {
    public ToggleUncheckListener2(GroupLayoutController.MyDeviceSection holder, GroupLayoutController controller) {
    }

    @Override
    public void onClick(View v) {
        ( (ToggleButton) v ).setChecked( false );
    }
}
