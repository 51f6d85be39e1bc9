/*
 * Sets the journey dialog's late delay from rbLate3's tag, whichever view was clicked, and then
 * re-renders the ETA.
 */
package app.ui.handlers;

import android.view.View;

public class TagClickListener implements View.OnClickListener {
    public final JourneyDialog owner;

    public TagClickListener(JourneyDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
            owner.lateDelayMinutes = ((Integer) owner.rbLate3.getTag()).intValue();
            owner.renderEta(owner.gotoEtaMs);
    }
}
