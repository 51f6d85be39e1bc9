/*
 * Runnable that resets the main activity's refresh timer when run. If no main activity is
 * registered, it only logs a line. Any exception from the reset is logged rather than thrown.
 */
package app.ui.handlers;

public class ReloadGroupDevicesRunnable
    implements Runnable
{
    public final GroupPage page;
    public final String logTag;

    public ReloadGroupDevicesRunnable(GroupPage myPage, String myTag)
    {
        page = myPage;
        logTag = myTag;
    }

    @Override
    public void run()
    {
        if(page.app.mainActivity == null) {
            page.logger.log(logTag.concat("myActivityMain == null"));
        }
        else {
            try {
                page.app.mainActivity.resetRefreshTimer();
            }
            catch(Exception ex) {
                page.app.logException(logTag.concat("vroot.post.run requestReloadLocalGroupDevices: "), ex, null);
            }
        }
    }
}
