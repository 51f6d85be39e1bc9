/*
 * Holds the decoded state of one scanned Bluetooth sensor, identified by its address, and binds
 * that state to a list row. Every construction path runs the no-argument constructor, which takes
 * the application object and date helper from the globally held context, so that context must be
 * set first. parseAdvertisement fills rssi, name, log count, signature id and timestamp from a
 * scan, and subclasses call it before decoding their own bytes. toJson and fromJson carry the same
 * fields in a brace-less text form. bindListItem writes the fields into a row's views and keeps
 * the JSON view for showJson.
 */
package app.bluetooth.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.log.DateTimeHelper;
import app.ui.handlers.AppContextHolder;
import app.ui.handlers.ImageHelper;
import app.ui.handlers.GroupPage;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class BlueMaestroDevice {

    // <editor-fold defaultstate="collapsed" desc="Constants">
    private static final String TAG = "BlueMaestro.BMDevice";
    // </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Members">

    public String    address;
    public String    name;
    public int       sigId;
    public long      timestampMs;
    public byte      version;
    public byte      mode;
    public byte      rssi;
    public int       logCount;
    public int       batteryLevel;

    /**
     * Filled by the no-argument constructor, which every constructor here reaches, so these are
     * set before any other member runs.
     */
    public Lev_ThisApplication app;
    public DateTimeHelper dateTimeHelper;
    public Context context;

    /**
     * Set only by bindListItem, so showJson does nothing until a row has been bound.
     */
    public TextView jsonView;
    public TextView addToGroupView;
    public TextView groupLabelView;

// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructors">

    public BlueMaestroDevice() {
        this.mode = 0;
        // AppContextHolder.appContext must already hold a context here, and the cast below
        // requires the application object to be a Lev_ThisApplication.
        this.context = AppContextHolder.appContext;
        this.context.getResources();
        this.app = (Lev_ThisApplication) this.context.getApplicationContext();
        this.dateTimeHelper = this.app.dateTimeHelper;
    }

    @SuppressLint("MissingPermission")
    public BlueMaestroDevice(BluetoothDevice devSrc, byte version) {
        this();
        this.address = devSrc.getAddress();
        this.name = devSrc.getName();
        // The caller's byte is kept as version; UnknownDevice passes -1 through here.
        this.version = version;
        devSrc.getBondState();
    }
    // </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Methods">

    static public final int toSignedShort(byte b1, byte b2) {
        // Big-endian 16-bit two's complement: bytes 0xFF, 0xFE give 65534, which exceeds 32767 and
        // becomes 65534 - 65536 = -2.
        int retval = (b1 & 0xFF) * 256 + (b2 & 0xFF);
        retval -= (retval > 32767 ? 65536 : 0);
        return retval;
    }

    static public final int toUnsignedShort(byte b1, byte b2) {
        // Same byte order without the sign step, so 0xFF, 0xFE give 65534.
        return ((b1 & 0xFF) << 8) | (b2 & 0xFF);
    }

    static public final int toUnsignedByte(byte b) {
        // -1 becomes 255, and non-negative bytes pass through unchanged.
        return b < 0 ? (int) b + 256 : (int) b;
    }

    static public final boolean isValidFrame(byte[] frame) {
        // Frames shorter than three bytes are rejected before indexing, so bytes 1 and 2 can be
        // read safely below.
        if(frame.length < 3) return false;
        return ((frame[1] & 0xFF) == 0x33 && (frame[2] & 0xFF) == 0x01);
    }


    public String toJson() {
        // Fields are written one per line and joined by a comma and newline, with no outer braces;
        // fromJson adds the braces back when they are missing.
        StringBuilder sb = new StringBuilder(1000);
        // Locale.UK keeps the %d output in ASCII digits whatever the device locale is.
        sb.append(String.format(Locale.UK, "\"rssi\":%d", this.rssi)).append(",\n");
        sb.append(String.format(Locale.UK, "\"addr\":\"%s\"", this.address)).append(",\n");
        sb.append(String.format(Locale.UK, "\"name\":\"%s\"", this.name)).append(",\n");
        sb.append(String.format(Locale.UK, "\"sigID\":%d", this.sigId)).append(",\n");
        sb.append(String.format(Locale.UK, "\"ver\":%d", this.version)).append(",\n");
        sb.append(String.format(Locale.UK, "\"logCount\":%d", this.logCount)).append(",\n");
        sb.append(String.format(Locale.UK, "\"mode\":%d", this.mode)).append(",\n");
        sb.append(String.format(Locale.UK, "\"TimestampUTC_ms\":%d", this.timestampMs)).append(",\n");
        Timestamp timestamp = new Timestamp(this.timestampMs);
        String formattedTimestamp;
        try {
            // Formatted in UTC so the text matches the millisecond value above; if formatting
            // fails, the field is written as an empty string.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            formattedTimestamp = sdf.format(timestamp);
        } catch (Exception ex) {
            formattedTimestamp = "";
        }
        // The last field ends with a newline only, so the body stays valid JSON once it is wrapped
        // in braces.
        sb.append(String.format(Locale.UK, "\"TimestampUTC\":\"%s\"", formattedTimestamp))
                .append("\n");
        return sb.toString();
    }

    public BlueMaestroDevice fromJson(String jsSrc) {
        String tag = String.format("%s.fromJSON", TAG);
        try {
            jsSrc = jsSrc.trim();
            // Text from toJson lacks braces, so it is wrapped here; input that already starts with
            // { is parsed as is.
            String js = !jsSrc.startsWith("{") ? String.format("{\n%s\n}", jsSrc) : jsSrc;
            JSONObject jo = new JSONObject(js);

            // Keys are read in this order, and a missing key throws into the catch. Fields before
            // the failing key keep their new values and the rest keep their old ones, and this is
            // returned either way.
            this.rssi = (byte) jo.getInt("rssi");
            this.address = jo.getString("addr");
            this.name = jo.getString("name");
            this.sigId = jo.getInt("sigID");
            this.version = (byte) jo.getInt("ver");
            this.logCount = jo.getInt("logCount");
            this.mode = (byte) jo.getInt("mode");
            this.timestampMs = jo.getLong("TimestampUTC_ms");

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return this;
    }



    public void bindListItem(GroupPage receivingView, ViewGroup viewGroup) {

        String tag = String.format("%s.updateDeviceListItem: ", TAG);
        try {
            // Get references to view items
            this.addToGroupView = viewGroup.findViewById(R.id.tvAddToGroup);
            this.groupLabelView = viewGroup.findViewById(R.id.tvGroupLabel);
            this.addToGroupView.setVisibility(View.GONE);
            this.groupLabelView.setVisibility(View.GONE);

            TextView tvName = viewGroup.findViewById(R.id.tvName);
            TextView tvAddr = viewGroup.findViewById(R.id.tvAddr);
            TextView tvRssi = viewGroup.findViewById(R.id.tvRssi);
            TextView tvBatt = viewGroup.findViewById(R.id.tvBatt);
            TextView tvTimestamp = viewGroup.findViewById(R.id.tvScanTimestamp);
            this.jsonView = viewGroup.findViewById(R.id.tvJSON);
            this.jsonView.setVisibility(View.GONE);
            // The JSON view is filled but hidden, and kept so showJson can replace its text later.
            this.jsonView.setText(this.toJson());

            tvName.setVisibility(View.GONE);
            // Address and name share one view on two lines, so the separate name view is hidden.
            tvAddr.setText(String.format("%s\n%s", this.address, this.name));
            tvAddr.setVisibility(View.VISIBLE);

            // An rssi of 0 hides the signal view; otherwise thresholds pick the icon: -50 is above
            // -58 and gets rssi3, -80 fails -77 but passes -96 and gets rssi1, and -100 gets
            // rssi0.
            if(rssi != 0) {
                ImageHelper settings = this.app.iconSet;
                Drawable rssiIcon = settings.blank16Drawable;
                if (rssi > -58) rssiIcon = settings.rssi3Icon16;
                else if (rssi > -77) rssiIcon = settings.rssi2Icon16;
                else if (rssi > -96) rssiIcon = settings.rssi1Icon16;
                else rssiIcon = settings.rssi0Icon16;
                tvRssi.setVisibility(View.VISIBLE);
                tvRssi.setText(String.format("%d dBm", rssi));
                this.app.setLeftDrawable(tvRssi, rssiIcon);
            } else tvRssi.setVisibility(View.GONE);

            StringBuilder sb = new StringBuilder(256);
            Drawable batIcon = this.app.iconSet.blank16Drawable;
            // Levels from 0 to 100 show a percentage and a stepped icon; for example, 90 passes 85
            // and gets bat95pc16. Any other value shows ? with the blank icon.
            if (this.batteryLevel >= 0 && this.batteryLevel <= 100) {
                sb.append(this.batteryLevel).append("%");
                if      (this.batteryLevel > 97) batIcon = this.app.iconSet.bat100pc16;
                else if (this.batteryLevel > 85) batIcon = this.app.iconSet.bat95pc16;
                else if (this.batteryLevel > 65) batIcon = this.app.iconSet.bat75pc16;
                else if (this.batteryLevel > 35) batIcon = this.app.iconSet.bat50pc16;
                else if (this.batteryLevel > 15) batIcon = this.app.iconSet.bat25pc16;
                else if (this.batteryLevel > 2) batIcon = this.app.iconSet.bat5pc16;
                else batIcon = this.app.iconSet.bat0pc16;
            } else {
                sb.append("?");
            }

            tvBatt.setText(sb.toString());
            this.app.setLeftDrawable(tvBatt, batIcon);

            // Without stories the age is shown relative to now; with stories, formatRecentAt gets
            // the timestamp with its fallback text and the HH:mm and MMM dd patterns.
            tvTimestamp.setText(!receivingView.hasStories ?
                    this.dateTimeHelper.formatTimeAgo(Long.valueOf(this.timestampMs)) :
                    this.dateTimeHelper.formatRecentAt(new Timestamp(this.timestampMs), "?????", "HH:mm", "MMM dd"));
            tvTimestamp.setVisibility(View.VISIBLE);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }



    public void showJson(String json) {
        if (this.jsonView != null) this.jsonView.setText(json);
    }

    @Override
    public boolean equals(Object objectCmp) {
        if(objectCmp == null) return false;
        if(!(objectCmp instanceof BlueMaestroDevice)) return false;
        final BlueMaestroDevice dev =(BlueMaestroDevice) objectCmp;
        // Equality depends only on the address, and two devices whose addresses are both null are
        // equal.
        return (this.address != null ? this.address.equals(dev.address) : dev.address == null);
    }

    public void parseAdvertisement(long receivedTimestampMillis, int rssi, String deviceName, byte[] mfgdata, byte[] scandata) {

        // Received RSSI
        this.rssi = (byte) rssi;
        // Name
        this.name = deviceName;
        // Missing manufacturer data, or data shorter than 9 bytes, leaves the log count and
        // signature id unchanged.
        if (mfgdata != null && mfgdata.length >= 9) {
            // #Records (1st MFD packet)
            this.logCount = BlueMaestroDevice.toUnsignedShort(mfgdata[7], mfgdata[8]);
            // Version & SIG ID (generally 0x0133)
            String sigHex = String.format(Locale.UK, "0x%02X%02X", mfgdata[1], mfgdata[2]);
            // Byte 2 is the high byte and byte 1 the low one here, the reverse of the order used
            // in sigHex.
            this.sigId = mfgdata[2] * 256 + mfgdata[1];
        }
        // Timestamp
        this.timestampMs = receivedTimestampMillis;
    }

    @Override
    public int hashCode() {
        // Agrees with equals by hashing the address alone.
        return this.address.hashCode();
    }

// </editor-fold>

}
