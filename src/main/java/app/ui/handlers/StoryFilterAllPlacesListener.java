package app.ui.handlers;

import android.view.View;

import com.torrenia.mobility.trustedlocationaid.R;

import app.log.ActionLog;

public class StoryFilterAllPlacesListener implements View.OnClickListener {

    public final GroupLayoutController.PlacesPage panel;
    public final String tag;

    public StoryFilterAllPlacesListener(GroupLayoutController.PlacesPage sp, GroupLayoutController c, String t) {
        panel = sp;
        tag = t;
    }

    @Override
    public void onClick(View v) {

        panel.controller.app.logEvent(tag, "pressed " + "txtStoryFilterAllPlaces", ActionLog.TAP_ACTION, R.id.txtStoryFilterAllPlaces);

        // Outside story mode, the tap is only logged.
        if (panel.isStoryMode) {
            // Clear the selected place so the story shows all places again
            panel.controller.statusSection.placeId = null;
            panel.controller.statusSection.placeName = null;
            panel.controller.statusSection.placeIconKey = null;
            // The reset and refresh are posted to the root view, so they run on the UI thread
            // after this click returns, with the place fields already cleared.
            panel.controller.rootView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        panel.controller.resetStoryLayout();
                        panel.controller.statusSection.allButton.setChecked(true);
                        panel.controller.statusSection.activate();
                        panel.controller.statusSection.refresh();
                        GroupLayoutController.ActionTarget sh = panel.controller.statusSection;
                        sh.prepare();
                        sh.show();
                    } catch (Exception e) {
                        panel.controller.app.logError(tag.concat("vroot.post.run: "), e, null);
                    }
                }
            });
        }
    }
}
