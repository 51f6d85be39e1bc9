/*
 * Forwards a click to the target section's selectTab with the clicked button, so the attached view
 * must be a ToggleButton or the cast throws.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

import app.ui.handlers.GroupLayoutController.BleScanSection;

public class GroupToggleClickListener implements View.OnClickListener {
    public final BleScanSection target;

    public GroupToggleClickListener(final BleScanSection target, GroupLayoutController parent ) {
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        target.selectTab( (ToggleButton) view );
    }
}
