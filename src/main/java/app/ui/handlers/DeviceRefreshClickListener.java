/*
 * Forwards a click to the owning detail section's collectFilterEventTypes. The group controller
 * passed to the constructor is not stored.
 */
package app.ui.handlers;

import android.view.View;

public class DeviceRefreshClickListener implements View.OnClickListener {
    /**
     * The section whose filter event types are collected on each click.
     */
    public final GroupLayoutController.DetailSection owner;

    public DeviceRefreshClickListener(GroupLayoutController.DetailSection DetailSectionIn, GroupLayoutController group) {
        this.owner = DetailSectionIn;
    }

    @Override
    public void onClick(View v) {
        this.owner.collectFilterEventTypes();
    }

}
