/*
 * Handles a tap on the join-group toggle: it logs the press and unchecks the TipMenuState's
 * tipToggleC, and does nothing more.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class JoinGroupClickListener implements View.OnClickListener {
    public final TipMenuState owner;
    public final String logTag;

    public JoinGroupClickListener(TipMenuState owner, String logTag) {
        this.owner = owner;
        this.logTag = logTag;
    }
    @Override
    public void onClick(View view) {

        owner.app.logAction(logTag, "pressed tbJoinGroup",
                ActionLog.EVENT_CLICK, R.id.tbJoinGroup);

        owner.tipToggleC.setChecked(false);

    }
}
