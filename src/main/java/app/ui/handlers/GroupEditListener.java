/*
 * Handles a tap on the group menu's edit toggle: it logs the press, closes the navigation drawer
 * and unchecks the toggle, then opens an EditGroupDialog on the current group if the user owns it,
 * or shows a long snackbar if not. Both paths end by clearing the toggle's hint and redrawing its
 * hint drawable.
 */
package app.ui.handlers;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.torrenia.mobility.trustedlocationaid.R;
import app.log.ActionLog;

/**
 * Click handler for the group menu's edit button: opens the edit group dialog for the group owner.
 */
public class GroupEditListener implements View.OnClickListener
{
    public final String logTag;
    public final GroupLayoutController.ActivityReportSection section;

    /**
     * The controller argument is not stored; everything is reached through the section's grid.
     */
    public GroupEditListener(GroupLayoutController.ActivityReportSection Owner, GroupLayoutController ctrl, String logTag) {
        section = Owner;
        this.logTag = logTag;
    } //end constructor

    @Override
    public void onClick(View groupEditClick)
    {
        section.grid.app.logAction(logTag,
                "pressed tbGroupEdit", ActionLog.buttonPress, R.id.tbGroupEdit);

        section.grid.app.mainActivity.drawerLayout.closeDrawers();

        // A ToggleButton flips its checked state before this listener runs, so unchecking it here
        // makes it act as a plain button.
        section.editButton.setChecked(false);

        String errorTag =
                "MemberIconsGrid" +
                ".GroupSectionMenuGrid: tbGroupEdit.onClick ";

        // A missing device id is only logged; the owner check below still runs.
        if (section.grid.app.myDevice.tmmId == null)
            section.grid.logger.log(errorTag + "LTA.MyDevice.TMM_ID == null");

        // check if I am the Group Owner:
        if (section.grid.controller.myGroup.isOwner)
            // open the Edit Group dialog
            new EditGroupDialog(section.grid.controller.myGroup);

        else
        {
            CharSequence toastPrompt = section.grid.resources.getString(R.string.toast_only_group_owner_can_edit_group);
            Snackbar snackbar = Snackbar.make(section.grid.app.mainActivity.rootView, toastPrompt, Snackbar.LENGTH_LONG);
            snackbar.setAction("Action", null);
            snackbar.show();
        }
        section.editButton.setHint(null);
        section.grid.app.mainActivity.setButtonHintDrawable(section.editButton);

    }//endof void onClick(View groupEditClick)
}
