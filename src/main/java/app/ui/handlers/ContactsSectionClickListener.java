package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class ContactsSectionClickListener
    implements View.OnClickListener
{
    public final GroupLayoutController.ContactsSection section;
    public final String logTag;

    public ContactsSectionClickListener(GroupLayoutController.ContactsSection myContactsSection, GroupLayoutController c, String myLogTag)
    {
        section = myContactsSection;
        logTag = myLogTag;
    }

    @Override
    public void onClick(View v)
    {
        try {
            // The very first click is saved as done, with commit writing synchronously, and
            // becomes a long click on the section instead of a toggle.
            if(section.controller.app.firstClickContacts) {
                section.controller.app.firstClickContacts = false;
                section.controller.app.prefs.edit().putBoolean("FirstClickContacts", section.controller.app.firstClickContacts).commit();
                section.sectionLayout.performLongClick();
            }
            else {
                // A visible detail panel makes this click a HIDE. Otherwise the other sections
                // close before this one expands.
                boolean showing = (section.detailLayout.getVisibility() == View.VISIBLE);
                section.controller.app.logUiAction(logTag, "pressed llGroupSectionContacts".concat(showing ? " HIDE" : " SHOW"), ActionLog.sourceScreen, R.id.llGroupSectionContacts);

                if(showing) {
                    section.controller.refreshLayout();
                }
                else {
                    section.controller.closeOtherSections();
                    section.controller.refreshSectionState();
                    section.expand();
                }
            }
        }
        catch(Exception ex) {
            // Failures are logged and never rethrown from the click.
            section.controller.app.logException(logTag, ex, null);
        }
    }
}
