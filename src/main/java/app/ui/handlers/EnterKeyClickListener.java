package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Forwards a press on the enter toggle to the keypad's enter button.
 */
public class EnterKeyClickListener implements View.OnClickListener
{
    private final KeypadScreen.NumericKeypad keypadFields;
    public final String label;

    public EnterKeyClickListener(KeypadScreen.NumericKeypad keypadFields, KeypadScreen screen, String contrlName) {
        this.keypadFields = keypadFields;
        label = contrlName;
    }

    @Override
    public void onClick(View view) {
        // reset the triggering button
        keypadFields.enterButton.setChecked(false);
        keypadFields.app.logUserAction(label, "pressed btnEnter",
                ActionLog.ACTION_CLICK, R.id.btnEnter);
        // Submission is handled by the dialog's join button. This toggle is reset first, so
        // it never stays checked.
        keypadFields.screen.dialog.positiveButton.performClick();
    }

}
