package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Handles a tap on the group page header (logo and version). The tap is only logged.
 */
public class ClearNoticeClickListener implements View.OnClickListener {
    public final GroupLayoutController owner;

    public ClearNoticeClickListener(GroupLayoutController owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.app.logAction("MemberIconsGrid" + ".MemberIconsGrid: ", "pressed rlIco", ActionLog.ACTION_CLICK, R.id.rlIco);
    }
}
