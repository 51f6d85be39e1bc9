package app.ui.handlers;

import android.view.View;
import android.widget.LinearLayout;

public class FilterToggleListener implements View.OnClickListener {

    public final GroupLayoutController.ActionTarget holder;

    public FilterToggleListener (GroupLayoutController.ActionTarget h, GroupLayoutController c) {
        holder = h;
    }

    @Override
    public void onClick(View v) {
        holder.allToggle.setChecked(false);
        holder.filterPanel.setVisibility(View.GONE);
        LinearLayout extraPanel = holder.extraPanel;
        // Any extra-panel state other than GONE, including INVISIBLE, becomes GONE; only GONE
        // becomes VISIBLE.
        extraPanel.setVisibility(extraPanel.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        holder.refresh();
    }
}
