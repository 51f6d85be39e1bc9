/*
 * Maps a one-byte device type to the class that decodes it and the view that shows it, and keeps
 * the created devices and views by Bluetooth address. createDevice builds a device reflectively
 * and stores its type byte in version. createView later uses that version to pick the view class,
 * so for any device, createView must come after createDevice. findView returns whatever createView
 * stored for an address. Because the enum has a single constant, all callers share the same maps.
 */
package app.bluetooth.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.bluetooth.view.ClimateView;
import app.bluetooth.view.DeviceView;
import app.bluetooth.view.HistoryView;
import app.bluetooth.view.HumidityView;
import app.bluetooth.view.LightView;
import app.bluetooth.view.MotionView;
import app.bluetooth.view.ThermometerView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public enum DeviceRegistry {

    INSTANCE;

    // <editor-fold defaultstate="collapsed" desc="Members">
    public final Map<Byte, Class<? extends BlueMaestroDevice>> classByType = new HashMap<>();
    /**
     * Types 0x01 and 0x21 have device classes but no view class, so createView returns null for
     * them.
     */
    public final Map<Byte, Class<? extends DeviceView>> viewClassByType = new HashMap<Byte, Class<? extends DeviceView>>();

    /**
     * Holds one entry per address; a later createDevice for the same address replaces the earlier
     * device.
     */
    public final Map<String, BlueMaestroDevice> devicesByAddress = new HashMap<>();
    public final Map<String, DeviceView> viewsByAddress = new HashMap<String, DeviceView>();
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Methods">
    DeviceRegistry() {
        classByType.clear();
        devicesByAddress.clear();
        viewClassByType.clear();
        viewsByAddress.clear();

        classByType.put((byte)0x01, TempHumiMinimal.class);
        classByType.put((byte)0x0d, BmTemp13Data.class);
        classByType.put((byte)0x71, BmTemp13Data.class);
        classByType.put((byte)0x16, TempHumiBasic.class);
        classByType.put((byte)0x17, TempHumi23.class);
        classByType.put((byte)0x1b, Bm27ThpData.class);
        classByType.put((byte)0x21, EnvironmentRecord.class);
        classByType.put((byte)0x20, ClimateRecord.class);
        classByType.put((byte)0x2a, HistoryRecord.class);

        viewClassByType.put((byte)0x0d, ThermometerView.class);
        viewClassByType.put((byte)0x71, ThermometerView.class);
        viewClassByType.put((byte)0x16, HumidityView.class);
        viewClassByType.put((byte)0x17, MotionView.class);
        viewClassByType.put((byte)0x1b, LightView.class);
        viewClassByType.put((byte)0x20, ClimateView.class);
        viewClassByType.put((byte)0x2a, HistoryView.class);

    }

    public final BlueMaestroDevice createDevice(byte devType, BluetoothDevice devSrc) {
        Class<? extends BlueMaestroDevice> clzDevice = this.classByType.get(devType);
        BlueMaestroDevice retval = null;

        try {
            if(clzDevice != null) {
                // Each registered class needs a no-argument constructor, which runs the base
                // constructor and so reads the global application context.
                Constructor<? extends BlueMaestroDevice> cons = clzDevice.getDeclaredConstructor();
                retval = (BlueMaestroDevice) cons.newInstance();
                retval.address = devSrc.getAddress();
                retval.name = devSrc.getName();
                // createView looks up this stored type byte; for example, type 0x20 gives a
                // ClimateRecord whose version 0x20 selects ClimateView.
                retval.version = devType;
            }
        }
        catch (InstantiationException e) { e.printStackTrace(); retval = null; }
        catch (IllegalAccessException e) { e.printStackTrace(); retval = null; }
        catch (InvocationTargetException e) { e.printStackTrace(); retval = null; }
        catch (NoSuchMethodException e) { e.printStackTrace(); retval = null; }

        // Unknown types and failed construction both fall back to UnknownDevice with version -1,
        // which has no view class.
        if (retval == null) retval = new UnknownDevice(devSrc, (byte)-1);
        devicesByAddress.put(devSrc.getAddress(), retval);
        return retval;
    }

    public final DeviceView createView(Context ctx, BlueMaestroDevice device) {

        Class clazz = device.getClass();
        String name = clazz.getSimpleName();
        Class<? extends DeviceView> viewClass = this.viewClassByType.get(device.version);
        DeviceView tempView = null;

        try {
            if(viewClass != null) {
                // getDeclaredConstructor matches exact parameter types, so the view class needs a
                // constructor taking Context and the device's own runtime class.
                Constructor<? extends DeviceView> cons = viewClass.getDeclaredConstructor(Context.class, device.getClass());
                tempView = (DeviceView) cons.newInstance(ctx, device);
            }
        }
        catch (InstantiationException e) { e.printStackTrace(); tempView = null; }
        catch (IllegalAccessException e) { e.printStackTrace(); tempView = null; }
        catch (InvocationTargetException e) { e.printStackTrace(); tempView = null; }
        catch (NoSuchMethodException e) { e.printStackTrace(); tempView = null; }

        // Only a view that was actually built is stored, and callers must handle a null return.
        if (tempView != null) {
            this.viewsByAddress.put(device.address, tempView);
        }
        return tempView;
    }

    public final DeviceView findView(String addr) {
        // Returns null for any address with no view built.
        return this.viewsByAddress.get(addr);
    }


// </editor-fold>
}
