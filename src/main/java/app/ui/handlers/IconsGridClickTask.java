/*
 * Runs as a task that simulates a tap on the all-members section header of the selected group's
 * page, and reports any exception under the given log prefix instead of letting it escape.
 */
package app.ui.handlers;

public class IconsGridClickTask implements Runnable {
    public final KeypadScreen.SubscribeTask outer;
    public final String logPrefix;

    public IconsGridClickTask(KeypadScreen.SubscribeTask outer, String logPrefix) {
       this.outer = outer;
       this.logPrefix = logPrefix;
   }

    @Override
    public void run() {
        try {
            outer.groupLinkDialog.app.mainActivity.selectedGroup.groupPage.groupController.allMembersSection.header.performClick();
        } catch (Exception ex) {
            outer.groupLinkDialog.app.reportException(logPrefix + "myMemberIconsGrid.post.run: ", ex, null);
        }
    }
}
