package app.ui.handlers;

/**
 * Runnable that opens the group links section of the group controller again.
 */
public class PostClickRunnable implements Runnable
{
    public final GroupPage.MainScreenHolder host;
    public final String logTag;

    public PostClickRunnable(GroupPage.MainScreenHolder Owner, String logTag) {
        host = Owner;
        this.logTag = logTag;
    } //end constructor

    /**
     * Opens the links section, its links read anew. Any exception, including a null anywhere
     * in the chain, is logged and not propagated.
     */
    @Override public void run()
    {
        try
        {
            host.page.groupController.groupLinksSection.refresh();
        } //end try block

        catch (Exception e)
        {
            host.page.app.logException(
                    logTag +
                    "myMemberIconsGrid.post.run: ",
                    e, null);

        } //end catch (Exception e)

    }//endof void run()
}
