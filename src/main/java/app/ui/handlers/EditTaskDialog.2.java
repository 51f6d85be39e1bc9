package app.ui.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.core.app.ActivityCompat;
import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;

public class EditTaskDialog {
    public LinearLayout gotoLayout;
    public LinearLayout smsRecipientsLayout;
    public TextView titleText;
    public TextView smsToLabel;
    public EditText titleEdit;
    public ToggleButton gotoEtaButton;
    public EditText smsRecipientsEdit;
    public TextView smsFromLabel;
    public LinearLayout photoLayout;
    public EditText notesEdit;
    public TextView smsHintText;
    public Button cancelButton;
    public TextView smsKeywordsText;
    public TextView photoLabel;
    public ToggleButton startSmsButton;
    public TextView addPhotoLabel;
    public EditText startSmsEdit;
    public TextView takePhotoLabel;
    public LinearLayout startSmsRow;
    public ImageView taskPhotoImage;
    public LinearLayout nearSmsRow;
    public ImageView taskPhotoFullImage;
    public LinearLayout endSmsRow;
    public ToggleButton nearSmsButton;
    public Long gotoEtaMs;
    public LinearLayout nearSmsLayout;
    public EditText nearSmsEdit;
    public ToggleButton distanceButton1;
    public ImageView iconImage;
    public ToggleButton repeatButton;
    public ToggleButton distanceButton2;
    public ToggleButton distanceButton3;
    public TextView gotoNowText;
    public ToggleButton distanceButton4;
    public ToggleButton notesButton;
    public ToggleButton endSmsButton;
    public EditText endSmsEdit;
    public TextView iconLabel;
    public EditText descriptionEdit;
    public TextView fromPlaceText;
    public TextView durationText;
    public View dialogView;
    public LinearLayout rootLayout;
    public ProgressBar progressBar;
    public ToggleButton doneButton;
    public LinearLayout lateOptionsLayout;
    public long gotoStartMs;
    public ToggleButton lateSmsButton;
    public ToggleButton flagButton;
    public LinearLayout lateSmsLayout;
    public LinearLayout headerLayout;
    public ToggleButton gotoButton;
    public EditText lateSmsEdit;
    public LinearLayout bodyLayout;
    public ToggleButton photoButton;
    public RadioButton lateRadio1;
    public TaskDialogWindow dialogWindow;
    public RadioButton lateRadio2;
    public LinearLayout iconLayout;
    public RadioButton lateRadio3;
    public LinearLayout titleLayout;
    public RadioButton lateRadio4;
    public LinearLayout notesLayout;
    public LinearLayout fromPlaceLayout;
    public LinearLayout placesLayout;
    public LinearLayout toPlaceLayout;
    public ToggleButton startButton;
    public ToggleButton endButton;
    public LinearLayout durationLayout;
    public ToggleButton durationButton;
    public ToggleButton alarmButton;
    public LinearLayout gotoSmsLayout;
    public ToggleButton smsOptionsButton;
    public ToggleButton gotoSmsButton;
    public TaskSupport taskSupport = null;
    public LevActivity_Main.GroupPage groupPage = null;
    public LevDatabase.PlacesTable.PlaceRecord fromPlace = null;
    public LevDatabase.PlacesTable.PlaceRecord toPlace = null;
    public boolean isNewTask = false;
    public Runnable grantSmsRunnable = new Runnable() {
        @Override
        public void run() {
            String.format("%s.RunnableGrantSMS: ", "Dialog_EditTask");
            Activity activity = EditTaskDialog.this.app.currentActivity;
            if (activity != null) {
                // The result comes back to the activity's permission callback under request code
                // 130. With no current activity nothing is requested.
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.SEND_SMS"}, 130);
            }
        }
    };
    public View.OnLongClickListener durationAdjustLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            String header = "Dialog_EditTask".concat(".btnDurationAdjust_OnLongClickListener.onLongClick: ");
            Long tag = (Long) EditTaskDialog.this.durationText.getTag();
            long durationMs;
            if (tag == null) {
                EditTaskDialog.this.logger.log(header.concat("Lms == null"));
                durationMs = 0L;
            } else {
                durationMs = tag;
            }
            // Only index 1 of the long[] tag holds the step used here. A missing tag or duration
            // tag counts as 0, so the press just re-renders the current value.
            long[] adjustTag = (long[]) view.getTag();
            long adjustMs;
            if (adjustTag == null) {
                EditTaskDialog.this.logger.log(header.concat("Lmsadj == null"));
                adjustMs = 0L;
            } else {
                adjustMs = adjustTag[1];
            }
            long newDurationMs = durationMs + adjustMs;
            // keep the duration between zero and one day
            if (newDurationMs < 0L) {
                // An adjustment that would leave the range is undone rather than clamped, so the
                // duration stays as it was. For example, 600000 ms plus an adjustment of -900000
                // gives -300000, and subtracting the adjustment again restores 600000.
                newDurationMs -= adjustMs;
            }
            if (newDurationMs >= 86400000L) {
                newDurationMs -= adjustMs;
            }
            EditTaskDialog.this.renderDuration(newDurationMs);
            EditTaskDialog dialog = EditTaskDialog.this;
            // The end time is recomputed from the task's start and the new duration. This listener
            // renders both but never writes the duration into task.
            dialog.renderEndTime(dialog.task.startMs, newDurationMs);
            return true;
        }
    };
    public Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            EditTaskDialog dialog = EditTaskDialog.this;
            String header = String.format("%s.CloseClick: ", "Dialog_EditTask");
            try {
                // The closer is queued on the view before dismiss() runs, so it executes after the
                // dismissal. Any exception from either call is only logged.
                dialog.dialogView.post(new DialogCloser(dialog));
                dialog.dialogWindow.dismiss();
            } catch (Exception ex) {
                dialog.app.logError(header, ex, null);
            }
        }
    };
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            EditTaskDialog.this.refresh();
        }
    };
    public Runnable loadTaskRunnable = new Runnable() {
        @Override
        public void run() {
            new LoadTask().execute(new String[]{""});
        }
    };
    public Bitmap photoBitmap = null;
    public Bitmap photoThumbBitmap = null;
    public Runnable deletePhotoRunnable = new Runnable() {
        @Override
        public void run() {
            String.format("%s.RunnableTaskInfoPhotoDelete.run: ", "Dialog_EditTask");
            // Both image views carry the "DELETE" tag so either one shows the pending removal.
            // Nothing is deleted from storage here, and onFieldChanged records the edit.
            EditTaskDialog.this.taskPhotoImage.setTag("DELETE");
            EditTaskDialog.this.taskPhotoFullImage.setTag("DELETE");
            EditTaskDialog dialog = EditTaskDialog.this;
            dialog.taskPhotoImage.setImageBitmap(dialog.app.settings.noPhotoBitmap);
            EditTaskDialog.this.taskPhotoFullImage.setImageBitmap(null);
            EditTaskDialog.this.photoLayout.setVisibility(View.GONE);
            EditTaskDialog.this.addPhotoLabel.setVisibility(View.VISIBLE);
            EditTaskDialog.this.takePhotoLabel.setVisibility(View.VISIBLE);
            EditTaskDialog.this.onFieldChanged();
        }
    };
    public Long selectedGotoId;
    public boolean lateSmsEnabled;
    public String lateSmsTemplate;
    public String lateSmsText;
    public long lateThreshold;
    public boolean gotoSmsEnabled;
    public String smsRecipientNames;
    public String smsRecipients;
    public boolean startSmsEnabled;
    public String startSmsTemplate;
    public String startSmsText;
    public boolean nearSmsEnabled;
    public String nearSmsTemplate;
    public String nearSmsText;
    public long nearDistanceMeters;
    public boolean endSmsEnabled;
    public String endSmsTemplate;
    public String endSmsText;
    public String lateArrivingTemplate;
    public String untilTemplate;
    public String willArriveTemplate;
    public String nearTemplate;
    public String finishedTemplate;
    public String arrivedTemplate;
    public boolean taskChanged;
    public boolean photoChanged;
    public boolean placesChanged;
    public Context context;
    public Resources resources;
    public Lev_ThisApplication app;
    public DateTimeHelper logger;
    public GroupView groupView;
    public LevDatabase.TasksTable.TaskRecord sourceTask;
    public String dialogTitle;
    public LevDatabase.TasksTable.TaskRecord task;
    public Long groupHue;

    public EditTaskDialog(GroupView groupView, LevDatabase.TasksTable.TaskRecord sourceTask, boolean isNewTask,
                          boolean clickGoto, boolean clickPhoto) {
        Long zero = 0L;
        selectedGotoId = zero;
        lateSmsEnabled = true;
        lateSmsTemplate = "";
        lateSmsText = "";
        // Must equal one of the lateRadio Integer tags for a radio to be checked in renderEta.
        // Otherwise none is checked.
        lateThreshold = 60L;
        gotoSmsEnabled = false;
        smsRecipientNames = "";
        smsRecipients = "";
        startSmsEnabled = true;
        startSmsTemplate = "";
        startSmsText = "";
        nearSmsEnabled = true;
        nearSmsTemplate = "";
        this.nearSmsText = "";
        // Matched against the distanceButton Integer tags. A value that matches no tag leaves all
        // four unchecked.
        nearDistanceMeters = 1000L;
        endSmsEnabled = false;
        endSmsTemplate = "";
        this.endSmsText = "";
        // These templates are expanded by formatSms into the message texts.
        lateArrivingTemplate = "$G : $m : late arriving $P";
        untilTemplate = "$G : $m : $F until $E";
        willArriveTemplate = "$G : $m : will arrive $P at $E";
        nearTemplate = "$G : $m : Less than $D from $P";
        finishedTemplate = "$G : $m : $F finished at $A";
        arrivedTemplate = "$G : $m : arrived $P at $A";
        this.taskChanged = false;
        photoChanged = false;
        placesChanged = false;
        String header = "Dialog_EditTask".concat(".NEW: ");
        resources = (context = ContextHolder.context).getResources();
        Lev_ThisApplication applicationContext = (Lev_ThisApplication) context.getApplicationContext();
        app = applicationContext;
        logger = applicationContext.logger;
        // Registers this dialog with the application and replaces any dialog registered before it.
        applicationContext.editTaskDialog = this;
        this.groupView = groupView;
        this.sourceTask = sourceTask;
        groupPage = groupView.groupPage;
        this.isNewTask = isNewTask;
        dialogTitle = resources.getString(isNewTask ? com.torrenia.mobility.trustedlocationaid.R.string.tasks_new_task
                : com.torrenia.mobility.trustedlocationaid.R.string.tasks_edit_task);
        // Edits are made on the clone held in task. Only this one icon key is rewritten, and any
        // other key is kept unchanged.
        if ((task = this.sourceTask.clone()).iconKey.equals("emoji_task_709_list_48")) {
            task.iconKey = "emoji_task_task_709_list_48";
        }
        long flags = task.flags;
        // 224 is 0xE0. When none of those three bits is set and bit 0x2 is, bit 0x80 is added. For
        // example, flags 0x2 become 0x82. Flags that already have any 0xE0 bit are left as they
        // are.
        if (Lev_ThisApplication.hasNoFlags(flags, 224L) && Lev_ThisApplication.hasFlags(flags, 2L)) {
            task.flags = flags | 0x80L;
        }
        LevActivity_Main main = app.mainActivity;
        if (main != null) {
            // Groups are refreshed before reading the page's view, so groupView is replaced by the
            // current one and may become null. groupHue is only set when the main activity exists;
            // otherwise it stays null.
            main.refreshGroups();
            GroupView view = groupPage.groupView;
            this.groupView = view;
            Long hue;
            if (view != null) {
                String groupName = view.groupName;
                hue = view.groupHue;
            } else {
                AppSettings settings = app.settings;
                String defaultGroupName = settings.defaultGroupName;
                hue = (long) settings.defaultGroupHue;
            }
            groupHue = hue;
        }
        try {
            LevDatabase.TasksTable.TaskRecord fromTask = task;
            // Null place ids become 0. Only ids above 1 are looked up, so ids 0 and 1 always leave
            // fromPlace and toPlace null.
            if (fromTask.fromPlaceId == null) {
                fromTask.fromPlaceId = zero;
            }
            if (task.fromPlaceId > 1L) {
                fromPlace = app.database.places.findPlace(groupPage.groupId, task.fromPlaceId);
            }
            LevDatabase.TasksTable.TaskRecord toTask = task;
            if (toTask.toPlaceId == null) {
                toTask.toPlaceId = zero;
            }
            if (task.toPlaceId > 1L) {
                toPlace = app.database.places.findPlace(groupPage.groupId, task.toPlaceId);
            }
            LevDatabase.PlacesTable.PlaceRecord from = fromPlace;
            if (from != null) {
                logger.log(String.format("%s MyFromPlaceRC.PlaceID==%d, MyFromPlaceRC.PlaceLabel==%s", header, from.placeId, from.placeLabel));
            }
            LevDatabase.PlacesTable.PlaceRecord to = toPlace;
            if (to != null) {
                logger.log(String.format("%s MyToPlaceRC.PlaceID==%d, MyToPlaceRC.PlaceLabel==%s", header, to.placeId, to.placeLabel));
            }
            taskSupport = new TaskSupport(app.dataSource, app);
            if (app.nearTransportOnly) {
                nearTemplate = resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.goto_default_sms_near_transport_only);
            }
            // The views must exist before the clicks below, which open the goto or photo section
            // as if the user had tapped them. An exception anywhere in this block is logged and
            // leaves the dialog partly set up.
            buildViews();
            if (clickGoto) {
                gotoButton.performClick();
            }
            if (clickPhoto) {
                photoButton.performClick();
            }
        } catch (Exception ex) {
            app.logError(header, ex, null);
        }
    }

    /**
     * Renders the ETA button, the late-threshold radios and the late SMS from the dialog's fields.
     * etaMs may be null, which means the ETA is not set.
     */
    public static void renderEta(EditTaskDialog dialog, Long etaMs) {
        String header = String.format("%s.renderETA: ", "Dialog_EditTask");
        StringBuilder sb = new StringBuilder("");
        if (etaMs == null) {
            dialog.logger.log(header.concat("GotoETA_ms == null"));
        }
        if (etaMs != null) {
            String nowText = String.format("%s + %s",
                    dialog.resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.goto_now),
                    dialog.logger.formatDuration(Long.valueOf(dialog.gotoStartMs), etaMs));
            dialog.gotoNowText.setText(nowText);
            long nowMs = dialog.logger.nowUtcMs();
            String relativeText;
            if (etaMs > nowMs) {
                dialog.logger.log(header.concat("GotoETA_ms > nowUTCms"));
                long aheadMs = etaMs - nowMs;
                // more than a week away shows the date instead of the time
                Object[] etaArgs = new Object[1];
                DateTimeHelper logger = dialog.logger;
                if (aheadMs > 604800000L) {
                    etaArgs[0] = logger.formatTime(etaMs, "EEE dd MMM");
                } else {
                    etaArgs[0] = logger.formatTime(etaMs, "EEE HH:mm");
                }
                sb.append(String.format("%s", etaArgs));
                sb.append("\n");
                relativeText = String.format("(%s %s)", dialog.resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.goto_in),
                        dialog.logger.formatDuration(Long.valueOf(nowMs), etaMs));
            } else {
                dialog.logger.log(header.concat("GotoETA_ms <= nowUTCms"));
                long lateMs = nowMs - etaMs;
                // Dates more than a week in the past show the day and date instead of the time,
                // mirroring the future case above.
                sb.append(lateMs > 604800000L
                        ? String.format("%s %s",
                        dialog.resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.goto_due),
                        dialog.logger.formatTime(etaMs.longValue(), "EEE dd MMM"))
                        : String.format("%s %s",
                        dialog.resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.goto_due),
                        dialog.logger.formatTime(etaMs.longValue(), "EEE HH:mm")));
                sb.append("\n");
                relativeText = String.format("%s %s", dialog.resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.goto_late),
                        dialog.logger.formatDuration(etaMs, Long.valueOf(nowMs)));
            }
            sb.append(relativeText);
            Lev_ThisApplication app = dialog.app;
            ToggleButton button = dialog.gotoEtaButton;
            button.setChecked(true);
            app.styleToggle(button);
        } else {
            // With no ETA the button is unchecked, and the "now +" text shows the zero span from
            // gotoStartMs to itself.
            sb.append(dialog.resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.goto_not_set));
            Lev_ThisApplication app = dialog.app;
            ToggleButton button = dialog.gotoEtaButton;
            button.setChecked(false);
            app.styleToggle(button);
            String nowText = String.format("%s + %s",
                    dialog.resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.goto_now),
                    dialog.logger.formatDuration(Long.valueOf(dialog.gotoStartMs), Long.valueOf(dialog.gotoStartMs)));
            dialog.gotoNowText.setText(nowText);
        }
        String etaText = sb.toString();
        dialog.logger.log(header + "sb.toString() = " + etaText);
        // The tag is read back into gotoEtaMs, so gotoEtaMs equals etaMs, including null.
        dialog.gotoEtaButton.setTag(etaMs);
        String buttonText = String.format("%s\n%s", dialog.resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.goto_eta),
                etaText);
        dialog.gotoEtaButton.setText(buttonText);
        // Only this single-line text stays on the button. For example, "ETA\nMon 14:30\n(in 2h)"
        // becomes "ETA Mon 14:30 (in 2h)".
        String singleLineText = buttonText.replace("\n", " ");
        dialog.gotoEtaButton.setText(singleLineText);
        dialog.gotoEtaMs = (Long) dialog.gotoEtaButton.getTag();
        // Each radio tag must be an Integer. A null tag fails on unboxing. A match only checks its
        // radio and never unchecks the others.
        if (dialog.lateThreshold == ((Integer) dialog.lateRadio1.getTag()).intValue()) {
            dialog.lateRadio1.setChecked(true);
        }
        if (dialog.lateThreshold == ((Integer) dialog.lateRadio2.getTag()).intValue()) {
            dialog.lateRadio2.setChecked(true);
        }
        if (dialog.lateThreshold == ((Integer) dialog.lateRadio3.getTag()).intValue()) {
            dialog.lateRadio3.setChecked(true);
        }
        if (dialog.lateThreshold == ((Integer) dialog.lateRadio4.getTag()).intValue()) {
            dialog.lateRadio4.setChecked(true);
        }
        Lev_ThisApplication app = dialog.app;
        ToggleButton lateButton = dialog.lateSmsButton;
        boolean lateEnabled = dialog.lateSmsEnabled;
        lateButton.setChecked(lateEnabled);
        app.styleToggle(lateButton);
        dialog.lateSmsEdit.setText(dialog.lateSmsText);
        dialog.lateSmsEdit.setVisibility(dialog.lateSmsEnabled ? View.VISIBLE : View.GONE);
        dialog.lateSmsLayout.setVisibility(!dialog.lateSmsButton.isChecked() ? View.GONE : View.VISIBLE);
        // The late options are always collapsed after a render, whatever the late-SMS state.
        dialog.lateOptionsLayout.setVisibility(View.GONE);
        dialog.lateSmsText = dialog.formatSms(dialog.lateSmsTemplate);
    }

    /**
     * Brings the goto SMS section in line with the enabled flags, recipients, near distance and
     * templates held in the dialog.
     */
    public static void renderSelectGotoSmsFields(EditTaskDialog dialog) {
        String.format("%s.renderSelectGotoSmsFields: ", "Dialog_EditTask");
        boolean hasRecipients = dialog.smsRecipients.length() > 0;
        // Section visibility is only decided when a goto is selected. Otherwise gotoSmsLayout
        // keeps whatever visibility it had.
        if (dialog.selectedGotoId > 0L) {
            // Without SMS permission in the app the whole goto SMS section is hidden and no
            // message text is reformatted.
            if (dialog.app.smsAllowed) {
                dialog.gotoSmsLayout.setVisibility(View.VISIBLE);
                dialog.smsRecipientsLayout.setVisibility(dialog.gotoSmsEnabled ? View.VISIBLE : View.GONE);
                // The start, near and end rows need both SMS enabled and at least one recipient
                // character.
                if (dialog.gotoSmsEnabled && hasRecipients) {
                    dialog.startSmsRow.setVisibility(View.VISIBLE);
                    dialog.nearSmsRow.setVisibility(View.VISIBLE);
                    dialog.endSmsRow.setVisibility(View.VISIBLE);
                } else {
                    dialog.startSmsRow.setVisibility(View.GONE);
                    dialog.nearSmsRow.setVisibility(View.GONE);
                    dialog.endSmsRow.setVisibility(View.GONE);
                }
                dialog.smsHintText.setVisibility(View.VISIBLE);
                dialog.smsKeywordsText.setVisibility(View.VISIBLE);
                // Texts are formatted before being placed in the edits below, so the edits show
                // the current templates.
                dialog.startSmsText = dialog.formatSms(dialog.startSmsTemplate);
                dialog.nearSmsText = dialog.formatSms(dialog.nearSmsTemplate);
                dialog.endSmsText = dialog.formatSms(dialog.endSmsTemplate);
            } else {
                dialog.gotoSmsLayout.setVisibility(View.GONE);
            }
        }
        Lev_ThisApplication app = dialog.app;
        ToggleButton smsButton = dialog.gotoSmsButton;
        boolean smsEnabled = dialog.gotoSmsEnabled;
        smsButton.setChecked(smsEnabled);
        app.styleToggle(smsButton);
        // Repeated outside the goto check so recipient visibility follows the toggle even when no
        // goto is selected.
        dialog.smsRecipientsLayout.setVisibility(dialog.gotoSmsEnabled ? View.VISIBLE : View.GONE);
        // A null name list is normalised so the "To:" label can still be built.
        if (dialog.smsRecipientNames == null) {
            dialog.smsRecipientNames = "";
        }
        String toText = dialog.smsRecipientNames.length() > 0
                ? String.format("%s: %s", dialog.resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.goto_to),
                dialog.smsRecipientNames) : String.format("%s:", dialog.resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.goto_to));
        dialog.smsToLabel.setText(toText);
        dialog.smsRecipientsEdit.setText(dialog.smsRecipients);
        dialog.smsRecipientsEdit.setEnabled(true);
        dialog.smsOptionsButton.setVisibility(dialog.gotoSmsEnabled && hasRecipients ? View.VISIBLE : View.GONE);
        // All four distance toggles are cleared first, so at most those whose tag equals
        // nearDistanceMeters end up checked.
        dialog.distanceButton1.setChecked(false);
        dialog.distanceButton2.setChecked(false);
        dialog.distanceButton3.setChecked(false);
        dialog.distanceButton4.setChecked(false);
        if (dialog.nearDistanceMeters == ((Integer) dialog.distanceButton1.getTag()).intValue()) {
            dialog.distanceButton1.setChecked(true);
        }
        if (dialog.nearDistanceMeters == ((Integer) dialog.distanceButton2.getTag()).intValue()) {
            dialog.distanceButton2.setChecked(true);
        }
        if (dialog.nearDistanceMeters == ((Integer) dialog.distanceButton3.getTag()).intValue()) {
            dialog.distanceButton3.setChecked(true);
        }
        if (dialog.nearDistanceMeters == ((Integer) dialog.distanceButton4.getTag()).intValue()) {
            dialog.distanceButton4.setChecked(true);
        }
        dialog.app.styleOptionToggle(dialog.distanceButton1);
        dialog.app.styleOptionToggle(dialog.distanceButton2);
        dialog.app.styleOptionToggle(dialog.distanceButton3);
        dialog.app.styleOptionToggle(dialog.distanceButton4);
        Lev_ThisApplication startApp = dialog.app;
        ToggleButton startButton = dialog.startSmsButton;
        boolean startEnabled = dialog.startSmsEnabled;
        startButton.setChecked(startEnabled);
        startApp.styleToggle(startButton);
        dialog.startSmsEdit.setText(dialog.startSmsText);
        // Each message edit shows only when its message is enabled and the SMS options toggle is
        // checked.
        dialog.startSmsEdit.setVisibility(dialog.startSmsEnabled && dialog.smsOptionsButton.isChecked() ? View.VISIBLE : View.GONE);
        Lev_ThisApplication nearApp = dialog.app;
        ToggleButton nearButton = dialog.nearSmsButton;
        boolean nearEnabled = dialog.nearSmsEnabled;
        nearButton.setChecked(nearEnabled);
        nearApp.styleToggle(nearButton);
        dialog.nearSmsEdit.setText(dialog.nearSmsText);
        dialog.nearSmsEdit.setVisibility(dialog.nearSmsEnabled && dialog.smsOptionsButton.isChecked() ? View.VISIBLE : View.GONE);
        // Follows the near toggle just set above, not the options toggle.
        dialog.nearSmsLayout.setVisibility(dialog.nearSmsButton.isChecked() ? View.VISIBLE : View.GONE);
        Lev_ThisApplication endApp = dialog.app;
        ToggleButton endButton = dialog.endSmsButton;
        boolean endEnabled = dialog.endSmsEnabled;
        endButton.setChecked(endEnabled);
        endApp.styleToggle(endButton);
        dialog.endSmsEdit.setText(dialog.endSmsText);
        dialog.endSmsEdit.setVisibility(!dialog.endSmsEnabled || !dialog.smsOptionsButton.isChecked() ? View.GONE : View.VISIBLE);
    }
}
