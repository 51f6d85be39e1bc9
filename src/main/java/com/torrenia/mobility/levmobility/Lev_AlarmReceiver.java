/*
 * On each alarm broadcast, restarts the monitor service's heartbeat when the service exists. On
 * Android M and later it always does so, and on earlier versions only when more than 30 seconds of
 * elapsed time have passed since the stored createdTime.
 */
package com.torrenia.mobility.levmobility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import app.log.DateTimeHelper;

public class Lev_AlarmReceiver extends BroadcastReceiver
{
    public Lev_ThisApplication app;
    public String tag = "Lev_AlarmReceiver";
    public DateTimeHelper logger;


    @Override
    public void onReceive(Context context, Intent intent)
    {
        String logtag = String.format("%s.onReceive: ", tag);
        try
        {
            app = (Lev_ThisApplication) context.getApplicationContext();
            logger = app.dateTimeHelper;

            long nowMillis = SystemClock.elapsedRealtime();
            long nowUpMillis = SystemClock.uptimeMillis();
            long SomeMillisAgo = nowMillis - app.createdTime;
            long timesincekick = nowUpMillis - app.resumedTime;


            // Both times are overwritten before the check, so a skipped alarm still moves the
            // window: with a stored time of 100000 ms and a current time of 125000 ms, the gap is
            // 25000, the receiver returns, and the next alarm measures from 125000.
            app.createdTime = nowMillis;
            app.resumedTime = nowUpMillis;


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // send this in any case....
                if (app.monitorService != null) {
                    app.monitorService.heartbeatStart(false);
                }
            }
            else if(SomeMillisAgo > 30000)
            {
               {
                  if(app.monitorService != null)
                  {
                      app.monitorService.heartbeatStart(false);
                  }
               }
            }
            else
            {
                return;

            }

        }
        catch (Exception e)
        {
            app.logError(logtag, e, null);
        }
    }

}
