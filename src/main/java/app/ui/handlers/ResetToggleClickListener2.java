/*
 * Handles a tap on a SortStyleDialog toggle by unchecking it at once and calling updateSortToggles
 * with 13; the view must be a ToggleButton.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

public class ResetToggleClickListener2 implements View.OnClickListener {
    public final SortStyleDialog row;

    public ResetToggleClickListener2(SortStyleDialog row) {
        this.row = row;
    }
    @Override
    public void onClick(View v) {

        ((ToggleButton) v).setChecked(false);

        row.updateSortToggles(13);
    }
}
