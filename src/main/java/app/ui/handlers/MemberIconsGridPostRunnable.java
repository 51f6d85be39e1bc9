package app.ui.handlers;

/**
 * Runnable that opens the group links section again,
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
        // A failure in opening the links section is only logged, with a method marker added to
        // the tag. It does not escape this run.
        try {
            owner.page.groupController.groupLinksSection.refresh();
        } catch (Exception e) {
            owner.page.app.logException(
                    logTag.concat("myMemberIconsGrid.post.run: "),
                    e, null);
        }
    }
}
