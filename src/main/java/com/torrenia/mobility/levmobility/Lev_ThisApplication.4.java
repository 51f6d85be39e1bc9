package com.torrenia.mobility.levmobility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.SmsManager;

import app.log.ActionLog;
import app.ui.handlers.ImageHelper;
import app.ui.handlers.LocalDatabase;
import app.ui.handlers.LocaleHelper;
import com.torrenia.mobility.trustedlocationaid.R;
import java.util.ArrayList;
import java.util.List;

public class Lev_ThisApplication extends ActionLog {

    public List<LocalDatabase.GroupPlacesTable.PlaceRow> groupList;

    /**
     * Sends one SMS with no sent or delivery intents, so success is never reported back. Failures
     * are only logged.
     */
    public class Runnable_Send_SMS  implements Runnable {

        public String dest;
        public String msg;

        @Override
        public void run() {
            String TAG = "Lev_ThisApplication" + ".Runnable_Send_SMS.run(): ";
            String logMsg = String.format(appInstance.Locale, "%s %s %s",TAG, dest, this.msg);
            dateTimeHelper.log(logMsg);

            try {
                SmsManager smsManager = SmsManager.getDefault();
                smsManager.sendTextMessage(dest, null, this.msg, null, null);
            }
            catch ( Exception e ) {
                appInstance.logError(TAG, e,null);
            }

        }

        public Runnable_Send_SMS(String dest, String msg) {
            this.dest = dest;
            this.msg = msg;
        }

    }


    /**
     * Names are indexed by status code 0 to 4.
     */
    public static final class SyncStatus {
        public static final String statusName [] = { "Unknown", "Offline", "Online", "Error", "InSync" };

        public static String getStatusName(int code)
        {
            // Codes outside 0 to 4 give "" instead of throwing.
            if ( code < 0 || code > 4 )
                return "";
            return statusName[code];
        }
    }


    public boolean isWaiting;
    public int errorCount;
    public int retryCount;


    public PendingIntent alarmIntent;

    public ArrayList<LocalDatabase.GroupRegisterTable.GroupRow> activeGroups;
    public ArrayList<LocalDatabase.GroupRegisterTable.GroupRow> myServiceGroups;
    public boolean activeGroupsPopulated;

    public String logTag;

    public ImageHelper iconSet;
    public int errorRedColor;
    public int invalidDistanceCode;
    public boolean alertsEnabled;
    public boolean airplaneAware;
    public boolean notifyEnabled;

    public boolean hasZeroGroups;


    public long lastUpdateTime;
    public int stateCode;

    public LocalDatabase consentHelper;

    public Lev_ThisApplication appInstance;


    /**
     * Maps an event type code to a drawable id. It returns 0 for a null type, an unlisted code or
     * any exception.
     */
    public final int getEventDrawableId(LocalDatabase.StoryEventTable.StoryEventRow r)
    {
        int result = 0;
        String TAG = String.format(appInstance.Locale, "%s.getEventTextDrawableID: ", "Lev_ThisApplication" );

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
                    // When percent is missing, it is parsed from the event text and stored on the
                    // row, so later calls reuse it.
                    if ( r.percent  == null )
                        r.percent = (long)parsePercentFromBatEventText(r.reformedText);
                    // The mapped color is used as an index into taskIconNames, so mapColor must
                    // stay within that array.
                    return  iconSet.taskIconNames[mapper.mapColor(r.percent.intValue())];
                }

                case 119: {
                    ActionLog.DeviceInfo.EventColorMapper mapper = appInstance.deviceInfo.new EventColorMapper();
                    if ( r.percent  == null )
                        r.percent = (long)parsePercentFromBatEventText(r.reformedText);
                    return iconSet.taskIconNames[mapper.mapColorAlt(r.percent.intValue())];
                }

                case 120:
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

                case 133:
                case 135:
                    return R.drawable.member_accepted_32;

                case 134:
                    // A null percent selects the contact icon instead of the member icon.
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

    public ArrayList<LocalDatabase.GroupRegisterTable.GroupRow> getMyActiveGroupRegisterPrivacyGroups( String caller, boolean getServiceGroups )
    {
        // Locked on this, so concurrent callers never rebuild the cached lists at the same time.
        // All callers get the same list instances until the next rebuild.
        synchronized ( this ) {
            String TAG = String.format(appInstance.Locale, "(%s).%s.getMyActiveGroupRegisterPrivacyGroups: ", caller, "Lev_ThisApplication");

            try {

                // A rebuild happens when either cached list is null or the populated flag is
                // cleared.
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

                    LocalDatabase.GroupRegisterTable groupRegister = this.appInstance.consentHelper.groupRegister;

                    if (groupRegister == null)
                        this.dateTimeHelper.log(TAG + "L2GroupRegister == null");

                    else {

                        LocalDatabase.GroupRegisterTable.GroupRow grc = null;

                        this.dateTimeHelper.log(
                                String.format(this.appInstance.Locale, "%s Select: where = %s", TAG," (AmIPending = 0)" )
                        );

                        // Only rows with AmIPending = 0 are read, in ascending RegGroupID order.
                        Cursor rsGroupRegister = groupRegister.query(" (AmIPending = 0)", "RegGroupID" + " " + "ASC", null );

                        // get result set ad move to first rec
                        rsGroupRegister.moveToFirst();
                        int nCols = rsGroupRegister.getColumnCount();
                        int nGroups = rsGroupRegister.getCount();

                        this.dateTimeHelper.log(String.format(this.appInstance.Locale, "%s GroupRegister: ncols=%d, nrows=%d", TAG, nCols, nGroups));

                        if (nGroups <= 0)
                            this.appInstance.hasZeroGroups = true;

                        else {

                            this.appInstance.hasZeroGroups = false;
                            this.appInstance.prefs.edit().putBoolean("HasZeroGroups", this.appInstance.hasZeroGroups).commit();

                            if ( rsGroupRegister.moveToFirst()) {

                                try {

                                    String gIds = "";
                                    String gNames = "";

                                    if ( rsGroupRegister.moveToFirst()) {

                                        // The loop stops at nGroups rows or when the cursor runs
                                        // out, whichever comes first.
                                        for ( int ireg = 0; ireg < nGroups; ++ireg ) {

                                            grc = groupRegister.readRow(rsGroupRegister);
                                            this.dateTimeHelper.log(String.format(this.appInstance.Locale, "%s L2GroupRegister: %d %s admin %d", TAG, grc.groupId, grc.groupName, grc.adminFlag));

                                            // Every row read goes into the service list; only rows
                                            // passing isGroupActive also go into the active list.
                                            if (isGroupActive(grc)) {

                                                // When a member id is found for the group, it
                                                // replaces repoId on the cached row.
                                                Long memberId = appInstance.consentHelper.storyEvents.findMemberId( grc.groupId);
                                                if ( memberId != null )
                                                    grc.repoId = memberId;
                                                newMyActiveGroupRegister.add(grc);
                                                this.dateTimeHelper.log(String.format(this.appInstance.Locale, "%s newMyActiveGroupRegister.add: %d %s admin %d", TAG, grc.groupId, grc.groupName, grc.adminFlag));
                                                if (gNames.length() > 0)
                                                    gNames += ", ";
                                                gNames += grc.groupName;

                                                if (gIds.length() > 0)
                                                    gIds += ", ";
                                                gIds += grc.groupId;
                                            }

                                            newMyServiceGroupRegister.add(grc);
                                            this.dateTimeHelper.log(String.format(this.appInstance.Locale, "%s newMyServiceGroupRegister.add: %d %s admin %d", TAG, grc.groupId, grc.groupName, grc.adminFlag));

                                            if (!rsGroupRegister.moveToNext() )
                                                break;
                                        }

                                        // logTag receives the active group names joined with ", ".
                                        // saveGroupIds receives the ids in the same form, e.g. "3,
                                        // 7".
                                        logTag = String.format("%s", gNames);
                                        this.appInstance.saveGroupIds(gIds);
                                    }
                                }
                                catch (Exception ex) {
                                    // If a row fails to read, the rows read before it are kept and
                                    // the lists are still marked populated.
                                    this.appInstance.logError(TAG, ex,null);
                                }
                            }

                        }

                    }

                    // save the repopulated control groups
                    this.activeGroups = newMyActiveGroupRegister;
                    myServiceGroups = newMyServiceGroupRegister;

                    // The privacy groups are rebuilt from the service list, so pending rows never
                    // appear in them.
                    this.getMyLocationPrivacyGroups(TAG, newMyServiceGroupRegister);

                    // flag control groups now populated
                    this.activeGroupsPopulated = true;
                }
            }
            catch ( Exception e ) {
                // An exception before this point leaves the populated flag false, so the next call
                // tries again.
                this.appInstance.logError(TAG, e,null);
            }

            return( getServiceGroups ? this.myServiceGroups : this.activeGroups );
        }
    }


    public void getMyActivePlaces2()
    {
        String TAG = String.format(appInstance.Locale, "%s.getMyActivePlaces: ", "Lev_ThisApplication" );

        try {

            this.dateTimeHelper.log(TAG + "Start");
            LocalDatabase.GroupPlacesTable groupPlaces = this.appInstance.consentHelper.groupPlaces;

            if (groupPlaces == null) {

                this.dateTimeHelper.log(TAG + "GroupPlaces == null");

            } else {

                // groupList is replaced before the query, so a failed query leaves it empty rather
                // than stale.
                this.groupList = new ArrayList();

                LocalDatabase.GroupPlacesTable.PlaceRow grc = null;

                this.dateTimeHelper.log(
                        String.format(this.appInstance.Locale, "%s Select: where = %s", TAG," (PlaceDisabled = 0)" )
                );

                Cursor rsGroupPlaces = groupPlaces.query(" (PlaceDisabled = 0)", null,  null );

                // get result set ad move to first rec
                rsGroupPlaces.moveToFirst();
                int nCols = rsGroupPlaces.getColumnCount();
                int nGroups = rsGroupPlaces.getCount();

                this.dateTimeHelper.log(String.format(this.appInstance.Locale, "%s rsGroupPlaces: ncols=%d, nrows=%d", TAG, nCols, nGroups));

                // With no enabled places, isWaiting is set only when the local places version has
                // never been set, or when both the version and the stamp match the event queue.
                // Otherwise isWaiting keeps its previous value.
                if ( nGroups <= 0 ) {

                    // no places version synced yet
                    if ( this.appInstance.eventQueue.localPlacesVersion <= 0l ) {
                        this.isWaiting = true;

                        this.dateTimeHelper.log(
                                String.format(
                                        this.appInstance.Locale, "%s Local places in sync, just none are defined", TAG
                                )
                        );
                    }

                    else {

                        long version  = groupPlaces.latestVersion(null);
                        long stamp = groupPlaces.latestStamp();

                        if (version == this.appInstance.eventQueue.localPlacesVersion &&
                            stamp == this.appInstance.eventQueue.localPlacesStamp)

                        {
                            this.isWaiting = true;

                            this.dateTimeHelper.log(String.format(this.appInstance.Locale, "%s Local places in sync, just none are enabled", TAG));
                        }

                        else {
                            this.dateTimeHelper.log(String.format(this.appInstance.Locale, "%s Local places not in sync", TAG));
                        }
                    }
                }

                else {

                    if (rsGroupPlaces.moveToFirst()) {

                        try {

                            if (rsGroupPlaces.moveToFirst()) {

                                // The loop stops at nGroups rows or when the cursor runs out,
                                // whichever comes first.
                                for ( int ireg = 0; ireg < nGroups; ++ireg ) {

                                    grc = groupPlaces.readRow( rsGroupPlaces );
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
            }
        }
        catch ( Exception e ) {
            this.appInstance.logError(TAG, e,null);
        }

    }


    public void getMyLocationPrivacyGroups( String caller, ArrayList<LocalDatabase.GroupRegisterTable.GroupRow> groups )
    {
        String TAG = String.format(appInstance.Locale, "%s.getMyLocationPrivacyGroups:(%s) ", "Lev_ThisApplication", caller );
        this.dateTimeHelper.log(TAG);

        int nGroups = groups.size();
        this.dateTimeHelper.log(String.format(appInstance.Locale, "%s MyServiceGroupRegister: nGroups=%d", TAG, nGroups));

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

                    // Groups with no consent flags count as shared.
                    if ( grc.myPrivacyConsentFlags == null ) {
                        this.dateTimeHelper.log(TAG + "grc.MyPrivacyConsentFlags == null");
                        privacyFlag = 1;
                    }
                    else {
                        int flags = grc.myPrivacyConsentFlags.intValue();
                        if ( isFlagSet(flags, 4) )
                            privacyFlag = 0;
                        else
                            privacyFlag = 1;
                    }

                    // When privacy is overridden, every group goes to the shared section whatever
                    // its flags.
                    if ( !privacyOverridden && privacyFlag == 0 ) {
                        privateIds.append("\n");
                        privateIds.append(String.format(appInstance.Locale, "%d", grc.groupId));
                    }
                    else {
                        sharedIds.append("\n");
                        sharedIds.append(String.format(appInstance.Locale, "%d", grc.groupId));
                    }
                }
            }

            // "0" heads the private group ids, "1" the shared ones
            if ( privateIds.length() > 0 ) {
                groupsText.append("0");
                groupsText.append(privateIds);
            }

            if ( sharedIds.length() > 0 ) {
                if ( privateIds.length() > 0 )
                    groupsText.append("\n");
                groupsText.append("1");
                groupsText.append(sharedIds);
            }

            appInstance.savePrivacyGroups(groupsText.toString());

            String msg = String.format(appInstance.Locale, "%s PrivacyGroups= %s", TAG, privacyGroups.replace("\r", " ").replace("\n", " "));
            this.dateTimeHelper.log(msg);
        }
        catch ( Exception e ) {
            appInstance.logError(TAG, e, null);
        }
    }


    public final int parsePercentFromBatEventText(String batEventText )
    {
        // Returns 0 for null, blank, text without a trailing '%', or text that fails to parse.
        int p = 0;

        String TAG = String.format(appInstance.Locale, "%s.getPercentFromBatEventText: ", "Lev_ThisApplication" );

        if ( batEventText == null )
            return 0;

        String str = batEventText.trim();

        if ( str.length() == 0 )
            return 0;

        if ( str.endsWith("%")) {

            try {
                int len = str.length();
                // Takes the three characters just before the trailing '%', so "Level 85%" yields "
                // 85" and "100%" yields "100". With fewer than four characters, as in "5%",
                // substring throws; the error is logged and 0 is returned.
                str = str.substring(len - 4, len - 1);
                // The letters 'y' and 'g' and surrounding spaces are stripped so that a short
                // number such as "y 5" still parses as 5.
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

    public final String getReformedStoryEventTextTask( LocalDatabase.StoryEventTable.StoryEventRow r )
    {
        String TAG = String.format(appInstance.Locale, "%s.getReformedStoryEventTextTask: ", "Lev_ThisApplication" );
        Resources res = LocaleHelper.appContext.getResources();
        LocaleHelper.logLocale(TAG);

        try {
            // A null eventType throws here and leads to the "" return below.
            switch (r.eventType.intValue()) {
                // Task events get a localized status line appended below their text; other types
                // return the text unchanged.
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
        // The application's base context is the one LocaleHelper returns, so resources resolve
        // through it.
        super.attachBaseContext(LocaleHelper.onAttach(context, "Lev_ThisApplication" + ".onAttach: "));
    }

    public void gotoAppSettings( b.b.c.h activity )
    {
        String TAG = String.format("%s.gotoAppSettings: ", "Lev_ThisApplication" );
        appInstance.logAction(TAG, "action gotoAppSettings", ActionLog.Source_App_Default);

        try {
            Intent settingsIntent = new Intent();
            settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI points the settings screen at this app's own details page.
            settingsIntent.setData(Uri.fromParts("package",appInstance.appPackageName, null));
            appInstance.startActivity.startActivity(settingsIntent);
            activity.startActivity(settingsIntent);
        }
        catch ( Exception e ) {
            this.appInstance.logError(TAG, e,null);
        }

    }

    public void gotoAppSettingsIgnoreBatteryOptimisation( b.b.c.h activity )
    {
        String TAG = String.format("%s.gotoAppSettingsIgnoreBatteryOptimisation: ", "Lev_ThisApplication" );
        appInstance.logAction(TAG, "action gotoAppSettingsIgnoreBatteryOptimisation", ActionLog.Source_App_Default);

        try {
            Intent settingsIntent = new Intent();
            // Opens the system list of battery optimisation exemptions. If no activity handles the
            // intent, the error is logged.
            settingsIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            activity.startActivity(settingsIntent);
        }
        catch ( Exception e ) {
            this.appInstance.logError(TAG, e,null);
        }

    }

    public void killAlarm()
    {
        String TAG = "Lev_ThisApplication" + ".killAlarm: ";

        try {

            this.dateTimeHelper.log(TAG );

            // Get the AlarmManager service
            AlarmManager alarmMgr = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);

            // Cancels only when an alarm intent has been stored. The field is not cleared
            // afterwards.
            if ( alarmMgr != null && this.alarmIntent != null ) {
                alarmMgr.cancel(this.alarmIntent);
            }
        }
        catch ( Exception e ) {
            this.appInstance.logError(TAG, e, null);
        }
    }


    public Long adjustToLocalDay(Long utc)
    {

        // A null input gives null; any other value gives a non-null result.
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

        // The result keeps the time of day of utc but moves it onto today's date. For example, the
        // day start comes from formatting to yyyy-MM-dd and parsing back, so a utc at 01:00 on any
        // day gives today at 01:00.
        long r = utc - thenEpoch + nowEpoch;

        // This shift keeps the result within half a day of now. At 23:00, today's 01:00 lies 22
        // hours back, so a day is added and the result is 01:00 tomorrow. Today's 23:30 seen at
        // 00:30 lies 23 hours ahead, so a day is subtracted.
        if ( r < utcNow - 43200000L )
            r +=  86400000L;

        else if ( r > late ) {
            r -= 86400000L;
        }

        return r;
    }

}
