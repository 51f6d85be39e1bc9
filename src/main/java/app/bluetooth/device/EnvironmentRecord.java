/*
 * Decodes an environment advertisement after the base fields and adds a pressure value taken from
 * the scan response.
 */
package app.bluetooth.device;

import java.util.regex.Pattern;

public class EnvironmentRecord extends BlueMaestroDevice {

    // <editor-fold defaultstate="collapsed" desc="Constants">
    private static final Pattern pDataFrame = Pattern.compile("x(-?[0-9]+)y(-?[0-9]+)z(-?[0-9]+)");
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Members">
    public int pressure;
    // </editor-fold>

    @Override
    public void parseAdvertisement(long tsMs, int rssi, String name, byte[] data, byte[] scanData) {
        super.parseAdvertisement(tsMs, rssi, name, data, scanData);
        // Needs 13 manufacturer bytes and 17 scan bytes, covering indexes 12 and 16; otherwise
        // pressure keeps its previous value.
        if (data == null || data.length < 13 || scanData == null || scanData.length < 17) {
            return;
        }

        byte mfdId = data[4];

        final byte flags1 = data[5];
        final byte temp_1_2 = data[6];
        final byte flags2 = data[7];
        final byte flags3 = data[8];
        final byte flags4 = data[9];
        final byte flags5 = data[10];
        final byte curTemp_1_2 = data[11];
        final byte curSign = data[12];

        byte flag1Scan = scanData[3];
        byte flag2Scan = scanData[4];
        int lux =  ((scanData[5] & 0xFF) << 24);
        lux |= ((scanData[6] & 0xFF) << 16);
        lux |= ((scanData[7] & 0xFF) << 8);
        lux |= (scanData[8] & 0xFF);

        final byte flagsRes1 = scanData[9];
        final byte flagsRes2 = scanData[10];
        final byte flagsRes3 = scanData[11];
        // Scan bytes 12 to 15 form a big-endian 32-bit int, so 00 01 86 A0 gives 100000; a first
        // byte of 0x80 or more yields a negative number.
        this.pressure =  ((scanData[12] & 0xFF) << 24);
        this.pressure |= ((scanData[13] & 0xFF) << 16);
        this.pressure |= ((scanData[14] & 0xFF) << 8);
        this.pressure |= (scanData[15] & 0xFF);

        final byte flagProc2 = scanData[16];
    }
}
