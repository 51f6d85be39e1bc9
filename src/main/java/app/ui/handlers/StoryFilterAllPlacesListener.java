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

        // Outside story mode, the tap is only logged.
        if (panel.isStoryMode) {
            // Clear the selected place so the story shows all places again
            panel.grid.statusSection.placeId = null;
            panel.grid.statusSection.placeName = null;
            panel.grid.statusSection.placeIconKey = null;
            // The reset and refresh are posted to the root view, so they run on the UI thread
            // after this click returns, with the place fields already cleared.
            panel.grid.rootView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        panel.grid.closeOtherSections();
                        panel.grid.statusSection.showAllButton.setChecked(true);
                        panel.grid.statusSection.collectFilterEventTypes();
                        panel.grid.statusSection.syncFilterToggles();
                        GroupLayoutController.DetailSection sh = panel.grid.statusSection;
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
