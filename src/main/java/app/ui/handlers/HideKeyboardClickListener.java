/*
 * On the start screen, a click unchecks the keyboard toggle and toggles the soft keyboard when the
 * input method is active. It then hides the OK and error messages.
 */
package app.ui.handlers;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.torrenia.mobility.levmobility.LevActivity_Start;

public class HideKeyboardClickListener extends Object implements View.OnClickListener {
    public final LevActivity_Start.StartPresenter owner;

    public HideKeyboardClickListener(LevActivity_Start.StartPresenter presenterStart, LevActivity_Start actStartIn) {
        super();
        this.owner = presenterStart;
    }

    @Override
    public void onClick(View v) {
        owner.keyboardToggle.setChecked(false);

        InputMethodManager imm = (InputMethodManager)this.owner.app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The toggle is skipped when no input method is active, so a tap with the keyboard already
        // down does not pop it open.
        if (imm.isActive()) {
            imm.toggleSoftInput(1, 2);
        }

        // Both status texts are set to GONE, so neither takes up layout space afterward.
        this.owner.okText.setVisibility(View.GONE);
        this.owner.okText.setVisibility(View.GONE);
        this.owner.errorText.setVisibility(View.GONE);
        this.owner.errorText.setVisibility(View.GONE);
    }

}
