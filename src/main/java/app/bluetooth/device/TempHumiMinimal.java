/*
 * Device variant relying on the shared base advertisement parse; its override only checks that
 * manufacturer data reaches index 7 before reading it.
 */
package app.bluetooth.device;

@SuppressWarnings("unused")
public class TempHumiMinimal extends BlueMaestroDevice {
    @Override
    public void parseAdvertisement(long scanStartedTimestamp, int rssi, String address, byte[] mData, byte[] sData) {
        super.parseAdvertisement(scanStartedTimestamp, rssi, address, mData, sData);

        if (mData == null || mData.length < 8) {
            return;
        }

        // bytes 7 and 6 are read but not used
        byte lowByte = mData[7];
        byte highByte = mData[6];
    }
}
