/*
 * Click listener that does nothing. Its constructor takes arguments but stores none of them.
 */
package app.ui.handlers;

import android.view.View;

public class NoopTapListener
    implements View.OnClickListener
{

    public NoopTapListener(GroupLayoutController.AlertsSection alertsSection, GroupLayoutController c) {
    }

    @Override
    public void onClick(View v) {
        // do nothing
    }

}
