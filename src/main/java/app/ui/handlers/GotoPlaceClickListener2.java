/*
 * Handles a tap on the edit-goto-place toggle. It logs the press and unchecks the toggle to keep
 * it momentary; the view must be a ToggleButton. It then opens a GotoPlaceDialog, with a null
 * first argument, for the main activity's selected place. The new dialog is not stored, so no
 * state is held between taps.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

import app.log.ActionLog;

import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.trustedlocationaid.R;
import app.ui.handlers.GroupLayoutController.JourneySection;

public class GotoPlaceClickListener2 implements View.OnClickListener {
    public final JourneySection owner;
    public final String logTag;

    public GotoPlaceClickListener2(JourneySection owner, GroupLayoutController grid, String logTag) {
        this.owner = owner;
        this.logTag = logTag;
    }
    @Override
    public void onClick(View view) {

        owner.grid.app.logAction(logTag, "pressed tbPlacesEditGotoPlace",
                ActionLog.EVENT_CLICK, R.id.tbPlacesEditGotoPlace);

        ((ToggleButton) view).setChecked(false);

        LevActivity_Main mainActivity = owner.grid.app.mainActivity;
        new GotoPlaceDialog(null, mainActivity.selectedPlaceId, mainActivity);
    }
}
