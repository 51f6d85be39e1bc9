/*
 * Handles the contacts back toggle: logs the press, unchecks the toggle so it acts as a momentary
 * button, and rebuilds the grid layout only while the contacts section is expanded.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class ContactsBackClickListener implements View.OnClickListener {
    public final GroupLayoutController.ContactsSection host;
    public final String tag;
    public ContactsBackClickListener(GroupLayoutController.ContactsSection host, GroupLayoutController controller, String tag) {
        this.host = host; this.tag = tag;
    }

    @Override
    public void onClick(View v) {
        host.grid.app.logClick(tag, "pressed tbContactsBack", ActionLog.BUTTON_PRESS, R.id.tbContactsBack);
        host.backToggle.setChecked(false);
        if (host.expanded)
            host.grid.refreshLayout();
    }
}
