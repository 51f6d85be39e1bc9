/*
 * Dialog button listener that dismisses the dialog that fired it, whatever button index arrives in
 * which.
 */
package app.ui.handlers;

import android.content.DialogInterface;

public class DialogClickListener implements DialogInterface.OnClickListener {
    public final SearchPlaceDialog target;

    public DialogClickListener(SearchPlaceDialog u) {
        target = u;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
