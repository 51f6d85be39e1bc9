package app.ui.handlers;

/**
 * Opens the group links section again. Any exception is logged, so the runnable never
 * throws.
 */
public class GridPostRunnable implements Runnable {

    public final GroupPage.GroupLinkBlockTask task;
    public final String tag;

    public GridPostRunnable(GroupPage.GroupLinkBlockTask task, String tag) {
        this.task = task;
        this.tag = tag;
    }

    @Override
    public void run() {
        try {
            task.page.groupController.groupLinksSection.refresh();
        } catch (Exception excep) {
            task.page.app.logError(tag.concat("myMemberIconsGrid.post.run: "), excep, null);
        }
    }
}
