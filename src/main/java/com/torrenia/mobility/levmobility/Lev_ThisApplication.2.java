package com.torrenia.mobility.levmobility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.SmsManager;

import app.log.ActionLog;
import app.common.lib.handlers.AppContextHolder;
import app.ui.handlers.BluetoothScanner;
import app.ui.handlers.LocalDatabase;
import b.h.c.i;
import b.h.c.j;
import b.h.c.p;
import com.torrenia.mobility.trustedlocationaid.R;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Application-wide state for the app. It builds and reposts the single status notification and
 * offers a runnable for sending SMS.
 */
public class Lev_ThisApplication extends ActionLog {

    public Lev_ThisApplication appInstance;

    public int animationIndex;
    public LocalDatabase consentHelper;
    public String logTag;
    public LevActivity_Main mainActivity;
    public NotificationManager notificationManager;    // notification manager
    public Notification notification;                 // notification
    public int notificationId;                         // notification id

    public int ageGreenColor;

    public Runnable iconAnimator;
    public LevService_Monitor monitorService;
    public BluetoothScanner accountStore;

    /**
     * Sends one text message through the default SmsManager. No sent or delivery intents are
     * passed, so the outcome is not reported back. Exceptions are logged and swallowed.
     */
    public class SendSmsRunnable implements Runnable {

        public String myDestination;
        public String myMessage;

        @Override
        public void run() {

            final String prefix = "Lev_ThisApplication".concat(".Runnable_Send_SMS.run(): ");
            logger.log(String.format(appInstance.locale, "%s %s %s", prefix, myDestination, myMessage));

            try {
                SmsManager smsManager = SmsManager.getDefault();
                smsManager.sendTextMessage(myDestination, null, myMessage, null, null);
            } catch (Exception e) {
                appInstance.logError(prefix, e, null);
            }
        }

        public SendSmsRunnable(String msgTo, String msgBody) {
            myDestination = msgTo;
            myMessage = msgBody;
        }
    }

    /**
     * Maps a sync status id from 0 to 4 to its display name.
     */
    public static final class SyncStatus {

        public static final String [] mySyncStatus = { "Unknown", "Offline", "Online", "Error", "InSync"};

        /**
         * Ids outside 0 to 4, e.g. -1 or 5, return an empty string instead of throwing.
         */
        public static String getStatusName(int id) {

            if ((id < 0) || (id > 4)) {
                return "";
            }
            else {
                return mySyncStatus[id];
            }
        }
    }

    /**
     * Rebuilds and posts the status notification from the current eventQueue state. reason only
     * appears in the log prefix. syncing switches the title and advances the icon animation by one
     * frame.
     */
    public void postSyncNotification(String reason, boolean syncing) {
        final String prefix;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            prefix = String.format(appInstance.locale, "%s.setNotificationServiceOreo(%s): ", "Lev_ThisApplication", reason);
            logger.log(prefix.concat(reason));

            Resources myResources = AppContextHolder.appContext.getResources();

            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            int refreshRateMinutes;
            String myOptimisingString = "";

            // Whole minutes by integer division, e.g. 299 s gives 4 and 59 s gives 0. Any value
            // other than 1 uses the plural label, including 0.
            refreshRateMinutes = (int) (appInstance.eventQueue.refreshSeconds / 60);

            // The optimising note only appears when the rate is under 5 whole minutes and
            // optimising is set.
            if (refreshRateMinutes < 5) {
                if (appInstance.eventQueue.optimising)
                    myOptimisingString = String.format(" %s",myResources.getString(R.string.notification_refresh_optimising));
            }

            String myBluetoothSuffix = "";

            // The Bluetooth suffix only reaches the non-syncing title.
            if (appInstance.accountStore != null)
                myBluetoothSuffix = " (+Bluetooth)";

            String myLine1 = String.format("%s: %d %s%s",
                    myResources.getString(R.string.notification_refresh_rate),
                    refreshRateMinutes,
                    (refreshRateMinutes == 1)
                            ? myResources.getString(R.string.notification_minute)
                            : myResources.getString(R.string.notification_minutes),
                    myOptimisingString);

            String myLine2;
            String mySubText = "";
            String ticker = null;
            int icon_to_display = R.drawable.app_icon_32;

            // Unregistered takes precedence over active. Alert counts and the alert FAB are only
            // touched when the install is registered and active.
            if (!appInstance.eventQueue.registered) {

                myLine2 = myResources.getString(R.string.notification_unregistered);
            }
            else if (appInstance.eventQueue.active) {

                logger.nowUtcMillis();
                logger.log(String.format(appInstance.locale, "%s LTA.MyActiveGroupIDs=%s", prefix, appInstance.activeGroupIds));

                int myNewEvents = appInstance.consentHelper.storyEvents.countNewEvents(appInstance.activeGroupIds);
                int myAlerts = appInstance.consentHelper.storyEvents.countAlerts(appInstance.activeGroupIds);
                boolean setAlert;

                // A newAlertMs that differs from lastAlertMs means an alert newer than the one
                // last listed. It gets the ticker and the alert icon, and the sub text is cleared
                // with null.
                if (appInstance.eventQueue.newAlertMs != appInstance.eventQueue.lastAlertMs) {
                    ticker = String.format("%s %s",
                            myResources.getString(R.string.notification_new_alert),
                            logger.formatRecentAt(new Timestamp(appInstance.eventQueue.newAlertMs), "???", "HH:mm", "MMM dd"));
                    myLine2 = String.format("%s, %s ",
                            myResources.getString(R.string.notification_new_alert),
                            logger.formatRecentAt(new Timestamp(appInstance.eventQueue.newAlertMs), "???", "HH:mm", "MMM dd"));
                    icon_to_display = R.drawable.app_icon_alert_32;
                    mySubText = null;
                    setAlert = true;
                }
                else {
                    // With no new alert, a positive count still shows the alert icon. Zero alerts
                    // fall back to the normal icon and repeat the refresh line in the text.
                    if (myAlerts > 0) {
                        String.format("%d %s",
                                myAlerts,
                                (myAlerts == 1)
                                        ? myResources.getString(R.string.notification_alert)
                                        : myResources.getString(R.string.notification_alerts));
                        mySubText = String.format("%s %s",
                                myResources.getString(R.string.notification_last_alert),
                                logger.formatRecentAt(new Timestamp(appInstance.eventQueue.lastAlertMs), "???", "HH:mm", "MMM dd"));
                        // e.g. "2 alerts latest 23:59"
                        myLine2 = String.format("%d %s, %s %s ",
                                myAlerts,
                                (myAlerts == 1)
                                        ? myResources.getString(R.string.notification_alert)
                                        : myResources.getString(R.string.notification_alerts),
                                myResources.getString(R.string.notification_latest),
                                logger.formatRecentAt(new Timestamp(appInstance.eventQueue.lastAlertMs), "???", "HH:mm", "MMM dd"));
                        icon_to_display = R.drawable.app_icon_alert_32;
                        setAlert = true;
                    } else {
                        mySubText = String.format("%s %s",
                                myResources.getString(R.string.notification_last_alert),
                                logger.formatRecentAt(new Timestamp(appInstance.eventQueue.lastAlertMs), "???", "HH:mm", "MMM dd"));

                        String myNotificationMessage = myResources.getString(R.string.notification_no_alerts);
                        icon_to_display = R.drawable.app_icon_32;

                        myLine2 = String.format("%s, %s", myNotificationMessage, myLine1);
                        setAlert = false;
                    }
                }

                // mainActivity may be null when no main screen is open. The FAB is then left alone
                // and only the notification changes.
                if (appInstance.mainActivity != null) {
                    appInstance.mainActivity.showHideAlertFab(setAlert, myNewEvents, myAlerts);
                }
            }
            else {
                // account is not active

                myLine2 = myResources.getString(R.string.notification_not_active);
            }

            // tap on notification moves user to main activity
            logger.sleep(150);
            Intent notificationIntent = new Intent(this, LevActivity_Start.class);

            p myStackBuilder = new p(this);
            myStackBuilder.b(LevActivity_Main.class);
            myStackBuilder.b_4.add(notificationIntent);

            PendingIntent myPendingIntent = myStackBuilder.c(0, PendingIntent.FLAG_UPDATE_CURRENT);

            String myNotificationTitle;

            // animationIndex is -1 while idle. It is reset to 0 and then advanced before use, so
            // the first syncing frame is p2 (index 1). After p8 (index 7) it wraps to p1 (index
            // 0).
            if (syncing) {
                if (animationIndex < 0) animationIndex = 0;

                if (animationIndex >= 0) {
                    int[] imageArray = {
                            R.drawable.app_icon_32_p1,
                            R.drawable.app_icon_32_p2,
                            R.drawable.app_icon_32_p3,
                            R.drawable.app_icon_32_p4,
                            R.drawable.app_icon_32_p5,
                            R.drawable.app_icon_32_p6,
                            R.drawable.app_icon_32_p7,
                            R.drawable.app_icon_32_p8
                    };

                    animationIndex++;
                    if (animationIndex >= 8) animationIndex = 0;
                    icon_to_display = imageArray[animationIndex];

                    // Each syncing call starts a new thread running iconAnimator. A null
                    // iconAnimator gives a thread that does nothing.
                    Thread animationThread = new Thread(iconAnimator);
                    animationThread.start();
                }

                myNotificationTitle = String.format("%s %s",
                        myResources.getString(R.string.app_name),
                        myResources.getString(R.string.story_syncing));
            } else {
                // Back to -1 so the next sync restarts the frame cycle from the start.
                animationIndex = -1;

                myNotificationTitle = String.format("%s %s%s",
                        myResources.getString(R.string.app_name),
                        myResources.getString(R.string.notification_is_active),
                        myBluetoothSuffix);
            }

            // From Oreo on, a notification needs a channel, and this one posts to the channel id
            // "service", which must already exist for it to show.
            Notification.Builder myNotificationBuilder = new Notification.Builder(getApplicationContext(), "service")
                    .setContentTitle(myNotificationTitle)
                    .setContentText(myLine2)
                    .setSmallIcon(icon_to_display)
                    .setAutoCancel(true);

            myNotificationBuilder.setGroup(appInstance.groupKey);

            myNotificationBuilder.setSubText(mySubText);
            myNotificationBuilder.setContentIntent(myPendingIntent);
            myNotificationBuilder.setTicker(ticker);
            // Ongoing keeps the notification from being swiped away even though auto cancel is
            // set.
            myNotificationBuilder.setOngoing(true);

            String notifyText;
            String notifyVersion;

            // For example, versionCode 12 and versionName "b" give "Version 1.12 : b".
            notifyVersion = String.format("Version 1.%d : %s", appInstance.versionCode, appInstance.versionName);

            // When the group list is null the method returns without building or posting, so the
            // previous notification stays unchanged.
            ArrayList<LocalDatabase.GroupRegisterTable.GroupRow> myPrivacyGroups = appInstance.getMyActiveGroupRegisterPrivacyGroups(prefix, false);
            if (myPrivacyGroups == null) {
                logger.log(prefix.concat("MyActiveGroupRegister == null, getMyActiveGroupRegisterPrivacyGroups FAILED"));
            } else {
                int myPrivacyGroupsCount = myPrivacyGroups.size();

                String myGroupLine = String.format("%d %s:", myPrivacyGroupsCount, (myPrivacyGroupsCount == 1) ? myResources.getString(R.string.notification_group) : myResources.getString(R.string.notification_groups));

                // show whether a PIN is needed or until when the install stays unlocked
                if (appInstance.eventQueue.locked) {
                    String myLockLine2;

                    if (appInstance.eventQueue.isPinRequired()) {
                        myLockLine2 = String.format("%s", myResources.getString(R.string.keypad_6_digit_pin_required));
                    } else {

                        // The end of the unlocked window is start plus duration, e.g. a 10:00
                        // start with a 30 minute duration shows "10:30".
                        long myUnlockedUntilMs = appInstance.eventQueue.unlockStartMs + appInstance.eventQueue.unlockDurationMs;
                        myLockLine2 = String.format("%s %s",myResources.getString(R.string.notification_unlocked_until), logger.formatMillis(myUnlockedUntilMs,"HH:mm"));
                    }
                    // The expanded text has one line each for the refresh rate, the group count
                    // with logTag, the version and the lock state. The lock line is left out when
                    // not locked.
                    notifyText = String.format("%s\n%s %s\n%s\n%s", myLine1, myGroupLine, logTag, notifyVersion, myLockLine2);
                } else {
                    notifyText = String.format("%s\n%s %s\n%s", myLine1, myGroupLine, logTag, notifyVersion);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    myNotificationBuilder.setStyle(new Notification.BigTextStyle().bigText(notifyText));
                }

                notification = myNotificationBuilder.build();
                // The same notificationId is used on every call, so each post replaces the earlier
                // notification instead of adding another.
                notificationManager.notify(notificationId, notification);
                logger.log(String.format(appInstance.locale, "%s myNotifyID = %d", prefix, notificationId));
            }
        }
        else {
            prefix = String.format(appInstance.locale, "%s.setNotificationService(%s): ", "Lev_ThisApplication", reason);
            logger.log(prefix.concat(reason));

            Resources myResources = AppContextHolder.appContext.getResources();

            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            int refreshRateMinutes;
            String myOptimisingString = "";

            // Whole minutes by integer division, e.g. 299 s gives 4 and 59 s gives 0. Any value
            // other than 1 uses the plural label, including 0.
            refreshRateMinutes = (int) (appInstance.eventQueue.refreshSeconds / 60);

            if (refreshRateMinutes < 5) {
                if (appInstance.eventQueue.optimising)
                    myOptimisingString = String.format(" %s",myResources.getString(R.string.notification_refresh_optimising));
            }

            String myBluetoothSuffix = "";

            if (appInstance.accountStore != null)
                myBluetoothSuffix = " (+Bluetooth)";

            String myLine1 = String.format("%s: %d %s%s",
                    myResources.getString(R.string.notification_refresh_rate),
                    refreshRateMinutes,
                    (refreshRateMinutes == 1)
                            ? myResources.getString(R.string.notification_minute)
                            : myResources.getString(R.string.notification_minutes),
                    myOptimisingString);

            String myLine2;
            String myNotificationMessage;
            String mySubText = "";
            String ticker = null;
            int icon_to_display = R.drawable.app_icon_32;

            // Unregistered takes precedence over active. Every branch below sets both
            // myNotificationMessage and myLine2.
            if (!appInstance.eventQueue.registered) {

                myNotificationMessage = myResources.getString(R.string.notification_unregistered);
                myLine2 = myResources.getString(R.string.notification_unregistered);
            }
            else if (appInstance.eventQueue.active) {

                logger.nowUtcMillis();
                logger.log(String.format(appInstance.locale, "%s LTA.MyActiveGroupIDs=%s", prefix, appInstance.activeGroupIds));

                int myNewEvents = appInstance.consentHelper.storyEvents.countNewEvents(appInstance.activeGroupIds);
                int myAlerts = appInstance.consentHelper.storyEvents.countAlerts(appInstance.activeGroupIds);
                boolean setAlert;

                // A newAlertMs that differs from lastAlertMs means an alert newer than the one
                // last listed. The ticker text doubles as the notification message.
                if (appInstance.eventQueue.newAlertMs != appInstance.eventQueue.lastAlertMs) {
                    ticker = String.format("%s %s",
                            myResources.getString(R.string.notification_new_alert),
                            logger.formatRecentAt(new Timestamp(appInstance.eventQueue.newAlertMs), "???", "HH:mm", "MMM dd"));
                    myNotificationMessage = ticker;
                    myLine2 = String.format("%s, %s ",
                            myResources.getString(R.string.notification_new_alert),
                            logger.formatRecentAt(new Timestamp(appInstance.eventQueue.newAlertMs), "???", "HH:mm", "MMM dd"));
                    icon_to_display = R.drawable.app_icon_alert_32;
                    mySubText = null;
                    setAlert = true;
                }
                else {
                    if (myAlerts > 0) {
                        myNotificationMessage = String.format("%d %s",
                                myAlerts,
                                (myAlerts == 1)
                                        ? myResources.getString(R.string.notification_alert)
                                        : myResources.getString(R.string.notification_alerts));
                        mySubText = String.format("%s %s",
                                myResources.getString(R.string.notification_last_alert),
                                logger.formatRecentAt(new Timestamp(appInstance.eventQueue.lastAlertMs), "???", "HH:mm", "MMM dd"));
                        // e.g. "2 alerts latest 23:59"
                        myLine2 = String.format("%d %s, %s %s ",
                                myAlerts,
                                (myAlerts == 1)
                                        ? myResources.getString(R.string.notification_alert)
                                        : myResources.getString(R.string.notification_alerts),
                                myResources.getString(R.string.notification_latest),
                                logger.formatRecentAt(new Timestamp(appInstance.eventQueue.lastAlertMs), "???", "HH:mm", "MMM dd"));
                        icon_to_display = R.drawable.app_icon_alert_32;
                        setAlert = true;
                    } else {
                        mySubText = String.format("%s %s",
                                myResources.getString(R.string.notification_last_alert),
                                logger.formatRecentAt(new Timestamp(appInstance.eventQueue.lastAlertMs), "???", "HH:mm", "MMM dd"));

                        myNotificationMessage = myResources.getString(R.string.notification_no_alerts);
                        icon_to_display = R.drawable.app_icon_32;

                        myLine2 = String.format("%s, %s", myNotificationMessage, myLine1);
                        setAlert = false;
                    }
                }

                // mainActivity may be null when no main screen is open. The FAB is then left alone
                // and only the notification changes.
                if (appInstance.mainActivity != null) {
                    appInstance.mainActivity.showHideAlertFab(setAlert, myNewEvents, myAlerts);
                }
            }
            else {
                // account is not active

                myNotificationMessage = myResources.getString(R.string.notification_not_active);
                myLine2 = myResources.getString(R.string.notification_not_active);
            }

            // tap on notification moves user to main activity
            logger.sleep(150);
            Intent notificationIntent = new Intent(this, LevActivity_Start.class);

            p myStackBuilder = new p(this);
            myStackBuilder.b(LevActivity_Main.class);
            myStackBuilder.b_4.add(notificationIntent);

            PendingIntent myPendingIntent = myStackBuilder.c(0, PendingIntent.FLAG_UPDATE_CURRENT);

            String myNotificationTitle;

            if (syncing) {
                if (animationIndex < 0) animationIndex = 0;

                if (animationIndex >= 0) {
                    int[] imageArray = {
                            R.drawable.app_icon_32_p1,
                            R.drawable.app_icon_32_p2,
                            R.drawable.app_icon_32_p3,
                            R.drawable.app_icon_32_p4,
                            R.drawable.app_icon_32_p5,
                            R.drawable.app_icon_32_p6,
                            R.drawable.app_icon_32_p7,
                            R.drawable.app_icon_32_p8
                    };

                    animationIndex++;
                    if (animationIndex >= 8) animationIndex = 0;
                    icon_to_display = imageArray[animationIndex];

                    Thread animationThread = new Thread(iconAnimator);
                    animationThread.start();
                }

                myNotificationTitle = String.format("%s %s",
                        myResources.getString(R.string.app_name),
                        myResources.getString(R.string.story_syncing));
            } else {
                animationIndex = -1;

                myNotificationTitle = String.format("%s %s%s",
                        myResources.getString(R.string.app_name),
                        myResources.getString(R.string.notification_is_active),
                        myBluetoothSuffix);
            }

            final j myNotificationBuilder = new j(this);
            myNotificationBuilder.t.icon = icon_to_display;
            myNotificationBuilder.e(myNotificationTitle);
            myNotificationBuilder.d(myLine2);
            myNotificationBuilder.f = myPendingIntent;
            myNotificationBuilder.m = appInstance.groupKey;
            myNotificationBuilder.h(mySubText);
            myNotificationBuilder.g = j.c(myNotificationMessage);
            myNotificationBuilder.t.tickerText = j.c(ticker);
            myNotificationBuilder.g(Notification.FLAG_ONGOING_EVENT, true);

            logger.log(String.format(appInstance.locale, "%s LTA.TMM.DB_LastAlertTimestamp_ms = %s", prefix,
                    logger.formatTimestamp(appInstance.eventQueue.newAlertMs)));
            logger.log(String.format(appInstance.locale, "%s LTA.TMM.Local_LastAlertNotification_ms = %s", prefix,
                    logger.formatTimestamp(appInstance.eventQueue.localAlertNotificationMs)));

            boolean soundAlert;

            // localAlertNotificationMs holds the newest alert time that has already been handled
            // here. Sound is only chosen when newAlertMs differs from it, so each new alert time
            // alerts once.
            if (appInstance.eventQueue.newAlertMs != appInstance.eventQueue.localAlertNotificationMs) {
                logger.log(String.format(appInstance.locale,
                        "%s LTA.TMM.DB_LastAlertTimestamp_ms != LTA.TMM.Local_LastAlertNotification_ms", prefix));

                // remember the newest alert as notified and persist it in the preferences
                ActionLog queueOwner = appInstance;
                // The alert time is copied before the stored value is overwritten, so the old and
                // new values can both be logged.
                long ackLastAlertNotificationMs = appInstance.eventQueue.newAlertMs;
                String ackPrefix = String.format(queueOwner.instance.locale, "%s.TMMClass.setLocal_LastAlertNotification_ms: ",
                        "LevApplication");
                queueOwner.logger.log(String.format(queueOwner.instance.locale, "%s OLD Local_LastAlertNotification_ms = %s", ackPrefix,
                        queueOwner.logger.formatTimestamp(appInstance.eventQueue.localAlertNotificationMs)));
                queueOwner.logger.log(String.format(queueOwner.instance.locale, "%s NEW ackLastAlertNotification_ms = %s", ackPrefix,
                        queueOwner.logger.formatTimestamp(ackLastAlertNotificationMs)));
                // The acknowledgement is stored before the mute check, so an alert that arrives
                // while muted is marked as handled and does not sound later after unmuting.
                appInstance.eventQueue.localAlertNotificationMs = ackLastAlertNotificationMs;
                SharedPreferences.Editor editor = queueOwner.preferences.edit();
                // Stored as a decimal string under the same key name as the log lines, e.g.
                // 1700000000000 becomes "1700000000000".
                editor.putString("Local_LastAlertNotification_ms",
                        String.format(queueOwner.instance.locale, "%d", appInstance.eventQueue.localAlertNotificationMs));
                // commit() writes synchronously on this thread, and its boolean result is not
                // checked.
                editor.commit();

                if (!appInstance.eventQueue.mute) {
                    logger.log(String.format(appInstance.locale, "%s sound the alert", prefix));
                    myNotificationBuilder.f(Notification.DEFAULT_ALL);
                    soundAlert = true;
                } else {
                    logger.log(String.format(appInstance.locale, "%s don't sound the alert (new alert but muted)", prefix));
                    myNotificationBuilder.f(0);
                    soundAlert = false;
                }
            } else {
                logger.log(String.format(appInstance.locale, "%s don't sound the alert (no new alerts)", prefix));
                myNotificationBuilder.f(0);
                soundAlert = false;
            }

            String extendedRemarks;
            String myVersionRemarks;

            myVersionRemarks = String.format("Version 1.%d : %s", appInstance.versionCode, appInstance.versionName);

            int myPrivacyGroupsCount = appInstance.getMyActiveGroupRegisterPrivacyGroups(prefix, false).size();
            String myGroupLine = String.format("%d %s:", myPrivacyGroupsCount, (myPrivacyGroupsCount == 1) ? myResources.getString(R.string.notification_group) : myResources.getString(R.string.notification_groups));

            // show whether a PIN is needed or until when the install stays unlocked
            if (appInstance.eventQueue.locked) {
                String myLockLine2;

                if (appInstance.eventQueue.isPinRequired()) {
                    myLockLine2 = String.format("%s", myResources.getString(R.string.keypad_6_digit_pin_required));
                } else {

                    // The end of the unlocked window is start plus duration, e.g. a 10:00 start
                    // with a 30 minute duration shows "10:30".
                    long myUnlockedUntilMs = appInstance.eventQueue.unlockStartMs + appInstance.eventQueue.unlockDurationMs;
                    myLockLine2 = String.format("%s %s",myResources.getString(R.string.notification_unlocked_until), logger.formatMillis(myUnlockedUntilMs,"HH:mm"));
                }
                // The expanded text has one line each for the refresh rate, the group count with
                // logTag, the version and the lock state. The lock line is left out when not
                // locked.
                extendedRemarks = String.format("%s\n%s %s\n%s\n%s", myLine1, myGroupLine, logTag, myVersionRemarks, myLockLine2);
            } else {
                extendedRemarks = String.format("%s\n%s %s\n%s", myLine1, myGroupLine, logTag, myVersionRemarks);
            }

            i bigTextStyle_Updates = new i();
            bigTextStyle_Updates.b = j.c(extendedRemarks);

            if (myNotificationBuilder.k != bigTextStyle_Updates) {
                myNotificationBuilder.k = bigTextStyle_Updates;
                bigTextStyle_Updates.h(myNotificationBuilder);
            }

            notification = myNotificationBuilder.a();
            // The same notificationId is used on every call, so each post replaces the earlier
            // notification instead of adding another.
            notificationManager.notify(notificationId, notification);
            logger.log(String.format(appInstance.locale, "%s myNotifyID = %d", prefix, notificationId));

            // Only a posting that chose the sound flag is posted again. The repost keeps the same
            // builder and id, with 0 in place of the sound flag.
            if (soundAlert) {
                // after a short pause, post the notification again without sound or vibration
                Thread notificationUpdateThread = new Thread(new Runnable() {

                    @Override
                    public void run() {

                        logger.sleep(2500);

                        // This is the only change from the first posting, so title, text, icon and
                        // style stay the same.
                        myNotificationBuilder.f(0);

                        notification = myNotificationBuilder.a();
                        notificationManager.notify(notificationId, notification);

                        logger.log(String.format(appInstance.locale, "%s myNotifyID = %d", prefix, notificationId));
                    }
                });

                notificationUpdateThread.run();
            }
        }
    }

}
