/*
 * Runnable that RefreshRunnable posts to the root view; its run touches the section inside a try
 * block and logs any exception under the RefreshRunnable's tag with a renderFilterButtons suffix.
 */
package app.ui.handlers;

public class RenderFilterRunnable implements Runnable {
    public final RefreshRunnable parent;
    public final GroupLayoutController.AppAccessSection section;

    public RenderFilterRunnable(RefreshRunnable parent, GroupLayoutController.AppAccessSection section) {

        this.parent = parent;
        this.section = section;
    }

    @Override
    public void run() {
        try {
            section.getClass();
        } catch (Exception e) {
            parent.parent.app.logException(parent.tag + "vroot.post.run renderFilterButtons: ", e, null);
        }
    }
}
