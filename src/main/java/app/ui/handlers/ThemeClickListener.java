/*
 * Handles a tap on the theme toggle. It unchecks the toggle first so it stays momentary, then logs
 * the press. It opens a SelectColourDialog built from the themeButton held by the main activity's
 * selectedPlaceId, with null for the other two arguments.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;
import app.ui.handlers.GroupLayoutController.ActivityReportSection;

public class ThemeClickListener implements View.OnClickListener {
    public final ActivityReportSection owner;
    public final String logTag;

    public ThemeClickListener(ActivityReportSection owner, GroupLayoutController grid, String str) {
        this.owner = owner;
        this.logTag = str;
    }
    @Override
    public void onClick(View v) {

        owner.themeButton.setChecked(false);

        owner.grid.app.logAction(logTag, "pressed tbTheme",
                ActionLog.EVENT_CLICK, R.id.tbTheme);

        new SelectColourDialog(owner.grid.app.mainActivity.selectedPlaceId.themeButton, null, null);
    }
}
