/*
 * Handles cancelling registration on the start screen. It unchecks the cancel toggle and logs the
 * press with the toggle's current text appended. It then hides the keyboard and shows the welcome
 * view. Finally the parent activity re-evaluates which registration views are visible and starts
 * its timers.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.levmobility.LevActivity_Start;
import com.torrenia.mobility.trustedlocationaid.R;

public class RegistrationCancelClickListener
        implements View.OnClickListener
    {
        public final LevActivity_Start.StartSectionRegistration holder;
        public final String screenName;

        public RegistrationCancelClickListener(LevActivity_Start.StartSectionRegistration msection, LevActivity_Start mpresenter, String screenNameIn)
        {
            this.holder = msection;
            this.screenName = screenNameIn;
        }

        @Override
        public void onClick(View v)
        {
            holder.cancelToggle.setChecked(false);
            holder.app.logViewAction(screenName, "pressed tbRegistrationCancel" + holder.cancelToggle.getText().toString(), ActionLog.PRESSED, R.id.tbRegistrationCancel);
            holder.parent.hideKeyboard();
            holder.showWelcome();
            holder.parent.renderRegistrationVisibility();
            holder.parent.startTimers();
        }
    }
