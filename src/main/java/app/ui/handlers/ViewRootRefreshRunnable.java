/*
 * Clears all place views from the select-place grid and invalidates it so it redraws empty. Any
 * exception is logged.
 */
package app.ui.handlers;

public class ViewRootRefreshRunnable implements Runnable {
    public final SelectPlaceDialog host;
    public final String logTag;

    public ViewRootRefreshRunnable(SelectPlaceDialog hostIn, String logTagIn) {
        this.host = hostIn;
        this.logTag = logTagIn;
    }

    @Override
    public void run() {
        try {
            // removeAllViewsInLayout removes the views without requesting a layout pass, so
            // invalidate is called to trigger the redraw.
            host.placeGrid.removeAllViewsInLayout();
            host.placeGrid.invalidate();

        } catch (Exception ex) {
            host.app.logException(logTag + "vroot.post.run: ", ex, null);
        }
    }
}
