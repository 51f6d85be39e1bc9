/*
 * Holds a runnable that logs and then sends one text message to a destination number, and a lookup
 * that turns a sync status code into a display name. The runnable's destination and text are set
 * by its constructor and read only when run is called.
 */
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
    public class Runnable_Send_SMS  implements Runnable {

        public String dest;
        public String msg;

        @Override
        public void run() {
            String TAG = "Lev_ThisApplication" + ".Runnable_Send_SMS.run(): ";
            // The log entry is written before sending, so the attempt is recorded even if sending
            // fails.
            String logMsg = String.format(appInstance.Locale, "%s %s %s",TAG, dest, this.msg);
            dateTimeHelper.log(logMsg);

            try {
                SmsManager smsManager = SmsManager.getDefault();
                // Sent as a single text with null sent and delivery intents, so no result comes
                // back; any exception is logged rather than thrown.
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


    public static final class SyncStatus {
        public static final String statusName [] = { "Unknown", "Offline", "Online", "Error", "InSync" };

        public static String getStatusName(int code)
        {
            // Codes outside 0 to 4, the indexes of statusName, give an empty string instead of an
            // out-of-bounds exception; for example, 2 gives Online and 5 gives an empty string.
            if ( code < 0 || code > 4 )
                return "";
            return statusName[code];
        }
    }

}
