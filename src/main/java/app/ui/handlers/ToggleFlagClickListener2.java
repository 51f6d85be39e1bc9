/*
 * Flips the journey dialog's endSmsEnabled flag on each click and re-renders the SMS fields, so
 * repeated clicks alternate the setting.
 */
package app.ui.handlers;

import android.view.View;

public class ToggleFlagClickListener2
        implements View.OnClickListener
    {
        public final JourneyDialog owner;

        public ToggleFlagClickListener2(JourneyDialog flagPresenter)
        {
            this.owner = flagPresenter;
        }

        @Override
        public void onClick(View v)
        {
            owner.endSmsEnabled = !owner.endSmsEnabled;
            owner.renderSmsFields();
        }
    }
