/*
 * Marks a task's tertiary step done. It hides the button, stamps the action with the current UTC
 * time and saves it, copies that time into the record's ended and cancel timestamps and saves the
 * record. It then adds story event 232 and redraws the tasks in member mode, or closes the menu
 * otherwise.
 */
package app.ui.handlers;

import android.view.View;

public class TertiaryTaskConfirmRunnable implements Runnable {
    public final TertiaryTaskClickListener parent;

    public TertiaryTaskConfirmRunnable(TertiaryTaskClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.button.setVisibility(View.GONE);
        // Once tertiaryDone is set, a rerun only hides the button again; nothing is restamped or
        // saved.
        if (parent.action.tertiaryDone == null) {
            parent.action.tertiaryDone = parent.launcher.logger.nowUtcMillis();
            parent.action.changed = true;
            parent.launcher.app.localDatabase.taskTable.saveAction(parent.action);
            // update in template
            parent.task.endedtimestamp_ms = parent.task.canceltimestamp_ms = parent.action.tertiaryDone;
            parent.launcher.app.localDatabase.taskTemplates.saveTask(parent.task);
            parent.launcher.groupPage.insertTaskActionStoryEvent(232, parent.task, parent.action);
            if (parent.launcher.memberMode) {
                parent.launcher.renderTasks();
            } else parent.launcher.closeClick();
        }
    }
}
