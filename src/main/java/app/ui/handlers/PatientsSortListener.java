package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Click handler for the patients section's sort toggle: opens the sort style dialog.
 */
public class PatientsSortListener implements View.OnClickListener
{
    public final GroupLayoutController.PatientsSection section;
    public final String logTag;

    public PatientsSortListener(GroupLayoutController.PatientsSection Owner, GroupLayoutController ctrl, String logTag) {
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
        section.controller.app.logAction(logTag,
                "pressed tbPatientsSort", ActionLog.buttonPress, R.id.tbPatientsSort);

        section.sortToggle.setChecked(false);
        new SortStyleDialog(section.controller.controller,
                null, null, null, section.controller.app.mainActivity, true);

    }//endof void onClick(View patientsSortToggle)
}
