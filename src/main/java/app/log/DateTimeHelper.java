/*
 * Formats, parses and measures times for the app, adding a stored clock offset (dateDiffMs) to the
 * current-time values it hands out. nowAdjusted, nowAdjustedPlus and nowUtcTimestamp add that
 * offset to device time and record the raw reading in lastCalendarMs. The relative formatters
 * measure against those readings, pick a pattern or unit, and then pass to formatDate2, which does
 * the SimpleDateFormat work. updateDateDiff changes the offset and saves it in the ActionLog
 * preferences, where the constructor reads it back. Most failures are logged and turned into
 * default values rather than thrown.
 */
package app.log;

import android.content.SharedPreferences;
import android.util.Log;

import app.data.table.Base64Codec;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeHelper {

  /**
   * Set from the constructor argument; updateDateDiff and decrypt log and write preferences
   * through it.
   */
  public ActionLog log=null;
  public String logTag="Not Set";
  /**
   * Points back to this object once the constructor runs; formatWeekOrDate calls through it.
   */
  public DateTimeHelper instance;
  
  
  /**
   * Uses pRecentFormat when ms is within one day, either side, of the offset-corrected current
   * time, and pOldFormat otherwise, in the default time zone. For example, a value 23 h old gets
   * "HH:mm" from formatRecentShort, and one 25 h old gets "MMM dd".
   */
  public String formatRecent(Long ms, String pDefault, String pRecentFormat, String pOldFormat ) {
    String result=pDefault;
    if (ms==null) {
      return pDefault;
    }
    
    Long now=nowUtcMillis();
    if (now != null) {
      long diff=Math.abs(now-ms);
      String sFormat=(diff>(dayToMs(1)) ? pOldFormat : pRecentFormat);
      result=formatMillisTz(ms, sFormat, "", null);
    }     
    return result;
  }
  
  /**
   * Makes the same choice as formatRecent for a Timestamp, measured against nowAdjusted; a gap of
   * exactly 24 h still counts as recent because the test is strictly greater.
   */
  public String formatRecentAt(Timestamp ts, String pDefault, String pRecentFormat, String pOldFormat ) {
    String result=pDefault;
    if (ts==null) {
      return pDefault;
    }
    
    final Timestamp now=nowAdjusted();
    final long diffMs=Math.abs(now.getTime()-ts.getTime());
    final String sFormat=(diffMs>dayToMs(1) ? pOldFormat : pRecentFormat);
    result=formatDate2(ts, sFormat, "", null);
    return result;
  }

  /**
   * Returns a pattern, not formatted text: "HH:mm EEE" when millis is less than seven days from
   * now in either direction, otherwise "dd MMM yyyy"; null gives "".
   */
  public String formatWeekOrDate(Long millis) {
    if (millis==null) {
      return "";
    }
    
    long diff=Math.abs(instance.millisSince(millis));
    
    String sPattern="dd MMM yyyy";
    sPattern=(diff<instance.dayToMs(7) ? "HH:mm EEE" : sPattern );

    return sPattern;
  }

  
  /**
   * Replaces the offset only when it moves by 5000 ms or more. For example, 3000 to 9000 is a 6000
   * ms change and is saved, while 3000 to 7000 is ignored and still returns true. Returns false
   * only if logging or saving threw.
   */
  public boolean updateDateDiff(long newDiff) {
    boolean result=true;
    
    final String tag=utilClass + ".set_dbDateDiffms: ";
    
    long difference=newDiff-dateDiffMs;
    long now=Calendar.getInstance().getTimeInMillis();

    // Resets nextCheckMs to device time once more than a day has passed since it was last set; it
    // starts at 0, so the first call always sets it.
    if (now > nextCheckMs+dayToMs(1)) {
      nextCheckMs=now;
    }
    
    /*
     * Do nothing if difference is negligible
     */
    if (Math.abs(difference)<5000) {
      return true;
    }

    try {
      log.logMessage(tag, String.format(log.locale, "Changing dbDateDiffms from %d to %d diff = %d", dateDiffMs, newDiff, difference), null, null);
      
      // The field changes before the commit, so a failed save still leaves the new offset in
      // memory for this run.
      dateDiffMs=newDiff;
      SharedPreferences.Editor editor=log.prefs.edit();
      // Saved as a decimal string because the constructor reads it back with getString and
      // Long.parseLong.
      editor.putString("dbDateDiffms", String.format(log.locale, "%d", dateDiffMs));
      editor.commit();
      
    } catch (Exception e) {
      result=false;
      log.logException(tag, e, null);
    }

    return result;
  }
    
  /**
   * Device time of the last reset in updateDateDiff; only that method uses it here.
   */
  public long nextCheckMs=0; 
  /**
   * Milliseconds added to device time for every adjusted current time; loaded in the constructor
   * and changed by updateDateDiff.
   */
  public long dateDiffMs=0;   
  /**
   * Raw device time, without the offset, of the latest nowAdjusted, nowAdjustedPlus or
   * nowUtcTimestamp call; starts at construction time.
   */
  public long lastCalendarMs=Calendar.getInstance().getTimeInMillis();
  
  

    
    
  /**
   * Release labels in platform order, with an empty entry at index 0.
   */
  public final String[] androidVersions = {
      ""
      ,"1.0"
      ,"1.1"
      ,"Cupcake 1.5"
      ,"Donut 1.6"
      ,"Eclair 2.0"
      ,"Eclair 2.0.1"
      ,"Eclair 2.1"
      ,"Froyo 2.2.x"
      ,"Gingerbread 2.3 - 2.3.2"
      ,"Gingerbread 2.3.3 - 2.3.7"
      ,"Honeycomb 3.0"
      ,"Honeycomb 3.1"
      ,"Honeycomb 3.2.x"
      ,"Ice Cream Sandwich 4.0.1 - 4.0.2"
      ,"Ice Cream Sandwich 4.0.3 - 4.0.4"
      ,"Jelly Bean 4.1.x"
      ,"Jelly Bean 4.2.x"
      ,"Jelly Bean 4.3.x"
      ,"KitKat 4.4 - 4.4.4"
      ,"KitKat Watch 4.4.x"
      ,"Lollipop 5.0"
      ,"Lollipop 5.1"
      ,"Marshmallow 6.0"
      ,"Nougat 7.0"
      ,"Nougat 7.1"
      ,"Oreo 8.0.0"
      ,"Oreo 8.1.0"
      ,"Pie 9"
      ,"Q 10"
      ,"R 11"
      ,"S 12"
      ,"T 13"
  };

  /**
   * Prefix for the log tags built by the methods here.
   */
  public static final String utilClass="util";

  /**
   * Abbr labels feed the compact formatters; the singular and plural Name labels feed
   * formatApproxDuration and formatTwoUnits.
   */
  public String dayAbbr="d";
  public String dayName="day";
  public String daysName="days";
  public String hourAbbr="h";
  public String hourName="hr";
  public String hoursName="hrs";

  public String minuteAbbr="m";
  public String minuteName="min";
  public String minutesName="mins";
  
  public String secondAbbr="s";
  public String secondName="sec";
  public String secondsName="secs";
  public String msAbbr="ms";

  /**
   * Parsed in the default time zone, so epoch1970 equals 0 ms only where that zone is UTC. Field
   * initialisers run before the constructor body, so a parse error here is logged under the
   * default logTag.
   */
  public final Timestamp epoch1970=parseDate2("1970-01-01 00:00:00", "yyyy-MM-dd HH:mm:ss");
  public final Timestamp epoch1980=parseDate2("1980-01-06 00:00:00", "yyyy-MM-dd HH:mm:ss");

  /**
   * pLog must be non-null, since its logTag, prefs and locale are read at once.
   */
  public DateTimeHelper(ActionLog pLog) {
    @SuppressWarnings("unused")
    long ms=epoch1980.getTime();
    ms=epoch1970.getTime();

    String tag=String.format("%s.util(pLTA): ", utilClass);
    
    log=pLog;
    logTag=log.logTag;
    instance=this;
    
    try {
      // A missing key falls back to the current value 0; a malformed stored string throws and is
      // also treated as 0.
      dateDiffMs=Long.parseLong(pLog.prefs.getString("dbDateDiffms", String.format(pLog.locale, "%d", dateDiffMs)));

    } catch (Exception e) {
      // Leave dateDiffMs=0;
      instance.dateDiffMs=0;
    }
    
    log(tag.concat(String.format(log.locale, "Stored dbDateDiffms = %d", dateDiffMs)));
  }
  
  /**
   * Formats in UTC, so the text does not shift with the device time zone, unlike the default-zone
   * formatters.
   */
  public String formatUtc(long millis, String pFormat) {
    return formatDate2(new Timestamp(millis), pFormat, "", "UTC" );
  }

  public String formatIsoUtc(Timestamp ts) {
    return formatDate2(ts, "yyyy-MM-dd HH:mm:ss", "", "UTC" );
  }

  public String formatUtcWith(Timestamp ts, String pFormat) {
    return formatDate2(ts, pFormat, "", "UTC" );
  }
  
  /**
   * Chooses detail by distance from pOld rather than from now: over seven days gives "EEE dd MMM",
   * over one day gives "HH:mm EEE", and otherwise "HH:mm". Either argument being null returns
   * pDefault.
   */
  public String formatAdaptive(Long ms, Long pOld, String pDefault) {
    String result=pDefault;
    String sFormat="HH:mm";
    
    if (ms==null) {
      return result;
    }
    
    if (pOld == null) {
      return result;
    }
    
    if (Math.abs(pOld-ms)>dayToMs(7)) {
      return formatMillisTz(ms, "EEE dd MMM", "", null);
    
    } else if (Math.abs(pOld-ms)>dayToMs(1)) {
      sFormat="HH:mm EEE";
    }
    
    return formatMillisTz(ms, sFormat, "", null);
  }
  
  public String formatRecentShort(Long ms, String pDefault ) {
    return formatRecent(ms, pDefault, "HH:mm","MMM dd");
  }

  public String formatRecentTimestampShort(Timestamp ts, String pDefault ) {
    return formatRecentAt(ts, pDefault, "HH:mm","MMM dd");
  }

  
  public String formatRecentSlash(Timestamp ts, String pDefault ) {
    return formatRecentAt(ts, pDefault, "HH:mm","MM/dd");
  }
  

  /**
   * Epoch milliseconds do not depend on a Calendar's zone, so this matches nowAdjusted().getTime()
   * at the same instant; it also updates lastCalendarMs.
   */
  public long nowUtcMillis() {
    return (nowUtcTimestamp()).getTime();
  }
  

  /**
   * Null passes through, and a negative pLen leaves the string whole.
   */
  public String truncate(String pString, int pLen) {
    String result=pString;
    if (result != null && pLen >= 0 && result.length()>pLen) {
      result=result.substring(0, pLen);
    }
    return result;
  }

  /**
   * The arithmetic is in long because pDays is long, so 30 days (2,592,000,000 ms) does not
   * overflow int.
   */
  public long dayToMs(long pDays) {
    return pDays * 24 * 3600 * 1000;
  }


  public long hoursToMs(long hours) {
    return hours * 3600 * 1000;
  }
  

  public long minutesToMs(long minutes) {
    return minutes * 60 * 1000;
  }
  
  /**
   * Reads in the default time zone; text that does not match pFormat is logged and returns null.
   */
  public Timestamp parseDate2( String sDate, String pFormat ) {
    Timestamp result=null;

    String tag=utilClass + ".parseDate( String sDate, String pFormat ): ";
    try {
      SimpleDateFormat sdf=new SimpleDateFormat(pFormat);
      Date inDate=sdf.parse(sDate);
      if (inDate != null) {
        result=new Timestamp( inDate.getTime() );
      }
      
    } catch (Exception e) {
      log(String.format(EXCEPTION_FORMAT, tag, e.getMessage()));
    }
    return result;
  }
  
  
  /**
   * pTimeZone is not used; the text is always read as UTC.
   */
  public Timestamp parseDateUtc(String pDateString, String pFormat, String pTimeZone) {
    Timestamp result=null;
    
    String tag=utilClass + ".parseDateUTC( String sDate, String pFormat ): ";
    try {
      SimpleDateFormat sdf=new SimpleDateFormat(pFormat);
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      Date inDate=sdf.parse(pDateString);
      if (inDate != null) {
        result=new Timestamp( inDate.getTime() );
      }
    } catch (Exception e) {
      e.printStackTrace();
      log( tag + "Exception=" + e.getMessage() );
    }
    return result;
  }

  static final public String EXCEPTION_FORMAT="%sException=%s";
  
  /**
   * Trims first; null, blank or unparsable input returns null.
   */
  public Double parseDouble(String pString) {
    Double result=null;
    try {
      pString=pString.trim();
      if (pString.length()>0) {
        result=Double.parseDouble(pString);
      }
    } catch (Exception e) {
    }
    return result;
  }
  
  
  /**
   * An interruption ends the wait early and is only printed, so the caller gets no signal.
   */
  public void sleep(int pMillis) {
    try {
      java.lang.Thread.sleep(pMillis);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Base64-decodes s, transforms each byte as described below, and reads the result as UTF-8; any
   * failure is logged and returns null.
   */
  public String decrypt(String s) {
    String tag=utilClass + ".DecryptString: ";
    String temp=null;

    try {
      byte[] encoded=Base64Codec.decode(s);

      for (int i=0; i<encoded.length; i++) {
        byte b=encoded[i];
        // swap the two nibbles, then invert all bits
        encoded[i]=(byte) ~(byte)( ((b & 0xF) << 4 & 0xF0) | ((b & 0xF0) >> 4 & 0xF) );
      }
      
      temp=new String(encoded, "UTF-8");
    } catch (Exception e) {
      log.logException(tag, e, null);
    }
    
    return temp;
  }

  /**
   * Shows the time from ms to now in all five units; null gives "".
   */
  public String formatElapsed(Long ms)  {
    Long now=nowUtcMillis();
    return ( ms==null ? "" : formatFullDuration(now-ms) );
  }
  
  /**
   * Shows two adjacent units of the absolute gap, or minutes alone; for example, 90,061,000 ms
   * gives "1d 1h". pTo is unboxed, so it must be non-null.
   */
  public String formatInterval(Long pFrom, Long pTo) {
    String result="";
    long ms=0;
    
    if (pFrom==null) {
      return result;
    }
    
    Long diff=pTo-pFrom;
    
    if (diff != null) {
      ms=Math.abs(diff);
      long d=(ms / 3600000) / 24;
      long h=(ms / 3600000) % 24;
      long m=(ms / (60*1000) ) % 60;
      
      result=(d>0 ? String.format("%d%s %d%s", d, dayAbbr, h, hourAbbr) : h>0 ? String.format("%d%s %d%s", h, hourAbbr, m, minuteAbbr) : String.format("%d%s", m, minuteAbbr) );
    }     
    return result;
  }

  /**
   * Built from lastCalendarMs, so it has no offset and reflects the last current-time call, not
   * the present moment.
   */
  public Timestamp lastUpdateTimestamp() {
    return (new Timestamp(lastCalendarMs));
  }

  /**
   * Records raw device time before adding the offset; nowAdjustedPlus does the same and then adds
   * its extra offset, so -60000 gives one minute earlier.
   */
  public Timestamp nowAdjusted() {
    lastCalendarMs=Calendar.getInstance().getTimeInMillis();
    return new Timestamp(lastCalendarMs+dateDiffMs);
  }

  
  public Timestamp nowAdjustedPlus(long offset) {
    lastCalendarMs=Calendar.getInstance().getTimeInMillis();
    return new Timestamp(lastCalendarMs+dateDiffMs+offset);
  }

  public Timestamp nowUtcTimestamp() {
    lastCalendarMs=Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
    return new Timestamp(lastCalendarMs+dateDiffMs); 
  }

  /**
   * Prefixes each message with the offset-corrected time in UTC to the millisecond plus the zone
   * name. It is synchronized, as is logPair, so calls from different threads run one at a time.
   */
  synchronized public void log(String s) {
    Log.d(logTag,
      String.format("[%s] %s",
          formatUtc(nowAdjusted().getTime(), "yyyy-MM-dd HH:mm:ss.SSS z"),
          s
        )
    );
  }
  

  @Override
  public void finalize() {
    String tag=utilClass + ".finalize: ";
  }

  /**
   * category is joined to s with no separator.
   */
  synchronized public void logPair(String category, String s) {
    log(category.concat(s));
  }

  
  /**
   * A null start returns the full epoch milliseconds of now, not 0.
   */
  public long millisSince(Long has_interval_started_at) {
    long now=nowUtcMillis();
    
    if (has_interval_started_at==null) {
      return now;
    } else {
      return now - has_interval_started_at;
    }
  }

  /**
   * Splits a signed duration into all five units; for example, 3,723,004 ms gives "0d 1h 2m 3s
   * 4ms". Negative input yields negative fields because Java division truncates toward zero.
   */
  public String formatFullDuration(Long ms) {
    String result="";
    if (ms==null) {
      return result;
    }
    
    long d=(ms / 3600000) / 24;
    long h=(ms / 3600000) % 24;
    long m=(ms / (60*1000) ) % 60;
    long s=(ms / 1000) % 60;
    long x=ms % 1000;
    
    result=String.format("%d%s %d%s %d%s %d%s %d%s", d, dayAbbr, h, hourAbbr, m, minuteAbbr, s, secondAbbr, x, msAbbr);
    return result;
}

  /**
   * Reports only the largest nonzero unit of the absolute value, singular when it is 1. For
   * example, 7,200,000 ms gives "2 hrs", and anything under a second gives "< 1 sec".
   */
  public String formatApproxDuration(Long duration) {
    String result="";
    if (duration==null) {
      return result;
    }
    
    long ms=Math.abs(duration);
    
    long days=(ms / 3600000) / 24;
    if (days>0) {
      return String.format("%d %s", days, (days==1 ? dayName : daysName));
    }
    
    long h=(ms / 3600000) % 24;
    
    if (h>0) {
      return String.format("%d %s", h, (h==1 ? hourName : hoursName));
    }
    
    long m=(ms / (60*1000) ) % 60;
    if (m>0) {
      return String.format("%d %s", m, (m==1 ? minuteName : minutesName));
    }
    
    long s=(ms / 1000) % 60;
    if (s>0) {
      return String.format("%d %s", s, (s==1 ? secondName : secondsName));
    }
    
    return String.format("< 1 %s", secondName);
  }

  /**
   * Shows days and hours, or hours and minutes, or minutes alone, of the absolute value; for
   * example, 93,600,000 ms gives "1 day 2 hrs".
   */
  public String formatTwoUnits(Long pDuration) {
    String result="";
    if (pDuration==null) {
      return result;
    }
    
    Long ms=Math.abs(pDuration);
    
    long days=(ms / 3600000) / 24;
    long h=(ms / 3600000) % 24;
    long m=(ms / (60*1000) ) % 60;
    
    if (days>0) {
      result=String.format("%d %s %d %s", days, (days==1 ? dayName : daysName), h, (h==1 ? hourName : hoursName));
    
    } else if (h>0) {
      result=String.format("%d %s %d %s", h, (h==1 ? hourName : hoursName), m, (m==1 ? minuteName : minutesName));
    
    } else {
      result=String.format("%d %s", m, (m==1 ? minuteName : minutesName));
    }
    
    return result;
  }

  /**
   * Keeps the sign, because Math.abs is used only in the tests; for example, -7,200,000 ms gives
   * "-2h".
   */
  public String formatSingleUnit(Long pInterval) {
    String result="";
    
    if (pInterval==null) {
      return result;
    }
    
    long days=(pInterval / 3600000) / 24;
    if (Math.abs(days)>0) {
      return String.format("%d%s", days, dayAbbr);
    }
    
    long h=(pInterval / 3600000) % 24;
    if (Math.abs(h)>0) {
      return String.format("%d%s", h, hourAbbr);
    }  
    
    long m=(pInterval / (60*1000) ) % 60;
    if (Math.abs(m)>0) {
      return String.format("%d%s", m, minuteAbbr);
    }

    
    long s=(pInterval / 1000) % 60;
    if (Math.abs(s)>0) {
      return String.format("%d%s", s, secondAbbr);
    }

    return String.format("<1%s", secondAbbr);
  }

  public String formatTimeAgo(Long has_interval_started_at) {
    return formatApproxBetween(has_interval_started_at, nowUtcMillis());
  }

  /**
   * pTo is unboxed, so it must be non-null; a later pFrom gives the same text as an earlier one
   * because formatApproxDuration takes the absolute value.
   */
  public String formatApproxBetween(Long pFrom, Long pTo ) {
    String result="";
    
    if (pFrom==null) {
      return result;
    }
    
    Long interval=pTo-pFrom;
    return formatApproxDuration(interval);
  }

  public String formatAgoCompact(Long pPast) {
    return formatSingleUnitBetween(pPast, nowUtcMillis());
  }

  /**
   * Unlike formatApproxBetween, the sign of pTo - pFrom reaches the output.
   */
  public String formatSingleUnitBetween(Long pFrom, Long pTo) {
    String result="";
    
    if (pFrom==null) {
      return result;
    }
    
    Long interval=pTo-pFrom;
    return formatSingleUnit(interval);
  }

  public String formatIsoLocal(long ms) {
    return formatDate2(new Timestamp(ms), "yyyy-MM-dd HH:mm:ss", "", null );
  }

  public String formatMillis(long ms, String pFormat) {
    return formatDate2(new Timestamp(ms), pFormat, "", null );
  }

  public String formatMillisWith(long ms, String pFormat, String pDefault) {
    return formatDate2(new Timestamp(ms), pFormat, pDefault, null );
  }

  public String formatMillisTz(long ms, String pFormat, String pDefault, String pTimezone) {
    return formatDate2(new Timestamp(ms), pFormat, pDefault, pTimezone );
  }

  public String formatIso(Timestamp ts) {
    return formatDate2(ts, "yyyy-MM-dd HH:mm:ss", "", null ); 
  }

  public String formatTimestamp(Timestamp ts, String pFormat) {
    return formatDate2( ts, pFormat, null, null );
  }

  /**
   * A null pReturnIfNull becomes "<Invalid Date>", which is returned for a null date or a failure.
   * Patterns containing ".SSSSSS" skip SimpleDateFormat and pad Timestamp.toString to six fraction
   * digits (".5" becomes ".500000") in the default zone, ignoring pTimeZone. Other patterns use
   * pTimeZone when it is non-null.
   */
  public String formatDate2( Timestamp pDate, String pFormat, String pReturnIfNull, String pTimeZone ) {
    String result=pReturnIfNull==null ? "<Invalid Date>" : pReturnIfNull;
    
    String tag=utilClass + ".formatDate( Date pDate, String pFormat, String nullSubst, String tz ): ";        
    try {
      if (pDate != null) {

        if (pFormat.contains(".SSSSSS")) {
          result=((pDate.toString()) + "000000").substring(0, 26);
        
        } else { 
          SimpleDateFormat sdf=new SimpleDateFormat(pFormat);
          if (pTimeZone != null) {
            sdf.setTimeZone(TimeZone.getTimeZone(pTimeZone));
          }
          
          result=sdf.format(pDate);
        }
      
      } else { // pDate is null
        log(tag + "pDate is null");
      }
    } catch (Exception e) {
      log(String.format(EXCEPTION_FORMAT, tag, e.getMessage()));
    }
    return result;
  }

  public String formatIsoUtcMillis(long ms) {
    return formatDate2(new Timestamp(ms), "yyyy-MM-dd HH:mm:ss", "", "UTC");
  }

}
