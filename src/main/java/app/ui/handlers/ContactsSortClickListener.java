/*
 * Handles a press on the contacts sort button. It logs the press, unchecks the section's sort
 * toggle and opens a sort style dialog built from the grid's controller and main activity.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class ContactsSortClickListener implements View.OnClickListener {
    public final String tag;
    public final GroupLayoutController.ContactsSection owner;

    public ContactsSortClickListener(GroupLayoutController.ContactsSection owner, GroupLayoutController parent, String tag) {
        this.owner = owner;
        this.tag = tag;
    }

    @Override
    public void onClick(View view) {
        owner.grid.app.logUserAction(tag, "pressed tbContactsSort", ActionLog.BUTTON_PRESSED, R.id.tbContactsSort);

        // The toggle is unchecked before the dialog opens, so it does not stay pressed while the
        // dialog is shown.
        owner.sortToggle.setChecked(false);
        // The dialog is created only for what its constructor does; no reference to it is kept
        // here.
        new SortStyleDialog(owner.grid.controller, null, null, null,
                owner.grid.app.mainActivity, true);

    }
}
