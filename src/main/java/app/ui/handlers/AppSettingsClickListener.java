/*
 * Turns a press of the settings button in the location consent dialog into two log entries, a
 * button press and an action, and then opens the Android app details page for this application.
 */
package app.ui.handlers;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Logs the button press then opens the Android system App Settings page.
 */
public class AppSettingsClickListener implements View.OnClickListener {

    public final LocationConsentDialog holder;
    public final String logTag;

    public AppSettingsClickListener(LocationConsentDialog holder, String logTag) {
        this.holder = holder;
        this.logTag = logTag;
    }

    @Override
    public void onClick(View view) {
        holder.app.logButtonPress(logTag, "pressed btnAppSettings2",
                ActionLog.BUTTON_PRESS, R.id.btnAppSettings2);
        String tag = String.format("%s.gotoAppSettings: ", "Dialog_LocationConsent");
        holder.app.logAction(tag, "action gotoAppSettings", ActionLog.ACTION);
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        // The package scheme with the app's package name selects which app's details page Android
        // opens.
        intent.setData(Uri.fromParts("package", holder.app.packageName, null));
        // The intent starts from currentActivity, which must be set at click time.
        holder.app.currentActivity.startActivity(intent);
    }
}
