/*
 * Runnable that SyncRunnable posts to the root view so the story detail section runs
 * syncFilterToggles there; any exception is logged under the SyncRunnable's tag and does not
 * propagate.
 */
package app.ui.handlers;

import app.ui.handlers.GroupLayoutController.DetailSection;

public class RenderPlaceButtonsRunnable implements Runnable {
    public final SyncRunnable parent;
    public final DetailSection target;

    public RenderPlaceButtonsRunnable(SyncRunnable parent, DetailSection target) {
        this.parent = parent;
        this.target = target;
    }

    @Override
    public void run() {
        try {
            target.syncFilterToggles();
        } catch (Exception e) {
            parent.parent.app.logException(parent.tag + "vroot.post.run renderFilterButtons: ", e, null);
        }
    }
}
