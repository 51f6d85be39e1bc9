/*
 * Click handler that opens the journey section in story mode. It shows the filter group panel,
 * resets and refreshes the group controller's sections, sets the mode flags and opens the section.
 * It then shows detail for 0L, clears the selected place and redraws the menu buttons.
 */
package app.ui.handlers;

import android.view.View;

public class StoryOpenClickListener implements View.OnClickListener
{
    private final GroupLayoutController.DetailSection storyPage;

    public StoryOpenClickListener(GroupLayoutController.DetailSection storyPage, GroupLayoutController controller) {
        this.storyPage = storyPage;
    }

    @Override
    public void onClick(View view) {
// show the filter group panel
        storyPage.filterGroupLayout.setVisibility(View.VISIBLE);
        // reset the menu selection
        GroupLayoutController gpageHost = storyPage.grid.controller.groupController;
        gpageHost.resetSections();
        gpageHost.refreshSections();
// open the journeySection in story mode
        GroupLayoutController.JourneySection placePage = gpageHost.placesSection;
// set isStoryMode before open()
        placePage.isGotoMode = false;
        placePage.isStoryMode = true;
        placePage.open();
        placePage.showDetail(0L, false);
        // The selection is cleared after showDetail and before renderMenuButtons, so the buttons
        // are drawn with no place selected.
        placePage.selectedPlace = null;
        placePage.renderMenuButtons();
    }

}
