/*
 * Decodes a history advertisement after the base fields and adds temperature, humidity and a flags
 * byte.
 */
package app.bluetooth.device;

import java.util.regex.Pattern;

public class HistoryRecord extends BlueMaestroDevice {

    // <editor-fold defaultstate="collapsed" desc="Constants">
    private static final Pattern pDataFrame = Pattern.compile("x(-?[0-9]+)y(-?[0-9]+)z(-?[0-9]+)");
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Members">
    public int temperature;
    public int humidity;
    public byte flags;
    // </editor-fold>

    @Override
    public void parseAdvertisement(long tsMs, int rssi, String name, byte[] data, byte[] scanData) {
        super.parseAdvertisement(tsMs, rssi, name, data, scanData);
        // Needs 11 manufacturer bytes and 15 scan bytes, reaching indexes 10 and 14; shorter input
        // leaves all three fields as they were.
        if (data == null || data.length < 11 || scanData == null || scanData.length < 15) {
            return;
        }

        byte mfdId = data[4];
        // Read unsigned and big-endian, so 0x01, 0x0A gives 266 with no sign applied.
        this.temperature = BlueMaestroDevice.toUnsignedShort(data[5], data[6]);
        DeviceRegistry.INSTANCE.findView(address);

        final byte flags2 = data[7];
        final byte flags3 = data[8];
        final byte flags4 = data[9];
        final byte flags5 = data[10];

        // Scan bytes 3 to 6 form a big-endian 32-bit humidity value.
        this.humidity =  ((scanData[3] & 0xFF) << 24);
        this.humidity |= ((scanData[4] & 0xFF) << 16);
        this.humidity |= ((scanData[5] & 0xFF) << 8);
        this.humidity |= (scanData[6] & 0xFF);

        final byte reserved = scanData[7];
        final byte recordYear = scanData[8];
        final byte recordMon = scanData[9];
        final byte recordDay = scanData[10];

        final byte recordHour = scanData[11];
        final byte recordMin = scanData[12];
        final byte recordSec = scanData[13];

        // The last scan byte is kept raw as flags.
        this.flags = scanData[14];
    }
}
