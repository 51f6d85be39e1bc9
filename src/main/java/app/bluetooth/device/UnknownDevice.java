/*
 * Represents devices whose type the registry cannot map, keeping the source device's address and
 * name along with the given type byte.
 */
package app.bluetooth.device;

import android.bluetooth.BluetoothDevice;

public class UnknownDevice extends BlueMaestroDevice {

    // <editor-fold defaultstate="collapsed" desc="Constructors">
    public UnknownDevice(final BluetoothDevice device, final byte deviceType) {
        super(device, deviceType);
    }
    // </editor-fold>

}
