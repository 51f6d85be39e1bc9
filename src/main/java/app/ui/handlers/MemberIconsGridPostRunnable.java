package app.ui.handlers;

/**
 * Runnable that performs a programmatic click on the map section grid,
 * logging any failure.
 */
public class MemberIconsGridPostRunnable implements Runnable {

    public final GroupPage.MemberIconsHolder owner;
    public final String logTag;

    public MemberIconsGridPostRunnable(GroupPage.MemberIconsHolder memberIconsHolder,
                                       String logTag) {
        this.owner = memberIconsHolder;
        this.logTag = logTag;
    }

    @Override
    public void run() {
        // A failure in the map grid's click handling is only logged, with a method marker added to
        // the tag. It does not escape this run.
        try {
            owner.page.groupController.mapSection.linksGrid.performClick();
        } catch (Exception e) {
            owner.page.app.logException(
                    logTag.concat("myMemberIconsGrid.post.run: "),
                    e, null);
        }
    }
}
