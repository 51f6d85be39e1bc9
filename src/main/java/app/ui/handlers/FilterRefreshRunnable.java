/*
 * Runnable that acts only while the tasks section of the edited task's group controller is
 * expanded: it clears that section's task filters, then calls openSection on it.
 */
package app.ui.handlers;

public class FilterRefreshRunnable implements Runnable {
    public final EditTaskDialog owner;

    public FilterRefreshRunnable(EditTaskDialog owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        GroupLayoutController.AppAccessSection tasks = owner.sourceTask.groupController.tasksSection;
        if (tasks.expanded) {
            tasks.clearTaskFilters();
            tasks.openSection();
        }
    }
}
