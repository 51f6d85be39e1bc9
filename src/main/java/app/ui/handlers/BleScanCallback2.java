package app.ui.handlers;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class BleScanCallback2 implements BluetoothAdapter.LeScanCallback {
	public final MemberIconsGrid.BleScanSection owner;

	public BleScanCallback2(MemberIconsGrid.BleScanSection m, MemberIconsGrid v) {
		owner = m;
	}

	public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
		String msg = String.format(owner.outer.app.logFormat, "%s.mLeScanCallback.onLeScan: ", "MemberIconsGrid");
		owner.outer.logger.logPair(msg, "");
		Activity activity = owner.outer.app.myActivityMain;
		if (activity != null) {
			// addDeviceObject runs on the UI thread, never in this callback. With no main activity
			// the scan result is dropped after logging.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String msg = String.format(owner.outer.app.logFormat, "%s.mLeScanCallback.onLeScan.run", "MemberIconsGrid");
					owner.outer.logger.logPair(msg, "");
					MemberIconsGrid.BleScanSection.addDeviceObject(owner,device, rssi, scanRecord);
				}
			});
		}
	}
}
