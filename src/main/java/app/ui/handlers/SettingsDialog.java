/*
 * Builds and runs the app's settings dialog. The constructor opens it right away. showDialog
 * inflates the layout, attaches a click handler to each toggle, then calls renderSettings to load
 * toggle states from the shared Lev_ThisApplication object. Plain on/off toggles write to
 * app.actionLog and SharedPreferences on each click, while the unit toggles behave as exclusive
 * groups and are saved together by saveUnitSettings. Orientation toggles only record a choice:
 * orientationAction applies it after a confirmation dialog, and restartAction redraws every toggle
 * from stored state.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import app.log.DateTimeHelper;
import app.log.ActionLog;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

// Settings dialog
public class SettingsDialog {

    /**
     * Label for the neutral button, read from resources in showDialog before the builder uses it.
     */
    public String closeText = null;
    public Lev_ThisApplication app;
    public DateTimeHelper logger;
    public Resources resources;
    /**
     * Holds the application context from AppContextHolder, not the activity; it supplies resources
     * and the package name.
     */
    public Context context;
    /**
     * Owning activity; it hosts the dialog and launches the system notification settings screen.
     */
    public AppCompatActivity activity;
    /**
     * Wrapper whose builder, contentView and created dialog are reached through this field by
     * every handler and runnable.
     */
    public StyledAlertDialog dialog;

    public LinearLayout settingsLayout;
    public ToggleButton showTipButton, changePinButton, muteNotificationsButton, sosStartPageButton, syncWifiButton, blueMaestroButton;
    public LinearLayout bluetoothLayout, orientationLayout, updateLayout, unitsLayout, otherLayout, groupViewLayout, timeFormatLayout;
    public ToggleButton oneMinButton, fiveMinButton, fifteenMinButton, sixtyMinButton;
    public ToggleButton portraitButton, landscapeButton, localeButton, sensorButton;
    public ToggleButton kmhButton, mphButton, metricButton, milesMetersButton, milesYardsButton, milesFeetButton, celsiusButton, fahrenheitButton;

    /**
     * Construction opens the dialog, so callers only create the object. The cast on app assumes
     * the application object is a Lev_ThisApplication and throws ClassCastException otherwise,
     * outside the try block. Failures inside showDialog are logged through app.logError and never
     * reach the caller.
     */
    public SettingsDialog(AppCompatActivity activity) {
        String strFunctionName = "Dialog_Settings".concat(".NEW: ");

        context = AppContextHolder.appContext;
        resources = context.getResources();

        app = (Lev_ThisApplication)context.getApplicationContext();
        logger = app.dateTimeHelper;
        this.activity = activity;
        // The main activity's refresh timer is restarted only when a main activity is registered.
        if (app.mainActivity != null) { app.mainActivity.restartRefreshTimer(); }
        try {
            logger.log(String.format("%s %s", strFunctionName, "version 1.65 last modified 2017-02-21 12:45"));
            showDialog();
        } catch (Exception e) {
            app.logError(strFunctionName, e, null);
        }
    }

    /**
     * Order matters here: the dialog is created and shown before styling, and renderSettings runs
     * only after every toggle field below has been assigned, because it reads all of them. An
     * exception part way through is logged and leaves the dialog in whatever state it had reached.
     */
    public final void showDialog() {
        String strFunctionName = "Dialog_Settings".concat(".showDialog: ");

        try {
            // Context and resources are read again here, so this method can run on its own after
            // construction.
            context = AppContextHolder.appContext;
            resources = context.getResources();
            String strTitle = resources.getString(R.string.main_menu_settings);
            closeText = resources.getString(R.string.btn_close);
            // StyledAlertDialog inflates dialog_settings; its contentView is the root for every
            // findViewById below.
            dialog = new StyledAlertDialog(activity, R.layout.dialog_settings);
            View viewDialogSettings = dialog.contentView;
            dialog.builder.setTitle(strTitle);
            dialog.builder.setView(viewDialogSettings);
            //all three buttons just dismiss the dialog
            dialog.builder.setPositiveButton(null, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                  SettingsDialog.this.dialog.dismiss();
              }
            });
            dialog.builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                  SettingsDialog.this.dialog.dismiss();
              }
            });
            // Only this neutral button gets a label; the positive and negative buttons were given
            // null text.
            dialog.builder.setNeutralButton(closeText, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                  SettingsDialog.this.dialog.dismiss();
              }
            });
            dialog.dialog = dialog.builder.create();
            dialog.show();

            settingsLayout = viewDialogSettings.findViewById(R.id.llSettings);

            dialog.applyStyle(null);
            //trap command buttons
            showTipButton = viewDialogSettings.findViewById(R.id.tbShowTipMenu);
            // Stores the state through setShowTips. The button is hidden just below, so its
            // checked state comes only from renderSettings.
            showTipButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ToggleButton tbClicked = (ToggleButton)v;
                    app.updateToggleIcon(tbClicked);
                    app.actionLog.setShowTips(showTipButton.isChecked());
                }
            });
            showTipButton.setVisibility(View.GONE);

            changePinButton = viewDialogSettings.findViewById(R.id.tbChangePinCode);
            // Works as a one-shot command: it dismisses the dialog, flags a PIN change on
            // actionLog and runs the main activity's restartRunnable. renderSettings always draws
            // it unchecked.
            changePinButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ToggleButton tbClicked = (ToggleButton)v;
                    app.updateToggleIcon(tbClicked);
                    dialog.dismiss();
                    app.actionLog.changePinRequested = true;
                    app.mainActivity.restartRunnable.run();
                }
            });

            muteNotificationsButton = viewDialogSettings.findViewById(R.id.tbMuteNotifications);
            muteNotificationsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ToggleButton tbClicked = (ToggleButton)v;
                    // On API 26 and newer the toggle is forced off before saving, so mute is
                    // stored as false and the user goes to the app's notification settings page.
                    // Older versions save the toggled state directly.
                    if (Build.VERSION.SDK_INT >= 26) { //with Android O, re-route users to system settings
                        tbClicked.setChecked(false);
                        app.updateToggleIcon(tbClicked);
                        app.actionLog.setMuteNotifications(muteNotificationsButton.isChecked());
                        // The action string and extra key are the platform values of
                        // Settings.ACTION_APP_NOTIFICATION_SETTINGS and
                        // Settings.EXTRA_APP_PACKAGE, written out literally.
                        Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                        intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                        activity.startActivity(intent);
                    } else {
                        app.updateToggleIcon(tbClicked);
                        app.actionLog.setMuteNotifications(muteNotificationsButton.isChecked());
                    }
                }
            });

            sosStartPageButton = viewDialogSettings.findViewById(R.id.tbShowSOSonStartPage);
            // Every simple toggle handler follows one pattern. It refreshes the icon, copies
            // isChecked into actionLog and commits the same value under its preference key. It
            // then logs a LOG_SETTING_CHANGE entry whose function text ends in TRUE or FALSE.
            sosStartPageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ToggleButton tbClicked = (ToggleButton)v;
                    app.updateToggleIcon(tbClicked);
                    boolean isChecked = sosStartPageButton.isChecked();
                    String strFunction = String.format(app.systemLog.locale, "%s.TMMClass.setShowSOSonStartPage: %s ",
                            "LevApplication", isChecked ? "TRUE" : "FALSE");
                    app.actionLog.showSosOnStartPage = isChecked;
                    // commit() writes synchronously on the UI thread and returns only after the
                    // value is persisted.
                    app.prefs.edit().putBoolean("ShowSOSonStartPage", app.actionLog.showSosOnStartPage).commit();
                    app.systemLog.logAction(strFunction,
                            "action setShowSOSonStartPage - ShowSOSonStartPage = ".concat(app.actionLog.showSosOnStartPage ? "TRUE" : "FALSE"),
                            ActionLog.LOG_SETTING_CHANGE);
                }
            });
            syncWifiButton = viewDialogSettings.findViewById(R.id.tbSyncSystemLogOnWifiOnly);
            syncWifiButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ToggleButton tbClicked = (ToggleButton)v;
                    app.updateToggleIcon(tbClicked);
                    boolean isChecked = syncWifiButton.isChecked();
                    String strFunction = String.format(app.systemLog.locale, "%s.TMMClass.setSyncSystemLogOnWifiOnly: %s ",
                            "LevApplication", isChecked ? "TRUE" : "FALSE");
                    app.actionLog.syncSystemLogOnWifiOnly = isChecked;
                    app.prefs.edit().putBoolean("SyncSystemLogOnWifiOnly", app.actionLog.syncSystemLogOnWifiOnly).commit();
                    app.systemLog.logAction(strFunction,
                            "action setSyncSystemLogOnWifiOnly - SyncSystemLogOnWifiOnly = ".concat(app.actionLog.syncSystemLogOnWifiOnly ? "TRUE" : "FALSE"),
                            ActionLog.LOG_SETTING_CHANGE);
                }
            });

            bluetoothLayout = viewDialogSettings.findViewById(R.id.llSettingsBluetooth);
            blueMaestroButton = viewDialogSettings.findViewById(R.id.tbBlueMaestroScanning);
            // The listener is attached and the section shown only when app.isMuted or the device
            // reports hasBlueMaestro. Otherwise the layout is hidden and the toggle gets no click
            // handler, though renderSettings still sets its checked state.
            if (app.isMuted || app.myDevice.hasBlueMaestro) {
                blueMaestroButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ToggleButton tbClicked = (ToggleButton)v;
                        app.updateToggleIcon(tbClicked);
                        boolean isChecked = blueMaestroButton.isChecked();
                        String strFunction = String.format(app.systemLog.locale, "%s.TMMClass.setBlueMaestroScanning: %s ",
                                "LevApplication", isChecked ? "TRUE" : "FALSE");
                        app.actionLog.blueMaestroScanning = isChecked;
                        app.prefs.edit().putBoolean("BlueMaestroScanning", app.actionLog.blueMaestroScanning).commit();
                        app.systemLog.logAction(strFunction,
                                "action setBlueMaestroScanning - BlueMaestroScanning = ".concat(app.actionLog.blueMaestroScanning ? "TRUE" : "FALSE"),
                                ActionLog.LOG_SETTING_CHANGE);
                        // After the flag is saved, the main activity is fast-restarted when one
                        // exists.
                        if (app.mainActivity != null) { app.mainActivity.fastRestart(); }
                    }
                });
                bluetoothLayout.setVisibility(View.VISIBLE);
            } else {
                bluetoothLayout.setVisibility(View.GONE);
            }

            //update interval buttons are redrawn by renderSettings() after each change
            oneMinButton = viewDialogSettings.findViewById(R.id.tb1min);
            // A click sets no checked state itself; renderSettings overwrites the toggle's own
            // flip. For example, 60 seconds gives nMins 1 and checks only oneMinButton.
            oneMinButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.actionLog.setUpdateIntervalSeconds(60L);
                    renderSettings();
                }
            });
            fiveMinButton = viewDialogSettings.findViewById(R.id.tb5min);
            fiveMinButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.actionLog.setUpdateIntervalSeconds(300L);
                    renderSettings();
                }
            });
            fifteenMinButton = viewDialogSettings.findViewById(R.id.tb15min);
            fifteenMinButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.actionLog.setUpdateIntervalSeconds(900L);
                    renderSettings();
                }
            });
            sixtyMinButton = viewDialogSettings.findViewById(R.id.tb60min);
            sixtyMinButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.actionLog.setUpdateIntervalSeconds(3600L);
                    renderSettings();
                }
            });

            // Four sections are always shown, and the group view and time format sections are
            // always hidden.
            orientationLayout = viewDialogSettings.findViewById(R.id.llSettingsOrientation);
            orientationLayout.setVisibility(View.VISIBLE);
            updateLayout = viewDialogSettings.findViewById(R.id.llSettingsUpdate);
            updateLayout.setVisibility(View.VISIBLE);
            unitsLayout = viewDialogSettings.findViewById(R.id.llSettingsUnits);
            unitsLayout.setVisibility(View.VISIBLE);
            otherLayout = viewDialogSettings.findViewById(R.id.llSettingsOther);
            otherLayout.setVisibility(View.VISIBLE);
            groupViewLayout = viewDialogSettings.findViewById(R.id.llGroupViewMode);
            groupViewLayout.setVisibility(View.GONE);
            timeFormatLayout = viewDialogSettings.findViewById(R.id.llTimeFormat);
            timeFormatLayout.setVisibility(View.GONE);

            localeButton = viewDialogSettings.findViewById(R.id.tb_locale);
            localeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Logs the press with the button id, clears the toggle, opens the locale
                    // chooser on the main activity and closes this dialog.
                    app.logAction(strFunctionName, "pressed tb_locale", ActionLog.LOG_BUTTON_PRESS, R.id.tb_locale);

                    localeButton.setChecked(false);
                    new LocaleDialog(resources.getString(R.string.dialog_locale_title), app.mainActivity, true, true);
                    dialog.dismiss();
                }
            });

            // The button is checked, relabelled, then unchecked. Text on and text off are the same
            // string, so the label reads identically in both states, for example the locale
            // display name with a line such as en-GB below it.
            localeButton.setEnabled(true);
            localeButton.setVisibility(View.VISIBLE);
            localeButton.setChecked(true);
            String str = String.format("%s\n%s-%s", app.prefLocale.getDisplayName(), app.prefLocale.getLanguage(), app.prefLocale.getCountry());
            localeButton.setTextOn(str);
            localeButton.setTextOff(str);
            localeButton.setText(str);
            localeButton.setChecked(false);

            //for orientation toggles define logic before renderSettings()
            portraitButton = viewDialogSettings.findViewById(R.id.tbPortrait);
            landscapeButton = viewDialogSettings.findViewById(R.id.tbLandscape);
            sensorButton = viewDialogSettings.findViewById(R.id.tbSensor);
            // An orientation click only checks this toggle in the UI and clears the other two;
            // nothing is saved until orientationAction runs. The confirmation dialog is handed
            // orientationAction and restartAction, and restartAction re-reads app.orientationMode,
            // which puts the toggles back if the choice is not applied.
            portraitButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    portraitButton.setChecked(true);
                    landscapeButton.setChecked(false);
                    sensorButton.setChecked(false);
                    app.refreshToggle(portraitButton);
                    app.refreshToggle(landscapeButton);
                    app.refreshToggle(sensorButton);
                    String strSettingsOrientation = String.format(resources.getString(R.string.settings_set_orientation_to),
                            resources.getString(R.string.settings_orientation_portrait));
                    new YesNoDialog(
                        resources.getString(R.string.settings_screen_orientation),
                        null,
                        strSettingsOrientation,
                        null,
                        resources.getString(R.string.btn_set),
                        null,
                        resources.getString(R.string.btn_cancel),
                        orientationAction,
                        null,
                        restartAction,
                        app.mainActivity,
                        null);
                }
            });
            // Same flow as portrait, with the landscape label in the confirmation text.
            landscapeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    portraitButton.setChecked(false);
                    landscapeButton.setChecked(true);
                    sensorButton.setChecked(false);
                    app.refreshToggle(portraitButton);
                    app.refreshToggle(landscapeButton);
                    app.refreshToggle(sensorButton);
                    String strSettingsOrientation = String.format(resources.getString(R.string.settings_set_orientation_to),
                            resources.getString(R.string.settings_orientation_landscape));
                    new YesNoDialog(
                        resources.getString(R.string.settings_screen_orientation),
                        null,
                        strSettingsOrientation,
                        null,
                        resources.getString(R.string.btn_set),
                        null,
                        resources.getString(R.string.btn_cancel),
                        orientationAction,
                        null,
                        restartAction,
                        app.mainActivity,
                        null);
                }
            });
            // Same flow again with the sensor label; per orientationAction's test, Sensor always
            // differs from the current screen shape.
            sensorButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    portraitButton.setChecked(false);
                    landscapeButton.setChecked(false);
                    sensorButton.setChecked(true);
                    app.refreshToggle(portraitButton);
                    app.refreshToggle(landscapeButton);
                    app.refreshToggle(sensorButton);
                    String strSettingsOrientation = String.format(resources.getString(R.string.settings_set_orientation_to),
                            resources.getString(R.string.settings_orientation_sensor));
                    new YesNoDialog(
                        resources.getString(R.string.settings_screen_orientation),
                        null,
                        strSettingsOrientation,
                        null,
                        resources.getString(R.string.btn_set),
                        null,
                        resources.getString(R.string.btn_cancel),
                        orientationAction,
                        null,
                        restartAction,
                        app.mainActivity,
                        null);
                }
            });

            kmhButton = viewDialogSettings.findViewById(R.id.tbUnitsKilometersPerHour);
            mphButton = viewDialogSettings.findViewById(R.id.tbUnitsMilesPerHour);

            // Speed pair: the clicked toggle is forced checked even if its own click flipped it
            // off, so exactly one stays on. All eight unit states are then saved, not only this
            // pair.
            kmhButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    kmhButton.setChecked(true);
                    mphButton.setChecked(false);
                    app.refreshToggle(kmhButton);
                    app.refreshToggle(mphButton);
                    saveUnitSettings();
                }
            });
            mphButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    kmhButton.setChecked(false);
                    mphButton.setChecked(true);
                    app.refreshToggle(kmhButton);
                    app.refreshToggle(mphButton);
                    saveUnitSettings();
                }
            });

            metricButton = viewDialogSettings.findViewById(R.id.tbUnitsMetric);
            // The label puts the km unit above the m unit; on and off texts match so it never
            // changes with state.
            String textMetric = String.format("%s\n%s", resources.getString(R.string.units_dist_km), resources.getString(R.string.units_dist_m));
            metricButton.setTextOff(textMetric);
            metricButton.setTextOn(textMetric);
            metricButton.setText(textMetric);
            // Distance group of four, kept exclusive by each handler checking itself and clearing
            // the other three before saving.
            metricButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    metricButton.setChecked(true);
                    milesMetersButton.setChecked(false);
                    milesYardsButton.setChecked(false);
                    milesFeetButton.setChecked(false);
                    app.refreshToggle(metricButton);
                    app.refreshToggle(milesMetersButton);
                    app.refreshToggle(milesYardsButton);
                    app.refreshToggle(milesFeetButton);
                    saveUnitSettings();
                }
            });

            milesMetersButton = viewDialogSettings.findViewById(R.id.tbUnitsMilesMeters);
            // Miles with metres, labelled mi above m.
            String textMilesMeters = String.format("%s\n%s", resources.getString(R.string.units_dist_mi), resources.getString(R.string.units_dist_m));
            milesMetersButton.setTextOff(textMilesMeters);
            milesMetersButton.setTextOn(textMilesMeters);
            milesMetersButton.setText(textMilesMeters);
            milesMetersButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    metricButton.setChecked(false);
                    milesMetersButton.setChecked(true);
                    milesYardsButton.setChecked(false);
                    milesFeetButton.setChecked(false);
                    app.refreshToggle(metricButton);
                    app.refreshToggle(milesMetersButton);
                    app.refreshToggle(milesYardsButton);
                    app.refreshToggle(milesFeetButton);
                    saveUnitSettings();
                }
            });

            milesYardsButton = viewDialogSettings.findViewById(R.id.tbUnitsMilesYards);
            // Miles with yards, labelled mi above yd.
            String textMilesYards = String.format("%s\n%s", resources.getString(R.string.units_dist_mi), resources.getString(R.string.units_dist_yd));
            milesYardsButton.setTextOff(textMilesYards);
            milesYardsButton.setTextOn(textMilesYards);
            milesYardsButton.setText(textMilesYards);
            milesYardsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    metricButton.setChecked(false);
                    milesMetersButton.setChecked(false);
                    milesYardsButton.setChecked(true);
                    milesFeetButton.setChecked(false);
                    app.refreshToggle(metricButton);
                    app.refreshToggle(milesMetersButton);
                    app.refreshToggle(milesYardsButton);
                    app.refreshToggle(milesFeetButton);
                    saveUnitSettings();
                }
            });

            milesFeetButton = viewDialogSettings.findViewById(R.id.tbUnitsMilesFeet);
            // Miles with feet, labelled mi above ft.
            String textMilesFeet = String.format("%s\n%s", resources.getString(R.string.units_dist_mi), resources.getString(R.string.units_dist_ft));
            milesFeetButton.setTextOff(textMilesFeet);
            milesFeetButton.setTextOn(textMilesFeet);
            milesFeetButton.setText(textMilesFeet);
            milesFeetButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    metricButton.setChecked(false);
                    milesMetersButton.setChecked(false);
                    milesYardsButton.setChecked(false);
                    milesFeetButton.setChecked(true);
                    app.refreshToggle(metricButton);
                    app.refreshToggle(milesMetersButton);
                    app.refreshToggle(milesYardsButton);
                    app.refreshToggle(milesFeetButton);
                    saveUnitSettings();
                }
            });

            celsiusButton = viewDialogSettings.findViewById(R.id.tbUnitsCelsius);
            fahrenheitButton = viewDialogSettings.findViewById(R.id.tbUnitsFahrenheit);
            // Temperature pair, exclusive in the same way as the speed pair.
            celsiusButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    celsiusButton.setChecked(true);
                    fahrenheitButton.setChecked(false);
                    app.refreshToggle(celsiusButton);
                    app.refreshToggle(fahrenheitButton);
                    saveUnitSettings();
                }
            });
            fahrenheitButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    celsiusButton.setChecked(false);
                    fahrenheitButton.setChecked(true);
                    app.refreshToggle(celsiusButton);
                    app.refreshToggle(fahrenheitButton);
                    saveUnitSettings();
                }
            });

            // setChecked does not fire the click listeners, so loading states here re-saves
            // nothing.
            renderSettings();
            // Called again once all toggle states are loaded.
            dialog.show();

        } catch (Exception e) { app.logError(strFunctionName, e, null); }
    }

    /**
     * Takes the chosen mode from the toggles, defaulting to Portrait. Landscape and then Sensor
     * override it in that order, so Sensor wins if more than one is checked. Both screen-shape
     * checks are logged, but only isWiderThanTall decides what happens.
     */
    public Runnable orientationAction = new Runnable() {
        public void run() {
            String strFunction = String.format("%s.RunnableChangeOrientation.run: ", "Dialog_Settings");
            dialog.dismiss();
            String myScreenOrientation = "Portrait";
            if (landscapeButton.isChecked()) { myScreenOrientation = "Landscape"; }
            if (sensorButton.isChecked()) { myScreenOrientation = "Sensor"; }
            String strIsLandscape = "FALSE";
            if (app.isWiderThanTall()) { strIsLandscape = "TRUE"; }
            logger.log(String.format("%s LTA.IsLandscape_metrics()=%s", strFunction, strIsLandscape));
            strIsLandscape = "FALSE";
            if (app.isLandscapeMode()) { strIsLandscape = "TRUE"; }
            logger.log(String.format("%s LTA.IsLandscape_settings()=%s", strFunction, strIsLandscape));
            // In the test below, Sensor always passes. Landscape on a wide screen or Portrait on a
            // tall one passes neither branch, so nothing is saved and no restart is offered. For
            // example, Portrait on a wide screen gives true and true and proceeds.
            logger.log(String.format("%s myScreenOrientation=%s", strFunction, myScreenOrientation));

            //only act when the chosen orientation differs from the current screen shape
            if ((app.isWiderThanTall() && !myScreenOrientation.equals("Landscape"))
                || (!app.isWiderThanTall() && !myScreenOrientation.equals("Portrait"))) {
                // app.orientationMode changes only if at least one of startActivity, mainActivity
                // or mapFragment is non-null; the preference below is written in every case.
                if (app.startActivity != null) { app.orientationMode = myScreenOrientation; }
                if (app.mainActivity != null) { app.orientationMode = myScreenOrientation; }
                if (app.mapFragment != null) { app.orientationMode = myScreenOrientation; }
                SharedPreferences.Editor spe = app.prefs.edit();
                // Stored as Portrait, Landscape or Sensor.
                spe.putString("lp_screenorientation", myScreenOrientation);
                spe.commit();

                String strMessage = resources.getString(R.string.settings_screen_orientation_restart);

                // The restart prompt is handed mainActivity.restartRunnable to apply the saved
                // orientation. It also gets restartAction, which redraws the toggles from
                // orientationMode.
                new YesNoDialog(
                    resources.getString(R.string.app_name),
                    null,
                    strMessage,
                    null,
                    resources.getString(R.string.btn_restart),
                    null,
                    resources.getString(R.string.btn_cancel),
                    app.mainActivity.restartRunnable,
                    null,
                    restartAction,
                    app.mainActivity,
                    null);
            }
        }
    };

    /**
     * Redraws every toggle from stored state and is passed to each confirmation dialog as its
     * second action.
     */
    public Runnable restartAction = new Runnable() {
        public void run() {
            renderSettings();
        }
    };


    /**
     * Pushes stored state into every toggle. It is the only place the interval toggles get
     * checked, and it reads every button field, so it must run after showDialog has assigned them.
     */
    public void renderSettings() {
        String strFunction = String.format("%s.renderSettings: ", "Dialog_Settings");

        // Integer division truncates. 90 seconds gives nMins 1, which checks oneMinButton while
        // the stored interval stays 90. 120 gives 2, matches no button, and the else branch resets
        // the interval to 300 seconds.
        int nMins = (int)(app.actionLog.intervalSeconds / 60L);
        logger.log(String.format("%s nMins = %s", strFunction, nMins));
        oneMinButton.setChecked(false);
        fiveMinButton.setChecked(false);
        fifteenMinButton.setChecked(false);
        sixtyMinButton.setChecked(false);
        if (nMins == 1) { oneMinButton.setChecked(true); }
        else if (nMins == 5) { fiveMinButton.setChecked(true); }
        else if (nMins == 15) { fifteenMinButton.setChecked(true); }
        else if (nMins == 60) { sixtyMinButton.setChecked(true); }
        else {
            app.actionLog.setUpdateIntervalSeconds(300L);
            fiveMinButton.setChecked(true);
        }
        app.refreshToggle(oneMinButton);
        app.refreshToggle(fiveMinButton);
        app.refreshToggle(fifteenMinButton);
        app.refreshToggle(sixtyMinButton);

        // Toggle states come from actionLog fields, the same fields the click handlers write
        // before committing them.
        blueMaestroButton.setChecked(app.actionLog.blueMaestroScanning);
        app.updateToggleIcon(blueMaestroButton);

        syncWifiButton.setChecked(app.actionLog.syncSystemLogOnWifiOnly);
        app.updateToggleIcon(syncWifiButton);

        sosStartPageButton.setChecked(app.actionLog.showSosOnStartPage);
        app.updateToggleIcon(sosStartPageButton);

        muteNotificationsButton.setChecked(app.actionLog.mute);
        app.updateToggleIcon(muteNotificationsButton);

        // Always drawn off, because this toggle only triggers a command.
        changePinButton.setChecked(false);
        app.updateToggleIcon(changePinButton);

        showTipButton.setChecked(app.actionLog.showTips);
        app.updateToggleIcon(showTipButton);

        // If orientationMode matches none of the three names, all three toggles are left
        // unchecked.
        portraitButton.setChecked(app.orientationMode.equals("Portrait"));
        landscapeButton.setChecked(app.orientationMode.equals("Landscape"));
        sensorButton.setChecked(app.orientationMode.equals("Sensor"));
        app.refreshToggle(portraitButton);
        app.refreshToggle(landscapeButton);
        app.refreshToggle(sensorButton);

        // Each unit toggle reads the app field that saveUnitSettings writes for it, for example
        // kmhButton with app.batteryOptimised. Both methods must keep the same eight pairings.
        kmhButton.setChecked(app.batteryOptimised);
        mphButton.setChecked(app.isExpanded);
        metricButton.setChecked(app.isCollapsed);
        milesMetersButton.setChecked(app.isHidden);
        milesYardsButton.setChecked(app.isSelected);
        milesFeetButton.setChecked(app.feetUnits);
        celsiusButton.setChecked(app.isEnabledAlt);
        fahrenheitButton.setChecked(app.alertsEnabled);
        app.refreshToggle(kmhButton);
        app.refreshToggle(mphButton);
        app.refreshToggle(metricButton);
        app.refreshToggle(milesMetersButton);
        app.refreshToggle(milesYardsButton);
        app.refreshToggle(milesFeetButton);
        app.refreshToggle(celsiusButton);
        app.refreshToggle(fahrenheitButton);
    }

    /**
     * Copies all eight unit toggle states into app fields and preference keys, whichever group
     * changed. Exclusivity within each group depends on the click handlers having set the toggles
     * first.
     */
    public void saveUnitSettings() {
        app.batteryOptimised = kmhButton.isChecked();
        app.isExpanded = mphButton.isChecked();
        app.isCollapsed = metricButton.isChecked();
        app.isHidden = milesMetersButton.isChecked();
        app.isSelected = milesYardsButton.isChecked();
        app.feetUnits = milesFeetButton.isChecked();
        app.isEnabledAlt = celsiusButton.isChecked();
        app.alertsEnabled = fahrenheitButton.isChecked();
        // One editor holds all eight keys, and a single commit writes them together.
        SharedPreferences.Editor editor = app.prefs.edit();
        editor.putBoolean("isUnitsKilometersPerHour", app.batteryOptimised);
        editor.putBoolean("isUnitsMilesPerHour", app.isExpanded);
        editor.putBoolean("isUnitsMetric", app.isCollapsed);
        editor.putBoolean("isUnitsMilesMeters", app.isHidden);
        editor.putBoolean("isUnitsMilesYards", app.isSelected);
        editor.putBoolean("isUnitsMilesFeet", app.feetUnits);
        editor.putBoolean("isUnitsCelsius", app.isEnabledAlt);
        editor.putBoolean("isUnitsFahrenheit", app.alertsEnabled);
        editor.commit();
    }

}
