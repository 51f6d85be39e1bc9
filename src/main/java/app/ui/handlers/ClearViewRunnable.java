package app.ui.handlers;

/**
 * Runnable that clears the member list layout.
 */
public class ClearViewRunnable implements Runnable {

    public final SelectMemberDialog host;

    public ClearViewRunnable(SelectMemberDialog Owner) {
        host = Owner;
    } //end constructor

    /**
     * Removes every member row without requesting layout, then invalidates so the empty list is
     * redrawn.
     */
    @Override public void run()
    {
        host.memberList.removeAllViewsInLayout();
        host.memberList.invalidate();
    } //end void run()

}//endof Runnable ClearViewRunnable implements Runnable
