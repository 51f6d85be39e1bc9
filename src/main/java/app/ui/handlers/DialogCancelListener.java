/*
 * Dialog button handler that dismisses the owning ViewModeDialog's dialog whichever button was
 * pressed, and takes no other action.
 */
package app.ui.handlers;

import android.content.DialogInterface;

public class DialogCancelListener implements DialogInterface.OnClickListener {
    public final ViewModeDialog owner;

    public DialogCancelListener(ViewModeDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.dialog.dismiss();
    }
}
