/*
 * Click listener for the device section with empty constructor and onClick bodies, so taps are
 * accepted and then dropped.
 */
package app.ui.handlers;

import android.view.View;
import app.ui.handlers.GroupLayoutController.MyDeviceSection;

public class MeNoOpClickListener implements View.OnClickListener {
    public MeNoOpClickListener(MyDeviceSection section, GroupLayoutController grid) {
    }

    @Override
    public void onClick(View view)
    {
    }
}
