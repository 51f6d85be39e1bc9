package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * A long press on the tasks header shows the tasks section help and then performs a normal click
 * on the header.
 */
public class TasksLongClickListener implements View.OnLongClickListener {
    public final GroupLayoutController.AppAccessSection tasks;
    public final String logTag;

    public TasksLongClickListener(GroupLayoutController.AppAccessSection tasks, GroupLayoutController grid, String logTag) {
        this.tasks = tasks;
        this.logTag = logTag;
    }

    @Override
    public boolean onLongClick(View view) {
        tasks.grid.app.logAction(logTag, "pressed(long) llGroupSectionTasks",
                ActionLog.EVENT_CLICK, R.id.llGroupSectionTasks);
        tasks.grid.showSectionHelp(tasks.grid.resources.getString(R.string.section_tasks), "tasks");
        tasks.sectionHeaderLayout.performClick();
        // Returning true marks the long press as consumed.
        return true;
    }
}
