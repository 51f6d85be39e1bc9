/*
 * Empties the member list layout held by a StoryFilterMemberDialog; removeAllViewsInLayout does
 * not request a layout pass, so invalidate follows to redraw the emptied list.
 */
package app.ui.handlers;

public class ClearMemberListRunnable implements Runnable {
    public final StoryFilterMemberDialog memberList;

    public ClearMemberListRunnable(StoryFilterMemberDialog storyFilterMemberDialog) {
        this.memberList = storyFilterMemberDialog;
    }

    @Override
    public void run() {
        memberList.memberList.removeAllViewsInLayout();
        memberList.memberList.invalidate();
    }
}
