/*
 * Runs as an Android foreground service that drives a periodic heartbeat: when heartbeatStart is
 * called it checks the stored start/stop state, schedules the next alarm and, if no heartbeat is
 * in progress, takes a 55 s wake lock and starts heartbeatRunnable on a new thread. That thread
 * runs daily housekeeping, starts a system log sync thread, location tracking and an optional
 * Bluetooth scan, samples the accelerometer and sends the heartbeat through storyDb. It then
 * starts a story sync thread that reloads groups and places and syncs task templates, tasks and
 * story events. heartbeatStop ends each run by waiting for the other wake locks, releasing its own
 * and clearing the started flag; state is shared through the application object and public fields
 * read by several threads, and only the story sync wake lock is guarded by a lock object.
 */
package com.torrenia.mobility.levmobility;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.log.ActionLog;
import app.log.DateTimeHelper;
import app.log.LogDatabase;
import app.data.table.DataTable;
import app.ui.handlers.BluetoothScanner;
import app.ui.handlers.DbOperations;
import app.ui.handlers.LocalDatabase;
import app.ui.handlers.LocationTracker;

import com.torrenia.mobility.trustedlocationaid.R;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class LevService_Monitor extends Service {

    public final static int INIT_ZERO = 0;

    public DateTimeHelper logger;
    public Lev_ThisApplication app;

    public AccelerometerListener accelerometerListener;
    public Lev_ActionReceiver actionReceiver;
    public IntentFilter actionFilter;

    public Looper handlerLooper;

    /**
     * Each background path uses its own DbOperations, created on first use and kept for the life
     * of the service: storyDb serves the heartbeat thread and checkStartStop, syncSystemLogDb the
     * system log thread, and refreshDb the story sync thread.
     */
    public DbOperations storyDb = null;
    public DbOperations syncSystemLogDb = null;
    public DbOperations refreshDb = null;

    /**
     * heartbeatStop treats a non-null locatorWakeLock or bluetoothScannerWakeLock as work still in
     * progress. It waits for them to clear, and if they are still set afterwards it stops the
     * matching component and nulls the field.
     */
    public PowerManager.WakeLock heartbeatWakeLock;
    public PowerManager.WakeLock locatorWakeLock;
    public PowerManager.WakeLock bluetoothScannerWakeLock;

    /**
     * heartbeatStarted is set only in heartbeatStart and cleared only in heartbeatStop. While it
     * is set, a second heartbeatStart logs "Heartbeat already started" instead of starting another
     * thread. heartbeatStartUptime holds the uptime clock at that start.
     */
    public Thread heartbeatThread;
    public long heartbeatStartUptime;
    public boolean heartbeatStarted = false;

    /**
     * The heartbeat thread creates this lock just before it starts the sync thread.
     * syncStoryThreadRun and heartbeatStop both check, release and null it inside
     * syncStoryWakeLockGuard, so whichever of them gets there first releases it and the other
     * finds null.
     */
    public PowerManager.WakeLock syncStoryWakeLock;
    private final Object syncStoryWakeLockGuard = new Object();
    public Thread syncStoryThread;
    public Thread syncSystemLogThread;
    /**
     * storyId is passed to each motion row insert and, when set, links the location row to the new
     * motion row. The heartbeat clears it at the start of every run. motionId holds the row id
     * returned by the last motion insert.
     */
    public Long storyId = null;
    public Long motionId = null;
    /**
     * False while syncStoryThreadRun works on groups and places, and true once both are done,
     * before the task and story event syncs start.
     */
    public boolean syncDone = false;
    /**
     * Hour offset used to prune the system log: rows with DeviceTime_ms before now + offsetHours ×
     * 3600000 are deleted, which is now − 176400000 ms, or 49 hours back.
     */
    public int offsetHours = -49;

    /**
     * Returned from onUnbind. True asks the system to call onRebind for later binds instead of
     * onBind.
     */
    public boolean rebindAllowed = true;

    private final static String CLASS_NAME = "LevService_Monitor";

    /**
     * Stops the refresh timer of an open main activity, cancels the heartbeat alarm, ends any
     * heartbeat with its notification removed and disables notifications. checkStartStop runs it
     * through storyDb.execute when the queue reports the service running, and calls it directly
     * otherwise.
     */
    public Runnable shutdownRunnable = new Runnable() {
        @Override
        public void run() {
            final String TAG = String.format(app.locale, "%s.Runnable_Shutdown_run: ", CLASS_NAME);
            try {
                logger.log(TAG);

                if(app.mainActivity != null)
                {
                    app.mainActivity.stopRefreshTimer();
                }

                final String logMessage = "Shutdown App: killing heartbeat alarm clock.";
                app.logEvent(TAG, logMessage, null, null);
                app.killAlarm();
                // skipWait is false, so this can block for up to about 40 s while other wake locks
                // are still held.
                heartbeatStop(true, false);
                app.disableNotifications();
            }
            catch (Exception ex)
            {
                app.logException(TAG, ex, null);
            }
        }
    };

    /**
     * Posted by checkStartStop when the service is enabled but the queue reports it not yet
     * running. It refreshes notifications and records a "Service Started" event.
     */
    public Runnable serviceStartedRunnable = new Runnable() {
        @Override
        public void run() {
            final String TAG = String.format(app.locale, "%s.Runnable_ServiceStarted_run: ", CLASS_NAME);
            try {
                app.refreshNotifications(TAG);

                logger.log(TAG);

                final String logMessage = "Service Started";
                app.logEvent(TAG, logMessage, null, null);
            } catch (Exception ex) {
                app.logException(TAG, ex, null);
            }
        }
    };

    /**
     * Body of one heartbeat run, on its own thread started by heartbeatStart. The order matters:
     * housekeeping, then the parallel system log sync, then tracking and scanning, then the
     * heartbeat itself, then the story sync and watchdog. It always finishes with heartbeatStop,
     * even after an exception.
     */
    public Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            final String CLASSTAG = String.format("%s.HeartbeatThreadRunnable_run: ", CLASS_NAME);
            try
            {
                Runtime.getRuntime().gc();

                // storyDb may still be null when the heartbeat runs before any checkStartStop path
                // has created it. heartbeatDbRefresh uses it without a null check, so it must
                // exist before that call.
                if(storyDb == null)
                    storyDb = new DbOperations(app.config, app);

                // Cleared for each run, so motion rows recorded during this heartbeat are inserted
                // with a null story id and no location row is linked to them.
                storyId = null;
                motionId = null;

                // Both checks return at once unless their interval has passed since the time
                // stored in preferences, so on most runs they cost one preference read each.
                runOncePerDay();
                runOncePerWeek();

                // The system log sync runs in parallel with the rest of this run, and nothing here
                // waits for it to finish.
                syncSystemLogThread = new Thread(syncSystemLogRunnable);
                syncSystemLogThread.start();

                startTracking();

                // Scanning runs only when the event queue flag is set. startBluetoothScanner
                // applies its own permission check and minimum gap between scans.
                if (app.eventQueue.blueMaestroScanning) {
                    logger.log(CLASSTAG + "BlueMaestroScanning == true, doing StartBluetoothScanner()");
                    startBluetoothScanner();
                } else {
                    logger.log(CLASSTAG + "BlueMaestroScanning == false, not doing StartBluetoothScanner()");
                }

                // Sends the heartbeat when it is due or urgent. Its boolean result is not used
                // here, so the sync below depends only on its own condition.
                heartbeatDbRefresh();

                // A device with no groups here syncs too once the heartbeat reports groups on the
                // server, so that the sync below brings them.
                if(!(app.hasZeroGroups) || app.eventQueue.groupCount > 0) {
                    // The lock has a 55000 ms timeout, so it lapses by itself if the sync thread
                    // never reaches its release.
                    final String WAKE_LOCK_TAG = String.format("%s:SyncStoryWakeLock", app.getPackageName());
                    logger.log(String.format("%s newWakeLock %s", CLASSTAG, WAKE_LOCK_TAG));
                    syncStoryWakeLock = app.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
                    syncStoryWakeLock.acquire(55000L);

                    final long wakeLockStart = SystemClock.uptimeMillis();

                    syncStoryThread = new Thread(syncStoryRunnable);
                    syncStoryThread.start();
                }

                // Runs after the sync thread has only been started, not finished, so it can sleep
                // 3 s while the sync continues.
                checkTmrRefreshWatchdog();

            }
            catch (Exception ex)
            {
                app.logException(CLASSTAG, ex, null);
            }

            // Reached after both success and exceptions. With skipWait false it waits up to about
            // 40 s for the sync wake lock to clear, and it keeps the notification.
            heartbeatStop(false, false);
        }
    };

    /**
     * Prunes the system log on every heartbeat, then uploads it only when systemLogMode is 1,
     * using its own DbOperations so it can run alongside the story sync.
     */
    public Runnable syncSystemLogRunnable = new Runnable() {
        @Override
        public void run() {
            final String CLASSTAG = String.format("%s.SyncSystemLogThreadRunnable_run: ", CLASS_NAME);
            try
            {
                if(syncSystemLogDb == null)
                    syncSystemLogDb = new DbOperations(app.config, app);

                // For example, with now at 200000000 ms the cutoff is 200000000 − 176400000 =
                // 23600000, so every row stamped earlier than that is deleted.
                app.logDatabase.systemTable.delete(String.format(app.locale, "DeviceTime_ms < %d", (logger.nowUtcMillis() + (offsetHours * 3600000L))));

                if (app.systemLogMode == 1) {
                    // Status code 3 stands for a failed sync and 4 for success. Both go through
                    // SyncStatus.getStatusName for the log line only.
                    int rc = 3;

                    if (syncSystemLogDb.syncSystemLog())
                        rc = 4;

                    logger.log(String.format(app.locale, "%s SyncSystemLog DBStatus = %d %s", CLASSTAG, rc, Lev_ThisApplication.SyncStatus.getStatusName(rc)));
                }
            }
            catch (Exception ex)
            {
                app.logException(CLASSTAG, ex, null);
            }
        }
    };

    /**
     * groupCountLocal and groupChecksumLocal are read from the local register only while they are
     * null. They therefore persist across heartbeats and are recomputed only after a successful
     * group reload. groupCountSynced is set here from the row count of the last synced table, and
     * by the sync thread.
     */
    public Long groupCountLocal = null;
    public Long groupCountSynced = null;
    public Long groupChecksumLocal = null;

    /**
     * Unlike the group values, these are recomputed on every sync and again after a successful
     * place refresh.
     */
    public long localPlaceCount;
    public long localPlaceChecksum;

    public Runnable syncStoryRunnable = new Runnable() {
        @Override
        public void run()    {
            syncStoryThreadRun();
        }
    };

    /**
     * Runs on the sync thread. It prunes old story events and tasks, compares the server's group
     * and place counts and update times with the local ones to decide on reloads, then syncs task
     * templates, tasks and story events. It always closes its connection and releases the sync
     * wake lock. Exceptions are logged and end the sync early, but the cleanup steps still run.
     */
    public void syncStoryThreadRun()
    {
        final String CLASSTAG = String.format("%s.SyncStoryThreadRunnable_run: ", CLASS_NAME);
        try {
            // Story events created more than 7 days ago are removed; dayToMs(-7) gives a negative
            // offset added to now.
            int deleted = app.localDatabase.storyEvents.delete(String.format(app.locale, "CreateTimestamp_ms < %d", (logger.nowUtcMillis() + logger.dayToMs(-7L))));
            logger.log(String.format(app.locale, "%s LTA.LD.StoryEvents.Delete (%d rows deleted)", CLASSTAG, deleted));

            // Tasks get one more day than story events: anything created more than 8 days ago is
            // deleted.
            deleted = app.localDatabase.taskTable.delete(String.format(app.locale, "CreateTimestamp_ms < %d", (logger.nowUtcMillis() + logger.dayToMs(-8L))));
            logger.log(String.format(app.locale, "%s LTA.LD.Tasks.Delete (%d rows deleted)", CLASSTAG, deleted));

            if(refreshDb == null)
                refreshDb = new DbOperations(app.config, app);

            syncDone = false;

            if (groupCountLocal == null)  {
                groupCountLocal = app.localDatabase.groupRegister.count(null);
            }

            if (groupChecksumLocal == null)  {
                groupChecksumLocal = app.localDatabase.groupRegister.checksum();
            }

            logger.log(CLASSTAG + String.format(app.locale, "Local GroupCount=%d", groupCountLocal));
            logger.log(CLASSTAG + String.format(app.locale, "Server GroupCount=%d", app.eventQueue.groupCount));
            logger.log(CLASSTAG + String.format(app.locale, "Local GroupChecksum=%d", groupChecksumLocal));
            logger.log(CLASSTAG + String.format(app.locale, "Server GroupChecksum=%d", app.eventQueue.groupChecksum));

            long lastGroupUpdate_ms;
            boolean reloadGroups = false;

            // groupCountSynced is null only when the local register is empty, and that case logs
            // that a reload is required.
            if(groupCountLocal > 0)
                groupCountSynced = -1L;
            else
                groupCountSynced = null;

            if(groupCountSynced == null) {
                logger.log(String.format(app.locale, "%s : Reload groups required", CLASSTAG));
            }

            // A negative server count means the heartbeat gave no count, and zero means nothing to
            // fetch. Only a positive server count can lead to a group reload.
            if(app.eventQueue.groupCount < 0) {
                logger.log(CLASSTAG + String.format(app.locale, "Server GroupCount unknown"));

            } else if(app.eventQueue.groupCount == 0) {
                logger.log(CLASSTAG + String.format(app.locale, "No groups to sync from server, Server GroupCount=%d", app.eventQueue.groupCount));
            }
            else {
                // A cached value of 0 is treated as not loaded yet, so the stored last update time
                // is read instead.
                lastGroupUpdate_ms = app.localDatabase.groupRegister.lastUpdateMs;
                if (lastGroupUpdate_ms == 0)
                    lastGroupUpdate_ms = app.localDatabase.groupRegister.loadLastUpdateMs();

                logger.log(String.format(app.locale, "%s : Local GroupCount = %d, Server GroupCount = %d",
                        CLASSTAG, groupCountLocal, app.eventQueue.groupCount));
                logger.log(String.format(app.locale, "%s : LTA.TMM.GroupLastUpdate_ms = %d, Sync_ms=%d %s diff=%d",
                        CLASSTAG, app.eventQueue.groupLastUpdateMs, lastGroupUpdate_ms, app.eventQueue.groupLastUpdateMs > lastGroupUpdate_ms ? "TRUE" : "FALSE", (app.eventQueue.groupLastUpdateMs - lastGroupUpdate_ms)));

                // Either of two tests forces a reload. For example, local 3 groups against server
                // 4 reloads. Equal counts also reload when the server's last update time is later
                // than the local one, say by 1000 ms.
                if (app.eventQueue.groupCount != groupCountLocal)    {
                    logger.log(String.format(app.locale, "%s : (LTA.TMM.GroupCount != GroupCountLocal.longValue()) : Local GroupCount = %d, Server GroupCount = %d",
                            CLASSTAG, groupCountLocal, app.eventQueue.groupCount));
                    app.logEvent(CLASSTAG,"Reloading groups : (LTA.TMM.GroupCount != GroupCountLocal.longValue())", ActionLog.WarningActionPeriodMillis, ActionLog.WarningEmailCooldownMillis);
                    reloadGroups = true;
                }

                if (app.eventQueue.groupLastUpdateMs > lastGroupUpdate_ms)    {
                    logger.log(String.format(app.locale, "%s : (LTA.TMM.GroupLastUpdate_ms > Sync_ms) : LTA.TMM.GroupLastUpdate_ms = %d, Sync_ms=%d %s diff=%d",
                            CLASSTAG, app.eventQueue.groupLastUpdateMs, lastGroupUpdate_ms, "TRUE", (app.eventQueue.groupLastUpdateMs - lastGroupUpdate_ms)));
                    app.logEvent(CLASSTAG,"Reloading groups : (LTA.TMM.GroupLastUpdate_ms > Sync_ms)", ActionLog.WarningActionPeriodMillis, ActionLog.WarningEmailCooldownMillis);
                    reloadGroups = true;
                }

                if(reloadGroups) {
                    logger.log(String.format(app.locale, "%s : Reloading groups", CLASSTAG));
                    // On success the whole local register is replaced from
                    // refreshDb.groupRegisterData. On failure the local groups are left as they
                    // are and only a log line is written.
                    if (refreshDb.refreshGroupRegister()) {
                        app.groupsRefreshed = true;
                        syncGroupRegisterFromDb(refreshDb.groupRegisterData);

                        if (app.mainActivity != null) {
                            // groupsRefreshed is set just before this check and cleared right
                            // after. The prompt is offered once per reload, and not while groups
                            // are being edited.
                            if (!app.groupEditing && app.groupsRefreshed)
                            {
                                logger.log(String.format(app.locale, "%s : ReloadGroupsAsk(%s)", CLASSTAG, app.mainActivity.getResources().getString(R.string.yesno_group_edit_reload)));
                                app.mainActivity.reloadGroupsAsk(app.mainActivity.getResources().getString(R.string.yesno_group_edit_reload));
                            }
                        }
                        app.groupsRefreshed = false;

                        // Recomputes the cached count and checksum so the next heartbeat compares
                        // against the reloaded register and does not reload again.
                        groupCountLocal = app.localDatabase.groupRegister.count(null);
                        groupChecksumLocal = app.localDatabase.groupRegister.checksum();

                        app.localDatabase.groupRegister.loadLastUpdateMs();
                    } else {
                        logger.log(String.format(app.locale, "%s : DB_Story.Refresh_TMM_Select_L2_GroupRegister() <= 0", CLASSTAG));
                    }

                }
            }

            // The place count and checksum are logged beside the server values. The refresh
            // decision below uses only the update times.
            localPlaceCount = app.localDatabase.groupPlaces.count(null);
            localPlaceChecksum = app.localDatabase.groupPlaces.checksum();

            logger.log(CLASSTAG + String.format(app.locale, "Local PlaceCount=%d", localPlaceCount));
            logger.log(CLASSTAG + String.format(app.locale, "Server PlaceCount=%d", app.eventQueue.placeCount));
            logger.log(CLASSTAG + String.format(app.locale, "Local PlaceChecksum=%d", localPlaceChecksum));
            logger.log(CLASSTAG + String.format(app.locale, "Server PlaceChecksum=%d", app.eventQueue.placeChecksum));

            if(app.eventQueue.placeCount < 0) {
                logger.log(CLASSTAG + String.format(app.locale, "Server PlaceCount unknown"));

            } else if(app.eventQueue.placeCount == 0) {
                logger.log(CLASSTAG + String.format(app.locale, "No places to sync from server, Server PlaceCount=%d", app.eventQueue.placeCount));
            }
            else {
                // The group time variable is reused to hold the local place update time.
                // refreshGroupPlaces receives it and fetches changes from that time on.
                lastGroupUpdate_ms = app.localDatabase.groupPlaces.lastUpdateMs;

                logger.log(String.format(app.locale, "%s : LTA.TMM.LastPlaceUpdate_ms = %d, Sync_ms=%d %s", CLASSTAG, app.eventQueue.placeLastUpdateMs, lastGroupUpdate_ms, app.eventQueue.placeLastUpdateMs > lastGroupUpdate_ms ? "TRUE" : "FALSE"));

                // For example, a local time of 1000 and a server time of 1500 triggers the
                // refresh. Equal times skip it, whatever the counts say.
                if (app.eventQueue.placeLastUpdateMs > lastGroupUpdate_ms) {
                    DbOperations.DbResult dbResSync = refreshDb.refreshGroupPlaces(lastGroupUpdate_ms);
                    if (dbResSync == null) {
                        logger.log(String.format(app.locale, "%s Refresh_TMM_Select_L2_GroupPlaces dbResSync == null", CLASSTAG));
                    } else {
                        logger.log(String.format(app.locale, "%s Refresh_TMM_Select_L2_GroupPlaces dbResSync.ReturnCode=%d, dbResSync.ResultText=%s", CLASSTAG, dbResSync.returnCode, dbResSync.resultText));
                        // A positive returnCode means success. The fetched rows are written into
                        // local storage, the places table is reloaded from there, and the count
                        // and checksum are recomputed.
                        if(dbResSync.returnCode > 0) {

                            app.syncGroupPlacesFromDb(refreshDb.groupPlacesData);

                            app.localDatabase.groupPlaces.reload();

                            localPlaceCount = app.localDatabase.groupPlaces.count(null);
                            localPlaceChecksum = app.localDatabase.groupPlaces.checksum();
                        }
                        else {
                            logger.log(String.format(app.locale, "%s : DB_Story.Refresh_TMM_Select_L2_GroupPlaces.ReturnCode <= 0", CLASSTAG));
                        }
                    }
                }
            }
            syncDone = true;

            // Notifies the application that groups and places are settled, before the slower task
            // and event syncs run.
            app.onStorySynced();

            int rc;

            rc = 3;
            if (refreshDb.syncTaskTemplates())
                rc = 4;

            logger.log(String.format(app.locale, "%s SyncTaskTemplates DBStatus = %d %s", CLASSTAG, rc, Lev_ThisApplication.SyncStatus.getStatusName(rc)));

            rc = 3;
            if (refreshDb.syncTasks())
                rc = 4;

            logger.log(String.format(app.locale, "%s SyncTasks DBStatus = %d %s", CLASSTAG, rc , Lev_ThisApplication.SyncStatus.getStatusName(rc)));

            rc = 3;
            if (refreshDb.syncStoryEvents())
                rc = 4;

            logger.log(String.format(app.locale, "%s SyncStoryEvents DBStatus = %d %s", CLASSTAG, rc , Lev_ThisApplication.SyncStatus.getStatusName(rc)));

            // Both group and place sync stamps are saved from the same lastSyncMs, and only when
            // every earlier step completed without throwing.
            app.eventQueue.saveGroupSyncMs(app.eventQueue.lastSyncMs);
            app.eventQueue.savePlaceSyncMs(app.eventQueue.lastSyncMs);
        }
        catch (Exception ex)    {
            app.logError(CLASSTAG, ex);
        }
        finally {
            // Closes the connection on every path, including exceptions. refreshDb is kept for the
            // next run and opens again when it is next used.
            if(refreshDb != null)
                refreshDb.closeConnection(CLASSTAG);

        }

        // The check, release and null happen under the same guard that heartbeatStop uses, so the
        // lock is released once even if both reach it together.
        synchronized (syncStoryWakeLockGuard) {
            if(syncStoryWakeLock != null)   {
                syncStoryWakeLock.release();
                logger.log(CLASSTAG + "SyncStoryWakeLock.release()");
            }
            else
                logger.log(CLASSTAG + "SyncStoryWakeLock == null");

            syncStoryWakeLock = null;
        }
        syncStoryThread = null;
    }

    /**
     * Handles messages on the looper of the background HandlerThread started in onCreate. Each
     * message just sleeps that thread for 5000 ms.
     */
    public final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg)  {
            logger.sleep(5000);
        }
    }

    @Override
    public void onCreate() {
        // Runs once per service instance. It registers the service as app.monitorService, sets the
        // motion label strings, loads saved login and registration values, starts a background
        // HandlerThread and creates the accelerometer listener and the system broadcast receiver.
        final String CLASSTAG = String.format("%s.onCreate: ", CLASS_NAME);

        super.onCreate();

        app = (Lev_ThisApplication) getApplication();
        logger = app.dateTimeHelper;

        app.monitorService = this;
        // the position names of the motion text
        app.setMotionResourceStrings(app.myDevice.motionIntervals, getResources());

        if (app.prefs == null)
            app.prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Both timestamps and the server adjustment are only logged, so clock offsets can be seen
        // in the log.
        final Timestamp millisAdj = logger.nowAdjusted();
        final Timestamp millisNormal = logger.lastUpdateTimestamp();

        logger.log(String.format(app.locale, "%s Device local Timestamp ts = %s", CLASSTAG, millisNormal.toString()));
        logger.log(String.format(app.locale, "%s Server timestamp adjustment = %d ms", CLASSTAG, logger.dateDiffMs));
        logger.log(String.format(app.locale, "%s Server adjusted Timestamp ts = %s", CLASSTAG, millisAdj.toString()));

        // Each preference falls back to the value already held in memory, so a missing key leaves
        // the current value unchanged.
        app.loggingEnabled = app.prefs.getBoolean("cbp_loggingenabled", app.loggingEnabled);
        app.machineName = app.prefs.getString("MachineName", app.machineName);
        app.regAccountId = app.prefs.getString("RegAccountID", app.regAccountId);
        app.registrationId = app.prefs.getString("RegistrationID", app.registrationId);

        // Priority 10 is the value of Process.THREAD_PRIORITY_BACKGROUND. The thread's looper is
        // quit in onDestroy, which ends the thread.
        HandlerThread thread = new HandlerThread(
                "ServiceStartArguments", 10);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        handlerLooper = thread.getLooper();
        ServiceHandler serviceHandler = new ServiceHandler(handlerLooper);

        // The constructor looks up the accelerometer once. Later heartbeats only start and stop
        // listening on the sensor it found.
        accelerometerListener = new AccelerometerListener();

        // The receiver is registered once per instance and unregistered in onDestroy. The filter
        // mixes system screen, power and airplane actions with the application's own
        // activityAction.
        if (actionReceiver == null) {
            actionFilter = new IntentFilter("android.intent.action.SCREEN_ON");
            actionFilter.addAction("android.intent.action.SCREEN_OFF");
            actionFilter.addAction("android.intent.action.AIRPLANE_MODE");
            actionFilter.addAction("android.intent.action.BATTERY_LOW");
            actionFilter.addAction("android.intent.action.BATTERY_OKAY");
            actionFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
            actionFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
            actionFilter.addAction("android.intent.action.ACTION_SHUTDOWN");
            actionFilter.addAction("android.intent.action.USER_PRESENT");
            actionFilter.addAction(app.activityAction);
            actionReceiver = new Lev_ActionReceiver();
            // From API 33 a receiver that also takes the app's own action must be registered as
            // exported or not; Android 14 targets throw otherwise.
            if (Build.VERSION.SDK_INT >= 33)
                registerReceiver(actionReceiver, actionFilter, RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(actionReceiver, actionFilter);
        }

    }

    @Override
    public void onDestroy() {
        // Undoes onCreate: stops the sensor listener, unregisters the receiver, clears the
        // monitorService reference and quits the looper. It also leaves the foreground and removes
        // the notification.
        final String CLASSTAG = String.format("%s.onDestroy: ", CLASS_NAME);
        logger.log(CLASSTAG);
        app.onServiceDestroyed(CLASSTAG);
        stopForeground(true);

        if (accelerometerListener != null)
            accelerometerListener.stopListening();

        if (actionReceiver != null) {
            unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }

        app.disableNotifications();
        app.monitorService = null;
        if (handlerLooper != null)
            handlerLooper.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no interface, so clients can bind but get nothing to call. onUnbind and onRebind
        // only log.
        final String CLASSTAG = String.format("%s.onBind: ", CLASS_NAME);
        logger.log(CLASSTAG);
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        final String CLASSTAG = String.format("%s.onUnbind: ", CLASS_NAME);
        logger.log(CLASSTAG);

        return rebindAllowed;
    }

    @Override
    public void onRebind(Intent intent) {
        final String CLASSTAG = String.format("%s.onRebind: ", CLASS_NAME);
        logger.log(CLASSTAG);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for every start request. It re-links the application, enters the foreground,
        // decides whether to keep running, and makes sure the tracker and Bluetooth scanner match
        // the current settings.
        final String CLASSTAG = String.format("%s.onStartCommand: ", CLASS_NAME);

        app = (Lev_ThisApplication) getApplication();
        logger = app.dateTimeHelper;

        app.monitorService = this;

        app.postSyncNotification(CLASSTAG, false);
        // Called before any check, so the service is already in the foreground even on the path
        // that stops it at once.
        startForeground(app.notificationId, app.notification);

        // When the stored state says not to run, the service stops itself and returns
        // START_NOT_STICKY, so the system does not recreate it.
        if(!checkStartStop())
        {
            logger.log(CLASSTAG + " not starting. CheckStartStop() == false");
            this.stopSelf();
            return START_NOT_STICKY;
        }

        logger.log(CLASSTAG + " starting. CheckStartStop() == true");

        super.onStartCommand(intent, flags, startId);

        // The tracker is created once and kept across later start commands.
        if (app.locationTracker == null)
        {
            logger.log(CLASSTAG + "LTA.LevTracking == null, Starting Lev_Tracking");
            app.locationTracker = new LocationTracker(app);
        }
        else
            logger.log(CLASSTAG + "LTA.LevTracking != null, Lev_Tracking already started");

        // With scanning off, any existing scanner reference is dropped. The same case ends in the
        // else branch below, which nulls it again.
        if (!app.eventQueue.blueMaestroScanning) {
            if (app.bluetoothScanner == null)
                logger.log(CLASSTAG + "LTA.LevBluetooth == null, Lev_Bluetooth already stopped");
            else {
                logger.log(CLASSTAG + "Stopping Lev_Bluetooth");
                app.bluetoothScanner = null;
                Runtime.getRuntime().gc();
            }
        }

        // A scanner is created only when scanning is on and Blue Maestro is either enabled or
        // present on the device. In every other case the reference is cleared.
        if (app.eventQueue.blueMaestroScanning &&
             (app.blueMaestroEnabled || app.myDevice.hasBlueMaestro)) {
            if (app.bluetoothScanner == null) {
                logger.log(CLASSTAG + "LTA.LevBluetooth == null, Starting Lev_Bluetooth");
                app.bluetoothScanner = new BluetoothScanner(app);
            }
            else
                logger.log(CLASSTAG + "LTA.LevBluetooth != null, Lev_Bluetooth already started");
        }
        else {
            app.bluetoothScanner = null;
            logger.log(CLASSTAG + "NOT Starting Lev_Bluetooth");
        }

        app.postSyncNotification(CLASSTAG, false);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Reloads the event queue state and decides whether the service should run. It returns true
     * only when the app is active, registered and the service enabled. Inactive or unregistered
     * states share the kill path at the end. A disabled service runs shutdownRunnable, in the
     * background if it was running.
     */
    public boolean checkStartStop() {
        final String CLASSTAG = String.format("%s.CheckStartStop: ", CLASS_NAME);

        String logMessage;

        // Reloaded on every call, so flags changed elsewhere since the last check take effect
        // here.
        app.eventQueue.loadState();

        if(!app.eventQueue.applicationActive) {
            logMessage = "Application Not Active, killing heartbeat alarm clock.";
        }
        else if(!app.eventQueue.registered) {
            logMessage = "Not registered, killing heartbeat alarm clock.";
        }
        else if(app.eventQueue.serviceEnabled) {

            // serviceStartedRunnable is posted only when the queue says the service is not yet
            // running. Repeated enabled checks otherwise just return true.
            if(!app.eventQueue.serviceRunning) {
                if(storyDb == null)
                    storyDb = new DbOperations(app.config, app);

                storyDb.useThread = true;
                storyDb.execute(serviceStartedRunnable);
            }
            return true;
        }
        else {
            // This path returns before the shared kill path below, because shutdownRunnable
            // already cancels the alarm and ends the heartbeat.
            if(app.eventQueue.serviceRunning) {
                if (storyDb == null)
                    storyDb = new DbOperations(app.config, app);

                storyDb.useThread = true;
                storyDb.execute(shutdownRunnable);
            } else {
                shutdownRunnable.run();
            }
            return false;
        }

        // Reached only when the app is inactive or unregistered, with logMessage naming which one.
        app.logEvent(CLASSTAG, logMessage, null, null);

        app.killAlarm();
        heartbeatStop(true, false);
        app.disableNotifications();

        return false;
    }

    /**
     * Synchronized, so two alarm callbacks cannot both see heartbeatStarted false and start two
     * heartbeat threads.
     */
    public synchronized void heartbeatStart(boolean urgent) {
        final String CLASSTAG = String.format("%s.HeartbeatStart: ", CLASS_NAME);

        startForeground(app.notificationId, app.notification);

        if (!checkStartStop()) {
            stopSelf();
            return;
        }

        logger.log(CLASSTAG + "setting next alarm clock");
        // The next alarm is scheduled before the inhibit and already-started checks, so a skipped
        // heartbeat still has a successor.
        app.scheduleAlarm();
        // Read and cleared by heartbeatDbRefresh, where it forces a heartbeat that is not yet due.
        app.isUrgentHeartbeat = urgent;

        String logMessage;
        // Until heartbeatInhibitedUntilMs passes, calls only schedule the alarm and log. No thread
        // is started and heartbeatStarted stays unchanged.
        if (logger.nowUtcMillis() < app.heartbeatInhibitedUntilMs) {
            logMessage = "IsHeartbeatInhibited() == true while groups are loading";
        } else if (!heartbeatStarted) {
            heartbeatStarted = true;
            logger.log(CLASSTAG + "starting Heartbeat");

            final String WAKE_LOCK_TAG = String.format("%s:HeartbeatWakeLock", app.getPackageName());
            logger.log(String.format("%s newWakeLock %s", CLASSTAG, WAKE_LOCK_TAG));
            heartbeatWakeLock = app.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
            // The 55000 ms timeout lets the lock lapse if heartbeatStop is never reached.
            // heartbeatStop releases it in the normal case.
            heartbeatWakeLock.acquire(55000L);

            // Wall clock time goes to the event queue; uptime is kept locally and is not affected
            // by clock changes.
            app.eventQueue.heartbeatStartMs = System.currentTimeMillis();
            heartbeatStartUptime = SystemClock.uptimeMillis();

            heartbeatThread = new Thread(heartbeatRunnable);
            heartbeatThread.start();

            app.postSyncNotification(CLASSTAG, true);
            return;
        } else {
            logMessage = "Heartbeat already started";
        }

        app.logEvent(CLASSTAG, logMessage, null, null);
    }

    /**
     * Ends a heartbeat run. Unless skipWait is set, it waits for the locator, scanner and sync
     * wake locks to clear, stops any that remain, releases the heartbeat lock and leaves the
     * foreground. removeNotification chooses whether the notification stays.
     */
    public void heartbeatStop(boolean removeNotification, boolean skipWait) {
        final String CLASSTAG = String.format("%s.HeartbeatStop: ", CLASS_NAME);
        try {
            if (!skipWait) {
                // Give the locator, bluetooth scanner and story sync up to 40 rounds to release their wake locks.
                for (int i = 0; i < 40; i++) {
                    if (locatorWakeLock == null && bluetoothScannerWakeLock == null && syncStoryWakeLock == null)
                        break;

                    if (locatorWakeLock != null)
                        logger.log(CLASSTAG + "Waiting for LocatorWakeLock.release()");

                    if (bluetoothScannerWakeLock != null)
                        logger.log(CLASSTAG + "Waiting for BluetoothScannerWakeLock.release()");

                    if (syncStoryWakeLock != null)
                        logger.log(CLASSTAG + "Waiting for SyncStoryWakeLock.release()");

                    logger.sleep(990);
                }
            }

            // A locator lock still set after the wait means tracking did not finish, so the
            // tracker is stopped before the field is cleared.
            if (locatorWakeLock != null) {
                logger.log(CLASSTAG + "ABORT LocatorStop()");
                if (app.locationTracker != null)
                    app.locationTracker.stop();
            }
            locatorWakeLock = null;

            if (bluetoothScannerWakeLock != null) {
                logger.log(CLASSTAG + "ABORT BluetoothScannerStop()");
                if (app.bluetoothScanner != null)
                    app.bluetoothScanner.stopScanner();
            }
            bluetoothScannerWakeLock = null;

            // Uses the same guard as syncStoryThreadRun, so a sync thread finishing at the same
            // moment does not release the lock a second time.
            synchronized (syncStoryWakeLockGuard) {
                if (syncStoryWakeLock != null) {
                    syncStoryWakeLock.release();
                    logger.log(CLASSTAG + "ABORT SyncStoryWakeLock.release()");
                }
                syncStoryWakeLock = null;
            }

            // Recomputes the active privacy groups before the notification is refreshed, so the
            // notification reflects the current groups.
            app.getMyActiveGroupRegisterPrivacyGroups(CLASSTAG, true);
            app.postSyncNotification(CLASSTAG, false);

            heartbeatStarted = false;
            app.heartbeatRunning = false;

            if (heartbeatWakeLock != null) {
                heartbeatWakeLock.release();
                logger.log(CLASSTAG + "HeartbeatWakeLock.release()");
            } else
                logger.log(CLASSTAG + "HeartbeatWakeLock == null");

            heartbeatWakeLock = null;

            // stopForeground(true) also removes the notification. false leaves it showing while
            // the service leaves the foreground.
            if (removeNotification)
                stopForeground(true);
            else
                stopForeground(false);

            heartbeatThread = null;
        } catch (Exception ex) {
            app.logException(CLASSTAG, ex, null);
        }

        // Repeated after the try block so the flags and thread reference are reset even when a
        // step above threw.
        heartbeatStarted = false;
        app.heartbeatRunning = false;
        heartbeatThread = null;
    }

    /**
     * Sends one heartbeat when it is due or marked urgent. Before sending it takes a 2.5 s
     * accelerometer sample, refreshes network and battery state, records battery threshold events,
     * updates this device in the member table, and may retry the primary gateway. It returns true
     * only when the heartbeat was sent and the app is still active and registered. Storage is
     * closed and notifications refreshed on every path, including early returns.
     */
    public final boolean heartbeatDbRefresh() {
        final String CLASSTAG = String.format("%s.Heartbeat_DB_Refresh: ", CLASS_NAME);
        try {
            if (app.eventQueue.heartbeatDue()) {
                logger.log(CLASSTAG + "LTA.TMM.HeartbeatDue() == TRUE");
            } else {
                logger.log(CLASSTAG + "LTA.TMM.HeartbeatDue() == FALSE");
                if (!app.isUrgentHeartbeat) {
                    logger.log(CLASSTAG + "LTA.IsUrgentHeartbeat == FALSE, NOT doing Heartbeat");
                    return false;
                }
                logger.log(CLASSTAG + "LTA.IsUrgentHeartbeat == TRUE");
            }

            // The urgent flag is consumed here, so each urgent request forces one heartbeat only.
            app.isUrgentHeartbeat = false;

            logger.log(CLASSTAG + "mAccelerometerListener.Start()");
            // Samples are collected during the 2.5 s sleep. onSensorChanged needs 10 events to
            // compute a result, so if fewer arrive before stopListening, the partial batch is
            // dropped and motionInfo keeps its previous values.
            accelerometerListener.startListening();
            logger.sleep(2500);
            accelerometerListener.stopListening();
            logger.log(CLASSTAG + "mAccelerometerListener.Stop()");

            logger.log(CLASSTAG + String.format(app.locale, "%d", app.myDevice.motionInfo.strMotionInfo.length())
                    + " strMotionInfo\n" + app.myDevice.motionInfo.strMotionInfo);

            final String strSensor = app.myDevice.motionInfo.strSensor;
            if (strSensor == null) {
                logger.log(CLASSTAG + "LTA.MyDevice.motionInfo.strSensor == null");
            } else {
                logger.log(CLASSTAG + String.format(app.locale, "%d", strSensor.length())
                        + " strSensor\n" + app.myDevice.motionInfo.strSensor);
            }

            app.netMonitor.refresh(app.isLocationPermissionDenied());

            logger.log(CLASSTAG + String.format(app.locale, "%d", app.myDevice.network.strNetInfo.length())
                    + " strNetInfo\n" + app.myDevice.network.strNetInfo);
            logger.log(CLASSTAG + String.format(app.locale, "%d", app.myDevice.network.strNetInfoDataOnly.length())
                    + " strNetInfoDataOnly\n" + app.myDevice.network.strNetInfoDataOnly);

            app.batteryMonitor.refresh();

            logger.log(CLASSTAG + String.format(app.locale, "%d", app.myDevice.batteryInfo.strBatInfo.length())
                    + " strBatInfo\n" + app.myDevice.batteryInfo.strBatInfo);

            final ActionLog.DeviceInfo.BatteryInfo battery = app.myDevice.batteryInfo;
            // Events are raised only on a change since the stored previous values. For example,
            // status 3 with previous 50% and current 49% inserts "Low Battery 49%". A later status
            // of 2 or 5, after a previous status of 3 or 4 at 49% or below, inserts "Charging"
            // with the current percent.
            if (battery.prevStatus != battery.status || battery.prevPercent != battery.percent) {
                if ((battery.status == 3 || battery.status == 4) && battery.prevPercent > 49) {
                    if (battery.percent <= 49) {
                        String desc = String.format(app.locale, " Low Battery %d%%", battery.percent);
                        app.insertBatteryStoryEvents(logger.nowUtcMillis(), 118, desc, battery.percent);
                    }
                }

                if (battery.status == 2 || battery.status == 5) {
                    if ((battery.prevStatus == 3 || battery.prevStatus == 4) && battery.prevPercent <= 49) {
                        String desc = String.format(app.locale, " Charging %d%%", battery.percent);
                        app.insertBatteryStoryEvents(logger.nowUtcMillis(), 119, desc, battery.percent);
                    }
                }

                // The previous values are updated and written to preferences on every change, so
                // each threshold crossing is reported once.
                battery.prevStatus = battery.status;
                battery.prevPercent = battery.percent;

                SharedPreferences.Editor editor = app.prefs.edit();
                editor.putInt("prev_bat_status", battery.prevStatus);
                editor.putInt("prev_bat_percent", battery.prevPercent);
                editor.commit();
            }

            // The device entry is refreshed in all groups only while the screen is on and the main
            // activity exists.
            if (!app.eventQueue.screenOn) {
                logger.log(CLASSTAG + "LTA.TMM.ScreenOn == false, not doing GroupDevices.Update_MyDeviceInAllGroups()");
            } else if (app.mainActivity == null) {
                logger.log(CLASSTAG + "LTA.myActivityMain == null, not doing GroupDevices.Update_MyDeviceInAllGroups()");
            } else if (app.localDatabase != null) {
                app.localDatabase.memberTable.updateMyDevice();
            } else {
                logger.log(CLASSTAG + "LTA.LD == null");
            }

            app.eventQueue.updateState();

            // With several gateways, a heartbeat on a fallback (index above 0) first closes it and
            // tries the primary at index 0. If that fails it goes back to the previous index.
            if (app.config.multiGateway) {
                final int previousGateway = app.currentHostIndex;
                if (previousGateway > 0) {
                    try {
                        storyDb.gatewayConnector.closeGateway();
                    } catch (Exception ignored) {
                    }

                    logger.log(CLASSTAG + "Retry Primary Gateway");
                    app.currentHostIndex = 0;

                    if (!storyDb.openGatewayConnection(CLASSTAG, app.config.multiGateway)) {
                        logger.log(CLASSTAG + "Retry Primary Gateway FAILED. Reverting to previous Gateway");
                        app.currentHostIndex = previousGateway;
                    } else {
                        logger.log(CLASSTAG + "Retry Primary Gateway OK.");
                    }
                }
            }

            // Even after a successful send, an inactive or unregistered state cancels the alarm
            // and ends the heartbeat from inside this thread before returning false.
            if (storyDb.sendHeartbeat()) {
                logger.log(CLASSTAG + "DB_TMM_Heartbeat() == true");

                if (!app.eventQueue.applicationActive) {
                    app.logWarning(CLASSTAG, "Application Not Active, killing heartbeat alarm clock.");
                    app.killAlarm();
                    heartbeatStop(true, false);
                } else {
                    if (app.eventQueue.registered)
                        return true;

                    app.logWarning(CLASSTAG, "Not registered, killing heartbeat alarm clock.");
                    app.killAlarm();
                    heartbeatStop(true, false);
                }

                app.disableNotifications();
                return false;
            }

            logger.log(CLASSTAG + "DB_TMM_Heartbeat() == false");
        } catch (Exception ex) {
            app.logError(CLASSTAG, ex);
        } finally {
            storyDb.closeConnection(CLASSTAG);
            app.refreshNotifications(CLASSTAG);
        }
        return false;
    }

    /**
     * Records the attempt time, rechecks the fine location permission, then starts a scan only
     * when at least 285000 ms have passed since the last one. The UI is refreshed on its own
     * thread through the root view when consent is withdrawn.
     */
    public final void startBluetoothScanner() {
        final String CLASSTAG = String.format("%s.StartBluetoothScanner: ", CLASS_NAME);
        try {
            SharedPreferences.Editor editor = app.prefs.edit();
            // The adjusted timestamp is stored as a decimal string, not as a long preference.
            editor.putString("PrevBluetoothTimestamp_ms",
                    String.format(app.locale, "%d", logger.nowAdjusted().getTime()));
            editor.commit();

            // Without fine location permission, once locationCheckCount exceeds locationCheckLimit
            // the stored consent is set to false. The main activity is then asked to refresh its
            // location status through rootView.post, because views may only be touched on their UI
            // thread.
            if (Build.VERSION.SDK_INT >= 23
                    && ContextCompat.checkSelfPermission(app.getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                if (app.locationCheckCount > app.locationCheckLimit) {
                    app.setLastLocationConsent(CLASSTAG, false);

                    if (app.mainActivity != null) {
                        final View rootView = app.mainActivity.rootView;
                        if (rootView != null) {
                            rootView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        app.mainActivity.refreshLocationStatus();
                                    } catch (Exception ex) {
                                        app.logException(CLASSTAG + "vroot.post.run: ", ex, null);
                                    }
                                }
                            });
                        }
                    }
                }
            }

            if (app.isLocationPermissionDenied()) {
                logger.log(CLASSTAG + "isLocationDenied() == true");
                return;
            }

            final long nowMillis = logger.nowUtcMillis();
            // The gap is 285000 ms, which is 4 min 45 s. With the last scan at T, a call at T +
            // 280000 is refused, while one at T + 290000 scans and moves the mark to that time.
            if (nowMillis >= app.lastBTscanTime + 285000L) {
                app.lastBTscanTime = nowMillis;
                logger.log(CLASSTAG + "Bluetooth scanning ON");

                if (app.bluetoothScanner != null)
                    app.bluetoothScanner.startScanner();
                return;
            }

            logger.log(CLASSTAG + "too soon for next bluetooth scan (limited to 5 minutes)");
        } catch (Exception ex) {
            app.logException(CLASSTAG, ex, null);
        }
    }

    /**
     * Starts location logging for this heartbeat. It rechecks permission the same way as
     * startBluetoothScanner, then requires non-empty privacy groups and at least one group sharing
     * location. It then recomputes loggingEnabled from the logging mode and calls start2 on the
     * tracker.
     */
    public final void startTracking() {
        final String CLASSTAG = String.format("%s.StartTracking: ", CLASS_NAME);
        try {
            SharedPreferences.Editor editor = app.prefs.edit();
            editor.putString("PrevMonitorTimestamp_ms",
                    String.format(app.locale, "%d", logger.nowAdjusted().getTime()));
            editor.commit();

            if (Build.VERSION.SDK_INT >= 23
                    && ContextCompat.checkSelfPermission(app.getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                if (app.locationCheckCount > app.locationCheckLimit) {
                    app.setLastLocationConsent(CLASSTAG, false);

                    if (app.mainActivity != null) {
                        final View rootView = app.mainActivity.rootView;
                        if (rootView != null) {
                            rootView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        app.mainActivity.refreshLocationStatus();
                                    } catch (Exception ex) {
                                        app.logException(CLASSTAG + "vroot.post.run: ", ex, null);
                                    }
                                }
                            });
                        }
                    }
                }
            }

            if (app.isLocationPermissionDenied()) {
                logger.log(CLASSTAG + "isLocationDenied() == true");
                return;
            }

            // The returned list and app.privacyGroups are both produced by this call. An empty or
            // null privacyGroups ends tracking for this run.
            ArrayList<LocalDatabase.GroupRegisterTable.GroupRow> mygroups = app.getMyActiveGroupRegisterPrivacyGroups(CLASSTAG, true);
            final String privacyGroups = app.privacyGroups;

            if (privacyGroups == null) {
                logger.log(CLASSTAG + "PrivacyGroups == true");
                return;
            }

            if (privacyGroups.length() <= 0) {
                logger.log(CLASSTAG + "PrivacyGroups.length() <= 0");
                return;
            }

            if (mygroups != null) {
                final int size = mygroups.size();
                logger.log(String.format(app.locale, "%s MyServiceGroupRegister: nGroups=%d", CLASSTAG, size));

                // Location counts as shared when allBitsSet reports bit mask 4 set in any group's
                // consent flags. Groups with null flags are logged and skipped without clearing
                // the result.
                boolean locationShared = false;
                for (int i = 0; i < size; i++) {
                    LocalDatabase.GroupRegisterTable.GroupRow grc = mygroups.get(i);
                    if (grc == null) {
                        logger.log(CLASSTAG + "continue: grc == null");
                        continue;
                    }

                    Long consentFlags = grc.myPrivacyConsentFlags;
                    if (consentFlags == null) {
                        logger.log(CLASSTAG + "continue: grc.MyPrivacyConsentFlags == null");
                        app.logEvent(CLASSTAG, "continue: grc.MyPrivacyConsentFlags == null", null, null);
                    } else if (Lev_ThisApplication.allBitsSet(consentFlags.intValue(), 4)) {
                        locationShared = true;
                    }
                }

                // With no sharing group, no new tracking starts, but refreshTrackingDb still runs
                // so earlier tracks can be delivered.
                if (!locationShared) {
                    logger.log(CLASSTAG + "Location not shared so new tracks not required (will still try to deliver any backlog of old shared tracks)");
                    if (app.locationTracker != null)
                        app.locationTracker.refreshTrackingDb();
                    return;
                }
            } else {
                logger.log(CLASSTAG + "LTA.MyActiveGroupRegister == null");
            }

            // Reread on each heartbeat so that changes to the logging mode or shift and job counts
            // apply to the next tracking start.
            app.loggingMode = app.prefs.getInt("cbp_loggingmode", app.loggingMode);
            app.activeShiftCount = app.prefs.getInt("ActiveShiftCount", app.activeShiftCount);
            app.activeJobCount = app.prefs.getInt("ActiveJobCount", app.activeJobCount);

            // Logging modes: 3 always, 0 never, 2 while a shift is active, 1 while a job is active.
            final int loggingMode = app.loggingMode;
            if (loggingMode == 3)
                app.loggingEnabled = true;
            else if (loggingMode == 0)
                app.loggingEnabled = false;
            else if (loggingMode == 2)
                app.loggingEnabled = app.activeShiftCount > 0;
            else if (loggingMode == 1)
                app.loggingEnabled = app.activeJobCount > 0;
            else
                app.loggingEnabled = false;

            logger.log(CLASSTAG + "Location logging ON");

            if (app.locationTracker != null)
                app.locationTracker.start2();
        } catch (Exception ex) {
            app.logException(CLASSTAG, ex, null);
        }
    }

    /**
     * Replaces the local group register with the rows of a server result table. It counts the rows
     * and, when there are any, deletes every local group and inserts each row in order. It then
     * resets the pending and populated flags and recomputes the active privacy groups. A null
     * table only logs.
     */
    public final void syncGroupRegisterFromDb(DataTable groupTable) {
        final String CLASSTAG = String.format(app.locale, "%s.SyncGroupRegister_FromDB: ", CLASS_NAME);
        try {
            logger.log(CLASSTAG + "Start");

            if (groupTable == null) {
                logger.log(CLASSTAG + "D.dsMyGroupRegister == null");
                return;
            }

            groupTable.moveFirst();

            final int ncols = groupTable.metaData.getColumnNames().length;
            final int nrows = groupTable.rows.length;

            logger.log(String.format(app.locale, "%s dsMyGroupRegister: ncols=%d, nrows=%d", CLASSTAG, ncols, nrows));

            final String msg = String.format(app.locale, "%d groups for this device", nrows);
            logger.log(String.format(app.locale, "%s %s", CLASSTAG, msg));

            // Records the server row count as the synced count, even when it is zero.
            groupCountSynced = (long) nrows;

            // An empty table leaves the local register untouched, so a server result with no rows
            // does not wipe local groups.
            if (nrows > 0) {
                // One row object and one column map are reused for every insert; load overwrites
                // the row from the current cursor position.
                LocalDatabase.GroupRegisterTable.GroupRow row = app.localDatabase.groupRegister.new GroupRow();
                LocalDatabase.GroupRegisterTable.GroupColumns columns = app.localDatabase.groupRegister.new GroupColumns(groupTable);

                app.localDatabase.groupRegister.delete(null);

                for (int i = 0; i < nrows; i++) {
                    row.load(columns, groupTable);
                    app.localDatabase.groupRegister.insert(row);
                    groupTable.moveNext();
                    // Stops early if the cursor passes its last row before nrows inserts have been
                    // made.
                    if (groupTable.rowSet.isAfterLast())
                        break;
                }

                app.groupsReloadPending = false;
                app.activeGroupsPopulated = false;
                app.getMyActiveGroupRegisterPrivacyGroups(CLASSTAG, false);
            }
        } catch (Exception ex) {
            app.logException(CLASSTAG, ex, null);
        }
    }

    /**
     * When the refresh timer has not ticked for over 300000 ms (5 minutes) and at least one
     * activity exists, a local broadcast of closeAction is sent, followed by a 3 s pause. A
     * null timestamp returns at once.
     */
    public final void checkTmrRefreshWatchdog() {
        final String CLASSTAG = String.format("%s.ActivityClose_tmrRefresh_watchdog: ", CLASS_NAME);
        try {
            // A null timestamp means the refresh timer has not reported, so there is nothing to
            // measure.
            if (app.eventQueue.lastTmrRefreshMs == null)
                return;

            logger.log(CLASSTAG + "last_tmrRefresh_ms=" + logger.formatIsoUtcMillis(app.eventQueue.lastTmrRefreshMs));

            // For example, a last tick 300001 ms ago triggers the close broadcast, while 300000 ms
            // does not.
            if (logger.millisSince(app.eventQueue.lastTmrRefreshMs) > 300000L) {
                logger.log(CLASSTAG + "u.age_ms(LTA.TMM.last_tmrRefresh_ms) > u.msMin(5L)");
                try {
                    if (app.mainActivity != null || app.groupsActivity != null || app.settingsActivity != null
                            || app.tasksActivity != null || app.placesActivity != null || app.storyActivity != null) {
                        logger.log(CLASSTAG + "sendBroadcast " + app.closeAction);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(app.closeAction));
                        logger.sleep(3000);
                        Runtime.getRuntime().gc();
                    } else {
                        logger.log(CLASSTAG + "no activities running");
                    }
                } catch (Exception ex) {
                    app.logException(CLASSTAG, ex, null);
                }
            } else {
                logger.log(CLASSTAG + "u.age_ms(LTA.TMM.last_tmrRefresh_ms) <= u.msMin(5L)");
            }
        } catch (Exception ex) {
            app.logException(CLASSTAG, ex, null);
        }
    }

    /**
     * Collects batches of 10 accelerometer readings. For each full batch it computes per-axis
     * means and standard deviations, classifies the device as moving, moved, still or in a known
     * orientation, and writes the result to the motion log and app.myDevice.motionInfo. It is
     * started and stopped around a 2.5 s window by heartbeatDbRefresh.
     */
    public class AccelerometerListener implements SensorEventListener {
        public boolean listening = false;
        public boolean hasSensor = false;
        public int eventCount = 0;

        public SensorManager sensorManager;
        public Sensor sensor;

        public class SensorSample {
            public double x;
            public double y;
            public double z;

            public double magnitude;

            public double xSquared;
            public double ySquared;
            public double zSquared;
            public double magnitudeSquared;
        }

        /**
         * A fixed 10-slot buffer indexed by eventCount. A full buffer ends the batch, so its
         * length is also the sample count used in every average.
         */
        public SensorSample[] samples = new SensorSample[10];

        /**
         * Leaves hasSensor false and sets a "No ACCELEROMETER." text when there is no sensor
         * manager or no accelerometer in the sensor list. Exceptions are logged and also leave
         * hasSensor false.
         */
        public AccelerometerListener() {

            final String CLASSTAG = String.format("%s.AccelerometerListener: NEW ", CLASS_NAME);
            try {
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

                if (sensorManager == null) {
                    app.myDevice.motionInfo.strSensor = "No " + "ACCELEROMETER" + ".";
                    return;
                }

                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

                // The default sensor is discarded; the accelerometer is taken from the full sensor list.
                sensor = null;

                // Takes the first non-null sensor of accelerometer type from the full list.
                List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);

                for (int y = 0; y < deviceSensors.size(); y++) {
                    Sensor currSensor = deviceSensors.get(y);
                    if (currSensor == null) {
                        continue;
                    }

                    if (currSensor.getType() != Sensor.TYPE_ACCELEROMETER)
                        continue;

                    sensor = currSensor;
                    break;
                }

                if (sensor == null) {
                    app.myDevice.motionInfo.strSensor = "No " + "ACCELEROMETER" + ".";
                    return;
                }

                hasSensor = true;
            } catch (Exception ex) {
                app.logException(CLASSTAG, ex, null);
            }
        }

        /**
         * Starts one sampling batch. It clears the previous registration and the batch counters,
         * registers at SENSOR_DELAY_NORMAL, and on first use loads the last stored motion row,
         * which later batches compare against.
         */
        public void startListening() {
            final String CLASSTAG = String.format("%s.AccelerometerListener.Start: ", CLASS_NAME);

            if (!hasSensor) {
                app.myDevice.motionInfo.strSensor = "No " + "ACCELEROMETER" + ".";
                return;
            }

            // Unregistering first keeps a repeated start from leaving two registrations and drops
            // any half-filled batch.
            stopListening();

            try {
                eventCount = 0;

                app.myDevice.motionInfo.accuracy = (long) -1;
                app.myDevice.motionInfo.sampleCount = 0L;
                listening = true;

                // listening is set true before registering, then replaced by the registration
                // result, so a failed registration leaves it false and later events are refused.
                listening = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);

                // Reads the newest motion row by RowID. With an empty table, a fresh row for this
                // device serves as the baseline, so the first batch always has a previous state to
                // compare against.
                if (app.myDevice.motionInfo.lastMotion == null) {
                    Cursor cursor = null;
                    try {
                        cursor = app.logDatabase.motionTable.query(null, "RowID DESC", "1");
                        cursor.moveToFirst();

                        if (cursor.getCount() <= 0) {

                            logger.log(CLASSTAG + "Select MotionLog: row not found");

                            app.myDevice.motionInfo.lastMotion = app.logDatabase.motionTable.newRowFromNothing(app.myDevice.deviceId);
                        } else {
                            app.myDevice.motionInfo.lastMotion = app.logDatabase.motionTable.rowFromCursor(cursor);
                        }
                    } catch (Exception ex) {
                        app.logException(CLASSTAG + "init motionInfo.lastMotion: ", ex, null);
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }
            }
            catch (Exception ex) {
                app.logException(CLASSTAG, ex, null);
            }

            logger.log(String.format(app.locale, "%s Listening %s", CLASSTAG, listening ? "ON" : "FAILED"));
        }

        /**
         * Safe to call repeatedly. It unregisters this listener from every sensor and logs the
         * event count only when a batch was in progress.
         */
        public void stopListening() {
            final String CLASSTAG = String.format("%s.AccelerometerListener.Stop: ", CLASS_NAME);

            try {
                if (sensorManager != null) {
                    sensorManager.unregisterListener(this);
                }
            } catch (Exception ex) {
                app.logException(CLASSTAG, ex, null);
            }

            if (listening)
                logger.log(String.format(app.locale, "%s Listening OFF, eventCount==%d", CLASSTAG, eventCount));

            listening = false;
        }

        /**
         * Records the sensor description, range, resolution and accuracy into motionInfo. Any
         * exception stops listening.
         */
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            final String CLASSTAG = String.format("%s.AccelerometerListener.onAccuracyChanged: ", CLASS_NAME);
            try {
                if (!listening) {
                    logger.log(CLASSTAG + "ERROR. onAccuracyChanged while IsListening is OFF.");
                    app.logEvent(CLASSTAG, "ERROR. onAccuracyChanged while IsListening is OFF.", null, null);
                }

                if (app.myDevice == null) {
                    logger.log(CLASSTAG + "LTA.MyDevice == null");
                    app.logEvent(CLASSTAG, "LTA.MyDevice == null", null, null);
                }

                if (app.myDevice.motionInfo == null) {
                    logger.log(CLASSTAG + "LTA.MyDevice.motionInfo == null");
                    app.logEvent(CLASSTAG, "LTA.MyDevice.motionInfo == null", null, null);
                }

                if (sensor == null) {
                    logger.log(CLASSTAG + "sensor == null");
                    app.logEvent(CLASSTAG, "sensor == null", null, null);
                } else {
                    app.myDevice.motionInfo.strSensor = "{Sensor name='" + sensor.getName()
                            + "', vendor='" + sensor.getVendor()
                            + "', version=" + sensor.getVersion()
                            + ", type=" + sensor.getType()
                            + ", maxRange=" + sensor.getMaximumRange()
                            + ", Resolution=" + sensor.getResolution()
                            + ", power=" + sensor.getPower()
                            + ", minDelay=" + sensor.getMinDelay()
                            + "}";

                    app.myDevice.motionInfo.maxRange = (double) sensor.getMaximumRange();
                    app.myDevice.motionInfo.resolution = (double) sensor.getResolution();

                    String msg = String.format(app.locale, "sensor=%s, Accuracy=%d, eventCount==%d"
                            , sensor.toString()
                            , accuracy, eventCount);

                    logger.log(CLASSTAG + msg);
                }

                app.myDevice.motionInfo.accuracy = (long) accuracy;
            } catch (Exception ex) {
                app.logException(CLASSTAG, ex, null);
                stopListening();
            }
        }

        /**
         * Adds one reading to the buffer. On the tenth it stops listening, summarises the batch,
         * classifies motion, writes the motion log and builds motionText. Readings arriving while
         * listening is false are ignored.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            final String CLASSTAG = String.format("%s.AccelerometerListener.onSensorChanged: ", CLASS_NAME);
            try {
                if (!listening)    {
                    logger.log(CLASSTAG + "ERROR. onSensorChanged while IsListening is OFF.");
                    return;
                }

                final int currAccuracy = event.accuracy;

                final double x = event.values[0];
                final double y = event.values[1];
                final double z = event.values[2];

                final double xSquared = x * x;
                final double ySquared = y * y;
                final double zSquared = z * z;

                final double magnitudeSquared = xSquared + ySquared + zSquared;
                // The squared components are kept per sample so the batch can compute variances
                // without a second pass over the raw values.
                final double magnitude = Math.sqrt(Math.abs(magnitudeSquared));

                // The sensor description is filled from the event only when onAccuracyChanged has
                // not already set it.
                if (app.myDevice.motionInfo.strSensor == null) {
                    Sensor currSensor = event.sensor;

                    if (currSensor == null) {
                        logger.log(CLASSTAG + "sensor == null");
                        app.logWarning(CLASSTAG, "sensor == null");

                        app.myDevice.motionInfo.strSensor = "{No Sensor}";
                    } else {
                        app.myDevice.motionInfo.strSensor = "{Sensor name='" + currSensor.getName()
                                + "', vendor='" + currSensor.getVendor()
                                + "', version=" + currSensor.getVersion()
                                + ", type=" + currSensor.getType()
                                + ", maxRange=" + currSensor.getMaximumRange()
                                + ", Resolution=" + currSensor.getResolution()
                                + ", power=" + currSensor.getPower()
                                + ", minDelay=" + currSensor.getMinDelay()
                                + "}";

                        app.myDevice.motionInfo.maxRange = (double) currSensor.getMaximumRange();
                        app.myDevice.motionInfo.resolution = (double) currSensor.getResolution();

                        String msg = String.format(app.locale, "sensor=%s, Accuracy=%d, eventCount==%d"
                                , currSensor.toString(),
                                currAccuracy, eventCount);

                        logger.log(CLASSTAG + msg);
                    }

                    app.myDevice.motionInfo.accuracy = (long) currAccuracy;
                }

                samples[eventCount] = new SensorSample();
                samples[eventCount].x = x;
                samples[eventCount].y = y;
                samples[eventCount].z = z;
                samples[eventCount].magnitude = magnitude;
                samples[eventCount].xSquared = xSquared;
                samples[eventCount].ySquared = ySquared;
                samples[eventCount].zSquared = zSquared;
                samples[eventCount].magnitudeSquared = magnitudeSquared;

                eventCount++;

                // Stopping before the computation ensures no further event writes into the buffer
                // while it is being summed.
                if (eventCount >= samples.length) {
                    stopListening();

                    double totalX = 0.0;
                    double totalY = 0.0;
                    double totalZ = 0.0;

                    double totalMagnitude = 0.0;

                    double totalXsquared = 0.0;
                    double totalYsquared = 0.0;
                    double totalZsquared = 0.0;

                    double totalMagnitudeSquared = 0.0;

                    for (int i = 0; i < samples.length; i++) {
                        totalX += samples[i].x;
                        totalY += samples[i].y;
                        totalZ += samples[i].z;
                        totalXsquared += samples[i].xSquared;
                        totalYsquared += samples[i].ySquared;
                        totalZsquared += samples[i].zSquared;
                        totalMagnitudeSquared += samples[i].magnitudeSquared;

                        totalMagnitude += samples[i].magnitude;
                    }

                    final double xAvg = totalX / (double) samples.length;
                    final double yAvg = totalY / (double) samples.length;
                    final double zAvg = totalZ / (double) samples.length;

                    // Population standard deviation from running sums: sqrt(|Σx² − Σx·mean| / n).
                    // For example, five readings of 9 and five of 11 give Σx = 100, mean 10, Σx² =
                    // 1010, so (1010 − 1000) / 10 = 1 and the deviation is 1. abs guards against
                    // small negative results from rounding.
                    final double xStd = Math.sqrt(Math.abs((totalXsquared - (totalX * xAvg)) / samples.length));
                    final double yStd = Math.sqrt(Math.abs((totalYsquared - (totalY * yAvg)) / samples.length));
                    final double zStd = Math.sqrt(Math.abs((totalZsquared - (totalZ * zAvg)) / samples.length));
                    // Same formula for the magnitude, with the mean written inline as
                    // totalMagnitude / n.
                    final double magStd = Math.sqrt(Math.abs((totalMagnitudeSquared - (totalMagnitude * (totalMagnitude / (double) samples.length))) / samples.length));

                    logger.log(String.format(app.locale, "%s xAvg=%f, xStd=+/-%f, n==%d", CLASSTAG, xAvg, xStd, samples.length));
                    logger.log(String.format(app.locale, "%s yAvg=%f, yStd=+/-%f, n==%d", CLASSTAG, yAvg, yStd, samples.length));
                    logger.log(String.format(app.locale, "%s zAvg=%f, zStd=+/-%f, n==%d", CLASSTAG, zAvg, zStd, samples.length));
                    logger.log(String.format(app.locale, "%s gAvg=%f, gStd=+/-%f, n==%d", CLASSTAG, totalMagnitude / (double) samples.length, magStd, samples.length));

                    // mNewStatus is the same object as app.myDevice.motionInfo, so writes through
                    // either name change the same state. lastStatus is the previous batch's stored
                    // row.
                    final ActionLog.MotionMonitor.DeviceStatus mNewStatus = app.myDevice.motionInfo;
                    LogDatabase.MotionLogTable.MotionLogRow lastStatus = app.myDevice.motionInfo.lastMotion;

                    app.myDevice.motionInfo.timeMs = logger.nowUtcMillis();
                    app.myDevice.motionInfo.sampleCount = (long) samples.length;

                    mNewStatus.xAvg = xAvg;
                    mNewStatus.yAvg = yAvg;
                    mNewStatus.zAvg = zAvg;
                    mNewStatus.gAvg = totalMagnitude / (double) samples.length;

                    mNewStatus.xStd = xStd;
                    mNewStatus.yStd = yStd;
                    mNewStatus.zStd = zStd;
                    mNewStatus.gStd = magStd;

                    mNewStatus.strMotionInfo = mNewStatus.toString();
                    mNewStatus.motionSummary = mNewStatus.buildSummary();

                    final double MOTION_THRESHOLD = app.myDevice.thresholds.motionThreshold;

                    // The previous chart is cut to 11 characters and stripped of newlines before a
                    // new symbol is prepended, so the chart holds at most 12 symbols with the
                    // newest first. For example, "-&---------" becomes "#-&---------" on a moving
                    // batch.
                    mNewStatus.motionChart = lastStatus.motionChart;

                    if (mNewStatus.motionChart.length() > 11)
                        mNewStatus.motionChart = mNewStatus.motionChart.substring(0, 11);

                    mNewStatus.motionChart = mNewStatus.motionChart.replace("\n", "");

                    // Position codes: 1 moving, 2 new position, 3 other position, 4..13 recognised orientations.
                    if (xStd > MOTION_THRESHOLD
                            || yStd > MOTION_THRESHOLD
                            || zStd > MOTION_THRESHOLD
                            || magStd > MOTION_THRESHOLD) {
                        mNewStatus.motionDetected = 1L;
                        mNewStatus.motionState = 1;
                        mNewStatus.motionStateStr = "Moving";
                        mNewStatus.motionLabel = "# Moving";

                        mNewStatus.motionChart = String.format(app.locale, "%s%s", "#", mNewStatus.motionChart);
                    } else {
                        // Without movement, a change of more than 1.5 in any axis mean from the
                        // previous batch counts as a new position; otherwise the device is still.
                        if (Math.abs(xAvg - lastStatus.xAvg.doubleValue()) > 1.5
                                || Math.abs(yAvg - lastStatus.yAvg.doubleValue()) > 1.5
                                || Math.abs(zAvg - lastStatus.zAvg.doubleValue()) > 1.5) {
                            mNewStatus.motionDetected = 1L;
                            mNewStatus.motionState = 2;

                            mNewStatus.motionStateStr = "New_Position";
                            mNewStatus.motionLabel = "& Moved";

                            mNewStatus.motionChart = String.format(app.locale, "%s%s", "&", mNewStatus.motionChart);
                        } else {
                            mNewStatus.motionDetected = 0L;
                            mNewStatus.motionState = 3;

                            mNewStatus.motionStateStr = "Other_Position";
                            mNewStatus.motionLabel = "- Still";

                            mNewStatus.motionChart = String.format(app.locale, "%s%s", "-", mNewStatus.motionChart);
                        }

                        // A recognised rest orientation replaces only motionState and its name, so
                        // motionDetected, the label and the chart keep the moved or still result.
                        // Tests run in order with inclusive bounds. For example, means of 0.2,
                        // 9.8, 0.5 give Portrait_up (4), and 0.2, 8.0, 4.0 give Portrait_cradle_up
                        // (10). Means that match no range keep state 2 or 3.
                        if (inRange(xAvg, -1.5, 1.5)
                                && inRange(yAvg, 9.0, 11.0)
                                && inRange(zAvg, -1.5, 1.5)) {
                            mNewStatus.motionState = 4;
                            mNewStatus.motionStateStr = "Portrait_up";
                        } else if (inRange(xAvg, -1.5, 1.5)
                                && inRange(yAvg, -11.0, -9.0)
                                && inRange(zAvg, -1.5, 1.5)) {
                            mNewStatus.motionState = 5;
                            mNewStatus.motionStateStr = "Portrait_down";
                        } else if (inRange(xAvg, 9.0, 11.0)
                                && inRange(yAvg, -1.5, 1.5)
                                && inRange(zAvg, -1.5, 1.5)) {
                            mNewStatus.motionState = 6;
                            mNewStatus.motionStateStr = "Landscape_up";
                        } else if (inRange(xAvg, -11.0, -9.0)
                                && inRange(yAvg, -1.5, 1.5)
                                && inRange(zAvg, -1.5, 1.5)) {
                            mNewStatus.motionState = 7;
                            mNewStatus.motionStateStr = "Landscape_down";
                        } else if (inRange(xAvg, -1.5, 1.5)
                                && inRange(yAvg, -1.5, 1.5)
                                && inRange(zAvg, 9.0, 11.0)) {
                            mNewStatus.motionState = 8;
                            mNewStatus.motionStateStr = "Face_up";
                        } else if (inRange(xAvg, -1.5, 1.5)
                                && inRange(yAvg, -1.5, 1.5)
                                && inRange(zAvg, -11.0, -9.0)) {
                            mNewStatus.motionState = 9;
                            mNewStatus.motionStateStr = "Face_down";
                        } else if (inRange(xAvg, -1.5, 1.5)
                                && inRange(yAvg, 7.0, 10.0)
                                && inRange(zAvg, 1.5, 7.0)) {
                            mNewStatus.motionState = 10;
                            mNewStatus.motionStateStr = "Portrait_cradle_up";
                        } else if (inRange(xAvg, -1.5, 1.5)
                                && inRange(yAvg, -10.0, -7.0)
                                && inRange(zAvg, 1.5, 7.0)) {
                            mNewStatus.motionState = 11;
                            mNewStatus.motionStateStr = "Portrait_cradle_down";
                        } else if (inRange(xAvg, 7.0, 10.0)
                                && inRange(yAvg, -1.5, 1.5)
                                && inRange(zAvg, 1.5, 7.0)) {
                            mNewStatus.motionState = 12;
                            mNewStatus.motionStateStr = "Landscape_cradle_up";
                        } else if (inRange(xAvg, -10.0, -7.0)
                                && inRange(yAvg, -1.5, 1.5)
                                && inRange(zAvg, 1.5, 7.0)) {
                            mNewStatus.motionState = 13;
                            mNewStatus.motionStateStr = "Landscape_cradle_down";
                        }
                    }

                    logger.log(String.format(app.locale, "%s %s %s %s", CLASSTAG, mNewStatus.motionLabel, mNewStatus.motionStateStr, mNewStatus.motionChart));

                    // The row is stored with the current storyId, which the heartbeat clears to
                    // null. The location row is linked only when a story id is set.
                    motionId = app.logDatabase.motionTable.insertMotionInfo(mNewStatus, null, storyId);

                    if(storyId != null)
                        app.logDatabase.locationTable.updateMotionRowId(storyId, motionId);

                    final long nowMillis = logger.nowUtcMillis();
                    Long recentFirstMotionToday_ms = null;

                    // motionEventMs marks when the moving or still status last changed; it is also
                    // set when it has never been set.
                    if (!lastStatus.motionDetected.equals(mNewStatus.motionDetected) || app.myDevice.motionInfo.motionEventMs == null) {
                        app.myDevice.motionInfo.motionEventMs = nowMillis;
                    }

                    // The day start is found by formatting now as a date and parsing it back,
                    // which drops the time of day.
                    final String todayString = logger.formatMillisWith(nowMillis, "yyyy-MM-dd", "");

                    final long todayMillis = logger.parseDate2(todayString, "yyyy-MM-dd").getTime();

                    app.myDevice.motionInfo.lastMotionTodayMs = app.logDatabase.motionTable.getLastMotionBefore(null);
                    // A last motion from before the start of today is cleared, so the text shows
                    // "none" for today.
                    if (app.myDevice.motionInfo.lastMotionTodayMs != null && app.myDevice.motionInfo.lastMotionTodayMs < todayMillis)
                        app.myDevice.motionInfo.lastMotionTodayMs = null;
                    recentFirstMotionToday_ms = app.logDatabase.motionTable.getFirstMotionAfter(todayMillis);

                    if (recentFirstMotionToday_ms == null) {
                        logger.log(String.format(app.locale, "%s newFirstMotionToday_ms == null", CLASSTAG));
                    } else {

                        logger.log(String.format(app.locale, "%s newFirstMotionToday_ms == %d %s UTC", CLASSTAG,
                                recentFirstMotionToday_ms,
                                logger.formatIsoUtcMillis(recentFirstMotionToday_ms.longValue())));

                        logger.log(String.format(app.locale, "%s Event_FirstMotionToday_ms == %d %s UTC", CLASSTAG,
                                app.myDevice.eventTimes.firstMotionTodayMs,
                                logger.formatIsoUtcMillis(app.myDevice.eventTimes.firstMotionTodayMs)));

                        // When the first motion today differs from the one last recorded, story
                        // events are inserted for it and motion rows older than 2 days are pruned.
                        // Pruning happens only then, roughly once a day, not on every batch.
                        if (recentFirstMotionToday_ms.longValue() != app.myDevice.eventTimes.firstMotionTodayMs) {
                            logger.log(String.format(app.locale, "%s newFirstMotionToday_ms != Event_FirstMotionToday_ms", CLASSTAG));

                            app.insertFirstMotionTodayStoryEvents(recentFirstMotionToday_ms);

                            String whereClause = String.format(app.locale,
                                    "MotionTime_ms < %d",
                                    (logger.nowUtcMillis() - (logger.dayToMs(2L))));

                            final int deletedMotionRows = app.logDatabase.motionTable.delete(whereClause);

                            logger.log(String.format(app.locale,
                                    "Delete MotionLog where %s (%d rows deleted)", whereClause, deletedMotionRows));
                        } else {
                            logger.log(String.format(app.locale, "%s newFirstMotionToday_ms == Event_FirstMotionToday_ms", CLASSTAG));
                        }
                    }

                    app.myDevice.motionInfo.firstMotionTodayMs = recentFirstMotionToday_ms;
                    app.myDevice.motionInfo.lastMotionMs = app.logDatabase.motionTable.getLastMotionBefore(null);

                    // motionText holds newline-separated fields: label, chart, last motion today
                    // as ms and ISO text, first motion today the same way, motion event time,
                    // state number, state label, and last motion time, with a trailing newline.
                    // Missing times appear as "0" and "none".
                    StringBuilder stringBuilder = new StringBuilder();

                    stringBuilder.append(mNewStatus.motionLabel);
                    stringBuilder.append("\n");
                    stringBuilder.append(mNewStatus.motionChart);

                    if (app.myDevice.motionInfo.lastMotionTodayMs == null) {
                        stringBuilder.append("\n");
                        stringBuilder.append("0");
                        stringBuilder.append("\n");
                        stringBuilder.append("none");
                    } else {
                        stringBuilder.append("\n");
                        stringBuilder.append(String.format(app.locale, "%d", app.myDevice.motionInfo.lastMotionTodayMs));
                        stringBuilder.append("\n");
                        stringBuilder.append(logger.formatIsoUtcMillis(app.myDevice.motionInfo.lastMotionTodayMs));
                    }

                    if (app.myDevice.motionInfo.firstMotionTodayMs == null) {
                        stringBuilder.append("\n");
                        stringBuilder.append("0");
                        stringBuilder.append("\n");
                        stringBuilder.append("none");
                    } else {
                        stringBuilder.append("\n");
                        stringBuilder.append(String.format(app.locale, "%d", app.myDevice.motionInfo.firstMotionTodayMs));
                        stringBuilder.append("\n");
                        stringBuilder.append(logger.formatIsoUtcMillis(app.myDevice.motionInfo.firstMotionTodayMs));
                    }

                    stringBuilder.append("\n");
                    stringBuilder.append(String.format(app.locale, "%d", app.myDevice.motionInfo.motionEventMs));
                    stringBuilder.append("\n");
                    stringBuilder.append(logger.formatIsoUtcMillis(app.myDevice.motionInfo.motionEventMs));
                    stringBuilder.append("\n");
                    stringBuilder.append(String.format(app.locale, "%d", app.myDevice.motionInfo.motionState));
                    stringBuilder.append("\n");
                    // Indexes the label array by motionState, which ranges from 1 to 13, so labels
                    // must hold at least 14 entries.
                    stringBuilder.append(app.myDevice.motionIntervals.labels[app.myDevice.motionInfo.motionState]);

                    if (app.myDevice.motionInfo.lastMotionMs == null) {
                        stringBuilder.append("\n");
                        stringBuilder.append("0");
                        stringBuilder.append("\n");
                        stringBuilder.append("none");
                    } else {
                        stringBuilder.append("\n");
                        stringBuilder.append(String.format(app.locale, "%d", app.myDevice.motionInfo.lastMotionMs));
                        stringBuilder.append("\n");
                        stringBuilder.append(logger.formatIsoUtcMillis(app.myDevice.motionInfo.lastMotionMs));
                    }

                    stringBuilder.append("\n");

                    app.myDevice.motionInfo.motionText = stringBuilder.toString();

                    // The stored row is overwritten with this batch's values and becomes the
                    // baseline for the next comparison.
                    lastStatus.fillFromMotionInfo(mNewStatus, app.myDevice.deviceId);

                    app.myDevice.motionInfo.lastMotion = lastStatus;
                }

            } catch (Exception ex) {
                app.logError(CLASSTAG, ex);
                stopListening();
            }
        }
    }

    /**
     * Runs its body at most once per 24 hours (86400000 ms), timed by the "once_a_day_ms"
     * preference. With that key absent it runs at once and stores the key.
     */
    public void runOncePerDay()
    {
        // For example, with the stamp at T and now at T + 86399999, startDay is T − 1, which is
        // below T, so it returns. At T + 86400000 it runs.
        final long nowMillis = logger.nowUtcMillis();

        long startDay = nowMillis - 86400000L;

        if(startDay < app.prefs.getLong("once_a_day_ms", startDay))
            return;

        // The stamp is written before the work below, so an exception later in the method does not
        // make it run again within the day.
        app.prefs.edit().putLong("once_a_day_ms", nowMillis).commit();

        final String CLASSTAG = String.format("%s.HeartbeatThreadRunnable_run: ", CLASS_NAME);

        if (Build.VERSION.SDK_INT >= 23) {
            PowerManager pwrMgr = app.powerManager;

            // When the app is not exempt from battery optimisation, one story event of type 137 is
            // inserted for each active privacy group. An exception on any group stops the loop for
            // the remaining groups.
            if (!pwrMgr.isIgnoringBatteryOptimizations(app.packageName)){
                app.logEvent(CLASSTAG, "InsertAppBatteryOptimisedStoryEvents", null, null);

                ArrayList<LocalDatabase.GroupRegisterTable.GroupRow> mygroups;

                final String TAG = String.format(app.appInstance.locale, "%s.InsertAppBatteryOptimisedStoryEvents: ", "Lev_ThisApplication");

                app.dateTimeHelper.log(TAG);

                mygroups = app.appInstance.getMyActiveGroupRegisterPrivacyGroups(TAG, true);
                if (mygroups != null) {

                    for (int i = 0, len = mygroups.size(); i < len; i++) {
                        try {

                            LocalDatabase.GroupRegisterTable.GroupRow grc = mygroups.get(i);
                            if (grc == null) {
                                app.dateTimeHelper.log(TAG + "continue: grc == null");
                                continue;
                            }

                            LocalDatabase.StoryEventTable.StoryEventRow storyEv = app.newStoryEvent(grc.groupId);
                            if (storyEv == null) {
                                app.dateTimeHelper.log(TAG + "NewStoryEvent == null");
                                continue;
                            }

                            storyEv.eventType = 137L;
                            storyEv.description = "My Device App is Battery Optimised";
                            storyEv.eventTimeMs = nowMillis;
                            app.appInstance.localDatabase.storyEvents.insert(storyEv, true);

                        } catch (Exception ex) {
                            app.appInstance.logException(TAG, ex, null);
                            break;
                        }
                    }

                }
                else {
                    app.dateTimeHelper.log(TAG + "MyServiceGroupRegister == null, getMyActiveGroupRegisterPrivacyGroups FAILED");
                }

                app.darkTheme = true;
                app.prefs.edit().putBoolean("ask_ignore_battery_optimisation", app.darkTheme).commit();
            }
        }

    }

    /**
     * Returns unless at least 604800000 ms (7 days) have passed since the stamp under
     * once_a_week_ms; when that much time has passed it stores the current time as the new stamp.
     */
    public void runOncePerWeek()
    {
        final long nowMillis = logger.nowUtcMillis();

        long startDay = nowMillis - 604800000L;

        if(startDay < app.prefs.getLong("once_a_week_ms", startDay + 86400000L))
            return;

        app.prefs.edit().putLong("once_a_week_ms", nowMillis).commit();
    }

    /**
     * Both bounds are inclusive. For example, inRange(1.5, -1.5, 1.5) is true, which is why a z
     * mean of exactly 1.5 matches Portrait_up before the cradle tests are reached.
     */
    public boolean inRange(double testValue, double lowerLimit, double upperLimit) {
        return (testValue >= lowerLimit && testValue <= upperLimit);
    }
}
