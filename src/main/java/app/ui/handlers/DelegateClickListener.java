/*
 * Forwards each click to the detail section's collectFilterEventTypes; the owner controller passed
 * to the constructor is not kept.
 */
package app.ui.handlers;

import android.view.View;

public class DelegateClickListener implements View.OnClickListener {

    public final GroupLayoutController.DetailSection target;

    public DelegateClickListener(GroupLayoutController.DetailSection target, GroupLayoutController owner) {
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        this.target.collectFilterEventTypes();
    }
}
