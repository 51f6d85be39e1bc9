/*
 * Runnable that, when run, reopens the section referenced by the owning dialog's mapOwner.
 */
package app.ui.handlers;

public class ReloadRunnable implements Runnable {
    public ReloadRunnable(StoryFilterMemberDialog owner) {
        this.owner = owner;
    }

    public final StoryFilterMemberDialog owner;

    @Override
    public void run() {
                owner.mapOwner.openSection();
     }
}
