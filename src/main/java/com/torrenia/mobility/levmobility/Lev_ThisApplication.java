/*
 * Holds app-wide state and turns device, place and group data into story events and notifications;
 * most methods go through appInstance (this object) and the inherited eventQueue, prefs and
 * dateTimeHelper. onCreate loads saved preferences, builds the helpers and databases, caches the
 * enabled places and the group register, and schedules the first alarm. The insert methods share
 * one path: fetch the service groups, skip those lacking a consent bit, start a row with
 * newStoryEvent, set its type and text, and insert it. postSyncNotification keeps one ongoing
 * status notification, while updateGroupNotification posts a per-group alert list under the group
 * id. LocatedDevice reads a member row and its newline-separated text blocks.
 */
package com.torrenia.mobility.levmobility;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import app.data.table.DataTable;
import app.log.ActionLog;
import app.log.DateTimeHelper;
import app.log.LogDatabase;
import app.ui.handlers.AppContextHolder;
import app.ui.handlers.BluetoothScanner;
import app.ui.handlers.CostOptionsDialog;
import app.ui.handlers.EditGroupDialog;
import app.ui.handlers.EditMemberDialog;
import app.ui.handlers.EditPlaceDialog;
import app.ui.handlers.EditTaskDialog;
import app.ui.handlers.GeoCalculator;
import app.ui.handlers.ImageHelper;
import app.ui.handlers.JourneyDialog;
import app.ui.handlers.LocalDatabase;
import app.ui.handlers.LocalDatabase.GroupRegisterTable.GroupRow;
import app.ui.handlers.LocalDatabase.StoryEventTable.StoryEventRow;
import app.ui.handlers.LocationConsentDialog;
import app.ui.handlers.LocationTracker;
import app.ui.handlers.NewMessageDialog;
import app.ui.handlers.NotificationHelper;
import app.ui.handlers.PrivacyGroupsRunnable;
import app.ui.handlers.SearchContactsDialog;
import app.ui.handlers.SearchPlaceDialog;
import app.ui.handlers.ShowSnackbarRunnable;
import app.ui.handlers.StoryEventMenuDialog;
import app.ui.handlers.GroupPage;
import app.ui.handlers.TabPageNewGroup;
import app.ui.handlers.TaskDetailMenu;
import app.ui.handlers.TaskHelper;
import app.ui.handlers.TipMenuState;
import com.google.android.material.snackbar.Snackbar;
import com.scottyab.rootbeer.RootBeer;
import com.scottyab.rootbeer.util.QLog;
import com.torrenia.mobility.trustedlocationaid.R;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class Lev_ThisApplication extends ActionLog
{
    /**
     * onCreate prints this with %.1f after the text "Version 1." into versionLabel, so 4.7 shows
     * as 1.4.7, and also copies it into appVersionBoxed.
     */
    public static final Double appVersion = 4.7;

    public LocationTracker locationTracker;
    public BluetoothScanner bluetoothScanner;
    /**
     * The device's latest location row. updateMyPlacesInOutStatus measures every place against its
     * latitude, longitude and accuracy and stamps in and out times with its locTimeMs;
     * setFromRecord measures member distances from it. setFromRecord leaves the distance null
     * while this is null, whereas updateMyPlacesInOutStatus ends its pass in its catch block with
     * no change reported.
     */
    public LogDatabase.LocationLogTable.LocationLogRow primaryCache;
    public LogDatabase.LocationLogTable.LocationLogRow secondaryCache;
    public PendingIntent notificationPendingIntent;
    /**
     * Every method that posts or cancels fetches the system NotificationManager into this field
     * first, so nothing needs to set it beforehand.
     */
    public NotificationManager notificationManager;
    /**
     * The last status notification built by postSyncNotification; before Android O its delayed
     * silent repost rebuilds it from the same builder.
     */
    public Notification notification;
    public int errorRedColor;
    public int errorRedDarkColor;
    public String notificationTitle;
    /**
     * The four age colours are read from resources near the end of onCreate and handed out by
     * getProximityCode: blue up to 5 minutes old, green up to 15, orange up to an hour and red up
     * to two days.
     */
    public int ageRedColor;
    public String notificationChannelId;
    public int ageOrangeColor;
    public int ageBlueColor;
    public int ageGreenColor;
    public int textDefaultColor;
    public int backgroundDefaultColor;
    /**
     * Holds the value of the "tbLastPrivacyPolicy" preference; setLastPrivacyPolicy sets it to
     * distanceUnit on consent and to 0 on denial, and saves it under that key.
     */
    public int rightMargin = 0;
    /**
     * Holds the value of the "tbLastTermsOfService" preference; setLastTermsOfService sets it to
     * lastTermsOfService on consent and to 0 on denial.
     */
    public int displayMode = 0;
    public ArrayList<LocalDatabase.GroupRegisterTable.GroupRow> groupRecords;
    public ArrayList<LocalDatabase.GroupRegisterTable.GroupRow> activeGroupRecords;
    /**
     * The last toast made by showToastLong, kept so that a later call with a null message can
     * cancel it.
     */
    public Toast toast;

    /**
     * Built in onCreate; supplies group colours, icon ids, decoded bitmaps, icon caches and the
     * cached checkbox and radio drawables used by the notification and toggle code.
     */
    public ImageHelper iconSet;
    public Snackbar snackbar;
    public LocalDatabase dateFormatter;
    public LevService_Monitor monitorService;

    /**
     * Defaults to true; onCreate replaces it with the "FirstClickStory" preference, keeping the
     * default when the key is absent. The other FirstClick flags are loaded the same way under
     * their own keys.
     */
    public boolean firstClickStory = true;
    public String mapGpsID = "";
    public String mapMobileID = "";
    public String pauseStartText = "";
    public boolean mapsExternal = false;
    public boolean mapFlagShowAlerts = false;
    public boolean editTrackerFlagHistory = false;
    public boolean airplaneAware = false;
    public boolean debugMode = false;
    public boolean gpsEnabled = false;

    public boolean batterySaver = false;

    /**
     * getMyActivePlaces2 sets this true when it reads enabled places, or finds none while the
     * local places agree with the version and stamp in eventQueue; deletePlaceLocal clears it.
     */
    public boolean isWaiting = false;
    /**
     * Holds the last RootBeer result stored by checkRooted, true on a device the library judges
     * rooted; onCreate runs that check once at start-up.
     */
    public boolean autoStart = false;
    public boolean hasMarkedSuspectLocations = false;
    /**
     * onCreate reads this from the "isUnitsMilesPerHour" preference.
     */
    public boolean isExpanded = false;
    /**
     * Read from the "isUnitsMetric" preference, default true. formatDistance and
     * formatDistanceFormat test it before every other unit flag, so while it is true distances
     * show in meters and kilometres whatever the other flags hold.
     */
    public boolean isCollapsed = true;
    public boolean firstClickMap = true;
    /**
     * Read from "isUnitsMilesMeters": formatDistance then shows miles from one mile up and meters
     * below it.
     */
    public boolean isHidden = false;
    public boolean locationTrackingPause = false;
    public boolean dataUpdateRequired = false;

    /**
     * Time of the last terms-of-service consent, loaded from "LastTermsOfServiceConsent_ms" and
     * stamped by setLastTermsOfService.
     */
    public long firstSeenTime = 0L;
    public boolean highlightGroup;
    public boolean highlightLastEvent;
    public boolean highlightCounts;
    public boolean editGroupFlagChild;
    /**
     * Loaded from the text preference "RegLocTime_ms"; onCreate's reset path sets it back to 0
     * when the registration values cannot be read.
     */
    public long registeredLocationTimeMs = 0L;
    public String btAddress1;
    public int accuracyLevel = 0;
    public Long editGroupRecordId;
    public Long editGroupParentGroupId;

    // BLE Adapter object
    public BluetoothAdapter bluetoothAdapter = null;

    // The Android object to scan for BLE devices
    public BluetoothLeScanner bluetoothLeScanner = null;

    /**
     * Created in onCreate just before localDatabase, after the task and image helpers.
     */
    public LogDatabase logDatabase = null;
    public LocalDatabase registerDatabase;

    /**
     * Time of the last terms-of-service denial, loaded from "LastTermsOfServiceDeny_ms" and
     * stamped by setLastTermsOfService when consent is refused.
     */
    public long lastBeaconTime = 0L;
    public int mapDisplayMode;
    public int pageIndex;
    public long lastSensorTime;
    /**
     * Loaded from "LastTermsOfService", default 1; on consent setLastTermsOfService copies it into
     * displayMode, which is saved as "tbLastTermsOfService".
     */
    public int lastTermsOfService = 1;
    public int scanMode;
    public String serverToken;
    public int screenWidth;
    public int screenHeight;
    public int orientation;
    public int themeIndex;
    public long lastBTscanTime;
    public long lastUploadTime;
    public long lastDownloadTime;
    public long lastAlertTime;
    public long lastNotificationTime;
    public long lastRefreshTime;
    public long lastSyncTime;
    public long lastCheckTime;
    public long lastPauseTime;
    public int retryCount = 3;
    public boolean notOnline;
    public boolean checkForMockLocations;
    public boolean showMapsExternallyFlag;
    public boolean showLiveLocationButton;
    public boolean useImperialFlag;
    public boolean btScanning;
    public boolean isScanning;
    public boolean firstClickContacts = false;
    public boolean firstClickSensors = false;
    public boolean serviceRunning;
    public boolean serviceBound;
    public boolean appInForeground;
    public boolean mainActivityVisible;
    public boolean startActivityVisible;
    public boolean mapReady;
    public boolean helpShown;
    public boolean purchaseChecked;
    public boolean notificationsEnabled;
    public boolean alertSoundEnabled;
    public boolean vibrateEnabled = true;
    public boolean networkAvailable;
    public boolean wifiConnected;
    public boolean dataLoaded;
    public boolean settingsLoaded;
    public boolean restartPending;
    public boolean exitRequested;

    /**
     * gotoAppSettings starts the settings screen from this activity when it is called with a null
     * activity.
     */
    public LevActivity_Start startActivity = null;
    /**
     * Null until the main screen exists. postSyncNotification updates its alert button, and a
     * denied privacy policy or terms of service asks it to show its exit dialog, each only while
     * it is set.
     */
    public LevActivity_Main mainActivity = null;

    public LevActivityFrag_EditImage editImageFragment = null;
    public LevActivityFrag_Map mapFragment = null;
    public LevActivityFrag_Help helpFragment = null;
    public LevActivityFrag_Iab iabFragment = null;
    public EditGroupDialog editGroupDialog;
    public EditMemberDialog editMemberDialog;
    public EditPlaceDialog editPlaceDialog;
    public EditTaskDialog editTaskDialog;
    public CostOptionsDialog costOptionsDialog;
    public JourneyDialog journeyDialog;
    public LocationConsentDialog locationConsentDialog;
    public NewMessageDialog newMessageDialog;
    public SearchContactsDialog searchContactsDialog;
    public SearchPlaceDialog searchPlaceDialog;
    public StoryEventMenuDialog storyEventMenuDialog;
    public TabPageNewGroup tabPageNewGroup;
    public TaskDetailMenu taskDetailMenu;
    public Long prevGroupRegisterRecId;
    public Long editAlertLogRecId;
    public Long editOdoRecId;

    /**
     * Points at this same object; the code reaches shared fields through it, so appInstance.x and
     * x name one field.
     */
    public Lev_ThisApplication appInstance = this;
    public long lastResumeTime;
    public long lastToastTime;
    /**
     * Id of the ongoing status notification; onCreate replaces 42 with the app's uid.
     * disableNotifications cancels it along with every group notification.
     */
    public int notificationId = 42;
    public String notificationText;
    public long repeatInterval;
    public boolean repeatActive;
    public int repeatCount;
    public Runnable repeatRunnable;
    public boolean groupsRefreshed;
    public boolean messagePending;
    public Runnable messageRunnable;


    //---------------------------------------------------------------------------------
    // Posts a notification summarising the alerts of one group
    // (only on API levels below 16)
    //---------------------------------------------------------------------------------
    public void showGroupNotification(LocalDatabase.GroupRegisterTable.GroupRow regGroupRec, String bigText) {
        // Returns at once on API 16 and up, where updateGroupNotification uses
        // setNotificationAllAlertsForGroup instead; below 16 it is called with the newest event's
        // text line.
        if (Build.VERSION.SDK_INT >= 16) return;
        String appTag = Lev_ThisApplication.class.getSimpleName();
        String locTag = ".setNotificationAllAlertsForGroupBigText: ";
        String logTag = appTag + locTag;
        dateTimeHelper.log(logTag);

        try {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Intent notificationIntent = new Intent(this, LevActivity_Start.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            stackBuilder.addParentStack(LevActivity_Main.class);
            stackBuilder.addNextIntent(notificationIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT means every group's notification built here
            // shares one PendingIntent, updated on each call.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);


            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(com.torrenia.mobility.trustedlocationaid.R.drawable.app_icon_alert_32);
            builder.setContentTitle(regGroupRec.groupName);
            // ContentText and SubText set here are placeholders; the later setter calls below
            // replace them before build.
            builder.setContentText("ContentText");
            builder.setGroup(regGroupRec.groupName);
            builder.setContentIntent(pendingIntent);
            builder.setSubText("SubText");
            builder.setOngoing(false);
            // Line breaks become spaces so the event text reads as a single line in the
            // notification.
            bigText = bigText.replace("\n", " ");

            // "+" marks that there are more alerts than new ones
            String numberLabel = "";
            if (regGroupRec.totalNumber > regGroupRec.numberNew) {
                numberLabel = "+";
            }
            // Example: numberNew 2 with totalNumber 5 gives "2+", while 5 of 5 gives just "5".
            String summaryLabel = String.format("%d%s", regGroupRec.numberNew, numberLabel);


            builder.setSubText(String.format("%s (%s)", regGroupRec.groupName, summaryLabel));
            builder.setContentTitle(regGroupRec.groupName);
            builder.setContentText(bigText);

            builder.setColor(iconSet.getColorIdFor(regGroupRec.groupColour).intValue());
            builder.setNumber(regGroupRec.numberNew);
            Notification n = builder.build();

            // Posted under the register group id, so each group replaces only its own
            // notification, and disableNotificationGroup cancels it by the same id.
            notificationManager.notify(regGroupRec.registerGroupId.intValue(), n);

            String fmt = "%s RegGroupID = %d";
            dateTimeHelper.log(String.format(appInstance.locale, fmt, logTag, regGroupRec.registerGroupId));
        } catch (Exception ex) {
            appInstance.logException(logTag, ex, null);
        }
    }



    //-----------------------------------------------------------------
    // Basic and pending members may not view story events of a group;
    // returns false for them and on any error
    //-----------------------------------------------------------------
    public boolean isGroupActive(LocalDatabase.GroupRegisterTable.GroupRow regGroupRec) {
        // Returns true only when both restriction flags are 0; membersOnly 0 with pending 1 gives
        // false. A null flag throws inside the try, and since result starts false the method also
        // returns false then.
        String locTag = String.format(appInstance.locale, "%s.IsGroupActive: ", "Lev_ThisApplication");
        boolean isActive = true;
        boolean result = false;
        String fmt;

        try {
            if (regGroupRec.membersOnlyRestrictionFlag.longValue() != 0L) {
                fmt = "%s Basic members not allowed to view story events for group %s";
                dateTimeHelper.log(String.format(appInstance.locale, fmt, locTag, regGroupRec.groupName));
                isActive = false;
            } else if (regGroupRec.pendingRestrictionFlag.longValue() != 0L) {
                fmt = "%s Pending members not allowed to view story events for group %s";
                dateTimeHelper.log(String.format(appInstance.locale, fmt, locTag, regGroupRec.groupName));
                isActive = false;
            }
            result = isActive;
        } catch (Exception ex) {
            appInstance.logException(locTag, ex, null);
        }

        return result;
    }
    /**
     * -1 while the status icon is not animating; postSyncNotification with syncing true steps it
     * through 0 to 7, and a call with false puts it back to -1, which stops iconAnimator.
     */
    public int animationIndex = -1;
    /**
     * Created in onCreate. Every place, group and story event read goes through it, so none of
     * those methods may run before onCreate has made it.
     */
    public LocalDatabase localDatabase;
    /**
     * Set by getMyActiveGroupRegisterPrivacyGroups to the comma-separated names of the active
     * groups, and printed after the group count in the status notification's expanded text.
     */
    public String logTag;

    /**
     * Runs on animatorThread and posts one animation frame of the status icon per turn.
     */
    public Runnable iconAnimator = new Runnable() {

        // Advances the notification animation after a short pause.
        @Override
        public void run() {
            final String subTag =
                "Lev_ThisApplication" + ".RunnableNotificationNextAnimation.run: ";
            dateTimeHelper.log(subTag);

            // Sleeps 500 ms, then posts the next frame while animationIndex is 0 or more.
            // postSyncNotification calls startIconAnimator from this very thread, which starts a
            // successor, so frames follow roughly every 650 ms, counting postSyncNotification's
            // own 150 ms pause, until a non-syncing call sets -1.
            dateTimeHelper.sleep(500);
            if (animationIndex >= 0){
                dateTimeHelper.log(subTag+"doing next animation");
                postSyncNotification(subTag, true);
            }
        }
    };
    /**
     * The thread currently running iconAnimator, or null before the first syncing notification.
     */
    private Thread animatorThread;

    // Starts iconAnimator on a new thread unless one is running; the running one may pass its turn on.
    private synchronized void startIconAnimator() {
        // Example: while frame 3 is posted from animatorThread itself, the third test passes and a
        // thread for frame 4 starts; a syncing call from another thread while the animator sleeps
        // finds it alive and starts nothing. The method is synchronized so two callers cannot both
        // see a dead thread and start two.
        if (animatorThread == null || !animatorThread.isAlive() || Thread.currentThread() == animatorThread) {
            animatorThread = new Thread(iconAnimator);
            animatorThread.start();
        }
    }

    /**
     * Carries one destination and one message body and sends them on whatever thread runs it;
     * runInBackground gives each instance a new thread.
     */
    public class SendSmsRunnable implements Runnable {

        public String myDestination;
        public String myMessage;

        @Override
        public void run() {

            final String prefix = "Lev_ThisApplication".concat(".Runnable_Send_SMS.run(): ");
            dateTimeHelper.log(String.format(appInstance.locale, "%s %s %s", prefix, myDestination, myMessage));

            try {
                SmsManager smsManager = SmsManager.getDefault();
                // The null service centre address makes the default one used, and the null sent
                // and delivery intents mean no result comes back; only an exception thrown by this
                // call is logged.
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
     * Maps a sync status id to its display name.
     */
    public static final class SyncStatus {

        /**
         * The array index is the status id, so valid ids run from 0 to 4.
         */
        public static final String [] mySyncStatus = { "Unknown", "Offline", "Online", "Error", "InSync"};

        public static String getStatusName(int id) {

            // Ids outside 0 to 4 give "" instead of an index error: 2 gives "Online", 7 gives "".
            if ((id < 0) || (id > 4)) {
                return "";
            }
            else {
                return mySyncStatus[id];
            }
        }
    }

    /**
     * Builds the ongoing status notification and posts it under notificationId;
     * refreshNotifications calls it with syncing false, iconAnimator with true. Line one shows the
     * refresh rate, line two the alert state, and the expanded text adds the group count with
     * names, the version and, while locked, a lock line. Android O and later take the first branch
     * with the "service" channel; older versions take the second, which also sounds a new alert
     * once and reposts silently.
     */
    public void postSyncNotification(String reason, boolean syncing) {
        final String prefix;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            prefix = String.format(appInstance.locale, "%s.setNotificationServiceOreo(%s): ", "Lev_ThisApplication", reason);
            dateTimeHelper.log(prefix.concat(reason));

            Resources myResources = AppContextHolder.appContext.getResources();

            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            int refreshRateMinutes;
            String myOptimisingString = "";

            // Integer division of seconds: 299 s gives 4 minutes, and anything under 60 s gives 0.
            refreshRateMinutes = appInstance.eventQueue.refreshSeconds / 60;

            // The optimising note is only added for rates under 5 minutes, so a 10-minute rate
            // never shows it even while eventQueue.optimising is set.
            if (refreshRateMinutes < 5) {
                if (appInstance.eventQueue.optimising)
                    myOptimisingString = String.format(" %s",myResources.getString(R.string.notification_refresh_optimising));
            }

            String myBluetoothSuffix = "";

            // The Bluetooth suffix reaches only the non-syncing title further down.
            if (appInstance.bluetoothScanner != null)
                myBluetoothSuffix = " (+Bluetooth)";

            // Example: refreshSeconds 60 gives the rate label, then 1 with the singular minute
            // string; 120 gives 2 with the plural string.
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

            // Three states: not registered, registered and active, or registered but not active;
            // only the active state counts events and may touch the main screen's alert button.
            if (!appInstance.eventQueue.registered) {

                myLine2 = myResources.getString(R.string.notification_unregistered);
            }
            else if (appInstance.eventQueue.active) {

                dateTimeHelper.nowUtcMillis();
                dateTimeHelper.log(String.format(appInstance.locale, "%s LTA.MyActiveGroupIDs=%s", prefix, appInstance.activeGroupIds));

                // Both counts use the comma-separated activeGroupIds saved by
                // getMyActiveGroupRegisterPrivacyGroups, so they cover only the groups that passed
                // isGroupActive at the last rebuild.
                int myNewEvents = appInstance.localDatabase.storyEvents.countNewEvents(appInstance.activeGroupIds);
                int myAlerts = appInstance.localDatabase.storyEvents.countAlerts(appInstance.activeGroupIds);
                boolean setAlert;

                // newAlertMs differing from lastAlertMs marks an alert newer than the last one
                // shown; that case adds a ticker, uses the alert icon and clears the subtext.
                if (appInstance.eventQueue.newAlertMs != appInstance.eventQueue.lastAlertMs) {
                    ticker = String.format("%s %s",
                            myResources.getString(R.string.notification_new_alert),
                            dateTimeHelper.formatRecentAt(new Timestamp(appInstance.eventQueue.newAlertMs), "???", "HH:mm", "MMM dd"));
                    myLine2 = String.format("%s, %s ",
                            myResources.getString(R.string.notification_new_alert),
                            dateTimeHelper.formatRecentAt(new Timestamp(appInstance.eventQueue.newAlertMs), "???", "HH:mm", "MMM dd"));
                    icon_to_display = R.drawable.app_icon_alert_32;
                    mySubText = null;
                    setAlert = true;
                }
                else {
                    // With no new alert, any remaining alerts still show the alert icon with their
                    // count and latest alert time; zero alerts fall back to the plain icon and
                    // repeat line one after the no-alerts text.
                    if (myAlerts > 0) {
                        String.format("%d %s",
                                myAlerts,
                                (myAlerts == 1)
                                        ? myResources.getString(R.string.notification_alert)
                                        : myResources.getString(R.string.notification_alerts));
                        mySubText = String.format("%s %s",
                                myResources.getString(R.string.notification_last_alert),
                                dateTimeHelper.formatRecentAt(new Timestamp(appInstance.eventQueue.lastAlertMs), "???", "HH:mm", "MMM dd"));
                        // e.g. "2 alerts latest 23:59"
                        myLine2 = String.format("%d %s, %s %s ",
                                myAlerts,
                                (myAlerts == 1)
                                        ? myResources.getString(R.string.notification_alert)
                                        : myResources.getString(R.string.notification_alerts),
                                myResources.getString(R.string.notification_latest),
                                dateTimeHelper.formatRecentAt(new Timestamp(appInstance.eventQueue.lastAlertMs), "???", "HH:mm", "MMM dd"));
                        icon_to_display = R.drawable.app_icon_alert_32;
                        setAlert = true;
                    } else {
                        mySubText = String.format("%s %s",
                                myResources.getString(R.string.notification_last_alert),
                                dateTimeHelper.formatRecentAt(new Timestamp(appInstance.eventQueue.lastAlertMs), "???", "HH:mm", "MMM dd"));

                        String myNotificationMessage = myResources.getString(R.string.notification_no_alerts);
                        icon_to_display = R.drawable.app_icon_32;

                        myLine2 = String.format("%s, %s", myNotificationMessage, myLine1);
                        setAlert = false;
                    }
                }

                // setAlert decides whether the main screen shows its alert button; the new event
                // and alert counts are passed with it.
                if (appInstance.mainActivity != null) {
                    appInstance.mainActivity.showHideAlertFab(setAlert, myNewEvents, myAlerts);
                }
            }
            else {
                // account is not active

                myLine2 = myResources.getString(R.string.notification_not_active);
            }

            // tap on notification moves user to main activity
            dateTimeHelper.sleep(150);
            // Tapping opens LevActivity_Start on top of LevActivity_Main's parent stack; request
            // code 0 with FLAG_UPDATE_CURRENT makes every call update one shared PendingIntent
            // instead of creating another.
            Intent notificationIntent = new Intent(this, LevActivity_Start.class);

            TaskStackBuilder myStackBuilder = TaskStackBuilder.create(this);
            myStackBuilder.addParentStack(LevActivity_Main.class);
            myStackBuilder.addNextIntent(notificationIntent);

            PendingIntent myPendingIntent = myStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            String myNotificationTitle;

            if (syncing) {
                // The index is advanced before it is read, so the first frame shown is index 1
                // (p2).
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

                    // Trace: a first syncing call turns -1 into 0 above and 1 here, showing p2;
                    // after p8 at index 7 the next call reaches 8, wraps to 0 and shows p1.
                    animationIndex++;
                    if (animationIndex >= 8) animationIndex = 0;
                    icon_to_display = imageArray[animationIndex];

                    // A syncing call starts a thread running iconAnimator unless one is
                    // already running. A null iconAnimator gives a thread that does nothing.
                    startIconAnimator();
                }

                myNotificationTitle = String.format("%s %s",
                        myResources.getString(R.string.app_name),
                        myResources.getString(R.string.story_syncing));
            } else {
                // Setting -1 also stops the animator thread after its next sleep, since
                // iconAnimator only posts while the index is 0 or more.
                animationIndex = -1;

                myNotificationTitle = String.format("%s %s%s",
                        myResources.getString(R.string.app_name),
                        myResources.getString(R.string.notification_is_active),
                        myBluetoothSuffix);
            }

            // On O and later the system does not show a notification whose channel was never
            // created, so the "service" channel must exist before this runs.
            Notification.Builder myNotificationBuilder = new Notification.Builder(getApplicationContext(), "service")
                    .setContentTitle(myNotificationTitle)
                    .setContentText(myLine2)
                    .setSmallIcon(icon_to_display)
                    .setAutoCancel(true);

            myNotificationBuilder.setGroup(appInstance.groupKey);

            myNotificationBuilder.setSubText(mySubText);
            myNotificationBuilder.setContentIntent(myPendingIntent);
            myNotificationBuilder.setTicker(ticker);
            myNotificationBuilder.setOngoing(true);

            String notifyText;
            String notifyVersion;

            // Example: versionCode 57 with versionName "4.7" gives "Version 1.57 : 4.7".
            notifyVersion = String.format("Version 1.%d : %s", appInstance.versionCode, appInstance.versionName);

            // false asks for the active groups. A null result leaves the notification unposted in
            // this branch, because notify sits inside the else below.
            ArrayList<LocalDatabase.GroupRegisterTable.GroupRow> myPrivacyGroups = appInstance.getMyActiveGroupRegisterPrivacyGroups(prefix, false);
            if (myPrivacyGroups == null) {
                dateTimeHelper.log(prefix.concat("MyActiveGroupRegister == null, getMyActiveGroupRegisterPrivacyGroups FAILED"));
            } else {
                int myPrivacyGroupsCount = myPrivacyGroups.size();

                String myGroupLine = String.format("%d %s:", myPrivacyGroupsCount, (myPrivacyGroupsCount == 1) ? myResources.getString(R.string.notification_group) : myResources.getString(R.string.notification_groups));

                // show whether a PIN is needed or until when the install stays unlocked
                if (appInstance.eventQueue.locked) {
                    String myLockLine2;

                    // isPinRequired true shows the six-digit PIN line; otherwise the
                    // unlocked-until time is shown, for example unlockStartMs at 10:00 plus an
                    // unlockDurationMs of 30 minutes gives 10:30.
                    if (appInstance.eventQueue.isPinRequired()) {
                        myLockLine2 = String.format("%s", myResources.getString(R.string.keypad_6_digit_pin_required));
                    } else {

                        long myUnlockedUntilMs = appInstance.eventQueue.unlockStartMs + appInstance.eventQueue.unlockDurationMs;
                        myLockLine2 = String.format("%s %s",myResources.getString(R.string.notification_unlocked_until), dateTimeHelper.formatMillis(myUnlockedUntilMs,"HH:mm"));
                    }
                    // Expanded text: the refresh line, the group count followed by logTag's group
                    // names, the version line and, only while locked, the lock line.
                    notifyText = String.format("%s\n%s %s\n%s\n%s", myLine1, myGroupLine, logTag, notifyVersion, myLockLine2);
                } else {
                    notifyText = String.format("%s\n%s %s\n%s", myLine1, myGroupLine, logTag, notifyVersion);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    myNotificationBuilder.setStyle(new Notification.BigTextStyle().bigText(notifyText));
                }

                notification = myNotificationBuilder.build();
                notificationManager.notify(notificationId, notification);
                dateTimeHelper.log(String.format(appInstance.locale, "%s myNotifyID = %d", prefix, notificationId));
            }
        }
        else {
            // Before Android O: the same texts as the branch above, built with NotificationCompat
            // and no channel; this branch also sets content info and decides whether the post
            // sounds.
            prefix = String.format(appInstance.locale, "%s.setNotificationService(%s): ", "Lev_ThisApplication", reason);
            dateTimeHelper.log(prefix.concat(reason));

            Resources myResources = AppContextHolder.appContext.getResources();

            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            int refreshRateMinutes;
            String myOptimisingString = "";

            refreshRateMinutes = appInstance.eventQueue.refreshSeconds / 60;

            if (refreshRateMinutes < 5) {
                if (appInstance.eventQueue.optimising)
                    myOptimisingString = String.format(" %s",myResources.getString(R.string.notification_refresh_optimising));
            }

            String myBluetoothSuffix = "";

            if (appInstance.bluetoothScanner != null)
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

            if (!appInstance.eventQueue.registered) {

                myNotificationMessage = myResources.getString(R.string.notification_unregistered);
                // An unregistered device shows the same text in both places; content info carries
                // myNotificationMessage.
                myLine2 = myResources.getString(R.string.notification_unregistered);
            }
            else if (appInstance.eventQueue.active) {

                dateTimeHelper.nowUtcMillis();
                dateTimeHelper.log(String.format(appInstance.locale, "%s LTA.MyActiveGroupIDs=%s", prefix, appInstance.activeGroupIds));

                int myNewEvents = appInstance.localDatabase.storyEvents.countNewEvents(appInstance.activeGroupIds);
                int myAlerts = appInstance.localDatabase.storyEvents.countAlerts(appInstance.activeGroupIds);
                boolean setAlert;

                if (appInstance.eventQueue.newAlertMs != appInstance.eventQueue.lastAlertMs) {
                    ticker = String.format("%s %s",
                            myResources.getString(R.string.notification_new_alert),
                            dateTimeHelper.formatRecentAt(new Timestamp(appInstance.eventQueue.newAlertMs), "???", "HH:mm", "MMM dd"));
                    // On a new alert the content info repeats the ticker text.
                    myNotificationMessage = ticker;
                    myLine2 = String.format("%s, %s ",
                            myResources.getString(R.string.notification_new_alert),
                            dateTimeHelper.formatRecentAt(new Timestamp(appInstance.eventQueue.newAlertMs), "???", "HH:mm", "MMM dd"));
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
                                dateTimeHelper.formatRecentAt(new Timestamp(appInstance.eventQueue.lastAlertMs), "???", "HH:mm", "MMM dd"));
                        // e.g. "2 alerts latest 23:59"
                        myLine2 = String.format("%d %s, %s %s ",
                                myAlerts,
                                (myAlerts == 1)
                                        ? myResources.getString(R.string.notification_alert)
                                        : myResources.getString(R.string.notification_alerts),
                                myResources.getString(R.string.notification_latest),
                                dateTimeHelper.formatRecentAt(new Timestamp(appInstance.eventQueue.lastAlertMs), "???", "HH:mm", "MMM dd"));
                        icon_to_display = R.drawable.app_icon_alert_32;
                        setAlert = true;
                    } else {
                        mySubText = String.format("%s %s",
                                myResources.getString(R.string.notification_last_alert),
                                dateTimeHelper.formatRecentAt(new Timestamp(appInstance.eventQueue.lastAlertMs), "???", "HH:mm", "MMM dd"));

                        myNotificationMessage = myResources.getString(R.string.notification_no_alerts);
                        icon_to_display = R.drawable.app_icon_32;

                        myLine2 = String.format("%s, %s", myNotificationMessage, myLine1);
                        setAlert = false;
                    }
                }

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
            dateTimeHelper.sleep(150);
            Intent notificationIntent = new Intent(this, LevActivity_Start.class);

            TaskStackBuilder myStackBuilder = TaskStackBuilder.create(this);
            myStackBuilder.addParentStack(LevActivity_Main.class);
            myStackBuilder.addNextIntent(notificationIntent);

            PendingIntent myPendingIntent = myStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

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

                    startIconAnimator();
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

            // final because the delayed repost thread further down builds from this same builder
            // again.
            final NotificationCompat.Builder myNotificationBuilder = new NotificationCompat.Builder(this);
            myNotificationBuilder.setSmallIcon(icon_to_display);
            myNotificationBuilder.setContentTitle(myNotificationTitle);
            myNotificationBuilder.setContentText(myLine2);
            myNotificationBuilder.setContentIntent(myPendingIntent);
            myNotificationBuilder.setGroup(appInstance.groupKey);
            myNotificationBuilder.setSubText(mySubText);
            // Content info carries the short status: the new-alert text, the alert count, the
            // no-alerts text or the not-active text.
            myNotificationBuilder.setContentInfo(myNotificationMessage);
            myNotificationBuilder.setTicker(ticker);
            myNotificationBuilder.setOngoing(true);

            dateTimeHelper.log(String.format(appInstance.locale, "%s LTA.TMM.DB_LastAlertTimestamp_ms = %s", prefix,
                    dateTimeHelper.formatIsoUtcMillis(appInstance.eventQueue.newAlertMs)));
            dateTimeHelper.log(String.format(appInstance.locale, "%s LTA.TMM.Local_LastAlertNotification_ms = %s", prefix,
                    dateTimeHelper.formatIsoUtcMillis(appInstance.eventQueue.localAlertNotificationMs)));

            boolean soundAlert;

            // A new alert sounds only once: the first post that sees newAlertMs differ from
            // localAlertNotificationMs records it and persists it, so later refreshes of the same
            // alert compare equal and stay silent, although the ticker and alert icon remain.
            if (appInstance.eventQueue.newAlertMs != appInstance.eventQueue.localAlertNotificationMs) {
                dateTimeHelper.log(String.format(appInstance.locale,
                        "%s LTA.TMM.DB_LastAlertTimestamp_ms != LTA.TMM.Local_LastAlertNotification_ms", prefix));

                // remember the newest alert as notified and persist it in the preferences
                ActionLog queueOwner = appInstance;
                long ackLastAlertNotificationMs = appInstance.eventQueue.newAlertMs;
                String ackPrefix = String.format(queueOwner.locale, "%s.TMMClass.setLocal_LastAlertNotification_ms: ",
                        "LevApplication");
                queueOwner.dateTimeHelper.log(String.format(queueOwner.locale, "%s OLD Local_LastAlertNotification_ms = %s", ackPrefix,
                        queueOwner.dateTimeHelper.formatIsoUtcMillis(appInstance.eventQueue.localAlertNotificationMs)));
                queueOwner.dateTimeHelper.log(String.format(queueOwner.locale, "%s NEW ackLastAlertNotification_ms = %s", ackPrefix,
                        queueOwner.dateTimeHelper.formatIsoUtcMillis(ackLastAlertNotificationMs)));
                appInstance.eventQueue.localAlertNotificationMs = ackLastAlertNotificationMs;
                // commit writes synchronously, so the acknowledged time is stored before the
                // notification sounds; it is kept as decimal text rather than as a long.
                SharedPreferences.Editor editor = queueOwner.prefs.edit();
                editor.putString("Local_LastAlertNotification_ms",
                        String.format(queueOwner.locale, "%d", appInstance.eventQueue.localAlertNotificationMs));
                editor.commit();

                // A muted alert is still recorded as notified, so unmuting later does not replay
                // it.
                if (!appInstance.eventQueue.mute) {
                    dateTimeHelper.log(String.format(appInstance.locale, "%s sound the alert", prefix));
                    myNotificationBuilder.setDefaults(Notification.DEFAULT_ALL);
                    soundAlert = true;
                } else {
                    dateTimeHelper.log(String.format(appInstance.locale, "%s don't sound the alert (new alert but muted)", prefix));
                    myNotificationBuilder.setDefaults(0);
                    soundAlert = false;
                }
            } else {
                dateTimeHelper.log(String.format(appInstance.locale, "%s don't sound the alert (no new alerts)", prefix));
                myNotificationBuilder.setDefaults(0);
                soundAlert = false;
            }

            String extendedRemarks;
            String myVersionRemarks;

            myVersionRemarks = String.format("Version 1.%d : %s", appInstance.versionCode, appInstance.versionName);

            // Counts the active groups, the false argument, for the group line of the expanded
            // text.
            int myPrivacyGroupsCount = appInstance.getMyActiveGroupRegisterPrivacyGroups(prefix, false).size();
            String myGroupLine = String.format("%d %s:", myPrivacyGroupsCount, (myPrivacyGroupsCount == 1) ? myResources.getString(R.string.notification_group) : myResources.getString(R.string.notification_groups));

            // show whether a PIN is needed or until when the install stays unlocked
            if (appInstance.eventQueue.locked) {
                String myLockLine2;

                if (appInstance.eventQueue.isPinRequired()) {
                    myLockLine2 = String.format("%s", myResources.getString(R.string.keypad_6_digit_pin_required));
                } else {

                    long myUnlockedUntilMs = appInstance.eventQueue.unlockStartMs + appInstance.eventQueue.unlockDurationMs;
                    myLockLine2 = String.format("%s %s",myResources.getString(R.string.notification_unlocked_until), dateTimeHelper.formatMillis(myUnlockedUntilMs,"HH:mm"));
                }
                extendedRemarks = String.format("%s\n%s %s\n%s\n%s", myLine1, myGroupLine, logTag, myVersionRemarks, myLockLine2);
            } else {
                extendedRemarks = String.format("%s\n%s %s\n%s", myLine1, myGroupLine, logTag, myVersionRemarks);
            }

            NotificationCompat.BigTextStyle bigTextStyle_Updates = new NotificationCompat.BigTextStyle();
            bigTextStyle_Updates.bigText(extendedRemarks);

            // When expanded the notification shows the multi-line remarks; when collapsed, the
            // title and myLine2.
            myNotificationBuilder.setStyle(bigTextStyle_Updates);

            notification = myNotificationBuilder.build();
            notificationManager.notify(notificationId, notification);
            dateTimeHelper.log(String.format(appInstance.locale, "%s myNotifyID = %d", prefix, notificationId));

            if (soundAlert) {
                // after a short pause, post the notification again without sound or vibration
                Thread notificationUpdateThread = new Thread(new Runnable() {

                    @Override
                    public void run() {

                        // Runs on its own thread, so the 2.5 s wait does not hold up the caller.
                        dateTimeHelper.sleep(2500);

                        // Clearing the defaults before rebuilding drops DEFAULT_ALL, so the repost
                        // under the same id replaces the notification without sound or vibration.
                        myNotificationBuilder.setDefaults(0);

                        notification = myNotificationBuilder.build();
                        notificationManager.notify(notificationId, notification);

                        dateTimeHelper.log(String.format(appInstance.locale, "%s myNotifyID = %d", prefix, notificationId));
                    }
                });

                notificationUpdateThread.start();
            }
        }
    }

    public long lastUpdateTime = 6L;

    /**
     * onCreate loads it from "ClientTaskTemplateLastDelete_ms"; it stays 0 until a value has been
     * saved.
     */
    public long clientTaskTemplateLastDeleteMs = 0L;


    /**
     * Enabled places read by getMyActivePlaces2, null until the first read;
     * updateMyPlacesInOutStatus walks this list and writes each place's distance and status back
     * into these same rows.
     */
    public List<LocalDatabase.GroupPlacesTable.PlaceRow> groupList;
	/**
	 * syncGroupPlacesFromDb clears this after new places arrive, which makes the next
	 * updateMyPlacesInOutStatus reload groupList before checking.
	 */
	public boolean myActivePlacesPopulated;

    /**
     * Cache of the groups that passed isGroupActive, rebuilt by
     * getMyActiveGroupRegisterPrivacyGroups whenever activeGroupsPopulated is false.
     */
    public ArrayList<LocalDatabase.GroupRegisterTable.GroupRow> activeGroups;

	public int ageDefaultColor;

	// Age codes returned by getProximityCode
	public int stateCode;
	/**
	 * Returned by getProximityCode for a time in the future; stateCode covers a null time and
	 * anything older than two days.
	 */
	public int invalidDistanceCode;
	public boolean newCost;
    public boolean isPaused = true;
    /**
     * onCreate reads this from the "isUnitsKilometersPerHour" preference, default true.
     */
    public boolean batteryOptimised = true;

    /**
     * "Landscape", "Portrait" or "Sensor"; setRequiredOrientation reloads it from the
     * "lp_screenorientation" preference, and every comparison is exact and case-sensitive.
     */
    public String orientationMode = "Landscape";


	// Sets the button's left drawable to the named drawable resource, or to the default geofence icon
	public void setPlaceLeftDrawable(ToggleButton particularButton,
									 String iconName //the name of the icon , as string
	)
	{
		// Looks the icon up by name among the package's drawables; getIdentifier returns 0 when
		// none matches, so a null, empty or unknown name, or an exception, all end with the
		// geofence icon. The top, right and bottom drawables are kept as they were.
		String _DETAIL_ = String.format("%s.setPlaceLeftDrawable: ", "Lev_ThisApplication");
		Drawable[] iconsArray = particularButton.getCompoundDrawables();

		Resources resources = AppContextHolder.appContext.getResources();
		if (iconName != null)
		{
			try
			{
				if (iconName.length() != 0)
				{
					int initialicon = resources.getIdentifier(iconName, "drawable", appInstance.packageName);
					if (initialicon > 0)
					{
						Drawable icon = ResourcesCompat.getDrawable(resources, initialicon, null);
						particularButton.setCompoundDrawablesWithIntrinsicBounds(icon,iconsArray[1],iconsArray[2],iconsArray[3] );
						// Returning here skips the default icon below.
						return;
					}
				}
			}
			catch (Exception x)
			{
				appInstance.logError( _DETAIL_, x, null);
			}
		}
		// default icon
		Drawable icon = ResourcesCompat.getDrawable( resources, R.drawable.map_geofence_32, null);
		particularButton.setCompoundDrawablesWithIntrinsicBounds(icon,iconsArray[1],iconsArray[2],iconsArray[3] );
	}

	/**
	 * Shows a snackbar with a message resource and two icons on the current screen for 5000 ms,
	 * and does nothing while currentActivity or rootView is null. The work is posted with
	 * runOnUiThread, so any thread may call it.
	 */
	public void showSnackbar(int strResMsg, int iconResA, int iconResB)
	{
		String _DETAIL_ = String.format(appInstance.locale, "%s.showSnackbar: ", "Lev_ThisApplication");
		if ( appInstance.currentActivity  == null)
		{
			dateTimeHelper.log( _DETAIL_ + "currentActivity == null");
			return;
		}
		if ( appInstance.rootView == null)
		{
			dateTimeHelper.log( _DETAIL_+ "vroot == null");
			return;
		}
		Resources resources =  AppContextHolder.appContext.getResources();

		// getDrawable throws for an unknown resource id, and nothing in this method catches it.
		Drawable imageA = ResourcesCompat.getDrawable(resources,iconResA, null);
		Drawable imageB = ResourcesCompat.getDrawable(resources,iconResB, null);

		String _DETAIL2_ = String.format(appInstance.locale, "%s.showSnackbar: ", "Lev_ThisApplication");
		if ( appInstance.currentActivity  == null)
		{
			dateTimeHelper.log( _DETAIL2_ + "currentActivity == null");
			return;
		}
		if (appInstance.rootView == null)
		{
			dateTimeHelper.log( _DETAIL2_+ "vroot == null");
			return;
		}

		String sMsg = resources.getString(strResMsg);
		dateTimeHelper.log(_DETAIL2_ + sMsg);
		// Note the order: the runnable receives imageB before imageA.
		appInstance.currentActivity.runOnUiThread(new ShowSnackbarRunnable( this, sMsg, _DETAIL2_,strResMsg,
				5000, imageB, imageA));
	}


	public LocalDatabase.StoryEventTable.StoryEventRow newStoryEvent(Long MyDevicePlace)
	{
		String _DETAIL_ = String.format(appInstance.locale, "%s.NewStoryEvent: ", "Lev_ThisApplication");
		LocalDatabase.StoryEventTable.StoryEventRow storyEvent = null;
		Long nowMs = dateTimeHelper.nowUtcMillis();
		Timestamp nowTimestamp = new Timestamp(nowMs);

		try
		{
			// Look up the member label and member id of this device for the place
			String MyDeviceMemberLabel = appInstance.localDatabase.groupRegister.getMemberLabel(MyDevicePlace, appInstance.myDevice.memberId);
			if (MyDeviceMemberLabel == null)
			{ dateTimeHelper.log(_DETAIL_ + "MyDeviceMemberLabel == null"); return storyEvent; }
			if (MyDeviceMemberLabel.length() <= 0)
			{ dateTimeHelper.log(_DETAIL_ + "MyDeviceMemberLabel.length() <= 0"); return storyEvent;}
			Long MyDeviceRegMemberID =appInstance.localDatabase.groupRegister.getMemberId(MyDevicePlace, appInstance.myDevice.memberId);
			if (MyDeviceRegMemberID == null)
			{ dateTimeHelper.log(_DETAIL_ + "MyDeviceRegMemberID == null"); return storyEvent;}

			LocalDatabase.StoryEventTable.StoryEventRow inOutStoryEvent = appInstance.localDatabase.storyEvents.new StoryEventRow();
			inOutStoryEvent.eventId = null;
			inOutStoryEvent.isAutoGenerated = true;
			inOutStoryEvent.timestamp = nowTimestamp;
			inOutStoryEvent.createdTime = nowMs;

			inOutStoryEvent.eventType = null;
			// fromTmmId and extraU both carry this device's memberId, while memberId and valueB
			// carry its member id within this group.
			inOutStoryEvent.fromTmmId = (long)appInstance.myDevice.memberId;
			inOutStoryEvent.actorName = MyDeviceMemberLabel;
			inOutStoryEvent.details = MyDeviceMemberLabel;

			inOutStoryEvent.memberId = MyDeviceRegMemberID;
			inOutStoryEvent.valueB = MyDeviceRegMemberID;

			inOutStoryEvent.durationMs = (long) 0;
			// The event type is not set yet: each writer builds the description again once it has.
			inOutStoryEvent.description = getReformedStoryEventText( inOutStoryEvent);
			inOutStoryEvent.extraInfo = null;
			// sortTime, eventTime and timestamp all start at the same instant; callers such as the
			// screen checks move timestamp to the real event time afterwards.
			inOutStoryEvent.sortTime = nowTimestamp;
			inOutStoryEvent.updateTime = nowMs;
			inOutStoryEvent.regGroupId = MyDevicePlace;


			inOutStoryEvent.extraX = null;
			inOutStoryEvent.extraY = null;
			inOutStoryEvent.extraZ = null;
			inOutStoryEvent.extraA = null;
			inOutStoryEvent.extraB = null;
			inOutStoryEvent.extraD = null;

			// extraF and extraH repeat the creation time in milliseconds.
			inOutStoryEvent.extraF = nowMs;
			inOutStoryEvent.extraJ = null;
			inOutStoryEvent.extraK = null;
			inOutStoryEvent.extraI = null;
			inOutStoryEvent.extraU = (long)appInstance.myDevice.memberId;
			inOutStoryEvent.extraH = nowMs;

			inOutStoryEvent.eventTime = nowTimestamp;
			inOutStoryEvent.isRead = false;

			storyEvent = inOutStoryEvent; // return value
		}
		catch (Exception x){ appInstance.logError( _DETAIL_, x, null); }
		return storyEvent;
	}

	/**
	 * Requests the orientation named by orientationMode for myActivity. Returns true only when the
	 * current shape disagrees with the mode and a rotation was asked for: Landscape on a 1080x1920
	 * display returns true, while Landscape on 1920x1080 requests landscape again and returns
	 * false. Sensor never returns true, and a null activity returns false.
	 */
	public boolean setRequiredOrientation(String detail, //string describing the calling function
										  AppCompatActivity myActivity
	)
	{
		String _DETAIL_ = String.format("%s.SetRequiredOrientation(%s): ", "Lev_ThisApplication", detail);

		if (myActivity == null)
		{
			dateTimeHelper.log(String.format("%s LTA.myActivity == null", _DETAIL_));
			return false;
		}
		// Metrics are refreshed first so the width and height tests below use this activity's
		// display.
		appInstance.updateDisplayMetrics(myActivity);
		dateTimeHelper.log(String.format("%s Initial: DisplayMetrics density=%f, densityDpi=%d, wxh=%dx%d scaledDensity=%f",
				_DETAIL_,
				appInstance.displayMetrics.density, appInstance.displayMetrics.densityDpi,
				appInstance.displayMetrics.widthPixels, appInstance.displayMetrics.heightPixels,
				appInstance.displayMetrics.scaledDensity));

		// last-known orientation mode from the saved preference
		appInstance.orientationMode = appInstance.prefs.getString("lp_screenorientation",appInstance.orientationMode);
		dateTimeHelper.log(String.format("%s LTA.myScreenOrientation = %s", _DETAIL_, appInstance.orientationMode));

		// Equal sides count as not wider, so a square display in Landscape mode also asks for a
		// rotation and returns true.
		if (appInstance.isLandscapeMode() && (!(appInstance.isWiderThanTall())))
		{
			dateTimeHelper.log(String.format("%s CHANGING ScreenOrientation to SCREEN_ORIENTATION_LANDSCAPE", _DETAIL_));
			myActivity.setRequestedOrientation(0);//SCREEN_ORIENTATION_LANDSCAPE
			return true;
		}
		if (appInstance.appInstance.orientationMode.equals("Portrait"))
		{
			if (appInstance.appInstance.displayMetrics == null)
			{appInstance.updateDisplayMetrics(appInstance.appInstance.currentActivity);}
			DisplayMetrics dm =  appInstance.appInstance.displayMetrics;
			// Equal sides count as tall, so a square display in Portrait mode needs no rotation.
			boolean isTall = (dm.widthPixels <= dm.heightPixels);
			if ( ! isTall)
			{
				dateTimeHelper.log(String.format("%s CHANGING ScreenOrientation to SCREEN_ORIENTATION_PORTRAIT", _DETAIL_));
				myActivity.setRequestedOrientation(1);//PORTRAIT
				return true;
			}
		}

		// Reaching here means no rotation was needed; the mode is still requested so the activity
		// stays held to it.
		if (appInstance.orientationMode.equals("Landscape"))
		{
			dateTimeHelper.log(String.format(appInstance.locale,
					"%s Setting ScreenOrientation to SCREEN_ORIENTATION_LANDSCAPE wxh=%dx%d ",
					_DETAIL_, appInstance.displayMetrics.widthPixels, appInstance.displayMetrics.heightPixels));

			myActivity.setRequestedOrientation(0);//SCREEN_ORIENTATION_LANDSCAPE
		}
		if (appInstance.orientationMode.equals("Portrait"))
		{
			dateTimeHelper.log(String.format(appInstance.locale,
					"%s Setting ScreenOrientation to SCREEN_ORIENTATION_PORTRAIT wxh=%dx%d ",
					_DETAIL_, appInstance.displayMetrics.widthPixels, appInstance.displayMetrics.heightPixels));

			myActivity.setRequestedOrientation(1);//PORTRAIT
		}
		if (appInstance.appInstance.orientationMode.equals("Sensor"))
		{
			dateTimeHelper.log(String.format(appInstance.locale,
					"%s Setting ScreenOrientation to SCREEN_ORIENTATION_SENSOR wxh=%dx%d ",
					_DETAIL_, appInstance.displayMetrics.widthPixels, appInstance.displayMetrics.heightPixels));

			myActivity.setRequestedOrientation(4); //SCREEN_ORIENTATION_SENSOR
		}
		return false;
	}//end-function:  setRequiredOrientation


	/**
	 * Copies the places of a server result set into the local places table row by row, then clears
	 * myActivePlacesPopulated so the in/out checks reload their list. A null table or one with no
	 * rows returns without touching the flag; an exception is logged and ends the copy where it
	 * stands.
	 */
	public void syncGroupPlacesFromDb(DataTable dsMyGroupPlaces)
	{
		String _DETAIL_ = String.format(appInstance.locale, "%s.SyncGroupPlaces_FromDB: ", "Lev_ThisApplication");
		try
		{
			dateTimeHelper.log(_DETAIL_ + "Start");

			if (dsMyGroupPlaces == null)
			{ dateTimeHelper.log( _DETAIL_ + "D.dsMyGroupPlaces == null"); return; }

			dsMyGroupPlaces.moveFirst();
			int cntCols = dsMyGroupPlaces.metaData.getColumnNames().length;
			int cntRows = dsMyGroupPlaces.rows.length;
			dateTimeHelper.log(String.format(appInstance.locale,
					"%s dsMyGroupPlaces: ncols=%d, nrows=%d",
					_DETAIL_, cntCols, cntRows));
			if (cntRows <= 0)
			{
				return;
			}
			else
			{
				// One PlaceRow object is refilled by readRow on each pass, so every
				// insertPlace_FromDb call receives the same object holding the current row's
				// values.
				LocalDatabase.GroupPlacesTable.PlaceRow groupPlaceRow = appInstance.localDatabase.groupPlaces.new PlaceRow();

				LocalDatabase.GroupPlacesTable.PlaceCursor groupPlaceCursor = appInstance.localDatabase.groupPlaces.new PlaceCursor(dsMyGroupPlaces);
				for ( int i = 0; i < cntRows; i++ )
				{
					groupPlaceRow.readRow(groupPlaceCursor, dsMyGroupPlaces);

					appInstance.localDatabase.groupPlaces.insertPlace_FromDb(groupPlaceRow);

					dsMyGroupPlaces.moveNext();
					// The loop ends at cntRows or when the row set runs past its last row,
					// whichever comes first.
					if (dsMyGroupPlaces.rowSet.isAfterLast()) {break;}
				}

				appInstance.myActivePlacesPopulated = false;
			}
		} catch (Exception x)
		{
			appInstance.logError( _DETAIL_, x, null);
		}
	}//end-function:syncGroupPlacesFromDb()


	// Updates the in/out zone status of each active place against appInstance.primaryCache
	public boolean updateMyPlacesInOutStatus(String detail)
	{
		String _DETAIL_ = String.format(appInstance.locale, "%s.UpdateMyPlacesInOutStatus(%s): ","Lev_ThisApplication", detail);
		dateTimeHelper.log(_DETAIL_);
		dateTimeHelper.log( _DETAIL_+ ".run()");
		// The list is reloaded when missing or marked stale; if the reload still leaves it null,
		// false is returned and nothing is checked.
		boolean statusChanged = false;
		// Check if null
		if (groupList == null)
		{
			dateTimeHelper.log(_DETAIL_ + "MyActivePlaces == null, getMyActivePlaces()");
			appInstance.getMyActivePlaces2();
		}
		//Initialise if not yet done
		else
		if (!myActivePlacesPopulated)
		{
			dateTimeHelper.log(_DETAIL_ + "IsMyActivePlacesPopulated == false, getMyActivePlaces()");
			appInstance.getMyActivePlaces2();
		}
		//Recheck if not populated
		if (groupList == null)
		{
			dateTimeHelper.log(_DETAIL_ + "MyActivePlaces == null, getMyActivePlaces FAILED");
			return statusChanged;
		}

		int cntMyActivePlaces = groupList.size();
		try {
			dateTimeHelper.log(_DETAIL_ + "Start");
			// A null primaryCache throws at the first non-null place; the catch below logs it and
			// false is returned.
			LogDatabase.LocationLogTable.LocationLogRow existingCacheRow = appInstance.primaryCache;
			LocalDatabase.GroupPlacesTable.PlaceRow placeRecord;
			for( int ix = 0; ix < cntMyActivePlaces; ix++)
			{
				placeRecord = groupList.get(ix);
				if (placeRecord == null) {continue;}

				GeoCalculator geoCalculator = new GeoCalculator(appInstance);

				// distanceKm is stored on the place row itself, so readers of groupList see the
				// latest distance even when no status changed.
				placeRecord.distanceKm = geoCalculator.distanceKm(placeRecord.latitude, placeRecord.longitude, existingCacheRow.latitude, existingCacheRow.longitude);
				double distM = placeRecord.distanceKm * 1000;
				Long inOutStatus = placeRecord.inOutStatus;
				// A null status counts as -1 and, like 0, goes to the entry test below.
				if ((inOutStatus == null ? -1 : inOutStatus) == 1) { // currently in
					// Leaving needs the distance beyond radius plus accuracy; entering needs it
					// under the radius and a radius larger than the accuracy. Example with radius
					// 100 m and accuracy 30 m: a place marked in turns out beyond 130 m, one
					// marked out turns in below 100 m; with accuracy 120 m it cannot turn in at
					// all.
					if (distM > placeRecord.radiusMeters + existingCacheRow.accuracy) {//out boundary
						placeRecord.inTime = null;
						placeRecord.outTime = existingCacheRow.locTimeMs;
						placeRecord.inOutStatus = (long) 0;
						// The new status is saved before the group check, so it is kept even when
						// the place is then removed or no event is written.
						localDatabase.groupPlaces.updatePlace(placeRecord);
						Long groupFlags = localDatabase.groupRegister.getFlags(placeRecord.regGroupId);
						if (groupFlags == null) {
							appInstance.logEvent(_DETAIL_, String.format(appInstance.locale, "OUT event: Group flags NOT FOUND for RegGroupID %d , Place %d %s will be deleted",
									placeRecord.regGroupId, placeRecord.placeId, placeRecord.placeLabel),
									null, null);
							deletePlaceLocal(placeRecord.placeId);
							continue; //ensure next step is for next place
						}
						// log the event only if the group's flags match mask 12
						if (allBitsSet(groupFlags.intValue(), 12)) {
							insertGroupPlaceInOutStoryEvent(placeRecord);
							// statusChanged turns true only when a story event was written, not
							// for every status change.
							statusChanged = true;
						}
					}
				}
				else
				{
					if ((distM < placeRecord.radiusMeters) && (placeRecord.radiusMeters > existingCacheRow.accuracy)) {//in boundary
						placeRecord.inTime = existingCacheRow.locTimeMs;
						placeRecord.outTime = null;
						placeRecord.inOutStatus = (long) 1;
						localDatabase.groupPlaces.updatePlace(placeRecord);
						Long groupFlags = localDatabase.groupRegister.getFlags(placeRecord.regGroupId);
						if (groupFlags == null) {
							appInstance.logEvent(_DETAIL_, String.format(appInstance.locale, "IN event: Group flags NOT FOUND for RegGroupID %d , Place %d %s will be deleted",
									placeRecord.regGroupId, placeRecord.placeId, placeRecord.placeLabel),
									null, null);
							deletePlaceLocal(placeRecord.placeId);
							continue; //ensure next step is for next place
						}
						// log the event only if the group's flags match mask 12
						if (allBitsSet(groupFlags.intValue(), 12)) {
							insertGroupPlaceInOutStoryEvent(placeRecord);
							statusChanged = true;
						}
					}
				}
			} //OUT / IN place
		}
		catch (Exception x)
		{
			appInstance.logError( _DETAIL_, x, null);
		}
		return statusChanged;
	} //updateMyPlacesInOutStatus

	/**
	 * Returns the age code for the given time, by how long ago it was.
	 */
	public int getProximityCode(Long whenTimeValue)
	{
		int yourProximityCode;
		if (whenTimeValue == null)
		{ return stateCode;}
		else
		{
			// millisSince gives the age in ms, then whole seconds: 299999 ms becomes 299 s, still
			// blue. A time 10 minutes old is 600 s, past 300 but within 900, giving ageGreenColor;
			// the 172800 s limit is 48 hours. Each result is one of the colour fields loaded in
			// onCreate.
			long position = dateTimeHelper.millisSince(whenTimeValue);
			position /= 1000;//seconds from milliseconds
			if (position < 0) // time in future
			{ yourProximityCode = invalidDistanceCode; }
			else  if (position <= (5 * 60 )) // up to 5 minutes
			{ yourProximityCode = ageBlueColor; }
			else  if (position <= (15 * 60 )) // up to 15 minutes
			{ yourProximityCode = ageGreenColor; }
			else  if (position <= (60 * 60 )) // up to 1 hour
			{ yourProximityCode = ageOrangeColor; }
			else  if (position <= (172800 )) // up to 2 days
			{ yourProximityCode = ageRedColor; }
			else
			{ yourProximityCode = stateCode; }
		}
		return  yourProximityCode;
	}

	/**
	 * Reads the current display metrics of yourHostActivity's window into displayMetrics and logs
	 * them. A null activity leaves displayMetrics as it was, while an exception sets it to null;
	 * isWiderThanTall, setRequiredOrientation and the side-length methods read it afterwards.
	 */
	public void updateDisplayMetrics(AppCompatActivity yourHostActivity)
	{
		String _DETAIL_ = "Lev_ThisApplication".concat(".getDisplayMetrics: ");
		if (yourHostActivity == null)
		{
			dateTimeHelper.log(String.format(appInstance.locale,
					"%s myActivity == null", _DETAIL_));
			return;
		}

		try
		{
			DisplayMetrics metrix =  new DisplayMetrics();
			yourHostActivity.getWindowManager().getDefaultDisplay().getMetrics(metrix);
			appInstance.displayMetrics = metrix;
		}
		catch (Exception x)
		{
			appInstance.logError( _DETAIL_, x, null);
			appInstance.displayMetrics = null;
		}

		if (appInstance.displayMetrics == null)
		{
			dateTimeHelper.log( String.format(appInstance.locale,
					"%s LTA.metrics == null", _DETAIL_));
		}
		else
		{
			String.format(appInstance.locale, "%d", appInstance.displayMetrics.widthPixels);
			dateTimeHelper.log( String.format(appInstance.locale,
					"%s DisplayMetrics density=%f, densityDpi=%d, wxh=%dx%d scaledDensity=%f",
					_DETAIL_, appInstance.displayMetrics.density, appInstance.displayMetrics.densityDpi,
					appInstance.displayMetrics.widthPixels, appInstance.displayMetrics.heightPixels,
					appInstance.displayMetrics.scaledDensity));

			dateTimeHelper.log( String.format(appInstance.locale,
					"%s LTA.metrics.density=%f", _DETAIL_, appInstance.displayMetrics.density) );
			dateTimeHelper.log( String.format(appInstance.locale,
					"%s LTA.metrics.densityDpi=%d", _DETAIL_, appInstance.displayMetrics.densityDpi) );
			dateTimeHelper.log( String.format(appInstance.locale,
					"%s LTA.metrics.widthPixels=%d", _DETAIL_, appInstance.displayMetrics.widthPixels) );
			dateTimeHelper.log( String.format(appInstance.locale,
					"%s LTA.metrics.heightPixels=%d", _DETAIL_, appInstance.displayMetrics.heightPixels) );
			dateTimeHelper.log( String.format(appInstance.locale,
					"%s LTA.metrics.scaledDensity=%f", _DETAIL_, appInstance.displayMetrics.scaledDensity) );
			dateTimeHelper.log( String.format(appInstance.locale,
					"%s LTA.metrics.xdpi=%f", _DETAIL_, appInstance.displayMetrics.xdpi) );
			dateTimeHelper.log( String.format(appInstance.locale,
					"%s LTA.metrics.ydpi=%f", _DETAIL_, appInstance.displayMetrics.ydpi) );
		}
	}
    public int errorCount;


    /**
     * The broadcast PendingIntent of the pending alarm, set by scheduleAlarm and cancelled by
     * killAlarm; null before the first scheduleAlarm.
     */
    public PendingIntent alarmIntent;
    /**
     * Every group row where this device is not pending, whether or not isGroupActive accepted it;
     * the insert methods and screen checks read this list.
     */
    public ArrayList<LocalDatabase.GroupRegisterTable.GroupRow> myServiceGroups;

    /**
     * false makes the next getMyActiveGroupRegisterPrivacyGroups call rebuild both group lists;
     * setLastLocationConsent clears it to force that.
     */
    public boolean activeGroupsPopulated = false;
    /**
     * onCreate reads this from the "isUnitsFahrenheit" preference.
     */
    public boolean alertsEnabled = false;

    /**
     * When true, onCreate also sets config.notifyOn.
     */
    public boolean notifyEnabled = true;

    /**
     * true when the group query found no rows; persisted as "HasZeroGroups", which onCreate reads
     * back with default true.
     */
    public boolean hasZeroGroups;


    /**
     * Maps a story event's type to the small drawable shown beside its text, or 0 for a null type,
     * an unlisted type or an exception; callers show the image only for an id above 0. Battery
     * types 118 and 119 pick from iconSet.batteryEventIconIds by a colour index derived from the
     * charge percentage.
     */
    public final int getEventDrawableId(LocalDatabase.StoryEventTable.StoryEventRow r)
    {
        int result = 0;
        String TAG = String.format(appInstance.locale, "%s.getEventTextDrawableID: ", "Lev_ThisApplication" );

        try {

            if (r.eventType == null)
                return 0;

            switch (r.eventType.intValue()) {
                case 112:
                    return R.drawable.smartphone_fd_22;

                case 113:
                    return R.drawable.smartphone_mov_22;

                case 116:
                    return R.drawable.event_sos_on_24;

                case 117:
                    return R.drawable.event_sos_off_24;

                case 118: {
                    ActionLog.DeviceInfo.EventColorMapper mapper = appInstance.deviceInfo.new EventColorMapper();
                    // A missing percent is parsed from reformedText and written back into the row,
                    // so later calls reuse it; an unparseable text gives 0.
                    if ( r.percent  == null )
                        r.percent = (long)parsePercentFromBatEventText(r.reformedText);
                    // The mapped color is used as an index into batteryEventIconIds, so mapColor must
                    // stay within that array.
                    return  iconSet.batteryEventIconIds[mapper.mapColor(r.percent.intValue())];
                }

                case 119: {
                    ActionLog.DeviceInfo.EventColorMapper mapper = appInstance.deviceInfo.new EventColorMapper();
                    if ( r.percent  == null )
                        r.percent = (long)parsePercentFromBatEventText(r.reformedText);
                    return iconSet.batteryEventIconIds[mapper.mapColorAlt(r.percent.intValue())];
                }

                case 120:
                    // Status or emoji events use the icon of this member's emoji, with a blue
                    // unknown emoji as the default.
                    return iconSet.emojiIconId(r.memberId, R.drawable.emoji_unknown_blue_pad_48);

                case 121:
                    return R.drawable.speech_bubble_32;

                case 123:
                    return R.drawable.appopen_32;

                case 124:
                    return R.drawable.appclose_32;

                case 125:
                    return R.drawable.applogoff_32;

                case 129:
                    return R.drawable.offline_32;

                case 130:
                    return R.drawable.online_32;

                case 131:
                    return  R.drawable.member_pending_32;

                case 132:
                    return R.drawable.member_denied_32;

                // Types 133 and 135 share the accepted icon.
                case 133:
                case 135:
                    return R.drawable.member_accepted_32;

                case 134:
                    // For a removal, a row without percent gets the contact icon and one with it
                    // the member icon.
                    return r.percent == null ? R.drawable.contact_removed_32 : R.drawable.member_removed_32;

                case 136:
                    return R.drawable.house2_add_32;

                case 137:
                    return R.drawable.speech_bubble_32;

                case 138:
                    return R.drawable.coins24;

                case 151:
                    return R.drawable.smartphone_mov_22;

                case 152:
                    return R.drawable.screen_on_24;

                case 153:
                    return R.drawable.screen_off_24;

                case 154:
                    return R.drawable.activity_catch_24;

                case 191:
                    return R.drawable.speech_bubble_info_32;

                case 231:
                    return R.drawable.task_action_start_tile_24;

                case 232:
                    return R.drawable.task_action_cancel_tile_24;

                case 233:
                    return R.drawable.task_action_near_place_tile_24;

                case 234:
                    return R.drawable.task_action_progress1_tile_24;

                case 235:
                    return R.drawable.task_action_progress2_tile_24;

                case 236:
                    return R.drawable.task_action_progress3_tile_24;

                case 237:
                    return R.drawable.task_action_complete_tile_24;

                case 238:
                    return R.drawable.task_action_est_complete_tile_24;

                case 251:
                    return R.drawable.task_action_photo_tile_24;

                case 253:
                    return R.drawable.task_action_string_tile_24;

                case 254:
                    return R.drawable.task_action_double_tile_24;

                case 255:
                    return R.drawable.task_action_long_tile_24;

            }

        }
        catch ( Exception e ) {
            this.appInstance.logError(TAG, e,null);
        }

        return result;

    }

    /**
     * Returns the cached group lists, rebuilding both from the group register when
     * activeGroupsPopulated is false or either list is null. With getServiceGroups true it returns
     * every row where this device is not pending; with false only those that also pass
     * isGroupActive. A rebuild also saves the active group ids, puts the active names into logTag,
     * persists HasZeroGroups and recomputes the privacy group text. Synchronized, so concurrent
     * callers wait for one rebuild.
     */
    public ArrayList<LocalDatabase.GroupRegisterTable.GroupRow> getMyActiveGroupRegisterPrivacyGroups( String caller, boolean getServiceGroups )
    {
        synchronized ( this ) {
            String TAG = String.format(appInstance.locale, "(%s).%s.getMyActiveGroupRegisterPrivacyGroups: ", caller, "Lev_ThisApplication");

            try {

                // A missing list forces a rebuild even while the flag says populated.
                if (this.activeGroups == null) {
                    this.dateTimeHelper.log(TAG + "MyActiveGroupRegister == null, set IsMyActiveGroupRegisterPopulated = false");
                    this.activeGroupsPopulated = false;
                }

                if (this.myServiceGroups == null) {
                    this.dateTimeHelper.log(TAG + "MyServiceGroupRegister == null, set IsMyActiveGroupRegisterPopulated = false");
                    this.activeGroupsPopulated = false;
                }

                // if not populated then repopulate
                if (!this.activeGroupsPopulated) {

                    this.dateTimeHelper.log(TAG + "IsMyActiveGroupRegisterPopulated == false, PopulateRequired:");

                    ArrayList<LocalDatabase.GroupRegisterTable.GroupRow> newMyActiveGroupRegister = new ArrayList();
                    ArrayList<LocalDatabase.GroupRegisterTable.GroupRow> newMyServiceGroupRegister = new ArrayList();

                    LocalDatabase.GroupRegisterTable groupRegister = this.appInstance.localDatabase.groupRegister;

                    if (groupRegister == null)
                        this.dateTimeHelper.log(TAG + "L2GroupRegister == null");

                    else {

                        LocalDatabase.GroupRegisterTable.GroupRow grc = null;

                        this.dateTimeHelper.log(
                                String.format(this.appInstance.locale, "%s Select: where = %s", TAG," (AmIPending = 0)" )
                        );

                        // Rows where this device is not pending, in ascending RegGroupID order;
                        // the null limit returns them all.
                        Cursor rsGroupRegister = groupRegister.query(" (AmIPending = 0)", "RegGroupID" + " " + "ASC", null );

                        // get result set ad move to first rec
                        rsGroupRegister.moveToFirst();
                        int nCols = rsGroupRegister.getColumnCount();
                        int nGroups = rsGroupRegister.getCount();

                        this.dateTimeHelper.log(String.format(this.appInstance.locale, "%s GroupRegister: ncols=%d, nrows=%d", TAG, nCols, nGroups));

                        // Zero rows still replace both caches with empty lists below, and persist
                        // HasZeroGroups as true.
                        if (nGroups <= 0) {
                            this.appInstance.hasZeroGroups = true;
                            this.appInstance.prefs.edit().putBoolean("HasZeroGroups", this.appInstance.hasZeroGroups).commit();
                        }
                        else {

                            this.appInstance.hasZeroGroups = false;
                            this.appInstance.prefs.edit().putBoolean("HasZeroGroups", this.appInstance.hasZeroGroups).commit();

                            if ( rsGroupRegister.moveToFirst()) {

                                try {

                                    String gIds = "";
                                    String gNames = "";

                                    if ( rsGroupRegister.moveToFirst()) {

                                        for ( int ireg = 0; ireg < nGroups; ++ireg ) {

                                            grc = groupRegister.rowFromCursor(rsGroupRegister);
                                            this.dateTimeHelper.log(String.format(this.appInstance.locale, "%s L2GroupRegister: %d %s admin %d", TAG, grc.groupId, grc.groupName, grc.adminFlag));

                                            // An active group gets repoId from the member id found
                                            // in its story events, when one exists.
                                            if (isGroupActive(grc)) {

                                                Long memberId = appInstance.localDatabase.storyEvents.findMemberId( grc.groupId);
                                                if ( memberId != null )
                                                    grc.repoId = memberId;
                                                newMyActiveGroupRegister.add(grc);
                                                this.dateTimeHelper.log(String.format(this.appInstance.locale, "%s newMyActiveGroupRegister.add: %d %s admin %d", TAG, grc.groupId, grc.groupName, grc.adminFlag));
                                                if (gNames.length() > 0)
                                                    gNames += ", ";
                                                gNames += grc.groupName;

                                                if (gIds.length() > 0)
                                                    gIds += ", ";
                                                // Example: active groups 3 and 7 named A and B give
                                                // gIds "3, 7" and gNames "A, B".
                                                gIds += grc.groupId;
                                            }

                                            // Every row goes into the service list, including
                                            // those isGroupActive rejected.
                                            newMyServiceGroupRegister.add(grc);
                                            this.dateTimeHelper.log(String.format(this.appInstance.locale, "%s newMyServiceGroupRegister.add: %d %s admin %d", TAG, grc.groupId, grc.groupName, grc.adminFlag));

                                            if (!rsGroupRegister.moveToNext() )
                                                break;
                                        }

                                        logTag = String.format("%s", gNames);
                                        this.appInstance.saveGroupIds(gIds);
                                    }
                                }
                                catch (Exception ex) {
                                    this.appInstance.logError(TAG, ex,null);
                                }
                            }

                        }

                        rsGroupRegister.close();
                    }

                    // save the repopulated control groups
                    this.activeGroups = newMyActiveGroupRegister;
                    myServiceGroups = newMyServiceGroupRegister;

                    // Privacy groups are computed from the service list, so groups that
                    // isGroupActive rejected are still classed as private or shared.
                    this.getMyLocationPrivacyGroups(TAG, newMyServiceGroupRegister);

                    // flag control groups now populated
                    this.activeGroupsPopulated = true;
                }
            }
            catch ( Exception e ) {
                this.appInstance.logError(TAG, e,null);
            }

            // Returns the cached list itself, not a copy, so callers share it; after a failed
            // first rebuild the result can be null, which callers test for.
            return( getServiceGroups ? this.myServiceGroups : this.activeGroups );
        }
    }


    /**
     * Replaces groupList with every enabled place in the local places table, and sets isWaiting
     * when places were found or the empty table agrees with the version and stamp held in
     * eventQueue. When the places table is missing, groupList keeps its old value.
     */
    public void getMyActivePlaces2()
    {
        String TAG = String.format(appInstance.locale, "%s.getMyActivePlaces: ", "Lev_ThisApplication" );

        try {

            this.dateTimeHelper.log(TAG + "Start");
            LocalDatabase.GroupPlacesTable groupPlaces = this.appInstance.localDatabase.groupPlaces;

            if (groupPlaces == null) {

                this.dateTimeHelper.log(TAG + "GroupPlaces == null");

            } else {

                // groupList is replaced before the query, so a failure after this leaves an empty
                // or partial list rather than the old one.
                this.groupList = new ArrayList();

                LocalDatabase.GroupPlacesTable.PlaceRow grc = null;

                this.dateTimeHelper.log(
                        String.format(this.appInstance.locale, "%s Select: where = %s", TAG," (PlaceDisabled = 0)" )
                );

                Cursor rsGroupPlaces = groupPlaces.query(" (PlaceDisabled = 0)", null,  null );

                // get result set ad move to first rec
                rsGroupPlaces.moveToFirst();
                int nCols = rsGroupPlaces.getColumnCount();
                int nGroups = rsGroupPlaces.getCount();

                this.dateTimeHelper.log(String.format(this.appInstance.locale, "%s rsGroupPlaces: ncols=%d, nrows=%d", TAG, nCols, nGroups));

                // With zero rows, a local places version of 0 or less counts as nothing synced yet
                // and sets isWaiting.
                if ( nGroups <= 0 ) {

                    // no places version synced yet
                    if ( this.appInstance.eventQueue.localPlacesVersion <= 0l ) {
                        this.isWaiting = true;

                        this.dateTimeHelper.log(
                                String.format(
                                        this.appInstance.locale, "%s Local places in sync, just none are defined", TAG
                                )
                        );
                    }

                    else {

                        // Otherwise zero rows count as in step only when the table's latest
                        // version and stamp equal the ones eventQueue holds; a mismatch leaves
                        // isWaiting as it was.
                        long version  = groupPlaces.latestVersion(null);
                        long stamp = groupPlaces.latestStamp();

                        if (version == this.appInstance.eventQueue.localPlacesVersion &&
                            stamp == this.appInstance.eventQueue.localPlacesStamp)

                        {
                            this.isWaiting = true;

                            this.dateTimeHelper.log(String.format(this.appInstance.locale, "%s Local places in sync, just none are enabled", TAG));
                        }

                        else {
                            this.dateTimeHelper.log(String.format(this.appInstance.locale, "%s Local places not in sync", TAG));
                        }
                    }
                }

                else {

                    if (rsGroupPlaces.moveToFirst()) {

                        try {

                            if (rsGroupPlaces.moveToFirst()) {

                                for ( int ireg = 0; ireg < nGroups; ++ireg ) {

                                    grc = groupPlaces.rowFromCursor( rsGroupPlaces );
                                    groupList.add(grc);

                                    if ( !rsGroupPlaces.moveToNext())
                                        break;
                                }
                            }
                        }
                        catch (Exception ex) {
                            this.appInstance.logError(TAG, ex,null);
                        }

                        this.isWaiting = true;
                    }
                }
                // The cursor is closed on every path that reached the query, whether or not rows
                // were read.
                rsGroupPlaces.close();
            }
        }
        catch ( Exception e ) {
            this.appInstance.logError(TAG, e,null);
        }

    }


    /**
     * Splits the given groups into private and shared by their consent flags and saves one text
     * block with savePrivacyGroups: "0" followed by the private ids one per line, then "1"
     * followed by the shared ids. A group is private only when its flags have bit 4 set and
     * privacy is not overridden; null flags count as shared. groups must not be null, since its
     * size is read before the try.
     */
    public void getMyLocationPrivacyGroups( String caller, ArrayList<LocalDatabase.GroupRegisterTable.GroupRow> groups )
    {
        String TAG = String.format(appInstance.locale, "%s.getMyLocationPrivacyGroups:(%s) ", "Lev_ThisApplication", caller );
        this.dateTimeHelper.log(TAG);

        int nGroups = groups.size();
        this.dateTimeHelper.log(String.format(appInstance.locale, "%s MyServiceGroupRegister: nGroups=%d", TAG, nGroups));

        StringBuilder privateIds = new StringBuilder();
        StringBuilder sharedIds = new StringBuilder();
        StringBuilder groupsText = new StringBuilder();

        try {
            boolean privacyOverridden = appInstance.isPrivacyOverridden();

            for ( int ireg = 0; ireg < nGroups; ++ireg ) {

                LocalDatabase.GroupRegisterTable.GroupRow grc = groups.get(ireg);

                if ( grc == null ) {
                    this.dateTimeHelper.log(TAG + "grc == null");
                }
                else {
                    int privacyFlag;

                    if ( grc.myPrivacyConsentFlags == null ) {
                        this.dateTimeHelper.log(TAG + "grc.MyPrivacyConsentFlags == null");
                        privacyFlag = 1;
                    }
                    else {
                        int flags = grc.myPrivacyConsentFlags.intValue();
                        // Example: groups 5 (flags 4) and 9 (flags 0), not overridden, give
                        // "0\n5\n1\n9"; with isPrivacyOverridden true both are shared, giving
                        // "1\n5\n9".
                        if ( allBitsSet(flags, 4) )
                            privacyFlag = 0;
                        else
                            privacyFlag = 1;
                    }

                    if ( !privacyOverridden && privacyFlag == 0 ) {
                        privateIds.append("\n");
                        privateIds.append(String.format(appInstance.locale, "%d", grc.groupId));
                    }
                    else {
                        sharedIds.append("\n");
                        sharedIds.append(String.format(appInstance.locale, "%d", grc.groupId));
                    }
                }
            }

            // "0" heads the private group ids, "1" the shared ones
            if ( privateIds.length() > 0 ) {
                groupsText.append("0");
                groupsText.append(privateIds);
            }

            // Each part is written only when it has ids, and the joining newline only when both
            // do; no groups gives an empty text.
            if ( sharedIds.length() > 0 ) {
                if ( privateIds.length() > 0 )
                    groupsText.append("\n");
                groupsText.append("1");
                groupsText.append(sharedIds);
            }

            appInstance.savePrivacyGroups(groupsText.toString());

            // Logs the privacy groups text with its line breaks shown as spaces.
            String msg = String.format(appInstance.locale, "%s PrivacyGroups= %s", TAG, privacyGroups.replace("\r", " ").replace("\n", " "));
            this.dateTimeHelper.log(msg);
        }
        catch ( Exception e ) {
            appInstance.logError(TAG, e, null);
        }
    }


    /**
     * Reads a charge percentage from the end of a battery text: when the trimmed text ends in "%",
     * the three characters before it are taken, the letters y and g removed, and the rest parsed.
     * "Charging 5%" gives "g 5", then 5; "Battery 85%" gives 85; "100%" gives 100. Null, empty, no
     * "%", or a parse failure give 0; texts under four characters throw inside the try and also
     * give 0.
     */
    public final int parsePercentFromBatEventText(String batEventText )
    {
        int p = 0;

        String TAG = String.format(appInstance.locale, "%s.getPercentFromBatEventText: ", "Lev_ThisApplication" );

        if ( batEventText == null )
            return 0;

        String str = batEventText.trim();

        if ( str.length() == 0 )
            return 0;

        if ( str.endsWith("%")) {

            try {
                int len = str.length();
                str = str.substring(len - 4, len - 1);
                str = str.replace("y", "");
                str = str.replace("g", "");
                str = str.trim();
                p = Integer.parseInt(str);
            }
            catch ( Exception e ) {
                this.appInstance.logError(TAG, e,null);
            }
        }

        return p;
    }

    /**
     * Appends a task status line to the row's reformedText for task types 201, 202, 203, 221 and
     * 222, and returns reformedText unchanged for other types. A null eventType throws inside the
     * try, and "" is returned. getReformedStoryEventText sends every type from 200 to 299 here.
     */
    public final String getReformedStoryEventTextTask( LocalDatabase.StoryEventTable.StoryEventRow r )
    {
        String TAG = String.format(appInstance.locale, "%s.getReformedStoryEventTextTask: ", "Lev_ThisApplication" );
        Resources res = AppContextHolder.appContext.getResources();
        AppContextHolder.showConfigAndPrefLocale(TAG);

        try {
            switch (r.eventType.intValue()) {
                case 201:
                    return String.format("%s\n%s", r.reformedText, res.getString(R.string.tasks_new));

                case 202:
                    return String.format("%s\n%s", r.reformedText, res.getString(R.string.tasks_updated));

                case 203:
                    return String.format("%s\n%s", r.reformedText, res.getString(R.string.tasks_deleted));

                case 221:
                    return String.format("%s\n%s", r.reformedText, res.getString(R.string.tasks_due));

                case 222:
                    return String.format("%s\n%s", r.reformedText, res.getString(R.string.tasks_late));

                default:
                    return r.reformedText;
            }
        }
        catch ( Exception e ) {
            appInstance.logError(TAG, e, null);
        }

        return "";
    }

    @Override
    public void attachBaseContext( Context context )
    {
        // The application's base context is the one AppContextHolder returns, so resources resolve
        // through it.
        super.attachBaseContext(AppContextHolder.onAttach(context, "Lev_ThisApplication" + ".onAttach: "));
    }

    /**
     * Opens the system settings page of this app so the user can change its permissions; with a
     * null activity it starts from the startActivity field. An exception, such as both being null,
     * is only logged.
     */
    public void gotoAppSettings( AppCompatActivity activity )
    {
        String TAG = String.format("%s.gotoAppSettings: ", "Lev_ThisApplication" );
        appInstance.logAction(TAG, "action gotoAppSettings", ActionLog.Source_App_Default);

        try {
            Intent settingsIntent = new Intent();
            settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            settingsIntent.setData(Uri.fromParts("package",appInstance.packageName, null));
            if (activity == null) appInstance.startActivity.startActivity(settingsIntent);
            else activity.startActivity(settingsIntent);
        }
        catch ( Exception e ) {
            this.appInstance.logError(TAG, e,null);
        }

    }

    /**
     * Opens the system list of battery optimisation exemptions; it needs a non-null activity, and
     * any failure is only logged.
     */
    public void gotoAppSettingsIgnoreBatteryOptimisation( AppCompatActivity activity )
    {
        String TAG = String.format("%s.gotoAppSettingsIgnoreBatteryOptimisation: ", "Lev_ThisApplication" );
        appInstance.logAction(TAG, "action gotoAppSettingsIgnoreBatteryOptimisation", ActionLog.Source_App_Default);

        try {
            Intent settingsIntent = new Intent();
            settingsIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            activity.startActivity(settingsIntent);
        }
        catch ( Exception e ) {
            this.appInstance.logError(TAG, e,null);
        }

    }

    /**
     * Cancels the alarm set by scheduleAlarm; does nothing while alarmIntent is null.
     * scheduleAlarm calls it first, so a new schedule replaces the old one.
     */
    public void killAlarm()
    {
        String TAG = "Lev_ThisApplication" + ".killAlarm: ";

        try {

            this.dateTimeHelper.log(TAG );

            // Get the AlarmManager service
            AlarmManager alarmMgr = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);

            if ( alarmMgr != null && this.alarmIntent != null ) {
                alarmMgr.cancel(this.alarmIntent);
            }
        }
        catch ( Exception e ) {
            this.appInstance.logError(TAG, e, null);
        }
    }


    /**
     * Moves the time of day of utc onto the day within twelve hours of now; null gives null. Day
     * starts come from formatting and reparsing with the helpers, so the time of day follows
     * whatever zone they use. Example: now is 20:00 and utc was 07:30 on an earlier day; r is
     * today 07:30, 12.5 hours back, so a day is added, giving tomorrow 07:30. utc at 21:00 gives
     * today 21:00.
     */
    public Long adjustToLocalDay(Long utc)
    {

        if ( utc == null )
            return null;

        // half a day and a full day in milliseconds
        Long utcNow = this.dateTimeHelper.nowUtcMillis();
        Long late = 43200000L + utcNow;

        String stamp = this.dateTimeHelper.formatMillisWith(utcNow, "yyyy-MM-dd", "");
        java.util.Date now = this.dateTimeHelper.parseDate2(stamp, "yyyy-MM-dd");
        Long nowEpoch = now.getTime();

        stamp = this.dateTimeHelper.formatMillisWith(utc, "yyyy-MM-dd", "");
        java.util.Date thenDate = this.dateTimeHelper.parseDate2(stamp, "yyyy-MM-dd");
        Long thenEpoch = thenDate.getTime();

        long r = utc - thenEpoch + nowEpoch;

        if ( r < utcNow - 43200000L )
            r +=  86400000L;

        else if ( r > late ) {
            r -= 86400000L;
        }

        return r;
    }
    public String statusLine;


    // gets a SSLSocketFactory to use with a secure socket connection to the gateway
    // using a client certificate, private key and trusted certificates
    // held in a .bks file and read from a binary resource file (res/raw/...)
    public SSLSocketFactory createSslSocketFactory() {
        String functionName = "Lev_ThisApplication" + ".newSSLSocketFactory: ";
        // Both the key store and the private key are opened with the same storePass characters.
        char[] storePassPhraseChars = storePass.toCharArray();
        char[] keyPassPhraseChars = storePass.toCharArray();
        SSLSocketFactory sf = null;

        try {

            dateTimeHelper.log(functionName);

            KeyStore ks = KeyStore.getInstance("BKS");
            int bks = 0;
            // The store file depends on the API level: 22 and up, 17 to 21, and below 17 each load
            // a different raw resource.
            if (Build.VERSION.SDK_INT >= 22 ) {
                // LollipopMr1, new
                bks = R.raw.bks_levgatewaypg2021comodo_truststore;
                dateTimeHelper.log(functionName + "using new EC2 with " + "bks_levgatewaypg2021comodo_truststore");
            }
            else if (Build.VERSION.SDK_INT >= 17 ) {
                // version, old
                bks = R.raw.bks_levgatewaypg;
                dateTimeHelper.log(functionName + "using old EC2 with " + "bks_levgatewaypg");
            }
            else {
                // version, old, first
                bks = R.raw.bks_v1_levgatewaypg;
                dateTimeHelper.log(functionName + "using old EC2 with " + "bks_v1_levgatewaypg");
            }

            // The stream is closed in finally, so a load failure does not leave it open.
            InputStream bksStream = appContext.getResources().openRawResource(bks);
            try {
                ks.load(bksStream, storePassPhraseChars);
            } finally {
                bksStream.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, keyPassPhraseChars);
            // the trust store is derived from the same key store
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising from the same store makes its certificates the trust anchors of this
            // context in place of the system store.
            tmf.init(ks);

            SSLContext context = SSLContext.getInstance("TLS");

            // A fresh SecureRandom supplies the randomness for the TLS handshakes.
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
            sf = context.getSocketFactory();

            // The default and supported cipher suite lists are only logged, one line each.
            String[] cs = sf.getDefaultCipherSuites();
            dateTimeHelper.log(functionName + "getDefaultCipherSuites(): ");
            for (int i = 0; i < cs.length; i++ ) {
                dateTimeHelper.log(String.format(appInstance.locale, "%s %d %s", functionName, i, cs[i]));
            }

            cs = sf.getSupportedCipherSuites();
            dateTimeHelper.log(functionName + "getSupportedCipherSuites():");
            for (int i = 0; i < cs.length; i++ ) {
                dateTimeHelper.log(String.format(appInstance.locale, "%s %d %s", functionName, i, cs[i]));
            }


            dateTimeHelper.log(functionName + "getSocketFactory() done");

        } catch (Exception ex) {
            // Any failure is printed and logged and null is returned, so onCreate may store a null
            // sslSocketFactory and carry on.
            ex.printStackTrace();
            dateTimeHelper.log(String.format(appInstance.locale, "%s Exception: %s", functionName, ex.getMessage()));
        }

        return sf;
    }

    /**
     * Runs the RootBeer checks, stores the result in autoStart and returns it; a rooted result is
     * also written as an event. On an exception the earlier autoStart value is returned unchanged.
     */
    public boolean checkRooted(String repetition)
    {
        String methodName = String.format(appInstance.locale, "%s.rootCheck: (%s) ",
                "Lev_ThisApplication",
                repetition);
        try
        {
            dateTimeHelper.log(methodName + "Checking if device is ROOTED...");

            RootBeer b = new RootBeer(AppContextHolder.appContext);
            b.setLogging(true);
            // This sets the library's logging level for the whole process, not only for this
            // check.
            QLog.LOGGING_LEVEL = QLog.ALL;

            appInstance.autoStart = b.isRooted();

            if (appInstance.autoStart)
            {
                appInstance.logEvent(methodName, "Device is ROOTED", null, null);
                dateTimeHelper.log(methodName + "Device is ROOTED");
            } else {
                dateTimeHelper.log(methodName + "Device is NOT ROOTED");
            }

        }
        catch (Exception ex)
        {
            dateTimeHelper.log(String.format(appInstance.locale, "%s Exception: %s", methodName, ex.getMessage()));
        }
        return appInstance.autoStart;
    }

    /**
     * Sets one alarm that fires Lev_AlarmReceiver after eventQueue.intervalMs, cancelling the
     * earlier one first. With battery optimisation on, an interval under five minutes is replaced
     * by batteryIntervalMs: 60 s becomes batteryIntervalMs, while 10 minutes is kept. These alarms
     * fire once, so the cycle continues only if something calls this again.
     */
    public void scheduleAlarm()
    {
        String functionName = "Lev_ThisApplication" + ".setAlarm: ";
        try
        {
            killAlarm();

            AlarmManager mgr = (AlarmManager) this.getApplicationContext()
                    .getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(this, Lev_AlarmReceiver.class);

            // An equal intent with request code 0 yields an equal PendingIntent, so AlarmManager
            // treats the new alarm as replacing any older one under it.
            alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

            long interval = appInstance.eventQueue.intervalMs;
            dateTimeHelper.log(String.format(appInstance.locale, "%s interval = %ds",
                    functionName,
                    interval / 1000L));

            if (appInstance.eventQueue.applyBatteryOptimisation &&
                    (interval < 300000L)) {
                interval = appInstance.eventQueue.batteryIntervalMs;
                dateTimeHelper.log(String.format(appInstance.locale, "%s ApplyBatteryOptimisation interval = %ds",
                        functionName,
                        interval / 1000L));
            }

            // API 23 and up use setExactAndAllowWhileIdle, which may fire during Doze idle; API 19
            // to 22 use setExact, and below 19 plain set, which is exact on those versions.
            // isIgnoringBatteryOptimizations is only logged.
            if (Build.VERSION.SDK_INT >= 23) {
                // 23 Marshmallow
                boolean isIgnoringBatteryOptimizations =
                        appInstance.powerManager.isIgnoringBatteryOptimizations(appInstance.packageName);

                mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                                + interval,
                        alarmIntent);

                dateTimeHelper.log(String.format(appInstance.locale, "%s setExactAndAllowWhileIdle( RTC_WAKEUP, System.currentTimeMillis() + %d ms), isIgnoringBatteryOptimizations = %s",
                        functionName
                        , interval
                        , isIgnoringBatteryOptimizations ? "TRUE" : "FALSE")
                        );
            }
            else if (Build.VERSION.SDK_INT >= 19) {

                // exact
                mgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                        + interval, alarmIntent);

                dateTimeHelper.log(String.format(appInstance.locale, "%s setExact( RTC_WAKEUP, System.currentTimeMillis() + %d ms)",
                        functionName
                        , interval)
                        );

            } else {

                // inexact
                mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                        + interval, alarmIntent);

                dateTimeHelper.log(String.format(appInstance.locale, "%s set( RTC_WAKEUP, System.currentTimeMillis() + %d ms)",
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

        // Both the last screen-on and screen-off times must be within 48 hours, so times left over
        // from long ago write nothing; the screen must also be off now, its off time later than
        // its on time.
        dateTimeHelper.log(functionName);

        // check  ScreenOn age
        if (appInstance.eventQueue.screenOnMs <
                (dateTimeHelper.nowUtcMillis() - 172800000L))
        {
            dateTimeHelper.log(String.format(appInstance.locale, "%s ScreenOn_ms too old", functionName));
            return;
        }


        // check ScreenOff age
        if (appInstance.eventQueue.screenOffMs <
                (dateTimeHelper.nowUtcMillis() - 172800000L))
        {
            dateTimeHelper.log(String.format(appInstance.locale, "%s ScreenOff_ms too old", functionName));
            return;
        }

        // check if Screen has been ON since last ScreenOff
        if (appInstance.eventQueue.screenOffMs <= appInstance.eventQueue.screenOnMs)
        {
            dateTimeHelper.log(String.format(appInstance.locale, "%s Screen is still on", functionName));
            return;
        }

        // check if new ScreenOffWarning is due
        Long newScreenOffMs = dateTimeHelper.nowUtcMillis();

        // Writes only when a screen-on warning was issued after the last screen-off-after-warning,
        // which pairs each off event with one on warning.
        if (appInstance.myDevice.eventTimes.screenOnWarningMs <= appInstance.myDevice.eventTimes.screenOffAfterWarningMs)
        {
            dateTimeHelper.log(String.format(appInstance.locale, "%s Event_ScreenOnWarning_ms <= Event_ScreenOffAfterWarning_ms, " +
                            "ScreenOnWarning was not issued since last ScreenOffAfterWarning"
                    , functionName));
            return;
        }

        dateTimeHelper.log(String.format(appInstance.locale, "%s newScreenOffAfterWarning_ms == %d %s UTC"
                , functionName
                , newScreenOffMs
                , dateTimeHelper.formatIsoUtcMillis(newScreenOffMs)));

        dateTimeHelper.log(String.format(appInstance.locale, "%s Event_ScreenOffAfterWarning_ms == %d %s UTC"
                , functionName
                , appInstance.myDevice.eventTimes.screenOffAfterWarningMs
                , dateTimeHelper.formatIsoUtcMillis(appInstance.myDevice.eventTimes.screenOffAfterWarningMs)));

        // Only a screen-off newer than the last recorded one is written, so repeated calls for the
        // same off time do nothing.
        if (appInstance.eventQueue.screenOffMs > appInstance.myDevice.eventTimes.screenOffAfterWarningMs)
        {
            // insert StoryEvents SCREEN_OFF_AFTER_WARNING
            Lev_ThisApplication owner = appInstance;
            Long screenOffMs = owner.eventQueue.screenOffMs;
            Long screenOnMs = owner.eventQueue.screenOnMs;
            String insertName = String.format(owner.appInstance.locale, "%s.InsertScreenOffAfterWarningStoryEvents: ",
                    "Lev_ThisApplication");

            owner.dateTimeHelper.log(insertName);
            ArrayList<GroupRow> myServiceGroupRegister =
                    owner.appInstance.getMyActiveGroupRegisterPrivacyGroups(insertName, true);

            if (myServiceGroupRegister == null) {
                owner.dateTimeHelper.log(insertName + "MyServiceGroupRegister == null, getMyActiveGroupRegisterPrivacyGroups FAILED");
                return;
            }

            for (GroupRow grc : myServiceGroupRegister) {
                try {
                    if (grc == null) {
                        owner.dateTimeHelper.log(insertName + "continue: grc == null");
                        continue;
                    }
                    if (grc.consentFlags == null) {
                        owner.dateTimeHelper.log(insertName + "continue: grc.MyPrivacyConsentFlags == null");
                        continue;
                    }

                    // Groups whose consent flags lack bit 256 get no screen events.
                    if (notAllBitsSet(grc.consentFlags.intValue(), 256)) {
                        owner.dateTimeHelper.log(insertName + "continue: " +
                                "IsClearAny(grc.MyPrivacyConsentFlags.intValue(), LTA.MyPrivacyConsentFlagsDisplay)");
                        continue;
                    }

                    StoryEventRow newStoryEvent = owner.newStoryEvent(grc.groupId);
                    if (newStoryEvent == null) {
                        owner.dateTimeHelper.log(insertName + "NewStoryEvent == null");
                        continue;
                    }

                    newStoryEvent.timestamp = new Timestamp(screenOffMs);
                    // Example: on at 10:00:00 and off at 10:17:30 gives 17.5 minutes, truncated to
                    // 17, plus 1, so 18, written as "Screen OFF (ON 18 mins)".
                    newStoryEvent.durationMins = newStoryEvent.timeMs = (screenOffMs - screenOnMs) / 60000L + 1L;
                    newStoryEvent.eventType = 153L;
                    newStoryEvent.text = String.format(owner.appInstance.locale, "Screen OFF (ON %d mins)",
                            newStoryEvent.durationMins);
                    newStoryEvent.description = owner.getReformedStoryEventText(newStoryEvent);

                    owner.appInstance.localDatabase.storyEvents.insert(newStoryEvent, true);
                }
                catch (Exception ex) {
                    owner.appInstance.logError(insertName, ex, null);
                    // An exception stops the loop for the remaining groups, but the time below is
                    // still recorded, so those groups never get this event.
                    break;
                }
            }

            try {
                // Recording and persisting the off time is what keeps the same off period from
                // being written twice.
                owner.appInstance.myDevice.eventTimes.screenOffAfterWarningMs = screenOffMs;
                owner.dateTimeHelper.log(String.format(owner.appInstance.locale, "%s set Event_ScreenOffAfterWarning_ms = %d %s UTC"
                        , insertName
                        , screenOffMs
                        , owner.dateTimeHelper.formatIsoUtcMillis(screenOffMs)));

                SharedPreferences.Editor editor = owner.appInstance.prefs.edit();
                editor.putLong("Event_ScreenOffAfterWarning_ms", owner.appInstance.myDevice.eventTimes.screenOffAfterWarningMs);
                editor.commit();
            }
            catch (Exception ex) {
                owner.appInstance.logError(insertName, ex, null);
            }
        }
        else
        {
            dateTimeHelper.log(String.format(appInstance.locale, "%s ScreenOff_ms < Event_ScreenOffAfterWarning_ms, " +
                            "ScreenOffAfterWarning already issued"
                    , functionName));
        }
    }

    // logs if screen has been on for a period
    //	only logs a single ScreenOnWarning event between 'screen off for a period' events
    public void checkScreenOnWarning() {
        String functionName = String.format(appInstance.locale, "%s.CheckForScreenOnWarning: ",
                "Lev_ThisApplication");

        // Requires the screen-on time within 48 hours and later than the last screen-off, that is,
        // the screen on now.
        dateTimeHelper.log(functionName);

        // check  ScreenOn age
        if (appInstance.eventQueue.screenOnMs <
                (dateTimeHelper.nowUtcMillis() - 172800000L))
        {
            dateTimeHelper.log(String.format(appInstance.locale, "%s ScreenOn_ms too old", functionName));
            return;
        }



        // check if Screen is still off
        if (appInstance.eventQueue.screenOnMs <= appInstance.eventQueue.screenOffMs)
        {
            dateTimeHelper.log(String.format(appInstance.locale, "%s Screen is still off", functionName));
            return;
        }

        // check how long Screen has been ON since ScreenOff
        Long newScreenOnMs = appInstance.eventQueue.screenOnMs + (15 * 60000L);
        if (newScreenOnMs > dateTimeHelper.nowUtcMillis())
        {
            Long screenDurationMins = dateTimeHelper.millisSince(appInstance.eventQueue.screenOnMs) / 60000L;

            dateTimeHelper.log(String.format(appInstance.locale, "%s Screen is ON for %d mins, <= %d mins"
                    , functionName
                    , screenDurationMins
                    , 15));
            return;
        }

        dateTimeHelper.log(String.format(appInstance.locale, "%s newScreenOnWarning_ms == %d %s UTC"
                , functionName
                , newScreenOnMs
                , dateTimeHelper.formatIsoUtcMillis(newScreenOnMs)));

        dateTimeHelper.log(String.format(appInstance.locale, "%s Event_ScreenOnWarning_ms == %d %s UTC"
                , functionName
                , appInstance.myDevice.eventTimes.screenOnWarningMs
                , dateTimeHelper.formatIsoUtcMillis(appInstance.myDevice.eventTimes.screenOnWarningMs)));

        // Each screen-on period has its own screenOnMs, so its warning instant is newer than any
        // stored one and is written once; another check in the same period computes 09:15 again,
        // which is not greater, and stops.
        if (newScreenOnMs > appInstance.myDevice.eventTimes.screenOnWarningMs)
        {
            // insert screen-on warning StoryEvents
            Lev_ThisApplication owner = appInstance;
            Long warningMs = newScreenOnMs;
            Long screenOnMs = appInstance.eventQueue.screenOnMs;
            String insertName = String.format(owner.appInstance.locale, "%s.InsertScreenOnWarningStoryEvents: ",
                    "Lev_ThisApplication");

            owner.dateTimeHelper.log(insertName);
            ArrayList<GroupRow> myServiceGroupRegister =
                    owner.appInstance.getMyActiveGroupRegisterPrivacyGroups(insertName, true);

            if (myServiceGroupRegister == null) {
                owner.dateTimeHelper.log(insertName + "MyServiceGroupRegister == null, getMyActiveGroupRegisterPrivacyGroups FAILED");
                return;
            }

            for (GroupRow grc : myServiceGroupRegister) {
                try {
                    if (grc == null) {
                        owner.dateTimeHelper.log(insertName + "continue: grc == null");
                        continue;
                    }
                    if (grc.consentFlags == null) {
                        owner.dateTimeHelper.log(insertName + "continue: grc.MyPrivacyConsentFlags == null");
                        continue;
                    }

                    if (notAllBitsSet(grc.consentFlags.intValue(), 256)) {
                        owner.dateTimeHelper.log(insertName + "continue: " +
                                "IsClearAny(grc.MyPrivacyConsentFlags.intValue(), LTA.MyPrivacyConsentFlagsDisplay)");
                        continue;
                    }

                    StoryEventRow newStoryEvent = owner.newStoryEvent(grc.groupId);
                    if (newStoryEvent == null) {
                        owner.dateTimeHelper.log(insertName + "continue: NewStoryEvent == null");
                        continue;
                    }

                    newStoryEvent.timestamp = new Timestamp(warningMs);
                    // Always 15 here, since warningMs is screenOnMs plus 15 minutes, so the text
                    // reads "Screen ON 15 mins".
                    newStoryEvent.durationMins = newStoryEvent.timeMs = (warningMs - screenOnMs) / 60000L;
                    newStoryEvent.eventType = 152L;
                    newStoryEvent.text = String.format(owner.appInstance.locale, "Screen ON %d mins",
                            newStoryEvent.durationMins);
                    newStoryEvent.description = owner.getReformedStoryEventText(newStoryEvent);

                    owner.appInstance.localDatabase.storyEvents.insert(newStoryEvent, true);
                }
                catch (Exception ex) {
                    owner.appInstance.logError(insertName, ex, null);
                    break;
                }
            }

            try {
                // The persisted warning time is what checkScreenOffWarning compares against when
                // pairing the next off event.
                owner.appInstance.myDevice.eventTimes.screenOnWarningMs = warningMs;
                owner.dateTimeHelper.log(String.format(owner.appInstance.locale, "%s set Event_ScreenOnWarning_ms = %d %s UTC"
                        , insertName
                        , warningMs
                        , owner.dateTimeHelper.formatIsoUtcMillis(warningMs)));

                SharedPreferences.Editor editor = owner.appInstance.prefs.edit();
                editor.putLong("Event_ScreenOnWarning_ms", owner.appInstance.myDevice.eventTimes.screenOnWarningMs);
                editor.commit();
            }
            catch (Exception ex) {
                owner.appInstance.logError(insertName, ex, null);
            }
        }
        else
        {
            dateTimeHelper.log(String.format(appInstance.locale, "%s newScreenOnWarning_ms < Event_ScreenOnWarning_ms, " +
                            "ScreenOnWarning already issued"
                    , functionName));
        }
    }

    /**
     * Writes one battery story event of eventType into each service group whose consent flags
     * include bit 64, with the given text, duration and time. A null group list returns at once;
     * an exception stops the remaining groups.
     */
    public void insertBatteryStoryEvents(
            Long timestamp_mS,
            int eventType,
            String textLine,
            int durationMins
    ) {
        String functionName = String.format(appInstance.locale, "%s.InsertBatteryStoryEvents: ",
                "Lev_ThisApplication");

        dateTimeHelper.log(functionName);
        ArrayList<GroupRow> MyServiceGroupRegister =
                appInstance.getMyActiveGroupRegisterPrivacyGroups(functionName, true);

        if (MyServiceGroupRegister == null) {
            dateTimeHelper.log(functionName + "MyServiceGroupRegister == null, getMyActiveGroupRegisterPrivacyGroups FAILED");
            return;
        }

        for (GroupRow grc : MyServiceGroupRegister) {
            try {
                if (grc == null) {
                    dateTimeHelper.log(functionName + "continue: grc == null");
                    continue;
                }
                if (grc.consentFlags == null) {
                    dateTimeHelper.log(functionName + "continue: grc.MyPrivacyConsentFlags == null");
                    continue;
                }

                if (notAllBitsSet(grc.consentFlags.intValue(), 64)) {
                    dateTimeHelper.log(functionName + "continue: " +
                            "IsClearAny(grc.MyPrivacyConsentFlags.intValue(), LTA.MyPrivacyConsentFlagsBattery)");
                    continue;
                }

                // insert StoryEvents
                StoryEventRow newStoryEvent = newStoryEvent(grc.groupId);
                if (newStoryEvent == null) {
                    dateTimeHelper.log(functionName + "NewStoryEvent == null");
                    continue;
                }

                newStoryEvent.eventType = Long.valueOf(eventType);
                newStoryEvent.durationMins = Long.valueOf(durationMins);
                newStoryEvent.text = textLine;
                newStoryEvent.timestamp = new Timestamp(timestamp_mS);
                // The description is built after type and text are set; for battery types
                // getReformedStoryEventText parses the percentage out of text into the still-null
                // timeMs.
                newStoryEvent.description = getReformedStoryEventText(newStoryEvent);

                appInstance.localDatabase.storyEvents.insert(newStoryEvent, true);
            }
            catch (Exception ex) {
                appInstance.logError(functionName, ex, null);
                break;
            }
        }
    }

    /**
     * Copies the localised time unit strings into dateTimeHelper's unit fields. Slot 0 of rs is an
     * empty placeholder so slots 1 to 13 fill days, hours, minutes and seconds as abbreviation,
     * singular and plural, then the millisecond abbreviation.
     */
    public void setLibraryResourceStrings(Resources res) {
        String functionName = "Lev_ThisApplication" + ".setLibraryResourceStrings: ";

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

        dateTimeHelper.dayAbbr = rs[1];
        dateTimeHelper.dayName = rs[2];
        dateTimeHelper.daysName = rs[3];
        dateTimeHelper.hourAbbr = rs[4];
        dateTimeHelper.hourName = rs[5];
        dateTimeHelper.hoursName = rs[6];
        dateTimeHelper.minuteAbbr = rs[7];
        dateTimeHelper.minuteName = rs[8];
        dateTimeHelper.minutesName = rs[9];
        dateTimeHelper.secondAbbr = rs[10];
        dateTimeHelper.secondName = rs[11];
        dateTimeHelper.secondsName = rs[12];
        dateTimeHelper.msAbbr = rs[13];
        String unitMsec = rs[14];
        String unitMsecs = rs[15];
    }

    /**
     * Built in onCreate as the package name plus a fixed suffix; the group notifications put
     * activityAction on their tap intent and ackGroupAction on their swipe intent.
     */
    public String activityAction;
    public String ackGroupAction;

    public boolean busy = false;
    public boolean draftObjectAvailable;

    public void insertFirstMotionTodayStoryEvents (
            Long eventTimestampMs
    ) {
        // Writes a first-motion event (type 151) at eventTimestampMs into each service group with
        // the motion consent bit, then records and persists that time even if some groups failed.
        String strT = String.format(appInstance.locale ,"%s.InsertFirstMotionTodayStoryEvents: ","Lev_ThisApplication" );
        dateTimeHelper.log( strT );
        ArrayList<LocalDatabase.GroupRegisterTable.GroupRow> MyActiveGroupRegisterPrivacyGroups = appInstance.getMyActiveGroupRegisterPrivacyGroups( strT, true );
        if (MyActiveGroupRegisterPrivacyGroups == null ) {
            dateTimeHelper.log( strT + "MyServiceGroupRegister == null, getMyActiveGroupRegisterPrivacyGroups FAILED" );
            return;
        }

        // The size is read once, so the loop covers the list as it stood on entry.
        for (int kk = 0, ccKK = MyActiveGroupRegisterPrivacyGroups.size(); kk < ccKK; kk++ ) {
            try {
                LocalDatabase.GroupRegisterTable.GroupRow grc = MyActiveGroupRegisterPrivacyGroups.get( kk );
                if (grc == null) {
                    dateTimeHelper.log( strT + "continue: grc == null" );
                    continue;
                }
                if (grc.privacyFlags == null) {
                    dateTimeHelper.log( strT + "continue: grc.MyPrivacyConsentFlags == null" );
                    continue;
                }
                // 128: motion consent flag
                if (notAllBitsSet( grc.privacyFlags.intValue(), 128 )) {
                    dateTimeHelper.log( strT + "continue: IsClearAny(grc.MyPrivacyConsentFlags.intValue(), LTA.MyPrivacyConsentFlagsMotion)" );
                    continue;
                }

                dateTimeHelper.log( String.format(appInstance.locale ,"%s [%d] get NewStoryEvent for group = %d %s",strT,kk,grc.groupId,grc.groupName) );
                LocalDatabase.StoryEventTable.StoryEventRow storyEvent = newStoryEvent( grc.groupId );
                if (storyEvent == null) {
                    dateTimeHelper.log( strT + "NewStoryEvent == null" );
                    dateTimeHelper.log( String.format(appInstance.locale,"%s [%d] bad group = %d %s",strT,kk,grc.groupId,grc.groupName) );
                    continue;
                }

                storyEvent.eventType = 151L;
                storyEvent.description = getReformedStoryEventText( storyEvent );
                // The time is set after the description, which for type 151 does not depend on it.
                storyEvent.eventTimeMs = eventTimestampMs;
                appInstance.localDatabase.storyEvents.insert( storyEvent, true );

            } catch (Exception ex) {
                appInstance.logException( strT, ex, null );break;
            } //TRY-CATCH
        }

        try {
            appInstance.myDevice.eventTimes.firstMotionTodayMs = eventTimestampMs;
            dateTimeHelper.log( String.format(appInstance.locale,"%s set Event_FirstMotionToday_ms = %d %s UTC",strT,eventTimestampMs, dateTimeHelper.formatIsoUtcMillis( eventTimestampMs )) );
            SharedPreferences.Editor LTAPrefs = appInstance.prefs.edit();
            LTAPrefs.putLong( "Event_FirstMotionToday_ms",appInstance.myDevice.eventTimes.firstMotionTodayMs );
            LTAPrefs.commit();
        } catch (Exception ex) {
            appInstance.logException( strT,ex,null );
        } //TRY-CATCH
    }

    public void setMotionResourceStrings (
            ActionLog.DeviceInfo.MotionIntervals motionIntervalsObject,
            Resources resources
    ) {
        String strT = "Lev_ThisApplication".concat( ".setMotionResourceStrings: " );
        String[] mr;

        // Fills motionIntervalsObject.labels from index 0 to lastIndex out of these 14 strings; a
        // lastIndex above 13 would run past mr and throw, since nothing here catches it.
        mr = new String[ 14 ];
        mr[0] = resources.getString( R.string.member_motion_no_sensor );
        mr[1] = resources.getString( R.string.member_motion_moving );
        mr[2] = resources.getString( R.string.member_motion_new_position );
        mr[3] = resources.getString( R.string.member_motion_not_moving );
        mr[4] = resources.getString( R.string.member_motion_portrait_up );
        mr[5] = resources.getString( R.string.member_motion_portrait_down );
        mr[6] = resources.getString( R.string.member_motion_landscape_up );
        mr[7] = resources.getString( R.string.member_motion_landscape_down );
        mr[8] = resources.getString( R.string.member_motion_face_up );
        mr[9] = resources.getString( R.string.member_motion_face_down );
        mr[10] = resources.getString( R.string.member_motion_cradle_portrait_up );
        mr[11] = resources.getString( R.string.member_motion_cradle_portrait_down );
        mr[12] = resources.getString( R.string.member_motion_cradle_landscape_up );
        mr[13] = resources.getString( R.string.member_motion_cradle_landscape_down );

        for ( int j=0; j<=motionIntervalsObject.lastIndex; j++ ) {
            motionIntervalsObject.labels[j] = mr[j];
        }


    }

    public void insertGroupPlaceInOutStoryEvent (
            LocalDatabase.GroupPlacesTable.PlaceRow pr
    ) {
        // Writes an arrival (114) or departure (115) story event for place pr into its group:
        // status 1 means arrival at inTime, 0 departure at outTime. Any other status, and a null
        // one which throws on unboxing, writes nothing.
        String strT = String.format(appInstance.locale ,"%s.InsertGroupPlaceInOutStoryEvent: ","Lev_ThisApplication");
        dateTimeHelper.log( strT );

        LocalDatabase.StoryEventTable.StoryEventRow storyEvent;
        long nEventType;
        Long nEventTimeMs;
        String strStoryDetails;
        String strPreFill = "";
        Cursor eventCursor;
        String myQuery;
        LocalDatabase.GroupPlacesTable.PlaceRow pr2;

        try {
            strStoryDetails = null;

            if (pr.inOutStatus == 0) {
                nEventType = 115;
                nEventTimeMs = pr.outTime;
                // A failure while collecting the details still inserts the event, without details
                try {
                    // For a departure the details describe the group's most recently entered place
                    // still marked in, which may be a different place from pr; a failure here
                    // leaves the details null and the event is still written.
                    myQuery = String.format(appInstance.locale ,"(RegGroupID = %d)",pr.regGroupId)
                            +" AND (PlaceDisabled = 0) AND (InStatus = 1) AND (InTimestamp_ms IS NOT NULL)";
                    eventCursor = appInstance.localDatabase.groupPlaces.query( myQuery,"InTimestamp_ms DESC","1" );
                    eventCursor.moveToFirst();

                    if (eventCursor.getCount() > 0) {
                        pr2 = appInstance.localDatabase.groupPlaces.rowFromCursor( eventCursor );
                        if (pr2 != null) {
                            StringBuilder strB = new StringBuilder();
                            // Nine lines, each ending in a newline: entry time, place id, name,
                            // label, type, latitude and longitude to 7 decimals, and the inner and
                            // outer radius as whole numbers; a null field leaves its line empty.
                            strB.append( dateTimeHelper.formatIsoUtcMillis( pr2.inTimestampMs ) );
                            strB.append("\n");
                            strB.append( String.format(appInstance.locale,"%d",pr2.placeId) );
                            strB.append("\n");
                            strB.append( pr2.placeName==null?strPreFill:pr2.placeName );
                            strB.append("\n");
                            strB.append( pr2.placeLabel==null?strPreFill:pr2.placeLabel );
                            strB.append("\n");
                            strB.append( pr2.placeType==null?strPreFill:pr2.placeType );
                            strB.append("\n");
                            strB.append( pr2.latitude == null ? strPreFill : String.format(appInstance.locale,"%.7f",pr2.latitude) );
                            strB.append("\n");
                            strB.append( pr2.longitude == null ? strPreFill : String.format(appInstance.locale,"%.7f",pr2.longitude) );
                            strB.append("\n");
                            strB.append( pr2.innerRadius == null ? strPreFill : String.format(appInstance.locale,"%d",pr2.innerRadius.intValue()) );
                            strB.append("\n");
                            strB.append( pr2.outerRadius == null ? strPreFill : String.format(appInstance.locale,"%d",pr2.outerRadius.intValue()) );
                            strB.append("\n");
                            strStoryDetails = strB.toString();
                        }
                    }
                    eventCursor.close();
                } catch (Exception ex) {
                    appInstance.logException( strT, ex, null );
                } //TRY-CATCH
            } else if (pr.inOutStatus == 1) {
                nEventType = 114;
                nEventTimeMs = pr.inTime;
            }
            else {
                return;
            }
        } catch (Exception ex) {
            appInstance.logException( strT, ex, null );
            return;
        } //TRY-CATCH


        try {
            storyEvent = newStoryEvent( pr.regGroupId );
            if (storyEvent == null) {
                dateTimeHelper.log( strT + "NewStoryEvent == null" );
                return;
            }
            storyEvent.eventType = nEventType ;
            storyEvent.placeId = pr.placeId ;
            storyEvent.placeName = pr.placeName ;
            storyEvent.targetName = pr.placeName;
            storyEvent.displayText = pr.displayText ;
            storyEvent.extraText = pr.extraText ;
            // The description is built after the type and place name are set, since the 114 and
            // 115 texts read targetName.
            storyEvent.description = getReformedStoryEventText( storyEvent );
            storyEvent.eventTimeMs = nEventTimeMs;
            storyEvent.details = strStoryDetails ;
            appInstance.localDatabase.storyEvents.insert( storyEvent,true );
        } catch (Exception ex) {
            appInstance.logException( strT, ex, null );
        } //TRY-CATCH
    }

    public void refreshNotifications (
            String strParentMethodName
    ) {
        // Trims old story events, reposts the status notification without animation, then starts
        // PrivacyGroupsRunnable on its own thread so the per-group work does not hold up the
        // caller.
        String strT = String.format(appInstance.locale ,"%s.setNotification(%s): ","Lev_ThisApplication",strParentMethodName);
        dateTimeHelper.log( strT );
        long nNowUtcMillis = dateTimeHelper.nowUtcMillis();


        // Drop story events older than two days
        appInstance.localDatabase.storyEvents.deleteOlderThan( null,null,dateTimeHelper.nowUtcMillis(),nNowUtcMillis-172800000L );

        // Passing false also resets animationIndex, which stops any running icon animation.
        postSyncNotification( strT,false );

        strT = String.format(appInstance.locale ,"%s.GetMyStoryNotifications(%s): ","Lev_ThisApplication",strT);
        dateTimeHelper.log( strT );
        Thread tServiceGroupsRunnable = new Thread(
                new PrivacyGroupsRunnable( this,strT )
        );
        tServiceGroupsRunnable.start();
    }

    public void insertSOSStoryEvents (
            Long eventTimeMs,
            int nEventType
    ) {
        // Writes an SOS event of nEventType into each service group with consent bit 1024; type
        // 116 gets the text "SOS ON" and any other type "SOS OFF", each followed by this device's
        // label.
        String strT = String.format(appInstance.locale ,"%s.InsertSOSStoryEvents: ","Lev_ThisApplication");
        dateTimeHelper.log( strT );
        LocalDatabase.StoryEventTable.StoryEventRow storyEvent;
        ArrayList<LocalDatabase.GroupRegisterTable.GroupRow> MyActiveGroupRegisterPrivacyGroups = appInstance.getMyActiveGroupRegisterPrivacyGroups( strT, true );
        if (MyActiveGroupRegisterPrivacyGroups == null) {
            dateTimeHelper.log( strT + "MyServiceGroupRegister == null, getMyActiveGroupRegisterPrivacyGroups FAILED" );
            return;
        }

        for (int kk = 0, ccKK = MyActiveGroupRegisterPrivacyGroups.size(); kk < ccKK; kk++ ) {
            try {
                LocalDatabase.GroupRegisterTable.GroupRow grc = MyActiveGroupRegisterPrivacyGroups.get( kk );
                if (grc == null) {
                    dateTimeHelper.log( strT + "continue: grc == null" );
                    continue;
                }
                if (grc.privacyFlags == null) {
                    dateTimeHelper.log( strT + "continue: grc.MyPrivacyConsentFlags == null" );
                    continue;
                }
                // 1024: SOS consent flag
                if (notAllBitsSet( grc.privacyFlags.intValue(), 1024 )) {
                    dateTimeHelper.log( strT + "continue: IsClearAny(grc.MyPrivacyConsentFlags.intValue(), LTA.MyPrivacyConsentFlagsSOS)" );
                    continue;
                }

                storyEvent = newStoryEvent( grc.groupId );
                if (storyEvent == null) {
                    dateTimeHelper.log( strT + "NewStoryEvent == null" );
                    continue;
                }
                storyEvent.eventType = (long) nEventType;
                if (nEventType == 116) {
                    // The description is set directly here instead of through
                    // getReformedStoryEventText.
                    storyEvent.description = String.format(appInstance.locale,"SOS ON - %s",storyEvent.actorName);
                } else {
                    storyEvent.description = String.format(appInstance.locale,"SOS OFF - %s",storyEvent.actorName);
                }
                storyEvent.eventTimeMs = eventTimeMs;
                appInstance.localDatabase.storyEvents.insert( storyEvent, true );

            } catch (Exception ex) {
                appInstance.logException( strT, ex, null );break;
            } //TRY-CATCH
        } //for-loop
    }

    /**
     * Posts or replaces the alert notification of one group under the group's id, using
     * customContentView as its body and the counts updateGroupNotification copied into grGroup.
     * Tapping opens LevActivity_Start with the group id; swiping away, unless muted, broadcasts
     * ackGroupAction with the group id and the highest event id shown. O and later use the
     * "normal" channel; the second half builds the same with NotificationCompat.
     */
    public void setNotificationAllAlertsForGroup(LocalDatabase.GroupRegisterTable.GroupRow grGroup, RemoteViews customContentView) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String strT = "Lev_ThisApplication".concat( ".setNotificationAllAlertsForGroupOreo: " );
            dateTimeHelper.log( strT );

            Resources resources = AppContextHolder.appContext.getResources();

            try {

                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                String strMsg;
                // Example: alertCount 3 with alertCountTotal 5 gives "3+", the plural new-alerts
                // text and the last alert time such as 14:05; alertCount 0 gives only the
                // no-new-alerts text.
                if (grGroup.alertCount > 0) {
                    strMsg
                            = String.format(
                            "%s %s, %s %s",
                            String.format( "%d%s",grGroup.alertCount,(grGroup.alertCountTotal>grGroup.alertCount ? "+" : "") ),
                            (grGroup.alertCount ==1 ?
                                    resources.getString( R.string.notification_new_alert ) :
                                    resources.getString( R.string.notification_new_alerts )),
                            resources.getString( R.string.notification_last_alert ),
                            dateTimeHelper.formatRecentAt( new Timestamp( grGroup.lastAlertMs ),"???","HH:mm","MMM dd" )
                    )
                    ;
                } else {
                    strMsg = String.format( "%s",resources.getString( R.string.notification_no_new_alerts ) );
                }

                Intent resultIntent = new Intent( this, LevActivity_Start.class );
                resultIntent.setAction( activityAction );
                resultIntent.putExtra("RegGroupID",grGroup.groupId );

                // The request code is the group id, so each group keeps its own PendingIntent and
                // extras; with one shared code FLAG_UPDATE_CURRENT would overwrite the other
                // groups' extras.
                PendingIntent pendingResultIntent = PendingIntent.getActivity(
                        this, grGroup.groupId.intValue(),
                        resultIntent, PendingIntent.FLAG_UPDATE_CURRENT
                );

                Intent swipeReceiverIntent = new Intent(this, Lev_ActionReceiver.class);
                swipeReceiverIntent.setAction( ackGroupAction );
                swipeReceiverIntent.putExtra("RegGroupID",grGroup.groupId );
                swipeReceiverIntent.putExtra("MaxEventLogID",grGroup.maxEventLogId );

                dateTimeHelper.log(
                        String.format(appInstance.locale ,"%s Setting swipePendingIntent group %d up to event %d",strT,grGroup.groupId,grGroup.maxEventLogId) );
                PendingIntent swipePendingIntent = PendingIntent.getBroadcast(
                        this, grGroup.groupId.intValue(),
                        swipeReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);


                Notification.Builder notificationBuilder =
                        new Notification.Builder(getApplicationContext(),"normal")
                                .setSmallIcon(R.drawable.app_icon_alert_32)
                ;
                notificationBuilder.setTicker( "Ticker" )
                        .setOngoing(false)
                        .setSubText( String.format(
                                                "%s (%s)",
                                                grGroup.groupName,
                                                String.format( "%d%s",
                                                        grGroup.alertCount,(grGroup.alertCountTotal>grGroup.alertCount ? "+" : "") )
                                        )
                        )
                        .setContentTitle( grGroup.groupName )
                        .setContentText( strMsg )
                        .setColorized( true )
                        .setCustomContentView( customContentView )
                        .setStyle( new Notification.DecoratedCustomViewStyle() )
                        .setColor(iconSet.colourOrDefault( grGroup.colorName ))
                        .setNumber( grGroup.alertCount )
                        .setContentIntent( pendingResultIntent )
                ;
                // While muted, swiping the notification away sends nothing, so nothing is
                // acknowledged.
                if (!appInstance.eventQueue.mute) {
                    notificationBuilder.setDeleteIntent( swipePendingIntent );
                }
                notificationBuilder.setAutoCancel( true );

                Notification notification = notificationBuilder.build();
                notificationManager.notify( grGroup.groupId.intValue(), notification );
                dateTimeHelper.log(String.format(appInstance.locale ,"%s RegGroupID = %d",strT,grGroup.groupId));


            } catch (Exception ex) {
                appInstance.logException( strT, ex, null );
            } //TRY-CATCH
            return;
        }
        String strT = "Lev_ThisApplication".concat( ".setNotificationAllAlertsForGroup: " );
        dateTimeHelper.log( strT );

        Resources resources = AppContextHolder.appContext.getResources();

        try {

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String strMsg;
            if (grGroup.alertCount > 0) {
                strMsg
                        = String.format(
                                    "%s %s, %s %s",
                                    String.format( "%d%s",grGroup.alertCount,(grGroup.alertCountTotal>grGroup.alertCount ? "+" : "") ),
                                    (grGroup.alertCount ==1 ?
                                            resources.getString( R.string.notification_new_alert ) :
                                            resources.getString( R.string.notification_new_alerts )),
                                    resources.getString( R.string.notification_last_alert ),
                                    dateTimeHelper.formatRecentAt( new Timestamp( grGroup.lastAlertMs ),"???","HH:mm","MMM dd" )
                            )
                ;
            } else {
                strMsg = String.format( "%s",resources.getString( R.string.notification_no_new_alerts ) );
            }

            Intent resultIntent = new Intent( this, LevActivity_Start.class );
            resultIntent.setAction( activityAction );
            resultIntent.putExtra("RegGroupID",grGroup.groupId );

            PendingIntent pendingResultIntent = PendingIntent.getActivity(
                    this, grGroup.groupId.intValue(),
                    resultIntent, PendingIntent.FLAG_UPDATE_CURRENT
            );

            Intent swipeReceiverIntent = new Intent(this, Lev_ActionReceiver.class);
            swipeReceiverIntent.setAction( ackGroupAction );
            swipeReceiverIntent.putExtra("RegGroupID",grGroup.groupId );
            swipeReceiverIntent.putExtra("MaxEventLogID",grGroup.maxEventLogId );

            dateTimeHelper.log(
                    String.format(appInstance.locale ,"%s Setting swipePendingIntent group %d up to event %d",strT,grGroup.groupId,grGroup.maxEventLogId) );
            PendingIntent swipePendingIntent = PendingIntent.getBroadcast(
                    this, grGroup.groupId.intValue(),
                    swipeReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setSmallIcon( R.drawable.app_icon_alert_32 );
            notificationBuilder.setContentTitle( grGroup.groupName );
            notificationBuilder.setContentText( strMsg );
            // Before O the notifications are grouped by the group name.
            notificationBuilder.setGroup( grGroup.groupName );
            // This SubText, like the title and text set twice, is replaced by the later call
            // before build.
            notificationBuilder.setSubText( "SubText" );
            notificationBuilder.setOngoing( false );  // clear the ongoing-event flag
            notificationBuilder.setSubText( String.format(
                                            "%s (%s)",
                                            grGroup.groupName,
                                            String.format( "%d%s",grGroup.alertCount,(grGroup.alertCountTotal>grGroup.alertCount ? "+" : "") )
                                    )
            );
            notificationBuilder.setContentTitle( grGroup.groupName );
            notificationBuilder.setContentText( strMsg );
            notificationBuilder.setCustomContentView( customContentView );
            NotificationCompat.Style style = new NotificationCompat.DecoratedCustomViewStyle();
            notificationBuilder.setStyle( style );
            notificationBuilder.setColor( iconSet.colourOrDefault( grGroup.colorName ) );
            notificationBuilder.setNumber( grGroup.alertCount );
            notificationBuilder.setContentIntent( pendingResultIntent );
            if (!appInstance.eventQueue.mute) {
                notificationBuilder.setDeleteIntent( swipePendingIntent );
            }
            notificationBuilder.setAutoCancel( true );  // set the auto-cancel flag

            Notification notification = notificationBuilder.build();
            notificationManager.notify( grGroup.groupId.intValue(), notification );
            dateTimeHelper.log(String.format(appInstance.locale ,"%s RegGroupID = %d",strT,grGroup.groupId));


        } catch (Exception ex) {
            appInstance.logException( strT, ex, null);
        } //TRY-CATCH
    }

    public int notificationCount;

    public boolean startActionEnabled = true;

    public String startActionStatus = "";

    public boolean soundEnabled = true;
    public boolean lightsEnabled = true;

    public String closeAction = "com.torrenia.mobility.levmobility.action.close";

    /**
     * Loaded from the text preference "RegDeviceID"; -1 means not registered, and a value above 0
     * becomes this device's deviceId, memberId and tmmId in onCreate.
     */
    public int registeredDeviceId = -1;

    public Long lastGroupId = null;
    public Long endId = null;

    /**
     * Loaded from the text preference "RegDeviceKey"; -1 until a registration is stored.
     */
    public long registeredDeviceKey = -1L;

    public int registeredLatitude = 0;

    public int registeredLongitude = 0;
    public int sensorMode = 0;
    /**
     * onCreate reads this from the "LastPrivacyPolicy" preference, and setLastPrivacyPolicy copies
     * it into rightMargin on consent.
     */
    public int distanceUnit = 1;
    public long notifyMomentMs = 0L;
    /**
     * isLocationPermissionDenied counts consent only when this is strictly newer than
     * lastLocationDenyMs; both start at 0, which counts as denied.
     */
    public long lastLocationConsentMs = 0L;
    /**
     * Time of the last privacy policy denial, loaded from "LastPrivacyPolicyDeny_ms".
     */
    public long deadlineTime = 0L;
    public long lastLocationDenyMs = 0L;

    /**
     * These stay 0 until the first occurrence, which setLastNetworkProblem and
     * setLastMapNoPublicTracks log as a first-time event.
     */
    public long lastNetworkProblemMs = 0L;
    public long lastMapNoPublicTracksMs = 0L;
    public long lastRefreshMs = 0L;

    public boolean isAlerting = true;

    public boolean GPSisON = true;
    /**
     * onCreate reads this from "isUnitsMilesYards"; formatDistance then shows yards below a mile.
     */
    public boolean isSelected = false;
    /**
     * onCreate reads this from "isUnitsMilesFeet"; formatDistance then shows feet below a mile.
     */
    public boolean feetUnits = false;

    public boolean entryTip = true;
    public boolean isAlarmActive = false;
    /**
     * onCreate sets this to true whatever was saved.
     */
    public boolean darkTheme = false;
    public boolean rcvTileReset = false;
    public boolean lastEntryOK = true;

    public boolean clientProductVersionOK = true;
    public boolean isInitialized = false;
    public boolean isReset = false;

    public TipMenuState tipMenuState = null;

    public Long firstId = 0L;
    public Long lastAlertId = 0L;
    public Long lastSmsId = 0L;

    /**
     * Both are set again in onCreate after the databases are built.
     */
    public long createdTime = SystemClock.elapsedRealtime();
    public long resumedTime = SystemClock.uptimeMillis();

    public String statusText = "";

    public long lastEventTime = 0L;
    public boolean busy2 = false;

    /**
     * The grant action of the location consent dialog shown by promptForLocationPermission; it
     * asks the current screen for fine and coarse location, and does nothing when no screen is
     * current.
     */
    public Runnable locationPermissionTask = new Runnable() {

        public void run() {
            final String subTag  = String.format(appInstance.locale, "%s.RunnableGrantPermissionLocation: ",
                "Lev_ThisApplication");
            logAction(subTag, "action RunnableGrantPermissionLocation", logLevel);
            AppCompatActivity currentHostActivity = appInstance.currentActivity;

            if (currentHostActivity != null) {
                // Triggers permission process for getting location updates.
                String[] permissions = new String[] {
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                 };
                // The answer arrives in that activity's onRequestPermissionsResult under request
                // code 120.
                ActivityCompat.requestPermissions(currentHostActivity, permissions, 120);
            }
        }
    };

    public Lev_ThisApplication() {
    }

    /**
     * True when bits and mask share no set bit: (6, 1) gives true, (6, 2) false; any value with
     * mask 0 gives true.
     */
    static public boolean noBitsInCommon(int bits, int mask) {
        //"Return true if bits and mask have no bit that match"
        return ((bits & mask) == 0);
    }

    static public boolean noBitsInCommonLong(long bits, long mask) {
        //"Return true if bits and mask have no bit that match"
        return ((bits & mask) == 0);
    }

    /**
     * True when some bit of mask is clear in bits: (5, 12) gives true, since 5 & 12 is 4; mask 0
     * always gives false.
     */
    static public boolean notAllBitsSet(int bits, int mask) {
        //"Return true if not all bits in mask are set in bits"
        return ((bits & mask) != mask);
    }

    /**
     * (13, 12) gives true, since 13 is binary 1101 and holds both the 4 and 8 bits; (4, 12) gives
     * false; mask 0 always gives true.
     */
    static public boolean allBitsSet(int bits, int mask) {
        //"Return true if all bits in mask are set in bits"
        return ((bits & mask) == mask);
    }

    /**
     * (4, 12) gives true and (3, 12) false; mask 0 always gives false.
     */
    static public boolean anyBitSet(int bits, int mask) {
        //"Return true if a least one bit in mask matches the corresponding bit in bits"
        return ((bits & mask) != 0);
    }

    static public boolean anyBitSetLong(long bits, long mask) {
        //"Return true if a least one bit in mask matches the corresponding bit in bits"
        return ((bits & mask) != 0);
    }

    /**
     * clearBits(15, 4) gives 11; a mask of 0 returns bits unchanged.
     */
    static public long clearBits(long bits, long mask) {
        //"Clear bits that are set to 1 in mask"
        return (bits & ~mask);
    }

    /**
     * Cancels the notification whose id is the int value of the given id, the same id the group
     * notification methods post under; callers pass a group id.
     */
    public void disableNotificationGroup(Long taskID) {

        final String buildTag = "Lev_ThisApplication" + ".setNotificationGroupOFF: ";

        int regGroupID = taskID.intValue();

        dateTimeHelper.log(String.format(appInstance.locale, "%s RegGroupID = %d", buildTag, regGroupID));

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(regGroupID);

    }

    /**
     * Cancels every notification of this app, the ongoing status notification included.
     */
    public void disableNotifications() {

        final String buildTag = "Lev_ThisApplication" + ".setNotificationOFF: ";

        dateTimeHelper.log(buildTag);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

    }

    public boolean isWiderThanTall() {

        // Return true if the display is in landscape mode.

        if (appInstance.displayMetrics == null ) {
            // Metrics are fetched from currentActivity only when missing; if that leaves them null
            // the comparison below throws. A square display gives false.
            updateDisplayMetrics(appInstance.currentActivity);
        }

        return (appInstance.displayMetrics.widthPixels > appInstance.displayMetrics.heightPixels);
    }

    /**
     * Compares orientationMode exactly with "Landscape", so "landscape" gives false.
     */
    public boolean isLandscapeMode() {
        return appInstance.orientationMode.equals("Landscape");
    }

    /**
     * Replaces only the right compound drawable, keeping left, top and bottom; the drawable is
     * sized by its intrinsic bounds.
     */
    public void setRightDrawable(TextView view, Drawable rightDrawable) {

        final String buildTag = String.format(appInstance.locale, "%s.setRightDrawable: ", "Lev_ThisApplication");

        Drawable[] drawables = view.getCompoundDrawables();
        view.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1],
            rightDrawable, drawables[3]);
    }

/* SOS */
    public void setSosEnabled(boolean enabled) {

        // Sets the SOS status.

        final String subTag = "Lev_ThisApplication" + ".TMMClass.setSOS: ";

        // Writes an SOS story event only on a change: enabling while the state holds "OFF" writes
        // 116, disabling while it holds "ON" writes 117, and repeating a call writes nothing.
        // "SOS_ON" holds no "OFF" and "SOS_OFF" no "ON", so the tests never overlap. sosState must
        // not be null.
        if (enabled) {
            if (appInstance.eventQueue.sosState.contains("OFF")) {
                appInstance.insertSOSStoryEvents(dateTimeHelper.nowUtcMillis(), 116);
            }
            appInstance.eventQueue.sosState = "SOS_ON";
        } else {
            if (appInstance.eventQueue.sosState.contains("ON")) {
                appInstance.insertSOSStoryEvents(dateTimeHelper.nowUtcMillis(), 117);
            }
            appInstance.eventQueue.sosState = "SOS_OFF";
        }
        SharedPreferences.Editor editor;
        editor = prefs.edit();
        editor.putString("SOS", appInstance.eventQueue.sosState);
        // commit stores the new state synchronously before the log line.
        editor.commit();

        dateTimeHelper.log(subTag + appInstance.eventQueue.sosState);

    }

    public void setTopDrawable(TextView view, Drawable topDrawable) {

        final String buildTag = String.format(appInstance.locale, "%s.setTopDrawable: ", "Lev_ThisApplication");

        Drawable[] drawables = view.getCompoundDrawables();
        view.setCompoundDrawablesWithIntrinsicBounds(drawables[0], topDrawable, drawables[2],
            drawables[3]);
    }

    /**
     * Shows message as a long toast on the current screen's UI thread, or cancels the last toast
     * when message is null; nothing happens while no screen is current.
     */
    public void showToastLong(final String message) {
        final String buildTag = String.format(appInstance.locale, "%s.showToastLong: ", "Lev_ThisApplication");

        String subTag = (message == null)?
            buildTag + "message == null":
            buildTag + message;

        dateTimeHelper.log(subTag);

        final Activity activity = appInstance.currentActivity;

        if (activity == null) {
            dateTimeHelper.log(buildTag + "currentActivity == null");
            return ;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (message == null) {
                    dateTimeHelper.log(buildTag + "runOnUiThread.run: " + "message == null");
                }
                else {
                    dateTimeHelper.log(buildTag + "runOnUiThread.run: " + message);
                }

                // currentActivity is read again on the UI thread, because the screen may have
                // changed or closed since the post.
                final Activity activity = appInstance.currentActivity;
                if (activity == null) {
                    dateTimeHelper.log(buildTag + "currentActivity == null");
                    return ;
                }

                try {
                    if (message == null) {
                        if (toast != null) {
                            toast.cancel();
                            toast = null;
                        }
                    } else {

                        // Made from the application context so the toast holds no activity; toast
                        // keeps it for a later cancel, and the previous one is not cancelled
                        // first.
                        toast = Toast.makeText(activity.getApplicationContext(),
                            message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                catch( Exception e ) {
                    logError(buildTag + "runOnUiThread.run: ", e, null);
                }
            }
        });
    }

    /**
     * Shows the location consent dialog when isLocationPermissionDenied, with
     * locationPermissionTask as its grant action, and returns true when it did; false when no
     * screen is current or permission is not denied.
     */
    public boolean promptForLocationPermission(Resources resources) {

        boolean banner_alert_status = false;

        final String subTag =
            String.format(appInstance.locale, "%s.PromptForTrackingPermission: ", "Lev_ThisApplication");

        final AppCompatActivity currentHostActivity = appInstance.currentActivity;

        if (currentHostActivity == null) {
            return false;
        }

        if (appInstance.isLocationPermissionDenied()) {

            dateTimeHelper.log(subTag + "Prompt for location consent because location consent is denied.");

            String titleTxt = resources.getString(R.string.group_menu_location_consent_title);

            String messageTxt = resources.getString(R.string.yesno_permission_required_for_location);

            String yes_text = resources.getString(R.string.btn_grant);

            String no_text = resources.getString(R.string.btn_cancel);

            new LocationConsentDialog(
                titleTxt,
                null,
                messageTxt,
                null,
                yes_text,
                null,
                no_text,
                locationPermissionTask,
                null,
                null,
                this.appInstance.currentActivity);


            banner_alert_status = true;
        }

        return banner_alert_status;

    }


    /**
     * Runs one SMS send on a new thread, so the caller is not held by the SMS call.
     */
    public void runInBackground(SendSmsRunnable task) {
        new Thread(task).start();
    }

    /**
     * Formats a distance in km by the first unit flag set: isCollapsed (meters below 1 km, else
     * km), isHidden (meters below a mile, else miles), feetUnits (feet below a mile) or isSelected
     * (yards below a mile). Values are truncated, not rounded: 0.45 km gives "450 m" and 2.7 km "2
     * km"; with feetUnits 0.5 km gives 1640 ft, with isSelected 546 yd. Null or no flag gives "".
     */
    public String formatDistance(Resources resources, Double kilometers) {

        // The value is passed in kilometers.
        if (kilometers == null) {
            return "";
        }

        if (appInstance.isCollapsed) {
            if (kilometers < 1) {
                return String.format("%d %s",
                    (int) (kilometers*1000),
                    resources.getString(R.string.units_dist_m)); // Meters
            } else {
                return String.format("%d %s",
                    (int) (double) (kilometers),
                    resources.getString(R.string.units_dist_km)); // km
            }
        } else if (appInstance.isHidden) {
            double miles = kilometers * 0.62137119; /// convert to miles
            if (miles < 1) {
                return String.format("%d %s",
                    (int) (miles*1609.3439485009937), // convert to meters
                    resources.getString(R.string.units_dist_m)); // Meters
            } else {
                return String.format("%d %s",
                    (int) (miles),
                    resources.getString(R.string.units_dist_mi)); // miles
            }
        } else if (appInstance.feetUnits) {
            double miles = kilometers * 0.62137119; /// convert to miles
            if (miles < 1) {
                return String.format("%d %s",
                    (int) (miles * 5280), // convert to feet
                    resources.getString(R.string.units_dist_ft)); // feet
            } else {
                return String.format("%d %s",
                    (int) (miles),
                    resources.getString(R.string.units_dist_mi)); // miles
            }
        } else if (appInstance.isSelected) {
            double miles = kilometers * 0.62137119; /// convert to miles
            if (miles < 1) {
                return String.format("%d %s",
                    (int) (miles * 1760), // convert to yards
                    resources.getString(R.string.units_dist_yd)); // yards
            } else {
                return String.format("%d %s",
                    (int) (miles),
                    resources.getString(R.string.units_dist_mi)); // miles
            }
        }
        return "";
    }

    /**
     * Formats whole meters with format, which must take an int and then a unit string, such as "%d
     * %s". Meters are kept when isCollapsed or isHidden; otherwise feetUnits shows 100 m as 328 ft
     * and isSelected as 109 yd; no flag gives "".
     */
    public String formatDistanceFormat(Resources resources, String format, int meters) {

        // The value is passed in meters.

        // Units shown in meters
        if (appInstance.isCollapsed || appInstance.isHidden) {
            return  String.format(format,
                meters,
                resources.getString(R.string.units_dist_m)); // meters
        }

        // Units shown in feet or yards

        if (appInstance.feetUnits) {
            return String.format(format,
                (int) (meters * 3.28084),
                resources.getString(R.string.units_dist_ft)); // feet
        } else if (appInstance.isSelected) {
            return String.format(format,
                (int) (meters * 1.0936133333333333), // convert to yards
                resources.getString(R.string.units_dist_yd)); // yards
        }

        return "";

    }

    /**
     * Returns, in landscape mode, the shorter side of the display and otherwise the longer,
     * divided by scaledDensity: 1080x1920 pixels at scaledDensity 3 gives 360 in landscape mode
     * and 640 otherwise. scaledDensity includes the user's font scale, so a larger font lowers the
     * result. displayMetrics must already be set.
     */
    public int getShortSideDp() {

        int widthDp;
        int heightDp;

        float dpOverPx;

        if (appInstance.isLandscapeMode()) {
            widthDp = appInstance.displayMetrics.widthPixels;
            heightDp = appInstance.displayMetrics.heightPixels;
            dpOverPx = widthDp < heightDp? widthDp : heightDp;
        } else {
            widthDp = appInstance.displayMetrics.widthPixels;
            heightDp = appInstance.displayMetrics.heightPixels;
            dpOverPx = widthDp > heightDp? widthDp : heightDp;
        }

        return (int)(dpOverPx / appInstance.displayMetrics.scaledDensity);
    }
    public int clickCount;
    public long terminalId;
    public boolean isLostNetwork;
    public boolean isBlockedHttpsRequests;
    public boolean isLocationRequested;

    /**
     * Builds the display text of a story event row according to its event code.
     * Returns an empty string when the text cannot be built.
     */
    public String getReformedStoryEventText(LocalDatabase.StoryEventTable.StoryEventRow row) {
        String tag = String.format(appInstance.locale,
                "%s.getReformedStoryEventText: ", "Lev_ThisApplication");
        // This runs before the try block, so a null row throws to the caller; a row with no event
        // type yet falls to the default text.
        int eventCode = (row.eventType == null) ? 0 : row.eventType.intValue();
        // report events are formatted separately
        if (eventCode >= 200 && eventCode <= 299) {
            return getReformedStoryEventTextTask(row);
        }
        Resources res = AppContextHolder.appContext.getResources();
        AppContextHolder.showConfigAndPrefLocale(tag);
        String text = "";
        // Any exception inside the switch, such as a null field unboxed, makes the method return
        // "".
        try {
            switch (eventCode) {
                case 118: // low battery
                    // Battery types keep the percentage in timeMs; when missing it is parsed from
                    // text and written back. %2d pads to two places, so 85 prints as "85%" and 5
                    // as " 5%".
                    if (row.timeMs == null) {
                        row.timeMs = (long) parsePercentFromBatEventText(row.text);
                    }
                    return String.format("%s\n%s %2d%%", row.actorName,
                            res.getString(R.string.story_event_lowbattery), row.timeMs.intValue());
                case 119: // charging
                    if (row.timeMs == null) {
                        row.timeMs = (long) parsePercentFromBatEventText(row.text);
                    }
                    return String.format("%s\n%s %2d%%", row.actorName,
                            res.getString(R.string.story_event_charging), row.timeMs.intValue());
                case 129: // contact lost
                    // A null timeMs means no time known, 0 means never seen, and anything else
                    // prints when contact was last made.
                    if (row.timeMs == null) {
                        return String.format("%s\n%s", row.actorName,
                                res.getString(R.string.story_event_contactlost));
                    } else if (row.timeMs == 0) {
                        return String.format("%s\n%s %s", row.actorName,
                                res.getString(R.string.story_event_lastcontact),
                                res.getString(R.string.story_event_never));
                    } else {
                        return String.format("%s\n%s %s", row.actorName,
                                res.getString(R.string.story_event_lastcontact),
                                dateTimeHelper.formatAdaptive(row.timeMs, dateTimeHelper.nowUtcMillis(), ""));
                    }
                case 130: // contact resumed
                    return String.format("%s\n%s", row.actorName,
                            res.getString(R.string.story_event_contactresumed));
                case 112: // face down
                    return String.format("%s\n%s", row.actorName,
                            res.getString(R.string.story_event_facedown));
                case 113: // not face down
                    return String.format("%s\n%s", row.actorName,
                            res.getString(R.string.story_event_notfacedown));
                case 114: // arrived
                    return String.format("%s\n%s %s", row.actorName,
                            res.getString(R.string.story_event_arrived), row.targetName);
                case 115: // departed
                    return String.format("%s\n%s %s", row.actorName,
                            res.getString(R.string.story_event_departed), row.targetName);
                case 116: // SOS on
                    return String.format("%s\n%s %s", row.actorName,
                            res.getString(R.string.story_event_sos), res.getString(R.string.story_event_on));
                case 117: // SOS off
                    return String.format("%s\n%s %s", row.actorName,
                            res.getString(R.string.story_event_sos), res.getString(R.string.story_event_off));
                case 126: // going to a place, with an optional arrival time
                    if (row.timeMs == null) {
                        return String.format("%s\n%s %s",
                                row.actorName, res.getString(R.string.story_event_goto), row.targetName);
                    }
                    long nowMs = dateTimeHelper.nowUtcMillis();
                    long eventTimeMs = row.timeMs;
                    long diff = eventTimeMs - nowMs;
                    String dateTimeString;
                    // The arrival time's form depends on how far ahead it is: over 7 days "EEE dd
                    // MMM", over 24 hours "EEE HH:mm", otherwise "HH:mm"; a time already past also
                    // uses "HH:mm".
                    if (diff > dateTimeHelper.dayToMs(7L)) {
                        dateTimeString = String.format("%s",
                                dateTimeHelper.formatMillis(eventTimeMs, "EEE dd MMM"));
                    } else if (diff > dateTimeHelper.hoursToMs(24L)) {
                        dateTimeString = String.format("%s",
                                dateTimeHelper.formatMillis(eventTimeMs, "EEE HH:mm"));
                    } else {
                        dateTimeString = String.format("%s",
                                dateTimeHelper.formatMillis(eventTimeMs, "HH:mm"));
                    }
                    return String.format("%s\n%s %s\n%s %s",
                            row.actorName, res.getString(R.string.story_event_goto), row.targetName,
                            res.getString(R.string.story_event_eta), dateTimeString);
                case 151: // first motion today
                    return String.format("%s\n%s", row.actorName,
                            res.getString(R.string.story_event_firstmotion_today));
                case 154: // activity report
                    return String.format("%s\n%s", row.actorName,
                            res.getString(R.string.story_event_activity_report));
                case 120: // status or emoji
                    // isConnected, set from the package name in onCreate, picks the status wording
                    // over the emoji wording.
                    return String.format("%s\n%s", row.actorName, appInstance.isConnected ?
                            res.getString(R.string.story_event_status) : res.getString(R.string.story_event_emoji));
                case 121: // message
                    // Chat messages: with no recipient the text is ""; when the recipient is this
                    // member the text is addressed "to @recipient"; otherwise the sender's name
                    // leads when known, and the actor's name otherwise.
                    if (row.chatId != null) {
                        if (row.recipientId == null) {
                            return text;
                        }
                        if (row.recipientId.equals(row.myId)) {
                            if (row.recipientName != null) {
                                if (row.actorName == null) {
                                    return String.format("%s @%s\n%s",
                                            res.getString(R.string.story_event_to), row.recipientName,
                                            row.text);
                                } else {
                                    return String.format("%s %s %s @%s\n%s", row.actorName,
                                            res.getString(R.string.story_event_says),
                                            res.getString(R.string.story_event_to), row.recipientName,
                                            row.text);
                                }
                            } else {
                                return (row.actorName == null) ? String.format("%s", row.text) :
                                        String.format("%s %s\n%s", row.actorName,
                                                res.getString(R.string.story_event_says), row.text);
                            }
                        } else {
                            if (row.senderName != null) {
                                return String.format("@%s %s\n%s", row.senderName,
                                        res.getString(R.string.story_event_says), row.text);
                            } else {
                                return (row.actorName == null) ? String.format("%s", row.text) :
                                        String.format("%s %s\n%s", row.actorName,
                                                res.getString(R.string.story_event_says), row.text);
                            }
                        }
                    }
                    return (row.actorName == null) ? String.format("%s", row.text) :
                            String.format("%s %s\n%s", row.actorName,
                                    res.getString(R.string.story_event_says), row.text);
                case 191: // message, named by the author name
                    // Works as type 121 but is named by authorName; a message outside a chat puts
                    // the author on its own line without the says word.
                    if (row.chatId != null) {
                        if (row.recipientId == null) {
                            return text;
                        }
                        if (row.recipientId.equals(row.myId)) {
                            if (row.recipientName != null) {
                                if (row.authorName == null) {
                                    return String.format("%s @%s\n%s",
                                            res.getString(R.string.story_event_to), row.recipientName,
                                            row.text);
                                } else {
                                    return String.format("%s %s %s @%s\n%s", row.authorName,
                                            res.getString(R.string.story_event_says),
                                            res.getString(R.string.story_event_to), row.recipientName,
                                            row.text);
                                }
                            } else {
                                return (row.authorName == null) ? String.format("%s", row.text) :
                                        String.format("%s %s\n%s", row.authorName,
                                                res.getString(R.string.story_event_says), row.text);
                            }
                        } else {
                            if (row.senderName != null) {
                                return String.format("@%s %s\n%s", row.senderName,
                                        res.getString(R.string.story_event_says), row.text);
                            } else {
                                return (row.authorName == null) ? String.format("%s", row.text) :
                                        String.format("%s %s\n%s", row.authorName,
                                                res.getString(R.string.story_event_says), row.text);
                            }
                        }
                    }
                    return (row.authorName == null) ? String.format("%s", row.text) :
                            String.format("%s\n%s", row.authorName, row.text);
                case 123:
                    return String.format("%s\n%s", row.actorName,
                            res.getString(R.string.story_event_openedthisapp));
                case 124:
                    return String.format("%s\n%s", row.actorName,
                            res.getString(R.string.story_event_closedthisapp));
                case 125:
                    return String.format("%s\n%s", row.actorName,
                            res.getString(R.string.story_event_stoppedthisapp));
                case 136: // created new group
                    return String.format("%s\n%s\n%s", row.actorName,
                            res.getString(R.string.story_event_creatednewgroup),
                            row.memberName);
                case 131: // member pending
                    // isUserView picks the user wording over the member wording in these
                    // membership cases.
                    return String.format("%s\n%s", row.actorName,
                            res.getString(appInstance.isUserView ? R.string.story_event_userpending :
                                    R.string.story_event_memberpending));
                case 132: // member denied
                    return String.format("%s\n%s\n%s", row.actorName,
                            res.getString(appInstance.isUserView ? R.string.story_event_userdenied :
                                    R.string.story_event_memberdenied), row.memberName);
                case 133: // member accepted
                    return String.format("%s\n%s\n%s", row.actorName,
                            res.getString(appInstance.isUserView ? R.string.story_event_useraccepted :
                                    R.string.story_event_memberaccepted), row.memberName);
                case 135: // member auto accepted
                    return String.format("%s\n%s", row.actorName,
                            res.getString(appInstance.isUserView ? R.string.story_event_userautoaccepted :
                                    R.string.story_event_memberautoaccepted));
                case 134: // member removed
                    return (row.actorName == null) ? String.format("%s\n%s", row.memberName,
                            res.getString(R.string.story_event_memberremoved)) :
                            String.format("%s\n%s\n%s", row.memberName,
                                    res.getString(R.string.story_event_memberremovedby), row.actorName);
                case 137: // battery optimisation advice
                    // This case overwrites row.text with the two battery optimisation strings
                    // before formatting it.
                    row.text = res.getString(R.string.yesno_ignore_battery_optimisation_story_strong)
                            + "\n" + res.getString(R.string.yesno_ignore_battery_optimisation_strong);
                    return (row.actorName == null) ? String.format("%s", row.text) :
                            String.format("%s %s\n%s", row.actorName,
                                    res.getString(R.string.story_event_says), row.text);
                case 138: // group expiry updated
                    // A null timeMs throws here and the method returns "".
                    return String.format("%s\n%s", res.getString(R.string.story_event_updatedgroupexpiry),
                            dateTimeHelper.formatMillis(row.timeMs.longValue(), dateTimeHelper.formatWeekOrDate(row.timeMs)));
                case 152: // screen on, with minutes
                    // Screen events keep their minutes in timeMs; without it the text is "".
                    if (row.timeMs != null) {
                        StringBuilder builder = new StringBuilder();
                        builder.append(row.actorName);
                        builder.append(String.format("\n%s %s",
                                res.getString(R.string.story_event_screen), res.getString(R.string.story_event_on)));
                        builder.append(String.format(" %d %s", Integer.valueOf(row.timeMs.intValue()),
                                res.getString(R.string.u_mins)));
                        return builder.toString();
                    }
                    return text;
                case 153: // screen off, with minutes on
                    if (row.timeMs != null) {
                        StringBuilder builder2 = new StringBuilder();
                        builder2.append(row.actorName);
                        builder2.append(String.format("\n%s %s",
                                res.getString(R.string.story_event_screen), res.getString(R.string.story_event_off)));
                        builder2.append(String.format(" (%s %d %s)",
                                res.getString(R.string.story_event_on), Integer.valueOf(row.timeMs.intValue()),
                                res.getString(R.string.u_mins)));
                        return builder2.toString();
                    }
                    return text;
                default:
                    // Unlisted types show the row's text as it is, which may be null.
                    return row.text;
            }
        } catch (Exception e) {
            appInstance.logError(tag, e);
        }
        return text;
    }

    /**
     * Returns, in landscape mode, the longer side of the display and otherwise the shorter,
     * divided by scaledDensity: 1080x1920 at scaledDensity 3 gives 640 in landscape mode and 360
     * otherwise.
     */
    public int getMinScreenDimensionDp() {
        float minPx;
        DisplayMetrics metrics;
        if (this.appInstance.isLandscapeMode()) {
            metrics = this.appInstance.displayMetrics;
            minPx = (metrics.widthPixels > metrics.heightPixels)
                    ? metrics.widthPixels : metrics.heightPixels;
        } else {
            metrics = this.appInstance.displayMetrics;
            minPx = (metrics.widthPixels < metrics.heightPixels)
                    ? metrics.widthPixels : metrics.heightPixels;
        }
        return (int) (minPx / metrics.scaledDensity);
    }

    /**
     * True when the last location consent is not newer than the last denial,
     * or when fine location permission is not granted.
     */
    public boolean isLocationPermissionDenied() {
        // && binds tighter than ||, so the result is denied by time, or (API 23 and up and fine
        // location not granted). On a first run both times are 0, which counts as denied whatever
        // the permission state.
        Lev_ThisApplication app = this.appInstance;
        return app.lastLocationConsentMs <= app.lastLocationDenyMs
                || Build.VERSION.SDK_INT >= 23
                && ContextCompat.checkSelfPermission(app.getApplicationContext(),
                "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Tells whether a running service with this exact class name is listed; from Android O
     * getRunningServices reports only this app's own services, which covers checking its own.
     */
    public boolean isServiceRunning(String serviceClassName) {
        for (ActivityManager.RunningServiceInfo info : ((ActivityManager) getSystemService("activity"))
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassName.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the platform's default plain socket factory, or null with the error logged; onCreate
     * stores it in socketFactory next to the TLS one.
     */
    public SocketFactory newSocketFactory() {
        String tag = "Lev_ThisApplication".concat(".newSocketFactory: ");
        SocketFactory factory = null;
        try {
            dateTimeHelper.log(tag);
            factory = SocketFactory.getDefault();
            dateTimeHelper.log(tag.concat("SocketFactory.getDefault() done"));
        } catch (Exception e) {
            e.printStackTrace();
            dateTimeHelper.log(String.format(appInstance.locale, "%s Exception: %s", tag, e.getMessage()));
        }
        return factory;
    }

    /**
     * API levels below 16 lack setBackground, so the older call is used there.
     */
    public void setViewBackground(View view, Drawable background) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(background);
        } else {
            view.setBackground(background);
        }
    }


	/**
	 * Records when location consent was granted or denied and refreshes the privacy groups.
	 */
	public void setLastLocationConsent(String calledMethodName, boolean consent)
	{
		String logPrefix = String.format(appInstance.locale,
			"%s.setLastLocationConsent(%s, %s): ", "Lev_ThisApplication", calledMethodName, (consent)?"true":"false");
		// A new consent is stamped only when the last one was not newer than the last denial, and
		// a new denial only when consent was not older, so repeated identical calls keep the first
		// time. Example: consent at 100 and denial at 50: granting again changes nothing, denying
		// sets the denial to now. Both are saved with apply().
		if (consent) {
			if (appInstance.lastLocationConsentMs == 0) {
				appInstance.logEvent(logPrefix, "First time: Location consent granted",
						LEVEL_FIRST_TIME, CATEGORY_GRANT_FIRST_TIME);
			}
			if (appInstance.lastLocationConsentMs <= appInstance.lastLocationDenyMs) {
				appInstance.lastLocationConsentMs = dateTimeHelper.nowUtcMillis();
				appInstance.prefs.edit().putLong("LastLocationConsent_ms", appInstance.lastLocationConsentMs).apply();
				appInstance.logEvent(logPrefix, "Location consent granted",
						LEVEL_CONSENT, CATEGORY_GRANTED);
			}
		} else {
			if (appInstance.lastLocationConsentMs >= appInstance.lastLocationDenyMs) {
				appInstance.lastLocationDenyMs = dateTimeHelper.nowUtcMillis();
				appInstance.prefs.edit().putLong("LastLocationDeny_ms", appInstance.lastLocationDenyMs).apply();
				appInstance.logEvent(logPrefix, "Location consent denied",
						LEVEL_CONSENT, CATEGORY_DENIED);
			}
		}

		dateTimeHelper.log(String.format("%s LastLocationConsent_ms = %d, %s", logPrefix, appInstance.lastLocationConsentMs, dateTimeHelper.formatIsoUtcMillis(appInstance.lastLocationConsentMs)));
		dateTimeHelper.log(String.format("%s LastLocationDeny_ms = %d, %s", logPrefix, appInstance.lastLocationDenyMs, dateTimeHelper.formatIsoUtcMillis(appInstance.lastLocationDenyMs)));


		appInstance.activeGroupsPopulated = false;    /* Force refresh */
		// The rebuild also writes the privacy group text again under the new consent state.
		appInstance.getMyActiveGroupRegisterPrivacyGroups(logPrefix, false);
	}


	public void setLastMapNoPublicTracks(String calledMethodName)
	{
		String logPrefix = String.format(appInstance.locale,
			"%s.setLastMapNoPublicTracks_ms(%s): ", "Lev_ThisApplication", calledMethodName);

		// 0 means never, so the first occurrence is also logged as a first-time event before the
		// time is stamped.
		if (appInstance.lastMapNoPublicTracksMs == 0) {
			appInstance.logEvent(logPrefix, "First time: Map with no public tracks", LEVEL_FIRST_TIME, CATEGORY_MAP_NO_PUBLIC_TRACKS);
		}
		appInstance.lastMapNoPublicTracksMs = dateTimeHelper.nowUtcMillis();
		appInstance.prefs.edit().putLong("LastMapNoPublicTracks_ms",appInstance.lastMapNoPublicTracksMs).apply();

		dateTimeHelper.log(String.format("%s LastMapNoPublicTracks_ms = %d, %s", logPrefix, appInstance.lastMapNoPublicTracksMs, dateTimeHelper.formatIsoUtcMillis(appInstance.lastMapNoPublicTracksMs)));
	}

	public void setLastNetworkProblem(String calledMethodName)
	{
		String logPrefix = String.format(appInstance.locale,
			"%s.setLastNetworkProblem_ms(%s): ", "Lev_ThisApplication", calledMethodName);

		if (appInstance.lastNetworkProblemMs == 0) {
			appInstance.logEvent(logPrefix, "First time: Network problem", LEVEL_FIRST_TIME, CATEGORY_NETWORK_PROBLEM);
		}
		appInstance.lastNetworkProblemMs = dateTimeHelper.nowUtcMillis();
		appInstance.prefs.edit().putLong("LastNetworkProblem_ms",appInstance.lastNetworkProblemMs).apply();
		dateTimeHelper.log(String.format("%s LastNetworkProblem_ms = %d, %s", logPrefix, appInstance.lastNetworkProblemMs, dateTimeHelper.formatIsoUtcMillis(appInstance.lastNetworkProblemMs)));
	}

	/**
	 * Set in onCreate by comparing pkgName with fixed package names; at most one of
	 * isTrustedWellbeing, isRegistered, isLoading, isLevMobility, isGroupTracker and isConnected
	 * is true, while isTrustedTransport, isBlocked and isMuted can follow from more than one name.
	 */
	public boolean isConnected = false;
	public boolean isGroupTracker = false;
	public boolean isLoading = false;
	public boolean isLevMobility = false;
	public boolean isTrustedWellbeing = false;
	public boolean isRegistered = false;
	public boolean isTrustedTransport = false;
	public boolean isCancelled = false;
	public boolean isDirty = false;
	public boolean isBlocked = false;
	public boolean isMuted = false;

	public boolean flagF1;

	// task screens: short labels, the task info panel, and the preset tiles
	public boolean simpleLabels = false;
	public boolean hideTaskInfo = false;
	public boolean taskPresetsEnabled = false;
	public TaskOptions options = new TaskOptions();

	public static class TaskOptions
	{
		/**
		 * false unless something sets it; onCreate does not.
		 */
		public boolean showTaskPresets = false;
	}

	/**
	 * The preferred locale captured at the start of onCreate.
	 */
	public Locale initialLocale;

	/**
	 * Created in onCreate before the image helper and the databases.
	 */
	public TaskHelper taskHelper;

	/**
	 * The LocatedDevice for this device; onCreate points myDevice, deviceInfo and myDeviceInfo at
	 * it.
	 */
	public LocatedDevice activeState;
	/**
	 * A second LocatedDevice created in onCreate alongside activeState.
	 */
	public LocatedDevice firstFragmentHolder;

	/**
	 * These colours are read from resources near the end of onCreate.
	 */
	public int white;
	public int errtextred;
	public int lightYellow1;
	public int purple2;
	public int promptcyan;
	public int grey3;
	/**
	 * Time of the last privacy policy consent, loaded from "LastPrivacyPolicyConsent_ms" and
	 * stamped by setLastPrivacyPolicy.
	 */
	public long lastNotifyTime;
	public int stateValue;
	public boolean stateFlag;
	public boolean isEnabledAlt;
	public boolean alarmOn;
	public boolean unitsMilesYards;
	public boolean unitsMilesFeet;
	public boolean unitsCelsius;
	public boolean unitsFahrenheit;

	public boolean firstClickMembers;
	public boolean firstClickTasks;
	public boolean firstDataUpdate;



	/**
	 * Runs once when the process starts, before any activity or service. The first block loads
	 * locale, preferences, device identity and package data, logging and continuing past any
	 * exception; the second builds the databases, loads the registration, caches places and groups
	 * and schedules the alarm, and on any exception resets the stored device registration.
	 */
	@Override
	public void onCreate()
	{	super.onCreate();

		final String TAG = "Lev_ThisApplication" + ".onCreate: ";

		// AppContextHolder.appContext must already be set when onCreate runs, since getResources() is
		// called on it straight away.
		Context appContext = AppContextHolder.appContext;
		Resources res = appContext.getResources();

		initialLocale = AppContextHolder.getPrefLocale(TAG);

		dateTimeHelper.log(TAG);

		// The preferred locale and its language and country are stored again in the fields the
		// rest of the app reads.
		appInstance.prefLocale = AppContextHolder.getPrefLocale(TAG);
		appInstance.prefLanguage = appInstance.prefLocale.getLanguage();
		appInstance.prefCountry = appInstance.prefLocale.getCountry();
		
		dateTimeHelper.log(String.format (appInstance.locale,"%s pref_locale = %s-%s",TAG,appInstance.prefLanguage,appInstance.prefCountry));
		dateTimeHelper.log(String.format (appInstance.locale,"%s initialLocale = %s-%s",TAG,initialLocale.getLanguage(),initialLocale.getCountry()));

		new NotificationHelper(this, appInstance);

		try
		{	AppContextHolder.logConfigLocale(TAG);

			if (Build.VERSION.SDK_INT>=24)
			{	/* Replace the VM policy with an empty one, which drops the file URI exposure check */
				StrictMode.VmPolicy mvp =
						new StrictMode.VmPolicy.Builder().build();
				StrictMode.setVmPolicy(mvp);
			}

			// The root check and both socket factories are made once here; a TLS setup failure
			// leaves sslSocketFactory null instead of stopping start-up.
			appInstance.checkRooted(TAG);
			sslSocketFactory = createSslSocketFactory();
			socketFactory = newSocketFactory();

			appInstance.darkTheme = true;

			// HasZeroGroups defaults to true, so a fresh install counts as having no groups until
			// getMyActiveGroupRegisterPrivacyGroups finds some.
			appInstance.hasZeroGroups = appInstance.prefs.getBoolean("HasZeroGroups",true);
			appInstance.firstDataUpdate = appInstance.prefs.getBoolean("FirstDataUpdate",appInstance.firstDataUpdate);
			appInstance.firstClickMembers = appInstance.prefs.getBoolean("FirstClickMembers",appInstance.firstClickMembers);
			appInstance.firstClickStory = appInstance.prefs.getBoolean("FirstClickStory",appInstance.firstClickStory);
			appInstance.firstClickMap = appInstance.prefs.getBoolean("FirstClickMap",appInstance.firstClickMap);
			appInstance.firstClickContacts = appInstance.prefs.getBoolean("FirstClickContacts",appInstance.firstClickContacts);
			appInstance.firstClickSensors = appInstance.prefs.getBoolean("FirstClickSensors",appInstance.firstClickSensors);
			appInstance.firstClickTasks = appInstance.prefs.getBoolean("FirstClickTasks",appInstance.firstClickTasks);

			appInstance.lastTermsOfService = appInstance.prefs.getInt("LastTermsOfService",appInstance.lastTermsOfService);
			// These preferences land in differently named fields: LastPrivacyPolicy in
			// distanceUnit, tbLastTermsOfService in displayMode and tbLastPrivacyPolicy in
			// rightMargin; each keeps its field default when absent.
			appInstance.distanceUnit = appInstance.prefs.getInt("LastPrivacyPolicy",appInstance.distanceUnit);
			appInstance.displayMode = appInstance.prefs.getInt("tbLastTermsOfService",appInstance.displayMode);
			appInstance.rightMargin = appInstance.prefs.getInt("tbLastPrivacyPolicy",appInstance.rightMargin);

			// Consent and denial times load into firstSeenTime, lastNotifyTime, lastBeaconTime and
			// deadlineTime as well as the two location fields.
			appInstance.firstSeenTime = appInstance.prefs.getLong("LastTermsOfServiceConsent_ms",appInstance.firstSeenTime);
			appInstance.lastNotifyTime = appInstance.prefs.getLong("LastPrivacyPolicyConsent_ms",appInstance.lastNotifyTime);
			appInstance.lastLocationConsentMs = appInstance.prefs.getLong("LastLocationConsent_ms",appInstance.lastLocationConsentMs);

			appInstance.lastBeaconTime = appInstance.prefs.getLong("LastTermsOfServiceDeny_ms",appInstance.lastBeaconTime);
			appInstance.deadlineTime = appInstance.prefs.getLong("LastPrivacyPolicyDeny_ms",appInstance.deadlineTime);
			appInstance.lastLocationDenyMs = appInstance.prefs.getLong("LastLocationDeny_ms",appInstance.lastLocationDenyMs);

			dateTimeHelper.log(String.format ("%s LastTermsOfService = %d tbLastTermsOfService = %d",
					TAG, appInstance.lastTermsOfService, appInstance.displayMode));

			dateTimeHelper.log(String.format ("%s LastTermsOfServiceConsent_ms = %d, %s",
					TAG, appInstance.firstSeenTime, dateTimeHelper.formatIsoUtcMillis(appInstance.firstSeenTime)));

             dateTimeHelper.log(String.format ("%s LastTermsOfServiceDeny_ms = %d, %s",
                     TAG, appInstance.lastBeaconTime, dateTimeHelper.formatIsoUtcMillis(appInstance.lastBeaconTime)));

             dateTimeHelper.log(String.format ("%s LastPrivacyPolicy = %d tbLastPrivacyPolicy = %d",
					TAG, appInstance.distanceUnit, appInstance.rightMargin));

			dateTimeHelper.log (String.format("%s LastPrivacyPolicyConsent_ms = %d, %s",
					TAG, appInstance.lastNotifyTime, dateTimeHelper.formatIsoUtcMillis(appInstance.lastNotifyTime)));

			dateTimeHelper.log (String.format("%s LastPrivacyPolicyDeny_ms = %d, %s",
					TAG, appInstance.deadlineTime, dateTimeHelper.formatIsoUtcMillis(appInstance.deadlineTime)));

			dateTimeHelper.log (String.format("%s LastLocationConsent_ms = %d, %s",
					TAG, appInstance.lastLocationConsentMs, dateTimeHelper.formatIsoUtcMillis(appInstance.lastLocationConsentMs)));

			dateTimeHelper.log (String.format("%s LastLocationDeny_ms = %d, %s",
					TAG, appInstance.lastLocationDenyMs, dateTimeHelper.formatIsoUtcMillis(appInstance.lastLocationDenyMs)));

			appInstance.lastNetworkProblemMs = appInstance.prefs.getLong("LastNetworkProblem_ms",appInstance.lastNetworkProblemMs);
			appInstance.lastMapNoPublicTracksMs = appInstance.prefs.getLong("LastMapNoPublicTracks_ms",appInstance.lastMapNoPublicTracksMs);


			dateTimeHelper.log (String.format("%s LastNetworkProblem_ms = %d, %s",
					TAG, appInstance.lastNetworkProblemMs, dateTimeHelper.formatIsoUtcMillis(appInstance.lastNetworkProblemMs)));

			dateTimeHelper.log (String.format("%s LastMapNoPublicTracks_ms = %d, %s",
					TAG, appInstance.lastMapNoPublicTracksMs, dateTimeHelper.formatIsoUtcMillis(appInstance.lastMapNoPublicTracksMs)));

			appInstance.clientTaskTemplateLastDeleteMs = appInstance.prefs.getLong("ClientTaskTemplateLastDelete_ms",appInstance.clientTaskTemplateLastDeleteMs);
			dateTimeHelper.log(String.format ("%s ClientTaskTemplateLastDelete_ms = %d, %s",
					TAG, appInstance.clientTaskTemplateLastDeleteMs, dateTimeHelper.formatIsoUtcMillis(appInstance.clientTaskTemplateLastDeleteMs)));

			firstFragmentHolder = new LocatedDevice();
			activeState = new LocatedDevice();
			myDevice = activeState;
			// one object for this device under all its names; it keeps the unique id read at the start
			deviceInfo = myDeviceInfo = myDevice;
			myDevice.appDeviceUniqueId = sessionHandle;

			// These three times drive the once-per-period tests in the screen and first-motion
			// methods; each is 0 when never saved.
			myDevice.eventTimes.firstMotionTodayMs = appInstance.prefs.getLong("Event_FirstMotionToday_ms",0L);
			dateTimeHelper.log (String.format (appInstance.locale,"%s Event_FirstMotionToday_ms == %d %s UTC", TAG, myDevice.eventTimes.firstMotionTodayMs, dateTimeHelper.formatIsoUtcMillis(myDevice.eventTimes.firstMotionTodayMs)));

			myDevice.eventTimes.screenOnWarningMs = appInstance.prefs.getLong("Event_ScreenOnWarning_ms",0L);
			dateTimeHelper.log (String.format (appInstance.locale,"%s Event_ScreenOnWarning_ms == %d %s UTC", TAG, myDevice.eventTimes.screenOnWarningMs, dateTimeHelper.formatIsoUtcMillis(myDevice.eventTimes.screenOnWarningMs)));

			myDevice.eventTimes.screenOffAfterWarningMs = appInstance.prefs.getLong("Event_ScreenOffAfterWarning_ms",0L);
			dateTimeHelper.log (String.format (appInstance.locale,"%s Event_ScreenOffAfterWarning_ms == %d %s UTC", TAG, myDevice.eventTimes.screenOffAfterWarningMs, dateTimeHelper.formatIsoUtcMillis(myDevice.eventTimes.screenOffAfterWarningMs)));

			myDevice.batteryInfo.percent = appInstance.prefs.getInt("prev_bat_percent", 0);
			dateTimeHelper.log (String.format (appInstance.locale,"%s prev_bat_percent == %d%%", TAG, myDevice.batteryInfo.percent));

			myDevice.batteryInfo.status = appInstance.prefs.getInt("prev_bat_status", 0);
			dateTimeHelper.log (String.format (appInstance.locale,"%s prev_bat_status == %d %s", TAG, myDevice.batteryInfo.status, myDevice.batteryInfo.describe(myDevice.batteryInfo.status)));

			// Screen times start from the last saved values so the screen checks carry on across
			// restarts.
			eventQueue.screenOnMs = appInstance.prefs.getLong("ScreenOn_ms", 0L);
			dateTimeHelper.log (String.format(appInstance.locale,"%s ScreenOn_ms == %d %s UTC", TAG, eventQueue.screenOnMs, dateTimeHelper.formatIsoUtcMillis(eventQueue.screenOnMs)));

			eventQueue.screenOffMs = appInstance.prefs.getLong("ScreenOff_ms", 0L);
			dateTimeHelper.log (String.format(appInstance.locale,"%s ScreenOff_ms == %d %s UTC", TAG, eventQueue.screenOffMs, dateTimeHelper.formatIsoUtcMillis(eventQueue.screenOffMs)));

			eventQueue.userPresentMs = appInstance.prefs.getLong("UserPresent_ms", 0L);
			dateTimeHelper.log (String.format (appInstance.locale,"%s UserPresent_ms == %d %s UTC", TAG, eventQueue.userPresentMs, dateTimeHelper.formatIsoUtcMillis(eventQueue.userPresentMs)));

			/* Speed units */
			appInstance.batteryOptimised  = appInstance.prefs.getBoolean("isUnitsKilometersPerHour", appInstance.batteryOptimised);
			// The unit flags are read under these preference keys into these fields, each keeping
			// its default when the key is absent.
			appInstance.isExpanded        = appInstance.prefs.getBoolean("isUnitsMilesPerHour",      appInstance.isExpanded);

			/* Distance units */
			appInstance.isCollapsed       = appInstance.prefs.getBoolean("isUnitsMetric",            appInstance.isCollapsed);
			appInstance.isHidden          = appInstance.prefs.getBoolean("isUnitsMilesMeters",       appInstance.isHidden);
			appInstance.isSelected        = appInstance.prefs.getBoolean("isUnitsMilesYards",        appInstance.isSelected);
			appInstance.feetUnits         = appInstance.prefs.getBoolean("isUnitsMilesFeet",         appInstance.feetUnits);

			/* Temperature units */
			appInstance.isEnabledAlt      = appInstance.prefs.getBoolean("isUnitsCelsius",           appInstance.isEnabledAlt);
			appInstance.alertsEnabled     = appInstance.prefs.getBoolean("isUnitsFahrenheit",        appInstance.alertsEnabled);

			appInstance.appId  = res.getString(R.string.app_id);

			// refresh runs only after myDevice holds its saved event times and battery values.
			activeState.refresh();

			appUid = getApplicationInfo().uid;
			packageName = getPackageName();
			// The app's uid becomes the status notification id, replacing 42.
			notificationId = getApplicationInfo().uid;

			dateTimeHelper.log (TAG + "getApplicationInfo()=" + getApplicationInfo().toString());

			if (getApplicationInfo().name == null)
			{	dateTimeHelper.log (TAG + "getApplicationInfo().name=null");
			}
			else
			{	dateTimeHelper.log (TAG + "getApplicationInfo().name=" + getApplicationInfo().name);
			}

			dateTimeHelper.log (TAG + "getApplicationInfo().packageName=" + getApplicationInfo().packageName);
			dateTimeHelper.log (TAG + "getPackageName()=" + getPackageName());

			// getPackageInfo throws when the package is not found; the catch below logs that and
			// start-up continues.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			pkgName = pInfo.packageName;
			versionCode = pInfo.versionCode;
			versionName = pInfo.versionName;

			dateTimeHelper.log (TAG + "pInfo.packageName=" + pInfo.packageName);
			dateTimeHelper.log (String.format (appInstance.locale,"%s pInfo.versionCode=%d", TAG, pInfo.versionCode));
			dateTimeHelper.log (TAG + "pInfo.versionName=" + pInfo.versionName);

		}
		catch (Exception ex)
		{	appInstance.logException(TAG,ex);
		}


		// Both actions are the package name plus a fixed suffix, such as
		// "<package>.LevAction_AckGroup".
		ackGroupAction = String.format ("%s.LevAction_AckGroup",appInstance.getPackageName());
		String.format ("%s.LevAction_OpenApp",appInstance.getPackageName());
		activityAction = String.format ("%s.LevAction_OpenApp_GroupStory",appInstance.getPackageName());

		// packageKey keys the device info that eventQueue holds.
		packageKey = packageName;

		eventQueue.deviceInfo = createDeviceInfo(packageKey, 0L);

		appLabel = String.format (appInstance.locale, "%s", getString(R.string.app_name));

        /* Modes of operation */
		isTrustedWellbeing = pkgName.equals ("com.torrenia.mobility.trustedwellbeing");
		// Each flag is true only for an exact package name match, so any other package leaves them
		// all false.
		isRegistered = pkgName.equals ("com.torrenia.mobility.trustedelderlycare");
        isLoading = pkgName.equals ("com.torrenia.mobility.trustedlocationaid");
		isLevMobility = pkgName.equals ("com.torrenia.mobility.levmobility");
        isGroupTracker = pkgName.equals ("com.torrenia.mobility.grouptracker");
		isConnected = pkgName.equals ("com.torrenia.mobility.serviceimprovement");

		boolean isChronopostDriver = pkgName.equals ("com.torrenia.mobility.chronopostdriver");
		isCancelled = isChronopostDriver;
		isTrustedTransport = isChronopostDriver || pkgName.equals ("com.torrenia.mobility.trustedtransport");
		isBlocked = isChronopostDriver;

		isDirty = pkgName.equals ("com.torrenia.mobility.lapostedemo.hubtools");
        if (isDirty) isBlocked = true;

		isMuted = isTrustedTransport;
		// Below API 18 isMuted is always false.
		if (Build.VERSION.SDK_INT < 18) isMuted = false;

		defaultStartUrl = appContext.getString (R.string.default_start_url);
		// A saved DefaultStartURL overrides the default from resources.
		defaultStartUrl = prefs.getString("DefaultStartURL",defaultStartUrl);

		appVersionBoxed = appVersion;
		buildTimestamp = "2021-03-05 22:08";

		versionLabel = String.format (appInstance.locale, "Version 1.%.1f - %s", appVersion, buildTimestamp);

		// Helpers and databases are created here, before the second block, which reads
		// localDatabase through getMyActivePlaces2 and getMyActiveGroupRegisterPrivacyGroups.
		taskHelper = new TaskHelper(this);
		iconSet = new ImageHelper(this);
		logDatabase = new LogDatabase(this);
		localDatabase = new LocalDatabase(this);

		try
		{	appInstance.getClass();
			// The registration values are kept as text; a value that does not parse, or any other
			// exception in this block, jumps to the reset in the catch.
			eventQueue.loadState();
			registeredDeviceKey = Long.parseLong(prefs.getString("RegDeviceKey","-1"));
			registeredDeviceId = (int) (Integer.parseInt(prefs.getString("RegDeviceID","-1")));
			// Example: "RegDeviceID" holding "57" sets deviceId, memberId and tmmId to 57; "-1"
			// leaves them as they were.
			if (registeredDeviceId > 0) myDevice.deviceId = myDevice.memberId = myDevice.tmmId = (long) registeredDeviceId;
			registeredLatitude = Integer.parseInt(prefs.getString("RegLatitude","0"));
			registeredLongitude = Integer.parseInt(prefs.getString("RegLongitude","0"));
			registeredLocationTimeMs = Long.parseLong(prefs.getString("RegLocTime_ms","0"));

			dateTimeHelper.log (String.format (appInstance.locale,"%s ApplicationID = %d , ApplicationPackageName = %s, ApplicationName = %s", TAG,appUid,packageName,appLabel));

			dateTimeHelper.log (String.format (appInstance.locale,"%s IsRegistered == %s , Good Device Registration - Not Doing Reset", TAG,eventQueue.registered ? "TRUE" : "FALSE"));

			myDevice.deviceName = prefs.getString("DeviceName","");
            myDevice.deviceLabel = prefs.getString("DeviceLabel","");

            myDevice.defaultDeviceLabel = prefs.getString("MyDefaultDeviceLabel","");

            dateTimeHelper.log(String.format("%s: LTA.MyDevice.DeviceLabel = %s", TAG, appInstance.myDevice.deviceLabel));

			// The saved group ids and privacy text let the notification counts work before the
			// group register is rebuilt.
			activeGroupIds = prefs.getString("MyActiveGroupIDs",activeGroupIds);
			dateTimeHelper.log (String.format (appInstance.locale,"%s LTA.MyActiveGroupIDs=%s",TAG,appInstance.activeGroupIds));

			privacyGroups = prefs.getString("PrivacyGroups",privacyGroups);

			appInstance.localDatabase.memberTable.refresh();

			deviceReady = true;

			if (appInstance.deviceReady)
			{	dateTimeHelper.log(String.format (appInstance.locale, "%s MyDevice.LevDeviceID == %s", TAG, myDevice.deviceId));
			}

			dateTimeHelper.log(TAG + "SvrDefault = new SvrInstanceAWS");
			config = new ConfigImpl();

			if (notifyEnabled)
			{	config.notifyOn = true;
			}

			config.active = true;

			// configureHosts must fill at least two hosts and ports, since the log line reads
			// index 1.
			configureHosts();

			dateTimeHelper.log(String.format (appInstance.locale,"%s UsePostgresOnAWS host[0]=%s port[0]=%d host[1]=%s port[1]=%d", TAG,hosts[0],ports[0],hosts[1],ports[1]));

			// Places first, then groups, then the cached place and event lists; scheduleAlarm
			// after them starts the repeating cycle.
			getMyActivePlaces2();

			getMyActiveGroupRegisterPrivacyGroups(TAG,false);

			appInstance.localDatabase.groupPlaces.cachedPlaces = appInstance.localDatabase.groupPlaces.loadPlaces();

			appInstance.localDatabase.storyEvents.cachedEvents = appInstance.localDatabase.storyEvents.loadEvents();

			appInstance.getClass();
			createdTime = SystemClock.elapsedRealtime();
			resumedTime = SystemClock.uptimeMillis();

			scheduleAlarm();

			/* preload colors */

			appInstance.getClass();
			ContextCompat.getColor(appContext, R.color.white_overlay);
			white = ContextCompat.getColor(appContext, R.color.white);
			ContextCompat.getColor(appContext, R.color.royalblue);
			ContextCompat.getColor(appContext, R.color.transparent);
			ContextCompat.getColor(appContext, R.color.black_overlay11);
			ContextCompat.getColor(appContext, R.color.black_overlay33);
			ContextCompat.getColor(appContext, R.color.deptextblue);
			ContextCompat.getColor(appContext, R.color.arrtextorange);
			errtextred = ContextCompat.getColor(appContext, R.color.errtextred);

			ContextCompat.getColor(appContext, R.color.white);
			ContextCompat.getColor(appContext, R.color.white2);

			lightYellow1 = ContextCompat.getColor(appContext, R.color.yellow1);

			ContextCompat.getColor(appContext, R.color.purple1);
			purple2 = ContextCompat.getColor(appContext, R.color.purple2);

			ContextCompat.getColor(appContext, R.color.grey02);
			promptcyan = ContextCompat.getColor(appContext, R.color.promptcyan);

			// These four colours are the ones getProximityCode returns.
			ageBlueColor = ContextCompat.getColor(appContext, R.color.age_blue);
			ageGreenColor = ContextCompat.getColor(appContext, R.color.age_green);
			ageOrangeColor = ContextCompat.getColor(appContext, R.color.age_orange);
			ageRedColor = ContextCompat.getColor(appContext, R.color.age_red);

			grey3 = ContextCompat.getColor(appContext, R.color.grey05);
		}
		catch (Exception ex)
		{	dateTimeHelper.log (String.format (appInstance.locale,"%s Exception: %s", TAG, ex.getMessage()));

			dateTimeHelper.log(TAG + "Bad Device Registration - Doing Reset");

			registeredDeviceKey = -1L;
			registeredDeviceId = -1;
			registeredLatitude = 0;
			registeredLongitude = 0;
			registeredLocationTimeMs = 0L;

			eventQueue.registered = false;

			SharedPreferences.Editor editor = prefs.edit();

			editor.putString("RegDeviceKey", Long.toString(registeredDeviceKey));
			editor.putString("RegDeviceID", Integer.toString (registeredDeviceId));
			editor.putString("RegLatitude", Integer.toString(registeredLatitude));
			editor.putString("RegLongitude", Integer.toString(registeredLongitude));
			editor.putString("RegLocTime_ms", Long.toString(registeredLocationTimeMs));
			editor.putBoolean("IsRegistered", eventQueue.registered);
			editor.commit();
		}
	}

    /**
     * On consent stores the current privacy policy value (distanceUnit) in rightMargin and stamps
     * the consent time; on denial sets rightMargin to 0, stamps the denial time and asks the main
     * screen, when present, to show its exit dialog. Values are saved with apply(), which writes
     * in the background.
     */
    public void setLastPrivacyPolicy(String mth, boolean flag) {
        String methodName = String.format(appInstance.locale, "%s.setLastPrivacyPolicy(%s, %s): ", "Lev_ThisApplication", mth, flag ? "true" : "false");
        if (flag) {
            appInstance.rightMargin = appInstance.distanceUnit;
            appInstance.lastNotifyTime = dateTimeHelper.nowUtcMillis();
            appInstance.prefs.edit()
                .putInt("tbLastPrivacyPolicy", appInstance.rightMargin)
                .putLong("LastPrivacyPolicyConsent_ms", appInstance.lastNotifyTime)
                .apply();
            appInstance.logEvent(methodName, "PrivacyPolicy consent granted", CONSENT_LOG, PRIVACY_GRANTED);
        } else {
            appInstance.rightMargin= 0;
            appInstance.deadlineTime = dateTimeHelper.nowUtcMillis();
            appInstance.prefs.edit()
                .putInt("tbLastPrivacyPolicy", appInstance.rightMargin)
                .putLong("LastPrivacyPolicyDeny_ms", appInstance.deadlineTime)
                .apply();
            appInstance.logEvent(methodName, "PrivacyPolicy consent denied", CONSENT_LOG, PRIVACY_DENIED);
            LevActivity_Main main = appInstance.mainActivity;
            if (main != null)
                main.showExitDialog();
        }
        dateTimeHelper.log(String.format("%s LastPrivacyPolicy = %d tbLastPrivacyPolicy = %d", methodName, appInstance.distanceUnit, appInstance.rightMargin));
        dateTimeHelper.log(String.format("%s LastPrivacyPolicyConsent_ms = %d, %s", methodName, appInstance.lastNotifyTime, dateTimeHelper.formatIsoUtcMillis(appInstance.lastNotifyTime)));
        dateTimeHelper.log(String.format("%s LastPrivacyPolicyDeny_ms = %d, %s", methodName, appInstance.deadlineTime, dateTimeHelper.formatIsoUtcMillis(appInstance.deadlineTime)));
    }

    /**
     * On consent stores lastTermsOfService in displayMode and stamps the consent time; on denial
     * sets displayMode to 0, stamps the denial time and asks the main screen, when present, to
     * show its exit dialog. Values are saved with apply().
     */
    public void setLastTermsOfService(String mth, boolean flag) {
        String methodName = String.format(appInstance.locale, "%s.setLastTermsOfService(%s, %s): ", "Lev_ThisApplication", mth, flag ? "true" : "false");
        if (flag) {
            appInstance.displayMode = appInstance.lastTermsOfService;
            appInstance.firstSeenTime = dateTimeHelper.nowUtcMillis();
            appInstance.prefs.edit()
                .putInt("tbLastTermsOfService", appInstance.displayMode)
                .putLong("LastTermsOfServiceConsent_ms", appInstance.firstSeenTime)
                .apply();
            appInstance.logEvent(methodName, "TermsOfService consent granted", CONSENT_LOG, TERMS_GRANTED);
        } else {
            appInstance.displayMode = 0;
            appInstance.lastBeaconTime = dateTimeHelper.nowUtcMillis();
            appInstance.prefs.edit()
                .putInt("tbLastTermsOfService", appInstance.displayMode)
                .putLong("LastTermsOfServiceDeny_ms", appInstance.lastBeaconTime)
                .apply();
            appInstance.logEvent(methodName, "TermsOfService consent denied", CONSENT_LOG, TERMS_DENIED);
            LevActivity_Main main = appInstance.mainActivity;
            if (main != null)
                main.showExitDialog();
        }
        dateTimeHelper.log(String.format("%s LastTermsOfService = %d tbLastTermsOfService = %d", methodName, appInstance.lastTermsOfService, appInstance.displayMode));
        dateTimeHelper.log(String.format("%s LastTermsOfServiceConsent_ms = %d, %s", methodName, appInstance.firstSeenTime, dateTimeHelper.formatIsoUtcMillis(appInstance.firstSeenTime)));
        dateTimeHelper.log(String.format("%s LastTermsOfServiceDeny_ms = %d, %s", methodName, appInstance.lastBeaconTime, dateTimeHelper.formatIsoUtcMillis(appInstance.lastBeaconTime)));
    }

    /**
     * Sets the left drawable to iconSet's checked or unchecked checkbox by the button's state,
     * keeping the other three.
     */
    public void updateToggleIcon(ToggleButton button) {
        Drawable[] drawables = button.getCompoundDrawables();
        Drawable icon = button.isChecked() ? iconSet.checkboxChecked24 : iconSet.checkboxUnchecked24;
        button.setCompoundDrawablesWithIntrinsicBounds(icon, drawables[1], drawables[2], drawables[3]);
    }

    /**
     * Like updateToggleIcon, but loads the checkbox drawable from resources on every call instead
     * of using iconSet's cached ones.
     */
    public void updateToggleIconFromResources(ToggleButton button, Resources resources) {
        Drawable[] drawables = button.getCompoundDrawables();
        int iconResource = button.isChecked() ? com.torrenia.mobility.trustedlocationaid.R.drawable.checkbox_checked_24
                : com.torrenia.mobility.trustedlocationaid.R.drawable.checkbox_unchecked_24;
        Drawable icon = ResourcesCompat.getDrawable(resources, iconResource, null);
        button.setCompoundDrawablesWithIntrinsicBounds(icon, drawables[1], drawables[2], drawables[3]);
    }

    /**
     * setChecked comes first because the icon is picked from the checked state.
     */
    public void setToggleChecked(ToggleButton button, boolean checked) {
            button.setChecked(checked);
        updateToggleIcon(button);
    }


    /**
     * Records the place id through localDatabase.logger and clears isWaiting;
     * updateMyPlacesInOutStatus calls it for a place whose group has no flags.
     */
    public void deletePlaceLocal(Long placeId) {
        String methodName = String.format(appInstance.locale, "%s.DeletePlaceLocal: ", "Lev_ThisApplication");
        dateTimeHelper.log(String.format("%s Deleting PlaceID=%d", methodName, placeId));
        appInstance.localDatabase.logger.log(String.format("PlaceID = %d", placeId));
        appInstance.isWaiting = false;
    }


    /**
     * Replaces only the left compound drawable, keeping the other three.
     */
    public void setLeftDrawable(TextView textView, Drawable drawable) {
        String methodName = String.format(appInstance.locale, "%s.setLeftDrawable: ", "Lev_ThisApplication");
        Drawable[] drawables = textView.getCompoundDrawables();
        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, drawables[1], drawables[2], drawables[3]);
    }

  public boolean isFirstRun = false;

  /**
   * Rebuilds one group's alert notification from its five newest alert events of the last 12 hours
   * and posts it only when an unacknowledged event newer than the last one notified is among them.
   * Expired groups get the notification cancelled and counts zeroed. While eventQueue.locked the
   * event rows are replaced by a locked row, and entering the locked state cancels the
   * notification. GR carries newAlerts, lastNotifiedEventId, wasLocked and the counts between
   * calls.
   */
  public void updateGroupNotification(GroupRow GR) {
    String logTag = String.format(appInstance.locale, "%s.GetMyStoryNotificationsForGroup: ", "Lev_ThisApplication");
    Context context = AppContextHolder.appContext;
    Resources res = context.getResources();
    boolean fullyLocked = appInstance.eventQueue.locked;

    try {
      long endTimeMs = GR.endTimeMs;
      long nowMs = dateTimeHelper.nowUtcMillis();
      if (endTimeMs >= nowMs) {
        AppContextHolder.showConfigAndPrefLocale(logTag);

        GR.totalAlerts = appInstance.localDatabase.storyEvents.countEvents(GR.groupId).intValue();

        // Example: at 14:00 the window starts at 02:00 the same day.
        long nfromTimeMS = dateTimeHelper.nowUtcMillis() - dateTimeHelper.hoursToMs(12L);

        StringBuilder sbTaskList = new StringBuilder();

        String selectNotifications = " (IsAlert <> 0)"
                + String.format(appInstance.locale, " AND (RegGroupID = %d)", GR.groupId)
                + String.format(appInstance.locale, " AND (CreateTimestamp_ms >= %d)", nfromTimeMS);

        dateTimeHelper.log(String.format(appInstance.locale, "%s Select: %s", logTag, selectNotifications));

        // Newest first, at most five rows.
        Cursor cE = appInstance.localDatabase.storyEvents.query(selectNotifications, "CreateTimestamp_ms DESC", "5");

        cE.moveToFirst();
        int ncols = cE.getColumnCount();
        int nrows = cE.getCount();
        dateTimeHelper.log(String.format(appInstance.locale, "%s StoryEvents: ncols=%d, nrows=%d", logTag, ncols, nrows));
        GR.newAlerts = 0;

        if (nrows <= 0) {
          // With no rows the notification is cancelled only on entering the locked state, so an
          // older notification otherwise stays up.
          if (fullyLocked && !GR.wasLocked) {
            disableNotificationGroup(GR.groupId);
          }
          if (fullyLocked != GR.wasLocked) GR.wasLocked = fullyLocked;

        } else if (cE.moveToFirst()) {
          ActionLog base = appInstance;
          if (base.displayMetrics == null) {
            base.displayMetrics = new DisplayMetrics();
          }
          // Images are 26 dp: density 3 gives 78 pixels.
          int displayImageSize = (int) (appInstance.displayMetrics.density * 26.0F);
          RemoteViews mRemoteViews = new RemoteViews(packageName, R.layout.story_notification_container);

          LayoutInflater inflater = LayoutInflater.from(context);

          // The layout is inflated only to read its root id for the background colour call.
          View rootView = inflater.inflate(mRemoteViews.getLayoutId(), null);
          mRemoteViews.setInt(rootView.getId(), "setBackgroundColor", iconSet.colourOrDefault(GR.colourKey));

          mRemoteViews.setViewVisibility(R.id.txtGroupTitle, View.GONE);
          mRemoteViews.setViewVisibility(R.id.txtGroupDetail, View.GONE);
          mRemoteViews.setTextViewText(R.id.txtGroupTitle, GR.title);
          mRemoteViews.removeAllViews(R.id.llStoryNotificationList);

          int[] TileIDs = new int[]{R.drawable.tile_map_green_48, R.drawable.tile_map_blue_48, R.drawable.tile_map_orange_48, R.drawable.tile_map_red_48};

          // lastEventId starts at the last notified id and rises to the highest unacknowledged id
          // seen, which decides below whether to post.
          long lastEventId = GR.lastNotifiedEventId;
          // Both image caches are emptied so each build decodes fresh images.
          iconSet.iconCache.clear();
          iconSet.photoCache.clear();
          String sReformed = null;

          for (int i = 0; i < nrows; i++) {
            StoryEventRow event = appInstance.localDatabase.storyEvents.rowFromCursor(cE);
            // only events not yet acknowledged count as new alerts
            if (event.ackedAt == null) {
              GR.newAlerts++;
              if (lastEventId < event.id) {
                lastEventId = event.id;
              }
              if (GR.lastAlertTimeMs < event.createTimestampMs) {
                GR.lastAlertTimeMs = event.createTimestampMs;
              }
            }

            RemoteViews eventViews;
            if (event.ackedAt == null) {
              eventViews = new RemoteViews(packageName, R.layout.story_notification);
            } else {
              eventViews = new RemoteViews(packageName, R.layout.story_notification_acked);
            }
            eventViews.setViewVisibility(R.id.llStoryEvent, View.VISIBLE);
            eventViews.setTextViewText(R.id.txtEventTime, String.format("%s", dateTimeHelper.formatMillis(event.createTimestampMs, "HH:mm\nEEE")));

            int sdk = Build.VERSION.SDK_INT;
            // On API 16 and up the time view loses its compound drawables; below 16 the events are
            // also gathered as text, and sReformed keeps the first, newest one for the plain
            // notification.
            if (sdk >= 16) {
              eventViews.setTextViewCompoundDrawables(R.id.txtEventTime, 0, 0, 0, 0);
            } else {
              if (sbTaskList.length() > 0) {
                sbTaskList.append("\n");
              }
              sbTaskList.append(dateTimeHelper.formatMillis(event.createTimestampMs.longValue(), "HH:mm EEE"));
              sbTaskList.append(" : ");
              sbTaskList.append(getReformedStoryEventText(event));
              if (GR.lastAlertTimeMs < event.createTimestampMs) {
                GR.lastAlertTimeMs = event.createTimestampMs;
              }
              if (sReformed == null) {
                sReformed = String.format("%s : %s", dateTimeHelper.formatMillis(event.createTimestampMs.longValue(), "HH:mm EEE"), getReformedStoryEventText(event));
              }
            }

            boolean showMemberImage;
            // Events tied to another group show that group's image: with the from-arrow when
            // sourceId differs from ownId, without the member image; with the to-arrow and the
            // member image when they are equal. A null sourceId leaves the group views as laid
            // out.
            if (event.linkedGroupId != null) {
              Long sourceId = event.sourceId;
              if (sourceId == null) {
                showMemberImage = true;
              } else if (!sourceId.equals(event.ownId)) {
                eventViews.setImageViewBitmap(R.id.imgGroupImage, iconSet.getGroupBitmap(event, displayImageSize, R.drawable.blank24));
                eventViews.setViewVisibility(R.id.rlGroupImage, View.VISIBLE);
                eventViews.setViewVisibility(R.id.txtGroupArrowTo, View.GONE);
                eventViews.setViewVisibility(R.id.txtGroupArrowFrom, View.VISIBLE);
                showMemberImage = false;
              } else {
                eventViews.setImageViewBitmap(R.id.imgGroupImage, iconSet.getGroupBitmap(event, displayImageSize, R.drawable.blank24));
                eventViews.setViewVisibility(R.id.rlGroupImage, View.VISIBLE);
                eventViews.setViewVisibility(R.id.txtGroupArrowTo, View.VISIBLE);
                eventViews.setViewVisibility(R.id.txtGroupArrowFrom, View.GONE);
                showMemberImage = true;
              }
            } else {
              eventViews.setViewVisibility(R.id.rlGroupImage, View.GONE);
              eventViews.setViewVisibility(R.id.txtGroupArrowTo, View.GONE);
              eventViews.setViewVisibility(R.id.txtGroupArrowFrom, View.GONE);
              showMemberImage = true;
            }

            if (showMemberImage) {
              if (event.memberPhoto == null) {
                String iconName;
                // Type 191 uses the target member's icon; others use the member's, then a group
                // icon for task types, the default event icon for messages and a generic user icon
                // otherwise.
                if (event.typeCode == 191L) {
                  if (event.targetMemberKey != null) {
                    iconName = appInstance.iconSet.iconNameFor(event.targetMemberKey);
                  } else {
                    iconName = "user_32";
                  }
                } else {
                  if (event.memberKey != null) {
                    iconName = appInstance.iconSet.iconNameFor(event.memberKey);
                  } else if (event.typeCode >= 200L && event.typeCode <= 299L) {
                    iconName = "group32";
                  } else if (event.typeCode.longValue() == 121L) {
                    iconName = appInstance.iconSet.defaultEventIcon;
                  } else {
                    iconName = "user_32";
                  }
                }
                eventViews.setViewVisibility(R.id.imgMemberPhoto, View.GONE);
                eventViews.setImageViewBitmap(R.id.imgMember, iconSet.getMemberIcon(event, iconName).getBitmap());
                eventViews.setViewVisibility(R.id.imgMember, View.VISIBLE);
              } else {
                eventViews.setViewVisibility(R.id.imgMember, View.GONE);
                eventViews.setImageViewBitmap(R.id.imgMemberPhoto, iconSet.getMemberPhoto(event).getBitmap());
                eventViews.setViewVisibility(R.id.imgMemberPhoto, View.VISIBLE);
              }
            } else {
              eventViews.setViewVisibility(R.id.imgMember, View.GONE);
              eventViews.setViewVisibility(R.id.imgMemberPhoto, View.GONE);
            }

            eventViews.setViewVisibility(R.id.txtEventType, View.GONE);
            int typeCode = event.typeCode.intValue();
            if (typeCode == 121 || typeCode == 251 || typeCode == 191) {
              String content;
              if (typeCode == 251) {
                content = event.extraContent;
              } else {
                content = event.content;
              }
              // long content holds an encoded picture
              if (content != null && content.length() > 100) {
                RoundedBitmapDrawable messageImage = iconSet.createDrawable(iconSet.decodeImage(content));
                eventViews.setViewVisibility(R.id.imgMessagePhoto, View.VISIBLE);
                eventViews.setImageViewBitmap(R.id.imgMessagePhoto, messageImage.getBitmap());
              } else {
                eventViews.setViewVisibility(R.id.imgMessagePhoto, View.GONE);
              }
            } else {
              eventViews.setViewVisibility(R.id.imgMessagePhoto, View.GONE);
            }

            eventViews.setTextViewText(R.id.txtEventText, getReformedStoryEventText(event));

            if (sdk >= 16) {
              if (event.typeCode == null) {
                eventViews.setViewVisibility(R.id.imgEmojiTile, View.GONE);
                eventViews.setViewVisibility(R.id.imgEmoji, View.GONE);
                eventViews.setViewVisibility(R.id.imgEventTextR, View.GONE);
              } else {
                int textDrawableId = getEventDrawableId(event);
                int code = event.typeCode.intValue();
                // type 120 shows an emoji tile, types 200-299 a task tile
                boolean showEmojiTile;
                boolean showTaskTile;
                if (code == 120) {
                  showEmojiTile = true;
                  showTaskTile = false;
                } else if (event.typeCode.intValue() >= 200 && event.typeCode.intValue() <= 299) {
                  showEmojiTile = false;
                  showTaskTile = true;
                } else {
                  showEmojiTile = false;
                  showTaskTile = false;
                }

                if (showEmojiTile) {
                  if (textDrawableId > 0) {
                    // The emoji tile is filled only when the event's drawable id is above 0;
                    // otherwise both emoji views are hidden.
                    eventViews.setImageViewBitmap(R.id.imgEmojiTile, BitmapFactory.decodeResource(res, appInstance.iconSet.getEmojiTileId(event.content)));
                    eventViews.setImageViewBitmap(R.id.imgEmoji, BitmapFactory.decodeResource(res, textDrawableId));
                  } else {
                    eventViews.setViewVisibility(R.id.imgEmojiTile, View.GONE);
                    eventViews.setViewVisibility(R.id.imgEmoji, View.GONE);
                  }
                  eventViews.setViewVisibility(R.id.imgEventTextR, View.GONE);
                } else if (showTaskTile) {
                  dateTimeHelper.log(String.format(appInstance.locale, "%s showTaskTile == true, getEventTextDrawableID = %d", logTag, textDrawableId));
                  if (textDrawableId > 0) {
                    eventViews.setImageViewBitmap(R.id.imgEventTextR, BitmapFactory.decodeResource(res, textDrawableId));
                  } else {
                    eventViews.setViewVisibility(R.id.imgEventTextR, View.GONE);
                  }
                  int emojiIconId = iconSet.getDrawableEmojiIconID(event.content);
                  dateTimeHelper.log(String.format(appInstance.locale, "%s showTaskTile == true, IH.getDrawableEmojiIconID(%s) = %d", logTag, event.content, emojiIconId));
                  if (emojiIconId <= 0) {
                    eventViews.setViewVisibility(R.id.imgEmojiTile, View.GONE);
                    eventViews.setViewVisibility(R.id.imgEmoji, View.GONE);
                  } else {
                    eventViews.setImageViewBitmap(R.id.imgEmojiTile, BitmapFactory.decodeResource(res, appInstance.iconSet.getEmojiTileId(event.content)));
                    eventViews.setImageViewBitmap(R.id.imgEmoji, BitmapFactory.decodeResource(res, emojiIconId));
                  }
                } else {
                  eventViews.setViewVisibility(R.id.imgEmojiTile, View.GONE);
                  eventViews.setViewVisibility(R.id.imgEmoji, View.GONE);
                  if (textDrawableId <= 0) {
                    eventViews.setViewVisibility(R.id.imgEventTextR, View.GONE);
                  } else {
                    eventViews.setImageViewBitmap(R.id.imgEventTextR, BitmapFactory.decodeResource(res, textDrawableId));
                  }
                }
              }
            }

            if (event.placeId != null) {
              if (event.placeIcon == null) {
                event.placeIcon = "map_geofence_32";
              }
              if (sdk >= 16) {
                Long placeColour = event.placeColour;
                int tileIndex;
                if (placeColour != null) {
                  tileIndex = placeColour.intValue();
                } else {
                  tileIndex = 0;
                }
                // Place colours outside 0 to 3 fall back to index 0: colour 2 picks the orange
                // tile, colour 7 the green one.
                if (tileIndex < 0) {
                  tileIndex = 0;
                }
                if (tileIndex >= 4) {
                  tileIndex = 0;
                }
                int tileId = TileIDs[tileIndex];
                int placeCode = event.typeCode.intValue();
                // Arrivals (114) show the colour tile and place icon on the left; departures (115)
                // move the colour tile and add an exit arrow after the icon; 126 shows the arrow
                // before the place icon.
                if (placeCode == 114) {
                  int placeIconId = appInstance.iconSet.getPlaceIconId(event.placeIcon);
                  if (placeIconId <= 0) {
                    eventViews.setViewVisibility(R.id.rlEventPlace, View.GONE);
                  } else {
                    eventViews.setViewVisibility(R.id.rlEventPlace, View.VISIBLE);
                    eventViews.setViewVisibility(R.id.imgEventPlaceColourL, View.VISIBLE);
                    eventViews.setViewVisibility(R.id.imgEventPlaceColour, View.GONE);
                    eventViews.setImageViewBitmap(R.id.imgEventPlaceColourL, BitmapFactory.decodeResource(res, tileId));
                    eventViews.setViewVisibility(R.id.imgEventPlaceL, View.VISIBLE);
                    eventViews.setViewVisibility(R.id.imgEventPlaceR, View.GONE);
                    eventViews.setImageViewBitmap(R.id.imgEventPlaceL, BitmapFactory.decodeResource(res, placeIconId));
                  }
                } else if (placeCode == 115) {
                  int placeIconId = appInstance.iconSet.getPlaceIconId(event.placeIcon);
                  if (placeIconId <= 0) {
                    eventViews.setViewVisibility(R.id.rlEventPlace, View.GONE);
                  } else {
                    eventViews.setViewVisibility(R.id.rlEventPlace, View.VISIBLE);
                    eventViews.setViewVisibility(R.id.imgEventPlaceColourL, View.GONE);
                    eventViews.setViewVisibility(R.id.imgEventPlaceColour, View.VISIBLE);
                    eventViews.setImageViewBitmap(R.id.imgEventPlaceColour, BitmapFactory.decodeResource(res, tileId));
                    eventViews.setViewVisibility(R.id.imgEventPlaceL, View.VISIBLE);
                    eventViews.setViewVisibility(R.id.imgEventPlaceR, View.VISIBLE);
                    eventViews.setImageViewBitmap(R.id.imgEventPlaceL, BitmapFactory.decodeResource(res, placeIconId));
                    eventViews.setImageViewBitmap(R.id.imgEventPlaceR, BitmapFactory.decodeResource(res, R.drawable.place_exit_right_24));
                    eventViews.setImageViewBitmap(R.id.imgEventPlaceR, BitmapFactory.decodeResource(res, R.drawable.place_exit_right_24));
                  }
                } else if (placeCode == 126) {
                  int placeIconId = appInstance.iconSet.getPlaceIconId(event.placeIcon);
                  if (placeIconId <= 0) {
                    eventViews.setViewVisibility(R.id.rlEventPlace, View.GONE);
                  } else {
                    eventViews.setViewVisibility(R.id.rlEventPlace, View.VISIBLE);
                    eventViews.setViewVisibility(R.id.imgEventPlaceColourL, View.GONE);
                    eventViews.setViewVisibility(R.id.imgEventPlaceColour, View.VISIBLE);
                    eventViews.setImageViewBitmap(R.id.imgEventPlaceColour, BitmapFactory.decodeResource(res, tileId));
                    eventViews.setViewVisibility(R.id.imgEventPlaceL, View.VISIBLE);
                    eventViews.setViewVisibility(R.id.imgEventPlaceR, View.VISIBLE);
                    eventViews.setImageViewBitmap(R.id.imgEventPlaceL, BitmapFactory.decodeResource(res, R.drawable.place_exit_right_24));
                    eventViews.setImageViewBitmap(R.id.imgEventPlaceR, BitmapFactory.decodeResource(res, placeIconId));
                  }
                } else {
                  int placeIconId = appInstance.iconSet.getPlaceIconId(event.placeIcon);
                  if (placeIconId > 0) {
                    eventViews.setViewVisibility(R.id.rlEventPlace, View.VISIBLE);
                    eventViews.setViewVisibility(R.id.imgEventPlaceColourL, View.VISIBLE);
                    eventViews.setViewVisibility(R.id.imgEventPlaceColour, View.GONE);
                    eventViews.setImageViewBitmap(R.id.imgEventPlaceColourL, BitmapFactory.decodeResource(res, tileId));
                    eventViews.setViewVisibility(R.id.imgEventPlaceL, View.VISIBLE);
                    eventViews.setViewVisibility(R.id.imgEventPlaceR, View.GONE);
                    eventViews.setImageViewBitmap(R.id.imgEventPlaceL, BitmapFactory.decodeResource(res, placeIconId));
                  } else {
                    eventViews.setViewVisibility(R.id.rlEventPlace, View.GONE);
                  }
                }
              } else {
                eventViews.setViewVisibility(R.id.rlEventPlace, View.GONE);
              }
            } else {
              eventViews.setViewVisibility(R.id.rlEventPlace, View.GONE);
            }

            eventViews.setViewVisibility(R.id.txtEventExtraInfo, View.GONE);
            // event details stay hidden while the screen is locked
            if (!fullyLocked) {
              mRemoteViews.addView(R.id.llStoryNotificationList, eventViews);
            }
            if (!cE.moveToNext()) {
              break;
            }
          }

          // A locked build ends with one locked row in place of the event rows.
          if (fullyLocked) {
            mRemoteViews.addView(R.id.llStoryNotificationList, new RemoteViews(packageName, R.layout.story_notification_locked));
          }

          // Example: newAlerts 2 with totalAlerts 6 gives "2+", the plural new-alerts text and the
          // last alert time.
          mRemoteViews.setTextViewText(R.id.txtGroupDetail, String.format("%s %s, %s %s",
                  String.format("%d%s", GR.newAlerts, (GR.totalAlerts > GR.newAlerts ? "+" : "")),
                  (GR.newAlerts == 1 ? res.getString(R.string.notification_new_alert) : res.getString(R.string.notification_new_alerts)),
                  res.getString(R.string.notification_last_alert),
                  dateTimeHelper.formatTimestamp(new Timestamp(GR.lastAlertTimeMs), "???")));

          // Posts only when a newer unacknowledged event appeared since the last post; the fields
          // copied here are the ones setNotificationAllAlertsForGroup reads.
          if (GR.lastNotifiedEventId < lastEventId) {
            GR.lastNotifiedEventId = lastEventId;
            GR.maxEventLogId = lastEventId; GR.alertCount = GR.newAlerts; GR.alertCountTotal = GR.totalAlerts; GR.lastAlertMs = GR.lastAlertTimeMs;

            // Below API 16 the plain text notification is used, and only when sReformed was built.
            if (Build.VERSION.SDK_INT >= 16)
              setNotificationAllAlertsForGroup(GR, mRemoteViews);
            else if (sReformed != null) {
              showGroupNotification(GR, sReformed);
            }
          } else if (fullyLocked && !GR.wasLocked) {
            disableNotificationGroup(GR.groupId);
          }
        }
        // The cursor is closed whether rows were found or not.
        cE.close();
      } else {
        GR.totalAlerts = 0;
        GR.newAlerts = 0;
        disableNotificationGroup(GR.groupId);
      }
      // wasLocked is stored last so the next call can spot a change of lock state.
      GR.wasLocked = fullyLocked;

    } catch (Exception e) {
      appInstance.logError(logTag, e);
    }
  }

    /**
     * Sets the left drawable to iconSet's checked or unchecked radio image by state, keeping the
     * other three; refreshToggle and refreshToggleIcon both call it.
     */
    public void setToggleDrawable(ToggleButton toggle) {
        Drawable[] d = toggle.getCompoundDrawables();
        toggle.setCompoundDrawablesWithIntrinsicBounds(toggle.isChecked() ? iconSet.radioChecked24 : iconSet.radioUnchecked24, d[1], d[2], d[3]);
    }

    public void refreshToggle(ToggleButton toggle)     { setToggleDrawable(toggle); }
    public void refreshToggleIcon(ToggleButton toggle) { setToggleDrawable(toggle); }

    /**
     * Called by a screen after setContentView: gives its window the app's background colour, the
     * one the app's dialogs use.
     */
    public void applyTheme(Activity activity) {
        activity.getWindow().setBackgroundDrawableResource(R.color.window_background_light);
    }

    /**
     * Called by the monitor service once the group register and the places are synced: the
     * places that the location checks use are read again.
     */
    public void onStorySynced() {
        getMyActivePlaces2();
    }

    /**
     * True while the app is locked and asks for the PIN; the user is told so.
     */
    public boolean isLocked(Resources resources) {
        boolean locked = eventQueue.isPinRequired();
        if (locked)
            showToastLong(resources.getString(R.string.lbl_story_notification_locked));
        return locked;
    }

    /**
     * One member or device as the group screens show it: ActionLog.DeviceInfo plus start, end and
     * place times, the member row, and parsed location, place entry, place exit and goto blocks.
     * onCreate uses one for this device (activeState); setFromRecord fills one from a member row.
     */
    public class LocatedDevice extends ActionLog.DeviceInfo {
        public LocatedDevice() {
            super();
        }

        public Long startedAtMs;
        public Long endedAtMs;
        public Long arrivedAtMs;
        public Long departedAtMs;
        public LocalDatabase.MemberTable.MemberRow memberRecord;
        public boolean wasNewGroup = false;
        public boolean wasExistingGroup = false;
        public boolean isResolved = false;
        public LocInfo locInfo = new LocInfo();
        // a member's battery, network and motion blocks; the same objects as battery, network
        // and motion
        public EventColorMapper mainLog = battery;
        public NetworkInfo homeLog = network;
        public MotionMonitor.DeviceStatus statusLog = motion;
        public LastPlaceEntryInfo lastPlaceEntry = new LastPlaceEntryInfo();
        public LastPlaceExitInfo lastPlaceExit = new LastPlaceExitInfo();
        public GotoPlaceInfo gotoPlaceInfo = new GotoPlaceInfo();

        /**
         * After the base lookup, raises activeState's isTrusted flag only when its macAddress
         * equals one of the eight listed values; a null macAddress throws. It works on activeState
         * whichever object it is called on.
         */
        @Override
        public void getMyDevice() {
            String thisFileName = "Lev_ThisApplication".concat(".LocatedDeviceClass.getMyDevice: ");
            super.getMyDevice();
            activeState.isTrusted = false;
            if (activeState.macAddress.equals("02:00:00:00:00:01")
                    || activeState.macAddress.equals("02:00:00:00:00:02")
                    || activeState.macAddress.equals("02:00:00:00:00:03")
                    || activeState.macAddress.equals("02:00:00:00:00:04")
                    || activeState.macAddress.equals("02:00:00:00:00:05")
                    || activeState.macAddress.equals("02:00:00:00:00:06")
                    || activeState.macAddress.equals("02:00:00:00:00:07")
                    || activeState.macAddress.equals("02:00:00:00:00:08")
                    ) {
                activeState.isTrusted = true;
            }
        }

        /**
         * Fills this object from a member row for the given group page and returns it: strings
         * default to "" where the row holds null, the text blocks are parsed, the distance to this
         * device is computed and setMemberState derives the display state. isResolved ends true
         * only for a new member (null startedAtMs) when isGroupOwner differs from isMyGroup, an
         * existing member when not owner and isMyGroup, or no group when owner. Exceptions are
         * logged and the partly filled object returned.
         */
        public LocatedDevice setFromRecord(GroupPage groupListHandler, LocalDatabase.MemberTable.MemberRow memberRecord) {
            String localFileName = String.format(appInstance.locale, "%s.setfromRC: ", "Lev_ThisApplication");
            try {
                // Motion labels are set first, because setMemberState formats motion text from the
                // same motionIntervals.
                appInstance.setMotionResourceStrings(this.motionIntervals, groupListHandler.getResources());

                this.memberRecord = memberRecord;
                Long rowId = memberRecord.rowId;
                startedAtMs = memberRecord.startedAtMs;
                endedAtMs = memberRecord.endedAtMs;
                arrivedAtMs = memberRecord.arrivedAtMs;
                departedAtMs = memberRecord.departedAtMs;
                deviceName = memberRecord.deviceName == null ? "" : memberRecord.deviceName;
                label = memberRecord.label;
                // the member's label is also its device label, which the texts and SMS read
                deviceLabel = label;
                alias = memberRecord.alias == null ? "" : memberRecord.alias;
                model = memberRecord.model == null ? "" : memberRecord.model;
                vendor = memberRecord.vendor == null ? "" : memberRecord.vendor;
                serial = memberRecord.serial == null ? "" : memberRecord.serial;
                kind = memberRecord.kind == null ? "" : memberRecord.kind;
                macAddress = memberRecord.macAddress;
                ownerName = memberRecord.ownerName;
                ownerId = memberRecord.ownerId;
                lastSeenMs = memberRecord.lastSeenMs;
                groupId = memberRecord.groupId;
                placeId = memberRecord.placeId == null ? Long.valueOf(0L) : memberRecord.placeId;
                placeName = memberRecord.placeName == null ? "" : memberRecord.placeName;
                flagA = memberRecord.flagA;
                flagB = memberRecord.flagB;
                flagC = memberRecord.flagC;
                hasFlagA = memberRecord.flagD == null ? false : memberRecord.flagD != 0;
                // isPrivate is true when flagA is null or its lowest bit is clear: flagA 3 gives
                // false, 2 gives true.
                isPrivate = memberRecord.flagA == null ? true : (memberRecord.flagA & 1) == 0;
                extraNote = memberRecord.extraNote;
                String strData1 = "";
                String strData2 = "";
                // extra data holds one value per line; only the first six lines are used
                if (memberRecord.extraData != null) {
                    Scanner scanner = new Scanner(memberRecord.extraData);
                    try {
                        if (scanner.hasNextLine()) {
                            strData2 = scanner.nextLine();
                            // Line one is a start date, line three becomes extraLine and sets
                            // hasExtra, and lines four to six become valueA to valueC; a bad value
                            // stops the read, clears hasExtra and keeps the values parsed before
                            // it.
                            startedAt = dateTimeHelper.parseDate2(strData2.trim(), "yyyy-MM-dd HH:mm:ss");
                            if (scanner.hasNextLine()) {
                                strData2 = scanner.nextLine();
                                dateTimeHelper.parseDouble(strData2);
                                if (scanner.hasNextLine()) {
                                    strData1 = scanner.nextLine().trim();
                                    extraLine = strData1;
                                    hasExtra = true;
                                    if (scanner.hasNextLine()) {
                                        strData1 = scanner.nextLine().trim();
                                        valueA = Long.parseLong(strData1);
                                        if (scanner.hasNextLine()) {
                                            strData1 = scanner.nextLine().trim();
                                            valueB = Long.parseLong(strData1);
                                            if (scanner.hasNextLine()) {
                                                strData1 = scanner.nextLine().trim();
                                                valueC = Long.parseLong(strData1);
                                                if (scanner.hasNextLine()) {
                                                    strData1 = scanner.nextLine().trim();
                                                    if (scanner.hasNextLine()) {
                                                        strData1 = scanner.nextLine().trim();
                                                        if (scanner.hasNextLine()) {
                                                            strData1 = scanner.nextLine().trim();
                                                            if (scanner.hasNextLine()) {
                                                                strData1 = scanner.nextLine().trim();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        appInstance.logError(localFileName, ex, null);
                        hasExtra = false;
                    }
                } else {
                    hasExtra = false;
                }

                // Each block parser reads its own text; mainLog, homeLog and statusLog are the
                // battery, network and motion objects, so those fill too.
                mainLog.parseData(memberRecord.mainLogData);
                homeLog.parseData(memberRecord.homeLogData);
                locInfo.parseData(memberRecord.locInfoData);
                lastPlaceEntry.parseData(memberRecord.lastPlaceEntryData);
                lastPlaceExit.parseData(memberRecord.lastPlaceExitData);
                gotoPlaceInfo.parseData(memberRecord.gotoPlaceData);
                statusLog.parseData(memberRecord.statusLogData);
                // the member's distance in km from this device's last fix, null while either position is missing
                LogDatabase.LocationLogTable.LocationLogRow myFix = appInstance.primaryCache;
                memberRecord.distance = (myFix == null || myFix.latitude == null || locInfo.latitude == null || locInfo.longitude == null) ? null
                        : new GeoCalculator(appInstance).distanceKm(myFix.latitude, myFix.longitude, locInfo.latitude, locInfo.longitude);

                // isMyGroup and isGroupOwner are set before setMemberState, because isEditable
                // reads isGroupOwner.
                isMyGroup = groupListHandler.isMyGroup(groupId);
                isGroupOwner = groupListHandler.myGroup.isOwner;
                setMemberState(memberRecord);

                wasNewGroup = false;
                wasExistingGroup = false;
                isResolved = false;
                if (groupId != null) {
                    if (startedAtMs == null) {
                        wasNewGroup = true;
                        if (isGroupOwner ? isMyGroup : !isMyGroup) return this;
                    } else {
                        wasExistingGroup = true;
                        if (isGroupOwner || !isMyGroup) return this;
                    }
                } else if (!isGroupOwner) {
                    return this;
                }
                isResolved = true;
            } catch (Exception ex) {
                appInstance.logError(localFileName, ex, null);
            }
            return this;
        }

        /**
         * The last place the member left, parsed from a newline-separated text block and formatted
         * for tiles and debugging.
         */
        public class LastPlaceExitInfo {
            public boolean isValid = false;
            public Timestamp exitTimestamp;
            public Long exitTimestampMs = (long) 0;
            public Long placeId;
            public String placeLabel;
            public String placeName;
            public String placeType;
            public Double latitude;
            public Double longitude;
            public Double innerRadius;
            public Double outerRadius;
            public String displayText = "";

            /**
             * Reads up to nine lines: exit time (UTC, yyyy-MM-dd HH:mm:ss), place id, label, name,
             * type, latitude, longitude, inner and outer radius. The read stops quietly at the
             * first missing line, keeping earlier values, and any non-empty text raising no
             * exception counts as valid, even with an empty first line. A bad number or date marks
             * it invalid; null or empty text leaves isValid as it was.
             */
            public boolean parseData(String rawData) {
                String localFileName = String.format(appInstance.locale, "%s.LocatedDeviceClass.LastPlaceExitInfoClass.fromStringDataOnly: ", "Lev_ThisApplication");
                try {
                    if (rawData != null && rawData.length() > 0) {
                        Scanner scanner = new Scanner(rawData);
                        String strData;
                        if (scanner.hasNextLine()) {
                            strData = scanner.nextLine();
                            if (strData != null && strData.length() > 0) {
                                exitTimestamp = dateTimeHelper.parseDateUtc(strData, "yyyy-MM-dd HH:mm:ss", "UTC");
                                exitTimestampMs = exitTimestamp.getTime();
                                if (scanner.hasNextLine()) {
                                    strData = scanner.nextLine().trim();
                                    placeId = Long.parseLong(strData);
                                    if (scanner.hasNextLine()) {
                                        placeLabel = scanner.nextLine();
                                        if (scanner.hasNextLine()) {
                                            placeName = scanner.nextLine();
                                            if (scanner.hasNextLine()) {
                                                placeType = scanner.nextLine();
                                                if (scanner.hasNextLine()) {
                                                    strData = scanner.nextLine();
                                                    latitude = dateTimeHelper.parseDouble(strData);
                                                    if (scanner.hasNextLine()) {
                                                        strData = scanner.nextLine();
                                                        longitude = dateTimeHelper.parseDouble(strData);
                                                        if (scanner.hasNextLine()) {
                                                            strData = scanner.nextLine();
                                                            innerRadius = dateTimeHelper.parseDouble(strData);
                                                            if (scanner.hasNextLine()) {
                                                                strData = scanner.nextLine();
                                                                outerRadius = dateTimeHelper.parseDouble(strData);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        }
                        isValid = true;
                    }
                } catch (
                        Exception ex) {
                    appInstance.logError(localFileName, ex, null);
                    displayText = "Bad Database Data";
                    isValid = false;
                }
                return isValid;
            }

            /**
             * Label, then a line break (vertical, or a label of 12 characters or fewer) or a
             * space, then the exit time: relative when isFinished, otherwise as a recent time.
             * "Home" always breaks the line; a 20-character label in horizontal form is followed
             * by a space. Invalid data gives "None\n".
             */
            public String formatShort(boolean isFinished, boolean isVertical) {
                String localFileName = String.format(appInstance.locale, "%s.LocatedDeviceClass.LastPlaceExitInfoClass.toStringShort: ", "Lev_ThisApplication");
                StringBuilder strBuilder = new StringBuilder();
                try {
                    String text;
                    if (!isValid) {
                        text = "None\n";
                    } else {

                        strBuilder.append(String.format(appInstance.locale, "%s", placeLabel)).append(isVertical || placeLabel.length() <= 12 ? "\n" : " ");
                        if (isFinished) {
                            if (isVertical)
                                text = String.format(appInstance.locale, "%s", dateTimeHelper.formatTimeAgo(exitTimestampMs));
                            else text = String.format(appInstance.locale, "%s", dateTimeHelper.formatAgoCompact(exitTimestampMs));
                        } else {
                            text = String.format(appInstance.locale, "%s", dateTimeHelper.formatRecentAt(new Timestamp(exitTimestampMs.longValue()), "?????", "HH:mm", "MMM dd"));
                        }
                    }
                    displayText = strBuilder.append(text).toString();
                } catch (
                        Exception ex) {
                    appInstance.logError(localFileName, ex, null);
                    displayText = "Bad lastPlaceExitInfo Data";
                    isValid = false;
                }
                return displayText;
            }

            /**
             * Debug dump of all fields, one per line, with the exit time in several forms; a null
             * radius throws and gives the error text.
             */
            @Override
            public String toString() {
                String localFileName = String.format(appInstance.locale, "%s.LocatedDeviceClass.LastPlaceExitInfoClass.toString: ", "Lev_ThisApplication");
                StringBuilder strBuilder = new StringBuilder();
                try {
                    String text;
                    if (!isValid) {
                        strBuilder.append("gotoTimestampUTC: \n");
                        strBuilder.append("PlaceID: \n");
                        strBuilder.append("PlaceLabel: \n");
                        strBuilder.append("PlaceName: \n");
                        strBuilder.append("PlaceType: \n");
                        strBuilder.append("Latitude: \n");
                        strBuilder.append("Longitude: \n");
                        strBuilder.append("InnerRadius: \n");
                        text = "OuterRadius: \n";
                    } else {
                        strBuilder.append(dateTimeHelper.formatUtcWith(exitTimestamp, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        strBuilder.append(String.format(appInstance.locale, "PlaceID: %d\n", placeId));
                        strBuilder.append(String.format(appInstance.locale, "PlaceLabel: %s\n", placeLabel));
                        strBuilder.append(String.format(appInstance.locale, "PlaceName: %s\n", placeName));
                        strBuilder.append(String.format(appInstance.locale, "PlaceType: %s\n", placeType));
                        strBuilder.append(String.format(appInstance.locale, "Latitude: %.7f\n", latitude));
                        strBuilder.append(String.format(appInstance.locale, "Longitude: %.7f\n", longitude));
                        strBuilder.append(String.format(appInstance.locale, "InnerRadius: %dm\n", innerRadius.intValue()));
                        strBuilder.append(String.format(appInstance.locale, "OuterRadius: %dm\n", outerRadius.intValue()));
                        strBuilder.append(String.format(appInstance.locale, "gotoTimestampUTC_UTCms: %d\n", exitTimestampMs));
                        strBuilder.append("gotoTimestampUTC_UTCms: ").append(dateTimeHelper.formatUtc(exitTimestampMs.longValue(), "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        strBuilder.append("gotoTimestampUTC_UTCms: ").append(dateTimeHelper.formatMillis(exitTimestampMs.longValue(), "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        text = String.format(appInstance.locale, "IN: %s ago\n", (dateTimeHelper.formatElapsed(exitTimestampMs)));
                    }
                    displayText = strBuilder.append(text).toString();

                } catch (
                        Exception ex) {
                    appInstance.logError(localFileName, ex, null);
                    displayText = "Bad lastPlaceExitInfo Data";
                    isValid = false;
                }
                return displayText;
            }
        } // end LastPlaceExitInfo

        /**
         * Where the member said it was going and when it expected to arrive; starts valid, timed
         * now, with place 0 labelled "none" and its own rawData text.
         */
        public class GotoPlaceInfo {
            public boolean isValid = true;
            public long nowMs = dateTimeHelper.nowUtcMillis();
            public Timestamp gotoTimestamp = new Timestamp(nowMs);
            public Long gotoTimestampMs = nowMs;
            public Long placeId = (long) 0;
            public String placeLabel = "none";
            public String freeText = "";
            public Timestamp etaTimestamp = gotoTimestamp;
            public Long etaTimestampMs = gotoTimestampMs;
            public String rawData;
            public String displayText = "";

            /**
             * Builds rawData from the defaults in the same line order parseData reads: goto time,
             * place id, label, free text, ETA time and ETA ms.
             */
            public GotoPlaceInfo() {
                StringBuilder strBuilder = new StringBuilder();
                if (!isValid) {
                    strBuilder.append("\n");
                    strBuilder.append("\n");
                    strBuilder.append("\n");
                    strBuilder.append("\n");
                    strBuilder.append("\n");
                } else {
                    strBuilder.append(dateTimeHelper.formatUtcWith(gotoTimestamp, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                    strBuilder.append(placeId).append("\n");
                    strBuilder.append(placeLabel).append("\n");
                    strBuilder.append(freeText).append("\n");
                    if(etaTimestamp != null)
                    strBuilder.append(dateTimeHelper.formatDate2(etaTimestamp, "yyyy-MM-dd HH:mm:ss z","","UTC"));
                    strBuilder.append("\n");
                    if(etaTimestampMs != null)strBuilder.append(etaTimestampMs);
                }
                rawData = rawData = strBuilder.append("\n").toString();
            }

            /**
             * Reads the same six lines; an empty or "null" line stops the read, and the ETA fields
             * start null so a text without them leaves none. A bad ETA ms value just stays null,
             * while any other bad value marks the block invalid. Valid text is kept in rawData.
             */
            public boolean parseData(String rawData) {
                String localFileName = String.format(appInstance.locale, "%s.LocatedDeviceClass.GotoPlaceInfoClass.fromStringDataOnly: ", "Lev_ThisApplication");
                try {
                    if (rawData != null && rawData.length() > 0) {
                        Scanner scanner = new Scanner(rawData);
                        String strData;
                        etaTimestamp = null;
                        etaTimestampMs = null;
                        if (scanner.hasNextLine()) {
                            strData = scanner.nextLine();
                            if (strData != null && strData.length() > 0 && !strData.equals("null")) {
                                gotoTimestamp = dateTimeHelper.parseDateUtc(strData, "yyyy-MM-dd HH:mm:ss", "UTC");
                                gotoTimestampMs = gotoTimestamp.getTime();
                                if (scanner.hasNextLine()) {
                                    strData = scanner.nextLine().trim();
                                    if (strData != null && strData.length() > 0 && !strData.equals("null")) {
                                        placeId = Long.parseLong(strData);
                                        if (scanner.hasNextLine()) {
                                            placeLabel = scanner.nextLine();
                                            if (scanner.hasNextLine()) {
                                                freeText = scanner.nextLine();
                                                if (scanner.hasNextLine()) {
                                                    strData = scanner.nextLine();
                                                    if (strData.length() > 0 && !strData.equals("null")) {
                                                        etaTimestamp = dateTimeHelper.parseDateUtc(strData, "yyyy-MM-dd HH:mm:ss", "UTC");
                                                        if (scanner.hasNextLine()) {
                                                            strData = scanner.nextLine().trim();
                                                            if (strData.length() > 0 && !strData.equals("null")) {
                                                                try {
                                                                    etaTimestampMs = Long.parseLong(strData);
                                                                } catch (Exception ex2) {
                                                                    etaTimestampMs = null;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        this.rawData = rawData;
                        isValid = true;
                    }
                } catch (
                        Exception ex) {
                    appInstance.logError(localFileName, ex, null);
                    displayText = "Bad Database Data";
                    this.rawData = "Bad Database Data";
                    isValid = false;
                }

                return isValid;
            }

            /**
             * True when the goto time is over 48 hours old: one set 50 hours ago is stale, one set
             * 47 hours ago is not.
             */
            public boolean isStale() {
                long nowUTCms = dateTimeHelper.nowUtcMillis();
                return gotoTimestampMs < (nowUTCms - dateTimeHelper.hoursToMs(48));
            }

            /**
             * Label, then the ETA: before it, the ETA text with time left (list form) or the time;
             * after it, the late text with time since (list form) or the due text with the time.
             * No ETA gives the label alone.
             */
            public String toStringShort(boolean isListItemForm, boolean isVertical, Resources resources) {
                String localFileName = String.format(appInstance.locale, "%s.LocatedDeviceClass.GotoPlaceInfoClass.toStringShort: ", "Lev_ThisApplication");
                StringBuilder strBuilder = new StringBuilder();
                try {
                    if (!isValid) {
                        strBuilder.append("None\n");
                    } else {
                        strBuilder.append(String.format(appInstance.locale, "%s", placeLabel)).append(isVertical || placeLabel.length() <= 12 ? "\n" : " ");
                        long nowUTCms = dateTimeHelper.nowUtcMillis();
                        if (etaTimestampMs != null) {
                            if (etaTimestampMs > nowUTCms) {
                                if (isListItemForm)
                                    strBuilder.append(String.format(appInstance.locale, "%s %s", resources.getString(R.string.goto_eta), dateTimeHelper.formatInterval(Long.valueOf(nowUTCms), etaTimestampMs)));
                                else
                                    strBuilder.append(String.format(appInstance.locale, "%s %s", resources.getString(R.string.goto_eta), dateTimeHelper.formatRecentAt(new Timestamp(etaTimestampMs),"?????", "HH:mm", "MMM dd")));
                            } else {
                                if (isListItemForm) {
                                    strBuilder.append(String.format(appInstance.locale, "%s %s", resources.getString(R.string.goto_late), dateTimeHelper.formatInterval(etaTimestampMs, Long.valueOf(nowUTCms))));
                                } else
                                    strBuilder.append(String.format(appInstance.locale, "%s %s", resources.getString(R.string.goto_due), dateTimeHelper.formatRecentAt(new Timestamp(etaTimestampMs),"?????", "HH:mm", "MMM dd")));
                            }
                        }
                    }
                    displayText = strBuilder.toString();

                } catch (
                        Exception ex) {
                    appInstance.logError(localFileName, ex, null);
                    rawData = displayText = resources.getString(R.string.goto_bad_goto);
                    isValid = false;
                }
                return displayText;
            }

            /**
             * Debug dump; a null ETA timestamp leaves only the empty ETA line.
             */
            @Override
            public String toString() {
                String localFileName = String.format(appInstance.locale, "%s.LocatedDeviceClass.GotoPlaceInfoClass.toString: ", "Lev_ThisApplication");
                StringBuilder strBuilder = new StringBuilder();
                try {
                    if (!isValid) {
                        strBuilder.append("gotoTimestampUTC: \n");
                        strBuilder.append("PlaceID: \n");
                        strBuilder.append("PlaceLabel: \n");
                        strBuilder.append("FreeText: \n");
                        strBuilder.append("etaTimestampUTC: \n");
                        strBuilder.append("etaTimestampUTC_UTCms: \n");
                    } else {
                        strBuilder.append(dateTimeHelper.formatUtcWith(gotoTimestamp, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        strBuilder.append(String.format(appInstance.locale, "PlaceID: %d\n", placeId));
                        strBuilder.append(String.format(appInstance.locale, "PlaceLabel: %s\n", placeLabel));
                        strBuilder.append(String.format(appInstance.locale, "FreeText: %s\n", freeText));

                        if (etaTimestamp == null)
                            strBuilder.append("etaTimestampUTC: \n");
                        else {
                            strBuilder.append("etaTimestampUTC: \n");
                            strBuilder.append(dateTimeHelper.formatUtcWith(etaTimestamp, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        }
                        if (etaTimestampMs != null)
                            strBuilder.append(String.format(appInstance.locale, "etaTimestampUTC_UTCms: %d\n", etaTimestampMs));
                        else
                            strBuilder.append("etaTimestampUTC_UTCms: \n");
                    }

                    displayText = strBuilder.toString();

                } catch (
                        Exception ex) {
                    appInstance.logError(localFileName, ex, null);
                    displayText = "Bad GotoPlaceInfo Data";
                    rawData = "Bad GotoPlaceInfo Data";
                    isValid = false;
                }
                return displayText;
            }
        } // end GotoPlaceInfo

    

        /**
         * The same DateTimeHelper the application uses.
         */
        public DateTimeHelper deviceFormatter = dateTimeHelper;

        /**
         * The last place the member entered; the same nine-line format and rules as
         * LastPlaceExitInfo, with the entry time in place of the exit time.
         */
        public class LastPlaceEntryInfo {

            public boolean isValid;
            public Timestamp inTimestamp;
            public Long inTimestampMs;
            public Long placeId;
            public String placeLabel;
            public String placeName;
            public String placeType;
            public Double latitude;
            public Double longitude;
            public Double innerRadius;
            public Double outerRadius;
            public String displayText;

            public LastPlaceEntryInfo() {
                isValid = false;
                inTimestampMs = 0L;
                displayText = "";
            }

            /**
             * Parses as LastPlaceExitInfo.parseData does, logging failures with logException.
             */
            public boolean parseData(String dataString) {

                String act = String.format(appInstance.locale,
                        "%s.LocatedDeviceClass.LastPlaceEntryInfoClass.fromStringDataOnly: ",
                        "Lev_ThisApplication"
                );
                try {
                    if (dataString != null && dataString.length() > 0) {
                        Scanner scanner = new Scanner(dataString);

                        if (scanner.hasNextLine()) {
                            String strTimestampUTC = scanner.nextLine();
                            if (strTimestampUTC != null && strTimestampUTC.length() > 0) {
                                inTimestamp = Lev_ThisApplication.this.dateTimeHelper.parseDateUtc(strTimestampUTC, "yyyy-MM-dd HH:mm:ss", "UTC");
                                inTimestampMs = inTimestamp.getTime();
                                if (scanner.hasNextLine()) {
                                    String strPlaceId = scanner.nextLine().trim();
                                    placeId = Long.parseLong(strPlaceId);
                                    if (scanner.hasNextLine()) {
                                        placeLabel = scanner.nextLine();
                                        if (scanner.hasNextLine()) {
                                            placeName = scanner.nextLine();
                                            if (scanner.hasNextLine()) {
                                                placeType = scanner.nextLine();
                                                if (scanner.hasNextLine()) {
                                                    String strLatitude = scanner.nextLine();
                                                    latitude = Lev_ThisApplication.this.dateTimeHelper.parseDouble(strLatitude);
                                                    if (scanner.hasNextLine()) {
                                                        String strLongitude = scanner.nextLine();
                                                        longitude = Lev_ThisApplication.this.dateTimeHelper.parseDouble(strLongitude);
                                                        if (scanner.hasNextLine()) {
                                                            String strInnerRadius = scanner.nextLine();
                                                            innerRadius = Lev_ThisApplication.this.dateTimeHelper.parseDouble(strInnerRadius);
                                                            if (scanner.hasNextLine()) {
                                                                String strOuterRadius = scanner.nextLine();
                                                                outerRadius = Lev_ThisApplication.this.dateTimeHelper.parseDouble(strOuterRadius);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        isValid = true;
                    }
                } catch (Exception ex) {
                    appInstance.logException(act, ex, null);
                    displayText = "Bad Database Data";
                    isValid = false;
                }

                return isValid;
            }

            /**
             * Label, then a line break or space as in LastPlaceExitInfo, then the entry time: with
             * secondsTruncated, the compact form when singleLine and the long form otherwise;
             * without it, the recent-time form.
             */
            public String formatShort(boolean secondsTruncated, boolean singleLine) {

                String act = String.format(appInstance.locale,
                        "%s.LocatedDeviceClass.LastPlaceEntryInfoClass.toStringShort: ",
                        "Lev_ThisApplication"
                );
                StringBuilder sb = new StringBuilder();
                String inSpan;
                try {
                    if (!isValid) {
                        inSpan = "None\n";

                    } else {
                        sb.append(String.format(appInstance.locale, "%s", placeLabel));
                        if (singleLine || placeLabel.length() <= 12) {
                            sb.append("\n");
                        } else {
                            sb.append(" ");
                        }

                        if (secondsTruncated) {
                            if (singleLine) {
                                inSpan = String.format(appInstance.locale, "%s", Lev_ThisApplication.this.dateTimeHelper.formatAgoCompact(inTimestampMs));
                            } else {
                                inSpan = String.format(appInstance.locale, "%s", Lev_ThisApplication.this.dateTimeHelper.formatTimeAgo(inTimestampMs));
                            }
                        } else {
                            inSpan = String.format(appInstance.locale, "%s",
                                    Lev_ThisApplication.this.dateTimeHelper.formatRecentAt(new Timestamp(inTimestampMs), "?????", "HH:mm", "MMM dd"));
                        }
                    }

                    displayText = sb.append(inSpan).toString();
                } catch (Exception ex) {
                    appInstance.logException(act, ex, null);
                    displayText = "Bad lastPlaceEntryInfo Data";
                    isValid = false;
                }
                return displayText;
            }

            /**
             * Debug dump of all fields with the entry time in several forms; a null radius throws
             * and gives the error text.
             */
            @Override
            public String toString() {

                String act = String.format(appInstance.locale,
                        "%s.LocatedDeviceClass.LastPlaceEntryInfoClass.toString: ",
                        "Lev_ThisApplication"
                );
                StringBuilder sb = new StringBuilder();
                String inSpan;
                try {
                    if (!isValid) {
                        sb.append("inTimestampUTC: \n");
                        sb.append("PlaceID: \n");
                        sb.append("PlaceLabel: \n");
                        sb.append("PlaceName: \n");
                        sb.append("PlaceType: \n");
                        sb.append("Latitude: \n");
                        sb.append("Longitude: \n");
                        sb.append("InnerRadius: \n");
                        inSpan = "OuterRadius: \n";
                    } else {
                        sb.append(Lev_ThisApplication.this.dateTimeHelper.formatUtcWith(inTimestamp, "yyyy-MM-dd HH:mm:ss z"));
                        sb.append("\n");
                        sb.append(String.format(appInstance.locale, "PlaceID: %d\n", placeId));
                        sb.append(String.format(appInstance.locale, "PlaceLabel: %s\n", placeLabel));
                        sb.append(String.format(appInstance.locale, "PlaceName: %s\n", placeName));
                        sb.append(String.format(appInstance.locale, "PlaceType: %s\n", placeType));
                        sb.append(String.format(appInstance.locale, "Latitude: %.7f\n", latitude));
                        sb.append(String.format(appInstance.locale, "Longitude: %.7f\n", longitude));
                        sb.append(String.format(appInstance.locale, "InnerRadius: %dm\n", innerRadius.intValue()));
                        sb.append(String.format(appInstance.locale, "OuterRadius: %dm\n", outerRadius.intValue()));
                        sb.append(String.format(appInstance.locale, "inTimestampUTC_UTCms: %d\n", inTimestampMs));
                        sb.append("inTimestampUTC_UTCms: ");
                        sb.append(Lev_ThisApplication.this.dateTimeHelper.formatMillis(inTimestampMs, "yyyy-MM-dd HH:mm:ss z"));
                        sb.append("\n");
                        sb.append("inTimestampUTC_UTCms: ");
                        sb.append(Lev_ThisApplication.this.dateTimeHelper.formatUtc(inTimestampMs, "yyyy-MM-dd HH:mm:ss z"));
                        sb.append("\n");
                        inSpan = String.format(appInstance.locale, "IN: %s ago\n", Lev_ThisApplication.this.dateTimeHelper.formatElapsed(inTimestampMs));
                    }

                    displayText = sb.append(inSpan).toString();
                } catch (Exception ex) {
                    appInstance.logException(act, ex, null);
                    displayText = "Bad lastPlaceEntryInfo Data";
                    isValid = false;
                }
                return displayText;
            }

        }


        /**
         * The member's last location, read from a thirteen-line text block; later lines are
         * optional and the read stops at the first missing one.
         */
        public class LocInfo {

            public boolean isValid;
            public Long locTimeMs;
            public Timestamp locTimestamp;
            public String locationProvider;
            public Double latitude;
            public Double longitude;
            public Double altitude;
            public Double bearing;
            public Double speed;
            public Double accuracy;
            public Double distance;
            public Boolean isPassive;

            public Timestamp locTimeUtc;

            /**
             * Start of the interval whose distance the speed is derived from; equals locTimeMs
             * until a block provides it.
             */
            public Long startTimeMs;

            public String displayText;

            // the names the member tiles read the fix by, set with each parse: the fix time, the
            // accuracy, whether the member is parked (passive) and since when
            public Long fixTime;
            public Double accuracyMeters;
            public Boolean isParked;
            public Long parkedSince;

            public LocInfo() {
                isValid = false;
                locTimeMs = 0L;
                startTimeMs = locTimeMs;
                displayText = "";
            }

            /**
             * Parses in order: local time, provider, latitude, longitude, altitude, accuracy,
             * bearing, speed, time in ms, UTC time, passive flag (true when it starts with "P"),
             * distance and start ms. isPassive and speed are cleared first; null or empty text
             * changes nothing else, not even isValid. Whatever the outcome, the alias fields then
             * copy the time, accuracy, passive flag and start time.
             */
            public boolean parseData(String dataString) {

                String act = String.format(appInstance.locale,
                        "%s.LocatedDeviceClass.LocInfoClass.fromStringDataOnly: ",
                        "Lev_ThisApplication"
                );
                try {
                    isPassive = null;
                    speed = null;
                    if (dataString != null && dataString.length() > 0) {
                        Scanner scanner = new Scanner(dataString);

                        if (scanner.hasNextLine()) {
                            String inTimestampUTC = scanner.nextLine();
                            locTimestamp = Lev_ThisApplication.this.dateTimeHelper.parseDate2(inTimestampUTC, "yyyy-MM-dd HH:mm:ss");
                            if (scanner.hasNextLine()) {
                                locationProvider = scanner.nextLine();
                                if (scanner.hasNextLine()) {
                                    String strLatitude = scanner.nextLine();
                                    latitude = Lev_ThisApplication.this.dateTimeHelper.parseDouble(strLatitude);
                                    if (scanner.hasNextLine()) {
                                        String strLongitude = scanner.nextLine();
                                        longitude = Lev_ThisApplication.this.dateTimeHelper.parseDouble(strLongitude);
                                        if (scanner.hasNextLine()) {
                                            String strAltitude = scanner.nextLine();
                                            altitude = Lev_ThisApplication.this.dateTimeHelper.parseDouble(strAltitude);
                                            if (scanner.hasNextLine()) {
                                                String strAccuracy = scanner.nextLine();
                                                accuracy = Lev_ThisApplication.this.dateTimeHelper.parseDouble(strAccuracy);
                                                if (scanner.hasNextLine()) {
                                                    String strBearing = scanner.nextLine();
                                                    bearing = Lev_ThisApplication.this.dateTimeHelper.parseDouble(strBearing);
                                                    if (scanner.hasNextLine()) {
                                                        String strSpeed = scanner.nextLine();
                                                        speed = Lev_ThisApplication.this.dateTimeHelper.parseDouble(strSpeed);
                                                        if (scanner.hasNextLine()) {
                                                            String strLocTimeMs = scanner.nextLine().trim();
                                                            locTimeMs = Long.parseLong(strLocTimeMs);
                                                            if (scanner.hasNextLine()) {
                                                                String strLocTimeUtc = scanner.nextLine();
                                                                if (strLocTimeUtc != null && strLocTimeUtc.length() > 0) {
                                                                    locTimeUtc = Lev_ThisApplication.this.dateTimeHelper.parseDateUtc(strLocTimeUtc, "yyyy-MM-dd HH:mm:ss", "UTC");
                                                                    if (scanner.hasNextLine()) {
                                                                        String strIsPassive = scanner.nextLine().trim();
                                                                        isPassive = strIsPassive.startsWith("P");
                                                                        if (scanner.hasNextLine()) {
                                                                            String strDistance = scanner.nextLine();
                                                                            distance = Lev_ThisApplication.this.dateTimeHelper.parseDouble(strDistance);

                                                                            if (scanner.hasNextLine()) {
                                                                                String strStartTimeMs = scanner.nextLine().trim();
                                                                                startTimeMs = Long.parseLong(strStartTimeMs);

                                                                                // speed is derived from distance over elapsed time; under a second gives none
                                                                                Long deltaMs = locTimeMs - startTimeMs;
                                                                                // Example: distance 120 over locTimeMs minus
                                                                                // startTimeMs of 60000 ms gives 120 / 60000 * 1000 =
                                                                                // 2.0 per second; a gap under 1000 ms, negative
                                                                                // included, clears speed.
                                                                                if (deltaMs >= 1000L) {
                                                                                    double dnew = distance;
                                                                                    double delta = (double) (deltaMs);
                                                                                    speed = ((dnew / delta) * 1000.0D);
                                                                                } else {
                                                                                    speed = null;
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        isValid = true;
                    }
                } catch (Exception ex) {
                    appInstance.logException(act, ex, null);
                    displayText = "Bad Database Data";
                    isValid = false;
                }
                fixTime = locTimeMs;
                accuracyMeters = accuracy;
                isParked = isPassive;
                parkedSince = startTimeMs;

                return isValid;
            }

            /**
             * Another name for formatShort with the same arguments.
             */
            public String update(boolean showFullTimeAndDate, boolean secondsTruncated) { return formatShort(showFullTimeAndDate, secondsTruncated); }

            /**
             * Provider's first three letters in capitals ("gps" gives "GPS", "network" "NET"), a
             * space, then the time: relative when showFullTimeAndDate (compact when
             * secondsTruncated), else the recent-time form. Invalid data gives "Invalid"; a
             * provider shorter than three letters throws and the previous displayText is returned.
             */
            public String formatShort(boolean showFullTimeAndDate, boolean secondsTruncated) {

                String act = String.format(appInstance.locale,
                        "%s.LocatedDeviceClass.LocInfoClass.toStringShort: ",
                        "Lev_ThisApplication"
                );
                StringBuilder sb = new StringBuilder();
                String inSpan;
                try {
                    if (!isValid) {
                        inSpan = "Invalid";
                    } else if (showFullTimeAndDate) {
                        sb.append((locationProvider.substring(0, 3)).toUpperCase());
                        sb.append(" ");
                        if (secondsTruncated) {
                            inSpan = String.format(appInstance.locale, "%s", Lev_ThisApplication.this.dateTimeHelper.formatAgoCompact(locTimeMs));
                        } else {
                            inSpan = String.format(appInstance.locale, "%s", Lev_ThisApplication.this.dateTimeHelper.formatTimeAgo(locTimeMs));
                        }
                    } else {
                        sb.append((locationProvider.substring(0, 3)).toUpperCase());
                        sb.append(" ");

                        inSpan = String.format(appInstance.locale, "%s",
                                Lev_ThisApplication.this.dateTimeHelper.formatRecentAt(new Timestamp(locTimeMs), "?????", "HH:mm", "MMMdd"));

                    }
                    displayText = sb.append(inSpan).toString();
                } catch (Exception ex) {
                    appInstance.logException(act, ex, null);
                }
                return displayText;
            }

            /**
             * Debug dump of the location; a null locTimeUtc throws at getTime and gives the error
             * text.
             */
            @Override
            public String toString() {

                String act = String.format(appInstance.locale,
                        "%s.LocatedDeviceClass.LocInfoClass.toString: ",
                        "Lev_ThisApplication"
                );
                StringBuilder sb = new StringBuilder();
                try {
                    if (!isValid) {
                        sb.append("LocTimestamp: \n");
                        sb.append("LocationProvider: \n");
                        sb.append("Latitude: \n");
                        sb.append("Longitude: \n");
                        sb.append("Altitude: \n");
                        sb.append("Accuracy: \n");
                        sb.append("Bearing: \n");
                        sb.append("Speed: \n");
                        sb.append("LocTime_ms: \n");
                        sb.append("\n");
                    } else {
                        sb.append(Lev_ThisApplication.this.dateTimeHelper.formatIso(locTimestamp));
                        sb.append("\n");

                        if (locationProvider == null) {
                            sb.append("LocationProvider: ?\n");
                        } else {
                            sb.append("LocationProvider: ");
                            sb.append(locationProvider);
                            sb.append("\n");
                        }
                        sb.append(latitude == null ? "Latitude: ?\n" : String.format(appInstance.locale, "Latitude: %.7f\n", latitude));
                        sb.append(longitude == null ? "Longitude: ?\n" : String.format(appInstance.locale, "Longitude: %.7f\n", longitude));
                        sb.append(altitude == null ? "Altitude: ?\n" : String.format(appInstance.locale, "Altitude: %dm\n", altitude.intValue()));
                        sb.append(accuracy == null ? "Accuracy: ?\n" : String.format(appInstance.locale, "Accuracy: +/-%dm\n", accuracy.intValue()));
                        sb.append(bearing == null ? "Bearing: ?\n" : String.format(appInstance.locale, "Bearing: %d N360\n", bearing.intValue()));
                        sb.append(speed == null ? "Speed: ?\n" : String.format(appInstance.locale, "Speed: %dm/s\n", speed.intValue()));


                        sb.append(String.format(appInstance.locale, "LocTime_ms: %d\n", locTimeMs));
                        sb.append("LocTime_ms: ");
                        sb.append(Lev_ThisApplication.this.dateTimeHelper.formatMillis(locTimeMs, "yyyy-MM-dd HH:mm:ss z"));
                        sb.append("\n");
                        sb.append("LocTime_ms: ");
                        sb.append(Lev_ThisApplication.this.dateTimeHelper.formatUtc(locTimeMs, "yyyy-MM-dd HH:mm:ss z"));
                        sb.append("\n");
                        sb.append("LocTimeUTC: ");
                        sb.append(Lev_ThisApplication.this.dateTimeHelper.formatUtcWith(locTimeUtc, "yyyy-MM-dd HH:mm:ss z"));
                        sb.append("\n");
                        sb.append("LocTimeUTC: ");
                        sb.append(Lev_ThisApplication.this.dateTimeHelper.formatTimestamp(locTimeUtc, "yyyy-MM-dd HH:mm:ss z"));
                        sb.append("\n");

                        long locUTCms = locTimeUtc.getTime();
                        sb.append(String.format(appInstance.locale, "LocTimeUTC_UTCms: %d\n", locUTCms));
                        sb.append("LocTimeUTC_UTCms: ");
                        sb.append(Lev_ThisApplication.this.dateTimeHelper.formatMillis(locUTCms, "yyyy-MM-dd HH:mm:ss z"));
                        sb.append("\n");
                        sb.append("LocTimeUTC_UTCms: ");
                        sb.append(Lev_ThisApplication.this.dateTimeHelper.formatUtc(locUTCms, "yyyy-MM-dd HH:mm:ss z"));
                        sb.append("\n");
                        long ms = Lev_ThisApplication.this.dateTimeHelper.nowUtcMillis();
                        sb.append("L2getTimestamp: ");
                        sb.append(ms);
                        sb.append("\n");
                        sb.append("L2getTimestamp: ");
                        sb.append(Lev_ThisApplication.this.dateTimeHelper.formatMillis(ms, "yyyy-MM-dd HH:mm:ss z"));
                        sb.append("\n");
                        sb.append("L2getTimestamp: ");
                        sb.append(Lev_ThisApplication.this.dateTimeHelper.formatUtc(ms, "yyyy-MM-dd HH:mm:ss z"));
                        sb.append("\n");
                        sb.append(String.format(appInstance.locale, "Loc: %s ago\n", Lev_ThisApplication.this.dateTimeHelper.formatElapsed(locTimeMs)));
                    }
                    displayText = sb.toString();
                } catch (Exception ex) {
                    appInstance.logException(act, ex, null);
                    displayText = "Bad locInfo Data";
                    isValid = false;
                }
                return displayText;
            }

        }

        // The member's standing in the group and its last location, as the member dialogs and
        // icons read them; set from its row by setFromRecord.
        public boolean isThisDevice;
        public boolean isMine;
        public Long inviteKey; // a pending invitation's key
        public Long link; // the invitation not yet confirmed, null once the member is confirmed
        public boolean isOwner;
        public boolean isActive; // started and not yet ended
        public LocInfo lastLocation; // null while there is no valid location
        public Long lastUpdate;
        public boolean shownOnMap; // the member shares its location
        public Proximity proximity = new Proximity();
        // The names the member tiles read the row and the fix by (the same objects as memberRecord
        // and locInfo), and the member's times and device as its row holds them.
        public LocalDatabase.MemberTable.MemberRow member;
        public LocInfo location = locInfo;
        public LocInfo locationInfo = locInfo;
        public Long heartbeatTime; // the member's last heartbeat (LastSeen_ms)
        public Long lastCommsTime; // the row's last update (LastUpdate_ms)
        public Long locationTime; // the time of the last location, null while there is none
        public Timestamp alertTime; // the member's last alert, none kept in its row
        public Long inviteExpires; // when the pending invitation expires (UTC ms)
        public Long sharingGroup; // = inviteKey: the invitation not yet confirmed
        public String imei;
        public String devicePhone;
        public boolean isEditable; // the group owner and the member themselves may edit it

        // the time that colours how close the member's news is (see getProximityCode)
        public class Proximity {
            public Long code;
        }

        /**
         * Derives the display fields from a member row and the parsed blocks; locInfo must be
         * parsed and isGroupOwner set beforehand. isThisDevice compares the row's tmmId with this
         * device's; shownOnMap needs bit 4 in flags, so flags 5 shows and 2 does not; lastLocation
         * stays null unless locInfo is valid.
         */
        public void setMemberState(LocalDatabase.MemberTable.MemberRow row) {
            isThisDevice = row.tmmId != null && appInstance.myDevice != null && row.tmmId.equals(appInstance.myDevice.tmmId);
            isMine = isThisDevice;
            memberId = row.tmmId; // the member's device (TMM_ID), as this device's own; null for a contact
            inviteKey = row.inviteKey;
            link = row.inviteKey;
            isOwner = row.adminFlag != null && row.adminFlag.longValue() == 1L;
            isActive = row.startedAtMs != null && row.endedAtMs == null;
            lastLocation = locInfo.isValid ? locInfo : null;
            lastUpdate = locInfo.locTimeMs;
            shownOnMap = row.flags != null && !noBitsInCommon(row.flags.intValue(), 4);
            proximity.code = locInfo.locTimeMs;
            member = row;
            heartbeatTime = row.lastSeenMs;
            lastCommsTime = row.lastUpdateMs;
            locationTime = lastLocation == null ? null : lastLocation.locTimeMs;
            inviteExpires = row.inviteExpiresMs;
            sharingGroup = row.inviteKey;
            imei = row.deviceImei;
            devicePhone = row.phone;
            isEditable = isGroupOwner || isThisDevice;
            status.emoji = row.selectedEmojiName;
            // formatMotion gets 3 while still and 1 otherwise, and 0 for the unknown text: the
            // slots setMotionResourceStrings fills with the not-moving, moving and no-sensor
            // strings.
            motion.stateLabel = motionIntervals.formatMotion(motion.isStill ? 3 : 1);
            motion.unknownText = motionIntervals.formatMotion(0);
            batteryLevel = battery.percent;
            signalStrength = network.signalLevel;
            deviceType = network.type;
        }
} // end LocatedDevice


    public boolean isStarted;
    public boolean isBound;

    // screens the refresh watchdog closes when they are open; none of them is made in this app,
    // so they stay null
    public Activity groupsActivity = null;
    public Activity settingsActivity = null;
    public Activity tasksActivity = null;
    public Activity placesActivity = null;
    public Activity storyActivity = null;

    // the help page's title and subtitle, passed to it with its address (statusText)
    public String userEmail = "";
    public String userToken = "";

}
