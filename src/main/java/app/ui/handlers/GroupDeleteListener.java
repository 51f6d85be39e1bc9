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
    public final GroupLayoutController.GroupMenuPage section;
    public final String logTag;

    public GroupDeleteListener(GroupLayoutController.GroupMenuPage Owner, GroupLayoutController ctrl, String logTag) {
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
        section.controller.app.logAction(logTag,
                "pressed tbGroupDelete", ActionLog.buttonPress, R.id.tbGroupDelete);

        section.controller.app.mainActivity.drawerLayout.setOpen(false);

        section.deleteButton.setChecked(false);

        final String logTag2 =
                "MemberIconsGrid" +
                ".GroupSectionMenuGrid: tbGroupDelete.onClick ";

        if (section.controller.app.myDevice.tmmId == null)
            section.controller.logger.log(logTag2 + "LTA.MyDevice.TMM_ID == null");

        // check if I am the Group Owner:
        if (section.controller.controller.myGroup.isOwner)
        {
            // check if there are other members:
            if (section.controller.controller.myGroup.memberCount > 1)
            {
                // the other members have to be deleted first
                String msg;
                CharSequence toastPrompt;

                // The wording follows useRealUsersTerm and names either users or members.
                if (section.controller.app.useRealUsersTerm)
                    msg = section.controller.resources.getString(R.string.yesno_delete_other_realusers_first);

                else
                    msg = section.controller.resources.getString(R.string.yesno_delete_other_realmembers_first);

                toastPrompt = msg;

                Snackbar snackbar = Snackbar.make(section.controller.app.mainActivity.rootView, toastPrompt, Snackbar.LENGTH_LONG);
                snackbar.setAction("Action", null);
                snackbar.show();

                section.controller.closeOtherSections();
                section.controller.updateSectionsVisibility();

                // open All Members section
                section.controller.memberSection.openSection();

                // When offline, the All Members toggle is also clicked, posted to run after this
                // handler finishes.
                if (!section.controller.app.isConnected)
                {
                    (section.controller.app.mainActivity.rootView).post(new Runnable() {
                        @Override
                        public void run() {
                            // The main activity is checked again because the posted runnable runs
                            // later.
                            if (section.controller.app.mainActivity == null)
                            {
                                section.controller.logger.log(logTag2 + "myActivityMain == null");
                                return;
                            } //end if (myActivityMain == null)

                            try
                            {
                                // click the All Members toggle unless it is already checked
                                if (!section.controller.controller.groupController.memberSection.showToggle.isChecked())
                                {
                                    section.controller.controller.groupController.memberSection.showToggle.performClick();

                                } //end if All Members toggle is not checked

                            } //end try block

                            catch (Exception e)
                            {
                                section.controller.app.logException(logTag2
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

                        section.controller.controller.myGroup.groupId,
                        section.controller.controller.myGroup.description);

                new YesNoDialog(

                        section.controller.resources.getString(R.string.yesno_delete_this_group)

                        , null, section.controller.controller.myGroup.groupName

                        , groupId, section.controller.resources.getString(R.string.btn_delete)

                        , null, section.controller.resources.getString(R.string.btn_cancel)

                        , section.refreshTask, null, null, section.controller.app.mainActivity, null);

            } //end if NOT other members in the group

        }  //endif I am Group Owner

        else
        {
            CharSequence toastPrompt = section.controller.resources.getString(R.string.toast_only_group_owner_can_delete_group);
            Snackbar snackbar = Snackbar.make(section.controller.app.mainActivity.rootView, toastPrompt, Snackbar.LENGTH_LONG);
            snackbar.setAction("Action", null);
            snackbar.show();
        } //end else block

        // Runs on every path. The offline post only runs after this.
        section.deleteButton.setHint(null);
        section.controller.app.mainActivity.setButtonHintDrawable(section.deleteButton);

    }//endof void onClick(View groupDeleteClick)
}
