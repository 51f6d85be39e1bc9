/*
 * Shows a Snackbar on the application's current root view. It logs the message, then stops with a
 * log line when there is no current activity or no root view. Otherwise it builds a Snackbar with
 * text from messageResId and the stored duration. It sets iconLeft as the layout background and
 * iconRight as the text's left drawable, adds an action labelled "Action" and shows it.
 */
package app.ui.handlers;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class ShowSnackbarRunnable implements Runnable {

    public final Lev_ThisApplication app;
    public final String  message;
    public final String  logTag;
    public final int     messageResId;
    public final int     duration;
    public final Drawable iconLeft;
    public final Drawable iconRight;

    public ShowSnackbarRunnable(Lev_ThisApplication app, String message, String logTag, int messageResId, int duration, Drawable iconLeft, Drawable iconRight) {
        this.app = app;
        this.message = message;
        this.logTag = logTag;
        this.messageResId = messageResId;
        this.duration    = duration;
        this.iconLeft    = iconLeft;
        this.iconRight   = iconRight;
    }

    @Override
    public void run() {
        // message is only logged and used as an on/off switch. A null message logs and shows
        // nothing, while the visible text always comes from messageResId.
        if (message == null) {
            app.dateTimeHelper.log(logTag + "runOnUiThread.run: message == null");
        } else {
            app.dateTimeHelper.log(logTag + "runOnUiThread.run: " + message);
        }

        if (app.appInstance.currentActivity == null) {
            app.dateTimeHelper.log(logTag + "currentActivity == null");
        } else {
            final View vroot = app.appInstance.rootView;
            if (vroot == null) {
                app.dateTimeHelper.log(logTag + "vroot == null");
            } else {
                try {
                    if (message != null) {
                        // The new snackbar replaces whatever app.snackbar held before.
                        app.snackbar = Snackbar.make(vroot,
                                vroot.getResources().getText(messageResId),
                                0);
                        // The duration given to make is replaced here by the duration the caller
                        // supplied.
                        app.snackbar.setDuration(duration);
                        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) app.snackbar.getView();
                        TextView view = layout.findViewById(R.id.snackbar_text);

                        app.setViewBackground(layout, iconLeft);
                        app.setLeftDrawable(view, iconRight);

                        app.snackbar.setAction("Action", null);
                        app.snackbar.show();
                    }
                } catch (Exception toast_x) {
                    // A failure while building or showing is logged; by then app.snackbar may
                    // already hold the new Snackbar, which was not shown.
                    app.appInstance.logError(logTag + "runOnUiThread.run: ", toast_x, null);
                }
            }
        }
    }
}
