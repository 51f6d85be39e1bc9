/*
 * Click handler for the start screen's previous button. It only records the press in the app's
 * action log under logTag, together with the button's id, and performs no navigation itself.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.levmobility.LevActivity_Start;
import com.torrenia.mobility.trustedlocationaid.R;

public class PrevButtonClickListener implements View.OnClickListener {
    public final String logTag;
    public final LevActivity_Start.StartPresenter owner;

    public PrevButtonClickListener(LevActivity_Start.StartPresenter owner, LevActivity_Start page, String logTag) {
        this.owner = owner;
        this.logTag = logTag;
    }

    @Override
    public void onClick(View v) {
        owner.app.logAction(logTag, "pressed btnPrev", ActionLog.BUTTON_PRESS, R.id.btnPrev);
    }
}
