/*
 * Resets a JoinGroupDialog numeric keypad to its empty state. It clears the entered value,
 * restores the six-digit-key prompt, and hides the OK and error messages.
 */
package app.ui.handlers;

import android.view.View;

import com.torrenia.mobility.trustedlocationaid.R;

public class KeypadErrorClickListener
    implements View.OnClickListener
{
    public final JoinGroupDialog.NumericKeypad holder;

    public KeypadErrorClickListener(JoinGroupDialog.NumericKeypad myKeypad, JoinGroupDialog myDialog) {
        holder = myKeypad;
    }

    @Override
    public void onClick(View v)
    {
        holder.clearButton.setChecked(false);
        holder.promptView.setText(holder.joinDialog.resources.getString(R.string.keypad_6_digit_key_required));
        holder.valueView.setText("");
        holder.joinDialog.okText.setVisibility(View.GONE);
        holder.joinDialog.errorText.setVisibility(View.GONE);
        // The keypad enter button and the dialog's positive button are both disabled, so neither
        // submit route acts on the cleared value.
        holder.enterButton.setEnabled(false);
        holder.joinDialog.dialog.positiveButton.setEnabled(false);
    }
}
