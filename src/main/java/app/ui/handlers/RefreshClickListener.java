/*
 * A click on the attached view makes the target detail section run collectFilterEventTypes again;
 * the clicked view is ignored.
 */
package app.ui.handlers;

import android.view.View;

import app.ui.handlers.GroupLayoutController.DetailSection;

public class RefreshClickListener implements View.OnClickListener {
    public final DetailSection target;

    public RefreshClickListener(final DetailSection target, GroupLayoutController parent ) {
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        target.collectFilterEventTypes();
    }

}
