/*
 * Opens the all-members section, acknowledges all story events and expands the invites section of
 * the group page's main screen, in that order.
 */
package app.ui.handlers;

public class MembersAllSectionRunnable implements Runnable {
    public final GroupPage page;
    public final String logTag;

    public MembersAllSectionRunnable(GroupPage page, String logTag) {
        this.page = page;
        this.logTag = logTag;
    }
    @Override
    public void run() {
        try {
            page.myGroup.content.mainScreen.allMembersSection.openSection();
            page.myGroup.content.mainScreen.storySection.ackAllEvents();
            page.myGroup.content.mainScreen.invitesSection.expand();
        } catch (Exception x) {
            // An exception at any step skips the steps after it and is logged with the tag.
            page.app.logError(logTag + "vroot.post.run requestOpenMembersAllSection: ", x, null);
        }
    }
}
