/*
 * Handles the journey section's back toggle: it logs the press under the stored tag, unchecks
 * placesBackToggle, then calls the section's onBackPressed.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class PlacesBackListener implements View.OnClickListener {
    public final GroupLayoutController.JourneySection holder;
    public final String tag;

    public PlacesBackListener(GroupLayoutController.JourneySection b, GroupLayoutController grid
            , String tag) {
        this.holder = b;
        this.tag = tag;
    }
    public void onClick(View v) {
        holder.grid.app.logAction(tag, "pressed tbPlacesBack"
                ,ActionLog.buttonAction, R.id.tbPlacesBack);
        // Resets the toggle to off so it does not stay checked after each press.
        holder.placesBackToggle.setChecked(false);
        holder.onBackPressed();
    }

}
