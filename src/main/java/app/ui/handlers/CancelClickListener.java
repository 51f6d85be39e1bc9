/*
 * Dialog button handler that only dismisses the host's dialog, whichever button index arrives in
 * which.
 */
package app.ui.handlers;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener {
    public final TipMenuState host;
    public CancelClickListener(TipMenuState host) {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        host.dialog.dismiss();
    }
}
