package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class SensorsScanClickListener implements View.OnClickListener {
    public final String tag;
    public final MemberIconsGrid.BleScanSection owner;

    public SensorsScanClickListener(MemberIconsGrid.BleScanSection owner, MemberIconsGrid grid, String tag) {
        this.owner = owner;
        this.tag = tag;
    }

    @Override
    public void onClick(View view) {
        owner.parent.app.logUserAction(tag, "pressed tbSensorsScan", ActionLog.BUTTON_PRESSED, R.id.tbSensorsScan);
        boolean wasScanning = owner.scanning;
        // Undoes the toggle's own flip, so it shows the scan state from before this click.
        owner.bleToggle.setChecked(wasScanning);
        // Each click flips scanning: it turns off if it was on, and on if it was off.
        if (owner.scanning) {
            owner.turnScanOff();
        } else {
            String logTag = "MemberIconsGrid".concat(".BLE_scanning_ON: ");
            if (!owner.scanning) {
                owner.parent.logger.logEvent(logTag, "Turn BLE scanning ON");
                owner.setScanning(true);
            } else {
                owner.parent.logger.logEvent(logTag, "BLE scanning already ON");
            }
        }
    }
}
