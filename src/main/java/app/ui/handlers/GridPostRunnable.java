package app.ui.handlers;

/**
 * Fires a click on the map section's show button. Any exception is logged, so the runnable never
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
            task.page.groupController.mapSection.linksGrid.performClick();
        } catch (Exception excep) {
            task.page.app.logError(tag.concat("myMemberIconsGrid.post.run: "), excep, null);
        }
    }
}
