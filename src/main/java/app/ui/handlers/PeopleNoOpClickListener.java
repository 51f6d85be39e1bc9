/*
 * Click listener for the contacts section whose constructor and onClick are empty, so a tap on its
 * view is accepted and does nothing.
 */
package app.ui.handlers;

import android.view.View;
import app.ui.handlers.GroupLayoutController.ContactsSection;

public class PeopleNoOpClickListener implements View.OnClickListener {
    public PeopleNoOpClickListener(ContactsSection section, GroupLayoutController grid) {
    }

    @Override
    public void onClick(View view)
    {
    }
}
