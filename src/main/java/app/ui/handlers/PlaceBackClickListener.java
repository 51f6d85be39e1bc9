/*
 * Handles the back button of the journey section by logging the press, clearing the place-back
 * toggle and calling the section's onBackPressed.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class PlaceBackClickListener implements View.OnClickListener {

    public final GroupLayoutController.JourneySection holder;
    public final String         logTag;

    public PlaceBackClickListener(GroupLayoutController.JourneySection holder,
                                  GroupLayoutController controller,
                                  String tag) {
        this.holder = holder;
        this.logTag = tag;
    }

    @Override
    public void onClick(View v) {
        holder.grid.app.logButtonPress(logTag, "pressed tbPlaceBack",
                ActionLog.BUTTON_PRESS, R.id.tbPlaceBack);
        // Clearing the toggle first leaves it unchecked even when onBackPressed throws.
        holder.placeBackToggle.setChecked(false);
        holder.onBackPressed();
    }
}
