package com.torrenia.mobility.levmobility;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.ui.handlers.EditGroupDialog;
import app.ui.handlers.EditMemberDialog;
import app.ui.handlers.EditPlaceDialog;
import app.ui.handlers.EditTaskDialog;
import app.ui.handlers.JourneyDialog;
import app.shared.common.handlers.LinksSection;
import app.ui.handlers.LocalDatabase;
import app.ui.handlers.LocationConsentDialog;
import app.ui.handlers.NewMessageDialog;
import app.ui.handlers.SearchContactsDialog;
import app.ui.handlers.SearchPlaceDialog;
import app.ui.handlers.StoryEventMenuDialog;
import app.ui.handlers.TabPageNewGroup;
import app.ui.handlers.TaskDetailMenu;
import app.ui.handlers.TipMenuState;
import app.log.ActionLog;
import app.log.LogDatabase;
import com.torrenia.mobility.trustedlocationaid.R;

public class Lev_ThisApplication extends ActionLog {

    public NotificationManager notificationManager;

    public int notificationCount;

    public Toast toast;

    public boolean startActionEnabled = true;

    public String startActionStatus = "";

    public long clientTaskTemplateLastDeleteMs = 0L;

    public boolean notifyEnabled = true;

    public boolean soundEnabled = true;
    public boolean vibrateEnabled = true;
    public boolean lightsEnabled = true;

    public long lastUpdateTime = 6L;

    public String closeAction = "com.torrenia.mobility.levmobility.action.close";

    public int registeredDeviceId = -1;

    public Long lastGroupId = null;
    public Long endId = null;

    // BLE Adapter object
    public BluetoothAdapter bluetoothAdapter = null;

    // The Android object to scan for BLE devices
    public BluetoothLeScanner bluetoothLeScanner = null;

    public LogDatabase logDatabase = null;
    public LocalDatabase consentHelper = null;

    public long lastLocationId = -1L;

    public int pollCount = 0;

    public int registeredLongitude = 0;
    public long lastFixTime = 0L;
    public int accuracyLevel = 0;
    public int sensorMode = 0;

    public String orientationMode = "Landscape";
    public int lastTermsOfService = 1;
    public int distanceUnit = 1;
    public int displayMode = 0;
    public int rightMargin = 0;

    public long firstSeenTime = 0L;
    public long notifyMomentMs = 0L;
    public long lastLocationConsentMs = 0L;

    public long lastBeaconTime = 0L;
    public long deadlineTime = 0L;
    public long lastLocationDenyMs = 0L;

    public long lastNetworkProblemMs = 0L;
    public long lastMapNoPublicTracksMs = 0L;
    public long lastRefreshMs = 0L;
    public int retryCount = 3;

    public boolean isAlerting = true;

    public boolean GPSisON = true;
    public boolean isPaused = true;
    public boolean airplaneAware = false;
    public boolean debugMode = false;
    public boolean autoStart = false;
    public boolean batteryOptimised = true;
    public boolean isExpanded = false;
    public boolean isCollapsed = true;
    public boolean isHidden = false;
    public boolean isSelected = false;
    public boolean feetUnits = false;

    public boolean entryTip = true;
    public boolean alertsEnabled = false;
    public boolean isAlarmActive = false;

    public boolean firstClickStory = false;
    public boolean firstClickMap = false;
    public boolean firstClickContacts = false;
    public boolean firstClickSensors = false;

    public boolean batterySaver = false;
    public boolean darkTheme = false;
    public boolean rcvTileReset = false;
    public boolean lastEntryOK = true;

    public boolean clientProductVersionOK = true;
    public boolean isInitialized = false;
    public boolean isReset = false;

    public LevActivity_Start startActivity = null;
    public LevActivity_Main mainActivity = null;

    public LevActivityFrag_EditImage editImageFragment = null;
    public LevActivityFrag_Map mapFragment = null;
    public LevActivityFrag_Help helpFragment = null;
    public LevActivityFrag_Iab iabFragment = null;

    public LinksSection eventListener = null;
    public EditPlaceDialog groupManager = null;
    public NewMessageDialog database = null;
    public EditMemberDialog entryStore = null;
    public EditGroupDialog dataStore = null;
    public StoryEventMenuDialog alertHelper = null;
    public EditTaskDialog handler = null;
    public JourneyDialog contactPicker = null;
    public TabPageNewGroup newGroupTabs = null;
    public TipMenuState tipMenuState = null;
    public SearchContactsDialog geofenceHelper = null;
    public SearchPlaceDialog iabStore = null;
    public TaskDetailMenu purchaseHelper = null;

    public Long firstId = 0L;
    public Long lastAlertId = 0L;
    public Long lastSmsId = 0L;

    /**
     * appInstance is this object, so appInstance.x in this class reads this instance's own fields.
     */
    public Lev_ThisApplication appInstance = this;

    /**
     * elapsedRealtime counts deep sleep and uptimeMillis does not, so these two values are not
     * comparable with each other.
     */
    public long createdTime = SystemClock.elapsedRealtime();
    public long resumedTime = SystemClock.uptimeMillis();
    public int notificationId = 42;

    public String statusText = "";

    public long lastEventTime = 0L;
    public boolean busy2 = false;
    public int animationIndex = -1;

    public Runnable iconAnimator = new Runnable() {

        // Advances the notification animation after a short pause.
        @Override
        public void run() {
            final String subTag =
                "Lev_ThisApplication" + ".RunnableNotificationNextAnimation.run: ";
            logger.log(subTag);

            // Blocks whatever thread runs this for 500 ms before animationIndex is read, so
            // setting it below zero during the pause stops the next frame.
            logger.sleep(500);
            if (animationIndex >= 0){
                logger.log(subTag+"doing next animation");
                postSyncNotification(subTag, true);
            }
        }
    };

    public boolean isWaiting = false;

    public boolean activeGroupsPopulated = false;

    public Runnable locationPermissionTask = new Runnable() {

        public void run() {
            final String subTag  = String.format(appInstance.locale, "%s.RunnableGrantPermissionLocation: ",
                "Lev_ThisApplication");
            logAction(subTag, "action RunnableGrantPermissionLocation", logLevel);
            b.b.c.h currentHostActivity = appInstance.currentActivity;

            // With no current activity nothing is requested and nothing retries.
            if (currentHostActivity != null) {
                // Triggers permission process for getting location updates.
                String[] permissions = new String[] {
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                 };
                // Request code 120 is handed back to the host activity's
                // onRequestPermissionsResult, and the result handling there must match this value.
                ActivityCompat.requestPermissions(currentHostActivity, permissions, 120);
            }
        }
    };

    public class SendSmsTask implements Runnable {

        public String destination;
        public String body;


        public SendSmsTask(String destination, String body) {
            this.destination = destination;
            this.body = body;
        }

        /**
         * Runs on a background thread started by runInBackground. Send failures are logged and not
         * rethrown. No sent or delivery intents are given, so the outcome is never reported back.
         */
        @Override
        public void run() {

            String buildTag = "Lev_ThisApplication" + ".Runnable_Send_SMS.run(): ";

            logger.log( String.format(appInstance.locale, "%s %s %s",
                buildTag, destination, body ));

            try {
                SmsManager.getDefault().sendTextMessage(destination, null, body, null, null);
            } catch (Exception e) {
                appInstance.logError(buildTag, e, null);
            }
        }
    }

    public Lev_ThisApplication() {
    }

    /**
     * With a mask of 0 this always returns true.
     */
    static public boolean noBitsInCommon(int bits, int mask) {
        //"Return true if bits and mask have no bit that match"
        return ((bits & mask) == 0);
    }

    static public boolean noBitsInCommonLong(long bits, long mask) {
        //"Return true if bits and mask have no bit that match"
        return ((bits & mask) == 0);
    }

    static public boolean notAllBitsSet(int bits, int mask) {
        //"Return true if not all bits in mask are set in bits"
        return ((bits & mask) != mask);
    }

    /**
     * Example: bits 0b0110 with mask 0b0011 gives false, while anyBitSet gives true. A mask of 0
     * always returns true.
     */
    static public boolean allBitsSet(int bits, int mask) {
        //"Return true if all bits in mask are set in bits"
        return ((bits & mask) == mask);
    }

    static public boolean anyBitSet(int bits, int mask) {
        //"Return true if a least one bit in mask matches the corresponding bit in bits"
        return ((bits & mask) != 0);
    }

    static public boolean anyBitSetLong(long bits, long mask) {
        //"Return true if a least one bit in mask matches the corresponding bit in bits"
        return ((bits & mask) != 0);
    }

    /**
     * Example: 0b1111 with mask 0b0101 gives 0b1010.
     */
    static public long clearBits(long bits, long mask) {
        //"Clear bits that are set to 1 in mask"
        return (bits & ~mask);
    }

    public void disableNotificationGroup(Long taskID) {

        final String buildTag = "Lev_ThisApplication" + ".setNotificationGroupOFF: ";

        // Only the low 32 bits of taskID are used as the notification id.
        int regGroupID = taskID.intValue();

        logger.log(String.format(appInstance.locale, "%s RegGroupID = %d", buildTag, regGroupID));

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(regGroupID);

    }

    public void disableNotifications() {

        final String buildTag = "Lev_ThisApplication" + ".setNotificationOFF: ";

        logger.log(buildTag);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, not just one group.
        notificationManager.cancelAll();

    }

    /**
     * Display metrics are loaded from the current activity the first time they are needed.
     */
    public boolean isWiderThanTall() {

        // Return true if the display is in landscape mode.

        if (appInstance.displayMetrics == null ) {
            loadDisplayMetrics(appInstance.currentActivity);
        }

        return (appInstance.displayMetrics.widthPixels > appInstance.displayMetrics.heightPixels);
    }

    public boolean isLandscapeMode() {
        return appInstance.orientationMode.equals("Landscape");
    }

    public void setRightDrawable(TextView view, Drawable rightDrawable) {

        final String buildTag = String.format(appInstance.locale, "%s.setRightDrawable: ", "Lev_ThisApplication");

        // getCompoundDrawables returns left, top, right and bottom in that order. Only the right
        // slot is replaced, and intrinsic bounds are reapplied to all four.
        Drawable[] drawables = view.getCompoundDrawables();
        view.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1],
            rightDrawable, drawables[3]);
    }

/* SOS */
    public void setSosEnabled(boolean enabled) {

        // Sets the SOS status.

        final String subTag = "Lev_ThisApplication" + ".TMMClass.setSOS: ";

        if (enabled) {
            // A story event is inserted only on a real OFF-to-ON change, so repeated calls add no
            // events. "SOS_ON" does not contain "OFF" and "SOS_OFF" does not contain "ON".
            if (appInstance.sosSettings.sosState.contains("OFF")) {
                appInstance.insertSOSStoryEvents(logger.nowUtcMillis(), 116);
            }
            appInstance.sosSettings.sosState = "SOS_ON";
        } else {
            // This is the matching ON-to-OFF change.
            if (appInstance.sosSettings.sosState.contains("ON")) {
                appInstance.insertSOSStoryEvents(logger.nowUtcMillis(), 117);
            }
            appInstance.sosSettings.sosState = "SOS_OFF";
        }
        SharedPreferences.Editor editor;
        editor = sharedPrefs.edit();
        editor.putString("SOS", appInstance.sosSettings.sosState);
        // commit() writes synchronously on the calling thread, so the saved state is persisted
        // when this returns.
        editor.commit();

        logger.log(subTag + appInstance.sosSettings.sosState);

    }

    public void setTopDrawable(TextView view, Drawable topDrawable) {

        final String buildTag = String.format(appInstance.locale, "%s.setTopDrawable: ", "Lev_ThisApplication");

        // Only the top slot is replaced, and the other three are kept.
        Drawable[] drawables = view.getCompoundDrawables();
        view.setCompoundDrawablesWithIntrinsicBounds(drawables[0], topDrawable, drawables[2],
            drawables[3]);
    }

    public void showToastLong(final String message) {
        final String buildTag = String.format(appInstance.locale, "%s.showToastLong: ", "Lev_ThisApplication");

        String subTag = (message == null)?
            buildTag + "message == null":
            buildTag + message;

        logger.log(subTag);

        final Activity activity = appInstance.currentActivity;

        if (activity == null) {
            logger.log(buildTag + "currentActivity == null");
            return ;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (message == null) {
                    logger.log(buildTag + "runOnUiThread.run: " + "message == null");
                }
                else {
                    logger.log(buildTag + "runOnUiThread.run: " + message);
                }

                // currentActivity is read again because it can change before the UI thread runs
                // this.
                final Activity activity = appInstance.currentActivity;
                if (activity == null) {
                    logger.log(buildTag + "currentActivity == null");
                    return ;
                }

                try {
                    if (message == null) {
                        // A null message cancels the last toast instead of showing one.
                        if (toast != null) {
                            toast.cancel();
                            toast = null;
                        }
                    } else {

                        // The new toast is kept in toast so that a later null call can cancel it.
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
     * Returns true only when the consent dialog was shown. With no current activity it returns
     * false without checking location.
     */
    public boolean promptForLocationPermission(Resources resources) {

        boolean banner_alert_status = false;

        final String subTag =
            String.format(appInstance.locale, "%s.PromptForTrackingPermission: ", "Lev_ThisApplication");

        final b.b.c.h currentHostActivity = appInstance.currentActivity;

        if (currentHostActivity == null) {
            return false;
        }

        if (appInstance.isLocationUnavailable()) {

            logger.log(subTag + "Prompt for location consent because location consent is denied.");

            String titleTxt = resources.getString(R.string.group_menu_location_consent_title);

            String messageTxt = resources.getString(R.string.yesno_permission_required_for_location);

            String yes_text = resources.getString(R.string.btn_grant);

            String no_text = resources.getString(R.string.btn_cancel);

            // Only the grant button has an action, and it runs locationPermissionTask.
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


    public void runInBackground(SendSmsTask task) {
        // Each call starts a new, separate thread.
        new Thread(task).start();
    }

    public String formatDistance(Resources resources, Double kilometers) {

        // The value is passed in kilometers.
        if (kilometers == null) {
            return "";
        }

        // The flags are tested in this order and the first true one wins. If none is set, the
        // result is an empty string. The int casts truncate toward zero: 0.9995 km gives "999 m"
        // and 1.9 km gives "1 km".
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
            // Below one mile (about 1.609 km) the miles are turned back into metres, so the result
            // is close to kilometers*1000 but truncated. At or above one mile it shows whole
            // miles.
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
            // Example: 0.5 km is 0.3107 mi, which gives 1640 ft.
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
            // Example: 0.5 km is 0.3107 mi, which gives 546 yd.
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
     * The format must take an integer and then a string, as in "%d %s". Example: 100 m gives 328
     * ft or 109 yd. If no unit flag is set, the result is an empty string.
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

    public int getShortSideDp() {

        int widthDp;
        int heightDp;

        float dpOverPx;

        // Landscape is decided from the stored orientationMode string, not from the measured
        // display.
        if (appInstance.isLandscapeMode()) {
            widthDp = appInstance.displayMetrics.widthPixels;
            heightDp = appInstance.displayMetrics.heightPixels;
            dpOverPx = widthDp < heightDp? widthDp : heightDp;
        } else {
            widthDp = appInstance.displayMetrics.widthPixels;
            heightDp = appInstance.displayMetrics.heightPixels;
            dpOverPx = widthDp > heightDp? widthDp : heightDp;
        }

        // Divides the chosen pixel side by scaledDensity, which includes the user's font scale.
        // For example, 1080 px at a scaledDensity of 2.625 gives 411.
        return (int)(dpOverPx / appInstance.displayMetrics.scaledDensity);
    }

}
