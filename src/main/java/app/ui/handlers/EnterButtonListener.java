/*
 * Handles the keypad's Enter key: unchecks the key, logs the tap under the given tag, and passes
 * the typed text to the keypad's PIN check.
 */
package app.ui.handlers;

import android.view.View;

import com.torrenia.mobility.levmobility.LevActivity_Start;
import com.torrenia.mobility.trustedlocationaid.R;

import app.log.ActionLog;

public class EnterButtonListener implements View.OnClickListener {

    public final LevActivity_Start.NumericKeypad holder;
    public final String tag;

    /**
     * The activity argument is not stored; only the keypad and tag are kept.
     */
    public EnterButtonListener(LevActivity_Start.NumericKeypad nk, LevActivity_Start cc, String t) {
        holder = nk;
        tag = t;
    }

    @Override
    public void onClick(View view) {
        holder.enterKey.setChecked(false);
        holder.app.logEvent(tag, "pressed " + "btnEnter", ActionLog.TAP_ACTION, R.id.btnEnter);
        holder.checkPin(holder.valueText.getText().toString());
    }
}
