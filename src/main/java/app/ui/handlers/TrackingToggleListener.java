/*
 * Handles the device section's tracking toggle: it logs the press, inverts the toggle's checked
 * state, then opens a privacy settings dialog on the main activity for the section's host.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class TrackingToggleListener implements View.OnClickListener {
    public final GroupLayoutController.MyDeviceSection holder;
    public final String tag;

    public TrackingToggleListener(GroupLayoutController.MyDeviceSection t, GroupLayoutController grid, String tag) {
        this.holder = t;
        this.tag = tag;
    }
    public void onClick(View v) {
        holder.grid.app.logAction(tag, "pressed tbTracking", ActionLog.buttonAction, R.id.tbTracking);
        // If the toggle is a ToggleButton, the click has already flipped it, so this inversion
        // restores the state shown before the press.
        holder.trackingToggle.setChecked(!holder.trackingToggle.isChecked());
        new PrivacySettingsDialog(holder.grid.app.mainActivity, holder.host);
    }
}
