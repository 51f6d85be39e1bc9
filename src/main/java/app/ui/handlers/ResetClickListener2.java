/*
 * Unchecks the type-go toggle and gathers the chosen event types. It then swaps the type chooser
 * for the filter group, syncs the filter toggles and story filters, and reopens the detail
 * section.
 */
package app.ui.handlers;

import android.view.View;

import app.ui.handlers.GroupLayoutController.DetailSection;

public class ResetClickListener2 implements View.OnClickListener {

	public final DetailSection host;

	public ResetClickListener2(DetailSection host,
							  GroupLayoutController grid) {
		this.host = host;
	}

	@Override
	public void onClick(View v) {
		host.typeGoButton.setChecked(false);
		host.collectFilterEventTypes();
		host.filterGroupLayout.setVisibility(View.VISIBLE);
		host.typeLayout.setVisibility(View.GONE);
		host.syncFilterToggles();
		host.prepareStoryEventFilters();
		host.openSection();
	}
};
