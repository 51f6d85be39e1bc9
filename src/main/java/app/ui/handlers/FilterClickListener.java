/*
 * Checks the group page's group toggle and then has its controller refresh the sections, so the
 * refresh runs with the toggle already on.
 */
package app.ui.handlers;

import android.view.View;

public class FilterClickListener implements View.OnClickListener {
    public final GroupPage parent;

    public FilterClickListener(final GroupPage parent ) {
        this.parent = parent;
    }

    @Override
    public void onClick(View view) {
        parent.groupToggleOn.setChecked( true );
        parent.groupController.refreshSections();
    }
}
