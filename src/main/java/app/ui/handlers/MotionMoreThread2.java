/*
 * Builds a member's motion log on a background thread and posts the resulting text to a label on
 * the dialog's UI thread. Run it with start(); each stage logs its own exceptions under a distinct
 * tag.
 */
package app.ui.handlers;

import android.widget.TextView;

public class MotionMoreThread2 extends Thread {
    public final MemberDetailDialog owner;
    public final TextView label;

    public MotionMoreThread2(MemberDetailDialog ownerIn, TextView labelIn) {
        super();
        this.owner = ownerIn;
        this.label = labelIn;
    }

    @Override
    public void run() {
        final String strLogTag = String.format("%s.ThreadSetMotionMore.run: ", "Dialog_MemberDetail");
        String text;
        try {
            // buildMotionLog runs on this thread, away from the UI, and may be slow.
            text = owner.buildMotionLog();

            // With no label the log is still built but nothing is displayed.
            if (label != null) {
                // setText must happen on the UI thread, so it is posted to the dialog's root view.
                // Text is assigned only once, which lets the runnable capture it.
                owner.rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        final String strLogTag = String.format("%s.ThreadSetMotionMore.run.post: ", "Dialog_MemberDetail");
                        try {
                            label.setText(text);

                        } catch (Exception ex) {
                            owner.app.logException(strLogTag, ex, null);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            owner.app.logException(strLogTag, ex, null);
        }
    }
}
