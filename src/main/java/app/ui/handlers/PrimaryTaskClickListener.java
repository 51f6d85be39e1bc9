/*
 * Handles a click on the primary task button by passing the menu, layout and clicked view to
 * TaskDetailMenu.confirmAction with a new PrimaryTaskConfirmRunnable. The five public final fields
 * only hold the constructor arguments, and that runnable reads them to reach the button, task
 * action, task record and menu.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class PrimaryTaskClickListener implements View.OnClickListener {
    public final TaskDetailMenu launcher;
    public final LinearLayout layout;
    public final Button button;
    public final LocalDatabase.TaskTable.TaskAction action;
    public final LocalDatabase.TaskTemplateTable.TaskRecord task;

    public PrimaryTaskClickListener(TaskDetailMenu launcher, LinearLayout layout, Button button, LocalDatabase.TaskTable.TaskAction action, LocalDatabase.TaskTemplateTable.TaskRecord task) {
        this.launcher = launcher;
        this.layout = layout;
        this.button = button;
        this.action = action;
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        TaskDetailMenu.confirmAction(launcher, layout, v, new PrimaryTaskConfirmRunnable(this));
    }
}
