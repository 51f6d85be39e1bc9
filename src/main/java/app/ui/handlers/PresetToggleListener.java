/*
 * Handles a tap on a sort preset toggle: it unchecks the tapped view, which must be a
 * ToggleButton, and asks the SortStyleDialog to update its sort toggles with 1.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

public class PresetToggleListener implements View.OnClickListener {
    public final SortStyleDialog callback;

    public PresetToggleListener(SortStyleDialog callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        ToggleButton button = (ToggleButton) view;
        button.setChecked(false);
        callback.updateSortToggles(1);
    }
}
