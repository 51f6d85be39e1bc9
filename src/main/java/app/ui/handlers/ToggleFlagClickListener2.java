package app.ui.handlers;

import android.view.View;

/**
 * Flips the presenter's flag on each click, so two clicks restore the original value.
 */
public class ToggleFlagClickListener2
        implements View.OnClickListener
    {
        public final FlagPresenter owner;

        public ToggleFlagClickListener2(FlagPresenter flagPresenter)
        {
            this.owner = flagPresenter;
        }

        @Override
        public void onClick(View v)
        {
            owner.flagEnabled = !owner.flagEnabled;
            // Refresh runs after the flip so the view shows the new state.
            owner.refresh();
        }
    }
