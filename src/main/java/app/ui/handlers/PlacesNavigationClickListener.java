/*
 * Click handler for the places navigation toggle. It logs the press and unchecks the toggle so it
 * acts as a momentary button. It then asks the journey section to navigate to its place.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class PlacesNavigationClickListener
    implements View.OnClickListener
{
    public final GroupLayoutController.JourneySection section;
    public final String logTag;

    public PlacesNavigationClickListener(GroupLayoutController.JourneySection mySection, GroupLayoutController controller, String myLogTag)
    {
        section = mySection;
        logTag = myLogTag;
    }

    @Override
    public void onClick(View v)
    {
        section.grid.app.logUiAction(logTag, "pressed tbPlacesNavigation", ActionLog.sourceScreen, R.id.tbPlacesNavigation);

        ((ToggleButton)v).setChecked(false);
        section.navigateToPlace();
    }

}
