/*
 * Forwards a tap to the JourneyDialog's adjustEtaText view by calling performClick on it, so both
 * views run the same click handling.
 */
package app.ui.handlers;

import android.view.View;

public class ForwardClickListener implements View.OnClickListener {
    public final JourneyDialog presenter;
    public ForwardClickListener(JourneyDialog presenter) {
        this.presenter = presenter;
    }
    @Override
    public void onClick(View v) {
        presenter.adjustEtaText.performClick();
    }
}
