/*
 * Dialog button listener that runs the given Runnable, if there is one, and then dismisses the
 * dialog that reported the click; a null Runnable only dismisses.
 */
package app.ui.handlers;

import android.content.DialogInterface;

public class RunAndDismissListener implements DialogInterface.OnClickListener {
    public final Runnable onConfirm;

    public RunAndDismissListener(StoryEventMenuDialog e, Runnable onConfirm) {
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
