/*
 * Empties and redraws the task lists of a group page's tasks section; as a Runnable it can be
 * posted to run later, and any exception it meets is logged through the host app instead of being
 * thrown.
 */
package app.ui.handlers;

public class ClearLayoutsRunnable implements Runnable {

    public final GroupPage host;
    public final String tag;

    public ClearLayoutsRunnable(GroupPage gh, String t) {
        host = gh;
        tag = t;
    }

    @Override
    public void run() {
        try {
            GroupLayoutController.AppAccessSection td = host.groupController.tasksSection;
            td.myTasksDueLayout.removeAllViewsInLayout();
            td.myTasksEndedLayout.removeAllViewsInLayout();
            td.myTasksScheduledLayout.removeAllViewsInLayout();
            td.myTasksNotScheduledLayout.removeAllViewsInLayout();
            td.otherTasksLayout.removeAllViewsInLayout();
            td.disabledTasksLayout.removeAllViewsInLayout();

            // removeAllViewsInLayout does not request a redraw itself, so each cleared layout is
            // invalidated here after all six are emptied.
            td.myTasksDueLayout.invalidate();
            td.myTasksEndedLayout.invalidate();
            td.myTasksScheduledLayout.invalidate();
            td.myTasksNotScheduledLayout.invalidate();
            td.otherTasksLayout.invalidate();
            td.disabledTasksLayout.invalidate();

            // The detail layout keeps its children and is only redrawn.
            td.sectionDetailLayout.invalidate();
        } catch (Exception e) {
            host.app.logError(tag.concat("vroot.post.run: "), e, null);
        }
    }
}
