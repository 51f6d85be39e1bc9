/*
 * Holds the application context in a static field and provides timestamped debug logging and
 * locale handling. onAttach has to run first: it sets appName and appContext, loads the stored
 * clock offset dbDateDiffMs, then applies the preferred locale through setNewLocale. setNewLocale
 * replaces appContext with the context it configures, so later calls read the updated one.
 * getPrefLocale falls back to the configuration locale's parts when nothing is stored, and
 * setNewLocale writes both parts back, which keeps preferences and configuration in step.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torrenia.mobility.trustedlocationaid.R;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class AppContextHolder {
    /**
     * Set by onAttach and replaced by setNewLocale. The locale methods read it, so they depend on
     * onAttach having run.
     */
    public static Context appContext;
    public static long lastLogTime = Calendar.getInstance().getTimeInMillis();
    public static String appName = "Not Set";
    /**
     * Offset in milliseconds added to the local clock when log lines are stamped. onAttach loads
     * it from the string preference dbDateDiffms and uses 0 if the value is missing or cannot be
     * parsed.
     */
    public static long dbDateDiffMs = 0L;

    /**
     * Synchronized so that updating lastLogTime and building the stamp happen for one thread at a
     * time. For example, a clock reading ending in 10:00:00.000 with an offset of 1500 is stamped
     * 10:00:01.500 UTC, and the line is tagged with appName.
     */
    public static synchronized void log( String pString ){
        lastLogTime = Calendar.getInstance().getTimeInMillis();
        String thisLogTimeString = formatDate( new Timestamp( lastLogTime + dbDateDiffMs ).getTime(), "yyyy-MM-dd HH:mm:ss.SSS z" );
        pString = String.format( "[%s] %s", thisLogTimeString, pString );
        Log.d(appName, pString );
    }

    /**
     * Formats epoch milliseconds. Patterns containing .SSSSSS bypass SimpleDateFormat, which would
     * treat that field as zero-padded milliseconds, and use Timestamp.toString in the default
     * zone. All other patterns are formatted in UTC. Any exception is logged and returns an empty
     * string.
     */
    public static String formatDate( long pDate, String pFormat ){
        Timestamp date = new Timestamp( pDate );
        String s2 = "";
        String myName = "LocaleHelper" + ".formatDate( Date pDate, String pFormat, String nullSubst, String tz ): ";
        try {
            if (pFormat.contains(".SSSSSS")) {
                String s = String.valueOf( date.toString() );
                // Timestamp.toString can end with a single fraction digit, such as ...10:00:00.5.
                // Appending six zeros and keeping 26 characters (19 for date and time, the dot,
                // and six digits) gives ...10:00:00.500000.
                s += "000000";
                // pad the fraction to microsecond precision
                s2 = s.substring( 0, 26 );
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat( pFormat );
                sdf.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
                s2 = sdf.format( date );
            }
        } catch ( Exception ex ) {
            log( myName + "Exception=" + ex.getMessage() );
            s2 = "";
        }
        return s2;
    }

    /**
     * Uses the first entry of the locale list from API 24 and the single locale field below that.
     * Returns null if appContext is unset or any step throws.
     */
    public static Locale getConfigLocale( String pCallerLogTag ){
        String myLogTag = String.format( "%s.getConfigLocale(%s): ", "LocaleHelper", pCallerLogTag );
        Context context = appContext;
        Locale config_locale = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config_locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                //noinspection deprecation
                config_locale = context.getResources().getConfiguration().locale;
            }
            log(String.format("%s config_locale = %s-%s", myLogTag, config_locale.getLanguage(), config_locale.getCountry()));
        } catch( Exception ex ){
            ex.printStackTrace();
            log( String.format( "%s Exception: %s", myLogTag, ex.getMessage() ));
        }
        return config_locale;
    }

    /**
     * Builds a locale from pref_language and pref_country, defaulting each one to the
     * configuration locale's part. Script and variant are not kept. Any exception, including a
     * null configuration locale, gives null.
     */
    public static Locale getPrefLocale(String pCallerLogTag){
        String myLogTag = String.format( "%s.getPrefLocale(%s): ", "LocaleHelper", pCallerLogTag );
        Context context = appContext;
        Locale pref_locale = null;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Locale config_locale = getConfigLocale(myLogTag);
            String default_language = config_locale.getLanguage();
            String default_country = config_locale.getCountry();
            String language = prefs.getString("pref_language", default_language);
            String country = prefs.getString("pref_country", default_country);
            pref_locale = new Locale(language, country);
            log(String.format("%s pref_locale = %s-%s", myLogTag, language, country));
        } catch( Exception ex ){
            ex.printStackTrace();
            log( String.format( "%s Exception: %s", myLogTag, ex.getMessage() ));
        }
        return pref_locale;
    }

    /**
     * Logs every Locale field; script and language tag are logged only from API 21, where those
     * methods exist. There is no catch here, so a null from getConfigLocale raises an exception in
     * the caller.
     */
    public static void logConfigLocale( String pCallerLogTag ){
        String myLogTag = String.format( "%s.logConfigLocale(%s): ", "LocaleHelper", pCallerLogTag );
        Locale myLocale = getConfigLocale( myLogTag );
        String localeTitle = "getConfiguration().locale";
        log( String.format( "%s %s getLanguage= = %s", myLogTag, localeTitle, myLocale.getLanguage() ));
        log( String.format( "%s %s getDisplayLanguage == %s", myLogTag, localeTitle, myLocale.getDisplayLanguage() ));
        log( String.format( "%s %s getISO3Language == %s", myLogTag, localeTitle, myLocale.getISO3Language() ));
        log( String.format( "%s %s getCountry == %s", myLogTag, localeTitle, myLocale.getCountry() ));
        log( String.format( "%s %s getDisplayCountry == %s", myLogTag, localeTitle, myLocale.getDisplayCountry() ));
        log( String.format( "%s %s getISO3Country == %s", myLogTag, localeTitle, myLocale.getISO3Country() ));
        log( String.format( "%s %s getDisplayName == %s", myLogTag, localeTitle, myLocale.getDisplayName() ));
        log( String.format( "%s %s getVariant == %s", myLogTag, localeTitle, myLocale.getVariant() ));
        log( String.format( "%s %s getDisplayVariant == %s", myLogTag, localeTitle, myLocale.getDisplayVariant() ));
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
            log( String.format( "%s %s getScript == %s", myLogTag, localeTitle, myLocale.getScript() ));
            log( String.format( "%s %s getDisplayScript == %s", myLogTag, localeTitle, myLocale.getDisplayScript() ));
            log( String.format( "%s %s toLanguageTag == %s", myLogTag, localeTitle, myLocale.toLanguageTag() ));
        }
    }

    /**
     * Stores the context, restores dbDateDiffMs, and then returns setNewLocale's context, which
     * carries the preferred locale's configuration.
     */
    public static Context onAttach(Context context, String pCallerLogTag ) {
        String myLogTag = String.format( "%s.onAttach(%s): ", "LocaleHelper", pCallerLogTag );
        appName = context.getString( R.string.app_name );
        log( String.format( "%s myVersion = %s", myLogTag, "version 1.98 last modified 2018-03-08 08:56" ));
        appContext = context;
        try{
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
            // The current offset is the default, so a missing key parses back to the existing
            // value. A non-numeric stored string reaches the catch and resets the offset to 0.
            String newValue = String.format("%d", dbDateDiffMs );
            String dbDateDiffString = prefs.getString( "dbDateDiffms", newValue );
            dbDateDiffMs = Long.parseLong( dbDateDiffString );
        } catch( Exception ex ){
            dbDateDiffMs = 0;
        }
        log( myLogTag + String.format( "Stored dbDateDiffms = %d", dbDateDiffMs ));
        Locale pref_locale = getPrefLocale( myLogTag );
        return setNewLocale(pref_locale, myLogTag);
    }

    /**
     * Sets the JVM default locale, then the resources. From API 24 a new configuration context is
     * created; below that, the shared Resources are updated in place, with layout direction only
     * from API 17. appContext takes the resulting context even if a later step threw.
     */
    public static Context setNewLocale( Locale pNewLocale, String pCallerLogTag ) {
        String myLogTag = String.format( "%s.setNewLocale(%s): ", "LocaleHelper", pCallerLogTag );
        Context context = appContext;
        try{
            Locale.setDefault(pNewLocale);

            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Configuration c = context.getResources().getConfiguration();
                c.setLocale( pNewLocale );
                c.setLayoutDirection(pNewLocale);
                context = context.createConfigurationContext( c );
            } else {
                Resources res = context.getResources();
                Configuration config = res.getConfiguration();
                //noinspection deprecation
                config.locale = pNewLocale;
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                    config.setLayoutDirection(pNewLocale);
                }
                //noinspection deprecation
                res.updateConfiguration(config, res.getDisplayMetrics() );
            }

            String language = pNewLocale.getLanguage();
            String country = pNewLocale.getCountry();
            log( String.format( "%s new locale = %s-%s", myLogTag, language, country ));

            // Storing these keys is what makes later getPrefLocale and onAttach calls return this
            // locale; commit writes them synchronously.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("pref_language", language);
            editor.putString("pref_country", country);
            editor.commit();
        } catch( Exception ex ){
            ex.printStackTrace();
            log( String.format( "%s Exception: %s", myLogTag, ex.getMessage() ));
        }
        appContext = context;
        return context;
    }

    /**
     * Returns true only when the preferred locale differed from the configuration locale and was
     * reapplied. The new context reaches callers only through appContext. Locale.equals also
     * compares script and variant, so a configuration locale that has them never matches the
     * two-part preferred locale.
     */
    public static boolean setPrefLocale( String pCallerLogTag ) {
        String myLogTag = String.format( "%s.setPrefLocale(%s): ", "LocaleHelper", pCallerLogTag );
        boolean returnVal = false;
        try {
            Locale config_locale = getConfigLocale( myLogTag );
            Locale pref_locale = getPrefLocale( myLogTag );
            log(String.format("%s config_locale = %s-%s", myLogTag, config_locale.getLanguage(), config_locale.getCountry()));
            log(String.format("%s pref_locale = %s-%s", myLogTag, pref_locale.getLanguage(), pref_locale.getCountry()));
            if( ! config_locale.equals( pref_locale )){
                setNewLocale( pref_locale, myLogTag );
                returnVal = true;
                log(String.format("%s locale changed", myLogTag ));
                returnVal = true;
            } else {
                log(String.format("%s config_locale == pref_locale", myLogTag ));
            }
        } catch( Exception ex ){
            ex.printStackTrace();
            log( String.format( "%s Exception: %s", myLogTag, ex.getMessage() ));
        }
        return returnVal;
    }

    /**
     * Only logs the configuration and preferred locales side by side. A null from either lookup is
     * caught and logged.
     */
    public static void showConfigAndPrefLocale( String pCallerLogTag ) {
        String myLogTag = String.format( "%s.showConfigAndPrefLocale(%s): ", "LocaleHelper", pCallerLogTag );
        try {
            Locale config_locale = getConfigLocale(myLogTag);
            Locale pref_locale = getPrefLocale(myLogTag);
            log(String.format("%s config_locale = %s-%s", myLogTag, config_locale.getLanguage(), config_locale.getCountry()));
            log(String.format("%s pref_locale = %s-%s", myLogTag, pref_locale.getLanguage(), pref_locale.getCountry()));
        } catch( Exception ex ){
            ex.printStackTrace();
            log( String.format( "%s Exception: %s", myLogTag, ex.getMessage() ));
        }
    }

}
