/*
 * Shows the section's scan log view while the scan log toggle is checked, and sets it to GONE,
 * removing it from layout, when unchecked.
 */
package app.ui.handlers;

import android.view.View;

public class VisibilityToggleListener implements View.OnClickListener {
    public final GroupLayoutController.BleScanSection host;
    public VisibilityToggleListener(GroupLayoutController.BleScanSection host, GroupLayoutController controller) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        host.scanLogView.setVisibility(host.scanLogToggle.isChecked() ? View.VISIBLE : View.GONE);
    }
}
