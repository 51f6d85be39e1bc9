/*
 * Handles a tap on a place cell built by RenderGroupPlacesRunnable. It reads the PlaceRow stored
 * in the button's tag, logs it, shows its detail, stores it as the journey section's selected
 * place and redraws the menu buttons. Goto mode then fires the goto toggle, story mode fires the
 * place story toggle, and otherwise a selected-place menu dialog opens.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

import app.ui.handlers.GroupLayoutController.JourneySection;
import app.ui.handlers.LocalDatabase.GroupPlacesTable.PlaceRow;

public class PlaceClickListener implements View.OnClickListener {
    public final RenderGroupPlacesRunnable parent; public final JourneySection journey ;

    public PlaceClickListener(final RenderGroupPlacesRunnable parent, final JourneySection journey) {
        this.parent = parent;
        this.journey = journey;
    }

    @Override
    public void onClick( View view ) {
        ToggleButton button = (ToggleButton) view;
        PlaceRow rc = (PlaceRow) button.getTag();
        parent.parent.logger.log( String.format( parent.parent.app.locale, "%s rc.PlaceID=%d rc.PlaceLabel=%s rc.PlaceName=%s", parent.tag, rc.placeId, rc.placeLabel, rc.placeName ));
        journey.showDetail( rc.placeId,false );
        journey.selectedPlace = rc;
        // The button stays checked only when the selected place id equals the map home place id,
        // e.g. 7 and 7 keep it checked while 7 and 9 uncheck it.
        boolean ok = journey.selectedPlaceId.longValue() == journey.mapHomePlaceId.longValue();
        button.setChecked( ok );
        journey.renderMenuButtons();
        // Goto mode takes precedence over story mode; in goto mode a goto toggle that is not
        // visible ends the click with nothing more done.
        if( journey.isGotoMode ) {
            if( journey.gotoToggle.getVisibility() == View.VISIBLE )
                journey.gotoToggle.performClick(); // Fake it
            else return;
        } else if( journey.isStoryMode ) {
            journey.placeStoryToggle.performClick(); // Fake it
        } else {
            new SelectedPlaceMenuDialog( parent.parent.app.mainActivity, parent.parent );
        }
    }
}
