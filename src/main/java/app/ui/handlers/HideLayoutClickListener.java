/*
 * Click handler that hides the given layout with GONE, so the layout also gives up its space, then
 * has the owning TaskDetailMenu render its tasks again.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.LinearLayout;

public class HideLayoutClickListener implements View.OnClickListener {
    public final TaskDetailMenu owner;
    public final LinearLayout layout;

    public HideLayoutClickListener(TaskDetailMenu owner, LinearLayout layout) {
        this.owner = owner;
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        layout.setVisibility(View.GONE);
        owner.renderTasks();
    }
}
