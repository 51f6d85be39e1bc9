/*
 * Android flips a ToggleButton before calling onClick, so this unchecks it again and has the
 * dialog refresh its sort toggles with 2.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

public class ToggleResetListener implements View.OnClickListener {
    public final SortStyleDialog presenter;

    public ToggleResetListener(SortStyleDialog presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClick(View v) {
        ToggleButton btn = (ToggleButton) v;
        btn.setChecked(false); // keep the toggle unchecked
        presenter.updateSortToggles(2);
    }
}
