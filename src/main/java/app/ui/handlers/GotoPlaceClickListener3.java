package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class GotoPlaceClickListener3 implements View.OnClickListener{
    public final String tag;
    public final MemberIconsGrid.MyDeviceSection owner;

    public GotoPlaceClickListener3(MemberIconsGrid.MyDeviceSection owner, MemberIconsGrid grid, String tag) {
        this.owner = owner;
        this.tag = tag;
    }

    @Override
    public void onClick(View view) {

        owner.parent.app.logUserAction(tag, "pressed tbGotoPlace", ActionLog.BUTTON_PRESSED, R.id.tbGotoPlace);

        // Unchecking happens before the lock check, so the toggle is reset even when the app is
        // locked.
        ToggleButton colorButton = (ToggleButton)view;
        colorButton.setChecked(false);

        if (owner.parent.app.isLocked(owner.parent.resources)) {
            return;
        }

        owner.parent.closeMenus();
        owner.parent.clearSelection();

        // The alert section switches to go-to-place mode and out of journey mode, then refreshes.
        MemberIconsGrid.JourneySection journeySection = owner.parent.alertSection;
        journeySection.gotoPlaceMode = true;
        journeySection.journeyMode = false;
        journeySection.refresh();
    }
}
