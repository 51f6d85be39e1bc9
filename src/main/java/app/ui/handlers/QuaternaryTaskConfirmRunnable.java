/*
 * Marks a task's quaternary step done. It hides the button, stamps the action with the current UTC
 * time and saves it, copies that time into the record's quaternaryTime and saves the record, then
 * adds story event 234 and redraws the task list.
 */
package app.ui.handlers;

import android.view.View;

public class QuaternaryTaskConfirmRunnable implements Runnable {
    public final QuaternaryTaskClickListener parent;

    public QuaternaryTaskConfirmRunnable(QuaternaryTaskClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.button.setVisibility(View.GONE);
        // Once quaternaryDone is set, a rerun only hides the button again.
        if (parent.action.quaternaryDone == null) {
            parent.action.quaternaryDone = parent.launcher.logger.nowUtcMillis();
            parent.action.changed = true;
            parent.launcher.app.localDatabase.taskTable.saveAction(parent.action);
            // update in template
            parent.task.quaternaryTime = parent.action.quaternaryDone;
            parent.launcher.app.localDatabase.taskTemplates.saveTask(parent.task);
            parent.launcher.groupPage.insertTaskActionStoryEvent(234, parent.task, parent.action);
            parent.launcher.renderTasks();
        }
    }
}
