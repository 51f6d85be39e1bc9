/*
 * When run, resets the main activity's refresh timer. If there is no main activity, it only logs.
 * Any exception from the reset is logged under the given tag rather than thrown to the caller.
 */
package app.ui.handlers;

import com.torrenia.mobility.levmobility.LevActivity_Main;

public class RequestUpdateRunnable implements Runnable {
	public final GroupPage presenter;
	public final String logTag;

	public RequestUpdateRunnable(GroupPage myGroupPage, String s) {
		presenter=myGroupPage;
		logTag=s;
	}

	@Override
	public void run() {
		LevActivity_Main myActivityMain=presenter.app.mainActivity;
		if (myActivityMain == null) {
			presenter.logHelper.log(logTag+"myActivityMain == null");
		} else {
			try {
				myActivityMain.resetRefreshTimer();
			} catch (Exception e) {
				presenter.app.logError(logTag + "vroot.post.run requestUpdateLocalGroupDevices: ", e, null);
			}
		}
	}

}
