/*
 * Runs a dialog where the user picks where a group is heading: nothing, a free-text destination,
 * or a stored group place. The user also sets an expected arrival time and configures SMS alerts
 * for start, nearing the place, arrival and lateness. The constructor gathers application state
 * and calls buildDialog, which copies the group's stored settings into this class's fields, wires
 * every view and clicks the radio that matches gotoPlaceId. Handlers change fields and then call
 * renderFields, renderEta or renderSmsFields, which push the fields back into the views and
 * rebuild SMS texts through formatSms. The ETA is also kept as etaText's tag. Save and Clear copy
 * the fields into params.localGroup, publish it and run SaveGotoPlaceTask to log the choice to the
 * server, while SavePlaceSmsTask stores the SMS recipient on the chosen place.
 */
package app.ui.handlers;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.log.ActionLog;
import app.log.DateTimeHelper;
import app.util.ColourApplier;

import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class SelectGotoPlaceDialog {
    /**
     * Taken from AppContextHolder rather than from the constructor's ctx argument, and set again
     * in buildDialog; ctx is used only to build the dialog window.
     */
    public Context context;
    public Resources resources;

    public Lev_ThisApplication app;

    public View rootView;
    public LinearLayout rootLayout;
    public StyledAlertDialog dialog;
    public TextView selectGotoPlaceText;
    public TextView promptText;
    public TextView errorText;
    public ProgressBar progressBar;

    /**
     * Newline-separated text that SaveGotoPlaceTask builds and passes to updateGotoPlace: UTC save
     * time, place id, place label, free text, then the ETA both formatted and in raw milliseconds.
     */
    public String gotoLogText;

    /**
     * Button captions read from string resources at the start of buildDialog; they stay null until
     * then.
     */
    public String saveLabel = null;
    public String clearLabel = null;
    public String closeLabel = null;

    /**
     * Set to app.dateTimeHelper; besides logging it supplies the clock (nowUtcMillis) and every
     * date and interval formatter used here.
     */
    public DateTimeHelper logger;
    /**
     * Created in the constructor before buildDialog; both save tasks call checkServerAccess on it
     * and close its connection in their finally blocks.
     */
    public DbOperations dbHelper = null;

    /**
     * The group being edited. buildDialog reads params.localGroup, and Save and Clear overwrite
     * that record and publish it.
     */
    public LevActivity_Main.MobilityGroup params = null;
    /**
     * Set from params.settings only when app.mainActivity is non-null; otherwise it stays null.
     */
    public GroupPage trip;

    public LinearLayout selectLayout;
    public LinearLayout placeListLayout;
    public LinearLayout smsLayout;
    public LinearLayout enterEtaLayout;
    public LinearLayout datetimeAdjustLayout;
    public Button minusMinuteButton;
    public Button plusMinuteButton;
    public Button minusHourButton;
    public Button plusHourButton;
    public Button minusDateButton;
    public Button plusDateButton;
    public Button minusMonthButton;
    public Button plusMonthButton;
    public Button minusYearButton;
    public Button plusYearButton;
    public Button clearDatetimeButton;
    /**
     * Both rows are hidden in buildDialog, although the month and year step buttons inside them
     * are still wired to dateAdjustClickListener.
     */
    public TableRow monthRow;
    public TableRow yearRow;

    public LinearLayout lateArriveAlertLayout;
    public LinearLayout lateArriveDetailLayout;
    /**
     * buildDialog tags these with 30, 60, 120 and 300 minutes; renderEta checks the one whose tag
     * equals lateArriveMinutes.
     */
    public RadioButton lateOption1Button;
    public RadioButton lateOption2Button;
    public RadioButton lateOption3Button;
    public RadioButton lateOption4Button;

    public TextView searchPhoneText;
    public LinearLayout searchLayout;
    public TextView toPlaceText;
    public TextView fromPlaceText;
    public TextView fromContactsText;

    public LinearLayout enabledSmsLayout;
    public TextView dateAdjustText;
    public SeekBar dateAdjustSeekBar;
    public RadioButton freeTextRadio;
    public RadioButton gotoPlaceRadio;
    public RadioButton noneRadio;

    public RadioButton placeRadio;

    public LinearLayout nearPlaceSmsLayout;
    public LinearLayout nearPlaceDetailLayout;
    /**
     * buildDialog tags these with 500, 1000, 2000 and 5000 metres; renderSmsFields checks the one
     * whose tag equals nearPlaceDistanceM.
     */
    public RadioButton distance1Button;
    public RadioButton distance2Button;
    public RadioButton distance3Button;
    public RadioButton distance4Button;

    public EditText freeTextEditText;
    /**
     * Kept GONE. renderFields mirrors freeTextPlace into it and it shares focusChangeListener with
     * the visible free-text box.
     */
    public EditText hiddenFreeTextEditText;

    public EditText smsPhoneEditText;
    public EditText startSmsEditText;
    public EditText nearPlaceSmsEditText;

    public EditText lateArriveEditText;

    public CheckBox enableEtaCheckBox;
    public CheckBox enableSmsCheckBox;

    public CheckBox startSmsCheckBox;
    public CheckBox nearPlaceSmsCheckBox;

    public CheckBox lateArriveCheckBox;
    public TextView etaText;
    public TextView editEtaText;
    public TextView adjustEtaText;

    public CheckBox endSmsCheckBox;
    public EditText endSmsEditText;

    public TextView smsNameText;

    /**
     * selectedRadio is the top-level choice that renderFields re-checks. selectedPlaceRadio is the
     * radio in placeListLayout whose tag is the chosen PlaceRow, or null.
     */
    public RadioButton selectedRadio = null;
    public RadioButton selectedPlaceRadio = null;

    public String freeTextPlace;

    /**
     * Encodes the choice: 0 means none, 1 means free text, and any larger value is a place id
     * copied from a PlaceRow in renderFields. The initial radio in buildDialog and the SMS
     * template picks in Save and Clear depend on this rule.
     */
    public Long gotoPlaceId = 0L;
    public String gotoPlaceLabel;
    public String gotoPlaceAddress;
    public String gotoPlaceNote;
    public String gotoPlaceTag;

    /**
     * UTC milliseconds or null. renderEta keeps it equal to etaText's tag, and Save reads it back
     * from that tag.
     */
    public Long selectedEtaMs;

    /**
     * Defaults that buildDialog overwrites. lateArriveMinutes keeps 60 only when the stored value
     * is null.
     */
    public boolean lateArriveEnabled = true;
    public String lateArriveTemplate = "";
    public String lateArriveMessage = "";
    public long lateArriveMinutes = 60;

    /**
     * Recipient of every SMS. fromPlaceText copies it from the place's note and tag, the contact
     * search fills it, and SavePlaceSmsTask writes it back to the place.
     */
    public boolean smsEnabled = false;
    public String smsRecipientName = "";
    public String smsRecipientNumber = "";

    /**
     * The *Template fields hold $-codes expanded by formatSms. The *Message fields hold the
     * expanded text shown in the edit boxes and stored on the group.
     */
    public boolean startSmsEnabled = true;
    public String startSmsTemplate = "";
    public String arriveSmsTemplate = "";
    public String startSmsMessage = "";

    public boolean nearPlaceSmsEnabled = true;
    public String nearPlaceSmsTemplate = "";
    public String nearPlaceSmsMessage = "";
    /**
     * Distance in metres. The default 1000 is kept when the stored value is null, and formatSms
     * renders it for $D.
     */
    public long nearPlaceDistanceM = 1000;

    public boolean endSmsEnabled = false;
    public String finishSmsTemplate = "";
    public String arrivedSmsTemplate = "";
    public String endSmsMessage = "";

    /**
     * The constructor replaces this with the vehicle variant when app.isTrustedTransport is set,
     * before buildDialog copies it into nearPlaceSmsTemplate.
     */
    public String defaultNearTemplate = "$G : $m : Less than $D from $P";
    /**
     * Each flag is set at the start of its task's doInBackground and cleared in that method's
     * finally. A task of the same kind found running reports "Save already in progress."
     */
    public boolean gotoSaveInProgress = false;
    public boolean placeSaveInProgress = false;

    /**
     * When either free-text box loses focus, applyFieldChanges reads the typed text back and
     * re-renders. The log tag uses the resource entry name of the view's id.
     */
    public View.OnFocusChangeListener focusChangeListener;

    /**
     * params must be non-null, because buildDialog reads params.localGroup at once. Any exception
     * from setup or buildDialog is logged and swallowed, which can leave the dialog partly wired.
     */
    public SelectGotoPlaceDialog(LevActivity_Main.MobilityGroup mg, Context ctx) {
        String lHS = "Dialog_SelectGotoPlace" + ".NEW: ";

        context = AppContextHolder.appContext;
        resources = context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        logger = app.dateTimeHelper;

        params = mg;

        focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String lHS = String.format("%s.%s" + ".onFocusChange: ", "Dialog_SelectGotoPlace", context.getResources().getResourceEntryName(v.getId()));
                if (hasFocus == false) {
                    logger.log(lHS + "Lost focus");
                    applyFieldChanges();
                }
            }
        };

        // Restarts the main activity's refresh timer. When app.mainActivity is null, trip and
        // initialEtaMs stay null.
        LevActivity_Main lam = app.mainActivity;
        if (lam != null) {
            lam.restartRefreshTimer();
            trip = params.settings;
            // Takes trip.groupColour, or app.iconSet.defaultHue widened to a Long when
            // params.settings is null.
            initialEtaMs = trip != null
                    ? trip.groupColour
                    : Long.valueOf((long) app.iconSet.defaultHue);
        }

        try {
            logger.log(String.format("%s %s", lHS, "version 1.65 last modified 2017-02-21 12:45"));
            dbHelper = new DbOperations(app.config, app);

            // This must precede buildDialog, because buildDialog copies defaultNearTemplate into
            // nearPlaceSmsTemplate.
            if (app.isTrustedTransport) {
                defaultNearTemplate = "$G : vehicle $M : Less than $D from $P";
            }

            buildDialog(ctx);
        } catch (Exception ex) {
            app.logError(lHS, ex, null);
        } //catch
    } //New

    /**
     * Assigned in the constructor and read only by ColourApplier.applyThemeColour in buildDialog;
     * it is null when app.mainActivity was null.
     */
    public Long initialEtaMs;

    /**
     * Copies the visible free-text box into freeTextPlace and redraws through renderFields.
     * renderFields writes the value back to both boxes and rebuilds the SMS texts, so $F reflects
     * the latest typing. It is called on focus loss and at the start of Save and Clear; exceptions
     * are logged.
     */
    public final void applyFieldChanges() {

        String lHS = String.format("%s.ApplyFieldChanges: ", "Dialog_SelectGotoPlace");
        try {
            freeTextPlace = freeTextEditText.getText().toString();
            renderFields();
        } catch (Exception ex) {
            app.logError(lHS, ex, null);
        } //catch
    } //ApplyFieldChanges

    /**
     * Raw AsyncTask: onPreExecute and onPostExecute run on the UI thread and doInBackground on a
     * worker. It logs the current goto choice to the server through dbHelper.updateGotoPlace and
     * shows the outcome in errorText. The String[] argument is not read.
     */
    public class SaveGotoPlaceTask extends AsyncTask {

        /**
         * Set in doInBackground and read in onPostExecute; it is non-null there whenever
         * doInBackground returned a null error.
         */
        public DbOperations.DbResult saveResult;

        public String savingMessage = "Saving...";
        public String saveButtonLabel = "Save ";

        @Override
        public void onPreExecute() {
            String lHS = String.format("%s.DB_TMM_Update_GotoPlace_Task.onPreExecute: ", "Dialog_SelectGotoPlace");
            try {
                logger.log(lHS);
                // Hides all four content sections, so only the progress bar and the "Saving..."
                // prompt show while the save runs.
                selectLayout.setVisibility(View.GONE);
                placeListLayout.setVisibility(View.GONE);
                enterEtaLayout.setVisibility(View.GONE);
                smsLayout.setVisibility(View.GONE);

                String message = savingMessage;
                progressBar.setVisibility(View.VISIBLE);
                promptText.setVisibility(View.VISIBLE);
                promptText.setText(message);
                // The hint stores the button label that onPostExecute puts in front of every
                // result message.
                errorText.setHint(saveButtonLabel); //SAVE TIP!
            } catch (Exception ex) {
                app.logError(lHS, ex, null);
            } //catch
        } //onPreExecute

        @Override
        public Object doInBackground(Object[] args) {
            String[] rq;
            rq = (String[]) args;
            String lHS = String.format("%s.DB_TMM_Update_GotoPlace_Task.doInBackground: ", "Dialog_SelectGotoPlace");
            String taskError = null;

            try {
                // If another save is already running, this one reports an error and skips the
                // server call.
                if (gotoSaveInProgress) {
                    taskError = "Save already in progress.";
                    logger.log(lHS + taskError);
                } else {
                    taskError = null;
                    gotoSaveInProgress = true;

                    // When the server is unreachable the error is "No network connection."; the
                    // finally block still closes the connection.
                    if (dbHelper.checkServerAccess(lHS)) {
                        logger.log(lHS);
                        long nowUTC_ms = logger.nowUtcMillis();

                        // Five lines joined by newlines. With no ETA, the last two entries are
                        // both the text "null".
                        StringBuilder sb = new StringBuilder("");
                        sb.append(logger.formatUtc(nowUTC_ms, "yyyy-MM-dd HH:mm:ss z"));
                        sb.append("\n");
                        sb.append(gotoPlaceId);
                        sb.append("\n");
                        sb.append(gotoPlaceLabel);
                        sb.append("\n");
                        sb.append(freeTextPlace);
                        sb.append("\n");
                        if (selectedEtaMs == null) {
                            sb.append("null");
                            sb.append("\n");
                            sb.append("null");
                        } else {
                            sb.append(logger.formatUtc(selectedEtaMs, "yyyy-MM-dd HH:mm:ss z"));
                            sb.append("\n");
                            sb.append(selectedEtaMs);
                        }
                        sb.append("\n");

                        gotoLogText = sb.toString();
                        saveResult = dbHelper.updateGotoPlace(params, gotoLogText);

                        if (saveResult == null) {
                            logger.log(String.format("%s DB_TMM_Update_GotoPlace dbRes == null", lHS));
                        } else {
                            logger.log(String.format("%s DB_TMM_Update_GotoPlace dbRes.ReturnCode=%d, dbRes.ResultText=%s", lHS, saveResult.returnCode, saveResult.resultText));
                        } //if

                        // A null result from updateGotoPlace is the only shown case reported as a
                        // database problem. A non-null result with a failing code is handled in
                        // onPostExecute.
                        if (saveResult == null) {
                            taskError = "Problem with database connection.";
                        } //if
                    } else {
                        taskError = "No network connection.";
                        logger.log(lHS + taskError);
                    } //if
                } //if
            } catch (Exception ex) {
                app.logError(lHS, ex, null);
                taskError = "Problem with network connection.";
            } finally {
                dbHelper.closeConnection(lHS);
                gotoSaveInProgress = false;
            } //try

            return taskError;
        } //doInBackground


        @Override
        public void onPostExecute(Object resultObj) {
            String taskError = (String) resultObj;
            String lHS = String.format("%s.DB_TMM_Update_GotoPlace_Task.onPostExecute: ", "Dialog_SelectGotoPlace");

            try {
                logger.log(lHS);
                progressBar.setVisibility(View.GONE);
                promptText.setVisibility(View.GONE);
                // Hides Save and Clear after any save, leaving only the Close button, and keeps
                // every section hidden.
                dialog.positiveButton.setVisibility(View.GONE);
                dialog.negativeButton.setVisibility(View.GONE);
                placeListLayout.setVisibility(View.GONE);
                selectLayout.setVisibility(View.GONE);
                enterEtaLayout.setVisibility(View.GONE);
                smsLayout.setVisibility(View.GONE);

                // The message takes the hint as a prefix, for example "Save : No network
                // connection.".
                if (taskError != null) {
                    errorText.setVisibility(View.VISIBLE);
                    CharSequence errortip = errorText.getHint();
                    String saving = errortip != null ? errortip.toString() : "";
                    errorText.setText(saving.concat(": ").concat(taskError));
                    logger.log(String.format("%s taskerror=%s", lHS, taskError));
                    return;
                } //if
                // A null taskError means updateGotoPlace returned a result, so saveResult is
                // non-null here.
                logger.log(String.format("%s dbRes.ReturnCode=%d, dbRes.ResultText=%s", lHS, saveResult.returnCode, saveResult.resultText));
                // A return code of zero or less shows "Save : " plus the server's resultText. A
                // positive code shows "Save OK", with the hint and "OK" joined without a colon.
                if (saveResult.returnCode <= 0) {
                    errorText.setVisibility(View.VISIBLE);
                    CharSequence errortip = errorText.getHint();
                    String saving = errortip != null ? errortip.toString() : "";
                    errorText.setText(saving.concat(": ").concat(saveResult.resultText));

                } else {
                    errorText.setVisibility(View.VISIBLE);
                    CharSequence errortip = errorText.getHint();
                    String saving = errortip != null ? errortip.toString() : "";
                    errorText.setText(saving.concat("OK"));
                } //if
            } catch (Exception ex) {
                // Any failure while showing the result replaces the prompt with a generic message
                // and logs the exception.
                promptText.setVisibility(View.VISIBLE);
                promptText.setText("Problem with results.");
                app.logError(lHS, ex, null);
            } //catch

        } //onPostExecute
    }

    /**
     * Saves the current SMS recipient onto the selected place, name as placeNote and number as
     * placeTag, on the server and in the local places table. toPlaceText starts it; it shares
     * dbHelper with SaveGotoPlaceTask but has its own busy flag.
     */
    public class SavePlaceSmsTask extends AsyncTask {

        /**
         * Captured in onPreExecute on the UI thread from selectedPlaceRadio's tag, so the worker
         * thread never reads the radio itself.
         */
        public LocalDatabase.GroupPlacesTable.PlaceRow selectedPlace = null;
        public String savingMessage = "Saving...";
        public String saveButtonLabel = "Save ";

        @Override
        public void onPreExecute() {
            String lHS = String.format("%s.DB_TMM_Update_PlaceSMS_Task.onPreExecute: ", "Dialog_SelectGotoPlace");
            try {
                logger.log(lHS);
                placeListLayout.setVisibility(View.GONE);
                selectLayout.setVisibility(View.GONE);
                enterEtaLayout.setVisibility(View.GONE);
                smsLayout.setVisibility(View.GONE);

                String message = savingMessage;
                progressBar.setVisibility(View.VISIBLE);
                promptText.setVisibility(View.VISIBLE);
                promptText.setText(message);
                errorText.setHint(saveButtonLabel); //SAVE TIP!

                // With no place radio selected, selectedPlace stays null and doInBackground writes
                // nothing.
                if (selectedPlaceRadio == null) {
                    logger.log(lHS + "SelectedPlace_rb == null");
                } else {
                    selectedPlace = (LocalDatabase.GroupPlacesTable.PlaceRow) selectedPlaceRadio.getTag();
                } //if
            } catch (Exception ex) {
                app.logError(lHS, ex, null);
            } //catch
        } //onPreExecute

        @Override
        public Object doInBackground(Object[] args) {
            String[] rq;
            rq = (String[]) args;

            String lHS = String.format("%s.DB_TMM_Update_PlaceSMS_Task.doInBackground: ", "Dialog_SelectGotoPlace");
            String taskError = null;

            try {
                if (placeSaveInProgress) {
                    taskError = "Save already in progress.";
                    logger.log(lHS + taskError);
                } else {
                    taskError = null;
                    placeSaveInProgress = true;

                    if (dbHelper.checkServerAccess(lHS)) {
                        logger.log(lHS);
                        LocalDatabase.GroupPlacesTable mgp = app.localDatabase.groupPlaces;
                        // A missing local table returns early with taskError still null. The
                        // finally block still runs and onPostExecute shows nothing.
                        if (mgp == null) {
                            logger.log(lHS + "LTA.LD.GroupPlaces == null");
                            return taskError;
                        } //if
                        LocalDatabase.GroupPlacesTable.PlaceRow rcP = selectedPlace;

                        if (rcP != null) {
                            // The row and the goto fields get the same values, so a later
                            // fromPlaceText click reads back the recipient just saved.
                            rcP.placeNote = smsRecipientName;
                            rcP.placeTag = smsRecipientNumber;

                            gotoPlaceNote = smsRecipientName;
                            gotoPlaceTag = smsRecipientNumber;

                            // The server write comes first. The local table is updated only when
                            // the server returned a result, whatever its return code.
                            DbOperations.DbResult dbRes = dbHelper.insertOrUpdateGroupPlace(rcP.placeId, rcP.placeLabel, rcP);

                            if (dbRes == null) {
                                logger.log(String.format("%s DB_TMM_InsertOrUpdateOrDelete_GroupPlace dbRes == null", lHS));
                            } else {
                                logger.log(String.format("%s DB_TMM_InsertOrUpdateOrDelete_GroupPlace dbRes.ReturnCode=%d, dbRes.ResultText=%s", lHS, dbRes.returnCode, dbRes.resultText));
                                mgp.updatePlace(rcP);
                            } //if

                            if (dbRes == null) {
                                taskError = "Problem with database connection.";
                            } //if
                        } else {
                            // No selected place: nothing is written and no error is reported.
                            logger.log(lHS + "rcP == null");
                        } //if
                    } else {
                        taskError = "No network connection.";
                        logger.log(lHS + taskError);
                    } //if
                } //if
            } catch (Exception ex) {
                app.logError(lHS, ex, null);
                taskError = "Problem with network connection.";
            } finally {
                dbHelper.closeConnection(lHS);
                placeSaveInProgress = false;
            } //try
            return taskError;
        } //doInBackground


        @Override
        public void onPostExecute(Object resultObj) {
            String taskError = (String) resultObj;
            String lHS = String.format("%s.DB_TMM_Update_PlaceSMS_Task.onPostExecute: ", "Dialog_SelectGotoPlace");

            try {
                logger.log(lHS);
                progressBar.setVisibility(View.GONE);
                promptText.setVisibility(View.GONE);
                // As in SaveGotoPlaceTask, Save, Clear and every section stay hidden afterwards,
                // even on success.
                dialog.positiveButton.setVisibility(View.GONE);
                dialog.negativeButton.setVisibility(View.GONE);
                placeListLayout.setVisibility(View.GONE);
                selectLayout.setVisibility(View.GONE);
                enterEtaLayout.setVisibility(View.GONE);
                smsLayout.setVisibility(View.GONE);

                if (taskError == null) {
                    // a save without error shows no problem
                    return;
                } //if
                errorText.setVisibility(View.VISIBLE);
                CharSequence errortip = errorText.getHint();
                String saving = errortip != null ? errortip.toString() : "";
                // Uses the same prefix scheme as the other task, for example "Save : Problem with
                // database connection.".
                errorText.setText(saving.concat(": ").concat(taskError));
                logger.log(String.format("%s taskerror=%s", lHS, taskError));
            } catch (Exception ex) {
                promptText.setVisibility(View.VISIBLE);
                promptText.setText("Problem with results.");
                app.logError(lHS, ex, null);
            } //catch

        } //onPostExecute
    } //SavePlaceSMS_Task

    /**
     * Writes the ETA into etaText as two lines, stores it as etaText's tag and in selectedEtaMs,
     * and checks enableEtaCheckBox only when the ETA is non-null. It then refreshes the
     * late-arrival controls. A null ETA leaves etaText empty. Dialog handlers call it after every
     * ETA change, and renderFields calls it on every redraw.
     */
    public final void renderEta(Long GotoETA_ms) {


        String lHS = String.format("%s.renderETA: ", "Dialog_SelectGotoPlace");
        String s;

        StringBuilder sb = new StringBuilder("");

        if (GotoETA_ms == null) {
            logger.log(lHS + "GotoETA_ms == null");
        } //if

        if (GotoETA_ms != null) {

            long nowUTC_ms = logger.nowUtcMillis();

            // The format switches at 604800000 ms, which is 7 × 24 × 3600 × 1000, one week. An ETA
            // 3 days ahead shows "EEE HH:mm" then "+ interval"; one 10 days ago shows "DUE EEE dd
            // MMM" then "LATE interval".
            if (GotoETA_ms > nowUTC_ms) {
                logger.log(lHS + "GotoETA_ms > nowUTCms");
                long age_ms = GotoETA_ms - nowUTC_ms;
                if (age_ms > 604800000L) {
                    s = String.format("%s", logger.formatMillis(GotoETA_ms, "EEE dd MMM"));
                } else {
                    s = String.format("%s", logger.formatMillis(GotoETA_ms, "EEE HH:mm"));
                } //if

                sb.append(s);
                sb.append("\n");

                s = String.format("+ %s", logger.formatInterval(nowUTC_ms, GotoETA_ms));
                sb.append(s);
            } else {
                logger.log(lHS + "GotoETA_ms <= nowUTCms");
                long age_ms = nowUTC_ms - GotoETA_ms;

                if (age_ms > 604800000L) {
                    s = String.format("DUE %s", logger.formatMillis(GotoETA_ms, "EEE dd MMM"));
                } else {
                    s = String.format("DUE %s", logger.formatMillis(GotoETA_ms, "EEE HH:mm"));
                } //if
                sb.append(s);
                sb.append("\n");

                s = String.format("LATE %s", logger.formatInterval(GotoETA_ms, nowUTC_ms));
                sb.append(s);
            } //if
            enableEtaCheckBox.setChecked(true);
        } else {
            enableEtaCheckBox.setChecked(false);
        } //if

        logger.log(lHS + "sb.toString() = " + sb.toString());
        // The tag is the stored ETA that Save, renderFields and the step buttons read back; a null
        // tag means no ETA.
        etaText.setTag(GotoETA_ms);
        etaText.setText(sb.toString());
        selectedEtaMs = (Long) etaText.getTag();
        // Each check unboxes an Integer tag and compares it with the long lateArriveMinutes. A
        // stored value outside 30, 60, 120 and 300 leaves every option as it was.
        if (lateArriveMinutes == (int) lateOption1Button.getTag()) lateOption1Button.setChecked(true);
        if (lateArriveMinutes == (int) lateOption2Button.getTag()) lateOption2Button.setChecked(true);
        if (lateArriveMinutes == (int) lateOption3Button.getTag()) lateOption3Button.setChecked(true);
        if (lateArriveMinutes == (int) lateOption4Button.getTag()) lateOption4Button.setChecked(true);
        lateArriveCheckBox.setChecked(lateArriveEnabled);
        lateArriveEditText.setText(lateArriveMessage);
        // The edit box and detail layout follow lateArriveEnabled, while the alert layout is
        // always hidden by this call.
        lateArriveEditText.setVisibility(lateArriveEnabled ? View.VISIBLE : View.GONE);
        lateArriveDetailLayout.setVisibility(lateArriveCheckBox.isChecked() ? View.VISIBLE : View.GONE);
        lateArriveAlertLayout.setVisibility(View.GONE);
        // The message is rebuilt last, after the edit box was filled, so the box shows the value
        // held on entry until the next call.
        lateArriveMessage = formatSms(lateArriveTemplate);
    } //renderETA


    /**
     * Expands the $-codes in a template one character at a time: $$ gives '$', $D the near
     * distance, $E the ETA, $A the current time, $F the free text, $P the place address and $p the
     * place label. $M and $m come from params.settings, $g is the group name and $G the
     * description. A null format or any exception is logged and yields the empty string, never a
     * partial result.
     */
    public final String formatSms(String format) {


        String ret = "";
        String time_s;

        String lHS = String.format("%s.FormatSMS: ", "Dialog_SelectGotoPlace");
        try {
            StringBuilder sb = new StringBuilder("");
            int i, len;
            len = format.length();
            char c;
            logger.log(String.format("%s:format = %s, len = %d", lHS, format, len));

            for (i = 0; i < len; i++) {
                c = format.charAt(i);

                // After a '$' the index moves onto the code character, and the loop's i++ then
                // steps past it. A '$' as the last character makes charAt throw, so the whole
                // method returns "".
                if (c == '$') {
                    i += 1;
                    c = format.charAt(i);

                    switch (c) {
                        case '$':
                            sb.append(c);
                            break;
                        case 'D': //distance


                            // Integer division gives whole kilometres: 2000 gives "2km" and 1500
                            // gives "1km". For 500 the division gives 0, so the branch below
                            // replaces it with "0.5km".
                            time_s = String.format("%dkm",nearPlaceDistanceM / 1000);
                            if(nearPlaceDistanceM < 1000) {
                                // %.1f follows the default locale, so the decimal separator can be
                                // a comma on some devices.
                                time_s = String.format("%.1fkm",(float)nearPlaceDistanceM / (float)1000);

                            } //if
                            sb.append(time_s);
                            break;
                        case 'E': //eta
                            String nullText = "unknown time";
                            // selectedEtaMs may be null here; "unknown time" is passed as the
                            // second argument for formatRecentShort to use.
                            time_s = logger.formatRecentShort(selectedEtaMs, nullText);
                            sb.append(time_s);
                            break;

                        case 'A': //now
                            time_s = logger.formatRecentShort(logger.nowUtcMillis(), "");
                            sb.append(time_s);
                            break;
                        case 'F': //place free text
                            // StringBuilder appends a null String as the text "null", and the same
                            // holds for $P, $p, $g and $G.
                            sb.append(freeTextPlace);
                            break;
                        case 'P':
                            sb.append(gotoPlaceAddress);
                            break;
                        case 'p':
                            sb.append(gotoPlaceLabel);
                            break;
                        case 'M':
                            // $M and $m follow params.settings through groupController to
                            // memberInfo. A group without settings gives an empty name.
                            sb.append(params.settings == null ? "" : params.settings.groupController.deviceInfo.deviceName);
                            break;
                        case 'm':
                            sb.append(params.settings == null ? "" : params.settings.groupController.deviceInfo.deviceLabel);

                            break;
                        case 'g':
                            sb.append(params.groupName);

                            break;
                        case 'G':
                            sb.append(params.description);
                            break;

                        default:
                            // unknown code: keep the '$' and the character
                            sb.append('$');
                            sb.append(c);
                            break;

                    } //sw
                    continue;
                } //if
                sb.append(c);
            } //for

            ret = sb.toString();
            logger.log(String.format("%s:ret = %s", lHS, ret));

        } catch (Exception ex) {
            app.logError(lHS, ex, null);
        } //catch
        return ret;
    } //FormatSMS


    /**
     * Loads params' records, copies the stored values into fields, builds and shows the dialog,
     * then finds and wires every view. It renders the ETA and finally clicks the radio that
     * matches gotoPlaceId. Order matters, because several render calls below read views found
     * earlier in this method.
     */
    public final void buildDialog(Context ctx) {

        String lHS = "Dialog_SelectGotoPlace" + ".showDialog: ";

        context = AppContextHolder.appContext;
        resources = context.getResources();
        saveLabel = resources.getString(R.string.btn_save);
        clearLabel = resources.getString(R.string.btn_clear);
        closeLabel = resources.getString(R.string.btn_close);

        // Must run first, so that params.localGroup holds the stored values read below.
        params.loadGroupRecords();
        // Nullable values keep their defaults when null: gotoPlaceId 0, lateArriveMinutes 60,
        // smsRecipientNumber "", startSmsMessage "" and nearPlaceDistanceM 1000. The other fields
        // are copied even when null.
        gotoPlaceId = params.localGroup.gotoPlaceId == null ? gotoPlaceId : params.localGroup.gotoPlaceId;
        gotoPlaceLabel = params.localGroup.gotoPlaceLabel;
        gotoPlaceAddress = params.localGroup.gotoPlaceAddress;
        gotoPlaceNote = params.localGroup.gotoPlaceNote;
        gotoPlaceTag = params.localGroup.gotoPlaceTag;
        freeTextPlace = params.localGroup.freeTextPlace;
        selectedEtaMs = params.localGroup.selectedEtaMs;
        // Flags are stored as Long, where 0 means off and any other value on.
        lateArriveEnabled = params.localGroup.lateArriveEnabled != 0;
        // Templates are fixed here rather than read from the record; Save and Clear write them
        // back to the record.
        lateArriveTemplate = "$G : " + "$m" + " : late arriving $P";
        lateArriveMessage = params.localGroup.lateArriveMessage;
        lateArriveMinutes = params.localGroup.lateArriveMinutes == null ? lateArriveMinutes : params.localGroup.lateArriveMinutes;
        smsEnabled = params.localGroup.smsEnabled != 0;
        smsRecipientName = params.localGroup.smsRecipientName;
        smsRecipientNumber = params.localGroup.smsRecipientNumber == null ? smsRecipientNumber : params.localGroup.smsRecipientNumber;
        startSmsEnabled = params.localGroup.startSmsEnabled != 0;

        startSmsTemplate = "$G : " + "$m" + " : $F until $E";
        arriveSmsTemplate = "$G : " + "$m" + " : will arrive $P at $E";
        startSmsMessage = params.localGroup.startSmsMessage == null ? startSmsMessage : params.localGroup.startSmsMessage;

        nearPlaceSmsEnabled =  params.localGroup.nearPlaceSmsEnabled != 0;
        nearPlaceSmsTemplate = defaultNearTemplate;
        nearPlaceSmsMessage = params.localGroup.nearPlaceSmsMessage;
        nearPlaceDistanceM =  params.localGroup.nearPlaceDistanceM == null ? nearPlaceDistanceM : params.localGroup.nearPlaceDistanceM;

        endSmsEnabled =  params.localGroup.endSmsEnabled != 0;
        finishSmsTemplate = "$G : " + "$m" + " : $F finished at $A";
        arrivedSmsTemplate = "$G : " + "$m" + " : arrived $P at $A";
        endSmsMessage = params.localGroup.endSmsMessage;

        // Inflates dialog_select_goto_place; contentView is the root that every findViewById below
        // searches.
        dialog = new StyledAlertDialog(ctx,R.layout.dialog_select_goto_place);
        View v = dialog.contentView;

        AlertDialog.Builder builder = dialog.builder;
        builder.setTitle("Select Goto Place");
        builder.setView(v);

        // Save and Clear get null listeners here; their real handlers are attached to
        // dialog.positiveButton and dialog.negativeButton after the dialog is shown.
        builder.setPositiveButton(saveLabel, null);
        builder.setNegativeButton(clearLabel, null);
        // Close is the only button that dismisses the dialog through this handler; its errors are
        // logged.
        builder.setNeutralButton(closeLabel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                String lHS = String.format("%s.CloseClick: ", "Dialog_SelectGotoPlace");
                try{
                    app.logAction(lHS, "action CloseClick", ActionLog.CLICK);
                    logger.log(lHS);
                    SelectGotoPlaceDialog.this.dialog.dismiss();
                } //try
                catch (Exception ex){
                    app.logError(lHS, ex, null);
                } //catch


            }
        });
        // An AlertDialog creates its buttons only when shown, so show() comes before the button
        // handlers are attached.
        dialog.dialog = builder.create();
        dialog.show();

        rootLayout = (LinearLayout)v.findViewById(R.id.llSelectGotoPlace);
        rootView = rootLayout;

        ColourApplier.applyThemeColour(initialEtaMs, dialog);
        // Save validates the input and folds field edits in, then copies every field into
        // params.localGroup and clears the sent timestamps. It may send the start SMS at once,
        // then publishes the group and logs the choice through SaveGotoPlaceTask. It does not
        // dismiss the dialog; the task hides the sections and shows the result.
        dialog.positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String lHS = String.format("%s.SaveClick: ", "Dialog_SelectGotoPlace");
                try{
                    app.logAction(lHS, "action SaveClick", ActionLog.CLICK);
                    // A failed validation shows its message and stops here, so nothing is stored.
                    if (validateInput() == false) { return; }
                    applyFieldChanges();
                    // The ETA comes from etaText's tag, the value last drawn by renderEta.
                    selectedEtaMs = (Long) etaText.getTag();
                    // For free text the typed text becomes the label, since gotoPlaceLabel was set
                    // only when the free-text radio was clicked.
                    if (freeTextRadio.isChecked()) {
                        gotoPlaceLabel = freeTextPlace;
                    } //if
                    String s = String.format("%s:SelectGotoPlaceID = %d, SelectGotoPlaceLabel = %s", lHS, gotoPlaceId, gotoPlaceLabel);

                    logger.log(s);

                    params.localGroup.gotoPlaceId = gotoPlaceId;
                    params.localGroup.gotoPlaceLabel = gotoPlaceLabel;
                    params.localGroup.gotoPlaceAddress = gotoPlaceAddress;
                    params.localGroup.gotoPlaceNote = gotoPlaceNote;
                    params.localGroup.gotoPlaceTag = gotoPlaceTag;
                    params.localGroup.freeTextPlace = freeTextPlace;


                    params.localGroup.selectedEtaMs = selectedEtaMs;

                    // The late, start, near and end sent times are all reset to null here.
                    params.localGroup.lateArriveEnabled = lateArriveEnabled ? 1L : 0L;
                    params.localGroup.lateArriveSentMs = null;
                    params.localGroup.lateArriveTemplate = lateArriveTemplate;
                    params.localGroup.lateArriveMessage = lateArriveMessage;
                    params.localGroup.lateArriveMinutes = lateArriveMinutes;

                    params.localGroup.smsEnabled = smsEnabled ? 1L : 0L;
                    params.localGroup.smsRecipientName = smsRecipientName;
                    params.localGroup.smsRecipientNumber = smsRecipientNumber;

                    params.localGroup.startSmsEnabled = startSmsEnabled ? 1L : 0L;
                    params.localGroup.startSmsSentMs = null;

                    params.localGroup.arriveSmsTemplate = arriveSmsTemplate  ;
                    params.localGroup.startSmsTemplate = startSmsTemplate;
                    params.localGroup.startSmsMessage = startSmsMessage;


                    params.localGroup.nearPlaceSmsEnabled = nearPlaceSmsEnabled ? 1L : 0L;
                    params.localGroup.nearPlaceSentMs = null;

                    params.localGroup.nearPlaceSmsTemplate = nearPlaceSmsTemplate  ;
                    params.localGroup.nearPlaceSmsMessage = nearPlaceSmsMessage;
                    params.localGroup.nearPlaceDistanceM = nearPlaceDistanceM;

                    params.localGroup.endSmsEnabled = endSmsEnabled ? 1L : 0L;
                    params.localGroup.endSmsSentMs = null;

                    params.localGroup.arrivedSmsTemplate = arrivedSmsTemplate;
                    params.localGroup.finishSmsTemplate = finishSmsTemplate;
                    params.localGroup.endSmsMessage =  endSmsMessage;

                    // The start SMS goes out only when every condition holds. startSmsMessage is
                    // tested before it is reformatted, so an empty message blocks the send. For
                    // free text (id 1) the template is "$G : $m : $F until $E"; for a place it is
                    // the arrive template.
                    if (app.isBlocked && gotoPlaceId > 0 && smsRecipientNumber.length() > 0 &&
                            startSmsMessage.length() > 0 && smsEnabled && startSmsEnabled) {
                        String templ = gotoPlaceId == 1 ? startSmsTemplate : arriveSmsTemplate;
                        startSmsMessage = formatSms(templ);
                        String sendTo = smsRecipientNumber;

                        // Sending runs through app.runInBackground, and the send time is recorded
                        // on the group record that is published next.
                        app.runInBackground(app.new SendSmsRunnable(sendTo, startSmsMessage));

                        params.localGroup.startSmsSentMs = logger.nowUtcMillis();
                    }


                    // Publishes the group before the server log starts, so listeners see the new
                    // choice even if the server save fails.
                    app.localDatabase.mobilityGroupLive.publish(params.listener);
                    app.localDatabase.localGroupLive.publish(params.localGroup);

                    new SaveGotoPlaceTask().execute(new String[]{""});

                } //try
                catch (Exception ex){
                    app.logError(lHS, ex, null);
                } //catch


            } //saveClick
        });
        // Clear drops the ETA, may send the end SMS, and resets the choice to none (id 0, label
        // "none"). It then stores and publishes the group like Save. gotoPlaceAddress, note and
        // tag keep their previous values.
        dialog.negativeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String lHS = String.format("%s.ClearClick: ", "Dialog_SelectGotoPlace");
                try{
                    app.logAction(lHS, "action ClearClick", ActionLog.CLICK);
                    if (validateInput() == false) { return; }
                    applyFieldChanges();
                    // The null ETA goes through renderEta, which sets etaText's tag to null and
                    // unchecks the ETA box.
                    selectedEtaMs = null;
                    renderEta(selectedEtaMs);

                    if (freeTextRadio.isChecked()) {
                        gotoPlaceLabel = freeTextPlace;
                    } //if
                    String s = String.format("%s:SelectGotoPlaceID = %d, SelectGotoPlaceLabel = %s", lHS, gotoPlaceId, gotoPlaceLabel);

                    logger.log(s);

                    // Nulled before the send test and set only if the end SMS goes out. Unlike
                    // Save, the later block does not reset it.
                    params.localGroup.endSmsSentMs = null;

                    if (app.isBlocked && gotoPlaceId > 0 && smsRecipientNumber.length() > 0 &&
                            endSmsMessage.length() > 0 && smsEnabled && endSmsEnabled) {
                        // gotoPlaceId still holds the choice being cleared, so the finish template
                        // "$F finished at $A" or the arrived template matches it. The reset to 0
                        // comes afterwards for that reason.
                        String templ = gotoPlaceId == 1 ? finishSmsTemplate : arrivedSmsTemplate;
                        endSmsMessage = formatSms(templ);
                        String sendTo = smsRecipientNumber;

                        app.runInBackground(app.new SendSmsRunnable(sendTo, endSmsMessage));

                        params.localGroup.endSmsSentMs = logger.nowUtcMillis();
                    }
                    // The reset follows the send, so formatSms has already used the old label and
                    // address.
                    selectedPlaceRadio = null;
                    placeListLayout.setVisibility(View.GONE);
                    gotoPlaceId = 0L;
                    gotoPlaceLabel = "none";
                    freeTextEditText.setVisibility(View.GONE);
                    selectedRadio = noneRadio;
                    // With selectedPlaceRadio null, renderFields leaves the id and label set just
                    // above unchanged.
                    renderFields();

                    params.localGroup.gotoPlaceId = gotoPlaceId;
                    params.localGroup.gotoPlaceLabel = gotoPlaceLabel;
                    params.localGroup.gotoPlaceAddress = gotoPlaceAddress;
                    params.localGroup.gotoPlaceNote = gotoPlaceNote;
                    params.localGroup.gotoPlaceTag = gotoPlaceTag;
                    params.localGroup.freeTextPlace = freeTextPlace;

                    params.localGroup.selectedEtaMs = selectedEtaMs;

                    params.localGroup.lateArriveEnabled = lateArriveEnabled ? 1L : 0L;
                    params.localGroup.lateArriveSentMs = null;
                    params.localGroup.lateArriveTemplate = lateArriveTemplate;
                    params.localGroup.lateArriveMessage = lateArriveMessage;
                    params.localGroup.lateArriveMinutes = lateArriveMinutes;

                    params.localGroup.smsEnabled = smsEnabled ? 1L : 0L;
                    params.localGroup.smsRecipientName = smsRecipientName;
                    params.localGroup.smsRecipientNumber = smsRecipientNumber;

                    params.localGroup.startSmsEnabled = startSmsEnabled ? 1L : 0L;
                    params.localGroup.startSmsSentMs = null;

                    params.localGroup.arriveSmsTemplate = arriveSmsTemplate  ;
                    params.localGroup.startSmsTemplate = startSmsTemplate;
                    params.localGroup.startSmsMessage = startSmsMessage;

                    params.localGroup.nearPlaceSmsEnabled = nearPlaceSmsEnabled ? 1L : 0L;
                    params.localGroup.nearPlaceSentMs = null;

                    params.localGroup.nearPlaceSmsTemplate = nearPlaceSmsTemplate  ;
                    params.localGroup.nearPlaceSmsMessage = nearPlaceSmsMessage;
                    params.localGroup.nearPlaceDistanceM = nearPlaceDistanceM;

                    params.localGroup.endSmsEnabled = endSmsEnabled ? 1L : 0L;

                    params.localGroup.arrivedSmsTemplate = arrivedSmsTemplate;
                    params.localGroup.finishSmsTemplate = finishSmsTemplate;
                    params.localGroup.endSmsMessage =  endSmsMessage;

                    app.localDatabase.mobilityGroupLive.publish(params.listener);
                    app.localDatabase.localGroupLive.publish(params.localGroup);

                    new SaveGotoPlaceTask().execute(new String[]{""});

                } //try
                catch (Exception ex){
                    app.logError(lHS, ex, null);
                } //catch


            }
        }); //clearClick

            // Status views start hidden; the save tasks and validateInput show them when needed.
            selectGotoPlaceText = (TextView)v.findViewById(R.id.txtSelectGotoPlace);
            selectGotoPlaceText.setVisibility(View.GONE);

            errorText = (TextView)v.findViewById(R.id.txtError);
            errorText.setVisibility(View.GONE);

            promptText = (TextView)v.findViewById(R.id.txtPrompt);
            promptText.setVisibility(View.GONE);

            progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.GONE);

            // The hidden copy starts with the stored free text and reports focus loss like the
            // visible box.
            hiddenFreeTextEditText = (EditText)v.findViewById(R.id.editFreeTextNextPlaceZZ);
            hiddenFreeTextEditText.setVisibility(View.GONE);
            hiddenFreeTextEditText.setText(params.localGroup.freeTextPlace);
            hiddenFreeTextEditText.setOnFocusChangeListener(focusChangeListener);

            freeTextEditText = (EditText)v.findViewById(R.id.editFreeTextNextPlace);
            freeTextEditText.setText(params.localGroup.freeTextPlace);
            freeTextEditText.setOnFocusChangeListener(focusChangeListener);

            selectLayout = (LinearLayout)v.findViewById(R.id.llSelectGotoPlaceSelect);
            selectLayout.setVisibility(View.VISIBLE);

            placeListLayout = (LinearLayout)v.findViewById(R.id.llSelectGotoPlaceList);
            placeListLayout.setVisibility(View.GONE);

            smsLayout = (LinearLayout)v.findViewById(R.id.llConfigSMS);
            smsLayout.setVisibility(View.GONE);

            enterEtaLayout = (LinearLayout)v.findViewById(R.id.llEnterETA);
            enterEtaLayout.setVisibility(View.GONE);

            datetimeAdjustLayout = (LinearLayout)v.findViewById(R.id.llDatetimeAdjust);
            datetimeAdjustLayout.setVisibility(View.GONE);

            // None: id 0, label "none", and the place list and free-text box are hidden.
            noneRadio =  (RadioButton)v.findViewById(R.id.rbNone);
            noneRadio.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    RadioButton rb = (RadioButton) view;
                    placeListLayout.setVisibility(View.GONE);
                    gotoPlaceId = 0L;
                    gotoPlaceLabel = "none";
                    freeTextEditText.setVisibility(View.GONE);
                    selectedRadio = rb;
                    selectedPlaceRadio = null;
                    renderFields();
                }
            });

            // Free text: id 1. selectedPlaceRadio is cleared before renderFields; otherwise
            // renderFields would copy that place row's id back over the 1.
            freeTextRadio = (RadioButton)v.findViewById(R.id.rbFreeText);
            freeTextRadio.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    RadioButton rb=(RadioButton)v;
                    placeListLayout.setVisibility(View.GONE);
                    gotoPlaceId = 1L;
                    freeTextEditText.setVisibility(View.VISIBLE);
                    gotoPlaceLabel = freeTextEditText.getText().toString();
                    selectedRadio = rb;
                    selectedPlaceRadio = null;
                    renderFields();
                }
            });

            // Goto place shows the list but keeps selectedPlaceRadio, so a place picked earlier is
            // re-applied by renderFields. The id is unchanged until a place row is chosen.
            gotoPlaceRadio = (RadioButton)v.findViewById(R.id.rbGotoPlace);
            gotoPlaceRadio.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    RadioButton rb=(RadioButton)v;
                    placeListLayout.setVisibility(View.VISIBLE);
                    freeTextEditText.setVisibility(View.GONE);
                    selectedRadio = rb;
                    renderFields();
                }
            });
        // Found but not given a listener here.
        placeRadio = (RadioButton)v.findViewById(R.id.rbPlace);

            // rootView was set from the layout above, so the population proceeds; the list is
            // built later on the UI thread.
            PopulateMyGroupPlaces_FromLocal();

            // The checkbox only toggles the step panel through adjustEtaText. renderEta then sets
            // its checked state from whether an ETA exists.
            enableEtaCheckBox = (CheckBox)v.findViewById(R.id.cbEnableETA);
            enableEtaCheckBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    adjustEtaText.performClick();
                }
            });

            adjustEtaText = (TextView)v.findViewById(R.id.txtAdjETA);
            // Opening the panel with no ETA starts from one hour ahead: now plus 3,600,000 ms.
            // Closing only hides the panel. renderSmsFields runs either way, so texts using $E
            // follow the ETA.
            adjustEtaText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (datetimeAdjustLayout.getVisibility() != View.VISIBLE)
                    {
                        datetimeAdjustLayout.setVisibility(View.VISIBLE);
                        logger.log(lHS + "txtAdjETA.onClick: VISIBLE");
                        if (etaText.getTag() == null) {
                            ColourApplier.logMessage(lHS, "txtAdjETA.onClick: ", "txtETA.getTag() == null", logger);
                        } //if
                        if (selectedEtaMs == null) {
                            ColourApplier.logMessage(lHS, "txtAdjETA.onClick: ", "SelectGotoETA_ms == null", logger);
                        } //if
                        selectedEtaMs = (Long) etaText.getTag();
                        if (selectedEtaMs == null) {
                            selectedEtaMs = logger.nowUtcMillis() + 3600000L; //default to one hour ahead
                        }
                        renderEta(selectedEtaMs);
                    } else
                    {
                        logger.log(lHS + "txtAdjETA.onClick: GONE");
                        datetimeAdjustLayout.setVisibility(View.GONE);
                    } //if

                    renderSmsFields();
                } //onClick
            });

            editEtaText = (TextView)v.findViewById(R.id.txtEditETA);
            // Behaves the same as adjustEtaText: it toggles the step panel and defaults a missing
            // ETA to one hour ahead.
            editEtaText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (datetimeAdjustLayout.getVisibility() != View.VISIBLE)
                    {
                        datetimeAdjustLayout.setVisibility(View.VISIBLE);
                        logger.log(lHS + "txtEditETA.onClick: VISIBLE");
                        if (etaText.getTag() == null) {
                            ColourApplier.logMessage(lHS, "txtEditETA.onClick: ", "txtETA.getTag() == null", logger);
                        } //if
                        if (selectedEtaMs == null) {
                            ColourApplier.logMessage(lHS, "txtEditETA.onClick: ", "SelectGotoETA_ms == null", logger);
                        } //if
                        selectedEtaMs = (Long) etaText.getTag();
                        if (selectedEtaMs == null) {
                            selectedEtaMs = logger.nowUtcMillis() + 3600000L; //default to one hour ahead
                        }
                        renderEta(selectedEtaMs);
                    } else
                    {
                        logger.log(lHS + "txtEditETA.onClick: GONE");
                        datetimeAdjustLayout.setVisibility(View.GONE);
                    } //if
                    renderSmsFields();
                } //onClick
            });

            // Found after the ETA listeners, which read it only when clicked; renderEta below
            // needs it.
            etaText = (TextView)v.findViewById(R.id.txtETA);
            lateArriveAlertLayout = (LinearLayout)v.findViewById(R.id.llLateArriveAlert);
            lateArriveAlertLayout.setVisibility(View.GONE);
            lateArriveCheckBox = (CheckBox)v.findViewById(R.id.cbSendLateArriveAlert);
            // Flips the field rather than reading the box; renderEta then sets the box to match
            // the field.
            lateArriveCheckBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    lateArriveEnabled = !lateArriveEnabled;
                    renderEta(selectedEtaMs);
                } //onClick
            });
            lateArriveDetailLayout = (LinearLayout)v.findViewById(R.id.llLateArriveAlertdetail);
            lateArriveDetailLayout.setVisibility(lateArriveCheckBox.isChecked() ? View.VISIBLE : View.GONE);
            lateArriveEditText = (EditText)v.findViewById(R.id.editLateArriveAlert);
            lateOption1Button = (RadioButton)v.findViewById(R.id.rbLate1);
            lateOption2Button = (RadioButton)v.findViewById(R.id.rbLate2);
            lateOption3Button = (RadioButton)v.findViewById(R.id.rbLate3);
            lateOption4Button = (RadioButton)v.findViewById(R.id.rbLate4);

            // Integer tags in minutes; every (int) cast on them below unboxes.
            lateOption1Button.setTag(Integer.valueOf(30));
            lateOption2Button.setTag(Integer.valueOf(60));
            lateOption3Button.setTag(Integer.valueOf(120));
            lateOption4Button.setTag(Integer.valueOf(300));

            // Each option stores its tag's minutes and re-renders, so renderEta checks the
            // matching radio.
            lateOption1Button.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    lateArriveMinutes = (int) lateOption1Button.getTag();
                    renderEta(selectedEtaMs);
                }
            });

            lateOption2Button.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    lateArriveMinutes = (int) lateOption2Button.getTag();
                    renderEta(selectedEtaMs);
                }
            });

            lateOption3Button.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    lateArriveMinutes = (int) lateOption3Button.getTag();
                    renderEta(selectedEtaMs);
                }
            });

            lateOption4Button.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    lateArriveMinutes = (int) lateOption4Button.getTag();
                    renderEta(selectedEtaMs);
                }
            });

        if (selectedEtaMs == null) {
            logger.log(lHS + "SelectGotoETA_ms == null");
        } //if

        // renderEta here needs etaText, enableEtaCheckBox and the late-arrival views with their
        // tags, all found above.
        renderEta(selectedEtaMs);

            minusMinuteButton = (Button)v.findViewById(R.id.btnMinusMinute);
            plusMinuteButton = (Button)v.findViewById(R.id.btnPlusMinute);
            minusHourButton = (Button)v.findViewById(R.id.btnMinusHour);
            plusHourButton = (Button)v.findViewById(R.id.btnPlusHour);
            minusDateButton = (Button)v.findViewById(R.id.btnMinusDate);
            plusDateButton = (Button)v.findViewById(R.id.btnPlusDate);
            minusMonthButton = (Button)v.findViewById(R.id.btnMinusMonth);
            plusMonthButton = (Button)v.findViewById(R.id.btnPlusMonth);
            minusYearButton = (Button)v.findViewById(R.id.btnMinusYear);
            plusYearButton = (Button)v.findViewById(R.id.btnPlusYear);
            clearDatetimeButton = (Button)v.findViewById(R.id.btnClearDatetime);
            monthRow = (TableRow)v.findViewById(R.id.trMonth);
            monthRow.setVisibility(View.GONE);
            yearRow = (TableRow)v.findViewById(R.id.trYear);
            yearRow.setVisibility(View.GONE);
        // Steps are in milliseconds: ±5 minutes is 300,000, ±1 hour 3,600,000, ±1 day 86,400,000,
        // ±30 days 2,592,000,000 and ±365 days 31,536,000,000. The int product before ×1000L stays
        // in range, for example 365×24×60×60 = 31,536,000.
        ColourApplier.bindStep(this.logger, -5 * 60 * 1000L, minusMinuteButton);
        ColourApplier.bindStep(this.logger, 5 * 60 * 1000L, plusMinuteButton);
        ColourApplier.bindStep(this.logger, -60 * 60 * 1000L, minusHourButton);
        ColourApplier.bindStep(this.logger, 60 * 60 * 1000L, plusHourButton);
        ColourApplier.bindStep(this.logger, -24 * 60 * 60 * 1000L, minusDateButton);
        ColourApplier.bindStep(this.logger, 24 * 60 * 60 * 1000L, plusDateButton);
        ColourApplier.bindStep(this.logger, -30 * 24 * 60 * 60 * 1000L, minusMonthButton);
        ColourApplier.bindStep(this.logger, 30 * 24 * 60 * 60 * 1000L, plusMonthButton);
        ColourApplier.bindStep(this.logger, -365 * 24 * 60 * 60 * 1000L, minusYearButton);
        ColourApplier.bindStep(this.logger, 365 * 24 * 60 * 60 * 1000L, plusYearButton);
            // A null tag marks the clear button; dateAdjustClickListener treats a null step as
            // "clear the ETA".
            clearDatetimeButton.setTag(null);


        // Every step button and the clear button share one handler, which tells them apart only by
        // their tags.
        minusMinuteButton.setOnClickListener(dateAdjustClickListener);
        plusMinuteButton.setOnClickListener(dateAdjustClickListener);
        minusHourButton.setOnClickListener(dateAdjustClickListener);
        plusHourButton.setOnClickListener(dateAdjustClickListener);
        minusDateButton.setOnClickListener(dateAdjustClickListener);
        plusDateButton.setOnClickListener(dateAdjustClickListener);
        minusMonthButton.setOnClickListener(dateAdjustClickListener);
        plusMonthButton.setOnClickListener(dateAdjustClickListener);
        minusYearButton.setOnClickListener(dateAdjustClickListener);
        plusYearButton.setOnClickListener(dateAdjustClickListener);

        clearDatetimeButton.setOnClickListener(dateAdjustClickListener);

            dateAdjustText = (TextView)v.findViewById(R.id.txtDateAdjust);

            dateAdjustSeekBar = (SeekBar)v.findViewById(R.id.sbDateAdjust);
            // The seek bar only updates the dateAdjustText label and does not change the ETA.
            dateAdjustSeekBar.setOnSeekBarChangeListener(dateAdjustListener);
            enableSmsCheckBox = (CheckBox)v.findViewById(R.id.cbEnableSMS);
            enableSmsCheckBox.setChecked(false);
            // Turning SMS on needs the SEND_SMS permission on API 23 and later. Without it, a
            // prompt offers grantSmsRunnable, the box is unchecked again and smsEnabled stays off.
            // Turning SMS off skips the check and flips the flag.
            enableSmsCheckBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    boolean cancelEnable = false;

                    if ((enableSmsCheckBox.isChecked() == true)) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                                cancelEnable = true;
                                String message = resources.getString(R.string.yesno_permission_required_for_sms);

                                new YesNoDialog(resources.getString(R.string.yesno_permissions),
                                        null,
                                        message,
                                        null,
                                        resources.getString(R.string.btn_grant),
                                        null,
                                        resources.getString(R.string.btn_close),
                                        grantSmsRunnable,
                                        null,
                                        null,
                                        app.mainActivity,
                                        null);
                                // The user has to tap again after granting the permission, because
                                // this tap is cancelled.
                                enableSmsCheckBox.setChecked(false);

                            } //if
                        } //if Build
                    } //if

                    if (cancelEnable == false) {
                        // Flips the field rather than reading the box; renderSmsFields sets the
                        // box from smsEnabled.
                        smsEnabled = !smsEnabled;
                        renderSmsFields();
                     } //if

                } //onClick
            });


            enabledSmsLayout =(LinearLayout)v.findViewById(R.id.llEnabledSMS);
            smsNameText = (TextView)v.findViewById(R.id.txtNameForSMS);
            smsPhoneEditText = (EditText)v.findViewById(R.id.editPhoneNumberForSMS);
            searchPhoneText = (TextView)v.findViewById(R.id.txtSearchPhone);
            // The phone box is editable only while the search layout is open. The listener reads
            // searchLayout, which is found just below.
            searchPhoneText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    searchLayout.setVisibility(searchLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    smsPhoneEditText.setEnabled(searchLayout.getVisibility() == View.VISIBLE);
                }
            });
            searchLayout = (LinearLayout) v.findViewById(R.id.llSearch);

            toPlaceText = (TextView)v.findViewById(R.id.txtToPlace);
            toPlaceText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // Saves the current recipient to the selected place. With no place selected
                    // the task writes nothing.
                    new SavePlaceSmsTask().execute(new String[]{""});
                }
            });

            fromPlaceText = (TextView)v.findViewById(R.id.txtFromPlace);
            // Takes the recipient from the current place's note and tag; a null tag becomes "".
            // The search panel is then closed.
            fromPlaceText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    smsRecipientName = gotoPlaceNote;
                    smsRecipientNumber = gotoPlaceTag == null ? "" : gotoPlaceTag;
                    renderSmsFields();
                    searchLayout.setVisibility(View.GONE);
                    smsPhoneEditText.setEnabled(false);
                }
            });

            fromContactsText = (TextView)v.findViewById(R.id.txtFromContacts);
            // Contact search needs READ_CONTACTS on API 23 and later. Without it, a prompt offers
            // grantContactsRunnable and the search is not opened.
            fromContactsText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String lHS = "Dialog_SelectGotoPlace" + ".showDialog: ";

                    logger.log(String.format("%s onClick", lHS));

                    boolean cancelEnable = false;

                    if ((Build.VERSION.SDK_INT >= 23)) {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            cancelEnable = true;

                            String message = resources.getString(R.string.yesno_permission_required_for_contacts);

                            new YesNoDialog(resources.getString(R.string.yesno_permissions),
                                    null,
                                    message,
                                    null,
                                    resources.getString(R.string.btn_grant),
                                    null,
                                    resources.getString(R.string.btn_close),

                                    grantContactsRunnable,
                                    null,
                                    null,
                                    app.mainActivity,
                                    null);

                        } //if
                    } //if

                    if (cancelEnable == false) {

                        // The next line reads app.searchContactsDialog without a null check after
                        // this construction.
                        if(app.searchContactsDialog == null) {
                            new SearchContactsDialog(params);
                        } //IF
                        // applySelectedContactRunnable copies the picked contact into the
                        // recipient fields.
                        app.searchContactsDialog.showDialog(applySelectedContactRunnable,0, null);

                        searchLayout.setVisibility(View.GONE);
                        smsPhoneEditText.setEnabled(false);

                    } //if
                }
            });

            // Start, near and end SMS boxes each flip their field and redraw; renderSmsFields sets
            // the boxes and shows or hides the edit boxes.
            startSmsCheckBox = (CheckBox)v.findViewById(R.id.cbSendStartSMS);
            startSmsCheckBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    startSmsEnabled = !startSmsEnabled;
                    renderSmsFields();
                } //onClick
            });
            startSmsEditText = (EditText)v.findViewById(R.id.editStartSMS);

            nearPlaceSmsLayout =(LinearLayout)v.findViewById(R.id.llNearPlaceSMS);
            nearPlaceSmsCheckBox = (CheckBox)v.findViewById(R.id.cbSendNearPlaceSMS);
            nearPlaceSmsCheckBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    nearPlaceSmsEnabled = !nearPlaceSmsEnabled;
                    renderSmsFields();
                } //onClick
            });
            nearPlaceDetailLayout = (LinearLayout)v.findViewById(R.id.llNearPlaceSMSdetail);
            // Reads the box before any render, so the detail layout follows the box's initial
            // checked state until renderSmsFields runs.
            nearPlaceDetailLayout.setVisibility(nearPlaceSmsCheckBox.isChecked() ? View.VISIBLE  : View.GONE);
            nearPlaceSmsEditText = (EditText)v.findViewById(R.id.editNearPlaceSMS);

            distance1Button = (RadioButton)v.findViewById(R.id.rb1);
            distance2Button = (RadioButton)v.findViewById(R.id.rb2);
            distance3Button = (RadioButton)v.findViewById(R.id.rb3);
            distance4Button = (RadioButton)v.findViewById(R.id.rb4);

        // Integer tags in metres; each click stores its tag in nearPlaceDistanceM and redraws.
        distance1Button.setTag(Integer.valueOf(500));
        distance2Button.setTag(Integer.valueOf(1000));
        distance3Button.setTag(Integer.valueOf(2000));
        distance4Button.setTag(Integer.valueOf(5000));

        distance1Button.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    nearPlaceDistanceM = (int) distance1Button.getTag();
                    renderSmsFields();
                }
            });

        distance2Button.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        nearPlaceDistanceM = (int) distance2Button.getTag();
                        renderSmsFields();
                    }
                });

        distance3Button.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        nearPlaceDistanceM = (int) distance3Button.getTag();
                        renderSmsFields();
                    }
                });

        distance4Button.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        nearPlaceDistanceM = (int) distance4Button.getTag();
                        renderSmsFields();
                    }
                });

            endSmsCheckBox = (CheckBox)v.findViewById(R.id.cbSendEndSMS);
            endSmsCheckBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    endSmsEnabled = !endSmsEnabled;
                    renderSmsFields();
                } //onClick
            });
            endSmsEditText = (EditText)v.findViewById(R.id.editEndSMS);
            dialog.show();

            logger.log(String.format("%s SelectGotoPlaceID=%d", lHS, gotoPlaceId) );

            // Sets the initial choice from the stored id. performClick runs the radio's listener,
            // which also calls renderFields. Id 0 turns SMS off first. An id above 1 only sets
            // selectedRadio, so the place list stays hidden, and a negative id matches no branch.
            if (gotoPlaceId == 0) {
                smsEnabled = false;
                noneRadio.performClick();
                selectedRadio = noneRadio;
                selectedPlaceRadio = null;
            } else {
                if (gotoPlaceId ==1) {
                    freeTextRadio.performClick();
                    selectedRadio = freeTextRadio;
                    selectedPlaceRadio = null;
                } else {
                    if (gotoPlaceId > 1) {
                        selectedRadio = gotoPlaceRadio;
                    } //if
                } //if
            } //if
            // A final SMS render covers the id-above-1 case, where no click ran renderFields.
            renderSmsFields();

    } //showDialog

    /**
     * Only relabels dateAdjustText. Each step is 5 minutes plus a base of 5, so progress 0 shows
     * "Now + 5 minutes" and progress 11 shows an hour.
     */
    public SeekBar.OnSeekBarChangeListener dateAdjustListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            String lHS = "Dialog_SelectGotoPlace" + "btnDateAdjust_OnClickListener.onProgressChanged: ";
            String message;

            Long eta_ms = (Long)etaText.getTag();
            message = String.format("%s progess = %d", lHS, progress);

            logger.log(message);
            long nowUTC_ms = logger.nowUtcMillis();
            long delta_ms = progress * (5 * 60 * 1000L) + (5 * 60 * 1000L);
            long dateAdj_ms = nowUTC_ms + delta_ms;
            String s = String.format("Now + %s", logger.formatInterval(nowUTC_ms, dateAdj_ms));
            dateAdjustText.setText(s);
        } //onProgressChanged

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}


    };
        /**
         * Adds the button's tag step to the ETA held in etaText's tag. If the result is before
         * now, the step is undone and the ETA stays put: an ETA 3 minutes ahead minus 5 minutes
         * stays 3 minutes ahead. A null step from the clear button, or a null ETA, gives a null
         * ETA; a null step also closes the panel.
         */
        public View.OnClickListener dateAdjustClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String lHS = "Dialog_SelectGotoPlace" + "btnDateAdjust_OnClickListener.onClick: ";
                String message;

                Long msadj = (Long)view.getTag();
                Long eta_ms = (Long)etaText.getTag();
                if (msadj == null) {
                    logger.log(lHS + "msadj == null");
                } else {
                    message = String.format("%s msadj == %d", lHS, msadj);
                    logger.log(message);
                } //if
                Long newETA_ms = null;
                if (msadj != null && eta_ms != null) {
                    newETA_ms = eta_ms + msadj;
                    long nowUTC_ms = logger.nowUtcMillis();
                    if (newETA_ms < nowUTC_ms) {
                        newETA_ms = newETA_ms - msadj;
                    } //if
                } //if

                if (etaText.getTag() == null) {
                    logger.log(lHS + "txtETA.getTag() == null");
                } //if

                renderEta(newETA_ms);
                renderSmsFields();
                if (msadj == null) {
                    datetimeAdjustLayout.setVisibility(View.GONE);
                } //if
            } //onClick
        };

        /**
         * Free text needs non-empty text, and Goto place needs a chosen place row; both messages
         * can appear together. On failure it shows errorText, closes the place list and step
         * panel, and turns SMS off.
         */
        public final boolean validateInput() {
            String ret = "";
            boolean ok = true;
            if (freeTextRadio.isChecked()) {
                if (ColourApplier.textLength(freeTextEditText) == 0) {
                    ret = "Please enter goto text" + "\n";
                    ok = false;
                } //if
            } //if
            if (gotoPlaceRadio.isChecked()) {
                if (selectedPlaceRadio == null) {
                    ret = ColourApplier.appendText(ret, "Please select a place" + "\n");
                    ok = false;
                } //if
            } //if

            if (ok == false) {
                errorText.setText(ret);
                errorText.setVisibility(View.VISIBLE);
                placeListLayout.setVisibility(View.GONE);
                datetimeAdjustLayout.setVisibility(View.GONE);
                smsEnabled = false;
                renderSmsFields();
            } //if
            return ok;
        } //Validate



    /**
     * Pushes the selection fields into the views. It unchecks every place radio, re-checks the
     * chosen ones, and copies a chosen PlaceRow into the goto fields. It sets section visibility
     * for the top-level radio, then redraws the ETA from etaText's tag and the SMS section.
     */
    public final void renderFields() {


        String lHS = String.format("%s.renderSelectGotoPlaceFields: ", "Dialog_SelectGotoPlace");

        int childcount = placeListLayout.getChildCount();
        View child;
        // Only direct RadioButton children of placeListLayout are unchecked before the chosen one
        // is re-checked.
        for (int i = 0; i < childcount; i++) { //for
            child = placeListLayout.getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton rb = (RadioButton) child;
                rb.setChecked(false);
            } //if
        } //for

        if (selectedRadio == null) {

            logger.log(lHS + "Selected_rb == null");

        } else {
            selectedRadio.setChecked(true);
        } //if
        if (selectedPlaceRadio == null) {
            logger.log(lHS + "SelectedPlace_rb == null");
            gotoPlaceRadio.setText("Goto Place" + " (select)");

        } else {
            selectedPlaceRadio.setChecked(true);

            logger.log(lHS + "SelectedPlace_rb != null");

            gotoPlaceRadio.setText(String.format("Goto %s", selectedPlaceRadio.getText().toString()));

            // The tag must be a PlaceRow. Whenever a place radio is chosen, its id, label,
            // address, note and tag overwrite the goto fields, whatever the top-level radio is.
            LocalDatabase.GroupPlacesTable.PlaceRow rc = (LocalDatabase.GroupPlacesTable.PlaceRow) selectedPlaceRadio.getTag();
            gotoPlaceId = rc.placeId;
            gotoPlaceLabel = rc.placeLabel;
            gotoPlaceAddress = rc.placeAddress;
            gotoPlaceNote = rc.placeNote;
            gotoPlaceTag = rc.placeTag;
        } //if

        placeListLayout.invalidate();

        // Both free-text boxes get freeTextPlace back, and the visible one shows only for the
        // free-text choice.
        hiddenFreeTextEditText.setText(freeTextPlace);
        hiddenFreeTextEditText.setEnabled(true);


        freeTextEditText.setText(freeTextPlace);
        freeTextEditText.setVisibility(freeTextRadio.isChecked() ? View.VISIBLE : View.GONE);
        freeTextEditText.setEnabled(true);



        // None hides the ETA section. Free text and Goto place show it and close the step panel.
        if (noneRadio.isChecked()) {
            enterEtaLayout.setVisibility(View.GONE);
            datetimeAdjustLayout.setVisibility(View.GONE);

        } //if

        selectGotoPlaceText.setText("Goto place");

        dialog.setTitle("Goto place");

        if (freeTextRadio.isChecked()) {
            enterEtaLayout.setVisibility(View.VISIBLE);
            datetimeAdjustLayout.setVisibility(View.GONE);
        } //if

        if (gotoPlaceRadio.isChecked()) {
            enterEtaLayout.setVisibility(View.VISIBLE);
            datetimeAdjustLayout.setVisibility(View.GONE);
        } //if
        dialog.positiveButton.setEnabled(true );
        dialog.negativeButton.setEnabled(true);
        // The ETA comes from etaText's tag, so a redraw keeps the current ETA, even one not yet
        // saved to selectedEtaMs.
        Long eta_ms = (Long)etaText.getTag();
        if (eta_ms == null) {
            logger.log(lHS + "txtETA.getTag() == null");
        } //if

        renderEta(eta_ms);
        renderSmsFields();
    }
    /**
     * Shows the SMS section only for free text or a place, and only when app.isBlocked is set, and
     * rebuilds the three messages from the matching templates. It then syncs every SMS control
     * with its field. Any text typed in the message boxes is replaced on each call.
     */
    public final void renderSmsFields() {
        String lHS = String.format("%s.renderSelectGotoSmsFields: ", "Dialog_SelectGotoPlace");

        if (noneRadio.isChecked()) {
            smsLayout.setVisibility(View.GONE);
        } //if

        if (freeTextRadio.isChecked()) {

            if (app.isBlocked) {
                smsLayout.setVisibility(View.VISIBLE);
                enabledSmsLayout.setVisibility(smsEnabled  ? View.VISIBLE : View.GONE);

                nearPlaceSmsLayout.setVisibility(View.GONE);

                toPlaceText.setVisibility(View.GONE);
                fromPlaceText.setVisibility(View.GONE);


                // Free text has no near-place alert, so its message is emptied and the place links
                // are hidden.
                startSmsMessage = formatSms(startSmsTemplate);
                nearPlaceSmsMessage = "";
                endSmsMessage = formatSms(finishSmsTemplate);

            } else { //IF Blocked

                smsLayout.setVisibility(View.GONE);
            } //if
        } //if


        if (gotoPlaceRadio.isChecked()) {
            if (app.isBlocked) {
                smsLayout.setVisibility(View.VISIBLE);
                enabledSmsLayout.setVisibility(smsEnabled  ?  View.VISIBLE : View.GONE);

                nearPlaceSmsLayout.setVisibility(View.VISIBLE);

                toPlaceText.setVisibility(View.VISIBLE);
                fromPlaceText.setVisibility(View.VISIBLE);


                // A place uses the arrive, near and arrived templates. For example, $D with a
                // distance of 500 renders as "0.5km".
                startSmsMessage = formatSms(arriveSmsTemplate);
                nearPlaceSmsMessage = formatSms(nearPlaceSmsTemplate);
                endSmsMessage = formatSms(arrivedSmsTemplate);


            } else { //Blocked
                smsLayout.setVisibility(View.GONE);

            } //if
        } //if

        // These lines apply for every choice. A null smsRecipientName shows as "Send SMS to null",
        // because String.format renders null as "null".
        enableSmsCheckBox.setChecked(smsEnabled  );
        enabledSmsLayout.setVisibility(smsEnabled  ?  View.VISIBLE : View.GONE);
        String name = String.format("Send SMS to %s", smsRecipientName);
        smsNameText.setText(name);


        smsPhoneEditText.setText(smsRecipientNumber );
        // The phone box follows the search layout, as in the searchPhoneText handler.
        smsPhoneEditText.setEnabled(searchLayout.getVisibility() == View.VISIBLE);

        // A distance outside the four tags leaves every radio as it was.
        if (nearPlaceDistanceM == (int) distance1Button.getTag()) distance1Button.setChecked(true);
        if (nearPlaceDistanceM == (int) distance2Button.getTag()) distance2Button.setChecked(true);
        if (nearPlaceDistanceM == (int) distance3Button.getTag()) distance3Button.setChecked(true);
        if (nearPlaceDistanceM == (int) distance4Button.getTag()) distance4Button.setChecked(true);

        startSmsCheckBox.setChecked(startSmsEnabled);
        startSmsEditText.setText(startSmsMessage);
        startSmsEditText.setVisibility(startSmsEnabled ? View.VISIBLE : View.GONE);

        nearPlaceSmsCheckBox.setChecked(nearPlaceSmsEnabled);
        nearPlaceSmsEditText.setText(nearPlaceSmsMessage);
        nearPlaceSmsEditText.setVisibility(nearPlaceSmsEnabled ? View.VISIBLE : View.GONE);

        nearPlaceDetailLayout.setVisibility(nearPlaceSmsCheckBox.isChecked() ? View.VISIBLE : View.GONE);

        endSmsCheckBox.setChecked(endSmsEnabled);
        endSmsEditText.setText(endSmsMessage);
        endSmsEditText.setVisibility(endSmsEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Queries the enabled places of this group sorted by label and hands the list build to the UI
     * thread via rootView.post. The cursor is passed on open; this method closes it only when
     * there are no rows.
     */
    private void PopulateMyGroupPlaces_FromLocal() {


        String lHS = String.format("%s.PopulateMyGroupPlaces_FromLocal: ", "Dialog_SelectGotoPlace");
        try {
            logger.log(lHS + "Start");
            if (rootView == null) {
                logger.log(lHS + "vroot == null");
                return;
            } //if

            LocalDatabase.GroupPlacesTable groupPlaces;
            // For group 7 the filter reads "RegGroupID=7 AND NOT PlaceDisabled", and rows come
            // sorted by label.
            String selection = String.format("RegGroupID=%d AND NOT PlaceDisabled", params.groupId.intValue());
            String sortOrder = "PlaceLabel ASC";
            Cursor rsGroupPlaces = app.localDatabase.groupPlaces.query(selection, sortOrder, null);
            groupPlaces = app.localDatabase.groupPlaces;
            if (groupPlaces == null) {
                logger.log(lHS + "LTA.LD.GroupPlaces == null");
                return;
            }
            rsGroupPlaces.moveToFirst();
            int ncols = rsGroupPlaces.getColumnCount();
            int nrows = rsGroupPlaces.getCount();

            logger.log(String.format("%s rsGroupPlaces: ncols=%d, nrows=%d", lHS, ncols, nrows));

            // With no rows the list is reset on the UI thread, and the cursor is closed here.
            if (nrows <= 0) {
                rsGroupPlaces.close();
                Runnable resetRunner = new ResetLayoutRunnable(SelectGotoPlaceDialog.this);

                rootView.post(resetRunner);
                return;
            } //if

            if (rsGroupPlaces.moveToFirst()) {

                // The open cursor goes to PlaceListPopulator, which runs later on the UI thread.
                Runnable updateListRunner = new PlaceListPopulator(SelectGotoPlaceDialog.this, nrows, rsGroupPlaces, groupPlaces, lHS);
                rootView.post(updateListRunner);

            } //if

        } catch (Exception ex) {
            app.logError(lHS, ex, null);
        } //catch

    } //PopulateMyGroupPlaces_FromLocal

    /**
     * Asks the current activity for READ_CONTACTS with request code 150; the answer arrives in
     * that activity's permission callback. If no activity is current, nothing is requested.
     */
    public Runnable grantContactsRunnable = new Runnable() {
        @Override
        public void run() {
            String lHS = String.format("%s.RunnableGrantCONTACTS: ", "Dialog_SelectGotoPlace");

            AppCompatActivity currentActivity = app.currentActivity;
            if (currentActivity != null) {
                ActivityCompat.requestPermissions(currentActivity, new String[]{Manifest.permission.READ_CONTACTS}, 150);
            } //if
        }
    };
    /**
     * Asks the current activity for SEND_SMS with request code 130; if no activity is current,
     * nothing is requested.
     */
    public Runnable grantSmsRunnable = new Runnable() {
        @Override
        public void run() {

            String lHS = String.format("%s.RunnableGrantSMS: ", "Dialog_SelectGotoPlace");

            AppCompatActivity currentActivity = app.currentActivity;
            if (currentActivity != null) {
                ActivityCompat.requestPermissions(currentActivity, new String[]{Manifest.permission.SEND_SMS}, 130);
            } //if
        }
    };
    /**
     * Runs after a contact search. It does nothing unless both a name and a phone were selected,
     * and posts the field update and redraw to the UI thread through rootView.
     */
    public Runnable applySelectedContactRunnable = new Runnable() {
        @Override
        public void run() {

            String lHS = String.format("%s.Runnable_ApplySelectedContact.run: ", "Dialog_SelectGotoPlace");
            try {
                if ((app.searchContactsDialog.selectedName == null) || (app.searchContactsDialog.selectedPhone == null)) {
                    return;
                } //if

                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        smsRecipientName = app.searchContactsDialog.selectedName;
                        smsRecipientNumber = app.searchContactsDialog.selectedPhone;
                        renderSmsFields();
                    }
                });


            } catch (Exception ex) {
                app.logError(lHS, ex, null);
            } //catch

        }
    };

}
