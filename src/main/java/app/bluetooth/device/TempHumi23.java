/*
 * Models one temperature and humidity sensor: parseAdvertisement decodes scan bytes into public
 * fields, bindListItem shows them in a list row, and toJson and fromJson convert the same fields
 * to and from key:value text. Manufacturer data supplies battery, log interval, current
 * temperature, humidity, mode and breach count; scan-response data, when long enough, adds highs,
 * lows, 24-hour figures, a class byte and a four-byte reference value. Readings arrive as tenths
 * and are divided by ten, and each dew point is computed by dewPoint rather than received. The
 * fields are shared state, so the list row shows whatever the latest parse or fromJson left in
 * them.
 */
package app.bluetooth.device;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.common.lib.text.TextUtil;
import app.ui.handlers.GroupPage;
import app.util.Units;

import com.torrenia.mobility.trustedlocationaid.R;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class TempHumi23 extends BlueMaestroDevice {
    /**
     * Matches text such as T21.5H40.2D7.3: three signed numbers, each with exactly one decimal
     * digit, captured after the letters T, H and D.
     */
    private static Pattern scannerPattern = Pattern.compile("T(-?[0-9]+\\.[0-9])H(-?[0-9]+\\.[0-9])D(-?[0-9]+\\.[0-9])");

    // common fields
    public int battery;
    /**
     * Read from mData bytes 5 and 6 and written to JSON as logInterval_s; the list row shows it
     * with an " s" suffix.
     */
    public int logInterval;
    /**
     * Copy of the base class logCount, carried through toJson and fromJson under the key logCount.
     */
    public int logCount2;
    public double currentTemperature;
    public double currentHumidity;
    /**
     * Computed by dewPoint from the two fields above, not carried in the advertisement; fromJson
     * overwrites it with the stored value.
     */
    public double currentDewPoint;
    /**
     * Read as an unsigned byte (0 to 255) from mData[16]; it has no JSON key, so fromJson leaves
     * it unchanged.
     */
    public int breachCount;

    // low high fields
    public double highTemperature;
    public double highHumidity;
    public double lowTemperature;
    public double lowHumidity;

    // 24 hr summary fields
    public double high24Temperature;
    public double high24Humidity;
    /**
     * The three 24-hour dew points are derived by dewPoint from their own temperature and humidity
     * pair, not received.
     */
    public double high24DewPoint;
    public double low24Temperature;
    public double low24Humidity;
    public double low24DewPoint;
    public double avg24Temperature;
    public double avg24Humidity;
    public double avg24DewPoint;
    /**
     * Unsigned byte 0 to 255 from sData[23], stored under the JSON key refByte.
     */
    public int classId;
    /**
     * Four bytes sData[24] to sData[27] joined most significant first, stored under the JSON key
     * refInt4.
     */
    public int referenceDate;

    /**
     * Fills the fields from text written by toJson and returns this object. A missing key or wrong
     * type throws inside the try, is caught and printed, and stops the run there: fields assigned
     * before the failing key keep their new values and the rest keep their old ones, so the caller
     * cannot tell a partial load from a full one.
     */
    @Override
    public BlueMaestroDevice fromJson(String jsonStr) {
        String tag = String.format("%s.fromJSON", "BMTempHumi23");

        try {
            JSONObject jsonObject;
            // jsonStr must be non-null: trim on null throws NullPointerException, which the catch
            // below also swallows.
            String json = jsonStr.trim();
            // Text without an opening brace, such as the bare key:value list from toJson, is
            // wrapped in braces so JSONObject can parse it.
            if (!json.startsWith("{")) {
                json = String.format("{\n%s\n}", json);
            }
            jsonObject = new JSONObject(json);
            // Narrowed to byte: values outside -128..127 wrap, so 200 becomes -56.
            rssi = (byte) jsonObject.getInt("rssi");
            address = jsonObject.getString("addr");
            name = jsonObject.getString("name");
            sigId = jsonObject.getInt("sigID");
            version = (byte) jsonObject.getInt("ver");
            battery = jsonObject.getInt("bat_pc");
            logInterval = jsonObject.getInt("logInterval_s");
            logCount2 = jsonObject.getInt("logCount");
            mode = (byte) jsonObject.getInt("mode");
            currentTemperature = jsonObject.getDouble("curT");
            currentHumidity = jsonObject.getDouble("curH");
            currentDewPoint = jsonObject.getDouble("curDP");
            highTemperature = jsonObject.getDouble("highT");
            highHumidity = jsonObject.getDouble("highH");
            lowTemperature = jsonObject.getDouble("lowT");
            lowHumidity = jsonObject.getDouble("lowH");
            high24Temperature = jsonObject.getDouble("high24T");
            high24Humidity = jsonObject.getDouble("high24H");
            high24DewPoint = jsonObject.getDouble("high24DP");
            low24Temperature = jsonObject.getDouble("low24T");
            low24Humidity = jsonObject.getDouble("low24H");
            low24DewPoint = jsonObject.getDouble("low24DP");
            avg24Temperature = jsonObject.getDouble("avg24T");
            avg24Humidity = jsonObject.getDouble("avg24H");
            avg24DewPoint = jsonObject.getDouble("avg24DP");
            // Key names differ from the fields here: refByte feeds classId and refInt4 feeds
            // referenceDate, matching the keys toJson writes.
            classId = jsonObject.getInt("refByte");
            referenceDate = jsonObject.getInt("refInt4");

        } catch (Exception e) {
            e.printStackTrace();
            tag += "Exception: " + e.getMessage();
        }

        return this;
    }

    /**
     * Fills a list row from the current fields after the base class binds its part. Several detail
     * views are hidden but still given text, and the JSON view holds toJson output; temperature,
     * humidity and dew point are made visible. Any exception, such as a view id absent from the
     * layout, is caught and printed, leaving the row partly filled.
     */
    @Override
    public void bindListItem(GroupPage pg, ViewGroup view) {
        super.bindListItem(pg, view);

        String tag = String.format("%s.updateDeviceListItem", "BMTempHumi23");
        try {
            TextView tvBatt = view.findViewById(R.id.tvBatt);
            TextView tvDetailsLeft = view.findViewById(R.id.tvDetailsLeft);
            TextView tvExtrasLeft = view.findViewById(R.id.tvExtrasLeft);
            TextView tvExtrasRight = view.findViewById(R.id.tvExtrasRight);
            TextView tvDeviceType = view.findViewById(R.id.tvDeviceType);
            tvDeviceType.setText("BM_TH_23");
            app.setTopDrawable(tvDeviceType, app.iconSet.deviceTypeIcon);

            TextView tvJSON = view.findViewById(R.id.tvJSON);
            tvJSON.setVisibility(View.GONE);
            tvJSON.setText(toJson());

            TextView tvTemperature = view.findViewById(R.id.tvTemperature);
            TextView tvHumidity = view.findViewById(R.id.tvHumidity);
            TextView tvDewpoint = view.findViewById(R.id.tvDewpoint);
            TextView tvDewpointCalc = view.findViewById(R.id.tvDewpointCalc);
            TextView tvPressure = view.findViewById(R.id.tvPressure);
            tvPressure.setVisibility(View.GONE);

            int battery = this.battery;
            StringBuilder sb = new StringBuilder(256);
            android.graphics.drawable.Drawable dIcon = app.iconSet.defaultIcon;
            // A battery outside 0..100 shows "?" with the default icon; a raw advertisement byte
            // above 127 arrives negative, so it lands here too.
            if (battery < 0 || battery > 100) {
                sb.append("?");
            } else {
                sb.append(battery).append("%");
                final int batteryGreen = 97;
                final int batteryMidGreen = 85;
                final int batteryYellow = 65;
                final int batteryOrange = 35;
                final int batteryRed = 15;
                final int batteryCritical = 2;
                // Each step tests strictly greater than, so a value equal to a threshold falls to
                // the next icon down: 97 and 86 give the high icon, 85 the mid icon, 2 the empty
                // icon.
                if (battery > batteryGreen) {
                    dIcon = app.iconSet.batteryFullIcon;
                } else if (battery > batteryMidGreen) {
                    dIcon = app.iconSet.batteryHighIcon;
                } else if (battery > batteryYellow) {
                    dIcon = app.iconSet.batteryMidIcon;
                } else if (battery > batteryOrange) {
                    dIcon = app.iconSet.batteryLowIcon;
                } else if (battery > batteryRed) {
                    dIcon = app.iconSet.batteryVeryLowIcon;
                } else if (battery > batteryCritical) {
                    dIcon = app.iconSet.batteryCriticalIcon;
                } else {
                    dIcon = app.iconSet.batteryEmptyIcon;
                }

            }
            tvBatt.setText(sb.toString());
            app.setLeftDrawable(tvBatt, dIcon);

            sb = new StringBuilder(256);

            sb.append("Battery : ");
            if (battery < 0 || battery > 100) {
                sb.append("?");
            } else {
                sb.append(battery).append("%");
            }

            // mode % 100 strips a leading hundred, so 5 and 105 both select the " Airplane" label;
            // Java's remainder keeps the sign, so -95 stays -95 and does not match.
            boolean isFahrenheit = (mode % 100) == 5;

            sb.append("\nMode : ").append(mode).append(isFahrenheit ? " Airplane" : " Normal");

            sb.append("\nClassID : ").append(classId);
            sb.append("\nRefInt4 : ").append(referenceDate);

            tvDetailsLeft.setVisibility(View.GONE);
            tvDetailsLeft.setText(sb.toString());

            sb = new StringBuilder(256);
            sb.append("Breach count : ").append(breachCount).append("\n");
            sb.append("Log count : ").append(logCount2).append("\n");
            sb.append("Log interval : ").append(logInterval).append(" s");

            tvExtrasLeft.setVisibility(View.GONE);
            tvExtrasLeft.setText(sb.toString());


            tvExtrasRight.setVisibility(View.GONE);
            tvExtrasRight.setText("");

            // The unit is passed to formatWithUnit and is also appended after its result by the
            // outer format.
            tvTemperature.setVisibility(View.VISIBLE);
            // always false: the value is shown unconverted
            tvTemperature.setText(String.format("%s%s", Units.formatWithUnit(
                String.valueOf(
                "º C".matches("º F") ? ((currentTemperature * 1.8) + 32) : currentTemperature), this.getTemperatureUnit()), this.getTemperatureUnit()));

            tvHumidity.setVisibility(View.VISIBLE);
            // %s prints the double as is, so 45.0 shows as "45.0%" with no rounding.
            tvHumidity.setText(String.format("%s%s", currentHumidity, "%"));

            tvDewpoint.setVisibility(View.VISIBLE);
            tvDewpoint.setText(String.format("%s%s", Units.formatWithUnit(String.valueOf("º C".matches("º F")
                ? ((this.currentDewPoint * 1.8) + 32) : this.currentDewPoint), this.getTemperatureUnit()), this.getTemperatureUnit()));

            tvDewpointCalc.setVisibility(View.GONE);
            tvPressure.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
            tag += "Exception: " + e.getMessage();
        }

    }

    /**
     * Decodes one scan result. The base parse runs first, and the copy of logCount below relies on
     * it. Manufacturer data shorter than 17 bytes stops the method before any field here changes;
     * scan-response data shorter than 28 bytes stops it after the current readings are set,
     * leaving highs, lows and 24-hour fields from the previous call or fromJson.
     */
    @Override
    public void parseAdvertisement(long scanStartedTimeStamp, int rssi, String address, byte[] mData, byte[] sData) {
        super.parseAdvertisement(scanStartedTimeStamp, rssi, address, mData, sData);
        String.format("%s.updateWithData", "BMTempHumi23");

        // mData must cover indices 0 through 16, the highest read below being the breach count at
        // 16.
        if (mData == null || mData.length < 17) {
            return;
        }

        int idx = 4;
        // Byte-to-int widening keeps the sign: 0x64 gives 100, but 0xC8 gives -56.
        battery = mData[idx++];
        // Java evaluates arguments left to right, so the first argument is mData[5] and the second
        // mData[6].
        logInterval = toSignedShort(mData[idx++], mData[idx++]);
        DeviceRegistry.INSTANCE.findView(this.address);


        // Bytes 7 and 8 hold the log count, read by the base parse.
        logCount2 = logCount;
        // idx was 7 here; jumping to 9 passes over bytes 7 and 8.
        idx = 9;
        double t = toSignedShort(mData[idx++], mData[idx++]);
        // Stored as tenths: a raw value of 235 becomes 23.5, and -52 becomes -5.2.
        currentTemperature = t / 10.0d;

        // idx is 11 here, so humidity comes from bytes 11 and 12.
        double h = toSignedShort(mData[idx++], mData[idx++]);
        currentHumidity = h / 10d;

        // Derived from the two readings just set, so it must follow them.
        currentDewPoint = dewPoint(currentTemperature, currentHumidity);
        // Bytes 13 and 14 are passed over; mode is byte 15.
        idx = 15;
        mode = mData[idx++];
        // Masked with 0xFF so 0xC8 reads as 200, unlike battery, which keeps the sign.
        breachCount = mData[idx] & 0xFF;

        String s = "FF mData[0] : 0x%02X";
        String.format(Locale.UK, s, mData[0]);
        s = "BMSigID: mData[1,2] : 0x%02X%02x";
        String.format(Locale.UK, s, mData[1], mData[2]);
        s = "version: mData[3] : 0x%02X : %d";
        String.format(Locale.UK, s, mData[3], mData[3]);
        s = "battery: mData[4] : 0x%02X : %d";
        String.format(Locale.UK, s, battery, battery);
        s = "loggingInterval : mData[5,6] : %d";
        String.format(Locale.UK, s, logInterval);
        s = "logCount : mData[7,8] : %d";
        String.format(Locale.UK, s, logCount2);
        s = "currTemperature : mData[9,10] : %.1f";
        String.format(Locale.UK, s, currentTemperature);
        s = "currHumidity : mData[13,14] : %.1f";
        String.format(Locale.UK, s, currentHumidity);
        s = "currDewPoint : mData[11,12] : %.1f";
        String.format(Locale.UK, s, currentDewPoint);
        s = "mode: mData[15] : 0x%02X : %d";
        String.format(Locale.UK, s, mode, mode);
        s = "numBreach: mData[16] : 0x%02X : %d";
        String.format(Locale.UK, s, breachCount, breachCount);


        // sData must cover indices 0 through 27: ten two-byte readings from index 3, the class
        // byte at 23 and four reference bytes at 24 to 27.
        if (sData == null || sData.length < 28) {
            return;
        }

        idx = 3;
        double  h1 = toSignedShort(sData[idx++], sData[idx++]);
        // Each pair holds tenths, like the current readings.
        highTemperature = h1 / 10d;

        h1 = toSignedShort(sData[idx++], sData[idx++]);
        highHumidity = h1 / 10d;

        h1 = toSignedShort(sData[idx++], sData[idx++]);
        lowTemperature = h1 / 10d;

        h1 = toSignedShort(sData[idx++], sData[idx++]);
        lowHumidity = h1 / 10d;

        h1 = toSignedShort(sData[idx++], sData[idx++]);
        high24Temperature = h1 / 10d;

        h1 = toSignedShort(sData[idx++], sData[idx++]);
        high24Humidity = h1 / 10d;
        // Each 24-hour dew point pairs the temperature and humidity read just before it, so
        // high24DewPoint uses high24Temperature and high24Humidity, not the overall highs.
        high24DewPoint = dewPoint(high24Temperature, high24Humidity);

        h1 = toSignedShort(sData[idx++], sData[idx++]);
        low24Temperature = h1 / 10d;

        h1 = toSignedShort(sData[idx++], sData[idx++]);
        low24Humidity = h1 / 10d;
        low24DewPoint = dewPoint(low24Temperature, low24Humidity);

        h1 = toSignedShort(sData[idx++], sData[idx++]);
        avg24Temperature = h1 / 10d;

        h1 = toSignedShort(sData[idx++], sData[idx++]);
        avg24Humidity = h1 / 10d;
        avg24DewPoint = dewPoint(avg24Temperature, avg24Humidity);

        // idx is 23 here after ten pairs starting at index 3.
        classId = toUnsignedByte(sData[idx++]);
        int refDateInt = 0;
        // Most significant byte first: 0x00 0x01 0x02 0x03 gives 66051. The & 0xFF on each byte
        // stops a negative byte from sign-extending over the higher bits, and a first byte of 0x80
        // or more makes the int negative.
        refDateInt = (((sData[idx++] & 0xFF) << 24) | ((sData[idx++] & 0xFF) << 16) |
                ((sData[idx++] & 0xFF) << 8) | (sData[idx++] & 0xFF));
        referenceDate = refDateInt;
        String timeString = String.valueOf(refDateInt);
        timeString = new Units().toTimeString(timeString);

        s = "FF sData[0] : 0x%02X";
        String.format(Locale.UK, s, sData[0]);
        s = "BMSigID: sData[1,2] : 0x%02X%02x";
        String.format(Locale.UK, s, sData[1], sData[2]);
        s = "highTemperature : sData[3,4] : %.1f";
        String.format(Locale.UK, s, highTemperature);
        s = "highHumidity : sData[5,6] : %.1f";
        String.format(Locale.UK, s, highHumidity);
        s = "lowTemperature : sData[7,8] : %.1f";
        String.format(Locale.UK, s, lowTemperature);
        s = "lowHumidity : sData[9,10] : %.1f";
        String.format(Locale.UK, s, lowHumidity);
        s = "high24Temperature : sData[11,12] : %.1f";
        String.format(Locale.UK, s, high24Temperature);
        s = "high24Humidity : sData[13,14] : %.1f";
        String.format(Locale.UK, s, high24Humidity);
        s = "high24DewPoint : %.1f";
        String.format(Locale.UK, s, high24DewPoint);
        s = "low24Temperature : sData[15,16] : %.1f";
        String.format(Locale.UK, s, low24Temperature);
        s = "low24Humidity : sData[17,18] : %.1f";
        String.format(Locale.UK, s, low24Humidity);
        s = "low24DewPoint : %.1f";
        String.format(Locale.UK, s, low24DewPoint);
        s = "avg24Temperature : sData[19,20] : %.1f";
        String.format(Locale.UK, s, avg24Temperature);
        s = "avg24Humidity : sData[21,22] : %.1f";
        String.format(Locale.UK, s, avg24Humidity);
        s = "avg24DewPoint : %.1f";
        String.format(Locale.UK, s, avg24DewPoint);
        s = "classIDNumber: sData[23] : 0x%02X : %d";
        String.format(Locale.UK, s, classId, classId);
        s = "referenceDateRawNumber: sData[24,25,26,27] : 0x%08X : %d";
        String.format(Locale.UK, s, referenceDate, referenceDate);


    }

    /**
     * Fahrenheit when mode is 100 or more: mode 105 gives "º F" and mode 5 gives "º C";
     * bindListItem's mode % 100 check reads the remaining part.
     */
    public String getTemperatureUnit() {
        return (mode >= 100) ? "º F" : "º C";
    }

    /**
     * Writes every field fromJson reads, under the same keys; no code here adds braces, and
     * fromJson adds them when absent. Locale.UK keeps the decimal point a dot so JSONObject can
     * parse the numbers, and %.1f rounds each reading to one decimal, so a computed dew point of
     * 9.268 is written as 9.3. breachCount is not written.
     */
    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder(1000);

        String s = "\"rssi\":%d";
        TextUtil.appendFormatted(Locale.UK, s, new Object[]{rssi}, sb, ",\n");

        s = "\"addr\":\"%s\"";
        TextUtil.appendFormatted(Locale.UK, s, new Object[]{address}, sb, ",\n");

        s = "\"name\":\"%s\"";
        TextUtil.appendFormatted(Locale.UK, s, new Object[]{name}, sb, ",\n");

        s = "\"sigID\":%d";
        TextUtil.appendFormatted(Locale.UK, s, new Object[]{sigId}, sb, ",\n");

        s = "\"ver\":%d";
        TextUtil.appendFormatted(Locale.UK, s, new Object[]{version}, sb, ",\n");

        s = "\"bat_pc\":%d";
        TextUtil.appendFormatted(Locale.UK, s, new Object[]{battery}, sb, ",\n");

        s = "\"logInterval_s\":%d";
        TextUtil.appendFormatted(Locale.UK, s, new Object[]{logInterval}, sb, ",\n");

        s = "\"logCount\":%d";
        TextUtil.appendFormatted(Locale.UK, s, new Object[]{logCount2}, sb, ",\n");

        s = "\"mode\":%d";
        TextUtil.appendFormatted(Locale.UK, s, new Object[]{mode}, sb, ",\n");

        s = "\"curT\":%.1f";
        TextUtil.appendFormatted(Locale.UK, s, new Object[]{currentTemperature}, sb, ",\n");

        s = "\"curH\":%.1f";
        TextUtil.appendFormatted(Locale.UK, s, new Object[]{currentHumidity}, sb, ",\n");

        s = "\"curDP\":%.1f";
        TextUtil.appendFormatted(Locale.UK, s, new Object[]{currentDewPoint}, sb, ",\n");

        s = "\"highT\":%.1f";
        TextUtil.appendFormatted(Locale.UK, s, new Object[]{highTemperature}, sb, ",\n");

        s = "\"highH\":%.1f";
        TextUtil.appendFormatted(Locale.UK, s, new Object[]{highHumidity}, sb, ",\n");

        s = "\"lowT\":%.1f";
        TextUtil.appendFormatted(Locale.UK, s, new Object[]{lowTemperature}, sb, ",\n");

        s = "\"lowH\":%.1f";
        TextUtil.appendFormatted(Locale.UK, s, new Object[]{lowHumidity}, sb, ",\n");

        s = "\"high24T\":%.1f";
        TextUtil.appendFormatted(Locale.UK, s, new Object[]{high24Temperature}, sb, ",\n");

        s = "\"high24H\":%.1f";
        TextUtil.appendFormatted(Locale.UK, s, new Object[]{high24Humidity}, sb, ",\n");

        s = "\"high24DP\":%.1f";
        TextUtil.appendFormatted(Locale.UK, s, new Object[]{high24DewPoint}, sb, ",\n");

        s = "\"low24T\":%.1f";
        TextUtil.appendFormatted(Locale.UK, s, new Object[]{low24Temperature}, sb, ",\n");

        s = "\"low24H\":%.1f";
        TextUtil.appendFormatted(Locale.UK, s, new Object[]{low24Humidity}, sb, ",\n");

        s = "\"low24DP\":%.1f";
        TextUtil.appendFormatted(Locale.UK, s, new Object[]{low24DewPoint}, sb, ",\n");

        s = "\"avg24T\":%.1f";
        TextUtil.appendFormatted(Locale.UK, s, new Object[]{avg24Temperature}, sb, ",\n");

        s = "\"avg24H\":%.1f";
        TextUtil.appendFormatted(Locale.UK, s, new Object[]{avg24Humidity}, sb, ",\n");

        s = "\"avg24DP\":%.1f";
        TextUtil.appendFormatted(Locale.UK, s, new Object[]{avg24DewPoint}, sb, ",\n");

        s = "\"refByte\":%d";
        TextUtil.appendFormatted(Locale.UK, s, new Object[]{classId}, sb, ",\n");

        s = "\"refInt4\":%d";
        // The last entry is appended directly, without the separator given to the entries before
        // it.
        sb.append(String.format(Locale.UK, s, referenceDate));

        return sb.toString();
    }

    /**
     * Magnus approximation with a = 17.27 and b = 237.3, temperature in degrees Celsius and
     * humidity in percent. Example: 20 and 50 give g = 1.3424 - 0.6931 = 0.6493 and a dew point of
     * about 9.27. Humidity of 0 makes log return negative infinity and the result NaN; negative
     * humidity also gives NaN.
     */
    public double dewPoint(double temperature, double humidity) {
        double a = 17.27;
        double b = 237.3; // °C
        // Magnus formula
        double g = a * temperature / (b + temperature) + Math.log(humidity / 100);
        return b * g / (a - g);
    }
}
