/*
 * Handles a tap on the other-group-page toggle. After logging, it forces otherGroupToggle on,
 * shows the other-group panel and switches the main activity to page 0.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class OtherGroupPageClickListener implements View.OnClickListener {
    public final TipMenuState owner;
    public final String logTag;

    public OtherGroupPageClickListener(TipMenuState owner, String logTag) {
        this.owner = owner;
        this.logTag = logTag;
    }
    @Override
    public void onClick(View view) {

        owner.app.logAction(logTag, "pressed tbOtherGroupPage",
                ActionLog.EVENT_CLICK, R.id.tbOtherGroupPage);

        owner.otherGroupToggle.setChecked(true);
        // The toggle was checked just above, so this yields VISIBLE every time; this listener
        // never hides the panel.
        owner.otherGroupPanel.setVisibility(owner.otherGroupToggle.isChecked() ? View.VISIBLE : View.GONE);

        owner.app.mainActivity.setPage(0);
    }
}
