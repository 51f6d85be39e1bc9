package app.ui.handlers;

/**
 * Empties the five task layouts. memberTemplatesLayout is only invalidated, so its children stay.
 * removeAllViewsInLayout requests no redraw, which is why each removal is followed by invalidate.
 */
public class LayoutRefreshRunnable implements Runnable {

    public final TaskLauncher launcher;

    public LayoutRefreshRunnable(TaskLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public void run() {
        launcher.singleTemplateLayout.removeAllViewsInLayout();
        launcher.singleTemplateLayout.invalidate();
        launcher.dueTasksLayout.removeAllViewsInLayout();
        launcher.dueTasksLayout.invalidate();
        launcher.endedTasksLayout.removeAllViewsInLayout();
        launcher.endedTasksLayout.invalidate();
        launcher.scheduledTasksLayout.removeAllViewsInLayout();
        launcher.scheduledTasksLayout.invalidate();
        launcher.notScheduledTasksLayout.removeAllViewsInLayout();
        launcher.notScheduledTasksLayout.invalidate();
        launcher.memberTemplatesLayout.invalidate();
    }
}
