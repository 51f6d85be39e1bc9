/*
 * Maps numeric sync status codes to display names, and wraps one SMS send in a Runnable that logs
 * the destination and body before sending; send failures are logged rather than thrown.
 */
package com.torrenia.mobility.levmobility;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.telephony.SmsManager;
import android.widget.ToggleButton;

import app.log.ActionLog;
import app.ui.handlers.ImageHelper;
import app.ui.handlers.LocalDatabase;
import app.ui.handlers.TabPageGroup;
import com.torrenia.mobility.trustedlocationaid.R;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Scanner;

public class Lev_ThisApplication extends ActionLog {
    public static final class SyncStatus {
        public static final String[] statusNames = new String[]{"Unknown", "Offline", "Online", "Error", "InSync"};

        /**
         * Codes 0 through 4 index statusNames directly, so 2 gives "Online"; any other code, such
         * as -1 or 5, returns an empty string instead of throwing.
         */
        public static String getStatusName(int statusCode) {
            return (statusCode >= 0 && statusCode <= 4) ? statusNames[statusCode] : "";
        }
    }

    public class SendSmsRunnable implements Runnable {
        public String destination;
        public String body;

        public SendSmsRunnable(String destination, String body) {
            this.destination = destination;
            this.body = body;
        }

        @Override
        public void run() {
            String localFileName = "Lev_ThisApplication".concat(".Runnable_Send_SMS.run(): ");
            dateTimeHelper.writeToLog(String.format(appInstance.locale, "%s %s %s", localFileName, destination, body));
            try {
                // The null service centre and null sent and delivery intents mean no delivery
                // callback; any exception goes to logError instead of escaping run().
                SmsManager.getDefault().sendTextMessage(destination, null, body, null, null);
            } catch (Exception ex) {
                appInstance.logError(localFileName, ex, null);
            }

        }
    }
}
