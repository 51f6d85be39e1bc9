/*
 * Reloads a group page's places from local storage. It only logs when the main activity or the
 * root view is null. When the pending section is expanded, it first shows the wait spinner and
 * calls logger.sleep(200).
 */
package app.ui.handlers;

public class RootCheckRunnable implements Runnable {
    public final GroupPage owner;
    public final String logTag;

    public RootCheckRunnable(GroupPage page, String tag) {
        this.owner = page;
        this.logTag = tag;
    }

    @Override
    public void run() {

        if (owner.app.mainActivity == null) {
            owner.logger.log(logTag + "myActivityMain == null");
        } else {
            try {
                owner.logger.log(logTag + "Start");

                if (owner.rootView == null) {
                    owner.logger.log(logTag + "vroot == null");
                } else {
                    if (owner.myGroup.content.mainScreen.pendingSection.expanded) {
                        owner.showWaitSpinner(true);

                        owner.logger.sleep(200);
                    }

                    GroupPage.populateGroupPlacesFromLocal(owner);
                }

            } catch (Exception x) {
                owner.app.logError(logTag, x, null);
            }
            // The spinner is hidden after the try whenever the main activity exists, even if
            // loading threw or the root view was null.
            owner.showWaitSpinner(false);
        }
    }
}
