/*
 * Responds to the place story toggle by logging the press, unchecking the toggle and copying the
 * journey section's selected place into the story section's place fields. It then posts a task to
 * the root view that closes the other sections, checks one event type button, rebuilds the story
 * filter and opens the story section.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

import app.log.ActionLog;
import app.ui.handlers.GroupLayoutController.JourneySection;
import app.ui.handlers.LocalDatabase.GroupPlacesTable.PlaceRow;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Switches to the story view filtered on the selected place. host.selectedPlace must be non-null,
 * and its fields are copied to storySection before the post.
 */
public class PlaceStoryClickListener implements View.OnClickListener {
    public final String label;
    public final  JourneySection host;

    public PlaceStoryClickListener(final JourneySection host, GroupLayoutController parent, String label) {
        this.host = host;
        this.label = label;
    }

    @Override
    public void onClick(View view) {
        host.grid.app.logUserAction( label, "pressed tbPlaceStory", ActionLog.BUTTON_PRESS, R.id.tbPlaceStory );
        ((ToggleButton) view).setChecked(false);
        PlaceRow selectedPlace = host.selectedPlace;
        // The copy happens on the click itself, so the posted task reads the place as it was at
        // the time of the press.
        host.grid.storySection.placeId = selectedPlace.placeId;
        // The place label, not the place name, is what storySection receives in placeName.
        host.grid.storySection.placeName = selectedPlace.placeLabel;
        host.grid.storySection.placeIconKey = selectedPlace.iconKey;
        // Posting defers the section changes until after this handler returns; PlaceClickListener
        // calls performClick on this toggle, so the switch also happens after that listener has
        // finished.
        host.grid.rootView.post(new Runnable() {
            @Override
            public void run() {
                // The event type button is checked before collectFilterEventTypes runs, and the
                // filter is synced and prepared before openSection; an exception at any step is
                // logged and skips the steps after it.
                try {
                    host.grid.closeOtherSections();
                    host.grid.storySection.eventType115Button.setChecked(true);
                    host.grid.storySection.collectFilterEventTypes();
                    host.grid.storySection.syncFilterToggles();
                    host.grid.storySection.prepareStoryEventFilters();
                    host.grid.storySection.openSection();
                } catch (Exception e) {
                    host.grid.app.logException(label + "vroot.post.run: ", e, null);
                }
            }
        });
    }
}
