/*
 * Toggles BLE scanning for the scan section when its button is pressed. The press is logged and
 * the button is set to the scanning state read before the press. Then the section turns scanning
 * off if it was on; otherwise it logs an event and turns scanning on.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class SensorsScanClickListener implements View.OnClickListener {
    public final String tag;
    public final GroupLayoutController.BleScanSection owner;

    public SensorsScanClickListener(GroupLayoutController.BleScanSection owner, GroupLayoutController grid, String tag) {
        this.owner = owner;
        this.tag = tag;
    }

    @Override
    public void onClick(View view) {
        owner.grid.app.logUserAction(tag, "pressed tbSensorsScan", ActionLog.BUTTON_PRESSED, R.id.tbSensorsScan);
        boolean wasScanning = owner.isScanning;
        // The section's own isScanning flag decides what happens, not the button's checked value.
        owner.bleToggle.setChecked(wasScanning);
        if (owner.isScanning) {
            owner.turnScanOff();
        } else {
            String logTag = "MemberIconsGrid".concat(".BLE_scanning_ON: ");
            if (!owner.isScanning) {
                owner.grid.app.logEvent(logTag, "Turn BLE scanning ON");
                owner.setScanning(true);
            } else {
                owner.grid.app.logEvent(logTag, "BLE scanning already ON");
            }
        }
    }
}
