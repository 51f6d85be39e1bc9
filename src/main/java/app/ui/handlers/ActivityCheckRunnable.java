/*
 * Runnable that only writes a log line, under the given tag, when the owning page's application
 * has no main activity set.
 */
package app.ui.handlers;

public class ActivityCheckRunnable implements Runnable {
	public final GroupPage owner;
	public final String tag;

	public ActivityCheckRunnable(final GroupPage page, String pageTag) {
		this.owner = page;
		this.tag = pageTag;
	}

	@Override
	public void run() {
		if (this.owner.app.mainActivity == null) {
			this.owner.logger.log(this.tag + "myActivityMain == null");
		}
	}
}
