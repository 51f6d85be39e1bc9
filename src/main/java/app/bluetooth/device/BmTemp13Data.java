/*
 * Decodes advertisement packets from a temperature-only logger and holds the current temperature,
 * a low temperature, battery, logging and reference fields. parseAdvertisement needs at least 13
 * bytes of manufacturer data for the current values and 10 bytes of scan-response data for the
 * rest. toJson writes the fields as brace-less "key":value lines, and fromJson reads the same keys
 * back after wrapping them in braces. bindListItem fills the battery icon and text and the
 * temperature, and hides the humidity, dew point and pressure views.
 */
package app.bluetooth.device;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.bluetooth.view.DeviceView;
import app.ui.handlers.GroupPage;

import app.util.Units;

import com.torrenia.mobility.trustedlocationaid.R;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * All readings are public mutable fields. parseAdvertisement or fromJson write them, and
 * bindListItem and toJson read them.
 */
public class BmTemp13Data  extends BlueMaestroDevice {

    public int refByte;
    public int refInt4;
    /**
     * batteryPercent holds the raw signed battery byte from the advertisement, and only 0 to 100
     * counts as valid when shown.
     */
    public int batteryPercent;
    public int logInterval;
    /**
     * breachCount is not written by toJson, so it keeps its prior value after fromJson.
     */
    public int breachCount;
    public double currTemperature;
    /**
     * lowTemperature comes from scan-response bytes 3 to 4, in tenths.
     */
    public double lowTemperature;
    private static final Pattern fmtPattern1 = Pattern.compile("T(-?[0-9]+\\.[0-9])");

    @Override
    public BlueMaestroDevice fromJson(String jsonStr) {
        String funcTag = String.format("%s.fromJSON", "BMTemp13");
        try {
            jsonStr = jsonStr.trim();
            // Adds the braces that toJson leaves out. Text that already begins with "{" is parsed
            // as it is.
            if ( !jsonStr.startsWith("{")) {
                jsonStr = String.format("{\n%s\n}", jsonStr);
            }

            // A missing key or unconvertible value throws and ends the assignments. Earlier fields
            // keep their new values and later ones their old values.
            final JSONObject obj = new JSONObject(jsonStr);
            this.rssi             = (byte )obj.getInt("rssi");
            this.address          = obj.getString("addr");
            this.name             = obj.getString("name");
            this.sigId            = obj.getInt("sigID");
            this.version          = (byte) obj.getInt("ver");
            this.batteryPercent   = obj.getInt("bat_pc");
            this.logInterval      = obj.getInt("logInterval_s");
            this.logCount         = obj.getInt("logCount");
            this.mode             = (byte) obj.getInt("mode");

            this.currTemperature  = obj.getDouble("curT");
            this.lowTemperature   = obj.getDouble("lowT");

            this.refByte          = obj.getInt("refByte");
            this.refInt4          = obj.getInt("refInt4");


        } catch (Exception e) {
            e.printStackTrace();
            funcTag.concat("Exception: ");
            e.getMessage();
        }
        // Returns this whether or not parsing completed.
        return this;
    }



    @Override
    public void bindListItem(GroupPage groupPage, ViewGroup convertView) {

        // The superclass binds the row first, and the lines below override the views they touch.
        super.bindListItem(groupPage, convertView);

        final String funcTag = String.format("%s.updateDeviceListItem", "BMTemp13");
        try {

            final TextView tvBatt = convertView.findViewById(R.id.tvBatt);
            final TextView tvDetailsLeft = convertView.findViewById(R.id.tvDetailsLeft);
            final TextView tvExtrasLeft = convertView.findViewById(R.id.tvExtrasLeft);
            final TextView tvExtrasRight = convertView.findViewById(R.id.tvExtrasRight);

            final TextView tvDeviceType = convertView.findViewById(R.id.tvDeviceType);
            tvDeviceType.setText("BM_T_13");
            this.app.setTopDrawable(tvDeviceType, this.app.iconSet.bm13Icon);

            final TextView tvJSON = convertView.findViewById(R.id.tvJSON);
            tvJSON.setVisibility(View.GONE);
            tvJSON.setText(this.toJson());

            final TextView tvTemperature = convertView.findViewById(R.id.tvTemperature);
            final TextView tvHumidity = convertView.findViewById(R.id.tvHumidity);
            final TextView tvDewpoint = convertView.findViewById(R.id.tvDewpoint);
            // Humidity, dew point and pressure views are hidden here, since this device reports
            // none of them.
            tvDewpoint.setVisibility(View.GONE);
            final TextView tvDewpointCalc = convertView.findViewById(R.id.tvDewpointCalc);
            tvDewpointCalc.setVisibility(View.GONE);
            final TextView tvPressure = convertView.findViewById(R.id.tvPressure);
            tvPressure.setVisibility(View.GONE);


            // battery button icon as left drawable

            final int batPercent = this.batteryPercent;
            StringBuilder sb = new StringBuilder(256);
            Drawable batteryIcon = this.app.iconSet.batteryUnknownIcon;
            // Out-of-range values keep the unknown-battery icon and show "?". A raw 0xC8 stored as
            // -56 lands in that case.
            if ( (batPercent >= 0) && (batPercent <= 100) ) {

                sb.append(batPercent);
                sb.append("%");

                // The checks run from the highest threshold down, so 98 gives the 100 icon, 90 the
                // 90 icon, 70 the 70 icon, 50 the 50 icon, 20 the 25 icon, 3 the 10 icon, and 0 to
                // 2 the empty icon.
                batteryIcon =
                                (batPercent > 97)
                                        ? this.app.iconSet.battery100Icon
                                        : (batPercent >85)
                                                ? this.app.iconSet.battery90Icon
                                                :(batPercent >65)
                                                ? this.app.iconSet.battery70Icon
                                                :(batPercent >35)
                                                ? this.app.iconSet.battery50Icon
                                                :(batPercent >15)
                                                ? this.app.iconSet.battery25Icon
                                                :(batPercent >2)
                                                ? this.app.iconSet.battery10Icon
                                                : this.app.iconSet.battery0Icon;



            } else {
                sb.append("?");
            }
            // The short battery text and its icon go on tvBatt, while the longer details text
            // below goes to a hidden view.
            tvBatt.setText(sb.toString());
            this.app.setLeftDrawable(tvBatt, batteryIcon);

            // details button texts
            sb = new StringBuilder(256);
            sb.append("Battery : ");
            if ( (batPercent >= 0) && (batPercent <= 100) ) {
                sb.append(batPercent);
                sb.append("%");
            } else {
                sb.append("?");
            }
            sb.append("\nMode : ");
            sb.append(this.mode);
            // Both 5 and 105 read Airplane because only mode % 100 is tested.
            sb.append( ( ((this.mode % 100) == 5) ? " Airplane" : " Normal"));
            sb.append("\nClassID : ");
            sb.append(this.refByte);
            sb.append("\nRefInt4 : ");
            sb.append(this.refInt4);


            tvDetailsLeft.setVisibility(View.GONE);
            tvDetailsLeft.setText(sb.toString());


            // extras button texts
            sb = new StringBuilder(256);
            sb.append("Breach count : ");
            sb.append(this.breachCount);
            sb.append("\nLog count : ");
            sb.append(this.logCount);
            sb.append("\nLog interval : ");
            sb.append(this.logInterval);
            sb.append(" s");

            tvExtrasLeft.setVisibility(View.GONE);
            tvExtrasLeft.setText(sb.toString());
            tvExtrasRight.setVisibility(View.GONE);
            tvExtrasRight.setText("");


            // for readings buttons
            tvTemperature.setVisibility(View.VISIBLE);
            // The temperature string and unit go through Units.formatWithUnit, and the unit is
            // appended again after its result.
            tvTemperature.setText(String.format("%s%s", Units.formatWithUnit(String.valueOf(
                    "º C".matches("º F") ? (this.currTemperature * 1.8 + 32) : this.currTemperature), getTemperatureUnit()), getTemperatureUnit()));

            tvHumidity.setVisibility(View.GONE);
            tvDewpoint.setVisibility(View.GONE);
            tvDewpointCalc.setVisibility(View.GONE);
            tvPressure.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
            funcTag.concat("Exception: ");
            e.getMessage();
        }
    }


    @Override
    public void parseAdvertisement(long scanStartTime, int sigID, String addr, byte[] mData, byte[] sData) {

        super.parseAdvertisement(scanStartTime, sigID, addr, mData, sData);

        final String funcTag = String.format("%s.updateWithData", "BMTemp13");

        // Bytes up to index 12 are read below, so a shorter packet returns without changing this
        // class's fields.
        if (mData == null || mData.length < 13) {
            return;
        }

        this.batteryPercent = mData[4];
        // The log interval is decoded with toUnsignedShort from bytes 5 and 6.
        this.logInterval = toUnsignedShort(mData[5], mData[6]);

        final DeviceView prevData = DeviceRegistry.INSTANCE.findView(this.address);


        // The signed value is in tenths: a raw 215 becomes 21.5 and a raw -30 becomes -3.0.
        this.currTemperature = ((double )(toSignedShort(mData[9], mData[10])) / 10.0);
        this.mode = mData[11];
        // Masking with 0xFF gives a count from 0 to 255.
        this.breachCount = ((mData[12]) & 0xFF);

        // The scan-response block reads up to index 9. If it is missing, lowTemperature, refByte
        // and refInt4 keep their earlier values, while the current values above have already been
        // updated.
        if (sData == null || sData.length < 10) {
            return;
        }

        String logStr = String.format(Locale.UK,"FF sData[0] : 0x%02X", sData[0]);
        logStr = String.format(Locale.UK,"BMSigID: sData[1,2] : 0x%02X%02x", sData[1], sData[2]);
        this.lowTemperature = (toSignedShort(sData[3], sData[4])) / 10.0;
        this.refByte = toUnsignedByte(sData[5]);
        // Assembled most-significant byte first, so bytes 00 00 01 00 give 256. A first byte of
        // 0x80 or more makes the int negative.
        this.refInt4 = ((sData[6] & 0xFF) << 24) |
                ((sData[7] & 0xFF) << 16) |
                ((sData[8] & 0xFF) << 8) |
                (sData[9] & 0xFF);

        logStr = String.format(Locale.UK,"lowTemperature : sData[3,4] : %.1f", this.lowTemperature);
        logStr = String.format(Locale.UK,"classIDNumber: sData[5] : 0x%02X : %d", this.refByte,this.refByte);
        logStr = String.format(Locale.UK,"referenceDateRawNumber: sData[6,7,8,9] : 0x%08X : %d", this.refInt4,this.refInt4);

    }

    /**
     * Returns only a label, Fahrenheit when mode is 100 or more. Values are not converted here.
     */
    public String getTemperatureUnit() {
        return (mode >= 100) ? "º F" : "º C";
    }



    @Override
    public String toJson() {

        // Locale.UK keeps '.' as the decimal separator so the numbers parse back in fromJson.
        // Temperatures are rounded to one decimal place.
        final StringBuilder sb = new StringBuilder(1000);

        String fmt = "\"rssi\":%d";
        sb.append(String.format(Locale.UK, fmt, this.rssi)).append(",\n");

        fmt = "\"addr\":\"%s\"";
        sb.append(String.format(Locale.UK, fmt, this.address)).append(",\n");

        fmt = "\"name\":\"%s\"";
        sb.append(String.format(Locale.UK, fmt, this.name)).append(",\n");

        fmt = "\"sigID\":%d";
        sb.append(String.format(Locale.UK, fmt, this.sigId)).append(",\n");

        fmt = "\"ver\":%d";
        sb.append(String.format(Locale.UK, fmt, this.version)).append(",\n");

        fmt = "\"bat_pc\":%d";
        sb.append(String.format(Locale.UK, fmt, this.batteryPercent)).append(",\n");

        fmt = "\"logInterval_s\":%d";
        sb.append(String.format(Locale.UK, fmt, this.logInterval)).append(",\n");

        fmt = "\"logCount\":%d";
        sb.append(String.format(Locale.UK, fmt, this.logCount)).append(",\n");

        fmt = "\"mode\":%d";
        sb.append(String.format(Locale.UK, fmt, this.mode)).append(",\n");

        fmt = "\"curT\":%.1f";
        sb.append(String.format(Locale.UK, fmt, this.currTemperature)).append(",\n");

        fmt = "\"lowT\":%.1f";
        sb.append(String.format(Locale.UK, fmt, this.lowTemperature)).append(",\n");

        fmt = "\"refByte\":%d";
        sb.append(String.format(Locale.UK, fmt, this.refByte)).append(",\n");

        // The last pair has no trailing comma, so the text is valid JSON once fromJson wraps it in
        // braces.
        fmt = "\"refInt4\":%d";
        sb.append(String.format(Locale.UK, fmt, this.refInt4));

        return sb.toString();
    }


}
