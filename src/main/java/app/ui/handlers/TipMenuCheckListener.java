/*
 * On click, logs the press and stores the tip checkbox's checked state as the event queue's
 * show-tips setting.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class TipMenuCheckListener implements View.OnClickListener {

    public final TipMenuState forView;
    public final String logTag;

    public TipMenuCheckListener(TipMenuState forView, String logTag) {
        this.forView = forView;
        this.logTag = logTag;
    }

    @Override
    public void onClick(View view) {
        forView.app.logClick(logTag,
                "pressed cbShowTipMenu", ActionLog.NORMAL, R.id.cbShowTipMenu);
        // When this listener is on the checkbox, Android has already toggled it, so isChecked
        // gives the new value.
        forView.app.eventQueue.setShowTips(forView.tipCheckBox.isChecked());
    }
}
