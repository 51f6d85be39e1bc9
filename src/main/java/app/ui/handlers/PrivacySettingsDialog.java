/*
 * Shows a privacy consent dialog for one group, or for all groups when no group is given, with
 * eleven toggles that each stand for one bit of privacyFlags. The constructor picks the starting
 * flags and theme hue, creates DbOperations and calls showDialog, which builds the dialog and
 * wires every toggle. A toggle click goes to updateFlags, which rebuilds the bitmask and calls
 * renderPrivacyOptions to resync checks, icons, labels and the Save button. Save starts SaveTask,
 * which writes the flags in the background and, on success, copies them into the affected groups.
 */
package app.ui.handlers;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.log.ActionLog;
import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class PrivacySettingsDialog {

    public StyledAlertDialog dialog;
    public LinearLayout settingsLayout;
    public LinearLayout settingsListLayout;
    public ProgressBar progressBar;
    public TextView promptText;
    public TextView errorText;
    public TextView locationDeniedText;
    public ToggleButton appToggle;
    public ToggleButton batteryToggle;
    public ToggleButton displayToggle;
    public ToggleButton appAccessPinToggle;
    public ToggleButton sosToggle;
    public ToggleButton heartbeatToggle;
    public ToggleButton locationToggle;
    public ToggleButton motionToggle;
    public ToggleButton placeToggle;
    public ToggleButton theseSettingsToggle;
    public ToggleButton wifiToggle;
    /**
     * SaveTask.doInBackground sets this while a write runs. A task that finds it already set
     * reports the save-in-progress message instead of writing.
     */
    public boolean isSaving;
    public GroupPage groupPage;
    /**
     * Button labels are read from resources in showDialog and used only when the builder buttons
     * are created.
     */
    public String saveText;
    public String closeText;
    public Long groupId; // theme group colour/hue
    public LevActivity_Main.MobilityGroup selectedGroup = null;

    //region Constructor

    public AppCompatActivity hostActivity;

    /**
     * Bitmask of the consent toggles as written by updateFlags: 0x1 for these settings, 0x2 for
     * heartbeat, 0x4 for location, and so on up to 0x400 for SOS. Save visibility is decided by
     * comparing it with selectedGroup.status.
     */
    public int privacyFlags;

    /**
     * Created by the constructor before showDialog runs, then used and closed by SaveTask on every
     * save attempt.
     */
    public DbOperations database;
    public Context context;
    public Resources resources;
    public Lev_ThisApplication app;
    public DateTimeHelper logger;

    public PrivacySettingsDialog(
            AppCompatActivity ownHostActivity,
            LevActivity_Main.MobilityGroup groupOfAction // null == All Groups
    ) {
        // These defaults stay in place when app.mainActivity is null: no group, no group page,
        // privacyFlags 0 and groupId null.
        saveText = null;
        closeText = null;
        groupPage = null;
        selectedGroup = null;
        database = null;
        isSaving = false;
        String TAG = "Dialog_PrivacySettings".concat(".NEW: ");
        // Context, resources and app all come from AppContextHolder; the activity is used only as
        // the host for the styled dialog.
        context = AppContextHolder.appContext;
        resources = context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        logger = app.dateTimeHelper;
        hostActivity = ownHostActivity;
        LevActivity_Main myMain = app.mainActivity;
        if (myMain != null) {
            myMain.restartRefreshTimer();
            selectedGroup = groupOfAction; // if null, dialog will show Apply to All Groups option
            if (selectedGroup == null) {
                // Apply to all groups - initial defaults: all consent flags except 0x200
                privacyFlags = 1535;
                groupPage = null;
            } else {
                // For a single group the dialog starts from the group's stored status. The Save
                // button therefore stays hidden until some toggle changes a bit.
                privacyFlags = selectedGroup.status;
                groupPage = selectedGroup.settings;
            }
            Long newGroupColour;
            if (groupPage != null) {
                newGroupColour = groupPage.groupColour;
            } else {
                // When there is no group page (all groups, or a group whose settings are null),
                // the icon set's default hue styles the dialog instead of a group colour.
                newGroupColour = (long) app.iconSet.defaultHue;
            }
            groupId = newGroupColour;
        } else {
            logger.log(String.format(
                    "%s LTA.myActivityMain == null", TAG
            ));
        }
        try {
            String method_name = "version 1.108 last modified 2018-06-07 12:03";
            logger.log(String.format("%s %s", TAG, method_name));
            // If creating the database or showing the dialog throws, the exception is logged and
            // no dialog appears.
            database = new DbOperations(app.config, app);
            showDialog();

        } catch (Exception exx) {
            app.logException(TAG, exx, null);
        }
    }

    //endregion Constructor

    //region Click Events

    public void close() {
        // Both the negative and the neutral buttons call this. Failures during logging or
        // dismissing are only logged.
        String TAG = String.format("%s.CloseClick: ", "Dialog_PrivacySettings");
        try {
            app.logAction(TAG, "action CloseClick", ActionLog.USER_ACTION);
            logger.log(TAG);
            dialog.dismiss();
        } catch (Exception err) {
            app.logException(TAG, err, null);
        }
    }

    //endregion Click Events

    //region showDialog

    public void showDialog() {
        String method_name = "showDialog";
        String TAG = "Dialog_PrivacySettings".concat(String.format(".%s: ", method_name));
        try {
            context = AppContextHolder.appContext;
            resources = context.getResources();
            // The title has two lines: the all-groups label or the group's name, followed by the
            // privacy settings title. titleView is later made multi-line so that both lines show.
            String newSettingsTitle = selectedGroup == null ? String.format("%s\n%s",
                    resources.getString(R.string.group_menu_all_groups),
                    resources.getString(R.string.privacy_settings_title)
            ) : String.format("%s\n%s",
                    selectedGroup.groupName,
                    resources.getString(R.string.privacy_settings_title)
            );
            saveText = resources.getString(R.string.btn_save);
            closeText = resources.getString(R.string.btn_close);
            dialog = new StyledAlertDialog(hostActivity, R.layout.dialog_privacy_settings);

            View layout = dialog.contentView;

            AlertDialog.Builder builder = dialog.builder;
            builder.setTitle(newSettingsTitle); // dialog title
            builder.setView(layout);
            // Save gets no handler here; its real handler is attached to the button view after the
            // dialog is shown.
            builder.setPositiveButton(
                    saveText,     // positive button text
                    null);        // clickHandler
            // Only a handler is registered, with no text; SaveTask.onPostExecute hides this
            // button.
            builder.setNegativeButton(
                    null,    // negative button text
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface innerDialog, int which) {
                            close();
                        }
                    });     // negative click handler
            builder.setNeutralButton(
                    closeText,    // neutral button text
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface innerDialog, int which) {
                            close();
                        }
                    });
            dialog.dialog = builder.create();

            // The dialog is shown once before the title and button views are styled and given
            // handlers below, because AlertDialog creates those views only when it is shown.
            dialog.show();

            settingsLayout = layout.findViewById(R.id.llPrivacySettings);
            // The hue is passed as an int, so this line needs groupId to have been set by the
            // constructor.
            dialog.applyStyle(groupId.intValue());

            dialog.titleView.setSingleLine(false);
            dialog.titleView.setTextSize(16);

            // Setting the handler on the button view rather than through the builder keeps the
            // dialog open after a Save click, so SaveTask can show progress and results inside it.
            dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String mName = "SaveClick";
                    String TAG = String.format("%s.%s: ", "Dialog_PrivacySettings", mName);
                    try {
                        app.logAction(TAG, "action ".concat(mName), ActionLog.USER_ACTION);
                        // This repeats the visibility rule for the Save button. For a single group
                        // whose flags are unchanged, a click does nothing; for all groups, a click
                        // always saves.
                        boolean doSave = selectedGroup == null || privacyFlags != selectedGroup.status;
                        if (doSave) {
                            // doInBackground never reads the string argument. Each click creates a
                            // new task, so each saveResult belongs to one attempt.
                            new SaveTask().execute("");
                        }
                    } catch (Exception ex) {
                        app.logException(TAG, ex, null);
                    }
                }
            });

            // align title and set icon
            dialog.titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // Six density-independent pixels are turned into pixels, so a display density of 2.0
            // gives 12 px of padding on each side of the title panel.
            int padding = (int) (6 * dialog.application.displayMetrics.density);
            dialog.titlePanel.setPadding(padding, padding, padding, padding);
            dialog.dialog.setIcon(R.drawable.share_32);

            // Initial state: the error, prompt and progress views are hidden and the toggle list
            // is shown. SaveTask changes these visibilities later.
            errorText = (TextView) layout.findViewById(R.id.txtError);
            errorText.setVisibility(View.GONE);

            promptText = (TextView) layout.findViewById(R.id.txtPrompt);
            promptText.setVisibility(View.GONE);

            progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.GONE);

            settingsListLayout = layout.findViewById(R.id.llPrivacySettingsList);
            settingsListLayout.setVisibility(View.VISIBLE);

            locationDeniedText = (TextView) layout.findViewById(R.id.txtLocationConsentDenied);
            locationDeniedText.setVisibility(View.GONE);
            // The footnote starts with "* " to match the marker that renderPrivacyOptions adds to
            // the location, place and wifi labels when permission is denied.
            locationDeniedText.setText(String.format("* %s",
                    resources.getString(R.string.group_menu_location_consent_denied)));

            theseSettingsToggle = (ToggleButton) layout.findViewById(R.id.tbPrivacyTheseSettings);
            // This toggle is hidden, and renderPrivacyOptions always forces it checked. Any
            // updateFlags call made from a visible toggle therefore sets 0x1.
            theseSettingsToggle.setVisibility(View.GONE);
            theseSettingsToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToggleButton theToggle = (ToggleButton) view;
                    // Each toggle handler follows the same order: it refreshes the toggle's own
                    // icon, then calls updateFlags, which also re-renders every toggle.
                    app.updateToggleIcon(theToggle);
                    updateFlags();
                }
            });

            heartbeatToggle = (ToggleButton) layout.findViewById(R.id.tbPrivacyHeartbeat);
            // This toggle is hidden and forced checked like the one above, so bit 0x2 is set on
            // every updateFlags call made from a visible toggle.
            heartbeatToggle.setVisibility(View.GONE);
            heartbeatToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToggleButton theToggle = (ToggleButton) view;
                    app.updateToggleIcon(theToggle);
                    updateFlags();
                }
            });

            locationToggle = (ToggleButton) layout.findViewById(R.id.tbPrivacyLocation);
            locationToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToggleButton theToggle = (ToggleButton) view;
                    // Turning location on may prompt for permission. When
                    // promptForLocationPermission returns true, the toggle is put back to
                    // unchecked.
                    if (theToggle.isChecked()) {
                        if (app.promptForLocationPermission(resources)) {
                            theToggle.setChecked(false);
                        }
                    }
                    // Place always copies the location state, whether location was turned on,
                    // turned off or reverted by the permission check.
                    placeToggle.setChecked(theToggle.isChecked());
                    app.updateToggleIcon(placeToggle);
                    app.updateToggleIcon(theToggle);
                    updateFlags();
                }
            });

            placeToggle = (ToggleButton) layout.findViewById(R.id.tbPrivacyPlace);
            placeToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToggleButton theToggle = (ToggleButton) view;
                    // Place passes its state to location only when it is turned on. Turning place
                    // off leaves location as it was. A place toggle that was reverted by the
                    // permission check also unchecks location.
                    if (theToggle.isChecked()) {
                        if (app.promptForLocationPermission(resources)) {
                            theToggle.setChecked(false);
                        }
                        locationToggle.setChecked(theToggle.isChecked());
                        app.updateToggleIcon(locationToggle);
                    }
                    app.updateToggleIcon(theToggle);
                    updateFlags();
                }
            });

            wifiToggle = (ToggleButton) layout.findViewById(R.id.tbPrivacyWifi);
            wifiToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToggleButton theToggle = (ToggleButton) view;
                    app.updateToggleIcon(theToggle);
                    updateFlags();
                }
            });

            appToggle = (ToggleButton) layout.findViewById(R.id.tbPrivacyApp);
            appToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToggleButton theToggle = (ToggleButton) view;
                    app.updateToggleIcon(theToggle);
                    updateFlags();
                }
            });

            batteryToggle = (ToggleButton) layout.findViewById(R.id.tbPrivacyBattery);
            batteryToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToggleButton theToggle = (ToggleButton) view;
                    app.updateToggleIcon(theToggle);
                    updateFlags();
                }
            });

            motionToggle = (ToggleButton) layout.findViewById(R.id.tbPrivacyMotion);
            motionToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToggleButton theToggle = (ToggleButton) view;
                    app.updateToggleIcon(theToggle);
                    updateFlags();
                }
            });

            displayToggle = (ToggleButton) layout.findViewById(R.id.tbPrivacyDisplay);
            displayToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToggleButton theToggle = (ToggleButton) view;
                    app.updateToggleIcon(theToggle);
                    updateFlags();
                }
            });

            appAccessPinToggle = (ToggleButton) layout.findViewById(R.id.tbPrivacyAppAccessPIN);
            appAccessPinToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToggleButton theToggle = (ToggleButton) view;
                    app.updateToggleIcon(theToggle);
                    updateFlags();
                }
            });

            sosToggle = (ToggleButton) layout.findViewById(R.id.tbPrivacySOS);
            sosToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToggleButton theToggle = (ToggleButton) view;
                    app.updateToggleIcon(theToggle);
                    updateFlags();
                }
            });

            renderPrivacyOptions(); // sets visibility of positive button according to if privacyFlags == group.status
            dialog.show();
        } catch (Exception err) {
            app.logException(TAG, err, null);
        }
    }

    //endregion showDialog

    //region renderPrivacyOptions

    public void renderPrivacyOptions() {
        String mName = "renderPrivacyOptions";
        String TAG = String.format("%s.%s: ", "Dialog_PrivacySettings", mName);
        // This method only reads the flags. Every checked state, icon and label is derived again
        // from privacyFlags and the permission state.
        int thisFlags = privacyFlags;
        // Icons updated according to Checked state
        boolean isDenied = app.isLocationPermissionDenied();
        // When location permission is denied, this shows the footnote, puts strike icons on
        // location, place and wifi, and marks their labels when they are checked.
        locationDeniedText.setVisibility(isDenied ? View.VISIBLE : View.GONE);
        // These two toggles are checked whatever the flags hold.
        theseSettingsToggle.setChecked(true);
        app.updateToggleIcon(theseSettingsToggle);
        setRightDrawableByState(
                theseSettingsToggle,
                app.iconSet.strikeShare24,
                app.iconSet.share24);
        heartbeatToggle.setChecked(true);
        app.updateToggleIcon(heartbeatToggle);
        setRightDrawableByState(
                heartbeatToggle,
                app.iconSet.strikeHeartEmpty24,
                app.iconSet.heartEmpty24);
        // Each visible toggle tests its own mask: 4, 8, 16, 32, 64, 128, 256, 512 and 1024, the
        // same bits updateFlags writes. The all-groups default of 1535 checks every toggle except
        // the app access PIN one.
        locationToggle.setChecked(Lev_ThisApplication.anyBitSet(thisFlags, 4));
        app.updateToggleIcon(locationToggle);
        // Location, place and wifi choose their icon with setRightDrawable, so the strike icon
        // appears when permission is denied or the toggle is unchecked. The other toggles use only
        // their checked state.
        setRightDrawable(
                locationToggle,
                isDenied || !locationToggle.isChecked() ? app.iconSet.strikeWhiteGpsFix24 : app.iconSet.whiteGpsFix24);
        // The label is the location text plus " *" when permission is denied and the toggle is
        // checked, otherwise the text alone. It is set as the on, off and current text so that
        // toggling does not replace it.
        String newLocationText = String.format("%s%s",
                resources.getString(R.string.privacy_settings_location),
                isDenied && locationToggle.isChecked() ? " *" : ""
        );
        locationToggle.setTextOff(newLocationText);
        locationToggle.setTextOn(newLocationText);
        locationToggle.setText(newLocationText);
        // Place follows the same icon and label rule as location, using bit 8.
        placeToggle.setChecked(Lev_ThisApplication.anyBitSet(thisFlags, 8));
        app.updateToggleIcon(placeToggle);
        setRightDrawable(
                placeToggle,
                isDenied || !placeToggle.isChecked() ? app.iconSet.strikeNetworkWireless24 : app.iconSet.networkWireless24
        );
        String newPlaceText = String.format("%s%s",
                resources.getString(R.string.privacy_settings_place),
                isDenied && placeToggle.isChecked() ? " *" : ""
        );
        placeToggle.setTextOff(newPlaceText);
        placeToggle.setTextOn(newPlaceText);
        placeToggle.setText(newPlaceText);
        // Wifi follows the same denied-or-unchecked rule as location and place, using bit 16.
        wifiToggle.setChecked(Lev_ThisApplication.anyBitSet(thisFlags, 16));
        app.updateToggleIcon(wifiToggle);
        setRightDrawable(
                wifiToggle,
                isDenied || !wifiToggle.isChecked() ? app.iconSet.strikeMapGeofence24 : app.iconSet.mapGeofence24);
        String newWifiText = String.format("%s%s",
                resources.getString(R.string.privacy_settings_wifi),
                isDenied && wifiToggle.isChecked() ? " *" : ""
        );
        wifiToggle.setTextOff(newWifiText);
        wifiToggle.setTextOn(newWifiText);
        wifiToggle.setText(newWifiText);
        appToggle.setChecked(Lev_ThisApplication.anyBitSet(thisFlags, 32));
        app.updateToggleIcon(appToggle);
        // From here on, each toggle's right icon depends only on whether it is checked.
        setRightDrawableByState(
                appToggle,
                app.iconSet.strikeAppLogoff24,
                app.iconSet.appLogoff24);
        batteryToggle.setChecked(Lev_ThisApplication.anyBitSet(thisFlags, 64));
        app.updateToggleIcon(batteryToggle);
        setRightDrawableByState(
                batteryToggle,
                app.iconSet.strikeBat24Charging060,
                app.iconSet.bat24Charging060);
        motionToggle.setChecked(Lev_ThisApplication.anyBitSet(thisFlags, 128));
        app.updateToggleIcon(motionToggle);
        setRightDrawableByState(
                motionToggle,
                app.iconSet.strikeSmartphoneMov24,
                app.iconSet.smartphoneMov24);
        displayToggle.setChecked(Lev_ThisApplication.anyBitSet(thisFlags, 256));
        app.updateToggleIcon(displayToggle);
        setRightDrawableByState(
                displayToggle,
                app.iconSet.strikeScreenOn24,
                app.iconSet.screenOn24);
        appAccessPinToggle.setChecked(Lev_ThisApplication.anyBitSet(thisFlags, 512));
        app.updateToggleIcon(appAccessPinToggle);
        setRightDrawableByState(
                appAccessPinToggle,
                app.iconSet.strikeCombilock24,
                app.iconSet.combilock24);
        sosToggle.setChecked(Lev_ThisApplication.anyBitSet(thisFlags, 1024));
        app.updateToggleIcon(sosToggle);
        setRightDrawableByState(
                sosToggle,
                app.iconSet.strikeSos24,
                app.iconSet.sos24);
        if (selectedGroup == null) {
            // Apply to all groups always enabled
            dialog.positiveButton.setVisibility(View.VISIBLE);
        } else {
            // Apply to specific group enabled only when flags != group.status
            dialog.positiveButton.setVisibility(
                    privacyFlags == selectedGroup.status ? View.GONE : View.VISIBLE
            );
        }
    }

    //endregion renderPrivacyOptions

    //region updateFlags

    public void updateFlags() {
        // The mask is rebuilt from scratch on each call, so only bits 0x1 through 0x400 can be
        // set, giving at most 0x7FF. For example, location, place and app checked, plus the forced
        // 0x1 and 0x2, give 0x2F = 47.
        int newFlags = 0;
        if (theseSettingsToggle.isChecked()) {
            newFlags |= 0x1;
        }
        if (heartbeatToggle.isChecked()) {
            newFlags |= 0x2;
        }
        if (locationToggle.isChecked()) {
            newFlags |= 0x4;
        }
        if (placeToggle.isChecked()) {
            newFlags |= 0x8;
        }
        if (wifiToggle.isChecked()) {
            newFlags |= 0x10;
        }
        if (appToggle.isChecked()) {
            newFlags |= 0x20;
        }
        if (batteryToggle.isChecked()) {
            newFlags |= 0x40;
        }
        if (motionToggle.isChecked()) {
            newFlags |= 0x80;
        }
        if (displayToggle.isChecked()) {
            newFlags |= 0x100;
        }
        if (appAccessPinToggle.isChecked()) {
            newFlags |= 0x200;
        }
        if (sosToggle.isChecked()) {
            newFlags |= 0x400;
        }
        privacyFlags = newFlags;
        // This is the same Save visibility rule that renderPrivacyOptions applies again right
        // after.
        if (selectedGroup == null) {
            // Apply to all groups always enabled
            dialog.positiveButton.setVisibility(View.VISIBLE);
        } else {
            // Apply to specific group enabled only when flags != group.status
            dialog.positiveButton.setVisibility(
                    newFlags == selectedGroup.status ? View.GONE : View.VISIBLE
            );
        }
        // Re-rendering after the flags change is also what re-checks the two hidden forced
        // toggles.
        renderPrivacyOptions();
    }

    //endregion updateFlags

    //region setRightDrawable(), setRightDrawableByState()

    public void setRightDrawable(ToggleButton toggleButton, Drawable drawable) {
        String.format(app.locale, "%s.%s: ", "Dialog_PrivacySettings", "setRightDrawable");
        // The compound drawables array is ordered left, top, right, bottom. Only the right slot is
        // replaced, and each drawable is sized to its intrinsic bounds.
        Drawable[] list = toggleButton.getCompoundDrawables();
        toggleButton.setCompoundDrawablesWithIntrinsicBounds(list[0], list[1], drawable, list[3]);
    }

    /**
     * The right icon is hasColor when the toggle is checked and noColor when it is not; the other
     * three slots are kept.
     */
    public void setRightDrawableByState(ToggleButton toggleButton, Drawable noColor, Drawable hasColor) {
        String.format(app.locale,"%s.%s: ", "Dialog_PrivacySettings", "setRightDrawable");
        Drawable[] list = toggleButton.getCompoundDrawables();
        toggleButton.setCompoundDrawablesWithIntrinsicBounds(
                list[0],
                list[1],
                toggleButton.isChecked() ? hasColor : noColor,
                list[3]);
    }

    //endregion setRightDrawable(), setRightDrawableByState()

    //region class SaveTask

    public class SaveTask extends AsyncTask<String, String, String> {
        /**
         * This stays null unless setPrivacyConsentFlags returned a result. onPostExecute reads it
         * only when no task error was returned.
         */
        public DbOperations.DbResult saveResult;

        /**
         * The task runs in three steps. onPreExecute swaps the toggle list for a progress bar and
         * saving prompt, doInBackground writes the flags, and onPostExecute shows the outcome. The
         * UI steps are skipped, with only a log line, when the main activity is gone.
         */
        @Override
        public void onPreExecute() {
            String TAG = "Dialog_PrivacySettings".concat(".DB_SaveTask.onPreExecute: ");
            if (app.mainActivity == null) {
                logger.log(TAG.concat("myActivityMain == null"));
            } else {
                try {
                    logger.log(TAG);
                    settingsListLayout.setVisibility(View.GONE);
                    String newPromptText = resources.getString(R.string.toast_saving);
                    progressBar.setVisibility(View.VISIBLE);
                    promptText.setVisibility(View.VISIBLE);
                    promptText.setText(newPromptText);
                    // The Save label is kept in the hint. onPostExecute reads it back as the
                    // prefix of every result message.
                    errorText.setHint(resources.getString(R.string.btn_save));
                    // Save is hidden while the write runs, so the same dialog cannot start another
                    // task.
                    dialog.positiveButton.setVisibility(View.GONE);
                } catch (Exception ex) {
                    app.logException(TAG, ex, null);
                }
            }
        }

        /**
         * Returns null on success, otherwise a localized message. Separate messages cover a save
         * already in progress, no server access, a null result and an exception.
         */
        @Override
        public String doInBackground(String... params) {
            String TAG = "Dialog_PrivacySettings".concat(".DB_SaveTask.doInBackground: ");
            String taskError = null;
            try {
                if (isSaving) {
                    taskError = resources.getString(R.string.toast_save_in_progress);
                    logger.log(TAG.concat(taskError));
                } else {
                    isSaving = true;
                    // Server access is checked before writing; when it is missing, the no-network
                    // message is returned and nothing is written.
                    if (database.checkServerAccess(TAG)) {
                        logger.log(String.format("%s MyPrivacyConsentFlags=%d", TAG, privacyFlags));
                        // A null selectedGroup is passed when the flags apply to all groups.
                        saveResult = database.setPrivacyConsentFlags(
                                selectedGroup,
                                privacyFlags);
                        if (saveResult == null) {
                            logger.log(String.format("%s DB_TMM_SetPrivacyConsentFlags dbRes == null", TAG));
                        } else {
                            logger.log(String.format("%s DB_TMM_SetPrivacyConsentFlags dbRes.ReturnCode=%d, dbRes.ResultText=%s", TAG, saveResult.returnCode, saveResult.resultText));
                        }
                        // Only a null result counts as a task error. A result with a non-positive
                        // returnCode still returns null and is handled in onPostExecute.
                        if (saveResult == null) {
                            taskError = resources.getString(R.string.toast_problem_database);
                        }
                    } else {
                        taskError = resources.getString(R.string.toast_no_network);
                        logger.log(TAG.concat(taskError));
                    }
                }
            } catch (Exception e) {
                taskError = resources.getString(R.string.toast_problem_network);
                app.logException(TAG, e, null);
            } finally {
                // The connection is closed on every path, including the in-progress and exception
                // paths.
                database.closeConnection(TAG);
            }
            isSaving = false;
            return taskError;
        }

        @Override
            public void onPostExecute(String taskError) {
                // Before choosing a message, the progress bar, prompt, toggle list and both the
                // Save and negative buttons are hidden, leaving the Close button.
                String TAG = "Dialog_PrivacySettings".concat(".DB_SaveTask.onPostExecute: ");
                if (app.mainActivity == null) {
                    logger.log(TAG.concat("myActivityMain == null"));
                } else {
                    try {
                        logger.log(TAG);
                        String newPromptText = "";
                        progressBar.setVisibility(View.GONE);
                        promptText.setVisibility(View.GONE);
                        settingsListLayout.setVisibility(View.GONE);
                        dialog.positiveButton.setVisibility(View.GONE);
                        dialog.negativeButton.setVisibility(View.GONE);
                        // A null taskError means saveResult is non-null, because doInBackground
                        // leaves the error null only after receiving a result.
                        if (taskError == null) {
                            logger.log(String.format("%s dbRes.ReturnCode=%d, dbRes.ResultText=%s", TAG, saveResult.returnCode, saveResult.resultText));
                            // A returnCode above 0 counts as saved. The message reads "<Save
                            // label> <OK label>", and the list and Save button stay hidden.
                            if (saveResult.returnCode > 0) {
                                // Saved
                                errorText.setVisibility(View.VISIBLE);
                                CharSequence errorHint = errorText.getHint();
                                String existingErrorText = errorHint != null ? errorHint.toString() : "";
                                newPromptText = String.format("%s %s",
                                        existingErrorText,
                                        resources.getString(R.string.btn_ok));
                                errorText.setText(newPromptText);
                                if (selectedGroup == null) {
                                    // Apply to all groups
                                    for (int i = 0, l = app.mainActivity.groupList.size(); i < l; i++) {
                                        // Every group in the main activity's list gets the new
                                        // flags, and its member and device are updated and its
                                        // settings reload devices. The single-group branch below
                                        // runs the same steps for one group.
                                        LevActivity_Main.MobilityGroup group = app.mainActivity.groupList.get(i);
                                        group.status = privacyFlags;
                                        group.member.update(group, false);
                                        group.device.update(group, false);
                                        group.settings.requestReloadDevices(true);
                                    }
                                } else {
                                    // Just this group
                                    selectedGroup.status = privacyFlags;
                                    selectedGroup.member.update(selectedGroup, false);
                                    selectedGroup.device.update(selectedGroup, false);
                                    selectedGroup.settings.requestReloadDevices(true);
                                }
                                // Active groups are marked as not populated before the app is
                                // asked to fetch them again with the new privacy flags.
                                app.activeGroupsPopulated = false;
                                app.getMyActiveGroupRegisterPrivacyGroups(TAG, false);
                            } else {
                                // dbRes.ReturnCode <= 0
                                settingsListLayout.setVisibility(View.VISIBLE);
                                // When returnCode is 0 or less, the list comes back, the message
                                // reads "<Save label>: <resultText>", and Save is shown again so
                                // the user can retry.
                                errorText.setVisibility(View.VISIBLE);
                                CharSequence errorHint = errorText.getHint();
                                String existingErrorText = errorHint != null ? errorHint.toString() : "";
                                newPromptText = String.format("%s: %s",
                                        existingErrorText,
                                        saveResult.resultText);
                                errorText.setText(newPromptText);
                                dialog.positiveButton.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // taskError != null
                            dialog.positiveButton.setVisibility(View.VISIBLE);
                            // For a task error, the message reads "<Save label>: <taskError>" and
                            // Save is shown again, while the toggle list stays hidden.
                            errorText.setVisibility(View.VISIBLE);
                            CharSequence errorHint = errorText.getHint();
                            String existingErrorText = errorHint != null ? errorHint.toString() : "";
                            errorText.setText(new StringBuilder().append(existingErrorText)
                                                                  .append(": ").toString() + taskError);
                            logger.log(String.format("%s taskerror=%s", TAG, taskError));
                        }
                    } catch (Exception ex) {
                        // If showing the outcome itself throws, the results-problem text is shown
                        // in the prompt and the exception is logged.
                        String newPromptText = resources.getString(R.string.toast_problem_results);
                        promptText.setVisibility(View.VISIBLE);
                        promptText.setText(newPromptText);
                        app.logException(TAG, ex, null);
                    }
                }
            }
    }

    //endregion class SaveTask
}
