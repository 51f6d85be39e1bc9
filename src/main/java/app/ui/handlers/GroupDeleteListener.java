package app.ui.handlers;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.torrenia.mobility.trustedlocationaid.R;
import app.log.ActionLog;

/**
 * GroupDeleteClick — deletes group after confirmation.
 */
public class GroupDeleteListener implements View.OnClickListener
{
    public final GroupLayoutController.ActivityReportSection section;
    public final String logTag;

    public GroupDeleteListener(GroupLayoutController.ActivityReportSection Owner, GroupLayoutController ctrl, String logTag) {
        section = Owner;
        this.logTag = logTag;
    } //end constructor

    /**
     * Only an owner who is the last member gets the delete confirmation. An owner with other
     * members is sent to All Members, and a non-owner gets a snackbar.
     */
    @Override
    public void onClick(View groupDeleteClick)
    {
        section.grid.app.logAction(logTag,
                "pressed tbGroupDelete", ActionLog.buttonPress, R.id.tbGroupDelete);

        section.grid.app.mainActivity.drawerLayout.closeDrawers();

        section.deleteButton.setChecked(false);

        final String logTag2 =
                "MemberIconsGrid" +
                ".GroupSectionMenuGrid: tbGroupDelete.onClick ";

        if (section.grid.app.myDevice.tmmId == null)
            section.grid.logger.log(logTag2 + "LTA.MyDevice.TMM_ID == null");

        // check if I am the Group Owner:
        if (section.grid.controller.myGroup.isOwner)
        {
            // check if there are other members:
            if (section.grid.controller.myGroup.memberCount > 1)
            {
                // the other members have to be deleted first
                String msg;
                CharSequence toastPrompt;

                // The wording follows useRealUsersTerm and names either users or members.
                if (section.grid.app.isUserView)
                    msg = section.grid.resources.getString(R.string.yesno_delete_other_realusers_first);

                else
                    msg = section.grid.resources.getString(R.string.yesno_delete_other_realmembers_first);

                toastPrompt = msg;

                Snackbar snackbar = Snackbar.make(section.grid.app.mainActivity.rootView, toastPrompt, Snackbar.LENGTH_LONG);
                snackbar.setAction("Action", null);
                snackbar.show();

                section.grid.closeOtherSections();
                section.grid.refreshSections();

                // open All Members section
                section.grid.allMembersSection.openSection();

                // When offline, the All Members toggle is also clicked, posted to run after this
                // handler finishes.
                if (!section.grid.app.isConnected)
                {
                    (section.grid.app.mainActivity.rootView).post(new Runnable() {
                        @Override
                        public void run() {
                            // The main activity is checked again because the posted runnable runs
                            // later.
                            if (section.grid.app.mainActivity == null)
                            {
                                section.grid.logger.log(logTag2 + "myActivityMain == null");
                                return;
                            } //end if (myActivityMain == null)

                            try
                            {
                                // click the All Members toggle unless it is already checked
                                if (!section.grid.controller.groupController.allMembersSection.showAllToggle.isChecked())
                                {
                                    section.grid.controller.groupController.allMembersSection.showAllToggle.performClick();

                                } //end if All Members toggle is not checked

                            } //end try block

                            catch (Exception e)
                            {
                                section.grid.app.logException(logTag2
                                                + "vroot.post.run: ", e, null);

                            } //end catch Exception e

                        } //end void run()
                     });// end rootView.post

                } //end if NOT connected

            } //end if there are other members in the group

            else
            {
                // bring up yes/no dialog to delete the group
                String groupId = String.format("%d : %s",

                        section.grid.controller.myGroup.groupId,
                        section.grid.controller.myGroup.description);

                new YesNoDialog(

                        section.grid.resources.getString(R.string.yesno_delete_this_group)

                        , null, section.grid.controller.myGroup.groupName

                        , groupId, section.grid.resources.getString(R.string.btn_delete)

                        , null, section.grid.resources.getString(R.string.btn_cancel)

                        , section.refreshTask, null, null, section.grid.app.mainActivity, null);

            } //end if NOT other members in the group

        }  //endif I am Group Owner

        else
        {
            CharSequence toastPrompt = section.grid.resources.getString(R.string.toast_only_group_owner_can_delete_group);
            Snackbar snackbar = Snackbar.make(section.grid.app.mainActivity.rootView, toastPrompt, Snackbar.LENGTH_LONG);
            snackbar.setAction("Action", null);
            snackbar.show();
        } //end else block

        // Runs on every path. The offline post only runs after this.
        section.deleteButton.setHint(null);
        section.grid.app.mainActivity.setButtonHintDrawable(section.deleteButton);

    }//endof void onClick(View groupDeleteClick)
}
