package app.ui.handlers;

import android.view.View;

public class TagSelectClickListener2 implements View.OnClickListener {
    public final JourneyDialog host;
    public TagSelectClickListener2(JourneyDialog host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        // rbLate2's tag must be an Integer. Any other type throws ClassCastException.
        host.lateDelayMinutes = (Integer) host.rbLate2.getTag();
        host.renderEta(host.gotoEtaMs);
    }
}
