/*
 * Marks a task's senary step done. It hides the button, stamps the action with the current UTC
 * time and saves it, copies that time into the record's senaryTime and saves the record, then adds
 * story event 236 and redraws the task list.
 */
package app.ui.handlers;

import android.view.View;

public class SenaryTaskConfirmRunnable implements Runnable {
    public final SenaryTaskClickListener parent;

    public SenaryTaskConfirmRunnable(SenaryTaskClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.button.setVisibility(View.GONE);
        // Once senaryDone is set, a rerun only hides the button again.
        if (parent.action.senaryDone == null) {
            parent.action.senaryDone = parent.launcher.logger.nowUtcMillis();
            parent.action.changed = true;
            parent.launcher.app.localDatabase.taskTable.saveAction(parent.action);
            // update in template
            parent.task.senaryTime = parent.action.senaryDone;
            parent.launcher.app.localDatabase.taskTemplates.saveTask(parent.task);
            parent.launcher.groupPage.insertTaskActionStoryEvent(236, parent.task, parent.action);
            parent.launcher.renderTasks();
        }
    }
}
