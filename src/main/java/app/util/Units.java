package app.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats sensor readings for display and logs decoder values.
 */
public class Units
{
    // <editor-fold defaultstate="collapsed" desc="Constants">
    private static final String TAG = "BlueMaestro.Units";
    // </editor-fold>

    /**
     * Formats a reading to one decimal place, e.g. "23.45" gives "23.5". The caller appends the
     * unit. A value that is not a number comes back unchanged.
     */
    public static String formatWithUnit(String value, String unit)
    {
        try
        {
            return String.format(Locale.UK, "%.1f", Double.parseDouble(value));
        }
        catch (Exception ex)
        {
            return value;
        }
    }

    public void log(String text)
    {
        Log.d(TAG, text);
    }

    /**
     * Reads a reference date held as the decimal number yyMMddHHmm, e.g. "2312251830" gives
     * "2023-12-25 18:30". A value in another shape comes back unchanged.
     */
    public String toTimeString(String rawNumber)
    {
        try
        {
            SimpleDateFormat in = new SimpleDateFormat("yyMMddHHmm", Locale.UK);
            in.setLenient(false);
            Date date = in.parse(String.format(Locale.UK, "%010d", Long.parseLong(rawNumber)));
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK).format(date);
        }
        catch (NumberFormatException | ParseException ex)
        {
            return rawNumber;
        }
    }
}
