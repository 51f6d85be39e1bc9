/*
 * Handles the members section's back toggle: logs the press and unchecks the toggle so it does not
 * stay pressed. The grid's layout is refreshed only while the section is expanded; a collapsed
 * section is left as it is.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class PatientsBackClickListener implements View.OnClickListener {

    public final GroupLayoutController.MembersSection section;
    public final String tag;

    public PatientsBackClickListener(GroupLayoutController.MembersSection section, GroupLayoutController owner, String tag) {
        this.section = section;
        this.tag = tag;
    }

    @Override
    public void onClick(View v) {
        section.grid.app.logViewEvent(tag, "pressed tbPatientsBack",
                ActionLog.PRESS_EVENT, R.id.tbPatientsBack);
        section.backToggle.setChecked(false);
        if (section.expanded) {
            section.grid.refreshLayout();
        }
    }
}
