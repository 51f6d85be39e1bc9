/*
 * Decodes a climate advertisement on top of the base fields and adds a luminance value taken from
 * the scan response. The base parse always runs first, so rssi, name and timestamp are updated
 * even when the byte arrays are too short for the rest.
 */
package app.bluetooth.device;

import java.util.regex.Pattern;

public class ClimateRecord extends BlueMaestroDevice {

    // <editor-fold defaultstate="collapsed" desc="Constants">
    private static final Pattern pDataFrame = Pattern.compile("x(-?[0-9]+)y(-?[0-9]+)z(-?[0-9]+)");
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Members">

    public int luminance;

    // </editor-fold>

    @Override
    public void parseAdvertisement(long tsMs, int rssi, String name, byte[] data, byte[] scanData) {
        super.parseAdvertisement(tsMs, rssi, name, data, scanData);
        // Manufacturer data needs 17 bytes and scan data 23, enough to reach indexes 16 and 22;
        // shorter input keeps the previous luminance.
        if (data == null || data.length < 17 || scanData == null || scanData.length < 23) {
            return;
        }

        byte mfdId = data[4];

        final byte flagProc1 = data[5];
        final byte flagProc2 = data[6];
        final byte flagsRes1 = data[7];
        final byte flagsRes2 = data[8];
        final byte flagsRes3 = data[9];
        final byte flagsRes4 = data[10];
        final byte flags1 = data[11];
        final byte temp_1_2 = data[12];
        final byte temp_2_2 = data[13];
        final byte flags2 = data[14];
        final byte flags3 = data[15];
        final byte flags4 = data[16];


        byte sigLenScan =   scanData[4];
        byte mfdIdScan =    scanData[3];
        byte flag1Scan =    scanData[5];
        byte flag2Scan =    scanData[6];
        byte flag3Scan =    scanData[7];
        // Scan bytes 8 to 11 form a big-endian 32-bit value, so 00 00 01 2C gives 300; a first
        // byte of 0x80 or more makes the result negative.
        this.luminance =  ((scanData[8] & 0xFF) << 24);
        this.luminance |= ((scanData[9] & 0xFF) << 16);
        this.luminance |= ((scanData[10] & 0xFF) << 8);
        this.luminance |= (scanData[11] & 0xFF);

        final byte flagsRes22 = scanData[12];
        final byte flagsRes23 = scanData[13];
        final byte flagsRes24 = scanData[14];
        final byte flagsRes25 = scanData[15];
        final byte humi = scanData[16];
        final byte flags3ByteRes0 = scanData[17];
        final byte flags3ByteRes1 = scanData[18];
        final byte flags3ByteRes2 = scanData[19];
        final byte flags3ByteRes3 = scanData[20];
        final byte flags3ByteRes4 = scanData[21];
        final byte flagProc3 = scanData[22];
    }
}
