/*
 * Handles a long press on the all-members section. It logs the press, shows section help titled
 * users or members according to app.isUserView, then clicks the section header.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class AllMembersLongClickListener implements View.OnLongClickListener {
    public final String logTag;
    public final GroupLayoutController.AllMembersSection owner;

    public AllMembersLongClickListener(GroupLayoutController.AllMembersSection owner, GroupLayoutController handler, String logTag) {
        this.owner = owner;
        this.logTag = logTag;
    }

    @Override
    public boolean onLongClick(View v) {
        owner.grid.app.logAction(logTag, "pressed(long) llGroupSectionAllMembers", ActionLog.BUTTON_PRESS, R.id.llGroupSectionAllMembers);
        owner.grid.showSectionHelp(owner.grid.resources.getString(owner.grid.app.isUserView ? R.string.section_users : R.string.section_members), "members");
        owner.header.performClick();
        // Returning true consumes the long press, so Android fires no ordinary click after it.
        return true;
    }
}
