/*
 * Hides the scan section's log view and unchecks its toggle, so the toggle's checked state matches
 * the hidden log.
 */
package app.ui.handlers;

import android.view.View;

public class VisibilityResetListener implements View.OnClickListener {
    public final GroupLayoutController.BleScanSection scanner;

    public VisibilityResetListener(GroupLayoutController.BleScanSection scanner, GroupLayoutController controller) {
        this.scanner = scanner;
    }

    @Override
    public void onClick(View v) {
        scanner.scanLogView.setVisibility( View.GONE );
        scanner.scanLogToggle.setChecked( false );
    }
}
