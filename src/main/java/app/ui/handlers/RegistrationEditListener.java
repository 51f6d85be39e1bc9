package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.levmobility.LevActivity_Start;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Click handler for the registration edit button.
 */
public class RegistrationEditListener implements View.OnClickListener
{
    public final LevActivity_Start.StartSectionRegistration section;
    public final String logTag;

    public RegistrationEditListener(LevActivity_Start.StartSectionRegistration Owner, LevActivity_Start ctrl, String logTag) {
        section = Owner;
        this.logTag = logTag;
    } //end constructor

    @Override
    public void onClick(View upButton)
    {
        section.app.logAction(logTag,
                "pressed btnRegistrationEdit", ActionLog.buttonPress, R.id.btnRegistrationEdit);

        // The start timer is stopped on every press, even when a required PIN code keeps the edit
        // view from opening here.
        section.activity.stopOkToStartTimer(true);

        // without a required PIN code the edit view opens at once
        if (!section.activity.isPinCodeRequired())
            section.showRegistrationEdit();

    }//endof void onClick(View upButton)
}
