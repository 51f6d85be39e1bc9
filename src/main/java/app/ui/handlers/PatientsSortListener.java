package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Click handler for the patients section's sort toggle: opens the sort style dialog.
 */
public class PatientsSortListener implements View.OnClickListener
{
    public final GroupLayoutController.MembersSection section;
    public final String logTag;

    public PatientsSortListener(GroupLayoutController.MembersSection Owner, GroupLayoutController ctrl, String logTag) {
        section = Owner;
        this.logTag = logTag;
    } //end constructor

    /**
     * Unchecks the sort toggle before opening the sort style dialog, so the toggle never stays
     * checked.
     */
    @Override
    public void onClick(View patientsSortToggle)
    {
        section.grid.app.logAction(logTag,
                "pressed tbPatientsSort", ActionLog.buttonPress, R.id.tbPatientsSort);

        section.sortToggle.setChecked(false);
        new SortStyleDialog(section.grid.controller,
                null, null, null, section.grid.app.mainActivity, true);

    }//endof void onClick(View patientsSortToggle)
}
