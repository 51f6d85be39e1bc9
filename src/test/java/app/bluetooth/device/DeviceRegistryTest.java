/*
 * Feeds hand-built BLE scan records through the same steps the scanner takes and checks the device
 * objects that result. Each record is built with record, ad and name. The scan helper splits it
 * with AdvertisementData and checks isValidFrame. It then asks the DeviceRegistry singleton for a
 * device chosen by the version byte, makes that device's view and parses the frames into it. The
 * registry keeps devices and views by address across calls, so the maps are cleared before the
 * first scan and later checked to hold the parsed object.
 */
package app.bluetooth.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ContextWrapper;

import app.bluetooth.AdvertisementData;
import app.bluetooth.view.LightView;
import app.bluetooth.view.MotionView;
import app.bluetooth.view.ThermometerView;
import app.ui.handlers.AppContextHolder;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Scan records in the sensors' formats become their device classes, with readings and views. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceRegistryTest {

    /**
     * Tolerance for readings the asserts expect exactly; the dew point, which is computed rather
     * than read from a byte pair, gets 0.1 instead.
     */
    private static final double D = 1e-9;

    @Test
    public void advertisementsBecomeDevicesWithReadings() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The Robolectric application is given the Bluetooth connect permission before any
        // Bluetooth call made in scan.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        final Lev_ThisApplication app = new Lev_ThisApplication();
        // Code that reaches the application through AppContextHolder gets this wrapper, whose
        // getApplicationContext returns the Lev_ThisApplication built here in place of the
        // Robolectric Application.
        AppContextHolder.appContext = new ContextWrapper(application) {
            @Override
            public Context getApplicationContext() { return app; }
        };
        DeviceRegistry registry = DeviceRegistry.INSTANCE;
        // INSTANCE outlives one test, so without clearing, devices and views from an earlier run
        // would be found by the same address.
        registry.devicesByAddress.clear();
        registry.viewsByAddress.clear();

        // BM_THP_27 (version 0x1b): current values in the advertisement, 24 h summary in the scan response
        BlueMaestroDevice dev = scan(application, "AA:BB:CC:00:00:27", -60, record(
                ad(0x01, 0x06),
                ad(0xFF, 0x33, 0x01, 0x1B, 87, 0x02, 0x58, 0x04, 0xD2, 0x00, 0xEB, 0x01, 0xC8, 0x27, 0x94, 0x00, 0x03),
                name(0x09, "T27"),
                ad(0xFF, 0x33, 0x01, 0x27, 0xD8, 0x27, 0xA6, 0x27, 0x74, 0x00, 0x07, 0x01, 0x04, 0x02, 0x58,
                        0x00, 0xB4, 0x01, 0x90, 0x00, 0xDC, 0x01, 0xF4, 0x1B, 0x00, 0x01, 0xE2, 0x40)));
        // The class is compared exactly, so a subclass or the UnknownDevice fallback would fail
        // here.
        assertEquals(Bm27ThpData.class, dev.getClass());
        Bm27ThpData thp = (Bm27ThpData) dev;
        assertEquals("AA:BB:CC:00:00:27", thp.address);
        assertEquals("T27", thp.name);
        assertEquals(0x1b, thp.version);
        assertEquals(-60, thp.rssi);
        // The two bytes after the 0xFF type, 0x33 then 0x01, read low byte first give 0x0133 =
        // 307.
        assertEquals(307, thp.sigId);
        assertEquals(87, thp.batteryLevel);
        assertEquals(600, thp.logInterval);
        assertEquals(1234, thp.logCount);
        // Readings are in tenths: 0x00EB = 235 gives 23.5, 0x01C8 = 456 gives 45.6 and 0x2794 =
        // 10132 gives 1013.2.
        assertEquals(23.5, thp.currTemperature, D);
        assertEquals(45.6, thp.currHumidity, D);
        assertEquals(1013.2, thp.currPressure, D);
        assertEquals(11.1, thp.currDewPoint, 0.1);
        assertEquals(3, thp.breachCount);
        // These 24 h values come from the second 0xFF structure: 0x27D8 = 10200 gives 1020.0 and
        // 0x2774 = 10100 gives 1010.0, so a parser that ignored that frame would leave them at
        // zero.
        assertEquals(1020.0, thp.high24Pressure, D);
        assertEquals(1010.0, thp.low24Pressure, D);
        assertEquals(26.0, thp.high24Temperature, D);
        assertEquals(18.0, thp.low24Temperature, D);
        assertEquals(50.0, thp.avg24Humidity, D);
        assertEquals(123456, thp.refInt4);
        assertTrue(thp.toJson().contains("\"curT\":23.5"));
        assertSame(thp, registry.devicesByAddress.get(thp.address));
        assertTrue(registry.findView(thp.address) instanceof LightView);

        // BM_T_13 (version 0x0d): temperature only; raw 0x8000 is the lowest signed short
        BmTemp13Data t13 = (BmTemp13Data) scan(application, "AA:BB:CC:00:00:13", -80, record(
                ad(0xFF, 0x33, 0x01, 0x0D, 100, 0x00, 0x3C, 0x00, 0x0A, 0xFF, 0xC9, 100, 0x00),
                ad(0xFF, 0x33, 0x01, 0x80, 0x00, 0x0D, 0x00, 0x00, 0x00, 0x07)));
        // 0xFFC9 read as a signed short is -55, which the tenths scale turns into -5.5; the same
        // scale gives -32768 / 10 = -3276.8.
        assertEquals(-5.5, t13.currTemperature, D);
        assertEquals(-3276.8, t13.lowTemperature, D);
        assertEquals(100, t13.batteryPercent);
        assertEquals(60, t13.logInterval);
        assertEquals(10, t13.logCount);
        assertEquals("\u00ba F", t13.getTemperatureUnit());
        assertEquals(7, t13.refInt4);
        assertTrue(registry.findView(t13.address) instanceof ThermometerView);

        // BM_TH_23 (version 0x17): no scan response, shortened name
        TempHumi23 th23 = (TempHumi23) scan(application, "AA:BB:CC:00:00:23", -70, record(
                ad(0xFF, 0x33, 0x01, 0x17, 50, 0x00, 0x78, 0x00, 0x2A, 0x00, 0xD4, 0x02, 0x26, 0x00, 0x00, 0x00, 0x01),
                name(0x08, "TH23")));
        // AD type 0x08 is the shortened local name, and it fills name just as the complete name,
        // type 0x09, did for the first device.
        assertEquals("TH23", th23.name);
        // 0x00D4 = 212 gives 21.2 and 0x0226 = 550 gives 55.0; with no second frame the 24 h
        // fields stay at 0.0.
        assertEquals(21.2, th23.currentTemperature, D);
        assertEquals(55.0, th23.currentHumidity, D);
        assertEquals(50, th23.battery);
        assertEquals(120, th23.logInterval);
        // The log count is held in logCount2, yet toJson writes it under the key logCount.
        assertEquals(42, th23.logCount2);
        assertEquals(1, th23.breachCount);
        assertEquals(0.0, th23.high24Temperature, D);
        assertTrue(th23.toJson().contains("\"logCount\":42"));
        assertTrue(registry.findView(th23.address) instanceof MotionView);

        // A version with no class becomes UnknownDevice with version -1
        BlueMaestroDevice unknown = scan(application, "AA:BB:CC:00:00:99", -90, record(
                ad(0xFF, 0x33, 0x01, 0x63, 1, 0, 0, 0, 5)));
        // Version 0x63 has no class, so createDevice returns UnknownDevice, whose version reads -1
        // although the frame carried 0x63.
        assertEquals(UnknownDevice.class, unknown.getClass());
        assertEquals(-1, unknown.version);
        // Header fields are still parsed for an unknown version: the last two payload bytes, 0
        // then 5, give a log count of 5.
        assertEquals(5, unknown.logCount);

        // Malformed: another maker's data, no manufacturer data, a structure running past the end
        assertFalse(BlueMaestroDevice.isValidFrame(new AdvertisementData(record(ad(0xFF, 0x4C, 0x00, 0x02, 0x15))).data));
        // A record holding only a name has no 0xFF structure at all.
        assertFalse(BlueMaestroDevice.isValidFrame(new AdvertisementData(record(name(0x09, "Other"))).data));
        // The length byte 0x1E claims 30 bytes while only four follow, and bytes adds no zero
        // padding, so the structure overruns the array.
        assertFalse(BlueMaestroDevice.isValidFrame(new AdvertisementData(bytes(0x1E, 0xFF, 0x33, 0x01, 0x1B)).data));
        // Malformed: a short frame keeps the class and the header values; the readings stay unset
        Bm27ThpData shortFrame = (Bm27ThpData) scan(application, "AA:BB:CC:00:00:28", -50, record(
                ad(0xFF, 0x33, 0x01, 0x1B, 87, 0x02, 0x58, 0x04, 0xD2)));
        // The log count 1234 (0x04D2) is read from the short frame, but the battery byte 87 it
        // also holds is not, so batteryLevel stays 0 along with every reading.
        assertEquals(1234, shortFrame.logCount);
        assertEquals(0, shortFrame.batteryLevel);
        assertEquals(0.0, shortFrame.currTemperature, D);
    }

    /** The scanner's steps: split the record, make the device and its view, parse. */
    private static BlueMaestroDevice scan(Context context, String address, int rssi, byte[] scanRecord) throws Exception {
        // The split gives the first manufacturer frame as data, a second frame as extra and the
        // advertised name; extra carries the 24 h values in the BM_THP_27 case.
        AdvertisementData ad = new AdvertisementData(scanRecord);
        assertTrue(BlueMaestroDevice.isValidFrame(ad.data));
        DeviceRegistry registry = DeviceRegistry.INSTANCE;
        // Index 3 of the frame is the version byte (0x1B, 0x0D, 0x17 or 0x63 above) that selects
        // the class; the adapter supplies a BluetoothDevice for the address.
        BlueMaestroDevice dev = registry.createDevice(ad.data[3],
                context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address));
        // The view is made before parsing, matching the scanner's order; findView later returns it
        // by the device's address.
        registry.createView(context, dev);
        // 1000L is the timestamp handed to the parser; the rssi is stored as given.
        dev.parseAdvertisement(1000L, rssi, ad.scannedName, ad.data, ad.extra);
        return dev;
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    /** One AD structure: length, type, payload. */
    private static byte[] ad(int type, int... payload) {
        byte[] b = new byte[payload.length + 2];
        // The length byte also counts the type byte, so ad(0x01, 0x06) gives {2, 1, 6}.
        b[0] = (byte) (payload.length + 1);
        b[1] = (byte) type;
        for (int i = 0; i < payload.length; i++) b[i + 2] = (byte) payload[i];
        return b;
    }

    private static byte[] name(int type, String name) {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        int[] payload = new int[text.length];
        // UTF-8 bytes are widened to int; values above 0x7F turn negative, but ad casts them back
        // to the same byte.
        for (int i = 0; i < text.length; i++) payload[i] = text[i];
        return ad(type, payload);
    }

    /** Structures in order, zero-padded to 62 bytes as a scan record arrives. */
    private static byte[] record(byte[]... structures) {
        // Zero bytes after the last structure read as a zero-length structure, which ends the
        // significant data of a BLE scan record.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] s : structures) out.write(s, 0, s.length);
        while (out.size() < 62) out.write(0);
        return out.toByteArray();
    }
}
