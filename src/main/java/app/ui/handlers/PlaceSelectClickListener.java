/*
 * Sets the journey dialog's near distance from the 2000 radio button's tag, then re-renders the
 * SMS fields.
 */
package app.ui.handlers;

import android.view.View;

public class PlaceSelectClickListener implements View.OnClickListener {

    public final JourneyDialog panel;

    public PlaceSelectClickListener(JourneyDialog panelInput) {
        this.panel = panelInput;
    }

    @Override
    public void onClick(View v) {
        // The tag must hold an Integer. It is unboxed into metres.
        this.panel.nearDistanceM = (int) this.panel.rbNear2000.getTag();
        this.panel.renderSmsFields();
    }
}
