package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Click handler for the invite toggle of the All Members section.
 */
public class AllMembersInviteListener implements View.OnClickListener
{
    public final GroupLayoutController.AllMembersSection section;
    public final String logTag;

    public AllMembersInviteListener(GroupLayoutController.AllMembersSection Owner, GroupLayoutController ctrl, String logTag) {
        section = Owner;
        this.logTag = logTag;
    } //end constructor

    /**
     * Closes the drawer, unchecks the toggle, clears the group filter and group settings, then
     * closes the section, so the toggle never stays checked.
     */
    @Override
    public void onClick(View allMembersInviteClick)
    {
        section.grid.app.logAction(logTag,
                "pressed tbAllMembersInvite", ActionLog.buttonPress, R.id.tbAllMembersInvite);

        section.grid.app.mainActivity.drawerLayout.closeDrawers();

        section.inviteToggle.setChecked(false);

        // clear the group filter and reset the group settings
        section.grid.controller.groupIdFilter = null;
        section.grid.controller.myGroup.settings.reset();
        // The hint is cleared before the hint drawable is refreshed, so the refresh sees no hint.
        section.inviteToggle.setHint(null);
        section.grid.app.mainActivity.setButtonHintDrawable(section.inviteToggle);

        section.closeIfOpen();

    }//endof void onClick(View allMembersInviteClick)
}
