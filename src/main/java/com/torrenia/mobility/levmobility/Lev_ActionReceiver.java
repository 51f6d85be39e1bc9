/*
 * Handles system and app broadcasts by casting the context to Lev_ThisApplication and branching on
 * the intent action. The two app-defined actions read a group ID extra, and the ack action also
 * reads a max event ID, to update shared state or the local story events and then post a sync
 * notification. Screen and user-present actions record timestamps on the shared event queue and
 * persist them in preferences. Power actions toggle the battery flag. Battery, airplane and
 * shutdown actions choose an ActionLog category that is logged at the end. Any exception goes to
 * the app's error logger.
 */
package com.torrenia.mobility.levmobility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import app.log.ActionLog;
import app.log.DateTimeHelper;

public class Lev_ActionReceiver extends BroadcastReceiver
{
    public String tag = "Lev_ActionReceiver";
    /**
     * Set from the application context on each broadcast, so both are null until onReceive has run
     * on this instance.
     */
    public Lev_ThisApplication app;
    public DateTimeHelper logger;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String logtag = String.format("%s.onReceive: ", tag);
        try {

            app = (Lev_ThisApplication) context.getApplicationContext();
            logger = app.dateTimeHelper;

            String intentAction = "";

            String logstring = "";
            // cat stays null for actions without an ActionLog category, and the final log step
            // needs both recognized and a non-null cat, so the screen and user-present branches
            // only reach the debug logger.
            Integer cat=null;
            boolean recognized = false;

            // If the intent has no action, getAction returns null and the equals call below
            // throws, which ends in the catch block.
            intentAction = intent.getAction();
            logger.log(String.format("%s getAction() = %s", logtag, intentAction));

            if (intentAction.equals(app.activityAction))
            {
                // A missing extra defaults to 0, which takes the early return below, so only a
                // positive ID is stored in app.lastEventTime and triggers a notification.
                long RegGroupID = intent.getLongExtra("RegGroupID", 0);
                    logger.log(String.format("%s %s RegGroupID = %d",
                            logtag,
                            intentAction,
                            RegGroupID));

                    if(RegGroupID > 0)
                    {
                        logger.log(String.format("%s %s QuickStart to group %d story section",
                                logtag,
                                intentAction,
                                RegGroupID));

                        app.lastEventTime = RegGroupID;

                        // only the group actions post the sync notification
                        app.postSyncNotification(logtag, false);
                    }
                    else
                    {
                        // Returning here skips the final log step, which would do nothing anyway
                        // because cat is still null.
                        return;
                    }

            }
            else if (intentAction.equals(app.ackGroupAction))
            {
                long RegGroupID = intent.getLongExtra("RegGroupID", 0);
                long MaxEventLogID = intent.getLongExtra("MaxEventLogID", 0);
                    logger.log(String.format("%s %s RegGroupID = %d MaxEventLogID = %d",
                            logtag,
                            intentAction,
                            RegGroupID,
                            MaxEventLogID));

                    // Both IDs must be positive: for example, RegGroupID 7 with MaxEventLogID 0
                    // (extra absent) returns without acking or posting.
                    if(RegGroupID > 0 && MaxEventLogID > 0)
                    {
                        logger.log(String.format("%s %s Acking group %d up to event %d",
                                logtag,
                                intentAction,
                                RegGroupID,
                                MaxEventLogID));

                        // The ack on the local story events runs before the sync notification is
                        // posted, so the notification follows the database call.
                        app.localDatabase.storyEvents.ackUpTo(RegGroupID, MaxEventLogID);

                        app.postSyncNotification(logtag, false);
                    }
                    else
                    {

                        return;
                    }

            }
            else if (intentAction.equals(Intent.ACTION_SCREEN_OFF))
            {
                // The interactive state is only read for the log text and does not change any
                // stored value.
                logstring = String.format("ACTION_SCREEN_OFF: isInteractive() = %s", !isInteractive2()?"FALSE":"TRUE");
                recognized = true;
                app.eventQueue.addScreenEvent("Screen_OFF");
                app.eventQueue.screenOn = false;
                // The screen-on warning is checked before the off time is stored, while the screen still counts as on.
                app.checkScreenOnWarning();
                app.eventQueue.screenOffMs = logger.nowUtcMillis();
                // commit() writes synchronously on the receiver's thread, so the stored off time
                // is saved before the logs and the off warning run.
                app.prefs.edit().putLong("ScreenOff_ms", app.eventQueue.screenOffMs).commit();
                logger.log(logstring);
                logger.log(String.format("%s ScreenOn_ms == %d %s UTC", logtag, app.eventQueue.screenOnMs, logger.formatIsoUtcMillis(app.eventQueue.screenOnMs)));
                logger.log(String.format("%s ScreenOff_ms == %d %s UTC", logtag, app.eventQueue.screenOffMs, logger.formatIsoUtcMillis(app.eventQueue.screenOffMs)));
                logger.log(String.format("%s UserPresent_ms == %d %s UTC", logtag, app.eventQueue.userPresentMs, logger.formatIsoUtcMillis(app.eventQueue.userPresentMs)));
                // The screen-off warning runs after screenOffMs is updated, so it sees the new off time.
                app.checkScreenOffWarning();

            }
            else if (intentAction.equals(Intent.ACTION_SCREEN_ON))
            {
                logstring = String.format("ACTION_SCREEN_ON: isInteractive() = %s", !isInteractive2()?"FALSE":"TRUE");
                recognized = true;
                app.eventQueue.addScreenEvent("Screen_ON");
                app.eventQueue.screenOn = true;
                // Unlike the off branch, no warning check runs here, and screenOn is set before
                // the new on time is stored.
                app.eventQueue.screenOnMs = logger.nowUtcMillis();
                app.prefs.edit().putLong("ScreenOn_ms", app.eventQueue.screenOnMs).commit();
                logger.log(logstring);
                logger.log(String.format("%s ScreenOn_ms == %d %s UTC", logtag, app.eventQueue.screenOnMs, logger.formatIsoUtcMillis(app.eventQueue.screenOnMs)));
                logger.log(String.format("%s ScreenOff_ms == %d %s UTC", logtag, app.eventQueue.screenOffMs, logger.formatIsoUtcMillis(app.eventQueue.screenOffMs)));
                logger.log(String.format("%s UserPresent_ms == %d %s UTC", logtag, app.eventQueue.userPresentMs, logger.formatIsoUtcMillis(app.eventQueue.userPresentMs)));

            }
            else if (intentAction.equals(Intent.ACTION_USER_PRESENT))
            {
                recognized = true;
                logstring = String.format("ACTION_USER_PRESENT:");
                // Only the user-present time changes here, and the screen flags stay as the screen
                // events left them.
                app.eventQueue.userPresentMs = logger.nowUtcMillis();
                app.prefs.edit().putLong("UserPresent_ms", app.eventQueue.userPresentMs).commit();
                logger.log(logstring);
                logger.log(String.format("%s ScreenOn_ms == %d %s UTC", logtag, app.eventQueue.screenOnMs, logger.formatIsoUtcMillis(app.eventQueue.screenOnMs)));
                logger.log(String.format("%s ScreenOff_ms == %d %s UTC", logtag, app.eventQueue.screenOffMs, logger.formatIsoUtcMillis(app.eventQueue.screenOffMs)));
                logger.log(String.format("%s UserPresent_ms == %d %s UTC", logtag, app.eventQueue.userPresentMs, logger.formatIsoUtcMillis(app.eventQueue.userPresentMs)));
            }
            else if (intentAction.equals(Intent.ACTION_POWER_DISCONNECTED))
            {
                // Power changes only flip onBattery, and recognized stays false, so nothing
                // reaches the event log.
                app.eventQueue.onBattery = true;
            }
            else if (intentAction.equals(Intent.ACTION_POWER_CONNECTED))
            {
                app.eventQueue.onBattery = false;
            }
            else if (intentAction.equals(Intent.ACTION_BATTERY_LOW))
            {
                recognized = true;
                logstring = String.format("ACTION_BATTERY_LOW:");
                cat = ActionLog.BATTERY_LOW;
            }
            else if (intentAction.equals(Intent.ACTION_BATTERY_OKAY))
            {
                recognized = true;
                logstring = String.format("ACTION_BATTERY_OKAY:");
                cat = ActionLog.BATTERY_OKAY;
            }
            else if (intentAction.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED))
            {
                recognized = true;
                // A missing state extra counts as off, so the OFF category and airplane event are
                // used.
                boolean state = intent.getBooleanExtra("state", false);
                if(state)
                {
                    logstring = "ACTION_AIRPLANE_MODE_CHANGED: state = TRUE(ON)";
                    cat = ActionLog.AIRPLANE_ON;
                    app.eventQueue.addAirplaneEvent("AirplaneMode_ON");
                }
                else
                {
                    logstring = "ACTION_AIRPLANE_MODE_CHANGED: state = FALSE(OFF)";
                    cat = ActionLog.AIRPLANE_OFF;
                    app.eventQueue.addAirplaneEvent("AirplaneMode_OFF");
                }

            }
            else if (intentAction.equals(Intent.ACTION_SHUTDOWN))
            {
                recognized = true;
                logstring = String.format("ACTION_SHUTDOWN:");
                cat = ActionLog.SHUTDOWN;
            }

            // Reached by every branch that did not return, but only the battery, airplane and
            // shutdown branches set cat, so only they reach app.logEvent.
            if(recognized && cat != null)
            {
                app.logEvent(logtag, logstring, ActionLog.CATEGORY, cat);
            }
        }
        catch (Exception e)
        {
            // Errors from any branch, including a null action, end here and are not rethrown to
            // the system.
            app.logError(logtag, e, null);
        }

    }

    /**
     * Reports whether the device is interactive: API 20 and later use PowerManager.isInteractive,
     * and older versions fall back to isScreenOn. It reads app, so it works only after onReceive
     * has set that field.
     */
    public boolean isInteractive2()
    {
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        return Build.VERSION.SDK_INT >= 20 ? pm.isInteractive(): pm.isScreenOn();
    }

}
