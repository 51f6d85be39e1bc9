/*
 * Filter button handler for a detail section. It unchecks the button. If the filter panel is gone,
 * it shows the panel, hides the type layout and syncs the toggles; otherwise it collects the
 * chosen event types, keeps the panel shown, prepares story event filters and opens the section.
 */
package app.ui.handlers;

import android.view.View;

import app.ui.handlers.GroupLayoutController.DetailSection;

public class ToggleSectionListener implements View.OnClickListener {
public ToggleSectionListener(DetailSection target, GroupLayoutController groupLayoutController) {
    this.target = target;
}

public final DetailSection target;

@Override
public void onClick(View v) {
    target.filterButton.setChecked(false);
    if (target.filterGroupLayout.getVisibility() == View.GONE) {
        target.filterGroupLayout.setVisibility(View.VISIBLE);
        target.typeLayout.setVisibility(View.GONE);
        target.syncFilterToggles();
    } else {

        target.collectFilterEventTypes();

        target.filterGroupLayout.setVisibility(View.VISIBLE);
        target.prepareStoryEventFilters();
        target.openSection();
    }
}

}
