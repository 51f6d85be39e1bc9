/*
 * Handles a tap on the first late-delay option. It reads the delay in minutes from rbLate1's tag,
 * which must hold an Integer, and re-renders the ETA.
 */
package app.ui.handlers;

import android.view.View;

public class SelectedIndexClickListener implements View.OnClickListener {
    public final JourneyDialog host;

    public SelectedIndexClickListener(JourneyDialog host) {
        this.host = host;
    }
    @Override
    public void onClick(View v) {
        host.lateDelayMinutes = (int) host.rbLate1.getTag();
        host.renderEta(host.gotoEtaMs);
    }
}
