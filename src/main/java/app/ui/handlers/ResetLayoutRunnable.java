/*
 * Rebuilds a goto-place dialog's place list by removing every row and rendering the fields again.
 */
package app.ui.handlers;

public class ResetLayoutRunnable implements Runnable {

    public final SelectGotoPlaceDialog holder;

    public ResetLayoutRunnable (SelectGotoPlaceDialog d) {
        holder = d;
    }

    @Override
    public void run() {
        holder.placeListLayout.removeAllViewsInLayout();
        holder.renderFields();
    }
}
