package app.ui.handlers;

import android.view.View;

/**
 * Listener that forwards clicks to the detail section's filter event type collection.
 */
public class ForwardingClickListener implements View.OnClickListener {

    public final GroupLayoutController.DetailSection owner;

    public ForwardingClickListener(GroupLayoutController.DetailSection detailSection,
                                   GroupLayoutController controller) {
        this.owner = detailSection;
    }

    @Override
    public void onClick(View v) {
        // Every click, whichever view sent it, starts a new collection of filter event types.
        owner.collectFilterEventTypes();
    }
}
