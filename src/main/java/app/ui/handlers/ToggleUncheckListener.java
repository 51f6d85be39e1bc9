package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

public class ToggleUncheckListener implements View.OnClickListener{

    // Only resets the pressed toggle; the constructor arguments are not kept.
    public ToggleUncheckListener(GroupLayoutController.MyDeviceSection gcs, GroupLayoutController c) {
    }

    /**
     * The clicked view must be a ToggleButton, or the cast throws a ClassCastException.
     */
    @Override
    public void onClick(View view) {
        ((ToggleButton) view).setChecked(false);
    }
}
