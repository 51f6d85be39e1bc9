/*
 * Long-click handler from a story event menu. It unchecks the toggle, closes and refreshes the
 * group sections, and clears goto and story modes on the places section. It then opens that
 * section on the story event's place, re-renders the menu, and returns false, leaving the event
 * unconsumed.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

import app.ui.handlers.GroupLayoutController.JourneySection;

public class ResetLongClickListener implements View.OnLongClickListener {
public boolean onLongClick(View v) {
    ((ToggleButton) v).setChecked(false);
    owner.groupPage.groupController.closeOtherSections();
    owner.groupPage.groupController.refreshSections();
    JourneySection p = owner.groupPage.groupController.placesSection;
    p.isGotoMode = false;
    p.isStoryMode = false;
    p.open();
    owner.groupPage.groupController.placesSection.showDetail(owner.storyEvent.placeId, true);
    owner.renderTask();
    return false;
}

public final StoryEventMenuDialog owner;

public ResetLongClickListener(StoryEventMenuDialog owner) {
    this.owner = owner;
}

}
