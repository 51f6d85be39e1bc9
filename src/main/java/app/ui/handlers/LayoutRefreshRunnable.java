/*
 * Empties the task menu's single, due, ended, scheduled and not-scheduled layouts and redraws each
 * one; memberTasksLayout is only invalidated and keeps its children.
 */
package app.ui.handlers;

public class LayoutRefreshRunnable implements Runnable {

    public final TaskDetailMenu launcher;

    public LayoutRefreshRunnable(TaskDetailMenu launcher) {
        this.launcher = launcher;
    }

    @Override
    public void run() {
        // removeAllViewsInLayout skips the layout request and redraw that removeAllViews makes,
        // hence an invalidate after each.
        launcher.singleTaskLayout.removeAllViewsInLayout();
        launcher.singleTaskLayout.invalidate();
        launcher.dueLayout.removeAllViewsInLayout();
        launcher.dueLayout.invalidate();
        launcher.endedLayout.removeAllViewsInLayout();
        launcher.endedLayout.invalidate();
        launcher.scheduledLayout.removeAllViewsInLayout();
        launcher.scheduledLayout.invalidate();
        launcher.notScheduledLayout.removeAllViewsInLayout();
        launcher.notScheduledLayout.invalidate();
        launcher.memberTasksLayout.invalidate();
    }
}
