/*
 * Handles a long press on the contacts section header. It logs the press and shows the section
 * help, titled with the section_contacts string, under the key "contacts". It then performs a
 * normal click on the section layout, so the section also reacts as it would to a tap.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;
import app.ui.handlers.GroupLayoutController.ContactsSection;

public class ContactsSectionLongClickListener implements View.OnLongClickListener {
    public final ContactsSection contacts;
    public final String logTag;

    public ContactsSectionLongClickListener(ContactsSection contacts, GroupLayoutController grid, String str) {
        this.contacts = contacts;
        this.logTag = str;
    }
    @Override
    public boolean onLongClick(View view) {

        contacts.grid.app.logAction(logTag, "pressed(long) llGroupSectionContacts",
                ActionLog.EVENT_CLICK, R.id.llGroupSectionContacts);

        contacts.grid.showSectionHelp(contacts.grid.resources.getString(R.string.section_contacts), "contacts");
        contacts.sectionLayout.performClick();
        // Returning true marks the long press as consumed, so no separate click is delivered for
        // the same touch.
        return true;
    }
}
