/*
 * Refreshes the clicked toggle's icon, then enables the consent dialog's OK button exactly while
 * that toggle is checked; the clicked view must be a ToggleButton.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

public class ToggleEnableListener implements View.OnClickListener {

    public final LocationConsentDialog owner;

    public ToggleEnableListener(LocationConsentDialog dialog) {
        this.owner = dialog;
    }

    @Override
    public void onClick(View v) {
        ToggleButton tb = (ToggleButton) v;
        owner.app.updateToggleIcon(tb);
        owner.consentDialog.positiveButton.setEnabled(tb.isChecked());
    }
}
