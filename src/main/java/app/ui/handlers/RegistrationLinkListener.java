/*
 * Click handler for the registration link: it logs the click, hides the section's registration
 * text and reveals the regAduidPanel reached through the section's start activity.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.levmobility.LevActivity_Start;
import com.torrenia.mobility.trustedlocationaid.R;

public class RegistrationLinkListener implements View.OnClickListener {
    public final LevActivity_Start.StartSectionRegistration section;
    public final String logTag;

    public RegistrationLinkListener(LevActivity_Start.StartSectionRegistration startSectionRegistration, LevActivity_Start levActivity_start, String logTag) {
        this.section = startSectionRegistration;
        this.logTag = logTag;
    }

    @Override
    public void onClick(View v) {
        section.app.logClick(logTag, "pressed txtRegistrationLabel", ActionLog.CLICK_CODE, R.id.txtRegistrationLabel);
        // Hiding the text and showing the panel swaps one view for the other, and nothing in this
        // handler swaps them back.
        section.registrationText.setVisibility(View.GONE);
        section.start.regAduidPanel.setVisibility(View.VISIBLE);
    }
}
