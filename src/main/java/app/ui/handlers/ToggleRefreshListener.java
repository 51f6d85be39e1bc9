/*
 * Rebuilds the story section's event filters from the current toggle states and then reopens the
 * section, so the filters are prepared before it is shown.
 */
package app.ui.handlers;

import android.view.View;

public class ToggleRefreshListener implements View.OnClickListener {
    public final GroupLayoutController.DetailSection host;
    public ToggleRefreshListener(GroupLayoutController.DetailSection host, GroupLayoutController controller) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        host.filterNewButton.setChecked(host.filterNewButton.isChecked());
        host.prepareStoryEventFilters();
        host.openSection();
    }
}
