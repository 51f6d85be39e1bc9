/*
 * Closes the SortStyleDialog given at construction whenever a dialog button fires; the which
 * argument and the reporting dialog play no part.
 */
package app.ui.handlers;

import android.content.DialogInterface;

public class DialogDismissListenerAlt implements DialogInterface.OnClickListener {
    public final SortStyleDialog target;

    public DialogDismissListenerAlt(SortStyleDialog dialog) {
        this.target = dialog;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.target.dismiss();
    }
}
