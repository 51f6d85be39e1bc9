/*
 * Flips the JourneyDialog's sendLateAlerts flag on each tap and redraws the ETA from the current
 * gotoEtaMs, so the change shows at once.
 */
package app.ui.handlers;

import android.view.View;

public class ToggleFlagClickListener3 implements View.OnClickListener {
    public final JourneyDialog presenter;

    public ToggleFlagClickListener3(JourneyDialog presenter)
    {
        this.presenter = presenter;
    }
    @Override
    public void onClick(View v) {
        presenter.sendLateAlerts = !presenter.sendLateAlerts;
        presenter.renderEta(presenter.gotoEtaMs);
    }
}
