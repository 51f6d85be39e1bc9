/*
 * Shows a dialog for one located device that builds a text activity report for the last 24 hours
 * from the motion and location log tables, and lets the user post that report to the group page as
 * a story event. The constructor captures the device's member record and group page, then calls
 * showDialog, which builds the layout, wires every control and finally clicks the report label to
 * start a MotionMoreThread with txtDeviceDetailMotionMore as its target. getMotionMoreString
 * classifies each motion row against the four thresholds in app.deviceInfo.thresholds, which the
 * plus, minus, defaults and save buttons edit in place. The message text is kept in
 * editMessageText and in its tag: rememberFields writes the tag and renderEditFields reads it
 * back, so they must run in that order. SaveClick validates the message, re-applies the fields,
 * posts the report when the member IDs match, and then dismisses the dialog.
 */
package app.ui.handlers;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

import app.log.ActionLog;
import app.log.ActionLog.DeviceInfo;
import app.log.ActionLog.DeviceInfo.MotionIntervals;
import app.log.ActionLog.DeviceInfo.MotionThresholds;
import app.log.DateTimeHelper;
import app.log.LogDatabase;

/**
 * State is held per instance: each construction opens a new dialog with its own view references.
 * The only things shared outside the instance are the thresholds object and the app-level fields
 * it reads.
 */
public class ActivityReportDialog {

    /**
     * Prefix for every log and exception name built in this class, joined with a method name, for
     * example "Dialog_ActivityReport.SaveClick: ".
     */
    public static final String STR_ActivityReportDialog = "Dialog_ActivityReport";

    public View contentView;
    public LinearLayout reportLayout;

    public Lev_ThisApplication app;
    public DbOperations dbSync;

    public Context context;
    public Resources resources;
    public DateTimeHelper logger;

    public StyledAlertDialog dialog;

    /**
     * editRc is a clone of myPlaceRc made in the constructor, so renderEditFields can fill in its
     * null timestamps without changing the device's own record. myPlaceRc stays the device's
     * record, and SaveClick compares its tmmId.
     */
    public LocalDatabase.MemberTable.MemberRow editRc, myPlaceRc;

    public GroupPage groupPage;
    public Lev_ThisApplication.LocatedDevice device;

    /**
     * Set only by SaveClick, copied from currentGroupId and currentTmmId just before they are
     * logged.
     */
    public Long editGroupId, editTmmId;
    /**
     * Colour value passed to dialog.applyStyle. It comes from groupPage.groupColour, or from the
     * icon set's default hue when there is no group page.
     */
    public Long pageId;

    /**
     * Same object as app.deviceInfo.thresholds, assigned in showDialog. The plus and minus
     * handlers change it in place, so getMotionMoreString, which reads app.deviceInfo.thresholds,
     * classifies rows with whatever values are on screen at that moment.
     */
    public ActionLog.DeviceInfo.MotionThresholds thresholds;

    public TextView txtError, txtPrompt, txtPostMessage;
    public EditText editMessageText;
    public ToggleButton tbKeyboard, tbMotionReportSettings;
    public TableLayout tlEdit, tlMotionReportSettings;
    public TextView txtDeviceDetailMotionMore, txtMotionReport;
    public TextView txtThresholdRunning, txtThresholdWalking, txtThresholdStanding, txtThresholdSitting;

    public Button btnMotionDefaults, btnMotionDefaultsSave;
    public Button btnMinusRunning, btnPlusRunning, btnMinusWalking, btnPlusWalking;
    public Button btnMinusStanding, btnPlusStanding, btnMinusSitting, btnPlusSitting;

    /**
     * currentGroupId decides whether renderEditFields enables the negative button. Both fields
     * start null and are filled from the member record in the constructor.
     */
    public Long currentGroupId = null;
    public Long currentTmmId = null;
    public String postButtonText = null;
    /**
     * Fallback label, used until showDialog loads the localized string from resources.
     */
    public String closeButtonText = "Close";

    public ProgressBar progressBar;

    /************************************* Activity ************************************/
    public ActivityReportDialog(GroupPage myGroupPage, Lev_ThisApplication.LocatedDevice myDevice) {
        // The record fields and pageId are set only when app.mainActivity exists. showDialog later
        // calls pageId.intValue(), so without a main activity that call throws and showDialog's
        // own catch logs it. device must be non-null, because device.memberRecord is read without
        // a check.
        String sReportName = STR_ActivityReportDialog.concat(".NEW: ");
        context = AppContextHolder.appContext;
        resources = context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        logger = app.dateTimeHelper;
        groupPage = myGroupPage;
        device = myDevice;
        if (app.mainActivity != null) {
            app.mainActivity.restartRefreshTimer();

            final LevActivity_Main.MobilityGroup myGroup = (groupPage != null) ? groupPage.myGroup : null;
            myPlaceRc = device.memberRecord;
            // The clone can be changed freely, while myPlaceRc keeps the values that SaveClick
            // compares.
            editRc = myPlaceRc.clone();
            currentGroupId = myPlaceRc.groupId;
            currentTmmId = myPlaceRc.tmmId;
            if(groupPage != null){
                // The group colour is used when a page exists; otherwise the default hue is
                // widened to long so both branches fill the same Long field.
                pageId = groupPage.groupColour;
            } else {
                pageId = (long) app.iconSet.defaultHue;
            }
        }
        try {
            logger.log(String.format("%s %s", sReportName, "version 1.127 last modified 2019-07-25 10:42"));

            // DbOperations is built before showDialog. An exception from either is logged here
            // instead of escaping, so the caller still gets an instance even when the dialog
            // failed to open.
            dbSync = new DbOperations(app.config, app);
            showDialog();

        } catch (Exception ex) {
            app.logException(sReportName, ex, null);
        }
    }

    /**
     * Copies the current message text into its tag, then redraws the edit state from that tag
     * without touching the record. It runs on focus loss, after the report text is copied in, and
     * at save.
     */
    public final void applyFieldChanges() {
        String method = "ApplyFieldChanges";
        String sReportName = String.format("%s.%s: ", STR_ActivityReportDialog, method);
        try {
            rememberFields();
            renderEditFields(false);

        } catch (Exception ex) {
            app.logException(sReportName, ex, null);
        }
    }

    public final void rememberFields() {
        String method = "RememberFields";
        String sReportName = String.format("%s.%s: ", STR_ActivityReportDialog, method);
        try {
            // The tag is the remembered copy of the message. renderEditFields writes it back with
            // setText, so skipping this step would put the previous tag's text back into the
            // field.
            editMessageText.setTag(editMessageText.getText().toString());

        } catch (Exception ex) {
            app.logException(sReportName, ex, null);
        }
    }

    /**
     * With cloneFromRc true, which showDialog uses once on open, it first replaces a null
     * lastRowMs or lastSeenMs on editRc with 0, so neither is null afterwards. It then restores
     * the message from the tag and re-enables the edit table, the field and the buttons. dialog
     * and its buttons must already exist, so this must run only after showDialog has shown the
     * dialog.
     */
    public final void renderEditFields(boolean cloneFromRc) {
        String method = "renderEditFields";
        String sReportName = String.format("%s.%s: ", STR_ActivityReportDialog, method);
        if (cloneFromRc){
            if(editRc.lastRowMs == null){
                editRc.lastRowMs = 0L;
            }
            app.iconSet.alphanumIconName(editRc.iconName);
            if (editRc.lastSeenMs == null) {
                editRc.lastSeenMs = 0L;
            }
        }
        // Depends on the tag set by rememberFields. Before its first call, showDialog sets the
        // text to an empty string and remembers it, so the tag is never unset here.
        editMessageText.setText((String) editMessageText.getTag());

        tlEdit.setEnabled(true);
        editMessageText.setEnabled(true);
        editMessageText.getText().toString().length();
        dialog.positiveButton.setVisibility(View.VISIBLE);
        // The post-message shortcut is hidden again whenever fields are re-rendered, and the
        // positive button stays the visible way to post.
        txtPostMessage.setVisibility(View.GONE);
        dialog.positiveButton.setEnabled(true);
        // The negative button is usable only when a group ID is known. It was created with a null
        // label, so it shows no text.
        dialog.negativeButton.setEnabled(currentGroupId != null);
    }

    public final void showDialog() {
        String method = "showDialog";
        // Order matters here. The builder is configured and show() is called first, then views and
        // buttons are looked up and styled, the listeners are wired, the thresholds are reset to
        // their defaults, the fields are seeded, and the report is started last. Any exception is
        // logged and leaves the dialog partly set up.
        String sReportName = STR_ActivityReportDialog.concat(".").concat(method).concat(": ");
        try {
            context = AppContextHolder.appContext;
            resources = context.getResources();
            // Takes the shared thresholds object; every threshold handler below edits this same
            // instance.
            thresholds = app.deviceInfo.thresholds;

            ContextCompat.getColor(context, R.color.green1);
            postButtonText = resources.getString(R.string.btn_post);
            // Both labels are read from resources here, so the Close default above is replaced
            // before any button is built.
            closeButtonText = resources.getString(R.string.btn_close);

            int dialogLayoutId = R.layout.dialog_activity_report;
            // StyledAlertDialog supplies the builder and the inflated contentView that the next
            // lines configure. Its owner is the main activity, not the application context.
            dialog = new StyledAlertDialog(app.mainActivity, dialogLayoutId);

            View layout = dialog.contentView;
            AlertDialog.Builder builder = dialog.builder;
            builder.setTitle(resources.getString(R.string.story_event_activity_report));
            builder.setView(layout);
            // The positive button posts the report through SaveClick. The neutral button closes
            // through CloseClick. The negative button has no label and only dismisses.
            builder.setPositiveButton(postButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SaveClick();
                }
            });
            builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityReportDialog.this.dialog.dismiss();
                }
            });
            builder.setNeutralButton(closeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CloseClick();
                }
            });
            // The created AlertDialog is stored in the wrapper before show(). Buttons are styled
            // only afterwards, because AlertDialog creates its buttons when it is first shown.
            dialog.dialog = builder.create();

            dialog.show();

            // contentView is the view that setProgressBar posts to, so it must be set before the
            // report thread is started at the end of this method.
            contentView = reportLayout = (LinearLayout) layout.findViewById(R.id.llActivityReport);

            // pageId must be non-null here; the constructor sets it only when the main activity
            // exists.
            dialog.applyStyle(pageId.intValue());
            // Puts the post icon on the right of the positive button and the round left icon on
            // the neutral button, using drawables from the app's icon set.
            app.setRightDrawable(dialog.positiveButton, app.iconSet.speechBubblePost32);
            app.setLeftDrawable(dialog.neutralButton, app.iconSet.leftRound32);

            txtError = (TextView) layout.findViewById(R.id.txtError);
            // The error line, prompt and progress bar all start hidden. The progress bar appears
            // when the report starts, and the error line appears only after a failed validation.
            txtError.setVisibility(View.GONE);
            txtPrompt = (TextView) layout.findViewById(R.id.txtPrompt);
            txtPrompt.setVisibility(View.GONE);
            progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.GONE);

            tlEdit = (TableLayout) layout.findViewById(R.id.tlEdit);

            txtDeviceDetailMotionMore = (TextView) layout.findViewById(R.id.txtDeviceDetailMotionMore);

            txtMotionReport = (TextView) layout.findViewById(R.id.txtMotionReport);
            txtMotionReport.setVisibility(View.VISIBLE);
            txtMotionReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // fill the motion report in a background thread
                    String method = "txtMotionReport.onClick";
                    String sReportName = String.format("%s.%s: ", STR_ActivityReportDialog, method);
                    // Shows the report title followed by an ellipsis as a placeholder in the
                    // detail view while the report is being built.
                    String str = resources.getString(R.string.story_event_activity_report).concat(" ...");
                    txtDeviceDetailMotionMore.setText(str);
                    progressBar.setVisibility(View.VISIBLE);
                    // The thread gets this dialog and the detail view; the UI thread continues at
                    // once without waiting for it.
                    MotionMoreThread motionThread = new MotionMoreThread(ActivityReportDialog.this, txtDeviceDetailMotionMore);
                    motionThread.start();
                    // Copies the detail view's text as it stands at this moment into the message.
                    // applyFieldChanges then stores it in the tag, so later re-renders keep it.
                    editMessageText.setText(txtDeviceDetailMotionMore.getText().toString());
                    ActivityReportDialog.this.applyFieldChanges();
                }
            });

            tlMotionReportSettings = (TableLayout) layout.findViewById(R.id.tlMotionReportSettings);
            // The settings table starts hidden and the toggle starts unchecked, so both states
            // agree until the first tap.
            tlMotionReportSettings.setVisibility(View.GONE);
            tbMotionReportSettings = (ToggleButton) layout.findViewById(R.id.tbMotionReportSettings);
            tbMotionReportSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // show tlMotionReportSettings
                    tlMotionReportSettings.setVisibility((tbMotionReportSettings.isChecked()) ? (View.VISIBLE) : (View.GONE));
                }
            });
            tbMotionReportSettings.setChecked(false);
            tbMotionReportSettings.setVisibility(View.VISIBLE);

            txtThresholdRunning = (TextView) layout.findViewById(R.id.txtThresholdRunning);
            txtThresholdWalking = (TextView) layout.findViewById(R.id.txtThresholdWalking);
            txtThresholdStanding = (TextView) layout.findViewById(R.id.txtThresholdStanding);
            txtThresholdSitting = (TextView) layout.findViewById(R.id.txtThresholdSitting);

            btnMotionDefaults = (Button) layout.findViewById(R.id.btnMotionDefaults);
            btnMotionDefaults.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Discards on-screen edits by copying the stored defaults back into the
                    // working values. Nothing is left to save afterwards, so the save button is
                    // hidden.
                    thresholds.runningValue = thresholds.runningDefault;
                    thresholds.walkingValue = thresholds.walkingDefault;
                    thresholds.standingValue = thresholds.standingDefault;
                    thresholds.sittingValue = thresholds.sittingDefault;
                    updateThresholdLabels();
                    btnMotionDefaultsSave.setVisibility(View.GONE);
                }
            });
            btnMotionDefaultsSave = (Button) layout.findViewById(R.id.btnMotionDefaultsSave);
            btnMotionDefaultsSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // save in thresholds
                    thresholds.runningDefault = thresholds.runningValue;
                    thresholds.walkingDefault = thresholds.walkingValue;
                    thresholds.standingDefault = thresholds.standingValue;
                    thresholds.sittingDefault = thresholds.sittingValue;
                    // save in sharedPrefs
                    SharedPreferences sp = app.prefs;
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putFloat("StdThresholdRunningDefault", thresholds.runningDefault);
                    editor.putFloat("StdThresholdWalkingDefault", thresholds.walkingDefault);
                    editor.putFloat("StdThresholdStandingDefault", thresholds.standingDefault);
                    editor.putFloat("StdThresholdSittingDefault", thresholds.sittingDefault);
                    // commit() writes the preferences synchronously and returns only after the
                    // write, unlike apply(). The four float keys hold the saved defaults.
                    editor.commit();

                    btnMotionDefaultsSave.setVisibility(View.GONE);
                }
            });
            // The save button starts hidden and appears after the first threshold step.
            btnMotionDefaultsSave.setVisibility(View.GONE);

            btnMinusRunning = (Button) layout.findViewById(R.id.btnMinusRunning);
            btnMinusRunning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each step keeps running >= walking >= standing >= sitting >= 0.01, with
                    // running at most 9.9. A minus step is refused if it would drop below the next
                    // lower threshold. Example: running 2.00 and walking 1.995; a 0.01 step gives
                    // 1.99, which is below walking, so running is unchanged. The labels are still
                    // redrawn and the save button shown.
                    float value = thresholds.runningValue - 0.01f;
                    if (value >= thresholds.walkingValue) thresholds.runningValue = value;
                    updateThresholdLabels();
                    btnMotionDefaultsSave.setVisibility(View.VISIBLE);
                }
            });
            btnMinusRunning.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press moves running by 0.5 instead of 0.01. Returning true consumes
                    // the long click, so the normal click handler does not also fire.
                    float value = thresholds.runningValue - 0.5f;
                    if (value >= thresholds.walkingValue) thresholds.runningValue = value;
                    updateThresholdLabels();
                    btnMotionDefaultsSave.setVisibility(View.VISIBLE);
                    return true;
                }
            });
            btnPlusRunning = (Button) layout.findViewById(R.id.btnPlusRunning);
            btnPlusRunning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    float value = thresholds.runningValue + 0.01f;
                    // 9.9 is the only fixed upper limit. The other plus handlers are capped by the
                    // threshold above them.
                    if (value <= 9.9f) thresholds.runningValue = value;
                    updateThresholdLabels();
                    btnMotionDefaultsSave.setVisibility(View.VISIBLE);
                }
            });
            btnPlusRunning.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    float value = thresholds.runningValue + 0.5f;
                    if (value <= 9.9f) thresholds.runningValue = value;
                    updateThresholdLabels();
                    btnMotionDefaultsSave.setVisibility(View.VISIBLE);
                    return true;
                }
            });
            btnMinusWalking = (Button) layout.findViewById(R.id.btnMinusWalking);
            btnMinusWalking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    float value = thresholds.walkingValue - 0.01f;
                    // Walking's floor is the current standing value, so lowering walking can never
                    // reorder the bands.
                    if (value >= thresholds.standingValue) thresholds.walkingValue = value;
                    updateThresholdLabels();
                    btnMotionDefaultsSave.setVisibility(View.VISIBLE);
                }
            });
            btnMinusWalking.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Walking, standing and sitting use a long-press step of 0.1, smaller than
                    // running's 0.5.
                    float value = thresholds.walkingValue - 0.1f;
                    if (value >= thresholds.standingValue) thresholds.walkingValue = value;
                    updateThresholdLabels();
                    btnMotionDefaultsSave.setVisibility(View.VISIBLE);
                    return true;
                }
            });
            btnPlusWalking = (Button) layout.findViewById(R.id.btnPlusWalking);
            btnPlusWalking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    float value = thresholds.walkingValue + 0.01f;
                    // Walking's ceiling is the current running value. Example: running 1.50 and
                    // walking 1.495; a step gives 1.505, which is above running, so walking is
                    // unchanged.
                    if (value <= thresholds.runningValue) thresholds.walkingValue = value;
                    updateThresholdLabels();
                    btnMotionDefaultsSave.setVisibility(View.VISIBLE);
                }
            });
            btnPlusWalking.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    float value = thresholds.walkingValue + 0.1f;
                    if (value <= thresholds.runningValue) thresholds.walkingValue = value;
                    updateThresholdLabels();
                    btnMotionDefaultsSave.setVisibility(View.VISIBLE);
                    return true;
                }
            });
            btnMinusStanding = (Button) layout.findViewById(R.id.btnMinusStanding);
            btnMinusStanding.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    float value = thresholds.standingValue - 0.01f;
                    // Standing may drop only as far as the current sitting value.
                    if (value >= thresholds.sittingValue) thresholds.standingValue = value;
                    updateThresholdLabels();
                    btnMotionDefaultsSave.setVisibility(View.VISIBLE);
                }
            });
            btnMinusStanding.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    float value = thresholds.standingValue - 0.1f;
                    if (value >= thresholds.sittingValue) thresholds.standingValue = value;
                    updateThresholdLabels();
                    btnMotionDefaultsSave.setVisibility(View.VISIBLE);
                    return true;
                }
            });
            btnPlusStanding = (Button) layout.findViewById(R.id.btnPlusStanding);
            btnPlusStanding.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    float value = thresholds.standingValue + 0.01f;
                    // Standing may rise only as far as the current walking value.
                    if (value <= thresholds.walkingValue) thresholds.standingValue = value;
                    updateThresholdLabels();
                    btnMotionDefaultsSave.setVisibility(View.VISIBLE);
                }
            });
            btnPlusStanding.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    float value = thresholds.standingValue + 0.1f;
                    if (value <= thresholds.walkingValue) thresholds.standingValue = value;
                    updateThresholdLabels();
                    btnMotionDefaultsSave.setVisibility(View.VISIBLE);
                    return true;
                }
            });
            btnMinusSitting = (Button) layout.findViewById(R.id.btnMinusSitting);
            btnMinusSitting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    float value = thresholds.sittingValue - 0.01f;
                    // Sitting has a fixed floor of 0.01. A long press from 0.08 would give about
                    // -0.02, so it is refused and sitting stays 0.08.
                    if (value >= 0.01f) thresholds.sittingValue = value;
                    updateThresholdLabels();
                    btnMotionDefaultsSave.setVisibility(View.VISIBLE);
                }
            });
            btnMinusSitting.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    float value = thresholds.sittingValue - 0.1f;
                    if (value >= 0.01f) thresholds.sittingValue = value;
                    updateThresholdLabels();
                    btnMotionDefaultsSave.setVisibility(View.VISIBLE);
                    return true;
                }
            });
            btnPlusSitting = (Button) layout.findViewById(R.id.btnPlusSitting);
            btnPlusSitting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    float value = thresholds.sittingValue + 0.01f;
                    // Sitting may rise only as far as the current standing value, so the four
                    // values can meet but never cross.
                    if (value <= thresholds.standingValue) thresholds.sittingValue = value;
                    updateThresholdLabels();
                    btnMotionDefaultsSave.setVisibility(View.VISIBLE);
                }
            });
            btnPlusSitting.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    float value = thresholds.sittingValue + 0.1f;
                    if (value <= thresholds.standingValue) thresholds.sittingValue = value;
                    updateThresholdLabels();
                    btnMotionDefaultsSave.setVisibility(View.VISIBLE);
                    return true;
                }
            });
            // Every opening starts from the stored defaults, so values changed but not saved in an
            // earlier dialog are overwritten here before the labels are drawn.
            thresholds.runningValue = thresholds.runningDefault;
            thresholds.walkingValue = thresholds.walkingDefault;
            thresholds.standingValue = thresholds.standingDefault;
            thresholds.sittingValue = thresholds.sittingDefault;
            updateThresholdLabels();

            txtPostMessage = (TextView) layout.findViewById(R.id.txtPostMessage);
            txtPostMessage.setVisibility(View.GONE);
            // Tapping the post message clicks the positive button, which runs SaveClick through
            // the builder's listener.
            txtPostMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String method = "txtPostMessage.onClick";
                    String sReportName = String.format("%s.%s: ", STR_ActivityReportDialog, method);

                    dialog.positiveButton.performClick();
                }
            });
            editMessageText = (EditText) layout.findViewById(R.id.editMessageText);
            // The message box is hidden but still holds the text that SaveClick validates.
            editMessageText.setVisibility(View.GONE);
            // The shared focus listener re-applies the field changes whenever the message box
            // loses focus.
            editMessageText.setOnFocusChangeListener(focusListener);
            editMessageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            tbKeyboard = (ToggleButton) layout.findViewById(R.id.tbKeyboard);
            tbKeyboard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // toggle the soft keyboard
                    tbKeyboard.setChecked(false);
                    // The soft keyboard is toggled only when the input method manager reports
                    // itself active. The toggle button is unchecked first, so it never stays
                    // checked.
                    InputMethodManager inputMgr = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMgr.isActive()) {
                        inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    txtError.setVisibility(View.GONE);
                    txtError.setVisibility(View.GONE);
                }
            });
            tbKeyboard.setChecked(false);
            // The keyboard toggle starts unchecked and hidden.
            tbKeyboard.setVisibility(View.GONE);

            String initMethod = "InitFields";
            String sReportName1 = String.format("%s.%s: ", STR_ActivityReportDialog, initMethod);
            try {
                // Seeds the text and the tag with an empty string, so renderEditFields(true) below
                // restores an empty message. A failure here is logged under its own name and setup
                // continues.
                editMessageText.setText("");
                rememberFields();
            } catch (Exception ex) {
                app.logException(sReportName1, ex, null);
            }
            renderEditFields(true);
            // Simulates a tap on the report label, so the report starts building as soon as the
            // dialog opens.
            txtMotionReport.performClick();

        } catch (Exception ex) {
            app.logException(sReportName, ex, null);
        }

    }

    /**
     * Posts the update to contentView's message queue so it runs on the UI thread.
     * getMotionMoreString calls this from its loop, so it can be used from any thread. progress is
     * captured by the Runnable, and contentView must already be set.
     */
    public void setProgressBar(int progress) {
        contentView.post(new Runnable() {
            @Override
            public void run() {
                String method = "run";
                // The %s is filled with the class prefix only when an exception is actually
                // logged.
                String sReportName = "%s.setProgressBar.".concat(method).concat(".post: ");
                try {
                    progressBar.setProgress(progress);
                } catch (Exception ex) {
                    app.logException(String.format(sReportName, STR_ActivityReportDialog), ex, null);
                }
            }
        });
    }

    /**
     * Replaces four characters one after another. For example "a+b-c#d&e" becomes "a1b.c~d:e", and
     * a motion summary "& Moved" becomes ": Moved".
     */
    public final String toSafeKey(String key) {
        key = key.replace("+", "1");
        key = key.replace("#", "~");
        key = key.replace("&", ":");
        key = key.replace("-", ".");
        return key;
    }

    /**
     * Returns false and shows an error only when the message is empty and key is null, which is
     * the case SaveClick always passes. With a non-null key, an empty message is filled with
     * generated text instead, so validation passes.
     */
    public final boolean validateMessage(String key) {
        boolean bValid = true;
        StringBuilder message = new StringBuilder("");
        if (editMessageText.length() == 0) {
            if (key == null) {
                bValid = false;
                message.append(resources.getString(R.string.message_please_enter_message_or_photo));
            } else {
                // The generated text names the key and the app's preferred language, so the
                // message is no longer empty.
                editMessageText.setText(String.format("Clear PigeonHole %s, language %s", key, app.prefLanguage));
            }
        }
        if ((editMessageText.length() == 0) && (key != null)) {
            editMessageText.setText(String.format("Update PigeonHole %s, language %s", key, app.prefLanguage));
        }

        // The error text is shown only on failure and hidden again on success, so a retried save
        // clears an earlier error.
        if (!bValid) {
            txtError.setText(message.toString());
            txtError.setVisibility(View.VISIBLE);
        } else {
            txtError.setVisibility(View.GONE);
        }
        return bValid;
    }

    /**
     * Logs under the view's resource entry name and re-applies the field changes whenever the
     * watched view loses focus. Gaining focus does nothing.
     */
    public View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            String method = "onFocusChange";
            int id = v.getId();
            String viewName = ActivityReportDialog.this.context.getResources().getResourceEntryName(id);
            String sReportName = "%s.%s.".concat(method).concat(": ");
            sReportName = String.format(sReportName, STR_ActivityReportDialog, viewName);
            if (!hasFocus) {
                logger.log(sReportName.concat("Lost focus"));
                ActivityReportDialog.this.applyFieldChanges();
            }
        }
    };

    /**
     * With a null key, validation fails on an empty message; the error is then shown and the
     * dialog stays open. On success, the story event is inserted only when every link in the
     * device chain is present and the device's tmmId equals myPlaceRc's. Any other case is logged
     * and the dialog still closes.
     */
    public void SaveClick() {
        final String sReportName = String.format("%s.SaveClick: ", STR_ActivityReportDialog);
        try {
            String message = "action SaveClick";
            app.logAction(sReportName, message, ActionLog.actionCategory);

            String key = null;

            if (validateMessage(key)) {

                // Remembers and re-renders the fields once more, so the tag holds the text that
                // was validated.
                this.applyFieldChanges();

                this.editGroupId = currentGroupId;
                this.editTmmId = currentTmmId;

                logger.log(String.format("%s:EditGroupID = %d, EditTMM_ID = %d", sReportName, editGroupId, editTmmId));

                // groupPage itself must be non-null here. The chain below checks each later link
                // in turn, logs the first one that is missing, and skips the post.
                if (groupPage.groupController == null) {
                    logger.log(sReportName.concat("MyGroupPage.myMemberIconsGrid == null"));
                } else if (groupPage.groupController.deviceInfo == null) {
                    logger.log(sReportName.concat("MyGroupPage.myMemberIconsGrid.MyDevice == null"));
                } else if (groupPage.groupController.deviceInfo.memberRecord == null) {
                    logger.log(sReportName.concat("MyGroupPage.myMemberIconsGrid.MyDevice.rc == null"));
                } else if (groupPage.groupController.deviceInfo.memberRecord.tmmId == null) {
                    logger.log(sReportName.concat("MyGroupPage.myMemberIconsGrid.MyDevice.rc.TMM_ID == null"));
                } else if (myPlaceRc == null) {
                    logger.log(sReportName.concat("MyPlaceRC == null"));
                } else if (myPlaceRc.tmmId == null) {
                    logger.log(sReportName.concat("MyPlaceRC.TMM_ID == null"));
                } else {
                    logger.log(String.format("%s MyDevice.rc.TMM_ID=%d, MyPlaceRC.TMM_ID=%d", sReportName,
                            groupPage.groupController.deviceInfo.memberRecord.tmmId.longValue(), myPlaceRc.tmmId.longValue()));
                    // Posts only for the dialog's own member: the tmmId in the group controller's
                    // device record must equal the one captured at construction. Both are compared
                    // as unboxed longs, not as Long references.
                    if (groupPage.groupController.deviceInfo.memberRecord.tmmId.longValue() == myPlaceRc.tmmId.longValue()) {
                        // Posts the detail view's report text, not the message box, then asks the
                        // group page to sync and redraw.
                        groupPage.insertActivityReportStoryEvent(null, txtDeviceDetailMotionMore.getText().toString());
                        groupPage.syncAndRedrawThisGroupPage(true, true, true);
                    } else {
                        logger.log(sReportName.concat("MyGroupPage.myMemberIconsGrid.MyDevice.rc.TMM_ID.longValue() != MyPlaceRC.TMM_ID.longValue()"));
                    }
                }

                // After this, dialog is null, so renderEditFields and CloseClick must not be
                // called on this instance again.
                dialog.dismiss();
                dialog = null;

                logger.log(sReportName.concat("calling Runtime.getRuntime().gc()"));
                Runtime.getRuntime().gc();
            }

        } catch (Exception ex) {
            app.logException(sReportName, ex, null);
        }
    }

    /**
     * Logs the action and dismisses the dialog. No field or threshold change is written back.
     */
    public void CloseClick() {
        String method = "CloseClick";
        String sReportName = String.format("%s.%s: ", STR_ActivityReportDialog, method);
        try {
            String message = "action CloseClick";
            app.logAction(sReportName, message, ActionLog.actionCategory);

            logger.log(sReportName);
            dialog.dismiss();

        } catch (Exception ex) {
            app.logException(sReportName, ex, null);
        }
    }

    /**
     * Builds the report in one pass over both logs: a legend of the thresholds, one symbol per
     * motion interval, the last row's summary, time per motion state, and travel time and distance
     * by speed band with one symbol per matched fix. It calls setProgressBar as it goes, always
     * closes its cursors, and returns whatever was built even after an error.
     */
    public final String getMotionMoreString() {
        String method = "getMotionMoreString";
        String sReportName = String.format("%s.%s: ", STR_ActivityReportDialog, method);
        StringBuilder output = new StringBuilder("");
        StringBuilder motionBuilder = new StringBuilder("");
        StringBuilder locationBuilder = new StringBuilder("");
        Cursor rsMotionLog = null, rsLocationLog = null;

        try {
            LogDatabase.MotionLogTable.MotionLogRow moth = null, moti = null;
            LogDatabase.LocationLogTable.LocationLogRow loco = null, loci = null;
            GeoCalculator.Travel tripi = null;

            // Example: with now at 1,000,000,000 ms, the start is 1,000,000,000 - 86,400,000 -
            // 120,000 = 913,480,000, and only rows after that time are read.
            long startMs = logger.nowUtcMillis() - logger.hoursToMs(24L) - logger.minutesToMs(2L); // last 24 h plus 2 minutes
            String whereLoc = String.format(app.locale, "LocTime_ms > %d", startMs);
            String filterMl = String.format(app.locale, "LogEpoch_ms > %d", startMs);

            // Both queries sort by RowID, so the loop below can walk the two cursors side by side,
            // each once.
            rsMotionLog = app.logDatabase.motionTable.query(filterMl, "RowID ASC", null);
            // When a cursor is empty its count is 0, so the loop does not run and only the legend
            // lines are returned.
            rsMotionLog.moveToFirst();
            int ncolsM = rsMotionLog.getColumnCount();
            int MotionLogCount = rsMotionLog.getCount();
            logger.log(String.format(app.locale, "%s Select rsMotionLog: ncolsM=%d, MotionLogCount=%d", sReportName, ncolsM, MotionLogCount));
            logger.log(String.format(app.locale, "%s Select rsMotionLog: MotionLogCount=%d", sReportName, MotionLogCount));

            rsLocationLog = app.logDatabase.locationTable.query(whereLoc, "RowID ASC", null);
            rsLocationLog.moveToFirst();
            int ncolsL = rsLocationLog.getColumnCount();
            int LocationLogCount = rsLocationLog.getCount();
            logger.log(String.format(app.locale, "%s Select rsLocationLog: ncolsL=%d, LocationLogCount=%d", sReportName, ncolsL, LocationLogCount));
            logger.log(String.format(app.locale, "%s Select rsLocationLog: LocationLogCount=%d", sReportName, LocationLogCount));

            long OneMinuteMs = logger.minutesToMs(1L);

            GeoCalculator myGeo = new GeoCalculator(app);
            DeviceInfo myDevice = app.deviceInfo;
            MotionIntervals myIntervals = myDevice.motionIntervals;
            MotionThresholds thresholds = myDevice.thresholds;
            // The legend lists states 0 to 4; state 0 uses '.' as its symbol instead of a digit.
            String state4Text = String.format(app.locale, "%s %s", "4", thresholds.stateName(4));
            String state3Text = String.format(app.locale, "%s %s", "3", thresholds.stateName(3));
            String state2Text = String.format(app.locale, "%s %s", "2", thresholds.stateName(2));
            String state1Text = String.format(app.locale, "%s %s", "1", thresholds.stateName(1));
            String state0Text = String.format(app.locale, "%s %s", ".", thresholds.stateName(0));
            output.append(state0Text);
            output.append("\n");
            output.append(state1Text);
            // Each state line shows the threshold it must exceed, to two decimals; for example,
            // sitting 0.1 gives " > 0.10".
            output.append(String.format(app.locale, " > %.2f\n", thresholds.sittingValue));
            output.append(state2Text);
            output.append(String.format(app.locale, " > %.2f\n", thresholds.standingValue));
            output.append(state3Text);
            output.append(String.format(app.locale, " > %.2f\n", thresholds.walkingValue));
            output.append(state4Text);
            output.append(String.format(app.locale, " > %.2f\n", thresholds.runningValue));

            setProgressBar(0);
            // Progress is updated every 5% of the motion rows. For example, 400 rows give an
            // interval of 20, so the bar shows 0, 5, … 95 and then 100 below. With fewer than 20
            // rows the interval is 1, so the bar advances on every row.
            int progressInterval = Math.max(1, MotionLogCount * 5 / 100);

            // Motion totals are summed from the intervals between consecutive motion rows. Travel
            // totals come from trips between held location fixes, split by speed band; rejected or
            // too-small trips add their time to gapTravelTotalMs.
            long gapTravelTotalMs = 0;
            long okMotionTime = 0;
            long okMotionState0Ms = 0, okMotionState1Ms = 0, okMotionState2Ms = 0;
            long okMotionState3Ms = 0, okMotionState4Ms = 0;
            long travel3Ms = 0, travel2Ms = 0, travel1Ms = 0, travelTotalMs = 0;
            double travel1D = 0, travel2D = 0, travel3D = 0, travelTotalD = 0;
            int progress = 0;

            // motion rows are walked in order; location rows are consumed up to each motion row's track row
            if (progressInterval > 0) {
                int i = 0;
                int j = 0;
                while (i < MotionLogCount) {
                    if ((i % progressInterval) == 0) {
                        setProgressBar(progress);
                        progress += 5;
                    }
                    // Reads the current motion row. The cursor is advanced only at the end of the
                    // iteration.
                    moti = app.logDatabase.motionTable.rowFromCursor(rsMotionLog);
                    // Rows without a trackRowId skip the location walk entirely.
                    if (moti.trackRowId != null) {
                        while (j < LocationLogCount) {
                            // A location row read for an earlier motion row but lying past its
                            // track row stays in loci. It is checked first here, so it is neither
                            // skipped nor read twice.
                            if ((loci != null) && (loci.rowId > moti.trackRowId)) {
                                logger.log(String.format(app.locale,
                                        "%s i=%d, j=%d, loci.RowID(%d) > moti.TrackRowID(%d), break",
                                        sReportName, i, j, loci.rowId, moti.trackRowId));
                                break;
                            }
                            // loco is the held starting fix and loci is the fix just read; j
                            // counts the location rows consumed.
                            loci = app.logDatabase.locationTable.rowFromCursor(rsLocationLog);
                            if (j == 0) {
                                // The timestamp of the first location row read heads the location
                                // symbols.
                                locationBuilder.append(String.format(app.locale, "\nLoc %s UTC\n", logger.formatIsoUtcMillis(loci.locTimeMs)));
                            }
                            j++;
                            // Advances the location cursor after reading. When it is exhausted, j
                            // is set to the count, so no later motion row reads more locations.
                            if (!rsLocationLog.moveToNext()) {
                                logger.log(String.format(app.locale,
                                        "%s i=%d, j=%d, no more location rows, break",
                                        sReportName, i, j, loci.rowId, moti.trackRowId));
                                j = LocationLogCount;
                            } else if (loci.rowId.longValue() == moti.trackRowId.longValue()) {
                                if (loco == null) {
                                    logger.log(sReportName.concat("loco == null"));
                                } else {
                                    // The trip runs from the held fix loco to the matched fix loci
                                    // and carries distance, duration and speed.
                                    tripi = myGeo.createTimedTravel(
                                            loco.latitude, loco.longitude, loci.latitude, loci.longitude,
                                            loco.locTimeMs, loci.locTimeMs);
                                    if (tripi == null) {
                                        logger.log(sReportName.concat("geo == null"));
                                    } else if (loci.accuracy > 75) {
                                        String sAccuracy = String.format(app.locale, "POOR Accuracy: loci.Accuracy(%.1f) > 75 m, break.", loci.accuracy);
                                        gapTravelTotalMs += tripi.durationMs;
                                        locationBuilder.append(".");
                                        String sUpdate = String.format(app.locale, " update loco. + %d ms = %d ms", tripi.durationMs, gapTravelTotalMs);
                                        logger.log(sReportName.concat(sAccuracy).concat(sUpdate));
                                        loco = loci;
                                        tripi = null;
                                    } else {
                                        double distance_m = tripi.distanceKm * 1000;
                                        // A move shorter than the two accuracy radii added
                                        // together counts as no travel. Example: 30 m with
                                        // accuracies of 20 m and 15 m is below 35 m, so the time
                                        // goes to the gap total while loco still moves on below.
                                        if (distance_m < (loco.accuracy + loci.accuracy)) {
                                            String sDistance = String.format(app.locale, "distance_m(%.1f) < (loco.Accuracy(%.1f) + loci.Accuracy(%.1f)), break.",
                                                    distance_m, loco.accuracy, loci.accuracy);
                                            gapTravelTotalMs += tripi.durationMs;
                                            locationBuilder.append(".");
                                            String sUpdate = String.format(app.locale, " update loco. + %d ms = %d ms", tripi.durationMs, gapTravelTotalMs);
                                            logger.log(sReportName.concat(sDistance).concat(sUpdate));
                                        } else {
                                            if (distance_m < 125) {
                                                // keep loco until the travelled distance is large enough
                                                String sDistance = String.format(app.locale, "distance_m(%.1f) < 125 m, break.", distance_m);
                                                String sWait = String.format(app.locale, " wait for more distance, keep loco");
                                                logger.log(sReportName.concat(sDistance).concat(sWait));
                                                // The break leaves loco and tripi unchanged, so the
                                                // next matched fix is measured from the same start.
                                                // For example, two 80 m steps become one 160 m trip.
                                                break;
                                            }
                                            logger.log(sReportName.concat(
                                                    String.format(app.locale, "(%.6f, %.6f) -> (%.6f, %.6f), %.3f km, %.1f kmph, %.1f mps, %d ms, %s UTC",
                                                            tripi.startLat, tripi.startLng, tripi.endLat, tripi.endLng,
                                                            tripi.distanceKm, tripi.speedKmh, tripi.speed, tripi.durationMs, logger.formatIsoUtcMillis(tripi.endTime))));
                                            // 0.5 km in 6 minutes is 5 km/h, which is below 7, so
                                            // it counts as walking. 15 km/h falls in the 7 to 21
                                            // band and counts as running. 21 km/h or more counts
                                            // as vehicle.
                                            if (tripi.speedKmh < 7) {
                                                travel3Ms += tripi.durationMs;
                                                travel3D += tripi.distanceKm;
                                                locationBuilder.append("w");
                                            } else if (tripi.speedKmh < 21) {
                                                travel2Ms += tripi.durationMs;
                                                travel2D += tripi.distanceKm;
                                                locationBuilder.append("r");
                                            } else {
                                                travel1Ms += tripi.durationMs;
                                                travel1D += tripi.distanceKm;
                                                locationBuilder.append("V");
                                            }
                                            // Only trips that pass the accuracy and distance
                                            // checks reach these totals, so travel total equals
                                            // the sum of the three bands.
                                            travelTotalMs += tripi.durationMs;
                                            travelTotalD += tripi.distanceKm;
                                        }
                                        loco = loci;
                                        tripi = null;
                                    }
                                }
                            } else if (loci.rowId <= moti.trackRowId) {
                                logger.log(String.format(app.locale,
                                        "%s i=%d, j=%d, loci.RowID(%d) < moti.TrackRowID(%d), continue",
                                        sReportName, i, j, loci.rowId, moti.trackRowId));
                                if (loco == null) {
                                    loco = loci;
                                }
                                continue;
                            } else {
                                // A location row already past the track row stays in loci and is
                                // checked again at the top for the next motion row.
                                logger.log(String.format(app.locale,
                                        "%s i=%d, j=%d, loci.RowID(%d) > moti.TrackRowID(%d), break",
                                        sReportName, i, j, loci.rowId, moti.trackRowId));
                            }
                            // Every branch except the continue above ends the inner loop after a
                            // matched, overshooting or final row.
                            break;
                        }
                        // When no fix has been held yet, the last row read becomes the starting
                        // point for the next trip.
                        if (loco == null) {
                            loco = loci;
                        }
                    }
                    if (i == 0) {
                        // The first motion row gives only the starting timestamp; it has no
                        // previous row to form an interval.
                        motionBuilder.append(String.format(app.locale, "\nMot %s UTC\n", logger.formatIsoUtcMillis(moti.epochMs)));
                    }
                    if (i > 0) {
                        // diffMs is the interval since the previous row, and all of it is credited
                        // to this row's state. For example, rows at 60,000 and 90,000 ms give
                        // 30,000 ms.
                        long diffMs = moti.epochMs - moth.epochMs;
                        okMotionTime += diffMs;
                        int state;
                        String stateChar;
                        // state is the highest threshold exceeded by any of the x, y, z or g deviations
                        if ((moti.xStd > thresholds.runningValue)
                                || (moti.yStd > thresholds.runningValue)
                                || (moti.zStd > thresholds.runningValue)
                                || (moti.gStd > thresholds.runningValue)) {
                            // Example: with running at 3.0, any deviation above it, such as a gStd
                            // of 3.2, makes the row state 4, whatever the other axes show.
                            moti.motionDetected = 1L;
                            moti.motionState = 1L;
                            moti.motionStateStr = thresholds.stateName(4);
                            moti.motionSummary = String.format(app.locale, "%s %s", "4", moti.motionStateStr);
                            // Each state puts its symbol in front of this row's motionChart and
                            // adds the interval to that state's total.
                            moti.motionChart = String.format(app.locale, "%s%s", "4", moti.motionChart);
                            okMotionState4Ms += diffMs;
                            stateChar = "4";
                            state = 4;
                        } else if ((moti.xStd > thresholds.walkingValue)
                                || (moti.yStd > thresholds.walkingValue)
                                || (moti.zStd > thresholds.walkingValue)
                                || (moti.gStd > thresholds.walkingValue)) {
                            moti.motionDetected = 1L;
                            moti.motionState = 1L;
                            moti.motionStateStr = thresholds.stateName(3);
                            moti.motionSummary = String.format(app.locale, "%s %s", "3", moti.motionStateStr);
                            moti.motionChart = String.format(app.locale, "%s%s", "3", moti.motionChart);
                            okMotionState3Ms += diffMs;
                            stateChar = "3";
                            state = 3;
                        } else if ((moti.xStd > thresholds.standingValue)
                                || (moti.yStd > thresholds.standingValue)
                                || (moti.zStd > thresholds.standingValue)
                                || (moti.gStd > thresholds.standingValue)) {
                            moti.motionDetected = 0L;
                            moti.motionState = 1L;
                            moti.motionStateStr = thresholds.stateName(2);
                            moti.motionSummary = String.format(app.locale, "%s %s", "2", moti.motionStateStr);
                            moti.motionChart = String.format(app.locale, "%s%s", "2", moti.motionChart);
                            okMotionState2Ms += diffMs;
                            stateChar = "2";
                            state = 2;
                        } else if ((moti.xStd > thresholds.sittingValue)
                                || (moti.yStd > thresholds.sittingValue)
                                || (moti.zStd > thresholds.sittingValue)
                                || (moti.gStd > thresholds.sittingValue)) {
                            moti.motionDetected = 0L;
                            moti.motionState = 1L;
                            moti.motionStateStr = thresholds.stateName(1);
                            moti.motionSummary = String.format(app.locale, "%s %s", "1", moti.motionStateStr);
                            moti.motionChart = String.format(app.locale, "%s%s", "1", moti.motionChart);
                            okMotionState1Ms += diffMs;
                            stateChar = "1";
                            state = 1;
                        } else {
                            // State 0: no deviation on any axis exceeds even the sitting
                            // threshold.
                            moti.motionDetected = 0L;
                            moti.motionState = 3L;
                            moti.motionStateStr = thresholds.stateName(0);
                            moti.motionSummary = String.format(app.locale, "%s %s", ".", moti.motionStateStr);
                            moti.motionChart = String.format(app.locale, "%s%s", ".", moti.motionChart);
                            okMotionState0Ms += diffMs;
                            stateChar = ".";
                            state = 0;
                        }
                        // For the three lowest states, a change of more than 1.5 in any axis
                        // average since the previous row marks a position change. A state 0 row
                        // that moved is shown as ':' instead of '.'.
                        if (state < 3) {
                            if ((Math.abs(moti.xAvg - moth.xAvg) > 1.5)
                                    || (Math.abs(moti.yAvg - moth.yAvg) > 1.5)
                                    || (Math.abs(moti.zAvg - moth.zAvg) > 1.5)) {
                                moti.motionDetected = 1L;
                                moti.motionState = 2L;
                                if (state == 0) {
                                    stateChar = ":";
                                }
                                moti.motionStateStr = "New_Position";
                                moti.motionSummary = "& Moved";
                                moti.motionChart = String.format(app.locale, "%s%s", "&", moti.motionChart);
                            } else {
                                moti.motionDetected = 0L;
                                moti.motionState = 3L;
                                moti.motionStateStr = "Other_Position";
                                moti.motionSummary = "- Still";
                                moti.motionChart = String.format(app.locale, "%s%s", "-", moti.motionChart);
                            }
                            if (            // portrait up down
                                    inRange(moti.xAvg, -1.5, 1.5)
                                            && inRange(moti.yAvg, 9, 11)
                                            && inRange(moti.zAvg, -1.5, 1.5))
                            {
                                // The orientation sets motionState and motionStateStr, replacing
                                // the Moved or Still values, while motionSummary and motionChart
                                // keep them. Example: averages of x 0.2, y 9.8 and z 0.3 pass the
                                // first test and give 4 and Portrait_up.
                                moti.motionState = 4L;
                                moti.motionStateStr = "Portrait_up";
                            } else if (     inRange(moti.xAvg, -1.5, 1.5)
                                    && inRange(moti.yAvg, -11, -9)
                                    && inRange(moti.zAvg, -1.5, 1.5)) {
                                moti.motionState = 5L;
                                moti.motionStateStr = "Portrait_down";
                            } else if (     inRange(moti.xAvg, 9, 11)
                                    && inRange(moti.yAvg, -1.5, 1.5)
                                    && inRange(moti.zAvg, -1.5, 1.5)) {
                                moti.motionState = 6L;
                                moti.motionStateStr = "Landscape_up";
                            } else if (     inRange(moti.xAvg, -11, -9)
                                    && inRange(moti.yAvg, -1.5, 1.5)
                                    && inRange(moti.zAvg, -1.5, 1.5)) {
                                moti.motionState = 7L;
                                moti.motionStateStr = "Landscape_down";
                            } else if (     inRange(moti.xAvg, -1.5, 1.5)
                                    && inRange(moti.yAvg, -1.5, 1.5)
                                    && inRange(moti.zAvg, 9, 11)) {
                                moti.motionState = 8L;
                                moti.motionStateStr = "Face_up";
                            } else if (     inRange(moti.xAvg, -1.5, 1.5)
                                    && inRange(moti.yAvg, -1.5, 1.5)
                                    && inRange(moti.zAvg, -11, -9)) {
                                moti.motionState = 9L;
                                moti.motionStateStr = "Face_down";
                            } else if (     inRange(moti.xAvg, -1.5, 1.5)
                                    && inRange(moti.yAvg, 7, 10)
                                    && inRange(moti.zAvg, 1.5, 7)) {
                                // The cradle tests cover tilted positions. inRange includes both
                                // ends, so a value such as z = 1.5 can fall in a flat range and a
                                // cradle range; the earlier test in this chain then wins.
                                moti.motionState = 10L;
                                moti.motionStateStr = "Portrait_cradle_up";
                            } else if (     inRange(moti.xAvg, -1.5, 1.5)
                                    && inRange(moti.yAvg, -10, -7)
                                    && inRange(moti.zAvg, 1.5, 7)) {
                                moti.motionState = 11L;
                                moti.motionStateStr = "Portrait_cradle_down";
                            } else if (     inRange(moti.xAvg, 7, 10)
                                    && inRange(moti.yAvg, -1.5, 1.5)
                                    && inRange(moti.zAvg, 1.5, 7)) {
                                moti.motionState = 12L;
                                moti.motionStateStr = "Landscape_cradle_up";
                            } else if (     inRange(moti.xAvg, -10, -7)
                                    && inRange(moti.yAvg, -1.5, 1.5)
                                    && inRange(moti.zAvg, 1.5, 7)) {
                                moti.motionState = 13L;
                                moti.motionStateStr = "Landscape_cradle_down";
                            }
                        }
                        // Every motion row after the first adds exactly one character, so the
                        // chart has one symbol per interval.
                        motionBuilder.append(stateChar);
                    }
                    // On the last row the loop leaves before i++ and before moth is updated; moti
                    // keeps that last row for the summary below.
                    if (!rsMotionLog.moveToNext()) {
                        break;
                    }
                    i++;
                    moth = moti;
                }
            }
            // the last travel counts as a gap when loco was not moved on to loci
            long gapTravelMs = ((loci != loco) && (tripi != null)) ? gapTravelTotalMs + tripi.durationMs : gapTravelTotalMs;
            // Sets the bar to 100 once at the end, after the 5% steps posted inside the loop.
            setProgressBar(100);
            if (loci != null) {
                // Closing timestamps of the last location and motion rows read.
                locationBuilder.append(String.format(app.locale, "\nLoc %s UTC\n", logger.formatIsoUtcMillis(loci.locTimeMs)));
            }
            if (moti != null) {
                motionBuilder.append(String.format(app.locale, "\nMot %s UTC\n", logger.formatIsoUtcMillis(moti.epochMs)));
            }
            output.append(motionBuilder.toString());
            if (moti != null) {
                // The last row's summary passes through toSafeKey; for example "& Moved" is
                // written as ": Moved", followed by its state number, state name and the four
                // deviations.
                output.append(String.format(app.locale, "\nMot %s %d (%s)", toSafeKey(moti.motionSummary), moti.motionState, moti.motionStateStr));
                output.append(String.format(app.locale, "\n( Std_xyzg: %.3f %.3f %.3f %.3f )",
                        moti.xStd, moti.yStd, moti.zStd, moti.gStd));
            }
            output.append("\n");
            // The summaries need at least two motion rows, because intervals are measured between
            // rows.
            if (MotionLogCount - 1 > 0) {
                output.append("\nActivity estimate (Motion):");
                float motionTotalMs = okMotionTime;
                // Minutes use integer division and truncate, so 89,999 ms shows as 1 minute.
                // Percentages are shares of the total interval time; for example, 30 minutes out
                // of 120 gives 25.0%.
                output.append(String.format(app.locale, "\n%s  %4d minutes  %8.1f%%", state0Text, okMotionState0Ms / OneMinuteMs, okMotionState0Ms * 100.0f / motionTotalMs));
                output.append(String.format(app.locale, "\n%s  %4d minutes  %8.1f%%", state1Text, okMotionState1Ms / OneMinuteMs, okMotionState1Ms * 100.0f / motionTotalMs));
                output.append(String.format(app.locale, "\n%s  %4d minutes  %8.1f%%", state2Text, okMotionState2Ms / OneMinuteMs, okMotionState2Ms * 100.0f / motionTotalMs));
                output.append(String.format(app.locale, "\n%s  %4d minutes  %8.1f%%", state3Text, okMotionState3Ms / OneMinuteMs, okMotionState3Ms * 100.0f / motionTotalMs));
                output.append(String.format(app.locale, "\n%s  %4d minutes  %8.1f%%", state4Text, okMotionState4Ms / OneMinuteMs, okMotionState4Ms * 100.0f / motionTotalMs));
                output.append(String.format(app.locale, "\n    total       %4d minutes", okMotionTime / OneMinuteMs));
                output.append("\n");

                output.append("\nActivity estimate (Travel):");
                // The travel-none line uses gapTravelMs, which may include the held-back last
                // trip, not just gapTravelTotalMs.
                output.append(String.format(app.locale, "\n%s  travel none    %.1f minutes", ".", (double) gapTravelMs / OneMinuteMs));
                output.append(String.format(app.locale, "\n%s  travel walking %.1f minutes %.3f km", "w", (double) travel3Ms / OneMinuteMs, travel3D));
                output.append(String.format(app.locale, "\n%s  travel running %.1f minutes %.3f km", "r", (double) travel2Ms / OneMinuteMs, travel2D));
                output.append(String.format(app.locale, "\n%s  travel vehicle %.1f minutes %.3f km", "V", (double) travel1Ms / OneMinuteMs, travel1D));
                output.append(String.format(app.locale, "\n    travel total   %.1f minutes %.3f km", (double) travelTotalMs / OneMinuteMs, travelTotalD));
                output.append("\n");
                // The location symbols follow the travel totals: '.' for a gap, and w, r or V for
                // each speed band.
                output.append(locationBuilder.toString());
                output.append("\n");
            }

        } catch (Exception failure) {
            // Any failure is logged, and the output built so far is still returned. The finally
            // block closes both cursors in every case.
            app.logError(sReportName.concat("MotionLog.Select: "), failure);
        } finally {
            if (rsMotionLog != null) rsMotionLog.close();
            if (rsLocationLog != null) rsLocationLog.close();
        }
        return output.toString();
    }

    /**
     * Each label shows the state digit, its name and its threshold to two decimals in the app
     * locale; for example, running 2.5 gives "4 <name>  > 2.50". Every threshold handler calls
     * this so the labels match the shared values.
     */
    public final void updateThresholdLabels() {

        String sRunning = String.format(app.locale, "%s %s  > %.2f",
                "4",
                thresholds.stateName(4),
                thresholds.runningValue);
        String sWalking = String.format(app.locale, "%s %s  > %.2f",
                "3",
                thresholds.stateName(3),
                thresholds.walkingValue);
        String sStanding = String.format(app.locale, "%s %s  > %.2f",
                "2",
                thresholds.stateName(2),
                thresholds.standingValue);
        String sSitting = String.format(app.locale, "%s %s  > %.2f",
                "1",
                thresholds.stateName(1),
                thresholds.sittingValue);
        txtThresholdRunning.setText(sRunning);
        txtThresholdWalking.setText(sWalking);
        txtThresholdStanding.setText(sStanding);
        txtThresholdSitting.setText(sSitting);
    }

    /**
     * Both ends are included, so inRange(9, 9, 11) and inRange(11, 9, 11) are true; this
     * inclusiveness is why the order of the orientation tests matters.
     */
    public boolean inRange(double value, double lower, double upper) {
        return (value >= lower) && (value <= upper);
    }
}
