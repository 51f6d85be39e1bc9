package app.ui.handlers;

import android.view.View;

import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Puts the keypad back to its empty "key required" state and clears any error or progress display.
 */
public class KeypadResetListener implements View.OnClickListener
{
    private final KeypadScreen.NumericKeypad keypadFields;

    /**
     * The screen argument is not stored; the screen is reached through keypadFields.screen.
     */
    public KeypadResetListener(KeypadScreen.NumericKeypad keypadFields, KeypadScreen screen) {
        this.keypadFields = keypadFields;
    }

    @Override
    public void onClick(View view) {
        keypadFields.clearButton.setChecked(false);
        KeypadScreen screen = keypadFields.screen;
        keypadFields.promptText.setText(screen.resources.getString(R.string.keypad_6_digit_key_required));
        keypadFields.valueText.setText("");
        keypadFields.screen.errorText.setVisibility(View.GONE);
        keypadFields.screen.progressBar.setVisibility(View.GONE);
        // disable the enter button
        keypadFields.enterButton.setEnabled(false);
        // The dialog's join button is disabled as well, so neither enter control stays active
        // once the value is cleared.
        keypadFields.screen.dialog.positiveButton.setEnabled(false);
    }

}
