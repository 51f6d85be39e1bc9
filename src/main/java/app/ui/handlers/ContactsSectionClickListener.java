/*
 * Expands or collapses the contacts section of the group grid on click. The first click is tracked
 * by an app flag that is also saved to preferences, and it is turned into a long click on the
 * section layout. Later clicks log the action. They then either refresh the grid layout when
 * details are showing, or close the other sections, refresh them and expand this one.
 */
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
            if(section.grid.app.firstClickContacts) {
                section.grid.app.firstClickContacts = false;
                // commit() writes the cleared flag synchronously, before the long click is
                // triggered.
                section.grid.app.prefs.edit().putBoolean("FirstClickContacts", section.grid.app.firstClickContacts).commit();
                section.sectionLayout.performLongClick();
            }
            else {
                boolean showing = (section.detailLayout.getVisibility() == View.VISIBLE);
                // For example, this logs "pressed llGroupSectionContacts SHOW" when the details
                // are hidden and "... HIDE" when they are visible.
                section.grid.app.logUiAction(logTag, "pressed llGroupSectionContacts".concat(showing ? " HIDE" : " SHOW"), ActionLog.sourceScreen, R.id.llGroupSectionContacts);

                if(showing) {
                    section.grid.refreshLayout();
                }
                else {
                    // The other sections are closed and refreshed before expand(), so expanding is
                    // the last step.
                    section.grid.closeOtherSections();
                    section.grid.refreshSections();
                    section.expand();
                }
            }
        }
        catch(Exception ex) {
            // Any failure is logged under logTag and swallowed, so no exception leaves the click
            // handler.
            section.grid.app.logException(logTag, ex, null);
        }
    }
}
