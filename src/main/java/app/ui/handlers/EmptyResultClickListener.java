/*
 * Click handler whose constructor keeps nothing and whose onClick does nothing, so clicks on the
 * view have no effect.
 */
package app.ui.handlers;

import android.view.View;

public class EmptyResultClickListener implements View.OnClickListener {

    public EmptyResultClickListener(GroupLayoutController.BleScanSection ScanSectionIn, GroupLayoutController group) {
    }

    @Override
    public void onClick(View v) {
    }

}
