/*
 * Runs the confirm action when one was supplied, then dismisses the clicking dialog. With a null
 * action the click only dismisses, and an exception from the action skips the dismiss.
 */
package app.ui.handlers;

import android.content.DialogInterface;

public class RunAndDismissListenerAlt implements DialogInterface.OnClickListener {
    public final Runnable onConfirm;

    public RunAndDismissListenerAlt(StoryEventMenuDialog e, Runnable onConfirm) {
        this.onConfirm = onConfirm;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (onConfirm != null) {
            onConfirm.run();
        }
        dialog.dismiss();
    }
}
