package app.ui.handlers;

/**
 * Runnable that performs a click on the map section button of the group controller.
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
     * Simulates a press of the map section's grid button. Any exception, including a null anywhere
     * in the chain, is logged and not propagated.
     */
    @Override public void run()
    {
        try
        {
            host.page.groupController.mapSection.linksGrid.performClick();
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
