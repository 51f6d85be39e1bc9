package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * AllMembersSection listener — show/hide All Members section.
 */
public class AllMembersSectionListener implements View.OnClickListener
{
    public final GroupLayoutController.AllMembersSection section;
    public final String logTag;


    public AllMembersSectionListener(GroupLayoutController.AllMembersSection Owner, GroupLayoutController ctrl, String logTag) {
        section = Owner;
        this.logTag = logTag;
    } // end constructor

    @Override
    public void onClick(View sectionHeader)
    {
        try
        {
            if (section.grid.app.firstClickMembers)
            {
                // first click: clear the stored flag and perform a long click on the header
                section.grid.app.firstClickMembers = false;
                // commit() writes synchronously, so false is stored under FirstClickMembers before
                // the long click fires.
                section.grid.app.prefs.edit().putBoolean("FirstClickMembers", section.grid.app.firstClickMembers).commit();
                section.header.performLongClick();

            } //end if (section.grid.app.firstClickMembers)

            else
            {
                // capture current state for if/else decision
                boolean isNextClick = (section.detailLayout.getVisibility() == View.VISIBLE);

                section.grid.app.logAction(logTag,
                        "pressed llGroupSectionAllMembers"

                        + (isNextClick ? " "

                        + "HIDE"

                        + "" : " SHOW"

                        + ""), ActionLog.buttonPress, R.id.llGroupSectionAllMembers);

                // close or open All Members section:
                if (isNextClick)
                {
                    section.grid.refreshLayout();
                } //end if (isNextClick)

                else
                {
                    // Other sections are closed and visibility updated before this section opens.
                    section.grid.closeOtherSections();

                    section.grid.refreshSections();

                    section.openSection();

                } //endif NOT isNextClick

            } // end else block
        } //end try block

        catch (Exception e)
        {
            // Exceptions are logged, not rethrown, so a failure leaves the sections as they were
            // at that point.
            section.grid.app.logException(logTag, e, null);

        } //end catch (Exception e)

    }//end void onClick(View sectionHeader)
}
