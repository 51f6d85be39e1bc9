/*
 * Reloads the tasks area of a group page. It posts RenderFilterRunnable to the root view, shows
 * the wait spinner and pauses when the tasks section is expanded, loads tasks from the local
 * database and redraws the tasks header. Without a main activity it returns before any of this.
 */
package app.ui.handlers;

import app.ui.handlers.GroupLayoutController.AppAccessSection;

public class RefreshRunnable implements Runnable {
    public final GroupPage parent; public final String tag;

    public RefreshRunnable(GroupPage parent, String tag) {
        this.parent = parent;
        this.tag = tag;
    }

    @Override
    public void run() {
        if ( null == parent.app.mainActivity ) {
            parent.logger.log( tag + "myActivityMain == null");
            return;
        }
        try {
            parent.logger.log(tag + "Start");
            if (null == parent.rootView) {
                parent.logger.log(tag + "vroot == null");
            } else {
                // The tasks section is reached through the group's own page controller, not
                // through this page's fields.
                AppAccessSection  target =  parent.myGroup.groupPage.groupController.tasksSection;
                parent.rootView.post( new RenderFilterRunnable( this, target ));
                if( target.expanded ) {
                    parent.showWaitSpinner(true);
                    parent.logger.sleep(200);
                }
                GroupPage.populateTasksFromLocal(parent);
                parent.redrawTasksHeader();
            }
        } catch( Exception e ) {
            parent.app.logException(tag, e, null);
        }
        // Reached after success or a caught exception, so the spinner is hidden in both cases;
        // only the early return skips it.
        parent.showWaitSpinner(false);
    }
}
