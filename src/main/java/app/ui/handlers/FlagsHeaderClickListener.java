/*
 * Shows or hides the locale dialog's flags detail panel each time its header is pressed, logging
 * the press with SHOW or HIDE.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class FlagsHeaderClickListener implements View.OnClickListener {

    public final LocaleDialog dialog;
    public final String tag;

    public FlagsHeaderClickListener(LocaleDialog dialog, String tag) {
        this.dialog = dialog;
        this.tag = tag;
    }

    @Override
    public void onClick(View v) {
        // Anything but VISIBLE, including INVISIBLE, counts as hidden, so the next press shows the
        // panel.
        boolean hide = dialog.flagsDetailLayout.getVisibility() == View.VISIBLE;
        dialog.app.logViewEvent(tag, "pressed txtFlagsHeader".concat(hide ? " HIDE" : " SHOW"),
                ActionLog.PRESS_EVENT, R.id.txtFlagsHeader);
        dialog.flagsDetailLayout.setVisibility(hide ? View.GONE : View.VISIBLE);
    }
}
