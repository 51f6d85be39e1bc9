/*
 * Close button handler for the journey dialog: logs the click as an action event and to the helper
 * log, then dismisses the dialog view, logging any failure instead of throwing it.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import app.log.ActionLog;

public class JourneyCloseListener implements DialogInterface.OnClickListener {

    public final JourneyDialog owner;

    public JourneyCloseListener(JourneyDialog dialog) {
        this.owner = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String tag = String.format("%s.CloseClick: ", "Dialog_Journey");
        try {
            owner.app.logEvent(tag, "action CloseClick", ActionLog.ACTION_EVENT);
            owner.helper.log(tag);
            owner.dialogView.dismiss();
        } catch (Exception excep) {
            owner.app.logError(tag, excep, null);
        }
    }
}
