/*
 * Click listener that ignores every click. Its constructor accepts a section and a controller but
 * keeps neither.
 */
package app.ui.handlers;

import android.view.View;

public class NoopClickListener2
    implements View.OnClickListener
{
    public NoopClickListener2(GroupLayoutController.AppPrivacySection myAppPrivacySection, GroupLayoutController myoGroupLayoutController) {
    }

    @Override
    public void onClick(View v) {
        // do nothing
    }
}
