/*
 * Click handler that switches the dialog's search layout between visible and gone.
 */
package app.ui.handlers;

import android.view.View;

public class LayoutToggleListener implements View.OnClickListener
{
    private final JourneyDialog panel;

    public LayoutToggleListener(JourneyDialog panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View view) {
// show/hide the search fields
        int vizSearch = (panel.searchLayout.getVisibility() == View.VISIBLE)? View.GONE: View.VISIBLE;
        panel.searchLayout.setVisibility(vizSearch);
        // The phone field's enabled state follows the new visibility, so it can be edited only
        // while the search fields show.
        panel.smsPhoneEdit.setEnabled(panel.searchLayout
                .getVisibility() == View.VISIBLE);
    }

}
