package com.torrenia.mobility.levmobility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import app.log.ActionLog;
import app.log.LogDatabase;
import app.ui.handlers.AppSettings;
import app.ui.handlers.BluetoothScanner;
import app.ui.handlers.CostOptionsDialog;
import app.ui.handlers.DateFormatter;
import app.ui.handlers.EditGroupDialog;
import app.ui.handlers.EditMemberDialog;
import app.ui.handlers.EditPlaceDialog;
import app.ui.handlers.EditTaskDialog;
import app.ui.handlers.JourneyDialog;
import app.ui.handlers.LocationConsentDialog;
import app.ui.handlers.LocationTracker;
import app.ui.handlers.NewMessageDialog;
import app.ui.handlers.RegisterDatabase;
import app.ui.handlers.SearchContactsDialog;
import app.ui.handlers.SearchPlaceDialog;
import app.ui.handlers.StoryEventMenuDialog;
import app.ui.handlers.TabPageNewGroup;
import app.ui.handlers.TaskDetailMenu;

import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Lev_ThisApplication extends ActionLog
{
    public static final Double appVersion = 4.7;

    public LocationTracker locationTracker;
    public BluetoothScanner bluetoothScanner;
    public LogDatabase.LocationLogTable.LocationLogRow primaryCache;
    public LogDatabase.LocationLogTable.LocationLogRow secondaryCache;
    public Lev_ThisApplication.LogAction primaryLogAction;
    public Lev_ThisApplication.LogAction secondaryLogAction;
    public PendingIntent notificationPendingIntent;
    public Locale locale;
    public NotificationManager notificationManager;
    public Notification notification;
    public int errorRedColor;
    public int errorRedDarkColor;
    public String notificationTitle;
    public int ageRedColor;
    public String notificationChannelId;
    public int ageOrangeColor;
    public int ageBlueColor;
    public int ageGreenColor;
    public int textDefaultColor;
    public int backgroundDefaultColor;
    public List<RegisterDatabase.EntryTable.EntryRecord> entryRecords;
    public int rightMargin;
    public int displayMode;
    public ArrayList<RegisterDatabase.GroupRegisterTable.GroupRecord> groupRecords;
    public ArrayList<RegisterDatabase.GroupRegisterTable.GroupRecord> activeGroupRecords;
    public Toast toast;
    public AppSettings iconSet;
    public Snackbar snackbar;
    public DateFormatter dateFormatter;
    public LevService_Monitor monitorService;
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
    public boolean isWaiting = false;
    public boolean autoStart = false;
    public boolean hasMarkedSuspectLocations = false;
    public boolean isExpanded = false;
    public boolean isCollapsed = false;
    public boolean firstClickMap = true;
    public boolean isHidden = false;
    public boolean locationTrackingPause = false;
    public boolean dataUpdateRequired = false;
    public long firstSeenTime;
    public boolean highlightGroup;
    public boolean highlightLastEvent;
    public boolean highlightCounts;
    public boolean editGroupFlagChild;
    public long lastFixTime;
    public String btAddress1;
    public int accuracyLevel;
    public Long editGroupRecordId;
    public Long editGroupParentGroupId;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner bluetoothLeScanner;
    public LogDatabase logDatabase;
    public RegisterDatabase registerDatabase;
    public long lastBeaconTime;
    public int mapDisplayMode;
    public int pageIndex;
    public long lastSensorTime;
    public int lastTermsOfService;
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
    public int retryCount;
    public boolean notOnline;
    public boolean checkForMockLocations;
    public boolean showMapsExternallyFlag;
    public boolean showLiveLocationButton;
    public boolean useImperialFlag;
    public boolean btScanning;
    public boolean isScanning;
    public boolean firstClickContacts;
    public boolean firstClickSensors;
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
    public boolean vibrateEnabled;
    public boolean networkAvailable;
    public boolean wifiConnected;
    public boolean dataLoaded;
    public boolean settingsLoaded;
    public boolean restartPending;
    public boolean exitRequested;
    public LevActivity_Start startActivity;
    public LevActivity_Main mainActivity;
    public LevActivityFrag_EditImage editImageFragment;
    public LevActivityFrag_Map mapFragment;
    public LevActivityFrag_Help helpFragment;
    public LevActivityFrag_Iab iabFragment;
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
    public Lev_ThisApplication appInstance;
    public long lastResumeTime;
    public long lastToastTime;
    public int notificationId;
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
    public void showGroupNotification(RegisterDatabase.GroupRegisterTable.GroupRecord regGroupRec, String bigText) {
        // Returns at once on API level 16 and above, so on those devices this method posts nothing
        // and logs nothing.
        if (Build.VERSION.SDK_INT >= 16) return;
        String appTag = Lev_ThisApplication.class.getSimpleName();
        String locTag = ".setNotificationAllAlertsForGroupBigText: ";
        String logTag = appTag + locTag;
        logger.debug(logTag);

        try {
            // Refetched on every call and stored in the shared field, replacing whatever manager
            // was there before.
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Intent notificationIntent = new Intent(this, LevActivity_Start.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            // Tapping the notification rebuilds the back stack from the parents declared for
            // LevActivity_Main, with LevActivity_Start on top.
            stackBuilder.addParentStack(LevActivity_Main.class);
            stackBuilder.addNextIntent(notificationIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one pending intent
            // and updates it in place rather than creating a new one per group.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);


            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.mNotification.icon = com.torrenia.mobility.trustedlocationaid.R.drawable.app_icon_alert_32;
            // The title, content text and subtext set here are placeholders; the builder keeps the
            // last value set, so the calls further down replace them.
            builder.setContentTitle(regGroupRec.groupName);
            builder.setContentText("ContentText");
            builder.m = regGroupRec.groupName;
            builder.setContentIntent(pendingIntent);
            builder.setSubText("SubText");
            builder.setOngoing(false);
            // Flattens the text to one line, e.g. "a\nb" becomes "a b". A null bigText throws
            // here; the catch logs it and no notification is posted.
            bigText = bigText.replace("\n", " ");

            // "+" marks that there are more alerts than new ones
            String numberLabel = "";
            if (regGroupRec.totalNumber > regGroupRec.numberNew) {
                numberLabel = "+";
            }
            // With numberNew 3 and totalNumber 5 the label is "3+"; with both at 3 it is just "3".
            String summaryLabel = String.format("%d%s", regGroupRec.numberNew, numberLabel);


            // Gives a subtext such as "Team (3+)".
            builder.setSubText(String.format("%s (%s)", regGroupRec.groupName, summaryLabel));
            builder.setContentTitle(regGroupRec.groupName);
            builder.setContentText(bigText);

            builder.setColor(iconSet.getColorIdFor(regGroupRec.groupColour).intValue());
            builder.setNumber(regGroupRec.numberNew);
            Notification n = builder.build();

            // The group id is the notification id, so posting again for the same group replaces
            // its earlier notification. intValue keeps only the low 32 bits of the id.
            notificationManager.notify(regGroupRec.registerGroupId.intValue(), n);

            String fmt = "%s RegGroupID = %d";
            logger.debug(String.format(appInstance.appLocale, fmt, logTag, regGroupRec.registerGroupId));
        } catch (Exception ex) {
            appInstance.LogCatError(logTag, ex, null);
        }
    }



    //-----------------------------------------------------------------
    // Basic and pending members may not view story events of a group;
    // returns false for them and on any error
    //-----------------------------------------------------------------
    public boolean isGroupActive(RegisterDatabase.GroupRegisterTable.GroupRecord regGroupRec) {
        String locTag = String.format(appInstance.appLocale, "%s.IsGroupActive: ", "Lev_ThisApplication");
        // A group counts as active unless one of the restriction flags below is set.
        boolean isActive = true;
        // Set from isActive only after the checks finish, so any exception, such as a null flag or
        // a null record, leaves the result false.
        boolean result = false;
        String fmt;

        try {
            // Any nonzero value counts as set. The members-only flag is checked first, so when
            // both flags are set only the basic-member message is logged.
            if (regGroupRec.membersOnlyRestrictionFlag.longValue() != 0L) {
                fmt = "%s Basic members not allowed to view story events for group %s";
                logger.debug(String.format(appInstance.appLocale, fmt, locTag, regGroupRec.groupName));
                isActive = false;
            } else if (regGroupRec.pendingRestrictionFlag.longValue() != 0L) {
                fmt = "%s Pending members not allowed to view story events for group %s";
                logger.debug(String.format(appInstance.appLocale, fmt, locTag, regGroupRec.groupName));
                isActive = false;
            }
            result = isActive;
        } catch (Exception ex) {
            appInstance.LogCatError(locTag, ex, null);
        }

        return result;
    }

}
