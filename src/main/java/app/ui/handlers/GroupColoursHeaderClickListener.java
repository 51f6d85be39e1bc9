/*
 * Shows or hides the group-colours detail panel of a SelectColourDialog when its header is tapped.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class GroupColoursHeaderClickListener implements View.OnClickListener {
    public final SelectColourDialog owner;
    public final String logTag;

    public GroupColoursHeaderClickListener(SelectColourDialog owner, String logTag) {
        this.owner = owner;
        this.logTag = logTag;
    }
    @Override
    public void onClick(View view) {

        // show is true when the panel is currently visible, so that case logs " HIDE" and sets
        // GONE. Any other state, INVISIBLE included, logs " SHOW" and sets VISIBLE.
        final boolean show = (owner.groupColoursDetail.getVisibility() == View.VISIBLE);

        owner.app.logAction(logTag, "pressed txtGroupColoursHeader" + (show ? " HIDE" : " SHOW"),
                ActionLog.EVENT_CLICK, R.id.txtGroupColoursHeader);

        owner.groupColoursDetail.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
