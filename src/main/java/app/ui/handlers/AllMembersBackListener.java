/*
 * Handles the all-members back toggle: it logs the press under the stored tag, unchecks the
 * toggle, then has the section close itself if it is open.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class AllMembersBackListener implements View.OnClickListener {
    public final GroupLayoutController.AllMembersSection holder;
    public final String tag;

    public AllMembersBackListener(GroupLayoutController.AllMembersSection t, GroupLayoutController grid, String tag) {
        this.holder = t;
        this.tag = tag;
    }
    public void onClick(View v) {
        holder.grid.app.logAction(tag, "pressed tbAllmembersBack", ActionLog.buttonAction, R.id.tbAllmembersBack);
        // Unchecking resets the toggle, so it behaves like a plain button and does not stay on
        // after each press.
        holder.backToggle.setChecked(false);
        holder.closeIfOpen();
    }
}
