/*
 * Handles the positive button of the location-consent dialog as a small state machine over its
 * views. On API 23 and later, if fine location is not granted, the first click reveals an
 * explanation text and keeps the dialog open. The next click requests fine and coarse location and
 * may show a settings button. Once permission is granted, or below API 23, it records the consent
 * toggle, refreshes the main activity and starts the monitor heartbeat before dismissing. All
 * state is read from and written to the holder dialog.
 */
package app.ui.handlers;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torrenia.mobility.trustedlocationaid.R;

import app.log.ActionLog;

public class PermissionClickListener implements View.OnClickListener {

	/**
	 * The consent dialog whose views, resources, log and app this listener drives and changes.
	 */
	public final LocationConsentDialog holder;
	/**
	 * Only checked for null; when null, a click just dismisses the dialog.
	 */
	public final Runnable onPositive;
	/**
	 * Prefix for log messages and action records.
	 */
	public final String action;

	@Override
	public void onClick(View v) {
		boolean dismiss = true;
		if (onPositive != null) {
			holder.app.logAction(action, "action onPositive " + (holder.buttonLabel == null ? "" : holder.buttonLabel), ActionLog.LOG_ACTION);
			boolean showContent = false;
			boolean showGotoSettings = false;
			if (Build.VERSION.SDK_INT >= 23) {
				boolean checkSelfPermission = ContextCompat.checkSelfPermission(holder.app.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
				if (checkSelfPermission) {
					holder.log.log(action + "checkSelfPermission(ACCESS_FINE_LOCATION) == false");

					// contentText1 being GONE marks the first click: it shows the explanation,
					// switches the button to the grant label and keeps the dialog open.
					if (holder.contentText1.getVisibility() == View.GONE) {
						holder.consentDialog.positiveButton.setText(holder.resources.getString(R.string.btn_grant));
						holder.contentText1.setVisibility(View.VISIBLE);
						dismiss = false;
					}
					else {
						holder.consentDialog.positiveButton.setText(holder.resources.getString(R.string.btn_share));
						holder.contentText1.setVisibility(View.GONE);
						// Request code 120 is passed to requestPermissions; the dialog stays open
						// on both rationale branches.
						ActivityCompat.requestPermissions(holder.app.currentActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 120);
						if (!ActivityCompat.shouldShowRequestPermissionRationale(holder.app.currentActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
							holder.log.log(action + "shouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION) == false, gotoAppSettings()");
							showGotoSettings = true;
							dismiss = false;
						} else {
							holder.log.log(action + "shouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION) == true, requestPermissions(ACCESS_FINE_LOCATION)");
							dismiss = false;
						}
					}

				} else {
					holder.log.log(action + "checkSelfPermission(ACCESS_FINE_LOCATION) == true");
					holder.consentDialog.positiveButton.setText(holder.resources.getString(R.string.btn_share));

					showContent = true;
					holder.contentText1.setVisibility(View.GONE);
				}
			} else { // SDK < 23
				holder.consentDialog.positiveButton.setText(holder.resources.getString(R.string.btn_share));
				showContent = true;
				holder.contentText1.setVisibility(View.GONE);
			}

			// The settings button is hidden on every click that does not reach the no-rationale
			// branch.
			holder.settingsButton.setVisibility(showGotoSettings ? View.VISIBLE : View.GONE);

			// Runs only when permission is held or not needed at runtime; the consent toggle's
			// state is what gets saved.
			if (showContent) {
				holder.app.setLastLocationConsent(action, holder.consentToggle.isChecked());
				if (holder.app.mainActivity != null) {
					holder.app.mainActivity.drawerLayout.closeDrawers();
					holder.app.mainActivity.refreshMobilityGroupAll();
				}
				if (holder.app.monitorService != null) {
					holder.app.monitorService.heartbeatStart(true);
				}
			}
		}
		if (dismiss) {
			holder.consentDialog.dismiss();
		}
	}

	public PermissionClickListener(LocationConsentDialog consentDialog, Runnable onPositive, String action) {
		this.holder = consentDialog;
		this.onPositive = onPositive;
		this.action = action;
	}
}
