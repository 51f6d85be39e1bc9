/*
 * Click listener for the sensors section with empty constructor and onClick bodies, so taps on its
 * view change nothing.
 */
package app.ui.handlers;

import android.view.View;
import app.ui.handlers.GroupLayoutController.BleScanSection;

public class SensorsNoOpClickListener implements View.OnClickListener {
    public SensorsNoOpClickListener(BleScanSection section, GroupLayoutController grid) {
    }

    @Override
    public void onClick(View view) {
    }
}
