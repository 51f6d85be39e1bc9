package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

import app.ui.handlers.GroupLayoutController.JourneySection;

public class ResetLongClickListener implements View.OnLongClickListener {
public boolean onLongClick(View v) {
    ((ToggleButton) v).setChecked(false);
    owner.myGroupPage.groupController.closeOtherSections();
    owner.myGroupPage.groupController.refreshSections();
    JourneySection p = owner.myGroupPage.groupController.alertSection;
    // Both modes are cleared before open and selectPlace run, after every section has been
    // collapsed and refreshed.
    p.isGotoMode = false;
    p.isStoryMode = false;
    p.open();
    owner.myGroupPage.groupController.alertSection.showDetail(owner.storyEvent.placeId, true);
    owner.dialog.renderTask();
    // Returning false leaves the long press unconsumed, so a click listener on the same view can
    // still fire on release.
    return false;
}

public final RegGroupScreen owner;

public ResetLongClickListener(RegGroupScreen owner) {
    this.owner = owner;
}

}
