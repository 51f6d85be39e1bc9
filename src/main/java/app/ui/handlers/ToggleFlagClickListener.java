/*
 * Each click flips the journey dialog's startSmsEnabled flag and re-renders its SMS fields, so two
 * clicks restore the original state.
 */
package app.ui.handlers;

import android.view.View;

/**
 * Toggles {@code startSmsEnabled} then re-renders the dependent UI fields.
 */
public class ToggleFlagClickListener implements View.OnClickListener {

    public final JourneyDialog owner;

    public ToggleFlagClickListener(JourneyDialog journeyDialog) {
        this.owner = journeyDialog;
    }

    @Override
    public void onClick(View view) {
        owner.startSmsEnabled = !owner.startSmsEnabled;
        owner.renderSmsFields();
    }
}
