package app.ui.handlers;

import android.app.Activity;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

/**
 * BLE scanner callback: logs scan results, batch results and failures.
 */
public class BleScanCallback extends ScanCallback
{
    public final GroupLayoutController.BleScanSection owner;

    /**
     * The controller is reached through the owner and is not stored from ctrl.
     */
    public BleScanCallback(GroupLayoutController.BleScanSection Owner, GroupLayoutController ctrl) {
        owner = Owner;
    } //endof BleScanCallback(GroupLayoutController.BleScanSection Owner, GroupLayoutController ctrl)

    @Override
    public void onBatchScanResults(List<ScanResult> scanResults) {
        super.onBatchScanResults(scanResults);
        // The tag is formatted with the app's locale.
        String logTag =
                String.format(owner.grid.app.locale, "%s.mScanCallback.onBatchScanResults: ",
                        "MemberIconsGrid");

        owner.grid.logger.logPair(logTag, "");
    } //endof onBatchScanResults

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
        String logTag =
                String.format(owner.grid.app.locale, "%s.mScanCallback.onScanFailed: errorCode == %d",
                        "MemberIconsGrid", errorCode);

        owner.grid.logger.logPair(logTag, "");
    } //endof onScanFailed

    /**
     * The callback runs off the UI thread, so the device is added on the UI thread instead.
     */
    @Override
    public void onScanResult(int callbackType, final ScanResult result)
    {
        super.onScanResult(callbackType, result);
        String logTag =
            String.format(owner.grid.app.locale, "%s.mScanCallback.onScanResult: ",
                "MemberIconsGrid");
        owner.grid.logger.logPair(logTag, "");

        // hand the scanned device over to the UI thread
        final Activity mainActivity = owner.grid.app.mainActivity;
        // With no main activity the result is only logged and then dropped.
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Device, RSSI and raw scan record bytes are read when the runnable runs, not
                    // when the result arrives.
                    GroupLayoutController.BleScanSection.addDeviceObject(owner, result.getDevice(), result.getRssi(),
                            result.getScanRecord().getBytes());
                }});
        }//endif mainActivity != null
    } //endof onScanResult

}//endof BleScanCallback extends ScanCallback
