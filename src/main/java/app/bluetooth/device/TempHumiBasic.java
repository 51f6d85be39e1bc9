/*
 * Decodes a sensor variant's advertisement after the base parse, keeping only the logging interval
 * and mode in fields. The other bytes, mData 4 and 9 to 16 and sData 3 to 28, go into locals named
 * for their position and nothing more is stored from them. Manufacturer data shorter than 17 bytes
 * stops the method before any field here is set.
 */
package app.bluetooth.device;

import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class TempHumiBasic extends BlueMaestroDevice {
    /**
     * Same pattern as the other temperature and humidity variant: three signed one-decimal numbers
     * after T, H and D.
     */
    private static Pattern scannerPattern = Pattern.compile("T(-?[0-9]+\\.[0-9])H(-?[0-9]+\\.[0-9])D(-?[0-9]+\\.[0-9])");

    // common fields
    public int logInterval;

    @Override
    public void parseAdvertisement(long scanStartedTimestamp, int rssi, String address, byte[] mData, byte[] sData) {
        super.parseAdvertisement(scanStartedTimestamp, rssi, address, mData, sData);

        if (mData == null || mData.length < 17) {
            return;
        }

        int idx = 4;

        byte battery = mData[idx++];
        // Arguments are evaluated left to right: mData[5] first, then mData[6].
        logInterval = toSignedShort(mData[idx++], mData[idx++]);
        DeviceRegistry.INSTANCE.findView(this.address);

        idx = 9;

        byte cTH = mData[idx++];
        byte cTL = mData[idx++];
        byte cHH = mData[idx++];
        byte cHL = mData[idx++];
        byte bOC = mData[idx++];
        byte iOC = mData[idx++];
        mode = mData[idx++];
        byte nB = mData[idx];

        // Needs 29 bytes because the reads below run from index 3 through 28.
        if (sData == null || sData.length < 29) {
            return;
        }

        idx = 3;

        byte _H24TH = sData[idx++];
        byte _H24TL = sData[idx++];
        byte _H24HH = sData[idx++];
        byte _H24HL = sData[idx++];
        byte _L24TH = sData[idx++];
        byte _L24TL = sData[idx++];
        byte _L24HH = sData[idx++];
        byte _L24HL = sData[idx++];
        byte _A24TH = sData[idx++];
        byte _A24TL = sData[idx++];
        byte _A24HH = sData[idx++];
        byte _A24HL = sData[idx++];
        byte _TDH = sData[idx++];
        byte _TDL = sData[idx++];
        byte _TDH3 = sData[idx++];
        byte _TDH2 = sData[idx++];
        byte _TDH1 = sData[idx++];
        byte _TDH0 = sData[idx++];
        byte _OP1H = sData[idx++];
        byte _OP1L = sData[idx++];
        byte _OP2H = sData[idx++];
        byte _OP2L = sData[idx++];
        byte _OP3H = sData[idx++];
        byte _OP3L = sData[idx++];
        byte _OP4H = sData[idx++];
        byte _OP4L = sData[idx];
    }
}
