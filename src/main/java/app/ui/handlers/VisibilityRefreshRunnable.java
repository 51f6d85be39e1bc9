/*
 * Calls showDialog(false) on a member detail dialog and logs any exception it throws under the
 * "vroot.post.run" tag.
 */
package app.ui.handlers;

public class VisibilityRefreshRunnable implements Runnable {
    public final MemberDetailDialog host;
    public final String logTag;

    public VisibilityRefreshRunnable(MemberDetailDialog hostIn, String logTagIn) {
        this.host = hostIn;
        this.logTag = logTagIn;
    }

    @Override
    public void run() {
        try {
            host.showDialog(false);

        } catch (Exception ex) {
            host.app.logException(logTag + "vroot.post.run: ", ex, null);
        }
    }
}
