/*
 * Defines a Runnable that sends one plain-text SMS to a stored destination when run. It logs the
 * attempt first, then hands any send failure to the application's error logger so the exception
 * never leaves the thread.
 */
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
    /**
     * This is a non-static inner class, so each task must be created through an existing
     * Lev_ThisApplication instance. Its public fields are read only when run executes, so changes
     * made before then still take effect.
     */
    public class SendSmsTask implements Runnable {

        public String destination;
        public String body;


        public SendSmsTask(String destination, String body) {
            this.destination = destination;
            this.body = body;
        }

        @Override
        public void run() {

            String buildTag = "Lev_ThisApplication" + ".Runnable_Send_SMS.run(): ";

            // The attempt is logged before sending, so it is recorded even when the send then
            // throws.
            logger.log( String.format(appInstance.locale, "%s %s %s",
                buildTag, destination, body ));

            // No sent or delivery intents are passed, so the outcome is never reported back. The
            // catch stops failures such as a SecurityException or IllegalArgumentException from
            // propagating out of run.
            try {
                SmsManager.getDefault().sendTextMessage(destination, null, body, null, null);
            } catch (Exception e) {
                appInstance.logError(buildTag, e, null);
            }
        }
    }

}
