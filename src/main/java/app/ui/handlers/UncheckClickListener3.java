/*
 * Sets the clicked ToggleButton back to unchecked after the button's own toggle, so a click never
 * leaves it checked.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

public class UncheckClickListener3 implements View.OnClickListener {
    public void onClick(View v) {
        ((ToggleButton) v).setChecked(false);
    }
    public UncheckClickListener3(GroupLayoutController.MyDeviceSection action, GroupLayoutController grid) {
    }
}
