/*
 * Runnable that empties every member, device and contact list grid on the group screen and zeroes
 * each counter that has one. It then reacts to the empty group based on how long ago the last full
 * refresh happened. If that was more than 12 hours ago, it runs the controller's
 * pendingStoryRender straight away. Otherwise it opens a yes/no dialog naming the group and
 * offering to sync, which is handed the same runnable.
 */
package app.ui.handlers;

import com.torrenia.mobility.trustedlocationaid.R;

public class GroupRowsResetTask implements Runnable
{
    private final GroupLayoutController groupScreen;
    private final String tag;
    /**
     * rowCount is only used in the log line.
     */
    private final int rowCount;

    public GroupRowsResetTask(GroupLayoutController groupScreen, String tag, int rowCount) {
        this.groupScreen = groupScreen;
        this.tag = tag;
        this.rowCount = rowCount;
    }

    @Override
    public void run() {
        try {
            groupScreen.logger.log(String.format(
                    groupScreen.app.locale, "%s rsGroupDevices: nrows=%d removeAllViewsInLayout()", tag, rowCount));
            // Each list grid is cleared together with its counter, so later additions count from
            // 0. The device grid and the sensors grid have no counter to reset here.
            groupScreen.myDeviceSection.myDeviceGrid.removeAllViewsInLayout();
            groupScreen.myDeviceSection.myDeviceGrid.invalidate();
            groupScreen.pendingSection.listGrid.removeAllViewsInLayout();
            groupScreen.pendingSection.count = 0;
            groupScreen.pendingSection.listGrid.invalidate();
            groupScreen.invitesSection.listGrid.removeAllViewsInLayout();
            groupScreen.invitesSection.count = 0;
            groupScreen.invitesSection.listGrid.invalidate();
            groupScreen.phonesSection.listGrid.removeAllViewsInLayout();
            groupScreen.phonesSection.count = 0;
            groupScreen.phonesSection.listGrid.invalidate();
            groupScreen.emailSection.listGrid.removeAllViewsInLayout();
            groupScreen.emailSection.count = 0;
            groupScreen.emailSection.listGrid.invalidate();

            groupScreen.webSection.listGrid.removeAllViewsInLayout();
            groupScreen.webSection.count = 0;
            groupScreen.webSection.listGrid.invalidate();

            groupScreen.favouritesSection.membersGrid.removeAllViewsInLayout();
            groupScreen.favouritesSection.memberCount = 0;
            groupScreen.favouritesSection.membersGrid.invalidate();

            groupScreen.patientsSection.membersGrid.removeAllViewsInLayout();
            groupScreen.patientsSection.memberCount = 0;
            groupScreen.patientsSection.membersGrid.invalidate();

            groupScreen.contactsSection.membersGrid.removeAllViewsInLayout();
            groupScreen.contactsSection.memberCount = 0;
            groupScreen.contactsSection.membersGrid.invalidate();

            groupScreen.sensorsSection.deviceGrid.removeAllViewsInLayout();
            groupScreen.sensorsSection.deviceGrid.invalidate();

            groupScreen.allMembersSection.membersGrid.removeAllViewsInLayout();
            groupScreen.allMembersSection.count = 0;
            groupScreen.allMembersSection.membersGrid.invalidate();

// test for a gap in the sync (12 hours)
            long msSinceStory = groupScreen.logger.millisSince(groupScreen.controller.lastFullRefresh);
            // The test is strictly greater than, so exactly 12 hours since the last refresh still
            // leads to the prompt rather than the automatic render.
            if (msSinceStory > 43200000L) {
                groupScreen.controller.pendingStoryRender.run();
            } else {
// show a prompt to sync the group
                String the_group = String.format("%s: %s", groupScreen.resources
                        .getString(R.string.group), groupScreen.controller.myGroup.groupName);
                String prompt = groupScreen.resources.getString(R.string.toast_no_members);
                String btnYes = groupScreen.resources.getString(R.string.btn_sync);
                String btnNo = groupScreen.resources.getString(R.string.btn_cancel);
                // The dialog receives pendingStoryRender together with the sync and cancel labels.
                // The group line is formatted as "<group label>: <group name>".
                new YesNoDialog(the_group, null, prompt, null,
                        btnYes, null, btnNo, groupScreen.controller.pendingStoryRender, null,
                        null, groupScreen.app.mainActivity, null);
            }
        } catch (Exception exc) {
            // Errors are logged with a suffix that marks the no-rows path.
            groupScreen.app.logError(tag.concat("vroot.post.run no rows: "), exc,
                    null);
        }
    }

}
