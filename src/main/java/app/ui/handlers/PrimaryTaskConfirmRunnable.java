/*
 * Marks a task's primary step done. It hides the button, stamps the action with the current UTC
 * time and saves it, copies that time into the record's ended and complete timestamps and saves
 * the record. It then adds story event 237 and redraws the tasks in member mode, or closes the
 * menu otherwise.
 */
package app.ui.handlers;

import android.view.View;

public class PrimaryTaskConfirmRunnable implements Runnable {
    public final PrimaryTaskClickListener parent;

    public PrimaryTaskConfirmRunnable(PrimaryTaskClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.button.setVisibility(View.GONE);
        // Once primaryDone is set, a rerun only hides the button again; nothing is restamped or
        // saved.
        if (parent.action.primaryDone == null) {
            parent.action.primaryDone = parent.launcher.logger.nowUtcMillis();
            parent.action.changed = true;
            parent.launcher.app.localDatabase.taskTable.saveAction(parent.action);
            // update in template
            parent.task.endedtimestamp_ms = parent.task.completetimestamp_ms = parent.action.primaryDone;
            parent.launcher.app.localDatabase.taskTemplates.saveTask(parent.task);
            parent.launcher.groupPage.insertTaskActionStoryEvent(237, parent.task, parent.action);
            if (parent.launcher.memberMode) {
                parent.launcher.renderTasks();
            } else parent.launcher.closeClick();
        }
    }
}
