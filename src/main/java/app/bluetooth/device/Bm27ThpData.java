/*
 * Decodes advertisement packets from a logger that reports temperature, humidity and pressure, and
 * moves the readings between three forms: raw bytes, flat JSON text and the text views of a list
 * row. parseAdvertisement fills the current values from manufacturer data and the 24-hour high,
 * low and average values from scan-response data, computing each dew point with calcDewPoint
 * instead of reading it. toJson writes the fields as comma-separated "key":value lines without
 * outer braces, and fromJson reads the same keys back after adding the braces. bindListItem only
 * reads the fields, so whichever of parseAdvertisement or fromJson ran last decides what the row
 * shows.
 */
package app.bluetooth.device;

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
public class Bm27ThpData extends BlueMaestroDevice {

    /**
     * refByte and refInt4 come from scan-response bytes 23 and 24 to 27 and appear as ClassID and
     * RefInt4 in the details text. refInt2 is parsed from bytes 9 to 10 but is neither serialized
     * nor displayed in this class.
     */
    public int refByte;
    public int refInt4;
    public int refInt2;
    /**
     * logInterval is shown with an " s" suffix and stored under "logInterval_s". breachCount is
     * not part of the JSON, so fromJson leaves it at its previous value.
     */
    public int logInterval;
    public int breachCount;


    /**
     * Current values arrive as tenths in manufacturer data. The dew point is computed from
     * temperature and humidity, not received.
     */
    public double         currTemperature;
    public double         currHumidity;
    public double         currPressure;
    public double         currDewPoint;

    /**
     * The 24-hour high, low and average groups are filled only when the scan response has at least
     * 28 bytes. Otherwise they keep the values from an earlier packet or from fromJson.
     */
    public double         high24Temperature;
    public double         high24Humidity;
    public double         high24Pressure;
    public double         high24DewPoint;

    public double         low24Temperature;
    public double         low24Humidity;
    public double         low24Pressure;
    public double         low24DewPoint;

    public double          avg24Temperature;
    public double          avg24Humidity;
    public double          avg24Pressure;
    public double          avg24DewPoint;


    private static final Pattern fmtPattern1 = Pattern.compile("T(-?[0-9]+\\.[0-9])H(-?[0-9]+\\.[0-9])D(-?[0-9]+\\.[0-9])");


    @Override
    public BlueMaestroDevice fromJson(String jsonStr) {
        String funcTag = String.format("%s.fromJSON", "BMPebble27");
        try {

            // toJson emits key/value lines with no enclosing braces, so wrapping them here lets
            // its own output parse. Text that already starts with "{" is used unchanged.
            jsonStr = jsonStr.trim();
            if ( !jsonStr.startsWith("{")) {
                jsonStr = String.format("{\n%s\n}", jsonStr);
            }

            // Each getInt, getDouble or getString throws on a missing key or an unconvertible
            // value, and that stops the sequence. Fields assigned before the failure keep their
            // new values and later ones keep their old values.
            final JSONObject obj = new JSONObject(jsonStr);
            this.rssi                       = (byte )obj.getInt("rssi");
            this.address                    = obj.getString("addr");
            this.name                       = obj.getString("name");
            this.sigId                      = obj.getInt("sigID");
            // The (byte) casts keep only the low 8 bits, so a mode of 105 survives but 300 would
            // become 44.
            this.version                    = (byte) obj.getInt("ver");
            this.batteryLevel               = obj.getInt("bat_pc");
            this.logInterval                = obj.getInt("logInterval_s");
            this.logCount                   = obj.getInt("logCount");
            this.mode                       = (byte) obj.getInt("mode");

            this.currTemperature           = obj.getDouble("curT");
            this.currHumidity              = obj.getDouble("curH");
            this.currDewPoint              = obj.getDouble("curDP");
            this.currPressure              = obj.getDouble("curP");

            this.high24Temperature         = obj.getDouble("high24T");
            this.high24Humidity            = obj.getDouble("high24H");
            this.high24DewPoint            = obj.getDouble("high24DP");
            this.high24Pressure            = obj.getDouble("high24P");

            this.low24Temperature          = obj.getDouble("low24T");
            this.low24Humidity             = obj.getDouble("low24H");
            this.low24DewPoint             = obj.getDouble("low24DP");
            this.low24Pressure             = obj.getDouble("low24P");

            this.avg24Temperature          = obj.getDouble("avg24T");
            this.avg24Humidity             = obj.getDouble("avg24H");
            this.avg24DewPoint             = obj.getDouble("avg24DP");
            this.avg24Pressure             = obj.getDouble("avg24P");

            this.refByte                   = obj.getInt("refByte");
            this.refInt4                   = obj.getInt("refInt4");



        } catch (Exception e) {
            e.printStackTrace();
            funcTag.concat("Exception: ");
            e.getMessage();
        }
        // Returns this even when parsing failed part way, so a caller cannot tell a partial load
        // from a full one.
        return this;
    }

    @Override
    public void bindListItem(GroupPage groupPage, ViewGroup convertView) {
        // The superclass binds the row first, and the lines below then override the views they
        // touch.
        super.bindListItem(groupPage, convertView);

        final String funcTag = String.format("%s.updateDeviceListItem", "BMPebble27");
        try {

            final TextView tvBatt = convertView.findViewById(R.id.tvBatt);
            final TextView tvDetailsLeft = convertView.findViewById(R.id.tvDetailsLeft);
            final TextView tvExtrasLeft = convertView.findViewById(R.id.tvExtrasLeft);
            final TextView tvExtrasRight = convertView.findViewById(R.id.tvExtrasRight);

            final TextView tvDeviceType = convertView.findViewById(R.id.tvDeviceType);
            tvDeviceType.setText("BM_THP_27");
            this.app.setTopDrawable(tvDeviceType, this.app.iconSet.bm27Icon);

            final TextView tvJSON = convertView.findViewById(R.id.tvJSON);
            // The full JSON text is kept in a hidden view alongside the visible readings.
            tvJSON.setVisibility(View.GONE);
            tvJSON.setText(this.toJson());

            final TextView tvTemperature = convertView.findViewById(R.id.tvTemperature);
            final TextView tvHumidity = convertView.findViewById(R.id.tvHumidity);
            final TextView tvDewpoint = convertView.findViewById(R.id.tvDewpoint);
            final TextView tvDewpointCalc = convertView.findViewById(R.id.tvDewpointCalc);
            final TextView tvPressure =  convertView.findViewById(R.id.tvPressure);
            tvPressure.setVisibility(View.VISIBLE);

            StringBuilder sb = new StringBuilder(256);
            sb.append("Battery : ");
            // Values outside 0 to 100 print "?". parseAdvertisement stores the raw signed byte, so
            // a raw 0xC8 arrives as -56 and shows "?".
            if ( (this.batteryLevel >= 0) && (this.batteryLevel <= 100) ) {
                sb.append(this.batteryLevel);
                sb.append("%");
            } else {
                sb.append("?");
            }

            sb.append("\nMode : ");
            sb.append(this.mode);
            // Only the last two decimal digits of mode select Airplane, so both 5 and 105 read
            // Airplane. The hundreds part separately selects the Fahrenheit label in
            // getTemperatureUnit.
            sb.append( ( ((this.mode % 100) == 5) ? " Airplane" : " Normal"));
            sb.append("\nClassID : ");
            sb.append(this.refByte);
            sb.append("\nRefInt4 : ");
            sb.append(this.refInt4);

            // set button texts
            tvDetailsLeft.setVisibility(View.GONE);
            tvDetailsLeft.setText(sb.toString());


            // extras button texts

            final StringBuilder sbExtras = new StringBuilder(256);
            sbExtras.append("Breach count : ");
            sbExtras.append(this.breachCount);
            sbExtras.append("\nLog count : ");
            sbExtras.append(this.logCount);
            sbExtras.append("\nLog interval : ");
            sbExtras.append(this.logInterval);
            sbExtras.append(" s");

            tvExtrasLeft.setVisibility(View.GONE);
            tvExtrasLeft.setText(sbExtras.toString());
            tvExtrasRight.setVisibility(View.GONE);
            tvExtrasRight.setText("");


            // for readings buttons
            tvTemperature.setVisibility(View.VISIBLE);
            // The value is turned into a string and passed with the unit to Units.formatWithUnit,
            // and the unit is appended once more to its result.
            tvTemperature.setText(String.format("%s%s", Units.formatWithUnit(String.valueOf(
                    "º C".matches("º F") ? (this.currTemperature * 1.8 + 32) : this.currTemperature), getTemperatureUnit()), getTemperatureUnit()));

            tvHumidity.setVisibility(View.VISIBLE);
            // Humidity and pressure use Double.toString formatting, so 45.0 shows as "45.0%" and
            // 1013.2 as "1013.2 hPa".
            tvHumidity.setText(String.format("%s%s", this.currHumidity, "%"));
            tvDewpoint.setVisibility(View.VISIBLE);

            tvDewpoint.setText(String.format("%s%s",
                    Units.formatWithUnit(String.valueOf("º C".matches("º F")
                            ? (this.currDewPoint * 1.8 + 32)
                            : this.currDewPoint), getTemperatureUnit()), getTemperatureUnit()));

            tvDewpointCalc.setVisibility(View.GONE);

            tvPressure.setVisibility(View.VISIBLE);
            tvPressure.setText(String.format("%s%s",
                    this.currPressure, " hPa"));

        } catch (Exception e) {
            e.printStackTrace();
            funcTag.concat("Exception: ");
            e.getMessage();
        }

    }

    @Override
    public void parseAdvertisement(long scanStartTime, int sigID, String addr, byte[] mData, byte[] sData) {

        super.parseAdvertisement(scanStartTime, sigID, addr, mData, sData);

        final String funcTag = String.format("%s.updateWithData", "BMPebble27");

        // Bytes up to index 16 are read below, so a shorter packet returns before any field in
        // this class changes. The superclass call above has already run.
        if (mData == null || mData.length < 17) {
            return;
        }

        this.batteryLevel = mData[4];
        this.logInterval = toSignedShort(mData[5], mData[6]);

        final DeviceView prevData = DeviceRegistry.INSTANCE.findView(this.address);


        // Readings are carried as tenths. A raw 235 becomes 23.5, and since the decode is signed,
        // a raw -52 becomes -5.2.
        this.currTemperature = ((toSignedShort(mData[9], mData[10])) / 10.0);
        this.currHumidity =  toSignedShort(mData[11], mData[12])/10.0;
        this.currPressure =  toSignedShort(mData[13], mData[14])/10.0;
        // The dew point is derived from the two values just decoded. For example, 20.0 and 50.0
        // give about 9.3.
        this.currDewPoint = calcDewPoint(this.currTemperature, this.currHumidity);

        this.mode = mData[15];
        // Masking with 0xFF reads the count as 0 to 255, so a byte of 0xFF counts 255 rather than
        // -1.
        this.breachCount = ((mData[16]) & 0xFF);


        String logStr = String.format(Locale.UK,"FF mData[0] : 0x%02X", mData[0]);

        logStr = String.format(Locale.UK,"BMSigID: mData[1,2] : 0x%02X%02x", mData[1], mData[2]);
        logStr = String.format(Locale.UK,"version: mData[3] : 0x%02X : %d",mData[3], mData[3]);
        logStr = String.format(Locale.UK,"battery: mData[4] : 0x%02X : %d", this.batteryLevel,this.batteryLevel);
        logStr = String.format(Locale.UK,"loggingInterval : mData[5,6] : %d", this.logInterval);
        logStr = String.format(Locale.UK,"logCount : mData[7,8] : %d", this.logCount);

        logStr = String.format(Locale.UK,"currTemperature : mData[9,10] : %.1f", this.currTemperature);
        logStr = String.format(Locale.UK,"currHumidity : mData[11,12] : %.1f", this.currHumidity);
        logStr = String.format(Locale.UK,"currPressure : mData[13,14] : %.1f", this.currPressure);
        logStr = String.format(Locale.UK,"currDewPoint : %.1f", this.currDewPoint);

        logStr = String.format(Locale.UK,"mode: mData[15] : 0x%02X : %d", this.mode, this.mode);
        logStr = String.format(Locale.UK,"numBreach: mData[16] : 0x%02X : %d", this.breachCount, this.breachCount);

        // 24 hour data
        if (sData == null || sData.length < 28) {
            return;
        }
        this.high24Pressure = toSignedShort(sData[3], sData[4])/10.0;
        this.avg24Pressure = toSignedShort(sData[5], sData[6])/10.0;
        this.low24Pressure = toSignedShort(sData[7], sData[8])/10.0;

        // refInt2 is kept as the raw two-byte value, without the divide-by-ten scaling used for
        // the readings.
        this.refInt2 = toSignedShort( sData[9],sData[10]);

        this.high24Temperature = ((toSignedShort( sData[11],sData[12])) / 10.0);
        this.high24Humidity = (toSignedShort( sData[13],sData[14])/10.0);
        this.high24DewPoint = calcDewPoint(this.high24Temperature, this.high24Humidity);

        this.low24Temperature = ((toSignedShort( sData[15],sData[16])) / 10.0);
        this.low24Humidity = (toSignedShort( sData[17],sData[18])/10.0);
        this.low24DewPoint = calcDewPoint(this.low24Temperature, this.low24Humidity);

        this.avg24Temperature = ((toSignedShort( sData[19],sData[20])) / 10.0);
        this.avg24Humidity = (toSignedShort( sData[21],sData[22])/10.0);
        this.avg24DewPoint = calcDewPoint(this.avg24Temperature, this.avg24Humidity);

        this.refByte = toUnsignedByte( sData[23]);
        // Assembled most-significant byte first, so bytes 00 01 02 03 give 66051. A first byte of
        // 0x80 or more makes the int negative.
        this.refInt4 = ((sData[24] & 0xFF) << 24) |
                        ((sData[25] & 0xFF) << 16) |
                        ((sData[26] & 0xFF) << 8) |
                        (sData[27] & 0xFF);

        // Logs refInt4 in decimal through Units.log.
        Units units = new Units();
        units.log(String.valueOf(this.refInt4));

        logStr = String.format(Locale.UK,"FF sData[0] : 0x%02X", sData[0]);
        logStr = String.format(Locale.UK,"BMSigID: sData[1,2] : 0x%02X%02x", sData[1], sData[2]);
        logStr = String.format(Locale.UK,"high24Pressure : sData[3,4] : %.1f", this.high24Pressure);
        logStr = String.format(Locale.UK,"avg24Pressure : sData[5,6] : %.1f", this.avg24Pressure);
        logStr = String.format(Locale.UK,"low24Pressure : sData[7,8] : %.1f", this.low24Pressure);
        logStr = String.format(Locale.UK,"refInt2 : sData[9,10] : %d", this.refInt2);
        logStr = String.format(Locale.UK,"high24Temperature : sData[11,12] : %.1f", this.high24Temperature);
        logStr = String.format(Locale.UK,"high24Humidity : sData[13,14] : %.1f", this.high24Humidity);
        logStr = String.format(Locale.UK,"high24DewPoint : %.1f", this.high24DewPoint);
        logStr = String.format(Locale.UK,"low24Temperature : sData[15,16] : %.1f", this.low24Temperature);
        logStr = String.format(Locale.UK,"low24Humidity : sData[17,18] : %.1f", this.low24Humidity);
        logStr = String.format(Locale.UK,"low24DewPoint : %.1f", this.low24DewPoint);
        logStr = String.format(Locale.UK,"avg24Temperature : sData[19,20] : %.1f", this.avg24Temperature);
        logStr = String.format(Locale.UK,"avg24Humidity : sData[21,22] : %.1f", this.avg24Humidity);
        logStr = String.format(Locale.UK,"avg24DewPoint : %.1f", this.avg24DewPoint);
        logStr = String.format(Locale.UK,"refByte: sData[23] : 0x%02X : %d", this.refByte, this.refByte);
        logStr = String.format(Locale.UK,"refInt4: sData[24,25,26,27] : 0x%08X : %d", this.refInt4,this.refInt4);



    }

    /**
     * Returns only a label: mode 105 gives "º F" and mode 5 gives "º C". Stored values are not
     * converted here.
     */
    public String getTemperatureUnit() {
        return (mode >= 100) ? "º F" : "º C";
    }

    @Override
    public String toJson() {

        // Every pair except the last ends with ",\n", and no braces are added, which fromJson
        // relies on. Locale.UK forces a '.' decimal separator whatever the device locale. %.1f
        // rounds doubles to one place, so 9.2734 is written as "9.3".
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
        // version, rssi and mode are bytes, so %d prints them signed.
        sb.append(String.format(Locale.UK, fmt, this.version)).append(",\n");

        fmt = "\"bat_pc\":%d";
        sb.append(String.format(Locale.UK, fmt, this.batteryLevel)).append(",\n");

        fmt = "\"logInterval_s\":%d";
        sb.append(String.format(Locale.UK, fmt, this.logInterval)).append(",\n");

        fmt = "\"logCount\":%d";
        sb.append(String.format(Locale.UK, fmt, this.logCount)).append(",\n");

        fmt = "\"mode\":%d";
        sb.append(String.format(Locale.UK, fmt, this.mode)).append(",\n");

        fmt = "\"curT\":%.1f";
        sb.append(String.format(Locale.UK, fmt, this.currTemperature)).append(",\n");

        fmt = "\"curH\":%.1f";
        sb.append(String.format(Locale.UK, fmt, this.currHumidity)).append(",\n");

        fmt = "\"curDP\":%.1f";
        sb.append(String.format(Locale.UK, fmt, this.currDewPoint)).append(",\n");

        fmt = "\"curP\":%.1f";
        sb.append(String.format(Locale.UK, fmt, this.currPressure)).append(",\n");

        fmt = "\"high24T\":%.1f";
        sb.append(String.format(Locale.UK, fmt, this.high24Temperature)).append(",\n");

        fmt = "\"high24H\":%.1f";
        sb.append(String.format(Locale.UK, fmt, this.high24Humidity)).append(",\n");

        fmt = "\"high24DP\":%.1f";
        sb.append(String.format(Locale.UK, fmt, this.high24DewPoint)).append(",\n");

        fmt = "\"high24P\":%.1f";
        sb.append(String.format(Locale.UK, fmt, this.high24Pressure)).append(",\n");

        fmt = "\"low24T\":%.1f";
        sb.append(String.format(Locale.UK, fmt, this.low24Temperature)).append(",\n");

        fmt = "\"low24H\":%.1f";
        sb.append(String.format(Locale.UK, fmt, this.low24Humidity)).append(",\n");

        fmt = "\"low24DP\":%.1f";
        sb.append(String.format(Locale.UK, fmt, this.low24DewPoint)).append(",\n");

        fmt = "\"low24P\":%.1f";
        sb.append(String.format(Locale.UK, fmt, this.low24Pressure)).append(",\n");

        fmt = "\"avg24T\":%.1f";
        sb.append(String.format(Locale.UK, fmt, this.avg24Temperature)).append(",\n");

        fmt = "\"avg24H\":%.1f";
        sb.append(String.format(Locale.UK, fmt, this.avg24Humidity)).append(",\n");

        fmt = "\"avg24DP\":%.1f";
        sb.append(String.format(Locale.UK, fmt, this.avg24DewPoint)).append(",\n");

        fmt = "\"avg24P\":%.1f";
        sb.append(String.format(Locale.UK, fmt, this.avg24Pressure)).append(",\n");

        fmt = "\"refByte\":%d";
        sb.append(String.format(Locale.UK, fmt, this.refByte)).append(",\n");

        // The last pair has no trailing comma, so the text stays valid once fromJson wraps it in
        // braces.
        fmt = "\"refInt4\":%d";
        sb.append(String.format(Locale.UK, fmt, this.refInt4));

        return sb.toString();
    }

    // Magnus approximation of the dew point from temperature and relative humidity (%)
    public double calcDewPoint(double T,double RH) {
        double a = 17.27;
        double b = 237.3;

        // Worked example for T = 20 and RH = 50: 17.27·20/257.3 ≈ 1.342, ln(0.5) ≈ -0.693, so
        // alpha ≈ 0.649 and the result is 237.3·0.649/(17.27−0.649) ≈ 9.3. RH is a percentage, not
        // a fraction. An RH of 0 makes the log negative infinity and the result NaN.
        final double alphaRhT = a * T / (b + T) + Math.log( RH / 100);
        return b * alphaRhT / ( a - alphaRhT);
    }
}
