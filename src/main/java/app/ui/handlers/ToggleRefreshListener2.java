/*
 * On click, rebuilds the detail section's story event filters and then reopens the section, so
 * openSection runs with the new filters in place.
 */
package app.ui.handlers;

import android.view.View;

public class ToggleRefreshListener2 implements View.OnClickListener {
    public final GroupLayoutController.DetailSection target;
    @Override
    public void onClick(View v) {
        target.showAllButton.setChecked( target.showAllButton.isChecked() );
        target.prepareStoryEventFilters();
        target.openSection();
    }

    public ToggleRefreshListener2(GroupLayoutController.DetailSection holder, GroupLayoutController controller) {
        this.target = holder;
    }
}
