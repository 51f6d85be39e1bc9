/*
 * Runnable that shows a long toast with a null argument on the main activity, marks the
 * application as reset, and starts the activity's background thread, logging any exception.
 */
package app.ui.handlers;

import com.torrenia.mobility.levmobility.LevActivity_Main;

public class DeferredShowRunnable implements Runnable {

    public final LevActivity_Main activity;
    public final String logTag;

    public DeferredShowRunnable(LevActivity_Main activity, String logTag) {
        this.activity = activity;
        this.logTag = logTag;
    }

    @Override
    public void run() {
        // The suffix lets logged exceptions name this run step.
        final String log_tag = this.logTag.concat("vroot.post.run: ");
        try {
            activity.showToastLong(null);
            activity.application.isReset = true;
            activity.startBackgroundThread();
        }
        catch(Exception e) {
            activity.application.logException(log_tag, e, null);
        }
    }
}
