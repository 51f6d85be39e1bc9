/*
 * On a tap, sets the dialog's near distance to the integer stored as rbNear500's tag, then
 * re-renders the SMS fields.
 */
package app.ui.handlers;

import android.view.View;

public class TagSelectClickListener implements View.OnClickListener {
    public TagSelectClickListener(JourneyDialog flagPresenter) {
        this.owner = flagPresenter;
    }

    public final JourneyDialog owner;

    @Override
    public void onClick(View v) {
        owner.nearDistanceM = (int) owner.rbNear500.getTag();
        owner.renderSmsFields();
    }
}
