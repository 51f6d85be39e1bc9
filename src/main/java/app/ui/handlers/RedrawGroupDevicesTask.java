/*
 * Refreshes the places section's selection, then reapplies its current home place to the map; any
 * failure is logged under a tag marking a posted redraw.
 */
package app.ui.handlers;

import app.ui.handlers.GroupLayoutController.JourneySection;

public class RedrawGroupDevicesTask implements Runnable {

	public final String logTag;
	public final GroupPage hostPanel;

	public RedrawGroupDevicesTask(GroupPage hostPanel, String logKey) {
		this.hostPanel = hostPanel;
		this.logTag = logKey;
	}

	@Override
	public void run() {
		try {
			JourneySection pd = hostPanel.groupController.placesSection;
			pd.refreshSelection();
			pd.setMapHomePlace(pd.mapHomePlaceId);
		} catch (Exception ex) {
			hostPanel.app.logError(logTag + "vroot.post.run requestRedrawGroupDevices: ", ex, null);
		}
	}
}
