/*
 * Handles a press on the go-to-place button in the device section. After logging the press and
 * unchecking the button, it does nothing more if the app is locked. Otherwise it closes and
 * refreshes the other sections and opens the places section in go-to mode with story mode off.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class GotoPlaceClickListener3 implements View.OnClickListener{
    public final String tag;
    public final GroupLayoutController.MyDeviceSection owner;

    public GotoPlaceClickListener3(GroupLayoutController.MyDeviceSection owner, GroupLayoutController grid, String tag) {
        this.owner = owner;
        this.tag = tag;
    }

    @Override
    public void onClick(View view) {

        owner.grid.app.logUserAction(tag, "pressed tbGotoPlace", ActionLog.BUTTON_PRESSED, R.id.tbGotoPlace);

        ToggleButton colorButton = (ToggleButton)view;
        // The button is unchecked before the lock check, so it is released even when the press is
        // refused.
        colorButton.setChecked(false);

        if (owner.grid.app.isLocked(owner.grid.resources)) {
            return;
        }

        owner.grid.closeOtherSections();
        owner.grid.refreshSections();

        GroupLayoutController.JourneySection journeySection = owner.grid.placesSection;
        // Both flags are set before open() is called, so this opening is in go-to mode with story
        // mode cleared.
        journeySection.isGotoMode = true;
        journeySection.isStoryMode = false;
        journeySection.open();
    }
}
