package com.torrenia.mobility.levmobility;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;

import com.torrenia.mobility.trustedlocationaid.R;

import app.ui.handlers.LocalDatabase;
import app.ui.handlers.LocalDatabase.GroupRegisterTable.GroupRow;
import app.ui.handlers.LocalDatabase.StoryEventTable.StoryEventRow;
import app.ui.handlers.LocaleHelper;
import app.log.ActionLog;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Application-wide state holder that also carries the logger from ActionLog. Most methods read and
 * write state through appInstance rather than this, so appInstance must be set before any of them
 * run.
 */
public class Lev_ThisApplication extends ActionLog
{

    public ArrayList< GroupRow > activeGroups;

    public boolean airplaneAware;
    public boolean alertsEnabled;
    // result of the last root check
    public boolean autoStart;
    public boolean batteryOptimised;
    public PendingIntent alarmIntent;

    // Application
    public Lev_ThisApplication appInstance;
    public Notification notification;
    public LocalDatabase consentHelper;
    public boolean notifyEnabled;
    public long lastUpdateTime;
    public String statusLine;
    public int stateCode;


    // gets a SSLSocketFactory to use with a secure socket connection to the gateway
    // using a client certificate, private key and trusted certificates
    // held in a .bks file and read from a binary resource file (res/raw/...)
    public SSLSocketFactory createSslSocketFactory() {
        String functionName = "Lev_ThisApplication" + ".newSSLSocketFactory: ";
        char[] storePassPhraseChars = storePass.toCharArray();
        // The key entries are unlocked with the store passphrase, so the .bks file must protect
        // its private key with the same passphrase as the store.
        char[] keyPassPhraseChars = storePass.toCharArray();
        SSLSocketFactory sf = null;

        try {

            logger.log(functionName);

            KeyStore ks = KeyStore.getInstance("BKS");
            int bks = 0;
            // Picks the key store by API level: 22 and up gets the 2021 trust store, 17 to 21 the
            // older store, and anything below 17 the first version.
            if (Build.VERSION.SDK_INT >= 22 ) {
                // LollipopMr1, new
                bks = R.raw.bks_levgatewaypg2021comodo_truststore;
                logger.log(functionName + "using new EC2 with " + "bks_levgatewaypg2021comodo_truststore");
            }
            else if (Build.VERSION.SDK_INT >= 17 ) {
                // version, old
                bks = R.raw.bks_levgatewaypg;
                logger.log(functionName + "using old EC2 with " + "bks_levgatewaypg");
            }
            else {
                // version, old, first
                bks = R.raw.bks_v1_levgatewaypg;
                logger.log(functionName + "using old EC2 with " + "bks_v1_levgatewaypg");
            }

            // The raw resource is opened here and handed straight to load; a wrong passphrase or a
            // corrupt file throws and leads to a null return.
            ks.load(appContext.getResources().openRawResource(bks), storePassPhraseChars);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, keyPassPhraseChars);
            // the trust store is derived from the same key store
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);

            SSLContext context = SSLContext.getInstance("TLS");

            // The key managers present the client certificate to the gateway. The trust managers
            // decide which server certificates are accepted.
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
            sf = context.getSocketFactory();

            // The cipher suite listing is only logged. If it throws, sf is already set, so the
            // factory is still returned.
            String[] cs = sf.getDefaultCipherSuites();
            logger.log(functionName + "getDefaultCipherSuites(): ");
            for (int i = 0; i < cs.length; i++ ) {
                logger.log(String.format(appInstance.locale, "%s %d %s", functionName, i, cs[i]));
            }

            cs = sf.getSupportedCipherSuites();
            logger.log(functionName + "getSupportedCipherSuites():");
            for (int i = 0; i < cs.length; i++ ) {
                logger.log(String.format(appInstance.locale, "%s %d %s", functionName, i, cs[i]));
            }


            logger.log(functionName + "getSocketFactory() done");

        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(String.format(appInstance.locale, "%s Exception: %s", functionName, ex.getMessage()));
        }

        // Null when anything before the factory was built threw; callers must handle a null
        // factory.
        return sf;
    }

    /**
     * Runs the root check and stores the result in appInstance.autoStart. The repetition text only
     * tags the log lines.
     */
    public boolean checkRooted(String repetition)
    {
        String methodName = String.format(appInstance.locale, "%s.rootCheck: (%s) ",
                "Lev_ThisApplication",
                repetition);
        try
        {
            logger.log(methodName + "Checking if device is ROOTED...");

            c.d.a.b_2 b = new c.d.a.b_2(LocaleHelper.appContext);
            b.b = true;
            c.d.a.c.a_2.a = 5;

            // The result is written to the shared instance before it is logged or returned, so
            // other readers see it too.
            appInstance.autoStart = b.c();

            if (appInstance.autoStart)
            {
                appInstance.logEvent(methodName, "Device is ROOTED", null, null);
                logger.log(methodName + "Device is ROOTED");
            } else {
                logger.log(methodName + "Device is NOT ROOTED");
            }

        }
        catch (Exception ex)
        {
            logger.log(String.format(appInstance.locale, "%s Exception: %s", methodName, ex.getMessage()));
        }
        // On an exception this returns the value left by the previous check, or false if no check
        // has completed yet.
        return appInstance.autoStart;
    }

    /**
     * Arms a single one-shot wake-up alarm that fires Lev_AlarmReceiver after the configured
     * interval. Nothing here repeats it.
     */
    public void scheduleAlarm()
    {
        String functionName = "Lev_ThisApplication" + ".setAlarm: ";
        try
        {
            // Cancels any pending alarm first so that at most one is outstanding.
            killAlarm();

            AlarmManager mgr = (AlarmManager) this.getApplicationContext()
                    .getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(this, Lev_AlarmReceiver.class);

            // Request code 0 with no flags, so repeated calls resolve to the same broadcast for
            // the same receiver intent.
            alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

            long interval = appInstance.eventQueue.intervalMs;
            logger.log(String.format(appInstance.locale, "%s interval = %ds",
                    functionName,
                    interval / 1000L));

            // With battery optimisation on, intervals under 300000 ms (5 min) are replaced by
            // batteryIntervalMs. For example, 60000 ms becomes batteryIntervalMs, while 600000 ms
            // is kept.
            if (appInstance.eventQueue.applyBatteryOptimisation &&
                    (interval < 300000L)) {
                interval = appInstance.eventQueue.batteryIntervalMs;
                logger.log(String.format(appInstance.locale, "%s ApplyBatteryOptimisation interval = %ds",
                        functionName,
                        interval / 1000L));
            }

            // Requires API 23. The alarm can fire in Doze, and the whitelist state is only logged,
            // never acted on.
            if (Build.VERSION.SDK_INT >= 23) {
                // 23 Marshmallow
                boolean isIgnoringBatteryOptimizations =
                        appInstance.powerManager.isIgnoringBatteryOptimizations(appInstance.packageName);

                // RTC_WAKEUP is wall-clock time, so changing the device clock moves when the alarm
                // fires.
                mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                                + interval,
                        alarmIntent);

                logger.log(String.format(appInstance.locale, "%s setExactAndAllowWhileIdle( RTC_WAKEUP, System.currentTimeMillis() + %d ms), isIgnoringBatteryOptimizations = %s",
                        functionName
                        , interval
                        , isIgnoringBatteryOptimizations ? "TRUE" : "FALSE")
                        );
            }
            else if (Build.VERSION.SDK_INT >= 19) {

                // exact
                mgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                        + interval, alarmIntent);

                logger.log(String.format(appInstance.locale, "%s setExact( RTC_WAKEUP, System.currentTimeMillis() + %d ms)",
                        functionName
                        , interval)
                        );

            } else {

                // inexact
                mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                        + interval, alarmIntent);

                logger.log(String.format(appInstance.locale, "%s set( RTC_WAKEUP, System.currentTimeMillis() + %d ms)",
                        functionName
                        , interval)
                        );
            }
        }
        catch (Exception ex)
        {
            appInstance.logError(functionName, ex, null);
        }
    }

    // logs if screen has been turned off after a ScreenOn warning
    //	only logs a single such 'screen off' event between 'screen on for a period' events
    public void checkScreenOffWarning() {
        String functionName = String.format(appInstance.locale, "%s.CheckForScreenOffAfterWarning: ",
                "Lev_ThisApplication");

        logger.log(functionName);

        // check  ScreenOn age
        if (appInstance.eventQueue.screenOnMs <
                (logger.nowUtcMillis() - 172800000L))
        {
            logger.log(String.format(appInstance.locale, "%s ScreenOn_ms too old", functionName));
            return;
        }


        // check ScreenOff age
        if (appInstance.eventQueue.screenOffMs <
                (logger.nowUtcMillis() - 172800000L))
        {
            logger.log(String.format(appInstance.locale, "%s ScreenOff_ms too old", functionName));
            return;
        }

        // check if Screen has been ON since last ScreenOff
        if (appInstance.eventQueue.screenOffMs <= appInstance.eventQueue.screenOnMs)
        {
            logger.log(String.format(appInstance.locale, "%s Screen is still on", functionName));
            return;
        }

        // check if new ScreenOffWarning is due
        Long newScreenOffMs = logger.nowUtcMillis();

        // Pairs each screen-off event with a screen-on warning. Without a newer warning, nothing
        // is written.
        if (appInstance.locInfo.eventTimes.screenOnWarningMs <= appInstance.locInfo.eventTimes.screenOffWarningMs)
        {
            logger.log(String.format(appInstance.locale, "%s Event_ScreenOnWarning_ms <= Event_ScreenOffAfterWarning_ms, " +
                            "ScreenOnWarning was not issued since last ScreenOffAfterWarning"
                    , functionName));
            return;
        }

        logger.log(String.format(appInstance.locale, "%s newScreenOffAfterWarning_ms == %d %s UTC"
                , functionName
                , newScreenOffMs
                , logger.formatIsoUtcMillis(newScreenOffMs)));

        logger.log(String.format(appInstance.locale, "%s Event_ScreenOffAfterWarning_ms == %d %s UTC"
                , functionName
                , appInstance.locInfo.eventTimes.screenOffWarningMs
                , logger.formatIsoUtcMillis(appInstance.locInfo.eventTimes.screenOffWarningMs)));

        // A given screenOffMs is recorded at most once, because the saved screenOffWarningMs is
        // advanced to it below.
        if (appInstance.eventQueue.screenOffMs > appInstance.locInfo.eventTimes.screenOffWarningMs)
        {
            // insert StoryEvents SCREEN_OFF_AFTER_WARNING
            Lev_ThisApplication owner = appInstance;
            Long screenOffMs = owner.eventQueue.screenOffMs;
            Long screenOnMs = owner.eventQueue.screenOnMs;
            String insertName = String.format(owner.appInstance.locale, "%s.InsertScreenOffAfterWarningStoryEvents: ",
                    "Lev_ThisApplication");

            owner.logger.log(insertName);
            ArrayList<GroupRow> myServiceGroupRegister =
                    owner.appInstance.getMyActiveGroupRegisterPrivacyGroups(insertName, true);

            if (myServiceGroupRegister == null) {
                owner.logger.log(insertName + "MyServiceGroupRegister == null, getMyActiveGroupRegisterPrivacyGroups FAILED");
                // Returns without saving the timestamp, so the same screen-off is tried again on
                // the next call.
                return;
            }

            for (GroupRow grc : myServiceGroupRegister) {
                try {
                    if (grc == null) {
                        owner.logger.log(insertName + "continue: grc == null");
                        continue;
                    }
                    if (grc.consentFlags == null) {
                        owner.logger.log(insertName + "continue: grc.MyPrivacyConsentFlags == null");
                        continue;
                    }

                    // Groups are skipped when IsClearAny reports flag 256 clear. The log names
                    // that flag as the display consent.
                    if (IsClearAny(grc.consentFlags.intValue(), 256)) {
                        owner.logger.log(insertName + "continue: " +
                                "IsClearAny(grc.MyPrivacyConsentFlags.intValue(), LTA.MyPrivacyConsentFlagsDisplay)");
                        continue;
                    }

                    StoryEventRow newStoryEvent = owner.newStoryEvent(grc.groupId);
                    if (newStoryEvent == null) {
                        owner.logger.log(insertName + "NewStoryEvent == null");
                        continue;
                    }

                    newStoryEvent.timestamp = screenOffMs;
                    // Whole minutes plus one. For example, an off-time 90000 ms after on gives 1 +
                    // 1 = 2.
                    newStoryEvent.durationMins = (screenOffMs - screenOnMs) / 60000L + 1L;
                    newStoryEvent.eventType = 153L;
                    newStoryEvent.text = String.format(owner.appInstance.locale, "Screen OFF (ON %d mins)",
                            newStoryEvent.durationMins);

                    owner.appInstance.consentHelper.storyEvents.save(newStoryEvent, true);
                }
                catch (Exception ex) {
                    owner.appInstance.logError(insertName, ex, null);
                    // An exception stops the remaining groups, yet the timestamp below is still
                    // saved, so those groups never get this event.
                    break;
                }
            }

            try {
                owner.appInstance.locInfo.eventTimes.screenOffWarningMs = screenOffMs;
                owner.logger.log(String.format(owner.appInstance.locale, "%s set Event_ScreenOffAfterWarning_ms = %d %s UTC"
                        , insertName
                        , screenOffMs
                        , owner.logger.formatIsoUtcMillis(screenOffMs)));

                SharedPreferences.Editor editor = owner.appInstance.preferences.edit();
                editor.putLong("Event_ScreenOffAfterWarning_ms", owner.appInstance.locInfo.eventTimes.screenOffWarningMs);
                // commit writes synchronously, so the value survives the process being killed
                // right after.
                editor.commit();
            }
            catch (Exception ex) {
                owner.appInstance.logError(insertName, ex, null);
            }
        }
        else
        {
            logger.log(String.format(appInstance.locale, "%s ScreenOff_ms < Event_ScreenOffAfterWarning_ms, " +
                            "ScreenOffAfterWarning already issued"
                    , functionName));
        }
    }

    // logs if screen has been on for a period
    //	only logs a single ScreenOnWarning event between 'screen off for a period' events
    public void checkScreenOnWarning() {
        String functionName = String.format(appInstance.locale, "%s.CheckForScreenOnWarning: ",
                "Lev_ThisApplication");

        logger.log(functionName);

        // check  ScreenOn age
        if (appInstance.eventQueue.screenOnMs <
                (logger.nowUtcMillis() - 172800000L))
        {
            logger.log(String.format(appInstance.locale, "%s ScreenOn_ms too old", functionName));
            return;
        }



        // check if Screen is still off
        if (appInstance.eventQueue.screenOnMs <= appInstance.eventQueue.screenOffMs)
        {
            logger.log(String.format(appInstance.locale, "%s Screen is still off", functionName));
            return;
        }

        // check how long Screen has been ON since ScreenOff
        Long newScreenOnMs = appInstance.eventQueue.screenOnMs + (15 * 60000L);
        if (newScreenOnMs > logger.nowUtcMillis())
        {
            Long screenDurationMins = logger.millisSince(appInstance.eventQueue.screenOnMs) / 60000L;

            logger.log(String.format(appInstance.locale, "%s Screen is ON for %d mins, <= %d mins"
                    , functionName
                    , screenDurationMins
                    , 15));
            return;
        }

        logger.log(String.format(appInstance.locale, "%s newScreenOnWarning_ms == %d %s UTC"
                , functionName
                , newScreenOnMs
                , logger.formatIsoUtcMillis(newScreenOnMs)));

        logger.log(String.format(appInstance.locale, "%s Event_ScreenOnWarning_ms == %d %s UTC"
                , functionName
                , appInstance.locInfo.eventTimes.screenOnWarningMs
                , logger.formatIsoUtcMillis(appInstance.locInfo.eventTimes.screenOnWarningMs)));

        // The same screenOnMs always yields the same warning time, so once that time is saved the
        // warning is not repeated for this period.
        if (newScreenOnMs > appInstance.locInfo.eventTimes.screenOnWarningMs)
        {
            // insert screen-on warning StoryEvents
            Lev_ThisApplication owner = appInstance;
            Long warningMs = newScreenOnMs;
            Long screenOnMs = appInstance.eventQueue.screenOnMs;
            String insertName = String.format(owner.appInstance.locale, "%s.InsertScreenOnWarningStoryEvents: ",
                    "Lev_ThisApplication");

            owner.logger.log(insertName);
            ArrayList<GroupRow> myServiceGroupRegister =
                    owner.appInstance.getMyActiveGroupRegisterPrivacyGroups(insertName, true);

            if (myServiceGroupRegister == null) {
                owner.logger.log(insertName + "MyServiceGroupRegister == null, getMyActiveGroupRegisterPrivacyGroups FAILED");
                // Returns before the timestamp is saved, so the warning is retried on a later
                // call.
                return;
            }

            for (GroupRow grc : myServiceGroupRegister) {
                try {
                    if (grc == null) {
                        owner.logger.log(insertName + "continue: grc == null");
                        continue;
                    }
                    if (grc.consentFlags == null) {
                        owner.logger.log(insertName + "continue: grc.MyPrivacyConsentFlags == null");
                        continue;
                    }

                    // Same consent filter as the screen-off events, using flag 256.
                    if (IsClearAny(grc.consentFlags.intValue(), 256)) {
                        owner.logger.log(insertName + "continue: " +
                                "IsClearAny(grc.MyPrivacyConsentFlags.intValue(), LTA.MyPrivacyConsentFlagsDisplay)");
                        continue;
                    }

                    StoryEventRow newStoryEvent = owner.newStoryEvent(grc.groupId);
                    if (newStoryEvent == null) {
                        owner.logger.log(insertName + "continue: NewStoryEvent == null");
                        continue;
                    }

                    newStoryEvent.timestamp = warningMs;
                    // Always 15, since warningMs is screenOnMs plus exactly 15 minutes.
                    newStoryEvent.durationMins = (warningMs - screenOnMs) / 60000L;
                    newStoryEvent.eventType = 152L;
                    newStoryEvent.text = String.format(owner.appInstance.locale, "Screen ON %d mins",
                            newStoryEvent.durationMins);

                    owner.appInstance.consentHelper.storyEvents.save(newStoryEvent, true);
                }
                catch (Exception ex) {
                    owner.appInstance.logError(insertName, ex, null);
                    // Remaining groups are skipped, but the warning time is still saved below.
                    break;
                }
            }

            try {
                owner.appInstance.locInfo.eventTimes.screenOnWarningMs = warningMs;
                owner.logger.log(String.format(owner.appInstance.locale, "%s set Event_ScreenOnWarning_ms = %d %s UTC"
                        , insertName
                        , warningMs
                        , owner.logger.formatIsoUtcMillis(warningMs)));

                SharedPreferences.Editor editor = owner.appInstance.preferences.edit();
                editor.putLong("Event_ScreenOnWarning_ms", owner.appInstance.locInfo.eventTimes.screenOnWarningMs);
                editor.commit();
            }
            catch (Exception ex) {
                owner.appInstance.logError(insertName, ex, null);
            }
        }
        else
        {
            logger.log(String.format(appInstance.locale, "%s newScreenOnWarning_ms < Event_ScreenOnWarning_ms, " +
                            "ScreenOnWarning already issued"
                    , functionName));
        }
    }

    /**
     * Writes one story event per active privacy group, using the caller's type, text, duration and
     * time unchanged.
     */
    public void insertBatteryStoryEvents(
            Long timestamp_mS,
            int eventType,
            String textLine,
            int durationMins
    ) {
        String functionName = String.format(appInstance.locale, "%s.InsertBatteryStoryEvents: ",
                "Lev_ThisApplication");

        logger.log(functionName);
        ArrayList<GroupRow> MyServiceGroupRegister =
                appInstance.getMyActiveGroupRegisterPrivacyGroups(functionName, true);

        if (MyServiceGroupRegister == null) {
            logger.log(functionName + "MyServiceGroupRegister == null, getMyActiveGroupRegisterPrivacyGroups FAILED");
            // A failed group lookup writes nothing; there is no retry state here.
            return;
        }

        for (GroupRow grc : MyServiceGroupRegister) {
            try {
                if (grc == null) {
                    logger.log(functionName + "continue: grc == null");
                    continue;
                }
                if (grc.consentFlags == null) {
                    logger.log(functionName + "continue: grc.MyPrivacyConsentFlags == null");
                    continue;
                }

                // Uses flag 64, which the log names as the battery consent, rather than the
                // display flag.
                if (IsClearAny(grc.consentFlags.intValue(), 64)) {
                    logger.log(functionName + "continue: " +
                            "IsClearAny(grc.MyPrivacyConsentFlags.intValue(), LTA.MyPrivacyConsentFlagsBattery)");
                    continue;
                }

                // insert StoryEvents
                StoryEventRow newStoryEvent = newStoryEvent(grc.groupId);
                if (newStoryEvent == null) {
                    logger.log(functionName + "NewStoryEvent == null");
                    continue;
                }

                newStoryEvent.eventType = Long.valueOf(eventType);
                newStoryEvent.durationMins = Long.valueOf(durationMins);
                newStoryEvent.text = textLine;
                newStoryEvent.timestamp = timestamp_mS;

                appInstance.consentHelper.storyEvents.save(newStoryEvent, true);
            }
            catch (Exception ex) {
                appInstance.logError(functionName, ex, null);
                // An exception leaves the remaining groups without the event.
                break;
            }
        }
    }

    /**
     * Copies localised unit labels from the given Resources into the logger, so its duration text
     * follows the current locale.
     */
    public void setLibraryResourceStrings(Resources res) {
        String functionName = "Lev_ThisApplication" + ".setLibraryResourceStrings: ";

        // Slot 0 is never read, so the unit strings occupy indexes 1 to 15 in the order the logger
        // fields are assigned below.
        String[] rs = new String[] {
                "",
                res.getString(R.string.u_d),
                res.getString(R.string.u_day),
                res.getString(R.string.u_days),
                res.getString(R.string.u_h),
                res.getString(R.string.u_hr),
                res.getString(R.string.u_hrs),
                res.getString(R.string.u_m),
                res.getString(R.string.u_min),
                res.getString(R.string.u_mins),
                res.getString(R.string.u_s),
                res.getString(R.string.u_sec),
                res.getString(R.string.u_secs),
                res.getString(R.string.u_ms),
                res.getString(R.string.u_msec),
                res.getString(R.string.u_msecs)
        };

        logger.unitD = rs[1];
        logger.unitDay = rs[2];
        logger.unitDays = rs[3];
        logger.unitH = rs[4];
        logger.unitHr = rs[5];
        logger.unitHrs = rs[6];
        logger.unitM = rs[7];
        logger.unitMin = rs[8];
        logger.unitMins = rs[9];
        logger.unitS = rs[10];
        logger.unitSec = rs[11];
        logger.unitSecs = rs[12];
        logger.unitMs = rs[13];
        String unitMsec = rs[14];
        String unitMsecs = rs[15];
    }


}
