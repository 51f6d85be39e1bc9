package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

/**
 * "From contacts" in the journey dialog: opens the contact search, whose pick runs the dialog's
 * applySelectedContactRunnable, and hides the recipient search row meanwhile.
 */
public class StartClickListener implements View.OnClickListener {
    public final JourneyDialog host;
    public final String tag;

    public StartClickListener(JourneyDialog host, String tag) {
        this.host = host;
        this.tag = tag;
    }

    @Override
    public void onClick(View v) {
        try {
            host.app.logAction(tag, "pressed txtFromContacts", ActionLog.CLICK_ACTION);
            host.helper.log(tag + "txtFromContacts.onClick");
            if (host.app.searchContactsDialog == null) {
                new SearchContactsDialog(host.journeyResult);
            }
            host.app.searchContactsDialog.showDialog(host.applySelectedContactRunnable, 0, null);
            host.searchLayout.setVisibility(View.GONE);
        } catch (Exception ex) {
            host.app.logError(tag, ex, null);
        }
    }
}
