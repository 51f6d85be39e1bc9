/*
 * Negative-button listener for a LocationConsentDialog. When a callback is given, it logs the
 * action under the tag, adding the message or an empty string when that is null, and runs the
 * callback; the dialog is dismissed either way.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import app.log.ActionLog;

public class NegativeClickListener implements DialogInterface.OnClickListener {
public final LocationConsentDialog owner;
public final Runnable onNegative;

public void onClick(DialogInterface dialog, int which) {
    if (onNegative != null) {
        owner.app.logAction(tag, "action onNegative " + (message == null ? "" : message), ActionLog.CATEGORY_ACTION);
        onNegative.run();
    }
    dialog.dismiss();
}

public NegativeClickListener(LocationConsentDialog owner, Runnable onNegative, final String tag, final String message) {
    this.owner = owner;
    this.onNegative = onNegative;
    this.tag = tag;
    this.message = message;
}

public final String tag;
public final String message;

}
