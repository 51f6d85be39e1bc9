package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * PendingSection listener — show/hide the Pending section.
 */
public class PendingSectionListener implements View.OnClickListener
{
    public final GroupLayoutController.GotoPlaceSection section;
    public final String logTag;

    public PendingSectionListener(GroupLayoutController.GotoPlaceSection Owner, GroupLayoutController ctrl, String logTag) {
        section = Owner;
        this.logTag = logTag;
    } // end constructor

    /**
     * Visible details mean this click hides the section through refreshLayout. Otherwise the other
     * sections close first and this one opens.
     */
    @Override
    public void onClick(View sectionHeader)
    {
        try
        {
            // capture current state for if/else decision
            boolean isNextClick = (section.detailLayout.getVisibility() == View.VISIBLE);
            section.grid.app.logAction(logTag,
                    "pressed llGroupSectionPending"

                    + (isNextClick ? " "

                    + "HIDE"

                    + "" : " SHOW"

                    + ""), ActionLog.buttonPress, R.id.llGroupSectionPending);

            // close or open the Pending section:
            if (isNextClick)
            {
                section.grid.refreshLayout();
            } //end if (isNextClick)

            else
            {
                section.grid.closeOtherSections();

                section.grid.refreshSections();

                section.showDetail();

            } //endif NOT isNextClick

        } //end try block

        catch (Exception e)
        {
            // Errors are only logged, so a failed click can leave the sections part-way through
            // the change.
            section.grid.app.logException(logTag, e, null);

        } //end catch (Exception e)

    }//end void onClick(View sectionHeader)
}
