/*
 * Click handler whose constructor keeps nothing and whose onClick does nothing, so clicks on the
 * view have no effect.
 */
package app.ui.handlers;

import android.view.View;

public class EmptyResultClickListenerAlt implements View.OnClickListener {

    public EmptyResultClickListenerAlt(GroupLayoutController.BleScanSection ScanSectionIn, GroupLayoutController group) {
    }

    @Override
    public void onClick(View v) {
    }

}
