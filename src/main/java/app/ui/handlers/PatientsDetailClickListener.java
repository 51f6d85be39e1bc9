package app.ui.handlers;

import android.view.View;

/**
 * Click handler of the section's detail panel. Taps on the panel itself do nothing.
 */
public class PatientsDetailClickListener implements View.OnClickListener {

    public PatientsDetailClickListener(GroupLayoutController.MembersSection section, GroupLayoutController grid) {
    }

    @Override
    public void onClick(View view) {
    }
}
