package app.ui.handlers;

import android.view.View;

// Stores the index tagged on the owner's view and applies it.
public class SelectionClickListener implements View.OnClickListener {
    public final JourneyDialog owner;

    public SelectionClickListener(JourneyDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // Reads the tag of owner.selectedView, not of the clicked view. That tag must be a
        // non-null Integer.
        owner.lateDelayMinutes = (int) owner.rbLate4.getTag();
        owner.renderEta(owner.gotoEtaMs);
    }
}
