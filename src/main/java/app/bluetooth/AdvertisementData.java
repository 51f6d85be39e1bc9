package app.bluetooth;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Splits a raw BLE scan record (advertisement followed by scan response) into its AD structures.
 * Each structure is a length byte, then that many bytes: the type byte and its payload.
 * data is the first manufacturer-specific structure (type 0xFF) from its type byte on, so
 * data[0] = 0xFF, data[1..2] = company id (low byte first) and data[3] = the device version.
 * extra is the second manufacturer-specific structure, sent in the scan response.
 * scannedName is the complete (0x09) or shortened (0x08) local name, null when there is none.
 */
public class AdvertisementData {

    // <editor-fold defaultstate="collapsed" desc="Constants">
    private static final int TYPE_SHORT_NAME = 0x08;
    private static final int TYPE_COMPLETE_NAME = 0x09;
    private static final int TYPE_MANUFACTURER_DATA = 0xFF;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Members">
    public byte[] data = new byte[0];
    public byte[] extra = new byte[0];
    public String scannedName;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructors">
    public AdvertisementData(byte[] scanRecord) throws UnsupportedEncodingException {
        int manufacturerCount = 0;
        int pos = 0;
        while (scanRecord != null && pos < scanRecord.length) {
            int length = scanRecord[pos] & 0xFF;
            // Zero bytes pad the advertisement and the scan response to their full size.
            if (length == 0) {
                pos++;
                continue;
            }
            // A structure running past the end of the record ends the parse.
            if (pos + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[pos + 1] & 0xFF;
            if (type == TYPE_MANUFACTURER_DATA) {
                byte[] structure = Arrays.copyOfRange(scanRecord, pos + 1, pos + 1 + length);
                if (manufacturerCount == 0) {
                    this.data = structure;
                } else if (manufacturerCount == 1) {
                    this.extra = structure;
                }
                manufacturerCount++;
            } else if (type == TYPE_COMPLETE_NAME || (type == TYPE_SHORT_NAME && this.scannedName == null)) {
                this.scannedName = new String(scanRecord, pos + 2, length - 1, "UTF-8");
            }
            pos += length + 1;
        }
    }
    // </editor-fold>
}
