/*
 * Neutral-button handler for a location consent dialog: when an action was supplied it logs and
 * runs it, and the dialog is dismissed in every case.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import app.log.ActionLog;

public class NeutralActionListener implements DialogInterface.OnClickListener {

    public final LocationConsentDialog owner;
    public final Runnable action;
    public final String tag;
    public final String detail;

    public NeutralActionListener(LocationConsentDialog rp, Runnable o, String t, String d) {
        owner = rp;
        action = o;
        tag = t;
        detail = d;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // A null action makes the click only dismiss, with nothing logged.
        if (action != null) {
            // A null detail adds nothing after the message.
            owner.app.logAction(tag, "action onNeutral " + (detail == null ? "" : detail), ActionLog.NEUTRAL_ACTION);
            action.run();
        }
        dialog.dismiss();
    }
}
