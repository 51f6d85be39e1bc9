/*
 * Receives Bluetooth LE scan results, logs each one and hands the device, signal strength and raw
 * scan record to the scan section's addDeviceObject on the main activity's UI thread. When no main
 * activity is set, the result is only logged and then dropped.
 */
package app.ui.handlers;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class BleScanCallback2 implements BluetoothAdapter.LeScanCallback {
	public final GroupLayoutController.BleScanSection owner;

	/**
	 * Only the scan section is kept; the controller argument is not stored.
	 */
	public BleScanCallback2(GroupLayoutController.BleScanSection m, GroupLayoutController v) {
		owner = m;
	}

	public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
		String msg = String.format(owner.grid.app.locale, "%s.mLeScanCallback.onLeScan: ", "MemberIconsGrid");
		owner.grid.logger.logPair(msg, "");
		Activity activity = owner.grid.app.mainActivity;
		if (activity != null) {
			// onLeScan can arrive off the UI thread, so the device is added inside runOnUiThread,
			// where view changes are allowed.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String msg = String.format(owner.grid.app.locale, "%s.mLeScanCallback.onLeScan.run", "MemberIconsGrid");
					owner.grid.logger.logPair(msg, "");
					GroupLayoutController.BleScanSection.addDeviceObject(owner,device, rssi, scanRecord);
				}
			});
		}
	}
}
