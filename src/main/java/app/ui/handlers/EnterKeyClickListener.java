package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Forwards a press on the enter toggle to the keypad's enter button.
 */
public class EnterKeyClickListener implements View.OnClickListener
{
    private final KeypadScreen.KeypadFields keypadFields;
    public final String label;

    public EnterKeyClickListener(KeypadScreen.KeypadFields keypadFields, KeypadScreen screen, String contrlName) {
        this.keypadFields = keypadFields;
        label = contrlName;
    }

    @Override
    public void onClick(View view) {
        // reset the triggering button
        keypadFields.enterToggle.setChecked(false);
        keypadFields.app.logUserAction(label, "pressed btnEnter",
                ActionLog.ACTION_CLICK, R.id.btnEnter);
        // Submission is handled by the keypad's own enter button. This toggle is reset first, so
        // it never stays checked.
        keypadFields.screen.keypad.enterButton.performClick();
    }

}
