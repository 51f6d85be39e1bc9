/*
 * Builds and drives the journey dialog for one group: the constructor registers the instance on
 * the application and calls showDialog, which loads the group's register rows (creating the local
 * row when none exists), copies the journey settings into public fields, inflates the dialog and
 * wires its views to listener objects. Those public fields are the shared state that
 * renderJourneyFields, renderEta and renderSmsFields push back into the views, with formatSms
 * expanding the SMS templates. dbUpdateRunnable sends a newline-joined journey summary through
 * DbOperations and posts the outcome to the views of app.journeyDialog.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.log.DateTimeHelper;
import app.util.ColourApplier;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

// Dialog for choosing a journey destination, its ETA and the SMS alerts sent along the way
public class JourneyDialog {

    /**
     * Colour key passed to ColourApplier.applyColour: the group settings' groupColour, or the icon
     * set's default hue when the group has no settings; it stays null when no main activity
     * existed at construction.
     */
    public Long journeyKey;
    public LinearLayout journeyLayout;
    public View journeyRoot;
    /**
     * Chooses the starting mode at the end of showDialog: 0 selects "none", 1 selects free text
     * and anything above 1 selects Goto Place; renderJourneyFields overwrites it with the chosen
     * place row's placeId.
     */
    public Long journeyId = 0L;
    /**
     * These four place fields start from the local group row and are replaced from the selected
     * place row in renderJourneyFields; formatSms uses placeName for $p and placeAddress for $P.
     */
    public String placeName;
    public String placeAddress;
    public String placeCode;
    public String placeExtra;

    /**
     * Free-text destination: applyFieldChanges reads it from nextPlaceEdit, formatSms substitutes
     * it for $F and dbUpdateRunnable writes it as the fourth line of the summary.
     */
    public String nextPlaceText;
    public TextView fromPlaceText;
    public TextView toPlaceText;
    public LinearLayout searchLayout;
    public TextView fromContactsText;

    public Button btnPlusMinute;
    public Button btnMinusMinute;
    public Button btnPlusHour;
    public Button btnMinusHour;
    public Button btnPlusDate;
    public Button btnMinusDate;
    public Button btnMinusMonth;
    public Button btnPlusMonth;
    public Button btnMinusYear;
    public Button btnPlusYear;
    public Button btnClearDatetime;

    /**
     * Starts empty rather than null because renderJourneyFields calls length() on it; a non-empty
     * value is copied into txtError on every render.
     */
    public String resultText = "";
    public TextView txtJourney;

    /**
     * Button captions, loaded from string resources at the start of showDialog before the builder
     * uses them.
     */
    public String saveLabel = null;
    public String clearLabel = null;
    public String closeLabel = null;
    public TextView txtError;
    public TextView txtPrompt;
    public ProgressBar progressBar;

    /**
     * Kept hidden, but showDialog and renderJourneyFields give it the same text and focus listener
     * as nextPlaceEdit.
     */
    public EditText hiddenNextPlaceEdit;
    public EditText nextPlaceEdit;

    public LinearLayout llJourneySelect;
    public LinearLayout llJourneyList;
    public LinearLayout llConfigSms;
    public LinearLayout llEnterEta;
    public LinearLayout llDatetimeAdjust;

    public RadioButton rbNone;
    public RadioButton rbFreeText;
    public RadioButton rbGotoPlace;
    public RadioButton rbPlace;
    /**
     * selectedRadio is the mode radio that renderJourneyFields re-checks after clearing the list
     * radios; selectedPlaceRadio is the place radio whose tag holds a PlaceRow, and validateInput
     * rejects Goto Place while it is null.
     */
    public RadioButton selectedRadio = null;
    public RadioButton selectedPlaceRadio = null;
    /**
     * Checked by renderEta whenever an ETA value exists, past or future, and cleared when it is
     * null.
     */
    public CheckBox etaCheck;
    public TextView editEtaText;
    public TextView adjustEtaText;
    public TextView etaText;

    public CheckBox smsCheck;
    public LinearLayout smsLayout;
    public TextView smsNameText;
    public EditText smsPhoneEdit;
    public TextView searchPhoneText;
    public TableRow monthRow;
    public TableRow yearRow;

    public LinearLayout nearPlaceSmsDetailLayout;
    public EditText nearPlaceSmsEdit;
    public LinearLayout nearPlaceSmsLayout;
    public CheckBox nearPlaceSmsCheck;
    public CheckBox endSmsCheck;
    public EditText endSmsEdit;

    /**
     * Tags hold distances in metres (500, 1000, 2000, 5000); renderSmsFields checks the radio
     * whose tag equals nearDistanceM.
     */
    public RadioButton rbNear500;
    public RadioButton rbNear1000;
    public RadioButton rbNear2000;
    public RadioButton rbNear5000;

    public CheckBox startSmsCheck;
    public EditText startSmsEdit;

    /**
     * The rbLate tags hold minutes (30, 60, 120, 300); renderEta checks the one equal to
     * lateDelayMinutes.
     */
    public CheckBox lateAlertCheck;
    public LinearLayout lateAlertDetailLayout;
    public EditText lateAlertEdit;
    public RadioButton rbLate1;
    public RadioButton rbLate2;
    public RadioButton rbLate3;
    public RadioButton rbLate4;
    public LinearLayout lateAlertLayout;

    /**
     * lateAlertTemplate is set in showDialog, and lateAlertText is rebuilt from it by formatSms at
     * the end of each renderEta.
     */
    public String lateAlertTemplate = "";
    public String lateAlertText = "";

    /**
     * Created in the constructor; both background paths call checkServerAccess before any work and
     * closeConnection in finally, and only when they took their own guard flag.
     */
    public DbOperations taskGate = null;
    public LevActivity_Main.MobilityGroup journeyResult = null;
    public GroupPage journeyRecord;
    public StyledAlertDialog dialogView;
    /**
     * These defaults are overwritten in showDialog from the local group row, where the flags are
     * stored as numbers and turned into booleans with != 0.
     */
    public boolean sendLateAlerts = true;
    public long lateDelayMinutes = 60;
    public boolean smsEnabled = false;
    public String smsRecipientName = "";
    public String smsRecipientPhone = "";
    public boolean startSmsEnabled = true;
    public String startSmsTemplate = "";
    public String nearPlaceSmsTemplate = "";
    public String startSmsText = "";
    public boolean nearPlaceSmsEnabled = true;
    public String nearPlaceSmsTemplateText = "";
    public String nearPlaceSmsText = "";
    /**
     * Distance in metres for the near-place SMS; a value matching no rbNear tag leaves every near
     * radio as it was.
     */
    public long nearDistanceM = 1000;
    public boolean endSmsEnabled = false;
    public String finishTemplate = "";
    public String arrivedTemplate = "";
    public String endSmsText = "";
    /**
     * Code from the last goto-place save: above zero shows "Save OK", zero or below shows
     * resultText as the error.
     */
    public int returnCode;
    /**
     * Guard for UpdatePlaceSmsTask.doInBackground: a second run that finds it set returns a
     * message and leaves it alone.
     */
    public boolean smsUpdateInProgress = false;
    public Context context;
    public Lev_ThisApplication app;
    public DateTimeHelper helper;
    public Resources resources;

    /**
     * Context and resources come from AppContextHolder.appContext, whose application context must
     * be a Lev_ThisApplication for the cast on the next lines to succeed.
     */
    public JourneyDialog(LevActivity_Main.MobilityGroup result, Context context) {
        this.context = AppContextHolder.appContext;
        resources = this.context.getResources();
        app = (Lev_ThisApplication) this.context.getApplicationContext();
        helper = app.dateTimeHelper;
        // Registers this dialog application-wide. The runnables below reach views and results
        // through app.journeyDialog, so they act on the most recently created dialog.
        app.journeyDialog = this;
        String methodTag = "Dialog_Journey".concat(".NEW: ");

        journeyResult = result;
        // The refresh-timer restart and the colour key are set only while a main activity exists;
        // showDialog also passes app.mainActivity as the dialog's owner.
        if(app.mainActivity != null) {
            app.mainActivity.restartRefreshTimer();
            if (journeyResult.settings != null) {
                journeyRecord = journeyResult.settings;
                journeyKey = journeyRecord.groupColour;
            } else {
                String defaultColorLabel = app.iconSet.defaultColorLabel;
                journeyKey = (long) app.iconSet.defaultHue;
            }
        }

        // Errors from creating DbOperations or from showDialog are logged, not rethrown, so a
        // failed build still leaves this instance registered on app.journeyDialog.
        try {
            helper.log(String.format("%s %s", methodTag, "version 1.65 last modified 2017-02-21 12:45"));
            taskGate = new DbOperations(app.config, app);
            showDialog();

        } catch (Exception e) {
            app.logError(methodTag, e,null);
        }
    }

    /**
     * Server-access check for the selected place's SMS data: onPreExecute shows the progress
     * views, doInBackground returns null on success or a short message, and onPostExecute hides
     * the progress views and shows any message after txtError's hint.
     */
    public class UpdatePlaceSmsTask extends AsyncTask<String, Boolean, String> {

        public String progressTitle = "Updating...";
        public String updateLabel = "Update ";

        @Override
        public void onPreExecute() {
            String taskName =  ("Dialog_Journey").concat(".UpdatePlaceSMS_Task.onPreExecute: ");
            if(app.mainActivity == null) {
                helper.log(taskName.concat("myActivityMain == null"));
                return;
            }
            try {
                helper.log(taskName);
                String dialogOwner = progressTitle;
                txtError.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                txtPrompt.setVisibility(View.VISIBLE);
                txtPrompt.setText(dialogOwner);
                txtError.setHint(updateLabel);
                // Reads the PlaceRow kept in the selected place radio's tag; a null
                // selectedPlaceRadio throws here, and the exception is caught and logged after the
                // progress views are already visible.
                LocalDatabase.GroupPlacesTable.PlaceRow place = (LocalDatabase.GroupPlacesTable.PlaceRow) selectedPlaceRadio.getTag();

            } catch (Exception e) {

                app.logError(taskName, e, null);
            }
        }

        @Override
        public String doInBackground(String... group_ids) {
            // Null means the run went through; only the in-progress, no-network and exception
            // branches set a message.
            String ret = null;
            boolean ownsGuard = false;
            String taskName = ("Dialog_Journey").concat(".UpdatePlaceSMS_Task.doInBackground: ");
            try {
                // ownsGuard records whether this run set the flag, so the finally block can tell
                // its own run apart from a rejected one.
                if (smsUpdateInProgress) {
                    helper.log(taskName.concat("Update already in progress."));
                    ret = "Update already in progress.";
                } else {
                    smsUpdateInProgress = true;
                    ownsGuard = true;
                    boolean networkOK = taskGate.checkServerAccess(taskName);
                    if (networkOK) {
                        helper.log(taskName);
                        // With network access, each branch only writes a log line, so a successful
                        // run returns null.
                        if (app.localDatabase.groupPlaces == null) {
                            helper.log(taskName.concat("LTA.LD.GroupPlaces == null"));
                        } else if (selectedPlaceRadio == null) {
                            helper.log(taskName.concat("SelectedPlace_rb == null"));
                        } else {
                            helper.log(taskName.concat("rcP == null"));
                        }
                    } else {
                        ret = "No network connection.";
                        helper.log(taskName.concat("No network connection."));
                    }
                }
            } catch (Exception e) {
                app.logError(taskName, e,null);
                // Any exception, including one from checkServerAccess, replaces the result with a
                // generic network message.
                ret = "Problem with network connection.";
            } finally {
                // Only the run that set the flag closes the connection and clears it; a rejected
                // run must leave both alone, or it would end the first run's connection.
                if (ownsGuard) {
                    taskGate.closeConnection(taskName);
                    smsUpdateInProgress = false;
                }
            }
            return ret;
        }

        @Override
        public void onPostExecute(String ret) {
            String taskName =  ("Dialog_Journey").concat(".UpdatePlaceSMS_Task.onPostExecute: ");
            if(app.mainActivity == null) {
                helper.log(taskName.concat("myActivityMain == null"));
                return;
            }
            try {
                helper.log(taskName);
                // Progress views are hidden on every outcome; the error line appears only when
                // doInBackground returned a message.
                progressBar.setVisibility(View.GONE);
                txtPrompt.setVisibility(View.GONE);
                // a failure shows its message after the hint, as "Update : No network connection."
                if (ret != null) {
                    txtError.setVisibility(View.VISIBLE);
                    txtError.setText(String.format("%s: %s", txtError.getHint(), ret));
                }
            } catch (Exception ex){
                // When updating the views fails, the prompt is reused to show a fixed failure
                // text.
                txtPrompt.setVisibility(View.VISIBLE);
                txtPrompt.setText("Problem with results.");
                app.logError(taskName, ex, null);
            }
        }
    }

    /**
     * Guard for dbUpdateRunnable, set and cleared only by the run that owns it.
     */
    public boolean DB_TMM_Update_GotoPlace_InProgress = false;

    /**
     * Saves the goto place: under the guard it checks server access, builds the summary text,
     * calls updateGotoPlace, stores the code and label on app.journeyDialog, and posts the view
     * changes through txtError so they run on that view's thread.
     */
    public Runnable dbUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            String taskName =  String.format("%s.Runnable_DB_TMM_Update_GotoPlace.run: ", "Dialog_Journey");
            boolean ownsGuard = false;
            try {
                if(DB_TMM_Update_GotoPlace_InProgress) {
                    helper.log(taskName.concat("DB_TMM_Update_GotoPlace_InProgress == true"));
                }else{
                    DB_TMM_Update_GotoPlace_InProgress = true;
                    ownsGuard = true;
                    boolean networkOK = taskGate.checkServerAccess(taskName);
                    if (networkOK) {
                        // Timestamp for the first summary line, formatted with an explicit UTC
                        // pattern.
                        long journeyEndTimetamp = helper.nowUtcMillis();              // UTC epoch time in milliseconds

                        // The summary has six newline-terminated lines: save time, journeyId,
                        // placeName, nextPlaceText, formatted ETA and raw ETA milliseconds. For
                        // journeyId 7, place "Depot", text "home" and no ETA it is
                        // "<time>\n7\nDepot\nhome\nnull\nnull\n".
                        StringBuilder sb = new StringBuilder();
                        sb.append(helper.formatUtc(journeyEndTimetamp, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        sb.append(journeyId).append("\n");
                        sb.append(placeName).append("\n");
                        sb.append(nextPlaceText).append("\n");
                        if(gotoEtaMs == null) {
                            sb.append("null").append("\n");
                            sb.append("null");
                        }else {
                            sb.append(helper.formatUtc(gotoEtaMs, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                            sb.append(gotoEtaMs);
                        }
                        sb.append("\n");
                        // Kept in etaDetailText as well as sent, so the last summary stays
                        // readable on this instance.
                        etaDetailText = sb.toString();

                        DbOperations.DbResult gotoResult = taskGate.updateGotoPlace(journeyResult, etaDetailText);

                        helper.log(String.format("%s MyGroup.ReturnCode=%d, MyGroup.ResultText=%s", taskName, gotoResult.returnCode, gotoResult.resultText));

                        // The result is stored on app.journeyDialog, so the dialog that shows the
                        // message sees the code and label from this save.
                        app.journeyDialog.returnCode = gotoResult.returnCode;
                        app.journeyDialog.resultText = gotoResult.resultText;

                        helper.log(String.format("%s LTA.myDialog_Journey.ReturnCode=%d, LTA.myDialog_Journey.ResultText=%s", taskName, returnCode, app.journeyDialog.resultText));

                        if (app.journeyDialog.txtError == null) {
                            helper.log(taskName.concat("LTA.myDialog_Journey.txtError == null"));
                        }
                        // The posted runnable reads the code and label again when it runs rather
                        // than capturing them now, so it shows whatever app.journeyDialog holds at
                        // that moment.
                        app.journeyDialog.txtError.post(new Runnable() {
                            public void run() {
                                int postedReturnCode = app.journeyDialog.returnCode;
                                // A code of zero or below is a failure and shows the returned text
                                // as it stands.
                                if(postedReturnCode <= 0) {
                                    helper.log(String.format("%s.LTA.myDialog_Journey.txtError.post LTA.myDialog_Journey.ReturnCode=%d, LTA.myDialog_Journey.ResultText=%s", taskName, postedReturnCode, app.journeyDialog.resultText));
                                    app.journeyDialog.txtError.setVisibility(View.VISIBLE);
                                    app.journeyDialog.txtError.setText(app.journeyDialog.resultText);
                                } else {
                                    helper.log(String.format("%s.LTA.myDialog_Journey.txtError.post LTA.myDialog_Journey.ReturnCode=%d, Save OK", taskName, postedReturnCode));
                                    app.journeyDialog.txtError.setVisibility(View.VISIBLE);
                                    returnCode = app.journeyDialog.returnCode;
                                    // When app.journeyDialog is this dialog, "Save OK" replaces
                                    // the label before it is displayed.
                                    resultText = "Save OK";
                                    app.journeyDialog.txtError.setText(app.journeyDialog.resultText);
                                }

                                // On either outcome the Save and Clear buttons and all four panels
                                // are hidden, leaving the message and the neutral Close button.
                                app.journeyDialog.dialogView.positiveButton.setVisibility(View.GONE);
                                app.journeyDialog.dialogView.negativeButton.setVisibility(View.GONE);
                                app.journeyDialog.llJourneyList.setVisibility(View.GONE);
                                app.journeyDialog.llJourneySelect.setVisibility(View.GONE);
                                app.journeyDialog.llEnterEta.setVisibility(View.GONE);
                                app.journeyDialog.llConfigSms.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                app.logError(taskName, e, null);
            } finally {
                // As in the SMS task, only the owning run closes the connection and clears the
                // flag.
                if (ownsGuard) {
                    taskGate.closeConnection(taskName);
                    DB_TMM_Update_GotoPlace_InProgress = false;
                }
            }
        }
    };

    /**
     * Applies the contact picked in the search dialog: only when both name and phone are set, it
     * posts to journeyRoot to copy them into the SMS recipient fields and re-render them.
     */
    public Runnable applySelectedContactRunnable = new Runnable() {
        @Override
        public void run() {
            String taskName = String.format("%s.Runnable_ApplySelectedContact.run: ", "Dialog_Journey");
            try {
                SearchContactsDialog contactSelector = app.searchContactsDialog;
                if (contactSelector.selectedName != null && contactSelector.selectedPhone != null) {
                    // Reading app.searchContactsDialog again inside the posted runnable picks up
                    // its selection at the time the post runs.
                    journeyRoot.post(new Runnable() {
                        @Override
                        public void run() {
                            SearchContactsDialog selected = app.searchContactsDialog;
                            smsRecipientName = selected.selectedName;
                            smsRecipientPhone = selected.selectedPhone;
                            // renderSmsFields writes the phone into smsPhoneEdit, and the text
                            // watcher then stores the same value in smsRecipientPhone.
                            renderSmsFields();
                        }
                    });
                }
            } catch (Exception e) {
                app.logError(taskName, e, null);
            }
        }
    };

    /**
     * Needs app, helper, journeyResult and its listener group id set by the constructor; it loads
     * data first, then builds the dialog and views, queues the place list build, renders ETA and
     * SMS fields, and finally picks the starting mode from journeyId.
     */
    public final void showDialog() {
        String taskName =  ("Dialog_Journey").concat(".showDialog: ");

        context = AppContextHolder.appContext;
        resources = context.getResources();

        saveLabel = resources.getString(R.string.btn_save);
        clearLabel = resources.getString(R.string.btn_clear);
        closeLabel = resources.getString(R.string.btn_close);

        LocalDatabase.GroupRegisterTable groupRegisterTable = app.localDatabase.groupRegister;
        if(groupRegisterTable == null) {
            helper.log(taskName.concat("LTA.LD.L2GroupRegister == null"));
        }
        LocalDatabase.GroupRegisterLocalTable groupRegisterLocal = app.localDatabase.groupRegisterLocal;
        if(groupRegisterLocal == null) {
            helper.log(taskName.concat("LTA.LD.L2GroupRegisterLocal == null"));
        }

        // Both register tables are queried with the same filter on the listener's group id, sorted
        // ascending and limited to one row.
        String selectGroupRegister_Where = String.format("RegGroupID = %d", journeyResult.listener.groupId.longValue());
        String selectGroupRegister_OrderBy = "RegGroupID ASC";
        String selectGroupRegister_Limit = "1";

        // Query db for Current Group
        Cursor cursor = groupRegisterTable.query(selectGroupRegister_Where, selectGroupRegister_OrderBy, selectGroupRegister_Limit);
        // The cursor is positioned on its first row before rowFromCursor reads it; with no rows
        // the existing listener object on journeyResult is kept.
        cursor.moveToFirst();
        int ncols = cursor.getColumnCount();
        int nrows = cursor.getCount();
        helper.log(String.format("%s Select GroupRegister: Where(%s): ncols=%d, nrows=%d", taskName, selectGroupRegister_Where, ncols, nrows));
        if(nrows <= 0){
            helper.log(taskName.concat("Select GroupRegister: row not found"));
        } else {
            journeyResult.listener = groupRegisterTable.rowFromCursor(cursor);
        }
        cursor.close();

        cursor = groupRegisterLocal.query(selectGroupRegister_Where, selectGroupRegister_OrderBy, selectGroupRegister_Limit);
        cursor.moveToFirst();
        ncols = cursor.getColumnCount();
        nrows = cursor.getCount();
        helper.log(String.format("%s Select GroupRegisterLocal: Where(%s): ncols=%d, nrows=%d", taskName, selectGroupRegister_Where, ncols, nrows));
        if(nrows <= 0){
            helper.log(taskName.concat("Select GroupRegisterLocal: row not found"));
            // A missing local row is inserted from the group id and the register row id and then
            // read back, so later lines can copy journey fields from localGroup.
            groupRegisterLocal.insertLocalRow(journeyResult.listener.groupId,journeyResult.listener.rowId);
            cursor.close();
            cursor = groupRegisterLocal.query(selectGroupRegister_Where, selectGroupRegister_OrderBy, selectGroupRegister_Limit);
            cursor.moveToFirst();
            ncols = cursor.getColumnCount();
            nrows = cursor.getCount();
            helper.log(String.format("%s Select GroupRegisterLocal: Where(%s): ncols=%d, nrows=%d", taskName, selectGroupRegister_Where, ncols, nrows));
            // If the row is still missing after the insert, localGroup keeps whatever
            // journeyResult already held, and the field copies below read from that.
            if(nrows <= 0){
                helper.log(taskName.concat("Select GroupRegisterLocal: row not found"));
            } else {
                journeyResult.localGroup = groupRegisterLocal.rowFromCursor(cursor);
            }
        } else {
            journeyResult.localGroup = groupRegisterLocal.rowFromCursor(cursor);
        }

        cursor.close();
        // Copies the stored journey state into this dialog's fields; the numeric flags become
        // booleans with != 0.
        journeyId = journeyResult.localGroup.journeyId;
        placeName = journeyResult.localGroup.placeName;
        placeAddress = journeyResult.localGroup.placeAddress;
        placeCode = journeyResult.localGroup.placeCode;
        placeExtra = journeyResult.localGroup.placeExtra;

        nextPlaceText = journeyResult.localGroup.nextPlaceText;
        gotoEtaMs = journeyResult.localGroup.gotoEtaMs;
        sendLateAlerts = journeyResult.localGroup.sendLateAlerts != 0;
        // The templates are fixed text; the $ letters are expanded by formatSms, for example $G
        // group label, $m member name, $P place address and $E ETA.
        lateAlertTemplate = "$G : $m : late arriving $P";
        lateAlertText = journeyResult.localGroup.lateAlertText;
        lateDelayMinutes = journeyResult.localGroup.lateDelayMinutes;
        smsEnabled = journeyResult.localGroup.smsEnabled != 0;
        smsRecipientName = journeyResult.localGroup.smsRecipientName;
        smsRecipientPhone = journeyResult.localGroup.smsRecipientPhone;
        startSmsEnabled = journeyResult.localGroup.startSmsEnabled != 0;
        startSmsTemplate = "$G : $m : $F until $E";
        nearPlaceSmsTemplate = "$G : $m : will arrive $P at $E";
        startSmsText = journeyResult.localGroup.startSmsText;
        nearPlaceSmsEnabled = journeyResult.localGroup.nearPlaceSmsEnabled != 0;
        nearPlaceSmsTemplateText = "$G : vehicle $M : Less than $D from $P";
        nearPlaceSmsText = journeyResult.localGroup.nearPlaceSmsText;
        nearDistanceM = journeyResult.localGroup.nearDistanceM;
        endSmsEnabled = journeyResult.localGroup.endSmsEnabled != 0;
        finishTemplate = "$G : $m : $F finished at $A";
        arrivedTemplate =  "$G : $m : arrived $P at $A";
        endSmsText = journeyResult.localGroup.endSmsText;

        int dialogLayout = R.layout.dialog_journey;
        // The dialog is owned by the main activity and uses the dialog_journey layout as its
        // content.
        dialogView = new StyledAlertDialog(app.mainActivity, dialogLayout);
        View dialogBody = dialogView.contentView;
        AlertDialog.Builder dialogBuilder = dialogView.builder;
        dialogBuilder.setTitle("Journey");
        dialogBuilder.setView(dialogBody);

        // Handle actions and Events for this Dialog
        dialogBuilder.setPositiveButton(saveLabel, null);           // Null --> overridden below
        dialogBuilder.setNegativeButton(clearLabel, null);
        dialogBuilder.setNeutralButton(closeLabel, new JourneyCloseListener(this));
        dialogView.dialog = dialogBuilder.create();
        // The click listeners for Save and Clear are attached to dialogView's buttons only after
        // this show.
        dialogView.show();

        // journeyRoot and journeyLayout refer to the same layout; journeyRoot is the view that the
        // place list tasks and the contact runnable post to.
        journeyRoot = journeyLayout = (LinearLayout) dialogBody.findViewById(R.id.llJourney);
        ColourApplier.applyColour(journeyKey, dialogView);

        dialogView.positiveButton.setOnClickListener(new JourneySaveClickListener(this));

        dialogView.negativeButton.setOnClickListener(new ClearClickListener(this));

        txtJourney = (TextView) dialogBody.findViewById(R.id.txtJourney);

        txtError = (TextView) dialogBody.findViewById(R.id.txtError);
        txtError.setVisibility(View.GONE);
        txtPrompt = (TextView) dialogBody.findViewById(R.id.txtPrompt);
        txtPrompt.setVisibility(View.GONE);
        progressBar = (ProgressBar) dialogBody.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // The hidden edit and the visible one both start from the stored next-place text and share
        // focusListener, so leaving either reapplies the field changes.
        hiddenNextPlaceEdit = (EditText) dialogBody.findViewById(R.id.editFreeTextNextPlaceZZ);
        hiddenNextPlaceEdit.setVisibility(View.GONE);
        hiddenNextPlaceEdit.setText(journeyResult.localGroup.nextPlaceText);
        hiddenNextPlaceEdit.setOnFocusChangeListener(focusListener);

        nextPlaceEdit = (EditText) dialogBody.findViewById(R.id.editFreeTextNextPlace);
        nextPlaceEdit.setText(journeyResult.localGroup.nextPlaceText);
        nextPlaceEdit.setOnFocusChangeListener(focusListener);

        // Only the mode selector starts visible; renderJourneyFields later opens the ETA panel for
        // the free-text and Goto Place modes.
        llJourneySelect = (LinearLayout) dialogBody.findViewById(R.id.llJourneySelect);
        llJourneySelect.setVisibility(View.VISIBLE);
        llJourneyList = (LinearLayout) dialogBody.findViewById(R.id.llJourneyList);
        llJourneyList.setVisibility(View.GONE);
        llConfigSms = (LinearLayout) dialogBody.findViewById(R.id.llConfigSMS);
        llConfigSms.setVisibility(View.GONE);
        llEnterEta = (LinearLayout) dialogBody.findViewById(R.id.llEnterETA);
        llEnterEta.setVisibility(View.GONE);
        llDatetimeAdjust = (LinearLayout) dialogBody.findViewById(R.id.llDatetimeAdjust);
        llDatetimeAdjust.setVisibility(View.GONE);

        // Each mode radio gets its own listener object built with this dialog; rbPlace gets none
        // here.
        rbNone = (RadioButton) dialogBody.findViewById(R.id.rbNone);
        rbNone.setOnClickListener(new RadioClickListener(this));

        rbFreeText = (RadioButton) dialogBody.findViewById(R.id.rbFreeText);
        rbFreeText.setOnClickListener(new PlaceRadioClickListener(this));

        rbGotoPlace = (RadioButton) dialogBody.findViewById(R.id.rbGotoPlace);
        rbGotoPlace.setOnClickListener(new RadioSelectListener(this));

        rbPlace = (RadioButton) dialogBody.findViewById(R.id.rbPlace);

        String taskName2 =  String.format("%s.PopulateMyGroupPlaces_FromLocal: ", "Dialog_Journey");

        try {
            helper.log(taskName2.concat("Start"));
            if (journeyRoot == null) {
                helper.log(taskName2.concat("vroot == null"));
            } else {
                // Build query for group_places
                String select_Where = String.format("RegGroupID=%d AND NOT PlaceDisabled", journeyResult.groupId.intValue());
                String select_OrderBy = "PlaceLabel ASC";
                String select_Limit = null;

                // Query db for group_places
                Cursor rsGroupPlaces = app.localDatabase.groupPlaces.query(select_Where, select_OrderBy, select_Limit);
                LocalDatabase.GroupPlacesTable groupPlacesTable = app.localDatabase.groupPlaces;
                if (groupPlacesTable != null) {
                    rsGroupPlaces.moveToFirst();
                    int ncols11 = rsGroupPlaces.getColumnCount();
                    int nrows11 = rsGroupPlaces.getCount();
                    helper.log(String.format("%s rsGroupPlaces: ncols=%d, nrows=%d", taskName2, ncols11, nrows11));

                    // With no places a ClearViewsTask is posted; otherwise the open cursor is
                    // handed to a JourneyListPopulator posted to journeyRoot, which therefore runs
                    // after the rest of showDialog.
                    if(nrows11 <= 0){
                        ClearViewsTask clearTask = new ClearViewsTask(this);
                        journeyRoot.post(clearTask);
                    } else {
                        // Move to first place
                        if (rsGroupPlaces.moveToFirst()) {
                            JourneyListPopulator task = new JourneyListPopulator(this, nrows11, rsGroupPlaces, groupPlacesTable, taskName2);
                            journeyRoot.post(task);
                        }

                    }
                } else {
                    helper.log(taskName2.concat("LTA.LD.GroupPlaces == null"));
                }
            }
        } catch (Exception e) {
            app.logError(taskName2, e, null);
        }

        // Tapping either ETA text opens the ETA editing through EtaEditClickListener, which gets
        // the showDialog tag for its log lines.
        etaCheck = (CheckBox) dialogBody.findViewById(R.id.cbEnableETA);
        etaCheck.setOnClickListener(new ForwardClickListener(this));

        adjustEtaText = (TextView) dialogBody.findViewById(R.id.txtAdjETA);
        adjustEtaText.setOnClickListener(new EtaEditClickListener(this, taskName));

        editEtaText = (TextView) dialogBody.findViewById(R.id.txtEditETA);
        editEtaText.setOnClickListener(new EtaEditClickListener(this, taskName));

        etaText = (TextView) dialogBody.findViewById(R.id.txtETA);

        lateAlertLayout = (LinearLayout) dialogBody.findViewById(R.id.llLateArriveAlert);
        lateAlertLayout.setVisibility(View.GONE);

        lateAlertCheck = (CheckBox) dialogBody.findViewById(R.id.cbSendLateArriveAlert);
        lateAlertCheck.setOnClickListener(new ToggleFlagClickListener3(this));

        lateAlertDetailLayout = (LinearLayout) dialogBody.findViewById(R.id.llLateArriveAlertdetail);
        // The late-alert detail follows the checkbox state as set in the layout; renderEta sets it
        // again from sendLateAlerts.
        lateAlertDetailLayout.setVisibility(lateAlertCheck.isChecked() ? View.VISIBLE : View.GONE);
        lateAlertEdit = (EditText) dialogBody.findViewById(R.id.editLateArriveAlert);

        rbLate1 = (RadioButton) dialogBody.findViewById(R.id.rbLate1);
        rbLate2 = (RadioButton) dialogBody.findViewById(R.id.rbLate2);
        rbLate3 = (RadioButton) dialogBody.findViewById(R.id.rbLate3);

        rbLate4 = (RadioButton) dialogBody.findViewById(R.id.rbLate4);

        // Tags are minutes matching the possible lateDelayMinutes values; renderEta reads them
        // back as Integer.
        rbLate1.setTag(30);
        rbLate2.setTag(60);
        rbLate3.setTag(120);
        rbLate4.setTag(300);

        rbLate1.setOnClickListener(new SelectedIndexClickListener(this));

        rbLate2.setOnClickListener(new TagSelectClickListener2(this));

        rbLate3.setOnClickListener(new TagClickListener(this));

        rbLate4.setOnClickListener(new SelectionClickListener(this));

        // A null ETA only logs here; renderEta then shows an empty ETA and unchecks etaCheck.
        Long groupETA =  gotoEtaMs;
        if(groupETA == null){
            helper.log(taskName.concat("SelectGotoETA_ms == null"));
        }

        // Called after the rbLate tags are set, because renderEta casts those tags to Integer.
        renderEta(groupETA);

        btnMinusMinute = (Button) dialogBody.findViewById(R.id.btnMinusMinute);
        btnPlusMinute = (Button) dialogBody.findViewById(R.id.btnPlusMinute);
        btnMinusHour = (Button) dialogBody.findViewById(R.id.btnMinusHour);
        btnPlusHour = (Button) dialogBody.findViewById(R.id.btnPlusHour);
        btnMinusDate = (Button) dialogBody.findViewById(R.id.btnMinusDate);
        btnPlusDate = (Button) dialogBody.findViewById(R.id.btnPlusDate);
        btnMinusMonth = (Button) dialogBody.findViewById(R.id.btnMinusMonth);
        btnPlusMonth = (Button) dialogBody.findViewById(R.id.btnPlusMonth);
        btnMinusYear = (Button) dialogBody.findViewById(R.id.btnMinusYear);
        btnPlusYear = (Button) dialogBody.findViewById(R.id.btnPlusYear);

        btnClearDatetime = (Button) dialogBody.findViewById(R.id.btnClearDatetime);

        monthRow = (TableRow) dialogBody.findViewById(R.id.trMonth);
        monthRow.setVisibility(View.GONE);
        yearRow = (TableRow) dialogBody.findViewById(R.id.trYear);
        yearRow.setVisibility(View.GONE);

        // Offsets in milliseconds: 300000 is five minutes, 3600000 one hour, 86400000 one day,
        // 2592000000 thirty days and 31536000000 three hundred and sixty-five days, each as a
        // minus and plus pair.
        ColourApplier.bindAdjustButton(helper, -300000L, btnMinusMinute);
        ColourApplier.bindAdjustButton(helper,  300000L, btnPlusMinute);
        ColourApplier.bindAdjustButton(helper,  -3600000L, btnMinusHour);
        ColourApplier.bindAdjustButton(helper, 3600000L, btnPlusHour);
        ColourApplier.bindAdjustButton(helper, -86400000L, btnMinusDate);
        ColourApplier.bindAdjustButton(helper, 86400000L, btnPlusDate);
        ColourApplier.bindAdjustButton(helper, -2592000000L, btnMinusMonth);
        ColourApplier.bindAdjustButton(helper, 2592000000L, btnPlusMonth);
        ColourApplier.bindAdjustButton(helper, -31536000000L, btnMinusYear);
        ColourApplier.bindAdjustButton(helper, 31536000000L, btnPlusYear);
        // A null tag makes dateAdjustClickListener treat this button as "clear the ETA".
        btnClearDatetime.setTag(null);

        // All eleven adjust buttons share one listener, which tells them apart only by their tags.
        btnMinusMinute.setOnClickListener(dateAdjustClickListener);
        btnPlusMinute.setOnClickListener(dateAdjustClickListener);
        btnMinusHour.setOnClickListener(dateAdjustClickListener);
        btnPlusHour.setOnClickListener(dateAdjustClickListener);
        btnMinusDate.setOnClickListener(dateAdjustClickListener);
        btnPlusDate.setOnClickListener(dateAdjustClickListener);
        btnMinusMonth.setOnClickListener(dateAdjustClickListener);
        btnPlusMonth.setOnClickListener(dateAdjustClickListener);
        btnMinusYear.setOnClickListener(dateAdjustClickListener);
        btnPlusYear.setOnClickListener(dateAdjustClickListener);
        btnClearDatetime.setOnClickListener(dateAdjustClickListener);

        // The checkbox starts unchecked; renderSmsFields sets it from smsEnabled at the end of
        // showDialog.
        smsCheck = (CheckBox) dialogBody.findViewById(R.id.cbEnableSMS);
        smsCheck.setChecked(false);            // default - not sent
        smsCheck.setOnClickListener(new PanelToggleListener(this));

        smsLayout = (LinearLayout) dialogBody.findViewById(R.id.llEnabledSMS);

        smsNameText = (TextView) dialogBody.findViewById(R.id.txtNameForSMS);
        smsPhoneEdit = (EditText) dialogBody.findViewById(R.id.editPhoneNumberForSMS);
        // The field is the recipient: a typed number, or the one renderSmsFields writes ("" for none).
        smsPhoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) { smsRecipientPhone = s.toString(); }
        });
        searchPhoneText = (TextView) dialogBody.findViewById(R.id.txtSearchPhone);
        searchPhoneText.setOnClickListener(new LayoutToggleListener(this));

        searchLayout = (LinearLayout) dialogBody.findViewById(R.id.llSearch);
        toPlaceText = (TextView) dialogBody.findViewById(R.id.txtToPlace);
        // The two place texts and the contacts text each open their own flow through separate
        // listener objects built with this dialog.
        toPlaceText.setOnClickListener(new ExecuteTaskListener(this));

        fromPlaceText = (TextView) dialogBody.findViewById(R.id.txtFromPlace);
        fromPlaceText.setOnClickListener(new ResetSelectionListener(this));

        fromContactsText = (TextView) dialogBody.findViewById(R.id.txtFromContacts);
        fromContactsText.setOnClickListener(new StartClickListener(this, taskName));

        startSmsCheck =  (CheckBox) dialogBody.findViewById(R.id.cbSendStartSMS);
        startSmsCheck.setOnClickListener(new ToggleFlagClickListener(this));

        startSmsEdit = (EditText) dialogBody.findViewById(R.id.editStartSMS);

        nearPlaceSmsLayout = (LinearLayout) dialogBody.findViewById(R.id.llNearPlaceSMS);

        nearPlaceSmsCheck =  (CheckBox) dialogBody.findViewById(R.id.cbSendNearPlaceSMS);
        nearPlaceSmsCheck.setOnClickListener(new FlagToggleListener(this));

        nearPlaceSmsDetailLayout = (LinearLayout) dialogBody.findViewById(R.id.llNearPlaceSMSdetail);
        // As with late alerts, the initial detail visibility follows the layout's checkbox state
        // until renderSmsFields sets it from nearPlaceSmsEnabled.
        nearPlaceSmsDetailLayout.setVisibility(nearPlaceSmsCheck.isChecked()? View.VISIBLE : View.GONE);

        nearPlaceSmsEdit = (EditText) dialogBody.findViewById(R.id.editNearPlaceSMS);

        rbNear500 = (RadioButton) dialogBody.findViewById(R.id.rb1);
        rbNear1000 = (RadioButton) dialogBody.findViewById(R.id.rb2);
        rbNear2000 = (RadioButton) dialogBody.findViewById(R.id.rb3);

        rbNear5000 = (RadioButton) dialogBody.findViewById(R.id.rb4);

        // Tags are metres read back as Integer by renderSmsFields, so they must be set before its
        // first call below.
        rbNear500.setTag(500);
        rbNear1000.setTag(1000);
        rbNear2000.setTag(2000);
        rbNear5000.setTag(5000);

        rbNear500.setOnClickListener(new TagSelectClickListener(this));

        rbNear1000.setOnClickListener(new IndexClickListener(this));

        rbNear2000.setOnClickListener(new PlaceSelectClickListener(this));

        rbNear5000.setOnClickListener(new PlaceTagClickListener(this));

        endSmsCheck =  (CheckBox) dialogBody.findViewById(R.id.cbSendEndSMS);
        endSmsCheck.setOnClickListener(new ToggleFlagClickListener2(this));

        endSmsEdit = (EditText) dialogBody.findViewById(R.id.editEndSMS);

        // Shown a second time after every view has been found and wired.
        dialogView.show();

        helper.log(String.format("%s JourneyID=%d", taskName, journeyId));
        // The starting mode follows journeyId: 0 clears SMS and clicks "none", 1 clicks free text,
        // and a negative value selects no mode at all.
        if (journeyId == 0) {
            smsEnabled = false;
            selectedRadio = rbNone;
            selectedPlaceRadio = null;
            selectedRadio.performClick();
        }  else if (journeyId == 1) {
            selectedRadio =  rbFreeText;
            selectedPlaceRadio = null;
            selectedRadio.performClick();
        }  else if (journeyId > 1) {
            // the place radio is selected once the place list has been built
            selectedRadio =  rbGotoPlace;
        }
        // Runs last so the SMS panel reflects whichever mode the performClick above selected.
        renderSmsFields();
    }

    /**
     * Leaving either next-place edit copies its text into nextPlaceText and re-renders the whole
     * dialog through applyFieldChanges.
     */
    public View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            String taskName = String.format("%s.%s.onFocusChange: ", "Dialog_Journey", context.getResources().getResourceEntryName(view.getId()));

            if(!hasFocus) {
                helper.log(taskName.concat("Lost focus"));
                applyFieldChanges();
            }
        }
    };

    // Replaces the $-placeholders of an SMS template with the journey's values
    public final String formatSms(String format) {
        // Returns an empty string if any step throws, for instance when the template ends in a
        // lone $ and reading the next character fails.
        String ret = "";
        String taskName =  String.format("%s.FormatSMS: ", "Dialog_Journey");

        try {
            StringBuilder sb = new StringBuilder("");
            char ch = 'N';
            int len = format.length();
            helper.log(String.format("%s:format = %s, len = %d", taskName, format, len));
            for (int i = 0; i < len; i++) {
                ch = format.charAt(i);
                // "$$" falls through and appends a single '$'; any other letter is looked up in
                // the switch. Example: "$G : $m : $F until $E" with label "Team", member "Van" and
                // text "home" becomes "Team : Van : home until <ETA>".
                if (ch == '$') {
                    ch = format.charAt(++i);
                    if (ch != '$') {
                        String part;
                        switch (ch) {
                            case 'A':  // current time
                                part = helper.formatRecentShort(helper.nowUtcMillis(), "");
                                break;
                            case 'p':  // place name
                                part = placeName;
                                break;
                            case 'P':  // place address
                                part = placeAddress;
                                break;
                            case 'D':  //distance from place
                                // Whole kilometres for 1000 m and above, with integer division so
                                // 2500 gives "2km"; below that one decimal, so 500 gives "0.5km".
                                part = (nearDistanceM >= 1000)
                                        ? String.format("%dkm", nearDistanceM / 1000)
                                        : String.format("%.1fkm", nearDistanceM / 1000f);
                                break;
                            case 'g':  // group name
                                part = journeyResult.groupName;
                                break;
                            case 'G':  // group label
                                part = journeyResult.description;
                                break;
                            case 'm':  // member name
                                // Member name and label come from the group settings' device info
                                // and are empty when the group has no settings.
                                part = (journeyResult.settings == null) ? "" : journeyResult.settings.groupController.deviceInfo.deviceName;
                                break;
                            case 'M':  // member label
                                part = (journeyResult.settings == null) ? "" : journeyResult.settings.groupController.deviceInfo.deviceLabel;
                                break;
                            case 'F':
                                part = nextPlaceText;
                                break;
                            case 'E':
                                // Uses "unknown time" as the second argument, where $A passes an
                                // empty string.
                                part = helper.formatRecentShort(gotoEtaMs, "unknown time");
                                break;
                            // Unknown letters are copied back as "$" plus the letter, and continue
                            // skips the shared append below.
                            default:   // not valid - kept as written
                                sb.append('$');
                                sb.append(ch);
                                continue;
                        }
                        sb.append(part);
                        continue;
                    }
                }
                sb.append(ch);
            }
            ret = sb.toString();
            helper.log(String.format("%s:ret = %s", taskName, ret));
        } catch (Exception e) {
            app.logError(taskName, e,null);
        }
        return ret;
    }

    /**
     * ETA in UTC epoch milliseconds, or null for none; renderEta keeps it equal to etaText's tag.
     */
    public Long gotoEtaMs;
    public String etaDetailText;

    /**
     * Adjusts the ETA held in etaText's tag by the clicked button's tag. Example: ETA two minutes
     * from now and the minus-five-minutes button gives a time in the past, so the change is undone
     * and the ETA stays.
     */
    public View.OnClickListener dateAdjustClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String taskName =  "Dialog_Journey".concat("btnDateAdjust_OnClickListener.txtEditETA.onClick: ");
            Long etaUTCms = (Long) etaText.getTag ();
            Long adjms = (Long) view.getTag ();
            if (adjms == null) {
                helper.log (taskName.concat("msadj == null") );
            } else {
                helper.log (String.format("%s msadj == %d",  taskName, adjms));
            }
            // When either value is null the ETA becomes null: the clear button removes it, and
            // with no ETA set every button leaves it unset.
            if (adjms != null && etaUTCms != null) {
                etaUTCms += adjms;
                // an adjustment into the past is undone
                if (etaUTCms < helper.nowUtcMillis()) {
                    etaUTCms -= adjms;
                }
            } else {
                etaUTCms = null;
            }
            if (etaText.getTag () == null) {
                helper.log (taskName.concat("txtETA.getTag() == null") );
            }
            // Re-renders the ETA first, so gotoEtaMs is updated before the SMS texts using $E are
            // rebuilt.
            renderEta (etaUTCms);
            renderSmsFields ();
            // Only the clear button closes the adjust panel; the offset buttons keep it open for
            // further taps.
            if(adjms == null){
                llDatetimeAdjust.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Takes the free-text entry into nextPlaceText and redraws everything; errors are logged and
     * leave the previous view state.
     */
    public final void applyFieldChanges() {
        String taskName =  String.format("%s.ApplyFieldChanges: ", "Dialog_Journey");
        try {

            nextPlaceText = nextPlaceEdit.getText().toString();

            renderJourneyFields();

        } catch(Exception e) {
            app.logError(taskName, e, null);
        }
    }

    /**
     * Free text needs a non-empty entry and Goto Place needs a chosen place; failures are joined
     * through ColourApplier.appendMessage. On rejection the error is shown, the list and adjust
     * panels close and SMS is switched off before returning false.
     */
    public final boolean validateInput(){
        boolean accept = true;
        String message =  "";
        if(rbFreeText.isChecked()){
            if(ColourApplier.textLength(nextPlaceEdit) == 0)
            {
                accept = false;
                message = "Please enter goto text\n";
            }
        }
        if(rbGotoPlace.isChecked()){
            if(selectedPlaceRadio == null)
            {
                accept = false;
                message = ColourApplier.appendMessage(message, "Please select a place\n");
            }
        }
        if(!accept){
            txtError.setText(message);
            txtError.setVisibility(View.VISIBLE);
            llJourneyList.setVisibility(View.GONE);
            llDatetimeAdjust.setVisibility(View.GONE);
            smsEnabled = false;
            renderSmsFields();
        }
        return accept;
    }

    /**
     * Redraws from fields: unchecks the radios that are direct children of llJourneyList,
     * re-checks the current mode and place, copies the place row into the place fields, sets panel
     * visibility by mode, then calls renderEta and renderSmsFields.
     */
    public final void renderJourneyFields() {
        String taskName =  String.format("%s.renderJourneyFields: ", "Dialog_Journey");
        int nchild = llJourneyList.getChildCount();
        View childView = null;
        RadioButton childRB = null;
        // reset all RBs to not selected
        for (int i = 0; i <= nchild -1; i++) {
            childView = llJourneyList.getChildAt(i);
            if(childView instanceof RadioButton){
                childRB = (RadioButton) childView;
                childRB.setChecked(false);
            }
        }

        if(selectedRadio != null) {
            selectedRadio.setChecked(true);
        } else {
            helper.log(taskName.concat("Selected_rb == null"));
        }
        // The place radio's tag must be a PlaceRow; its placeId becomes journeyId, so a saved Goto
        // Place journey carries the place id instead of 0 or 1.
        if(selectedPlaceRadio != null) {
            selectedPlaceRadio.setChecked(true);
            helper.log(taskName.concat("SelectedPlace_rb != null"));
            rbGotoPlace.setText(String.format("Goto %s", selectedPlaceRadio.getText().toString()));
            LocalDatabase.GroupPlacesTable.PlaceRow place = (LocalDatabase.GroupPlacesTable.PlaceRow) selectedPlaceRadio.getTag();
            journeyId = place.placeId;
            placeName = place.name;
            placeAddress  = place.address;
            placeCode = place.code;
            placeExtra = place.extra;
        } else {
            helper.log(taskName.concat("SelectedPlace_rb == null"));
            rbGotoPlace.setText("Goto Place (select)");
        }
        llJourneyList.invalidate();

        hiddenNextPlaceEdit.setText(nextPlaceText);
        hiddenNextPlaceEdit.setEnabled(true);

        nextPlaceEdit.setText(nextPlaceText);
        // The text entry is visible only in free-text mode, while its text is refreshed in every
        // mode.
        nextPlaceEdit.setVisibility(rbFreeText.isChecked() ? View.VISIBLE : View.GONE);
        nextPlaceEdit.setEnabled(true);

        // The mode checks are separate ifs, so with no mode checked the ETA panel keeps its
        // previous visibility.
        if(rbNone.isChecked()) {
            llEnterEta.setVisibility(View.GONE);
            llDatetimeAdjust.setVisibility(View.GONE);
        }
        txtJourney.setText("Journey");
        dialogView.setTitle("Journey");
        if(rbFreeText.isChecked()) {
            llEnterEta.setVisibility(View.VISIBLE);
            llDatetimeAdjust.setVisibility(View.GONE);
        }
        if(rbGotoPlace.isChecked()) {
            llEnterEta.setVisibility(View.VISIBLE);
            llDatetimeAdjust.setVisibility(View.GONE);
        }
        if(resultText.length() > 0){
            helper.log(String.format("%s ReturnCode=%d, ResultText=%s", taskName, returnCode, resultText));

            txtError.setText(resultText);
        }

        // Save and Clear are enabled again on every render.
        dialogView.positiveButton.setEnabled(true);
        dialogView.negativeButton.setEnabled(true);

        Long groupETA = null;

        // The ETA comes from etaText's tag, the value renderEta stored last, so a redraw keeps the
        // current ETA.
        groupETA = (Long) etaText.getTag();
        if(groupETA == null){
            helper.log(taskName.concat("txtETA.getTag() == null"));
        }

        renderEta(groupETA);

        renderSmsFields ();
    }

    /**
     * Shows the SMS panel only while app.isBlocked in free-text or Goto Place mode, rebuilds the
     * start, near and end texts from the templates for that mode, and then writes every SMS field
     * and checkbox from the fields, replacing any text typed into the edits.
     */
    public final void renderSmsFields() {
        String taskName =  String.format("%s.renderSelectGotoSmsFields: ", "Dialog_Journey");

        if( rbNone.isChecked()) {
            llConfigSms.setVisibility(View.GONE);
        }
        if( rbFreeText.isChecked()) {
            if(app.isBlocked) {
                llConfigSms.setVisibility(View.VISIBLE);
                smsLayout.setVisibility(smsEnabled ? View.VISIBLE : View.GONE);
                nearPlaceSmsLayout.setVisibility(View.GONE);
                toPlaceText.setVisibility(View.GONE);
                fromPlaceText.setVisibility(View.GONE);
                // Free text uses the "until" start template and the "finished" end template and
                // has no near-place message; Goto Place below uses the "will arrive" and "arrived"
                // templates.
                startSmsText = formatSms(startSmsTemplate);
                nearPlaceSmsText = "";
                endSmsText = formatSms(finishTemplate);
            } else {
                llConfigSms.setVisibility(View.GONE);
            }
        }
        if( rbGotoPlace.isChecked()) {
            if(app.isBlocked) {
                llConfigSms.setVisibility(View.VISIBLE);
                smsLayout.setVisibility(smsEnabled ? View.VISIBLE : View.GONE);
                nearPlaceSmsLayout.setVisibility(View.VISIBLE);
                toPlaceText.setVisibility(View.VISIBLE);
                fromPlaceText.setVisibility(View.VISIBLE);
                startSmsText = formatSms(nearPlaceSmsTemplate);
                nearPlaceSmsText = formatSms(nearPlaceSmsTemplateText);
                endSmsText = formatSms(arrivedTemplate);
            } else {
                llConfigSms.setVisibility(View.GONE);
            }
        }
        // This part runs in every mode, so smsEnabled, the recipient and the distance radios are
        // written even while the panel is hidden.
        smsCheck.setChecked(smsEnabled);
        smsLayout.setVisibility(smsEnabled ? View.VISIBLE : View.GONE);
        String nameText = String.format("Send SMS to %s", smsRecipientName);
        smsNameText.setText(nameText);
        smsPhoneEdit.setText(smsRecipientPhone);
        // The phone number can be typed only while the search layout is visible.
        smsPhoneEdit.setEnabled(searchLayout.getVisibility() == View.VISIBLE);
        // Compares the long distance with each radio's Integer tag; only a matching radio is
        // checked, the others are left unchanged.
        if (nearDistanceM == ((Integer) rbNear500.getTag()).intValue()) {
            rbNear500.setChecked(true);
        }
        if (nearDistanceM == ((Integer) rbNear1000.getTag()).intValue()) {
            rbNear1000.setChecked(true);
        }
        if (nearDistanceM == ((Integer) rbNear2000.getTag()).intValue()) {
            rbNear2000.setChecked(true);
        }
        if (nearDistanceM == ((Integer) rbNear5000.getTag()).intValue()) {
            rbNear5000.setChecked(true);
        }
        startSmsCheck.setChecked(startSmsEnabled);
        startSmsEdit.setText(startSmsText);
        startSmsEdit.setVisibility(startSmsEnabled ? View.VISIBLE : View.GONE);
        nearPlaceSmsCheck.setChecked(nearPlaceSmsEnabled);
        nearPlaceSmsEdit.setText(nearPlaceSmsText);
        nearPlaceSmsEdit.setVisibility(nearPlaceSmsEnabled ? View.VISIBLE : View.GONE);
        nearPlaceSmsDetailLayout.setVisibility(nearPlaceSmsCheck.isChecked() ? View.VISIBLE : View.GONE);
        endSmsCheck.setChecked(endSmsEnabled);
        endSmsEdit.setText(endSmsText);
        endSmsEdit.setVisibility(endSmsEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Formats the ETA as two lines: a future ETA shows its time and "+ interval", a past one "DUE
     * time" and "LATE interval". A gap over 604800000 ms uses weekday, day and month; a gap of
     * 172800000 ms (two days) uses weekday and time.
     */
    public final void renderEta(Long incomingGotoEtaMs) {
        String taskName = String.format("%s.renderETA: ", "Dialog_Journey");

        StringBuilder sb = new StringBuilder("");

        if (incomingGotoEtaMs == null) {
            helper.log(taskName.concat("GotoETA_ms == null"));
        }
        if (incomingGotoEtaMs != null) {
            long nowUTCms = helper.nowUtcMillis();
            if (incomingGotoEtaMs > nowUTCms) {
                helper.log(taskName.concat("GotoETA_ms > nowUTCms"));
                long ms = incomingGotoEtaMs - nowUTCms;
                if (ms > 604800000L) {    // more than one week ahead
                    sb.append(String.format("%s", helper.formatMillis(incomingGotoEtaMs, "EEE dd MMM")));
                } else {
                    sb.append(String.format("%s", helper.formatMillis(incomingGotoEtaMs, "EEE HH:mm")));
                }
                sb.append("\n");
                sb.append(String.format("+ %s", helper.formatInterval(nowUTCms, incomingGotoEtaMs)));

                etaCheck.setChecked(true);
            } else { // it is in the past
                helper.log(taskName.concat("GotoETA_ms <= nowUTCms"));
                long ms = nowUTCms - incomingGotoEtaMs;

                if (ms > 604800000L) {    // more than one week late
                    sb.append(String.format("DUE %s", helper.formatMillis(incomingGotoEtaMs, "EEE dd MMM")));
                } else {
                    sb.append(String.format("DUE %s", helper.formatMillis(incomingGotoEtaMs, "EEE HH:mm")));
                }
                sb.append("\n");
                sb.append(String.format("LATE %s", helper.formatInterval(incomingGotoEtaMs, nowUTCms)));

                etaCheck.setChecked(true);
            }
        } else {
            etaCheck.setChecked(false);
        }
        helper.log(taskName.concat("sb.toString() = ").concat(sb.toString()));
        // etaText's tag is where the ETA lives between renders; gotoEtaMs is read back from it so
        // the two always agree.
        etaText.setTag(incomingGotoEtaMs);                          // UTC epoch time in milliseconds
        etaText.setText(sb.toString());
        gotoEtaMs = (Long) etaText.getTag();
        // Late-delay radios are matched against the Integer tags the same way as the distance
        // radios, so these tags must be set before any call.
        if (lateDelayMinutes == ((Integer) rbLate1.getTag()).intValue()) {
            rbLate1.setChecked(true);
        }
        if (lateDelayMinutes == ((Integer) rbLate2.getTag()).intValue()) {
            rbLate2.setChecked(true);
        }
        if (lateDelayMinutes == ((Integer) rbLate3.getTag()).intValue()) {
            rbLate3.setChecked(true);
        }
        if (lateDelayMinutes == ((Integer) rbLate4.getTag()).intValue()) {
            rbLate4.setChecked(true);
        }
        lateAlertCheck.setChecked(sendLateAlerts);
        lateAlertEdit.setText(lateAlertText);
        lateAlertEdit.setVisibility(sendLateAlerts ? View.VISIBLE : View.GONE);
        lateAlertDetailLayout.setVisibility(lateAlertCheck.isChecked() ? View.VISIBLE : View.GONE);
        // The late-alert section stays hidden after every render, whatever sendLateAlerts holds.
        lateAlertLayout.setVisibility(View.GONE);

        // The alert text is rebuilt after it was written to lateAlertEdit, so the edit shows the
        // text from the previous render or, on the first render, the stored value.
        lateAlertText = formatSms(lateAlertTemplate);
    }
}
