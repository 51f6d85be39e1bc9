/*
 * Toggles the journey dialog's date-time adjust panel. On opening, it loads the ETA from the ETA
 * text's tag, falls back to one hour from now, and renders it; in both cases the SMS fields are
 * re-rendered afterwards.
 */
package app.ui.handlers;

import android.view.View;

public class EtaEditClickListener implements View.OnClickListener {
    public final JourneyDialog host;
    public final String tag;
    public EtaEditClickListener(JourneyDialog host, String tag) {
        this.host = host; this.tag = tag;
    }

    @Override
    public void onClick(View v) {
        if (host.llDatetimeAdjust.getVisibility() != View.VISIBLE) {
            host.llDatetimeAdjust.setVisibility(View.VISIBLE);
            host.helper.log(tag + "txtEditETA.onClick: VISIBLE");
            if (host.etaText.getTag() == null) {
                host.helper.log(tag + "txtEditETA.onClick: " + "txtETA.getTag() == null");
            }
            if (host.gotoEtaMs == null) {
                host.helper.log(String.format("%stxtEditETA.onClick: %s", tag, "SelectGotoETA_ms == null"));
            }

            // The tag value replaces any earlier gotoEtaMs, even a non-null one; for example, with
            // no tag at time T the ETA becomes T + 3600000 ms.
            host.gotoEtaMs = (Long) host.etaText.getTag();
            if (host.gotoEtaMs == null) {
                long one_hour_ms = 3600000L;
                host.gotoEtaMs = host.helper.nowUtcMillis() + one_hour_ms;
            }

            host.renderEta(host.gotoEtaMs);
        } else {
            host.helper.log(tag + "txtEditETA.onClick: GONE");
            host.llDatetimeAdjust.setVisibility(View.GONE);
        }
        host.renderSmsFields();
    }
}
