/*
 * Click handler that keeps neither constructor argument, so pressing the attached view changes
 * nothing.
 */
package app.ui.handlers;

import android.view.View;

public class PlaceholderClickListener implements View.OnClickListener {
    public void onClick(View view) {
        // Intentionally does nothing
    }
    public PlaceholderClickListener(GroupLayoutController.AlertSection action, GroupLayoutController grid) {
    }
}
