/*
 * Shows a colour picker for one group, or for the app colour theme when no group is passed, and
 * applies or saves the choice. The constructor seeds the starting tag and colour, then showDialog
 * builds the layout, binds eight named colour toggles and twenty-four hue tiles, and wires them to
 * one shared click listener and a hue seek bar. Those listeners change the shared hue, selectedTag
 * and selectedColour fields and repaint the dialog background as a preview. On save, the theme
 * case stores the HSL offsets locally and closes. The group case runs SaveTask, which writes the
 * tag through DbOperations off the UI thread and then reports the outcome in the dialog.
 */
package app.ui.handlers;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.log.ActionLog;
import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Dialog for selecting a group colour (or the colour theme when no group is given), with an HSL hue adjustment.
 * Saving stores the selected colour of the group in the database.
 */
public class SelectColourDialog {
    /**
     * Set in the constructor only when the main activity exists, and read once by showDialog as
     * the dialog header.
     */
    public String dialogTitle;
    public Context context;
    public Resources resources;
    public Lev_ThisApplication app;
    /**
     * Wrapper whose builder, root view and positive, negative and neutral buttons are all used
     * here; its rootView background serves as the colour preview.
     */
    public StyledAlertDialog dialog;
    public DateTimeHelper logger;
    /**
     * Found and hidden in showDialog, with a GroupColoursHeaderClickListener attached that is
     * given this dialog instance.
     */
    public TextView groupColoursHeader = null;
    public TextView promptText, errorText;
    public LinearLayout selectColourLayout;
    public ProgressBar progressBar;
    /**
     * Named colour toggles; showDialog tags each with its colour name, and those tags are the keys
     * passed to the icon set.
     */
    public ToggleButton caramelToggle, cocoaToggle, blackcurrantToggle, blueberryToggle, raspberryToggle,
            peagreenToggle, oliveToggle, greygrassToggle;
    /**
     * Current HSL offsets shared by the preview and the save; all three start from the icon set
     * offsets, and in this class only hue changes afterwards, through the seek bar.
     */
    public float hue, saturation, lightness;
    /**
     * Each hslRowN is painted by refreshPreview with the current hue shifted by N degrees.
     */
    public LinearLayout advancedControls, groupColoursLayout, groupColoursDetail, hslRow0, hslRow15, hslRow30, hslRow45,
            hslRow60, hslRow75, hslRow90, hslRow105, hslRow120, hslRow135, hslRow150, hslRow165, hslRow180, hslRow195,
            hslRow210, hslRow225, hslRow240, hslRow255, hslRow270, hslRow285, hslRow300, hslRow315, hslRow330, hslRow345;
    /**
     * Hue tiles tagged "hsl_N" in showDialog, matching their row's shift N.
     */
    public ToggleButton hslToggle0, hslToggle15, hslToggle30, hslToggle45, hslToggle60, hslToggle75, hslToggle90,
            hslToggle105, hslToggle120, hslToggle135, hslToggle150, hslToggle165, hslToggle180, hslToggle195,
            hslToggle210, hslToggle225, hslToggle240, hslToggle255, hslToggle270, hslToggle285, hslToggle300,
            hslToggle315, hslToggle330, hslToggle345;
    public SeekBar hueSeekBar;
    /**
     * Created once in the constructor and used by every SaveTask, whose finally block closes its
     * connection after each run.
     */
    public DbOperations dbService = null;
    /**
     * Key of the chosen colour; it starts from the group's lastError field or the icon set
     * default, and saveGroupColour writes it back to that same field.
     */
    public String selectedTag;
    /**
     * Chosen colour held as a Long; its intValue is used as the ARGB background of the dialog.
     */
    public Long selectedColour;
    public GroupPage group = null;
    public String saveLabel = null, cancelLabel = null;
    /**
     * Shared between SaveTask runs: set at the start of a background save and cleared when it
     * ends.
     */
    public boolean saveInProgress = false;
    /**
     * Snapshot of the icon set offsets taken when showDialog starts.
     */
    public float initialHue, initialSaturation, initialLightness;

    /**
     * Reads the application and its logger from the static context holder, seeds the title and
     * selection, and then opens the dialog at once. Any exception from building the DB helper or
     * the dialog is logged and not rethrown, so the caller always gets an object back.
     */
    public SelectColourDialog(GroupPage groupArg, String titleArg, String errorArg) {
        String TAG = "Dialog_SelectColour".concat(".NEW: ");

        context = AppContextHolder.appContext;
        resources = context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        logger = app.dateTimeHelper;

        group = groupArg;
        LevActivity_Main levActivity_main = app.mainActivity;
        // Title and starting selection are set only when the main activity is available; the
        // refresh timer is restarted first.
        if (levActivity_main != null) {
            levActivity_main.restartRefreshTimer();
            if (group != null) {
                dialogTitle = resources.getString(R.string.dialog_colour_select_group_colour);
            } else {
                dialogTitle = resources.getString(R.string.dialog_colour_select_colour_theme);
            }
            // A group starts from its own tag and colour, and the theme starts from the icon set
            // default key with its default hue widened to Long.
            if (group != null) {
                selectedTag = group.lastError;
                selectedColour = group.groupColour;
            } else {
                selectedTag = app.iconSet.defaultColorKey;
                selectedColour = Long.valueOf(app.iconSet.defaultHue);
            }
        }

        try {
            logger.log(String.format("%s %s", TAG, "version 1.65 last modified 2017-02-21 12:45"));

            // The DB helper is built from the application config before showDialog, because the
            // save click can start SaveTask as soon as the dialog is up.
            dbService = new DbOperations(app.config, app);
            showDialog();
        } catch (Exception err) {
            app.logException(TAG, err, null);
        }
    }

    /**
     * Takes the hue from the HSL seek bar (Advanced Colour Controls) and refreshes the colour preview
     */
    public SeekBar.OnSeekBarChangeListener hueSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            String TAG = "Dialog_SelectColour".concat("sbColourHueAdjust_OnSeekBarChangeListener.onProgressChanged: ");
            logger.log(String.format("%s progess = %d", TAG, progress));
            hue = progress;
            refreshPreview();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // One more repaint when the finger lifts, so the final hue is shown even if no further
            // progress change arrives.
            refreshPreview();
        }
    };

    /**
     * Checks only the clicked colour toggle and previews its colour. It does not save to the DB.
     */
    public View.OnClickListener colourClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String TAG = String.format("%s.tbSelectColour_OnClickListener.onClick: ", "Dialog_SelectColour");

            caramelToggle.setChecked(false);
            cocoaToggle.setChecked(false);
            blackcurrantToggle.setChecked(false);
            blueberryToggle.setChecked(false);
            greygrassToggle.setChecked(false);
            oliveToggle.setChecked(false);
            peagreenToggle.setChecked(false);
            raspberryToggle.setChecked(false);
            hslToggle0.setChecked(false);
            hslToggle15.setChecked(false);
            hslToggle30.setChecked(false);
            hslToggle45.setChecked(false);
            hslToggle60.setChecked(false);
            hslToggle75.setChecked(false);
            hslToggle90.setChecked(false);
            hslToggle105.setChecked(false);
            hslToggle120.setChecked(false);
            hslToggle135.setChecked(false);
            hslToggle150.setChecked(false);
            hslToggle165.setChecked(false);
            hslToggle180.setChecked(false);
            hslToggle195.setChecked(false);
            hslToggle210.setChecked(false);
            hslToggle225.setChecked(false);
            hslToggle240.setChecked(false);
            hslToggle255.setChecked(false);
            hslToggle270.setChecked(false);
            hslToggle285.setChecked(false);
            hslToggle300.setChecked(false);
            hslToggle315.setChecked(false);
            hslToggle330.setChecked(false);
            hslToggle345.setChecked(false);

            ((ToggleButton) v).setChecked(true);
            // The tag comes from the setTag calls in showDialog, so it is a colour name or
            // "hsl_N".
            selectedTag = (String) ((ToggleButton) v).getTag();

            // An untagged toggle falls back to the icon set default key.
            if (selectedTag == null)
                selectedTag = app.iconSet.defaultColorKey;
            // The colour is resolved from the tag plus the current HSL offsets. A null result
            // switches to greygrass, and updateToggleStates then unchecks the clicked toggle so
            // that only greygrass shows as selected.
            selectedColour = app.iconSet.colorIdWithOffset(selectedTag, hue, saturation, lightness);
            if (selectedColour == null) {
                selectedTag = "greygrass";
                selectedColour = Long.valueOf(app.iconSet.greygrassColor);
                greygrassToggle.setChecked(true);
                updateToggleStates();
            }
            // Only the preview changes here; nothing is stored until Save.
            dialog.rootView.setBackgroundColor(selectedColour.intValue());
        }
    };

    /**
     * Saves the selected group colour to the DB in the background and shows the result in the dialog
     */
    public class SaveTask extends AsyncTask<String, String, String> {
        /**
         * Written by doInBackground and read by onPostExecute only when no error string was
         * returned, so on that path it is never null.
         */
        public DbOperations.DbResult saveResult;

        @Override
        public String doInBackground(String... params) {
            // startTaskerror stays null only when the update call returns a result; every other
            // path sets a user message.
            String TAG = "Dialog_SelectColour".concat(".DB_SaveTask.doInBackground: "), startTaskerror = null;
            try {
                // A run that finds the flag already set returns the "save in progress" message and
                // makes no DB call.
                if (saveInProgress) {
                    startTaskerror = resources.getString(R.string.toast_save_in_progress);
                    logger.log(TAG.concat(startTaskerror));
                } else {
                    saveInProgress = true;
                    // Without server access the run ends with the no-network message, and
                    // saveResult is left unset.
                    if (dbService.checkServerAccess(TAG)) {
                        logger.log(TAG);
                        // Writes the colour tag, not the colour value, for the group's id. Save
                        // starts this task only when there is a group.
                        saveResult = dbService.updateGroupColour(group.myGroup.groupInfo.groupId, selectedTag);

                        // A null result is logged and turned into the database-problem message. A
                        // non-null result counts as a completed call whatever its return code, and
                        // onPostExecute judges that code.
                        if (saveResult == null)
                            logger.log(String.format("%s DB_TMM_Update_GroupColour dbRes == null", TAG));
                        else
                            logger.log(String.format("%s DB_TMM_Update_GroupColour dbRes.ReturnCode=%d, dbRes.ResultText=%s", TAG, saveResult.returnCode, saveResult.resultText));
                        if (saveResult == null) {
                            startTaskerror = resources.getString(R.string.toast_problem_database);
                        }
                    } else {
                        startTaskerror = resources.getString(R.string.toast_no_network);
                        logger.log(TAG.concat(startTaskerror));
                    }
                }
            } catch (Exception err) {
                startTaskerror = resources.getString(R.string.toast_problem_network);
                app.logException(TAG, err, null);
            } finally {
                // The connection is closed on every path, whether the save succeeded, failed or
                // threw.
                dbService.closeConnection(TAG);
            }
            // Clearing the flag after the finally block lets a later Save start a new write.
            saveInProgress = false;
            return startTaskerror;
        }

        @Override
        public void onPostExecute(String taskerror) {
            String TAG = "Dialog_SelectColour".concat(".DB_SaveTask.onPostExecute: ");
            try {
                logger.log(TAG);
                progressBar.setVisibility(View.GONE);
                promptText.setVisibility(View.GONE);
                groupColoursLayout.setVisibility(View.GONE);
                advancedControls.setVisibility(View.GONE);
                dialog.positiveButton.setVisibility(View.GONE);
                dialog.negativeButton.setVisibility(View.GONE);

                if (taskerror != null) {
                    errorText.setVisibility(View.VISIBLE);
                    // The hint was set to the Save label in onPreExecute, so the text reads "<Save
                    // label>: <error>"; a missing hint gives ": <error>".
                    String hint = (errorText.getHint() != null ? errorText.getHint().toString() : "");
                    errorText.setText(hint.concat(": ").concat(taskerror));
                    logger.log(String.format("%s taskerror=%s", TAG, taskerror));
                } else {
                    logger.log(String.format("%s dbRes.ReturnCode=%d, dbRes.ResultText=%s", TAG, saveResult.returnCode, saveResult.resultText));
                    // A return code of zero or less counts as a failure, and the server's result
                    // text is shown, for example code 0 with its text after the Save label.
                    if (saveResult.returnCode <= 0) {
                        errorText.setVisibility(View.VISIBLE);
                        String hint = (errorText.getHint() != null ? errorText.getHint().toString() : "");
                        errorText.setText(hint.concat(": ").concat(saveResult.resultText));
                    } else {
                        errorText.setVisibility(View.VISIBLE);
                        String hint = (errorText.getHint() != null ? errorText.getHint().toString() : "");
                        // Success shows the Save label followed by the OK label, and the neutral
                        // (cancel) button is relabelled close because nothing is left to cancel.
                        errorText.setText(hint.toString().concat(" ").concat(resources.getString(R.string.btn_ok)));
                        dialog.neutralButton.setText(resources.getString(R.string.btn_close));
                        // The save was successful: apply the colour and redraw the groups
                        saveGroupColour(true);
                        LevActivity_Main levActivity_main = app.mainActivity;
                        // Re-renders the colour on every group page held by the main activity, not
                        // only the edited group.
                        for (int i = 0, max = levActivity_main.app.mainActivity.groupList.size(); i < max; i++) {
                            GroupPage tabGroup = levActivity_main.app.mainActivity.groupList.get(i).page;
                            tabGroup.renderGroupColour(tabGroup);
                        }
                        // lastError was just set to selectedTag by saveGroupColour, so the group
                        // info key now matches the saved tag before the page and both panels are
                        // redrawn.
                        group.myGroup.groupInfo.colourKey = group.lastError;
                        group.myGroup.page.redrawThisGroupPage(true);
                        group.myGroup.summaryPanel.refresh(group.myGroup, false);
                        group.myGroup.detailPanel.refresh(group.myGroup, false);
                    }
                }
            } catch (Exception err) {
                // A failure while updating the views is reported in the prompt text, which was
                // hidden earlier in this method.
                taskerror = resources.getString(R.string.toast_problem_results);
                promptText.setVisibility(View.VISIBLE);
                promptText.setText(taskerror);
                app.logException(TAG, err, null);
            }
        }

        @Override
        public void onPreExecute() {
            String TAG = "Dialog_SelectColour".concat(".DB_SaveTask.onPreExecute: ");
            String toastMessage;
            try {
                logger.log(TAG);

                groupColoursLayout.setVisibility(View.GONE);
                advancedControls.setVisibility(View.GONE);
                dialog.positiveButton.setVisibility(View.GONE);

                toastMessage = resources.getString(R.string.toast_saving);
                progressBar.setVisibility(View.VISIBLE);
                promptText.setVisibility(View.VISIBLE);
                promptText.setText(toastMessage);
                // Sets the prefix that onPostExecute puts before every result message.
                errorText.setHint(resources.getString(R.string.btn_save));
            } catch (Exception err) {
                app.logException(TAG, err, null);
            }
        }
    }

    /**
     * Refreshes the group colour selection buttons or 'tiles' based on the current settings of the HSL seek bar slider
     */
    public void refreshPreview() {
        hslRow0.setBackgroundColor(hslColour(0));
        hslRow15.setBackgroundColor(hslColour(15));
        hslRow30.setBackgroundColor(hslColour(30));
        hslRow45.setBackgroundColor(hslColour(45));
        hslRow60.setBackgroundColor(hslColour(60));
        hslRow75.setBackgroundColor(hslColour(75));
        hslRow90.setBackgroundColor(hslColour(90));
        hslRow105.setBackgroundColor(hslColour(105));
        hslRow120.setBackgroundColor(hslColour(120));
        hslRow135.setBackgroundColor(hslColour(135));
        hslRow150.setBackgroundColor(hslColour(150));
        hslRow165.setBackgroundColor(hslColour(165));
        hslRow180.setBackgroundColor(hslColour(180));
        hslRow195.setBackgroundColor(hslColour(195));
        hslRow210.setBackgroundColor(hslColour(210));
        hslRow225.setBackgroundColor(hslColour(225));
        hslRow240.setBackgroundColor(hslColour(240));
        hslRow255.setBackgroundColor(hslColour(255));
        hslRow270.setBackgroundColor(hslColour(270));
        hslRow285.setBackgroundColor(hslColour(285));
        hslRow300.setBackgroundColor(hslColour(300));
        hslRow315.setBackgroundColor(hslColour(315));
        hslRow330.setBackgroundColor(hslColour(330));
        hslRow345.setBackgroundColor(hslColour(345));

        dialog.rootView.setBackgroundColor(app.iconSet.colorIdWithOffset(selectedTag, hue, saturation, lightness).intValue());
        // Forces the tile container to redraw after its children's backgrounds change.
        groupColoursDetail.invalidate();
    }

    // Colour for a tile whose hue is shifted by hueShift from the current hue
    public final int hslColour(int hueShift) {
        // The hue shift is added and wrapped into 0-360. With a hue of 40, the 345 tile gets 25.
        float[] hsl = new float[]{(((hue + (float) hueShift) % 360f) + 360f) % 360f, saturation, lightness};
        // HSLToColor takes hue in 0 to 360 with saturation and lightness as fractions, and returns
        // an ARGB int. The second modulo handles a negative hue: hue -20 with shift 0 gives -20 %
        // 360 = -20, then +360 = 340.
        return ColorUtils.HSLToColor(hsl);
    }

    /**
     * Stores the HSL offsets in the icon set, resolves the selected tag to a colour (falling back
     * to greygrass), and paints the preview. When updateLocalGroup is true and a group exists, it
     * also writes the tag to the group, its local store, its cache and its info. It is called with
     * no group from the theme save path, and after a successful server save from SaveTask.
     * Failures are logged only.
     */
    public void saveGroupColour(boolean updateLocalGroup) {
        String TAG = String.format("%s.setGroupColour: ", "Dialog_SelectColour");
        try {
            // Offsets are stored first, so they persist even if resolving the colour later throws.
            app.iconSet.saveHslOffsets(hue, saturation, lightness);

            if (selectedTag == null) {
                selectedTag = app.iconSet.defaultColorKey;
            }
            // Unlike the click preview, the stored colour is resolved from the tag alone, without
            // the HSL offsets.
            selectedColour = app.iconSet.colorIdFor(selectedTag);
            if (selectedColour == null) {
                selectedTag = "greygrass";
                selectedColour = Long.valueOf(app.iconSet.greygrassColor);
                greygrassToggle.setChecked(true);
                updateToggleStates();
            }
            dialog.rootView.setBackgroundColor(selectedColour.intValue());

            // The theme path, with a null group, stops after the offsets and the preview.
            if (updateLocalGroup && group != null) {
                group.lastError = selectedTag;
                group.groupColour = selectedColour;
                group.renderGroupColour(group);

                // Both the persistent store and the cache are keyed by the group key and get the
                // tag, not the numeric colour.
                app.localDatabase.groupStore.setGroupColour(group.myGroup.groupKey, group.lastError);
                app.localDatabase.groupCache.updateGroupColour(group.myGroup.groupKey, group.lastError);
                group.myGroup.groupInfo.colourKey = group.lastError;
            }
        } catch (Exception err) {
            app.logException(TAG, err, null);
        }
    }

    /**
     * Checks the toggle button whose tag matches the selected colour tag and unchecks all others
     */
    public void updateToggleStates() {
        String TAG = String.format("%s.setGroupColourToggleButtons: ", "Dialog_SelectColour");

        caramelToggle.setChecked(selectedTag.equals(caramelToggle.getTag()));
        cocoaToggle.setChecked(selectedTag.equals(cocoaToggle.getTag()));
        blackcurrantToggle.setChecked(selectedTag.equals(blackcurrantToggle.getTag()));
        blueberryToggle.setChecked(selectedTag.equals(blueberryToggle.getTag()));
        raspberryToggle.setChecked(selectedTag.equals(raspberryToggle.getTag()));
        peagreenToggle.setChecked(selectedTag.equals(peagreenToggle.getTag()));
        oliveToggle.setChecked(selectedTag.equals(oliveToggle.getTag()));
        greygrassToggle.setChecked(selectedTag.equals(greygrassToggle.getTag()));

        hslToggle0.setChecked(selectedTag.equals(hslToggle0.getTag()));
        hslToggle15.setChecked(selectedTag.equals(hslToggle15.getTag()));
        hslToggle30.setChecked(selectedTag.equals(hslToggle30.getTag()));
        hslToggle45.setChecked(selectedTag.equals(hslToggle45.getTag()));
        hslToggle60.setChecked(selectedTag.equals(hslToggle60.getTag()));
        hslToggle75.setChecked(selectedTag.equals(hslToggle75.getTag()));
        hslToggle90.setChecked(selectedTag.equals(hslToggle90.getTag()));
        hslToggle105.setChecked(selectedTag.equals(hslToggle105.getTag()));
        hslToggle120.setChecked(selectedTag.equals(hslToggle120.getTag()));
        hslToggle135.setChecked(selectedTag.equals(hslToggle135.getTag()));
        hslToggle150.setChecked(selectedTag.equals(hslToggle150.getTag()));
        hslToggle165.setChecked(selectedTag.equals(hslToggle165.getTag()));
        hslToggle180.setChecked(selectedTag.equals(hslToggle180.getTag()));
        hslToggle195.setChecked(selectedTag.equals(hslToggle195.getTag()));
        hslToggle210.setChecked(selectedTag.equals(hslToggle210.getTag()));
        hslToggle225.setChecked(selectedTag.equals(hslToggle225.getTag()));
        hslToggle240.setChecked(selectedTag.equals(hslToggle240.getTag()));
        hslToggle255.setChecked(selectedTag.equals(hslToggle255.getTag()));
        hslToggle270.setChecked(selectedTag.equals(hslToggle270.getTag()));
        hslToggle285.setChecked(selectedTag.equals(hslToggle285.getTag()));
        hslToggle300.setChecked(selectedTag.equals(hslToggle300.getTag()));
        hslToggle315.setChecked(selectedTag.equals(hslToggle315.getTag()));
        hslToggle330.setChecked(selectedTag.equals(hslToggle330.getTag()));
        hslToggle345.setChecked(selectedTag.equals(hslToggle345.getTag()));
    }

    /**
     * Seeds the HSL offsets from the icon set, builds and shows the dialog, and then binds and
     * wires every view. The later steps depend on this order: the tiles exist before
     * refreshPreview, the tags before updateToggleStates, and the progress before the seek bar
     * listener.
     */
    public void showDialog() {
        String TAG = "Dialog_SelectColour".concat(".showDialog: ");
        context = AppContextHolder.appContext;
        resources = context.getResources();
        String dialogHeader = dialogTitle;
        initialHue = app.iconSet.hueOffset;
        initialSaturation = app.iconSet.saturationOffset;
        initialLightness = app.iconSet.lightnessOffset;
        hue = initialHue;
        saturation = initialSaturation;
        lightness = initialLightness;

        saveLabel = resources.getString(R.string.btn_save);
        cancelLabel = resources.getString(R.string.btn_cancel);

        dialog = new StyledAlertDialog(app.mainActivity, R.layout.dialog_select_colour);
        AlertDialog.Builder builder = dialog.builder;
        View dialogLayoutView = dialog.contentView;
        // dialog title
        builder.setTitle(dialogHeader);
        builder.setView(dialogLayoutView);
        // Passing null here and attaching a View listener to the button after show lets a click
        // run SaveTask without the builder's dismiss, so the dialog stays open to show the result.
        builder.setPositiveButton(saveLabel, null);
        // The negative button has no label, and its handler matches the neutral one: redraw the
        // group page if there is one, then dismiss.
        builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                if (group != null) {
                    group.redrawThisGroupPage(true);
                }
                dialog.dismiss();
            }
        });
        // The neutral button acts as cancel until a successful save relabels it close. Redrawing
        // the group page before dismissing brings the page back in line with the group's stored
        // colour.
        builder.setNeutralButton(cancelLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                if (group != null) {
                    group.redrawThisGroupPage(true);
                }
                dialog.dismiss();
            }
        });

        dialog.dialog = builder.create();

        // The dialog is shown before its root view and positive button are used below.
        dialog.show();
        selectColourLayout = (LinearLayout) dialogLayoutView.findViewById(R.id.llSelectColour);
        // The first preview uses the colour seeded by the constructor.
        dialog.rootView.setBackgroundColor(selectedColour.intValue());

        // The save button starts the background save
        dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String TAG = String.format("%s.SaveClick: ", "Dialog_SelectColour");
                try {
                    app.logAction(TAG, "action SaveClick", ActionLog.SAVE_CLICK);
                    // For the colour theme (no group) only the HSL offsets are stored locally.
                    if (group == null) {
                        saveGroupColour(true);
                        dialog.dialog.dismiss();
                        return;
                    }
                    // With a group, each click starts a new SaveTask. The task itself reports a
                    // save already in progress.
                    new SaveTask().execute("");
                } catch (Exception err) {
                    app.logException(TAG, err, null);
                }
            }
        });

        // Views used to show the progress and result of the save
        errorText = (TextView) dialogLayoutView.findViewById(R.id.txtError);
        errorText.setVisibility(View.GONE);
        promptText = (TextView) dialogLayoutView.findViewById(R.id.txtPrompt);
        promptText.setVisibility(View.GONE);
        progressBar = (ProgressBar) dialogLayoutView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // Later failures are logged under a separate tag so button-rendering errors can be told
        // apart.
        TAG = String.format("%s.renderColourButtons: ", "Dialog_SelectColour");

        try {
            groupColoursLayout = (LinearLayout) dialogLayoutView.findViewById(R.id.llGroupColours);
            groupColoursDetail = (LinearLayout) dialogLayoutView.findViewById(R.id.llGroupColoursDetail);
            groupColoursDetail.setVisibility(View.VISIBLE);

            groupColoursHeader = (TextView) dialogLayoutView.findViewById(R.id.txtGroupColoursHeader);
            groupColoursHeader.setVisibility(View.GONE);
            groupColoursHeader.setOnClickListener(new GroupColoursHeaderClickListener(this, TAG));

            caramelToggle = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_caramel);
            cocoaToggle = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_cocoa);
            blackcurrantToggle = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_blackcurrant);
            blueberryToggle = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_blueberry);
            greygrassToggle = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_greygrass);
            oliveToggle = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_olive);
            peagreenToggle = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_peagreen);
            raspberryToggle = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_raspberry);

            hslRow0 = (LinearLayout) dialogLayoutView.findViewById(R.id.ll_hsl_0);
            hslRow15 = (LinearLayout) dialogLayoutView.findViewById(R.id.ll_hsl_15);
            hslRow30 = (LinearLayout) dialogLayoutView.findViewById(R.id.ll_hsl_30);
            hslRow45 = (LinearLayout) dialogLayoutView.findViewById(R.id.ll_hsl_45);
            hslRow60 = (LinearLayout) dialogLayoutView.findViewById(R.id.ll_hsl_60);
            hslRow75 = (LinearLayout) dialogLayoutView.findViewById(R.id.ll_hsl_75);
            hslRow90 = (LinearLayout) dialogLayoutView.findViewById(R.id.ll_hsl_90);
            hslRow105 = (LinearLayout) dialogLayoutView.findViewById(R.id.ll_hsl_105);
            hslRow120 = (LinearLayout) dialogLayoutView.findViewById(R.id.ll_hsl_120);
            hslRow135 = (LinearLayout) dialogLayoutView.findViewById(R.id.ll_hsl_135);
            hslRow150 = (LinearLayout) dialogLayoutView.findViewById(R.id.ll_hsl_150);
            hslRow165 = (LinearLayout) dialogLayoutView.findViewById(R.id.ll_hsl_165);
            hslRow180 = (LinearLayout) dialogLayoutView.findViewById(R.id.ll_hsl_180);
            hslRow195 = (LinearLayout) dialogLayoutView.findViewById(R.id.ll_hsl_195);
            hslRow210 = (LinearLayout) dialogLayoutView.findViewById(R.id.ll_hsl_210);
            hslRow225 = (LinearLayout) dialogLayoutView.findViewById(R.id.ll_hsl_225);
            hslRow240 = (LinearLayout) dialogLayoutView.findViewById(R.id.ll_hsl_240);
            hslRow255 = (LinearLayout) dialogLayoutView.findViewById(R.id.ll_hsl_255);
            hslRow270 = (LinearLayout) dialogLayoutView.findViewById(R.id.ll_hsl_270);
            hslRow285 = (LinearLayout) dialogLayoutView.findViewById(R.id.ll_hsl_285);
            hslRow300 = (LinearLayout) dialogLayoutView.findViewById(R.id.ll_hsl_300);
            hslRow315 = (LinearLayout) dialogLayoutView.findViewById(R.id.ll_hsl_315);
            hslRow330 = (LinearLayout) dialogLayoutView.findViewById(R.id.ll_hsl_330);
            hslRow345 = (LinearLayout) dialogLayoutView.findViewById(R.id.ll_hsl_345);

            // Called after all 24 rows and the detail container are bound and before the toggles
            // exist, because refreshPreview touches only the rows, that container and the root
            // view.
            refreshPreview();

            hslToggle0 = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_hsl_0);
            hslToggle15 = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_hsl_15);
            hslToggle30 = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_hsl_30);
            hslToggle45 = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_hsl_45);
            hslToggle60 = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_hsl_60);
            hslToggle75 = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_hsl_75);
            hslToggle90 = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_hsl_90);
            hslToggle105 = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_hsl_105);
            hslToggle120 = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_hsl_120);
            hslToggle135 = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_hsl_135);
            hslToggle150 = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_hsl_150);
            hslToggle165 = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_hsl_165);
            hslToggle180 = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_hsl_180);
            hslToggle195 = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_hsl_195);
            hslToggle210 = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_hsl_210);
            hslToggle225 = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_hsl_225);
            hslToggle240 = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_hsl_240);
            hslToggle255 = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_hsl_255);
            hslToggle270 = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_hsl_270);
            hslToggle285 = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_hsl_285);
            hslToggle300 = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_hsl_300);
            hslToggle315 = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_hsl_315);
            hslToggle330 = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_hsl_330);
            hslToggle345 = (ToggleButton) dialogLayoutView.findViewById(R.id.tb_hsl_345);

            // These tags are the keys sent to the icon set and compared in updateToggleStates, so
            // changing one breaks both the colour lookup and the checked state.
            caramelToggle.setTag("caramel");
            cocoaToggle.setTag("cocoa");
            blackcurrantToggle.setTag("blackcurrant");
            blueberryToggle.setTag("blueberry");
            greygrassToggle.setTag("greygrass");
            oliveToggle.setTag("olive");
            peagreenToggle.setTag("peagreen");
            raspberryToggle.setTag("raspberry");

            hslToggle0.setTag("hsl_0");
            hslToggle15.setTag("hsl_15");
            hslToggle30.setTag("hsl_30");
            hslToggle45.setTag("hsl_45");
            hslToggle60.setTag("hsl_60");
            hslToggle75.setTag("hsl_75");
            hslToggle90.setTag("hsl_90");
            hslToggle105.setTag("hsl_105");
            hslToggle120.setTag("hsl_120");
            hslToggle135.setTag("hsl_135");
            hslToggle150.setTag("hsl_150");
            hslToggle165.setTag("hsl_165");
            hslToggle180.setTag("hsl_180");
            hslToggle195.setTag("hsl_195");
            hslToggle210.setTag("hsl_210");
            hslToggle225.setTag("hsl_225");
            hslToggle240.setTag("hsl_240");
            hslToggle255.setTag("hsl_255");
            hslToggle270.setTag("hsl_270");
            hslToggle285.setTag("hsl_285");
            hslToggle300.setTag("hsl_300");
            hslToggle315.setTag("hsl_315");
            hslToggle330.setTag("hsl_330");
            hslToggle345.setTag("hsl_345");

            // Must run after the tags are set; otherwise getTag returns null and no toggle would
            // match.
            updateToggleStates();

            // All 32 toggles share one listener, which reads the chosen colour from the tag of the
            // clicked view.
            caramelToggle.setOnClickListener(colourClickListener);
            cocoaToggle.setOnClickListener(colourClickListener);
            blackcurrantToggle.setOnClickListener(colourClickListener);
            blueberryToggle.setOnClickListener(colourClickListener);
            greygrassToggle.setOnClickListener(colourClickListener);
            oliveToggle.setOnClickListener(colourClickListener);
            peagreenToggle.setOnClickListener(colourClickListener);
            raspberryToggle.setOnClickListener(colourClickListener);
            hslToggle0.setOnClickListener(colourClickListener);
            hslToggle15.setOnClickListener(colourClickListener);
            hslToggle30.setOnClickListener(colourClickListener);
            hslToggle45.setOnClickListener(colourClickListener);
            hslToggle60.setOnClickListener(colourClickListener);
            hslToggle75.setOnClickListener(colourClickListener);
            hslToggle90.setOnClickListener(colourClickListener);
            hslToggle105.setOnClickListener(colourClickListener);
            hslToggle120.setOnClickListener(colourClickListener);
            hslToggle135.setOnClickListener(colourClickListener);
            hslToggle150.setOnClickListener(colourClickListener);
            hslToggle165.setOnClickListener(colourClickListener);
            hslToggle180.setOnClickListener(colourClickListener);
            hslToggle195.setOnClickListener(colourClickListener);
            hslToggle210.setOnClickListener(colourClickListener);
            hslToggle225.setOnClickListener(colourClickListener);
            hslToggle240.setOnClickListener(colourClickListener);
            hslToggle255.setOnClickListener(colourClickListener);
            hslToggle270.setOnClickListener(colourClickListener);
            hslToggle285.setOnClickListener(colourClickListener);
            hslToggle300.setOnClickListener(colourClickListener);
            hslToggle315.setOnClickListener(colourClickListener);
            hslToggle330.setOnClickListener(colourClickListener);
            hslToggle345.setOnClickListener(colourClickListener);

            advancedControls = (LinearLayout) dialogLayoutView.findViewById(R.id.llAdvancedColourControls);
            advancedControls.setVisibility(View.VISIBLE);

            hueSeekBar = (SeekBar) dialogLayoutView.findViewById(R.id.sbColourHueAdjust);
            // The progress is set before the listener is attached, so this initial value does not
            // fire onProgressChanged. That keeps a fractional hue such as 37.6 from being replaced
            // by 37 before the user moves the bar.
            hueSeekBar.setProgress((int) hue);
            hueSeekBar.setOnSeekBarChangeListener(hueSeekListener);
        } catch (Exception err) {
            app.logException(TAG, err, null);
        }

        // Shows the dialog again now that all views are wired and painted.
        dialog.show();
    }
}
