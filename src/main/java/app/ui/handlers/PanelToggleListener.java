/*
 * Click handler that negates the dialog's smsEnabled flag (x ^= true flips it) and then re-renders
 * the SMS fields to match.
 */
package app.ui.handlers;

import android.view.View;

public class PanelToggleListener implements View.OnClickListener
{
    private final JourneyDialog panel;

    public PanelToggleListener(JourneyDialog value) {
        this.panel = value;
    }

    @Override
    public void onClick(View view) {
        panel.smsEnabled ^= true;
        panel.renderSmsFields();
    }

}
