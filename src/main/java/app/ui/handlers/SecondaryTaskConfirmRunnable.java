/*
 * Marks a task's secondary step done. It hides the button, stamps the action with the current UTC
 * time and saves it, copies that time into the record's secondaryTime and saves the record, then
 * adds story event 231 and redraws the task list.
 */
package app.ui.handlers;

import android.view.View;

public class SecondaryTaskConfirmRunnable implements Runnable {
    public final SecondaryTaskClickListener parent;

    public SecondaryTaskConfirmRunnable(SecondaryTaskClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.button.setVisibility(View.GONE);
        // Once secondaryDone is set, a rerun only hides the button again.
        if (parent.action.secondaryDone == null) {
            parent.action.secondaryDone = parent.launcher.logger.nowUtcMillis();
            parent.action.changed = true;
            parent.launcher.app.localDatabase.taskTable.saveAction(parent.action);
            // update in template
            parent.task.secondaryTime = parent.action.secondaryDone;
            parent.launcher.app.localDatabase.taskTemplates.saveTask(parent.task);
            parent.launcher.groupPage.insertTaskActionStoryEvent(231, parent.task, parent.action);
            parent.launcher.renderTasks();
        }
    }
}
