/*
 * Handles a tap on the all-places story filter: the tap is always logged, but only in story mode
 * does it clear the story section's chosen place and then, via the root view's queue, close other
 * sections, reselect show-all, refresh the filters and reopen the story section.
 */
package app.ui.handlers;

import android.view.View;

import com.torrenia.mobility.trustedlocationaid.R;

import app.log.ActionLog;

public class StoryFilterAllPlacesListener implements View.OnClickListener {

    public final GroupLayoutController.JourneySection panel;
    public final String tag;

    public StoryFilterAllPlacesListener(GroupLayoutController.JourneySection sp, GroupLayoutController c, String t) {
        panel = sp;
        tag = t;
    }

    @Override
    public void onClick(View v) {

        panel.grid.app.logEvent(tag, "pressed " + "txtStoryFilterAllPlaces", ActionLog.TAP_ACTION, R.id.txtStoryFilterAllPlaces);

        if (panel.isStoryMode) {
            // Clear the selected place so the story shows all places again
            panel.grid.storySection.placeId = null;
            panel.grid.storySection.placeName = null;
            panel.grid.storySection.placeIconKey = null;
            // The UI work is posted so it runs after this click returns; exceptions there are
            // logged with the tag, since they cannot reach this handler.
            panel.grid.rootView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        panel.grid.closeOtherSections();
                        panel.grid.storySection.showAllButton.setChecked(true);
                        // Event types are collected and toggles synced before the filters are
                        // prepared and the section opens, so it opens with show-all applied.
                        panel.grid.storySection.collectFilterEventTypes();
                        panel.grid.storySection.syncFilterToggles();
                        GroupLayoutController.DetailSection sh = panel.grid.storySection;
                        sh.prepareStoryEventFilters();
                        sh.openSection();
                    } catch (Exception e) {
                        panel.grid.app.logError(tag.concat("vroot.post.run: "), e, null);
                    }
                }
            });
        }
    }
}
