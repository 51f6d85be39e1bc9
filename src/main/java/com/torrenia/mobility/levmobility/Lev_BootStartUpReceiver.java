/*
 * Starts LevService_Monitor when this receiver gets a broadcast, choosing the start call by API
 * level.
 */
package com.torrenia.mobility.levmobility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class Lev_BootStartUpReceiver extends BroadcastReceiver
{
    public String tag = "Lev_BootStartUpReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        String logtag = String.format("%s.onReceive(): ", tag);

        try
        {
            Intent pushIntent;

            pushIntent = new Intent(context, LevService_Monitor.class);

            // From Android O, a service started from a receiver must use startForegroundService,
            // and the service must then call startForeground shortly after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(pushIntent);
            } else {
                context.startService(pushIntent);
            }

        }
        catch (Exception e)
        {
            // Failures are printed and logged under the package name, and nothing is retried.
            e.printStackTrace();
            Log.d(context.getPackageName(), String.format("%s Exception: %s", logtag, e.getMessage()));

        }
    }

}
