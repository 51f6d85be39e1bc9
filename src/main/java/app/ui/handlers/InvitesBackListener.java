/*
 * Handles the alert section's back toggle: it logs the press, unchecks the toggle and, only while
 * the section is expanded, asks the grid to refresh its layout.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class InvitesBackListener implements View.OnClickListener {
    public final GroupLayoutController.AlertSection holder;
    public final String tag;

    public InvitesBackListener(GroupLayoutController.AlertSection t, GroupLayoutController grid, String tag) {
        this.holder = t;
        this.tag = tag;
    }
    public void onClick(View v) {
        holder.grid.app.logAction(tag, "pressed tbInvitesBack", ActionLog.buttonAction, R.id.tbInvitesBack);
        holder.backToggle.setChecked(false);
        // A collapsed section gets no relayout, so the press then only logs and unchecks.
        if (holder.expanded) {holder.grid.refreshLayout();}
    }
}
