/*
 * Handles the tasks back button by logging the press and unchecking the button. It refreshes the
 * grid layout only when the section is marked expanded.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Listener for the tasks back button.
 */
public class TasksBackClickListener implements View.OnClickListener {

    public final GroupLayoutController.AppAccessSection holder;
    public final String logTag;

    public TasksBackClickListener(GroupLayoutController.AppAccessSection holder,
                                  GroupLayoutController controller,
                                  String tag) {
        this.holder = holder;
        this.logTag = tag;
    }

    @Override
    public void onClick(View v) {
        holder.grid.app.logButtonPress(logTag, "pressed tbTasksBack",
                ActionLog.BUTTON_PRESS, R.id.tbTasksBack);
        holder.backButton.setChecked(false);

        // When the section is not expanded, the click only logs and resets the button and changes
        // no layout.
        if (holder.expanded) {
            holder.grid.refreshLayout();
        }
    }
}
