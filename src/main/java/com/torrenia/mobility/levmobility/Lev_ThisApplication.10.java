/*
 * Sends one text message per runnable, logging the number and text first and passing any send
 * failure to appInstance.reportException, and maps integer sync status codes to display names.
 */
package com.torrenia.mobility.levmobility;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.StrictMode;
import android.os.SystemClock;
import android.telephony.SmsManager;

import androidx.core.content.ContextCompat;
import app.log.ActionLog;
import app.log.LogDatabase;
import app.ui.handlers.ImageHelper;
import app.ui.handlers.LocalDatabase;
import app.ui.handlers.LocaleHelper;
import app.ui.handlers.NotificationHelper;
import app.ui.handlers.TaskHelper;
import com.torrenia.mobility.trustedlocationaid.R;
import java.util.Locale;

public class Lev_ThisApplication extends ActionLog
{
	/**
	 * Non-static inner class, so each instance is tied to an enclosing application, whose helpers
	 * run uses for logging and error reporting.
	 */
	public class Runnable_Send_SMS implements Runnable
	{	public String phoneNumber;
		public String messageText;

		@Override
		public void run()
		{	final String TAG = "Lev_ThisApplication" + ".Runnable_Send_SMS.run(): ";

			Lev_ThisApplication application = Lev_ThisApplication.this;
			application.dateTimeHelper.log(String.format (application.appInstance.locale, "%s %s %s", TAG, phoneNumber, messageText));

			// Null sent and delivery intents mean no send result comes back; exceptions are caught
			// here so they never escape the runnable.
			try
			{	SmsManager.getDefault().sendTextMessage(phoneNumber, null, messageText, null, null);
			}
			catch (Exception ex)
			{	Lev_ThisApplication.this.appInstance.reportException(TAG, ex, null);
			}
		}

		public Runnable_Send_SMS(String phoneNumber, String messageText)
		{	this.phoneNumber = phoneNumber;
			this.messageText = messageText;
		}
	}

	public final static class SyncStatus
	{	public final static String[] statusNames = new String[]
				{ "Unknown",
				  "Offline",
				  "Online",
				  "Error",
				  "InSync"
				};

		public static String getStatusName(int status)
		{	String result = "";

			// Codes 0 to 4 index statusNames, e.g. 2 gives "Online"; anything outside that range,
			// e.g. 5 or -1, returns the empty string instead of throwing.
			if (status >= 0)
			{	if (status <= 4)
				{	result = statusNames[status];
				}
			}

			return result;
		}
	}
}
