/*
 * Marks a task's quinary step done. It hides the button, stamps the action with the current UTC
 * time and saves it, copies that time into the record's quinaryTime and saves the record, then
 * adds story event 235 and redraws the task list.
 */
package app.ui.handlers;

import android.view.View;

public class QuinaryTaskConfirmRunnable implements Runnable {
    public final QuinaryTaskClickListener parent;

    public QuinaryTaskConfirmRunnable(QuinaryTaskClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.button.setVisibility(View.GONE);
        // Once quinaryDone is set, a rerun only hides the button again.
        if (parent.action.quinaryDone == null) {
            parent.action.quinaryDone = parent.launcher.logger.nowUtcMillis();
            parent.action.changed = true;
            parent.launcher.app.localDatabase.taskTable.saveAction(parent.action);
            // update in template
            parent.task.quinaryTime = parent.action.quinaryDone;
            parent.launcher.app.localDatabase.taskTemplates.saveTask(parent.task);
            parent.launcher.groupPage.insertTaskActionStoryEvent(235, parent.task, parent.action);
            parent.launcher.renderTasks();
        }
    }
}
