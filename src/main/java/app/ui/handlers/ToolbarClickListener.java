/*
 * Switches the member's view mode only when mainActivity.hasAccess(member, 3) is true, then
 * dismisses the view-mode dialog.
 */
package app.ui.handlers;

import android.view.View;

public class ToolbarClickListener implements View.OnClickListener {
    public final ViewModeDialog dialog;

    public ToolbarClickListener(ViewModeDialog viewModeDialog) {
        this.dialog = viewModeDialog;
    }

    @Override
    public void onClick(View v) {
        if (dialog.app.mainActivity.hasAccess(dialog.member, 3)) {
            dialog.member.switchViewMode();
        }
        // The dialog closes whether or not the switch was allowed.
        dialog.dialog.dismiss();
    }
}
