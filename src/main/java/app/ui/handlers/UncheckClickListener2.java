/*
 * A click handler that forces the clicked toggle back to unchecked, then asks its owning
 * SortStyleDialog to update its sort toggles with 0.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

public class UncheckClickListener2 implements View.OnClickListener {
    public final SortStyleDialog owner;

    public UncheckClickListener2(SortStyleDialog dialog) {
        super();
        owner = dialog;
    }

    @Override
    public void onClick(View view) {
        ToggleButton thisToggle = (ToggleButton) view;
        thisToggle.setChecked(false);
        owner.updateSortToggles(0);
    }
}
