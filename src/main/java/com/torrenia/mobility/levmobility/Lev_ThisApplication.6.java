package com.torrenia.mobility.levmobility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.widget.RemoteViews;

import app.log.ActionLog;
import app.core.shared.handlers.AppContextHolder;
import app.core.shared.handlers.AppSettings;
import app.core.shared.handlers.DataTables;
import app.ui.handlers.PrivacyGroupsRunnable;
import b.h.c.j;
import b.h.c.k;
import b.h.c.l;
import com.torrenia.mobility.trustedlocationaid.R;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * This holds application-wide state, writes story events for the user's groups, and posts one
 * notification per group.
 */
public class Lev_ThisApplication extends ActionLog {

    public Lev_ThisApplication appInstance;

    public String activityAction;
    public String ackGroupAction;

    public ArrayList<DataTables.GroupRegisterTable.GroupRecord> activeGroups;

    public boolean busy = false;
    public boolean draftObjectAvailable;
    public boolean batteryOptimised;
    public boolean isPaused;
    public int stateCode;
    public int invalidDistanceCode;
    public boolean notifyEnabled;
    public boolean alertsEnabled;
    public boolean airplaneAware;

    public NotificationManager notificationManager;

    public int errorCount;
    public int retryCount;
    public AppSettings iconSet;
    public long clientTaskTemplateLastDeleteMs;

    /**
     * One event of type 151 is written for each active group whose motion flag passes the check,
     * and the same time is saved as today's first motion.
     */
    public void insertFirstMotionTodayStoryEvents (
            Long eventTimestampMs
    ) {
        String strT = String.format(appInstance.locale ,"%s.InsertFirstMotionTodayStoryEvents: ","Lev_ThisApplication" );
        dateTime.log( strT );
        // A null list means the groups could not be read, so neither events nor the timestamp are
        // written.
        ArrayList<DataTables.GroupRegisterTable.GroupRecord> MyActiveGroupRegisterPrivacyGroups = appInstance.getMyActiveGroupRegisterPrivacyGroups( strT, true );
        if (MyActiveGroupRegisterPrivacyGroups == null ) {
            dateTime.log( strT + "MyServiceGroupRegister == null, getMyActiveGroupRegisterPrivacyGroups FAILED" );
            return;
        }

        for (int kk = 0, ccKK = MyActiveGroupRegisterPrivacyGroups.size(); kk < ccKK; kk++ ) {
            try {
                DataTables.GroupRegisterTable.GroupRecord grc = MyActiveGroupRegisterPrivacyGroups.get( kk );
                if (grc == null) {
                    dateTime.log( strT + "continue: grc == null" );
                    continue;
                }
                if (grc.privacyFlags == null) {
                    dateTime.log( strT + "continue: grc.MyPrivacyConsentFlags == null" );
                    continue;
                }
                // 128: motion consent flag
                if (IsClearAny( grc.privacyFlags.intValue(), 128 )) {
                    dateTime.log( strT + "continue: IsClearAny(grc.MyPrivacyConsentFlags.intValue(), LTA.MyPrivacyConsentFlagsMotion)" );
                    continue;
                }

                dateTime.log( String.format(appInstance.locale ,"%s [%d] get NewStoryEvent for group = %d %s",strT,kk,grc.groupId,grc.groupName) );
                DataTables.EventRepository.StoryEvent storyEvent = newStoryEvent( grc.groupId );
                if (storyEvent == null) {
                    dateTime.log( strT + "NewStoryEvent == null" );
                    dateTime.log( String.format(appInstance.locale,"%s [%d] bad group = %d %s",strT,kk,grc.groupId,grc.groupName) );
                    continue;
                }

                storyEvent.eventType = 151L;
                storyEvent.description = formatReformedStoryEvent( storyEvent );
                storyEvent.eventTimeMs = eventTimestampMs;
                appInstance.consentHelper.eventRepository.insert( storyEvent, true );

            } catch (Exception ex) {
                // Any exception stops the loop, so groups after the failing one get no event. Null
                // records and groups without the flag are only skipped.
                appInstance.logException( strT, ex, null );break;
            } //TRY-CATCH
        }

        // The timestamp is stored even when no group received an event, or the loop stopped early.
        // It is not stored when the group list could not be read.
        try {
            appInstance.dayState.todayEvents.firstMotionTodayMs = eventTimestampMs;
            dateTime.log( String.format(appInstance.locale,"%s set Event_FirstMotionToday_ms = %d %s UTC",strT,eventTimestampMs, dateTime.formatIsoUtcMillis( eventTimestampMs )) );
            SharedPreferences.Editor LTAPrefs = appInstance.prefs.edit();
            LTAPrefs.putLong( "Event_FirstMotionToday_ms",appInstance.dayState.todayEvents.firstMotionTodayMs );
            // commit writes synchronously, so the value is on disk before this method returns.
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

        // The labels are copied up to and including lastIndex, so lastIndex must be at most 13 and
        // labels must hold at least lastIndex + 1 slots. Otherwise the copy throws
        // ArrayIndexOutOfBoundsException partway through, leaving the earlier labels already
        // overwritten.
        for ( int j=0; j<=motionIntervalsObject.lastIndex; j++ ) {
            motionIntervalsObject.labels[j] = mr[j];
        }


    }

    /**
     * Writes a single place entry or exit event for the record's group. An exit also gets details
     * about the group's most recent entered place.
     */
    public void insertGroupPlaceInOutStoryEvent (
            DataTables.GroupPlaces.PlaceRecord pr
    ) {
        String strT = String.format(appInstance.locale ,"%s.InsertGroupPlaceInOutStoryEvent: ","Lev_ThisApplication");
        dateTime.log( strT );

        DataTables.EventRepository.StoryEvent storyEvent;
        long nEventType;
        Long nEventTimeMs;
        String strStoryDetails;
        String strPreFill = "";
        Cursor eventCursor;
        String myQuery;
        DataTables.GroupPlaces.PlaceRecord pr2;

        try {
            strStoryDetails = null;

            // Only two kinds produce an event. Kind 0 uses type 115 stamped with the out time,
            // kind 1 uses type 114 stamped with the in time, and any other kind returns without
            // inserting anything.
            if (pr.eventKind == 0) {
                nEventType = 115;
                nEventTimeMs = pr.outTimestampMs;
                // A failure while collecting the details still inserts the event, without details
                try {
                    myQuery = String.format(appInstance.locale ,"(RegGroupID = %d)",pr.regGroupId)
                            +" AND (PlaceDisabled = 0) AND (InStatus = 1) AND (InTimestamp_ms IS NOT NULL)";
                    // The "InTimestamp_ms DESC" order with limit "1" returns only the most recent
                    // enabled place of the same group that has a recorded in-time.
                    eventCursor = appInstance.consentHelper.placesTable.query( myQuery,"InTimestamp_ms DESC","1" );
                    eventCursor.moveToFirst();

                    // moveToFirst gives no row on an empty result, so the count check is what
                    // keeps readPlace off an empty cursor.
                    if (eventCursor.getCount() > 0) {
                        pr2 = appInstance.consentHelper.placesTable.readPlace( eventCursor );
                        if (pr2 != null) {
                            // The details are nine newline-terminated lines in a fixed order. A
                            // null field becomes an empty line, so every later value keeps its
                            // position.
                            StringBuilder strB = new StringBuilder();
                            strB.append( dateTime.formatIsoUtcMillis( pr2.inTimestampMs ) );
                            strB.append("\n");
                            strB.append( String.format(appInstance.locale,"%d",pr2.placeId) );
                            strB.append("\n");
                            strB.append( pr2.placeName==null?strPreFill:pr2.placeName );
                            strB.append("\n");
                            strB.append( pr2.placeLabel==null?strPreFill:pr2.placeLabel );
                            strB.append("\n");
                            strB.append( pr2.placeType==null?strPreFill:pr2.placeType );
                            strB.append("\n");
                            // The coordinates use seven decimals, formatted with
                            // appInstance.locale, so the decimal separator follows that locale.
                            // For example, 51.5 becomes "51.5000000".
                            strB.append( pr2.latitude == null ? strPreFill : String.format(appInstance.locale,"%.7f",pr2.latitude) );
                            strB.append("\n");
                            strB.append( pr2.longitude == null ? strPreFill : String.format(appInstance.locale,"%.7f",pr2.longitude) );
                            strB.append("\n");
                            // The radii are written as whole numbers, so any fraction is dropped
                            // by intValue.
                            strB.append( pr2.innerRadius == null ? strPreFill : String.format(appInstance.locale,"%d",pr2.innerRadius.intValue()) );
                            strB.append("\n");
                            strB.append( pr2.outerRadius == null ? strPreFill : String.format(appInstance.locale,"%d",pr2.outerRadius.intValue()) );
                            strB.append("\n");
                            strStoryDetails = strB.toString();
                        }
                    }
                } catch (Exception ex) {
                    appInstance.logException( strT, ex, null );
                } //TRY-CATCH
            } else if (pr.eventKind == 1) {
                nEventType = 114;
                nEventTimeMs = pr.inTimestampMs;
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
                dateTime.log( strT + "NewStoryEvent == null" );
                return;
            }
            storyEvent.eventType = nEventType ;
            storyEvent.placeId = pr.placeId ;
            storyEvent.placeName = pr.placeName ;
            storyEvent.displayText = pr.displayText ;
            storyEvent.extraText = pr.extraText ;
            storyEvent.description = formatReformedStoryEvent( storyEvent );
            storyEvent.eventTimeMs = nEventTimeMs;
            storyEvent.details = strStoryDetails ;
            appInstance.consentHelper.eventRepository.insert( storyEvent,true );
        } catch (Exception ex) {
            appInstance.logException( strT, ex, null );
        } //TRY-CATCH
    }

    /**
     * Old events are pruned and the sync notification posted before the group notifications are
     * refreshed on a background thread.
     */
    public void refreshNotifications (
            String strParentMethodName
    ) {
        String strT = String.format(appInstance.locale ,"%s.setNotification(%s): ","Lev_ThisApplication",strParentMethodName);
        dateTime.log( strT );
        long nNowUtcMillis = dateTime.nowUtcMillis();


        // Drop story events older than two days
        appInstance.consentHelper.eventRepository.deleteOlderThan( null,null,dateTime.nowUtcMillis(),nNowUtcMillis-172800000L );

        postSyncNotification( strT,false );

        strT = String.format(appInstance.locale ,"%s.GetMyStoryNotifications(%s): ","Lev_ThisApplication",strT);
        dateTime.log( strT );
        // The group notifications are built on a separate thread, so this method returns before
        // they are posted.
        Thread tServiceGroupsRunnable = new Thread(
                new PrivacyGroupsRunnable( this,strT )
        );
        tServiceGroupsRunnable.start();
    }

    /**
     * Writes one SOS event for each active group whose SOS flag passes the check. A failure stops
     * the remaining groups.
     */
    public void insertSOSStoryEvents (
            Long eventTimeMs,
            int nEventType
    ) {
        String strT = String.format(appInstance.locale ,"%s.InsertSOSStoryEvents: ","Lev_ThisApplication");
        dateTime.log( strT );
        DataTables.EventRepository.StoryEvent storyEvent;
        ArrayList<DataTables.GroupRegisterTable.GroupRecord> MyActiveGroupRegisterPrivacyGroups = appInstance.getMyActiveGroupRegisterPrivacyGroups( strT, true );
        if (MyActiveGroupRegisterPrivacyGroups == null) {
            dateTime.log( strT + "MyServiceGroupRegister == null, getMyActiveGroupRegisterPrivacyGroups FAILED" );
            return;
        }

        for (int kk = 0, ccKK = MyActiveGroupRegisterPrivacyGroups.size(); kk < ccKK; kk++ ) {
            try {
                DataTables.GroupRegisterTable.GroupRecord grc = MyActiveGroupRegisterPrivacyGroups.get( kk );
                if (grc == null) {
                    dateTime.log( strT + "continue: grc == null" );
                    continue;
                }
                if (grc.privacyFlags == null) {
                    dateTime.log( strT + "continue: grc.MyPrivacyConsentFlags == null" );
                    continue;
                }
                // 1024: SOS consent flag
                if (IsClearAny( grc.privacyFlags.intValue(), 1024 )) {
                    dateTime.log( strT + "continue: IsClearAny(grc.MyPrivacyConsentFlags.intValue(), LTA.MyPrivacyConsentFlagsSOS)" );
                    continue;
                }

                storyEvent = newStoryEvent( grc.groupId );
                if (storyEvent == null) {
                    dateTime.log( strT + "NewStoryEvent == null" );
                    continue;
                }
                storyEvent.eventType = (long) nEventType;
                // Only type 116 is labelled "SOS ON". Every other type passed in gets "SOS OFF".
                if (nEventType == 116) {
                    storyEvent.description = String.format(appInstance.locale,"SOS ON - %s",storyEvent.subjectName);
                } else {
                    storyEvent.description = String.format(appInstance.locale,"SOS OFF - %s",storyEvent.subjectName);
                }
                storyEvent.eventTimeMs = eventTimeMs;
                appInstance.consentHelper.eventRepository.insert( storyEvent, true );

            } catch (Exception ex) {
                appInstance.logException( strT, ex, null );break;
            } //TRY-CATCH
        } //for-loop
    }

    /**
     * Posts or replaces the alert notification for one group, opening LevActivity_Start on tap.
     */
    public void setNotificationAllAlertsForGroup(DataTables.GroupRegisterTable.GroupRecord grGroup, RemoteViews customContentView) {

        // Notification.Builder with a channel ID needs API 26 or later. Older devices take the
        // second branch below, which reaches the same result through a different builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String strT = "Lev_ThisApplication".concat( ".setNotificationAllAlertsForGroupOreo: " );
            dateTime.log( strT );

            Resources resources = AppContextHolder.appContext.getResources();

            try {

                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                String strMsg;
                // With alerts, the text is the count, then the singular or plural phrase, then the
                // last-alert time. "+" is added when alertCountTotal is above alertCount: 3 shown
                // of 5 total gives "3+ new alerts, ...".
                if (grGroup.alertCount > 0) {
                    strMsg
                            = String.format(
                            "%s %s, %s %s",
                            String.format( "%d%s",grGroup.alertCount,(grGroup.alertCountTotal>grGroup.alertCount ? "+" : "") ),
                            (grGroup.alertCount ==1 ?
                                    resources.getString( R.string.notification_new_alert ) :
                                    resources.getString( R.string.notification_new_alerts )),
                            resources.getString( R.string.notification_last_alert ),
                            dateTime.formatRecentAt( new Timestamp( grGroup.lastAlertMs ),"???","HH:mm","MMM dd" )
                    )
                    ;
                } else {
                    // A count of zero or below shows the fixed no-new-alerts text, without a time.
                    strMsg = String.format( "%s",resources.getString( R.string.notification_no_new_alerts ) );
                }

                Intent resultIntent = new Intent( this, LevActivity_Start.class );
                resultIntent.setAction( activityAction );
                resultIntent.putExtra("RegGroupID",grGroup.groupId );

                // The request code is the group ID, the same ID later passed to notify, so each
                // group keeps exactly one notification. FLAG_UPDATE_CURRENT swaps in the new
                // extras on re-post, so an open notification always carries the latest
                // MaxEventLogID. groupId must be non-null, and intValue keeps only its low 32
                // bits.
                PendingIntent pendingResultIntent = PendingIntent.getActivity(
                        this, grGroup.groupId.intValue(),
                        resultIntent, PendingIntent.FLAG_UPDATE_CURRENT
                );

                Intent swipeReceiverIntent = new Intent(this, Lev_ActionReceiver.class);
                swipeReceiverIntent.setAction( ackGroupAction );
                swipeReceiverIntent.putExtra("RegGroupID",grGroup.groupId );
                // MaxEventLogID records how far the alerts had reached when this notification was
                // posted, so the receiver gets that value rather than a later one.
                swipeReceiverIntent.putExtra("MaxEventLogID",grGroup.maxEventLogId );

                dateTime.log(
                        String.format(appInstance.locale ,"%s Setting swipePendingIntent group %d up to event %d",strT,grGroup.groupId,grGroup.maxEventLogId) );
                // This uses the same request code as the activity PendingIntent, but a broadcast
                // and an activity PendingIntent are matched separately, so the two do not replace
                // each other.
                PendingIntent swipePendingIntent = PendingIntent.getBroadcast(
                        this, grGroup.groupId.intValue(),
                        swipeReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);


                // The "normal" channel must already exist for the notification to be shown on API
                // 26 and later.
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
                        .setColor(iconSet.colorIdFor( grGroup.colorName ))
                        .setNumber( grGroup.alertCount )
                        .setContentIntent( pendingResultIntent )
                ;
                // In quiet mode no delete intent is attached, so swiping the notification away
                // sends nothing to Lev_ActionReceiver.
                if (!appInstance.notificationPolicy.isQuiet()) {
                    notificationBuilder.setDeleteIntent( swipePendingIntent );
                }
                // Auto-cancel removes the notification when it is tapped.
                notificationBuilder.setAutoCancel( true );

                Notification notification = notificationBuilder.build();
                notificationManager.notify( grGroup.groupId.intValue(), notification );
                dateTime.log(String.format(appInstance.locale ,"%s RegGroupID = %d",strT,grGroup.groupId));


            } catch (Exception ex) {
                appInstance.logException( strT, ex, null );
            } //TRY-CATCH
            // The return keeps the pre-Oreo branch below from posting a second notification.
            return;
        }
        String strT = "Lev_ThisApplication".concat( ".setNotificationAllAlertsForGroup: " );
        dateTime.log( strT );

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
                                    dateTime.formatRecentAt( new Timestamp( grGroup.lastAlertMs ),"???","HH:mm","MMM dd" )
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

            dateTime.log(
                    String.format(appInstance.locale ,"%s Setting swipePendingIntent group %d up to event %d",strT,grGroup.groupId,grGroup.maxEventLogId) );
            PendingIntent swipePendingIntent = PendingIntent.getBroadcast(
                    this, grGroup.groupId.intValue(),
                    swipeReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            j notificationBuilder = new j(this);
            notificationBuilder.t.icon = R.drawable.app_icon_alert_32;
            notificationBuilder.e( grGroup.groupName );
            notificationBuilder.d( strMsg );
            notificationBuilder.m = grGroup.groupName;
            notificationBuilder.h( "SubText" );
            notificationBuilder.g( 2,false );  // clear the ongoing-event flag
            notificationBuilder.h( String.format(
                                            "%s (%s)",
                                            grGroup.groupName,
                                            String.format( "%d%s",grGroup.alertCount,(grGroup.alertCountTotal>grGroup.alertCount ? "+" : "") )
                                    )
            );
            notificationBuilder.e( grGroup.groupName );
            notificationBuilder.d( strMsg );
            notificationBuilder.q = customContentView;
            l style = new k();
            if (notificationBuilder.k != style) {
                notificationBuilder.k = style;
                style.h( notificationBuilder );
            }
            notificationBuilder.p = iconSet.colorIdFor( grGroup.colorName );
            notificationBuilder.h = grGroup.alertCount;
            notificationBuilder.f = pendingResultIntent;
            if (!appInstance.notificationPolicy.isQuiet()) {
                notificationBuilder.t.deleteIntent = swipePendingIntent;
            }
            notificationBuilder.g( 16,true );  // set the auto-cancel flag

            Notification notification = notificationBuilder.a();
            notificationManager.notify( grGroup.groupId.intValue(), notification );
            dateTime.log(String.format(appInstance.locale ,"%s RegGroupID = %d",strT,grGroup.groupId));


        } catch (Exception ex) {
            appInstance.logException( strT, ex, null);
        } //TRY-CATCH
    }

}
