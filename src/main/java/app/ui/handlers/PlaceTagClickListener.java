/*
 * Sets the journey dialog's near distance from the 5000 radio button's tag, then re-renders the
 * SMS fields.
 */
package app.ui.handlers;

import android.view.View;

public class PlaceTagClickListener implements View.OnClickListener {

    public final JourneyDialog panel;

    public PlaceTagClickListener(JourneyDialog panelInput) {
        this.panel = panelInput;
    }

    @Override
    public void onClick(View v) {
        // The cast unboxes the tag, so it must be an Integer.
        this.panel.nearDistanceM = (int) this.panel.rbNear5000.getTag();
        this.panel.renderSmsFields();
    }
}
