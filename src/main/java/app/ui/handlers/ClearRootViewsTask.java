/*
 * Empties the three subscription lists of the group links section and invalidates them and the
 * links detail view; a failure is logged under the tag plus vroot.post.run: rather than thrown.
 */
package app.ui.handlers;

public class ClearRootViewsTask implements Runnable {
public void run() {
    try {
        GroupLayoutController.GroupLinksSection view = screen.groupController.groupLinksSection;
        // removeAllViewsInLayout requests no layout pass, which is why the invalidate calls
        // follow.
        view.subscriptionsList.removeAllViewsInLayout();
        view.subscriptionKeysList.removeAllViewsInLayout();
        view.subscribersList.removeAllViewsInLayout();
        view.subscriptionsList.invalidate();
        view.subscriptionKeysList.invalidate();
        view.subscribersList.invalidate();
        view.linksDetail.invalidate();
    } catch (Exception ex) {
        screen.app.logException(logTag + "vroot.post.run: ", ex, null);
    }
}

public final GroupPage screen;
public final String logTag;

public ClearRootViewsTask(GroupPage screen, String LOG_TAG) {
    this.screen = screen;
    logTag = LOG_TAG;
}

}
