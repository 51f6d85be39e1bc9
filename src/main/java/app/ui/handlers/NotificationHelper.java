/*
 * Sets up the app's three notification channels and gives lazy access to the system
 * NotificationManager. On API 26 and newer, the constructor deletes the channels with ids service,
 * normal and sos, then creates them again with localized names, rising importance and light
 * colours. Older versions skip this, because notification channels do not exist there. Any
 * exception during setup is passed to app.handleException and the object is still built.
 */
package app.ui.handlers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

import app.log.DateTimeHelper;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class NotificationHelper extends ContextWrapper {
    public NotificationManager notificationManager;
    public Lev_ThisApplication app;
    public DateTimeHelper logger;
    public Context appContext;

    public NotificationHelper(Context base, Lev_ThisApplication app) {
        super(base);
        String tag = "NotificationHelper" + ".NotificationHelper NEW: ";
        try {
            this.app = app;
            this.logger = app.dateTimeHelper;
            logger.log(tag);
            appContext = AppContextHolder.appContext;
            // Fails inside the try, and so reaches handleException, if AppContextHolder.appContext
            // has not been set yet.
            appContext.getResources();
            if (Build.VERSION.SDK_INT >= 26) {
                getNotificationManager().deleteNotificationChannel("service");
                getNotificationManager().deleteNotificationChannel("normal");
                getNotificationManager().deleteNotificationChannel("sos");
                CharSequence serviceChannelName = getString(R.string.notification_channel_service);
                CharSequence activityChannelName = getString(R.string.notification_channel_normal);
                CharSequence sosChannelName = getString(R.string.notification_channel_sos);
                NotificationChannel notificationChannel;
                // Low importance makes no sound, and private lockscreen visibility hides the
                // content on a secure lock screen.
                notificationChannel = new NotificationChannel("service", serviceChannelName, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                getNotificationManager().createNotificationChannel(notificationChannel);

                notificationChannel = new NotificationChannel("normal", activityChannelName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                getNotificationManager().createNotificationChannel(notificationChannel);

                // High importance makes sound and can show as a heads-up, and public visibility
                // shows full content on the lock screen.
                notificationChannel = new NotificationChannel("sos", sosChannelName, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                getNotificationManager().createNotificationChannel(notificationChannel);
            }
        } catch (Exception e) {
            this.app.handleException(tag, e,null);
        }
    }


    /**
     * Looks up the service once and caches it, so the constructor's repeated calls reuse one
     * instance.
     */
    public final NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

}
