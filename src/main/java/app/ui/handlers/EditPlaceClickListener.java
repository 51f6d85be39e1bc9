/*
 * Click handler that logs the press, unchecks the clicked toggle and opens an EditPlaceDialog for
 * the journey section's selected place. The dialog also gets the main activity's selected group.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

import app.log.ActionLog;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.trustedlocationaid.R;

public class EditPlaceClickListener implements View.OnClickListener
{
    public final GroupLayoutController.JourneySection placePage;
    public final String label;

    public EditPlaceClickListener(GroupLayoutController.JourneySection placePage, GroupLayoutController controller, String contrlName) {
        this.placePage = placePage;
        label = contrlName;
    }

    @Override
    public void onClick(View view) {
        placePage.grid.app.logUserAction(label, "pressed tbPlacesEditPlace",
                ActionLog.ACTION_CLICK, R.id.tbPlacesEditPlace);
        // reset the triggering button
        ((ToggleButton) view).setChecked(false);

        LocalDatabase.GroupPlacesTable.PlaceRow place = placePage.selectedPlace;
        // With no place selected, the click only logs and resets the toggle, and no dialog opens.
        if (place != null) {
            LevActivity_Main mainActivity = placePage.grid.app.mainActivity;
            // The second argument is null, and the place is passed twice: once as its id and once
            // as the row itself.
            new EditPlaceDialog(mainActivity.selectedGroup, null, place.placeId, place, mainActivity);
        }
    }

}
