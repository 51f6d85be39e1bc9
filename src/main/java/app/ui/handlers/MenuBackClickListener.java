/*
 * Handles the back button of the activity report section by logging the press, unchecking the
 * button and handing control to the section's handleBack.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Listener for the menu back button.
 */
public class MenuBackClickListener implements View.OnClickListener {

    public final GroupLayoutController.ActivityReportSection holder;
    public final String logTag;

    public MenuBackClickListener(GroupLayoutController.ActivityReportSection holder,
                                 GroupLayoutController controller,
                                 String tag) {
        this.holder = holder;
        this.logTag = tag;
    }

    @Override
    public void onClick(View v) {
        holder.grid.app.logButtonPress(logTag, "pressed tbMenuBack",
                ActionLog.BUTTON_PRESS, R.id.tbMenuBack);
        // The toggle is unchecked before handleBack runs, so it is reset even if handleBack
        // throws.
        holder.menuBackButton.setChecked(false);
        holder.handleBack();
    }
}
