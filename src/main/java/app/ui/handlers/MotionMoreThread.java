/*
 * Background thread that builds the activity report's motion text off the UI thread, then posts a
 * runnable to the dialog's content view. That runnable hides the progress bar and sets the text.
 * Each stage logs its own exceptions under its own tag.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.TextView;

public class MotionMoreThread extends Thread
{
    private final ActivityReportDialog dialog;
    private final TextView textView;

    public MotionMoreThread(ActivityReportDialog dialog, TextView textView) {
        this.dialog = dialog;
        this.textView = textView;
    }

    @Override
    public void run() {
        String tag = String.format("%s.ThreadSetMotionMore.run: ", "Dialog_ActivityReport");
        try {
            // The possibly slow getMotionMoreString call runs on this thread; only the view
            // updates are posted to the UI thread.
            String motionMore = dialog.getMotionMoreString();
            // A null text view skips the post entirely, so the progress bar is left as it was.
            if (textView != null)
                dialog.contentView.post(new Runnable() {
                    @Override
                    public void run() {
                        String tag = String.format("%s.ThreadSetMotionMore.run.post: ", "Dialog_ActivityReport");
                        try {
                            dialog.progressBar.setVisibility(View.GONE);
                            textView.setText(motionMore);
                        } catch (Exception exc2) {
                            dialog.app.logError(tag, exc2, null);
                        }
                    }
                });
        } catch (Exception e) {
            dialog.app.logError(tag, e, null);
        }
    }

}
