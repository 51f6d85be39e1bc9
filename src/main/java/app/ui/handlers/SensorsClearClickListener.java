/*
 * Clears the BLE scan section's results on a tap. It unchecks the clear toggle, stops any running
 * scan, and resets the scan log to a single list-cleared message. It also shows that message in
 * the info view and empties both the device views and the backing device list.
 */
package app.ui.handlers;

import android.view.View;

import com.torrenia.mobility.trustedlocationaid.R;

public class SensorsClearClickListener implements View.OnClickListener {
    public final GroupLayoutController.BleScanSection sensorsPanel;

    public SensorsClearClickListener(GroupLayoutController.BleScanSection panel, GroupLayoutController outer) {
        this.sensorsPanel = panel;
    }

    @Override
    public void onClick(View v) {
        String methodTag = "MemberIconsGrid".concat(".tbSensorsClear.onClick: ");
        sensorsPanel.clearToggle.setChecked(false);
        if (sensorsPanel.isScanning)
            sensorsPanel.turnScanOff();
        sensorsPanel.scanLogText = "";
        sensorsPanel.appendScanLog(sensorsPanel.grid.resources.getString(R.string.sensors_scanning_list_cleared));
        sensorsPanel.scanListInfoView.setText(sensorsPanel.grid.resources.getString(R.string.sensors_scanning_list_cleared));
        sensorsPanel.deviceListLayout.removeAllViews();
        sensorsPanel.deviceList.clear();
    }
}
