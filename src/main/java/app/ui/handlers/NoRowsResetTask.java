/*
 * Runs when a group has no rows: binds the story section to the owner's group, resets its
 * unacknowledged counts and times to zero, logs the group id and name, then redraws the story and
 * tasks headers.
 */
package app.ui.handlers;

public class NoRowsResetTask implements Runnable {
    public final GroupPage owner;
    public final String tag;
    public NoRowsResetTask(GroupPage owner, String tag) {
        this.owner = owner; this.tag = tag;
    }

    @Override
    public void run() {
        // Without a main activity nothing is reset or redrawn; only a log line is written.
        if (owner.app.mainActivity == null) {
            owner.logger.log(tag + "myActivityMain == null");
            return;
        }
        try {
            GroupLayoutController.DetailSection detailSection = owner.groupController.storySection;
            detailSection.host = owner.myGroup;
            detailSection.unackCount = 0;
            detailSection.lastSeenTime = 0;
            detailSection.lastAckTime = 0;
            detailSection.unackTotal = 0;
            detailSection.alertTime = 0;
            detailSection.oldestUnackTime = 0;

            owner.logger.log(String.format(owner.app.locale, "%s [No Rows] GroupID = %d, GroupLabel = %s",
                    tag, owner.myGroup.groupId, owner.myGroup.groupName));
            owner.redrawStoryHeader();
            owner.redrawTasksHeader();
        } catch (Exception vx) {
            owner.app.logError(tag + "vroot.post.run: ", vx, null);
        }
    }
}
