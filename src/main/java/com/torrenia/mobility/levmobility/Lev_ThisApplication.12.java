/*
 * Maps status codes to display names, and builds a runnable that logs an SMS's destination and
 * text and then sends it as one text message. Any exception from the send is passed to the log
 * rather than thrown out of the thread.
 */
package com.torrenia.mobility.levmobility;

import android.app.Notification;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.telephony.SmsManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;

import app.log.ActionLog;
import app.ui.handlers.AppSettings;
import app.ui.handlers.DateFormatter;
import app.ui.handlers.DateFormatter.GroupTable.GroupRecord;
import app.ui.handlers.DateFormatter.StoryTable.StoryEvent;
import app.ui.handlers.LocaleHelper;
import com.torrenia.mobility.trustedlocationaid.R;
import java.sql.Timestamp;
import java.util.ArrayList;

public class Lev_ThisApplication extends ActionLog {
  public final static class SyncStatus {
    public final static String[] statusNames = new String[]{"Unknown", "Offline", "Online", "Error", "InSync"};

    public static String getStatusName(int stateCode) {
      // Codes outside 0..4 return an empty string instead of throwing; for example, 2 gives
      // "Online" and 5 gives "".
      if (stateCode < 0 || stateCode > 4) return "";
      return statusNames[stateCode];
    }

  }


  /**
   * This is an inner class, so each instance needs an enclosing instance.
   */
  public class SendSmsRunnable implements Runnable {
    public String destination;
    public String body;

    public SendSmsRunnable(String aDestination, String aText) {
      destination = aDestination;
      body = aText;
    }

    @Override
    public void run() {
      String logTag = "Lev_ThisApplication".concat(".Runnable_Send_SMS.run(): ");
      log.write(String.format(appInstance.locale, "%s %s %s", logTag, destination, body));
      // Catching Exception keeps a failed send from escaping run. The null intents mean no sent or
      // delivery callback is requested.
      try {
        SmsManager.getDefault().sendTextMessage(destination, null, body, null, null);
      } catch (Exception exception) {
        appInstance.logException(logTag, exception, null);
      }
    }
  }

}
