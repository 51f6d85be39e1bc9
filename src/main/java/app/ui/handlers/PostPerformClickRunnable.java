package app.ui.handlers;

/**
 * Posted task that opens the group links section again. Any exception is logged under the
 * given tag, not rethrown.
 */
public class PostPerformClickRunnable implements Runnable {
    public final String logTag;
    public final GroupPage.GroupLinkUnblockTask owner;

    public PostPerformClickRunnable(GroupPage.GroupLinkUnblockTask owner, String logTag) {
        this.owner = owner;
        this.logTag = logTag;
    }

    @Override
    public void run() {
        try {
            owner.outer.groupController.groupLinksSection.refresh();
        } catch (Exception ex) {
            owner.outer.app.logError(logTag.concat("myMemberIconsGrid.post.run: "), ex, null);
        }
    }
}
