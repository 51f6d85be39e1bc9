/*
 * Clear-key handler for the start activity's numeric keypad. It unchecks the clear key, restores
 * the 6-digit PIN prompt and empties the entered value; the start argument is not kept.
 */
package app.ui.handlers;

import android.view.View;

import com.torrenia.mobility.levmobility.LevActivity_Start;
import com.torrenia.mobility.trustedlocationaid.R;

public class PinRequiredResetListener implements View.OnClickListener
{
    private final LevActivity_Start.NumericKeypad fields;

    public PinRequiredResetListener(LevActivity_Start.NumericKeypad fields, LevActivity_Start start) {
        this.fields = fields;
    }

    @Override
    public void onClick(View view) {
        fields.clearKey.setChecked(false);
        fields.promptText.setText(fields.resources.getString(R.string.keypad_6_digit_pin_required));
        fields.valueText.setText("");
    }

}
