package app.ui.handlers;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import app.log.ActionLog;
import app.util.SharedHelpers;

import com.torrenia.mobility.levmobility.LevActivityFrag_EditImage;
import com.torrenia.mobility.trustedlocationaid.R;

import java.io.File;

/** Dialog: Edit Task Template. */
public class EditTaskDialog {
    public LinearLayout bottomPanel;
    public LinearLayout actionToPlaceLayout;
    public EditText actionStringPromptEdit;
    public LinearLayout datetimeAdjustLayout;
    public LinearLayout enabledSmsLayout;
    public TextView hintText;
    public LinearLayout actionEstCompleteLayout;
    public EditText actionStringSmsFormatEdit;
    public ToggleButton showSatNavToggle;
    public TextView gotoToLabel;
    public EditText descriptionEdit;
    public LinearLayout actionCompleteLayout;
    public ToggleButton actionStringSmsToggle;
    public ToggleButton arriveEtaToggle;
    public EditText gotoToInput;
    public LinearLayout taskInfoImageLayout;
    public LinearLayout actorRoleSection;
    public ToggleButton actionLongToggle;
    public Button minusMinuteButton;
    public TextView durationLabel;
    public LinearLayout dateRow;
    public LinearLayout actorValueSection;
    public TextView actionLongPromptText;
    public Button plusMinuteButton;
    public LinearLayout searchLayout;
    public TextView deleteTaskInfoPhotoText;
    public LinearLayout actionProgress1EditLayout;
    public EditText actionLongPromptEdit;
    public Button minusHourButton;
    public TextView gotoFromLabel;
    public TextView rotateText;
    public LinearLayout actionProgress2EditLayout;
    public EditText actionLongSmsFormatEdit;
    public Button plusHourButton;
    public TextView fromPlaceText;
    public TextView cropText;
    public LinearLayout actionProgress3EditLayout;
    public ToggleButton actionLongSmsToggle;
    public Button minusDateButton;
    public TextView fromContactsText;
    public TextView endLabel;
    public LinearLayout actionPhotoEditLayout;
    public ToggleButton actionDoubleToggle;
    public Button plusDateButton;
    public ToggleButton sendStartSmsToggle;
    public String cachedCustomer;
    public TextView actorTitleView;
    public LinearLayout actionStringEditLayout;
    public TextView actionDoublePromptText;
    public Button minusMonthButton;
    public EditText startSmsEdit;
    public String cachedProject;
    public TextView dateView;
    public LinearLayout actionLongEditLayout;
    public EditText actionDoublePromptEdit;
    public Button plusMonthButton;
    public LinearLayout startSmsLayout;
    public String savedNoteText;
    public ImageView fromPlaceImage;
    public LinearLayout actionDoubleEditLayout;
    public EditText actionDoubleSmsFormatEdit;
    public Button minusYearButton;
    public LinearLayout nearPlaceSmsLayout;
    public String savedNote;
    public ImageView paintImage;
    public LinearLayout actionFromPlaceEditLayout;
    public ToggleButton actionDoubleSmsToggle;
    public Button plusYearButton;
    public LinearLayout endSmsLayout;
    public String cachedTimeText;
    public TextView editTitleView;
    public LinearLayout actionFromPlaceButtonLayout;
    public ToggleButton actionFromPlaceToggle;
    public Button clearDatetimeButton;
    public ToggleButton sendNearPlaceSmsToggle;
    /**
     * Null means no ETA is set. A value is milliseconds in the UTC time base used by
     * nowUtcMillis().
     */
    public Long arriveEtaTime;
    public EditText taskNameEdit;
    public LinearLayout extraRow;
    public TextView actionFromPlacePromptText;
    public ToggleButton scheduleNightToggle;
    public LinearLayout nearPlaceSmsDetailLayout;
    public RelativeLayout contentPanel;
    public LinearLayout actionToPlaceButtonLayout;
    public EditText actionFromPlacePromptEdit;
    public ToggleButton scheduleMorningToggle;
    public EditText nearPlaceSmsEdit;
    public ImageView actorIcon;
    public LinearLayout actionEstCompleteEditLayout;
    public EditText actionFromPlaceSmsFormatEdit;
    public ToggleButton scheduleAfternoonToggle;
    /**
     * The four option toggles set distanceMeters from their Integer tags.
     */
    public ToggleButton delayOption1Toggle;
    public ImageView emojiImage;
    public LinearLayout actionCompleteEditLayout;
    public ToggleButton actionFromPlaceSmsToggle;
    /**
     * Bound to the evening quick-schedule toggle (start of day + 18 h).
     */
    public ToggleButton arrivalToggle;
    public ToggleButton delayOption2Toggle;
    public ImageView dateIcon;
    public ToggleButton actionRefreshActionsToggle;
    public ToggleButton actionToPlaceToggle;
    public ToggleButton scheduleNowToggle;
    public ToggleButton delayOption3Toggle;
    public TextView actorHint;
    public ToggleButton actionShowAllActionsToggle;
    public TextView actionToPlacePromptText;
    public TextView etaSummaryLabel;
    public ToggleButton delayOption4Toggle;
    public TextView actorLabelView;
    public ToggleButton actionCancelToggle;
    public EditText actionToPlacePromptEdit;
    public Button dateMinusButton;
    public ToggleButton sendEndSmsToggle;
    public RelativeLayout actorMemberLayout;
    public TextView actionCancelPromptText;
    public EditText actionToPlaceSmsFormatEdit;
    public Button datePlusButton;
    public EditText endSmsEdit;
    public TextView actorInfoText;
    public EditText actionCancelPromptEdit;
    public ToggleButton actionToPlaceSmsToggle;
    public SeekBar dateAdjustSeekBar;
    public ImageView actorImage;
    public EditText actionCancelSmsFormatEdit;
    /**
     * Bound to the est-complete action toggle.
     */
    public ToggleButton allowSnooze;
    public ToggleButton duration0Toggle;
    public TextView acteeHint;
    public ToggleButton actionCancelSmsToggle;
    public TextView actionEstCompletePromptText;
    public ToggleButton duration1Toggle;
    public TextView objectMemberText;
    public ToggleButton actionStartToggle;
    public EditText actionEstCompletePromptEdit;
    public ToggleButton duration3Toggle;
    public RelativeLayout bottomPanel2;
    public TextView actionStartPromptText;
    public EditText contactEdit;
    public ToggleButton duration6Toggle;
    public TextView durationLabel2;
    public EditText actionStartPromptEdit;
    public ToggleButton actionEstCompleteSmsToggle;
    public ToggleButton duration12Toggle;
    public TextView extraLabel;
    public EditText actionStartSmsFormatEdit;
    public ToggleButton actionCompleteToggle;
    public TextView estCompleteAdjustLabelText;
    public LinearLayout extraRow2;
    public ToggleButton actionStartSmsToggle;
    public TextView actionCompletePromptText;
    public TextView durationValueLabel;
    public View anchorView;
    public TextView presetLabel;
    public ToggleButton actionProgress1Toggle;
    public EditText actionCompletePromptEdit;
    public Button durationMinusButton;
    public LinearLayout buttonRow;
    public ToggleButton addTaskCustom1Toggle;
    public TextView actionProgress1PromptText;
    public EditText actionCompleteSmsFormatEdit;
    public Button durationPlusButton;
    public TextView errorText;
    public ToggleButton addTaskCustomAllToggle;
    public EditText actionProgress1PromptEdit;
    public ToggleButton actionCompleteSmsToggle;
    public SeekBar durationAdjustSeekBar;
    public TextView errorText2;
    public ToggleButton addTaskPillToggle;
    public EditText actionProgress1SmsFormatEdit;
    public LinearLayout enableScheduleEditLayout;
    public TableRow monthRow;
    public ProgressBar progressBar;
    public ToggleButton addTaskAlarmClockToggle;
    public ToggleButton actionProgress1SmsToggle;
    public LinearLayout estimateToCompleteLayout;
    public TableRow yearRow;
    /**
     * Bound to tbKeyboard2, a self-unchecking keyboard toggle that is hidden during delete.
     */
    public ToggleButton alarmToggle;
    public ToggleButton addTaskQuestionToggle;
    public ToggleButton actionProgress2Toggle;
    public ToggleButton taskNoDeleteToggle;
    public LinearLayout gotoStatusRow;
    public long dayLengthMillis;
    /**
     * Bound to tbKeyboard, the second self-unchecking keyboard toggle.
     */
    public ToggleButton cancelToggle;
    public LinearLayout patientPresetsLayout;
    public TextView actionProgress2PromptText;
    public ToggleButton taskDisabledToggle;
    public ToggleButton gotoRepeatToggle;
    /**
     * Start of the current day, computed when the dialog opens. Quick-schedule offsets and weekday
     * labels are added to it.
     */
    public long dayStartMillis;
    public LinearLayout actionRow;
    public ToggleButton addTaskPatientDocumentToggle;
    public EditText actionProgress2PromptEdit;
    public ToggleButton taskUnscheduledToggle;
    public LinearLayout lateArriveAlertDetailLayout;
    public LinearLayout taskTabsLayout;
    public ToggleButton addTaskPatientPrescribeToggle;
    public EditText actionProgress2SmsFormatEdit;
    public String lateAlertText;

    /**
     * Builds the dialog from the current reminderOption settings and opens it. It wires every
     * handler and finishes by choosing the first tab. The dialog is shown before most views are
     * looked up, and all handlers run only after this method has returned.
     */
    public final void showDialog() {
        // Inner handlers that declare no TAG of their own log under this one.
        String TAG = "Dialog_EditTask".concat(".showDialog: ");
        context = AppGlobals.context;
        resources = context.getResources();
        saveLabel = resources.getString(R.string.btn_save);
        deleteLabel = resources.getString(R.string.btn_delete);
        closeLabel = resources.getString(R.string.btn_close);
        reminderOption.refresh();
        // The current UTC instant is formatted to "yyyy-MM-dd" and parsed back, which drops the
        // time of day. For example, 14:35 on a given date becomes 00:00 of that date, as seen by
        // the formatter's and parser's zone. Every quick-schedule offset and weekday label below
        // is measured from this value.
        dayLengthMillis = dayStartMillis = logger.parseDate(logger.formatMillisWith(logger.nowUtcMillis(), "yyyy-MM-dd", ""), "yyyy-MM-dd").getTime();
        // 0 equals View.VISIBLE, so an existing task's delete button is shown unless the check
        // near the end of this method hides it.
        int deleteVisibility = 0;
        modified = false;
        smsLateArrivalDefault = resources.getString(R.string.goto_default_sms_late_arrival);
        smsStartFreeTextDefault = resources.getString(R.string.goto_default_sms_start_freetext);
        resources.getString(R.string.goto_default_sms_start_freetext_no_eta);
        smsStartDefault = resources.getString(R.string.goto_default_sms_start);
        resources.getString(R.string.goto_default_sms_start_no_eta);
        smsNearDefault = resources.getString(R.string.goto_default_sms_near);
        smsEndFreeTextDefault = resources.getString(R.string.goto_default_sms_end_freetext);
        smsEndDefault = resources.getString(R.string.goto_default_sms_end);
        // The cast and longValue() unbox the result, so a null coming back here throws
        // NullPointerException.
        gotoSmsCount = ((Long) app.valueOrDefault(reminderOption.settings.placeId, gotoSmsCount)).longValue();
        cachedCustomer = reminderOption.settings.customer;
        cachedProject = reminderOption.settings.project;
        savedNoteText = reminderOption.settings.noteText;
        savedNote = reminderOption.settings.note;
        cachedTimeText = reminderOption.settings.timeText;
        arriveEtaTime = reminderOption.settings.etaMillis;
        // Any non-zero flag value counts as enabled. The four flags read this way must not be
        // null, or longValue() throws.
        repeatEnabled = reminderOption.settings.repeatFlag.longValue() != 0L;
        lateAlertText = smsLateArrivalDefault;
        repeatSourceText = reminderOption.settings.repeatSource;
        repeatIntervalMinutes = (Long) app.valueOrDefault(reminderOption.settings.repeatInterval, repeatIntervalMinutes);
        gotoSmsEnabled = reminderOption.settings.smsFlag.longValue() != 0L;
        contactName = reminderOption.settings.contactName;
        contactPhone = (String) app.valueOrDefault(reminderOption.settings.contactPhone, contactPhone);
        smsFromEnabled = reminderOption.settings.startSmsFlag.longValue() != 0L;
        startSmsText = smsStartDefault;
        smsFromText = (String) app.valueOrDefault(reminderOption.settings.smsText, smsFromText);
        sendNearPlaceSmsFlag = reminderOption.settings.nearPlaceSmsFlag.longValue() != 0L;
        smsLateText = smsNearDefault;
        defaultGotoMs = reminderOption.settings.defaultGoto;
        distanceMeters = (Long) app.valueOrDefault(reminderOption.settings.distance, distanceMeters);
        smsCustomEnabled = reminderOption.settings.customSmsFlag.longValue() != 0L;
        smsCustomText = smsEndDefault;
        cachedTitle = reminderOption.settings.title;


        layoutDialog = new StyledAlertDialog(app.mainActivity, R.layout.dialog_edit_task_template);
        View view = layoutDialog.contentView;
        layoutDialog.builder.setTitle(dialogTitle);
        layoutDialog.builder.setView(view);
        layoutDialog.builder.setPositiveButton(saveLabel, null);
        layoutDialog.builder.setNegativeButton(deleteLabel, null);
        layoutDialog.builder.setNeutralButton(closeLabel, null);
        layoutDialog.dialog = layoutDialog.builder.create();
        // The title is reset before the first show(). The name field's watcher sets it again
        // whenever the name changes.
        setTaskTitle(null);
        layoutDialog.show();
        // anchorView and buttonRow refer to the same view.
        anchorView = buttonRow = view.findViewById(R.id.llEditTaskTemplate);
        SharedHelpers.applyDialogStyle(dialogTheme, layoutDialog);
        // The title may wrap to several lines. setTextSize(int) is in scaled pixels, so 16 means
        // 16 sp.
        layoutDialog.titleView.setSingleLine(false);
        layoutDialog.titleView.setTextSize(16);
        // button listeners are set after the dialog has been shown
        layoutDialog.positiveButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveClick();
            }
        });
        layoutDialog.negativeButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                String TAG = String.format("%s.DeleteClick: ", "Dialog_EditTask");
                try {
                    // Delete does nothing while the no-delete toggle is checked. The toggle is
                    // read at click time, so its current state decides.
                    if (!taskNoDeleteToggle.isChecked()) {
                        app.logAction(TAG, "action DeleteClick", ActionLog.CLICK);
                        collectFields();
                        // The confirmation only opens if rememberFields() succeeds. When it
                        // returns false, the click ends after collectFields() and nothing is
                        // deleted.
                        if (rememberFields()) {
                            applyFields();
                            alarmToggle.setVisibility(View.GONE);
                            cancelToggle.setVisibility(View.GONE);
                            String ttPhrase1 = resources.getString(R.string.yesno_delete_task);
                            String ttPhrase2 = resources.getString(R.string.yesno_from_group);
                            // The message reads as phrase 1, task name, phrase 2, group name, then
                            // a full stop. A null task or group name would throw here and be
                            // logged by the catch below.
                            String taskGroup = String.format("%s %s %s %s.", ttPhrase1, taskRecord.name, ttPhrase2, taskGroupHolder.group.name);
                            String yesNoTitle = resources.getString(R.string.yesno_confirm_delete);
                            String yesNoButton = resources.getString(R.string.btn_delete);
                            String buttonCancel = resources.getString(R.string.btn_cancel);
                            // loadTaskAction is the only action bound to the confirm button.
                            // Cancel passes null.
                            new YesNoCancelDialog(yesNoTitle, null, taskGroup, null, yesNoButton, null, buttonCancel, loadTaskAction, null, null, app.mainActivity, null);
                        }
                    }
                } catch (Exception e) { app.logError(TAG, e, null); }
            }
        });
        layoutDialog.neutralButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                String TAG = String.format("%s.CloseClickAsk: ", "Dialog_EditTask");
                try {
                    app.logAction(TAG, "action CloseClickAsk", ActionLog.CLICK);
                    logger.log(TAG);
                    // With no unsaved changes the dialog closes without asking. Otherwise the
                    // three answers map to save-and-close, discard (close only) and cancel (no
                    // action).
                    if (modified) {
                        String message = resources.getString(R.string.yesno_unsaved_changes);
                        String title = resources.getString(R.string.yesno_save_changes);
                        String btnPositive = resources.getString(R.string.btn_save);
                        String btnDiscard = resources.getString(R.string.btn_discard);
                        String btnNegative = resources.getString(R.string.btn_cancel);
                        new YesNoCancelDialog(title, null, message, null,
                            btnPositive, btnDiscard, btnNegative, saveAndCloseAction, closeAction, null, app.mainActivity, null);
                    } else {
                        closeAction.run();
                    }
                } catch (Exception e) { app.logError(TAG, e, null); }
            }
        });
        // The close button shows only its icon. The text is cleared right after the icon is set.
        app.updateToggleIconFromResources(layoutDialog.neutralButton, app.iconSet.closeIcon);
        layoutDialog.neutralButton.setText("");


        // prepare layout
        selectGotoPlaceText = view.findViewById(R.id.txtSelectGotoPlace);
        selectGotoPlaceText.setVisibility(View.GONE);
        errorText = view.findViewById(R.id.txtError);
        errorText.setVisibility(View.GONE);
        errorText2 = view.findViewById(R.id.txtPrompt);
        errorText2.setVisibility(View.GONE);
        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        // This toggle works as a one-shot button. It unchecks itself at once, hides the keyboard
        // and clears the error line, and starts hidden.
        alarmToggle = view.findViewById(R.id.tbKeyboard2);
        alarmToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alarmToggle.setChecked(false);
                toggleKeyboardOff();
                errorText.setVisibility(View.GONE);
            }
        });
        alarmToggle.setVisibility(View.GONE);
        alarmToggle.setChecked(false);
        // Same one-shot behaviour as the toggle above, for the second keyboard toggle.
        cancelToggle = view.findViewById(R.id.tbKeyboard);
        cancelToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { cancelToggle.setChecked(false); toggleKeyboardOff(); errorText.setVisibility(View.GONE);  }
        });
        cancelToggle.setVisibility(View.GONE);
        cancelToggle.setChecked(false);


        // Only the tab strip is visible at first. Every tab panel starts GONE until selectTab()
        // shows one at the end of this method.
        actionRow = view.findViewById(R.id.llTaskTemplateEdit);
        actionRow.setVisibility(View.VISIBLE);
        taskTabsLayout = view.findViewById(R.id.llTaskTabs);
        taskTabsLayout.setVisibility(View.VISIBLE);
        footerRow = view.findViewById(R.id.llTaskTabTask);
        footerRow.setVisibility(View.GONE);
        // Tapping the panel applies the form into the record and redraws from it. The actions
        // panel below does the same.
        footerRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFields();
                renderTask();
            }
        });
        peopleTabLayout = view.findViewById(R.id.llTaskTabPeople);
        peopleTabLayout.setVisibility(View.GONE);
        detailsRow = view.findViewById(R.id.llTaskTabActions);
        detailsRow.setVisibility(View.GONE);
        detailsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFields();
                renderTask();
            }
        });
        contentLayout = view.findViewById(R.id.llTaskTabSchedule);
        contentLayout.setVisibility(View.GONE);
        buttonLayout = view.findViewById(R.id.llTaskTabPlaces);
        buttonLayout.setVisibility(View.GONE);
        etaRow = view.findViewById(R.id.llTaskTabMore);
        etaRow.setVisibility(View.GONE);


        // All tab toggles start unchecked, and each one routes its click to selectTab() with
        // itself as the argument.
        generalTab = view.findViewById(R.id.tbTaskTabTask);
        generalTab.setChecked(false);
        generalTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { selectTab((ToggleButton)view); }
        });
        doneToggle = view.findViewById(R.id.tbTaskTabSchedule);
        doneToggle.setChecked(false);
        doneToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { selectTab((ToggleButton)view); }
        });
        flagToggle = view.findViewById(R.id.tbTaskTabPeople);
        flagToggle.setChecked(false);
        flagToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { selectTab((ToggleButton)view); }
        });
        isStarred = view.findViewById(R.id.tbTaskTabActions);
        isStarred.setChecked(false);
        isStarred.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { selectTab((ToggleButton)view); }
        });
        archiveToggle = view.findViewById(R.id.tbTaskTabPlaces);
        archiveToggle.setChecked(false);
        archiveToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { selectTab((ToggleButton)view); }
        });
        callToggle = view.findViewById(R.id.tbTaskTabMore);
        callToggle.setChecked(false);
        callToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { selectTab((ToggleButton)view); }
        });

        advancedTab = view.findViewById(R.id.tbTaskTabSMS);
        advancedTab.setChecked(false);
        advancedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { selectTab((ToggleButton)view); }
        });


        taskNameEdit = view.findViewById(R.id.editTaskName);
        taskNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // The Save button is hidden while the name is empty, so a template cannot be saved
                // without a name. afterTextChanged also fires for programmatic setText, so loading
                // a name into this field sets modified as well.
                layoutDialog.positiveButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                setTaskTitle(s.toString());
                modified = true;
            }
        });

        editTitleView = view.findViewById(R.id.tvTaskTemplateInfo);

        bottomPanel = view.findViewById(R.id.llTaskInfo);
        bottomPanel.setVisibility(app.hideTaskInfo ? View.GONE : View.VISIBLE);
        hintText = view.findViewById(R.id.tvTaskInfoText);
        descriptionEdit = view.findViewById(R.id.editTaskInfoText);
        descriptionEdit.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { } });

        taskInfoImageLayout = view.findViewById(R.id.llTaskInfoImage);
        taskInfoImageLayout.setVisibility(app.hideTaskInfo ? View.GONE : View.VISIBLE);
        dateRow = view.findViewById(R.id.llTaskInfoImageContent);
        dateRow.setVisibility(View.GONE);

        deleteTaskInfoPhotoText = view.findViewById(R.id.txtDeleteTaskInfoPhoto);
        deleteTaskInfoPhotoText.setVisibility(View.VISIBLE);
        deleteTaskInfoPhotoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoDeleteAction.run();
            }
        });

        rotateText = view.findViewById(R.id.txtTaskInfoRotate);
        rotateText.setVisibility(View.VISIBLE);
        rotateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String TAG = String.format("%s.txtTaskInfoRotate.onClick: ", "Dialog_EditTask");
                // Both bitmaps get the same 90-degree turn so the paint layer stays aligned with
                // the photo. The last argument tells the two calls apart.
                rotateTaskInfoImage(imageBitmap, 90, false);
                rotateTaskInfoImage(altImageBitmap, 90, true);
            }
        });

        cropText = view.findViewById(R.id.txtTaskInfoImageCrop);
        cropText.setVisibility(View.VISIBLE);
        cropText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String TAG = String.format("%s.txtEditImageCrop.onClick: ", "Dialog_EditTask");
                Intent intentGroupEdit = new Intent(context, LevActivityFrag_EditImage.class);
                ImageHelper imgHelper = app.iconSet;
                // The bitmaps reach the editor through these shared ImageHelper fields, not
                // through the Intent. They must be set before startActivity, and they keep large
                // Base64 strings out of the Intent.
                imgHelper.taskInfoImageBase64 = imgHelper.bitmapToBase64((imageBitmap));
                imgHelper.taskInfoPaintBase64 = imgHelper.bitmapToBase64((altImageBitmap));
                intentGroupEdit.putExtra("EditMode", "crop");
                intentGroupEdit.putExtra("EditTaskInfoImage", "true");
                // ImageString64 and PaintString64 carry fixed text, not image data. The data is in
                // the imgHelper fields set just above.
                intentGroupEdit.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                intentGroupEdit.putExtra("PaintString64", "Use LTA.IH.PaintString64");
                logger.log(String.format("%s startActivity LevActivityFrag_EditImage ", TAG));
                app.mainActivity.startActivity(intentGroupEdit);
            }
        });

        endLabel = view.findViewById(R.id.txtTaskInfoImagePaint);
        endLabel.setVisibility(View.VISIBLE);
        endLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String TAG = String.format("%s.txtEditImagePaint.onClick: ", "Dialog_EditTask");
                Intent intentGroupEdit = new Intent(context, LevActivityFrag_EditImage.class);
                ImageHelper imgHelper = app.iconSet;
                imgHelper.taskInfoImageBase64 = imgHelper.bitmapToBase64((imageBitmap));
                imgHelper.taskInfoPaintBase64 = imgHelper.bitmapToBase64((altImageBitmap));
                // This is the same hand-off as the crop link. Only the EditMode extra differs
                // ("paint" instead of "crop").
                intentGroupEdit.putExtra("EditMode", "paint");
                intentGroupEdit.putExtra("EditTaskInfoImage", "true");
                intentGroupEdit.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                intentGroupEdit.putExtra("PaintString64", "Use LTA.IH.PaintString64");
                logger.log(String.format("%s startActivity LevActivityFrag_EditImage ", TAG));
                app.mainActivity.startActivity(intentGroupEdit);
            }
        });

        actorTitleView = view.findViewById(R.id.txtTakeTaskInfoPhoto);
        actorTitleView.setVisibility(View.VISIBLE);
        actorTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String TAG = String.format("%s.txtTakePhoto.setOnClickListener.onClick: ", "Dialog_EditTask");
                applyFields();
                boolean doCamera = true;
                try {
                    // Storage permission is only checked on API 23 and later, where runtime
                    // permissions exist. If it is missing, the grant prompt opens and the camera
                    // does not start, so the user has to tap again after granting.
                    if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission((context), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        doCamera = false;
                        String message = resources.getString(R.string.yesno_permission_required_for_photo);
                        String title = resources.getString(R.string.yesno_permissions);
                        String positive = resources.getString(R.string.btn_grant);
                        String negative = resources.getString(R.string.btn_cancel);
                        new YesNoCancelDialog(title, null, message, null, positive, null, negative, grantStorageTask, null, null, app.mainActivity, null);
                    }
                    if (doCamera) {
                        Intent PictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The capture file name is derived from the task id. If it comes back
                        // null, no camera intent is sent and only a log line is written.
                        taskRecord.imageCaptureFileName = app.iconSet.imageCaptureFileName(taskRecord.taskId, "TaskInfo");
                        if (taskRecord.imageCaptureFileName == null) {
                            logger.log(TAG + "EditTaskTemplateRC.ImageCaptureFileName == null");
                        } else {
                            logger.log(TAG + "EditTaskTemplateRC.ImageCaptureFileName == " + taskRecord.imageCaptureFileName);
                            Uri TaskInfoUri = Uri.fromFile(new File(taskRecord.imageCaptureFileName));
                            // The camera app writes the full-size image to this file instead of
                            // returning it in the result Intent.
                            PictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, TaskInfoUri);
                            PictureIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            // Request code 106 marks a camera result, separate from the gallery
                            // request code 156 used below.
                            app.mainActivity.startActivityForResult(PictureIntent, 106);
                        }
                    }
                } catch (Exception e) { app.logError(TAG, e, null); }
            }
        });

        dateView = view.findViewById(R.id.txtTaskInfoFromGallery);
        dateView.setVisibility(View.VISIBLE);
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyFields();
                boolean doGallery = true;
                try {
                    if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission((context), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        doGallery = false;
                        String message = resources.getString(R.string.yesno_permission_required_for_gallery);
                        String title = resources.getString(R.string.yesno_permissions);
                        String positive = resources.getString(R.string.btn_grant);
                        String negative = resources.getString(R.string.btn_cancel);
                        new YesNoCancelDialog(title, null, message, null, positive, null, negative, grantStorageTask, null, null, app.mainActivity, null);
                    }
                    if (doGallery) {
                        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // If no app can handle ACTION_PICK, nothing happens and the user sees no
                        // message.
                        if (gallery.resolveActivity(app.mainActivity.getPackageManager()) != null) {
                            // Request code 156 marks a gallery pick, separate from the camera
                            // request code 106.
                            app.mainActivity.startActivityForResult(gallery, 156);
                            logger.log(String.format("%s galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)", TAG));
                        }
                    }
                } catch (Exception e) { app.logError(TAG, e, null); }
            }
        });

        paintImage = view.findViewById(R.id.imgTaskInfoPaint);
        paintImage.setVisibility(View.VISIBLE);
        fromPlaceImage = view.findViewById(R.id.imgTaskInfoPhoto);
        fromPlaceImage.setVisibility(View.VISIBLE);
        // Tapping the photo does exactly what tapping the rotate link does.
        fromPlaceImage.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { rotateText.performClick(); } });

        contentPanel = view.findViewById(R.id.rlTaskIcon);
        contentPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyFields();
                SelectEmojiDialog popupWindow = new SelectEmojiDialog(null, reminderOption, taskRecord);
                renderTask();
            }
        });
        actorIcon = view.findViewById(R.id.imgEmojiTile);
        emojiImage = view.findViewById(R.id.imgEmoji);


        dateIcon = view.findViewById(R.id.imgTaskActorMember);
        dateIcon.setVisibility(View.VISIBLE);
        actorHint = view.findViewById(R.id.txtTaskActorLabel);
        actorLabelView = view.findViewById(R.id.txtTaskActorMember);
        actorMemberLayout = view.findViewById(R.id.rlTaskActorMember);
        actorMemberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFields();
                boolean greyout = false;
                // The three flags differ from the object picker below. This call passes true in
                // the second position, the object picker in the third.
                SelectMemberDialog selectMember1 = new SelectMemberDialog(reminderOption, app.mainActivity, false, true, false, greyout);
            }
        });
        actorInfoText = view.findViewById(R.id.tvTaskActorInfo);
        actorInfoText.setVisibility(View.VISIBLE);

        actorImage = view.findViewById(R.id.imgTaskObjectMember);
        actorImage.setVisibility(View.VISIBLE);
        acteeHint = view.findViewById(R.id.txtTaskObjectLabel);
        objectMemberText = view.findViewById(R.id.txtTaskObjectMember);
        bottomPanel2 = view.findViewById(R.id.rlTaskObjectMember);
        bottomPanel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFields();
                boolean greyout = false;
                SelectMemberDialog selectMember1 = new SelectMemberDialog(reminderOption, app.mainActivity, false, false, true, greyout);
            }
        });
        durationLabel2 = view.findViewById(R.id.tvTaskObjectInfo);
        durationLabel2.setVisibility(View.VISIBLE);


        extraLabel = view.findViewById(R.id.txtTaskPresetSelected);
        extraRow2 = view.findViewById(R.id.llTaskPresetsGeneral);
        extraRow2.setVisibility(View.GONE);


        presetLabel = view.findViewById(R.id.txtTaskPresetLabel);
        presetLabel.setVisibility(View.VISIBLE);
        addTaskCustom1Toggle = view.findViewById(R.id.tbTasksAddTaskCustom1);
        addTaskCustom1Toggle.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preset returns the record that replaces taskRecord. Unlike most handlers
                // here, no applyFields() runs first, so form edits not yet applied are not copied
                // into the record before it is replaced.
                taskRecord = app.beaconStore.presetCustom1(reminderOption, taskRecord);
                renderPreset();
            }
        });
        addTaskCustomAllToggle = view.findViewById(R.id.tbTasksAddTaskCustomAll);
        addTaskCustomAllToggle.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                taskRecord = app.beaconStore.presetCustomAll(reminderOption, taskRecord);
                renderPreset();
            }
        });
        addTaskPillToggle = view.findViewById(R.id.tbTasksAddTaskPill);
        addTaskPillToggle.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                taskRecord = app.beaconStore.presetPill(reminderOption, taskRecord);
                renderPreset();
            }
        });
        addTaskAlarmClockToggle = view.findViewById(R.id.tbTasksAddTaskAlarmClock);
        addTaskAlarmClockToggle.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                taskRecord = app.beaconStore.presetAlarmClock(reminderOption, taskRecord);
                renderPreset();
            }
        });
        addTaskQuestionToggle = view.findViewById(R.id.tbTasksAddTaskQuestion);
        addTaskQuestionToggle.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                taskRecord = app.beaconStore.presetQuestion(reminderOption, taskRecord);
                renderPreset();
            }
        });


        patientPresetsLayout = view.findViewById(R.id.llTaskPresetsPatient);
        patientPresetsLayout.setVisibility(View.GONE);
        TextView patientLabel = view.findViewById(R.id.txtTaskPresetLabelPatient);
        addTaskPatientDocumentToggle = view.findViewById(R.id.tbTasksAddTaskPatientDocument);
        addTaskPatientDocumentToggle.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                taskRecord = app.beaconStore.presetPatientDocument(reminderOption, taskRecord);
                renderPreset();
            }
        });
        addTaskPatientPrescribeToggle = view.findViewById(R.id.tbTasksAddTaskPatientPrescribe);
        addTaskPatientPrescribeToggle.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                taskRecord = app.beaconStore.presetPatientPrescribe(reminderOption, taskRecord);
                renderPreset();
            }
        });
        presetPatientSurvey1 = view.findViewById(R.id.tbTasksAddTaskPatientSurvey1);
        presetPatientSurvey1.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                taskRecord = app.beaconStore.presetPatientSurvey1(reminderOption, taskRecord);
                renderPreset();
            }
        });
        presetPatientSurvey2 = view.findViewById(R.id.tbTasksAddTaskPatientSurvey2);
        presetPatientSurvey2.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                taskRecord = app.beaconStore.presetPatientSurvey2(reminderOption, taskRecord);
                renderPreset();
            }
        });
        presetPatientSurvey3 = view.findViewById(R.id.tbTasksAddTaskPatientSurvey3);
        presetPatientSurvey3.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                taskRecord = app.beaconStore.presetPatientSurvey3(reminderOption, taskRecord);
                renderPreset();
            }
        });

        // Refresh works as a one-shot button. It unchecks itself before applying and redrawing.
        actionRefreshActionsToggle = view.findViewById(R.id.tbActionRefreshActions);
        actionRefreshActionsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ToggleButton)view).setChecked(false);
                applyFields();
                renderTask();
            }
        });
        actionShowAllActionsToggle = view.findViewById(R.id.tbActionShowAllActions);
        actionShowAllActionsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        app.setToggleChecked(actionShowAllActionsToggle, false);


        // Every action row and its edit panel start GONE. Their visibility is set when the task is
        // rendered.
        actionCancelLayout = view.findViewById(R.id.llActionCancel);
        actionCancelLayout.setVisibility(View.GONE);
        actorRoleSection = view.findViewById(R.id.llActionCancelEdit);
        actorRoleSection.setVisibility(View.GONE);
        actionStartLayout = view.findViewById(R.id.llActionStart);
        actionStartLayout.setVisibility(View.GONE);
        actorValueSection = view.findViewById(R.id.llActionStartEdit);
        actorValueSection.setVisibility(View.GONE);
        actionProgress1Layout = view.findViewById(R.id.llActionProgress1);
        actionProgress1Layout.setVisibility(View.GONE);
        actionProgress1EditLayout = view.findViewById(R.id.llActionProgress1Edit);
        actionProgress1EditLayout.setVisibility(View.GONE);
        actionProgress2Layout = view.findViewById(R.id.llActionProgress2);
        actionProgress2Layout.setVisibility(View.GONE);
        actionProgress2EditLayout = view.findViewById(R.id.llActionProgress2Edit);
        actionProgress2EditLayout.setVisibility(View.GONE);
        actionProgress3Layout = view.findViewById(R.id.llActionProgress3);
        actionProgress3Layout.setVisibility(View.GONE);
        actionProgress3EditLayout = view.findViewById(R.id.llActionProgress3Edit);
        actionProgress3EditLayout.setVisibility(View.GONE);
        actionPhotoLayout = view.findViewById(R.id.llActionPhoto);
        actionPhotoLayout.setVisibility(View.GONE);
        actionPhotoEditLayout = view.findViewById(R.id.llActionPhotoEdit);
        actionPhotoEditLayout.setVisibility(View.GONE);
        actionStringLayout = view.findViewById(R.id.llActionString);
        actionStringLayout.setVisibility(View.GONE);
        actionStringEditLayout = view.findViewById(R.id.llActionStringEdit);
        actionStringEditLayout.setVisibility(View.GONE);
        actionLongLayout = view.findViewById(R.id.llActionLong);
        actionLongLayout.setVisibility(View.GONE);
        actionLongEditLayout = view.findViewById(R.id.llActionLongEdit);
        actionLongEditLayout.setVisibility(View.GONE);
        actionDoubleLayout = view.findViewById(R.id.llActionDouble);
        actionDoubleLayout.setVisibility(View.GONE);
        actionDoubleEditLayout = view.findViewById(R.id.llActionDoubleEdit);
        actionDoubleEditLayout.setVisibility(View.GONE);
        actionFromPlaceLayout = view.findViewById(R.id.llActionFromPlace);
        actionFromPlaceLayout.setVisibility(View.GONE);
        actionFromPlaceEditLayout = view.findViewById(R.id.llActionFromPlaceEdit);
        actionFromPlaceEditLayout.setVisibility(View.GONE);
        actionFromPlaceButtonLayout = view.findViewById(R.id.llActionFromPlaceButton);
        actionFromPlaceButtonLayout.setVisibility(View.GONE);
        actionToPlaceLayout = view.findViewById(R.id.llActionToPlace);
        actionToPlaceLayout.setVisibility(View.GONE);
        extraRow = view.findViewById(R.id.llActionToPlaceEdit);
        extraRow.setVisibility(View.GONE);
        actionToPlaceButtonLayout = view.findViewById(R.id.llActionToPlaceButton);
        actionToPlaceButtonLayout.setVisibility(View.GONE);
        actionEstCompleteLayout = view.findViewById(R.id.llActionEstComplete);
        actionEstCompleteLayout.setVisibility(View.GONE);
        actionEstCompleteEditLayout = view.findViewById(R.id.llActionEstCompleteEdit);
        actionEstCompleteEditLayout.setVisibility(View.GONE);
        actionCompleteLayout = view.findViewById(R.id.llActionComplete);
        actionCompleteLayout.setVisibility(View.GONE);
        actionCompleteEditLayout = view.findViewById(R.id.llActionCompleteEdit);
        actionCompleteEditLayout.setVisibility(View.GONE);

        actionCancelToggle = view.findViewById(R.id.tbActionCancel);
        actionCancelToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        actionCancelPromptText = view.findViewById(R.id.tvActionCancelPrompt);
        actionCancelPromptEdit = view.findViewById(R.id.editActionCancelPrompt);
        // Text set from the record here does not trigger the editor-action listener, so filling
        // the fields does not count as a change.
        actionCancelPromptEdit.setText(taskRecord.cancelPrompt);
        // An editor-action listener fires only when the keyboard's action key or Enter is pressed,
        // not on every keystroke. Text typed without pressing it does not set modified. Returning
        // false keeps the keyboard's default handling of the action.
        actionCancelPromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modified = true;
                return false;
            }
        });
        actionCancelSmsFormatEdit = view.findViewById(R.id.editActionCancelSMSformat);
        actionCancelSmsFormatEdit.setText(taskRecord.cancelSmsFormat);
        actionCancelSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modified = true;
                return false;
            }
        });
        actionCancelSmsToggle = view.findViewById(R.id.tbActionCancelSMS);
        actionCancelSmsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        app.setToggleChecked(actionCancelSmsToggle, false);

        actionStartToggle = view.findViewById(R.id.tbActionStart);
        actionStartToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        actionStartPromptText = view.findViewById(R.id.tvActionStartPrompt);
        actionStartPromptEdit = view.findViewById(R.id.editActionStartPrompt);
        actionStartPromptEdit.setText(taskRecord.startPrompt);
        actionStartPromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modified = true;
                return false;
            }
        });
        actionStartSmsFormatEdit = view.findViewById(R.id.editActionStartSMSformat);
        actionStartSmsFormatEdit.setText(taskRecord.startSmsFormat);
        actionStartSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modified = true;
                return false;
            }
        });
        actionStartSmsToggle = view.findViewById(R.id.tbActionStartSMS);
        actionStartSmsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        app.setToggleChecked(actionStartSmsToggle, false);

        actionProgress1Toggle = view.findViewById(R.id.tbActionProgress1);
        actionProgress1Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        actionProgress1PromptText = view.findViewById(R.id.tvActionProgress1Prompt);
        actionProgress1PromptEdit = view.findViewById(R.id.editActionProgress1Prompt);
        actionProgress1PromptEdit.setText(taskRecord.progress1Prompt);
        actionProgress1PromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modified = true;
                return false;
            }
        });
        actionProgress1SmsFormatEdit = view.findViewById(R.id.editActionProgress1SMSformat);
        actionProgress1SmsFormatEdit.setText(taskRecord.progress1SmsFormat);
        actionProgress1SmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modified = true;
                return false;
            }
        });
        actionProgress1SmsToggle = view.findViewById(R.id.tbActionProgress1SMS);
        actionProgress1SmsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        app.setToggleChecked(actionProgress1SmsToggle, false);

        actionProgress2Toggle = view.findViewById(R.id.tbActionProgress2);
        actionProgress2Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        actionProgress2PromptText = view.findViewById(R.id.tvActionProgress2Prompt);
        actionProgress2PromptEdit = view.findViewById(R.id.editActionProgress2Prompt);
        actionProgress2PromptEdit.setText(taskRecord.progress2Prompt);
        actionProgress2PromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modified = true;
                return false;
            }
        });
        actionProgress2SmsFormatEdit = view.findViewById(R.id.editActionProgress2SMSformat);
        actionProgress2SmsFormatEdit.setText(taskRecord.progress2SmsFormat);
        actionProgress2SmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modified = true;
                return false;
            }
        });
        actionProgress2SmsToggle = view.findViewById(R.id.tbActionProgress2SMS);
        actionProgress2SmsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        app.setToggleChecked(actionProgress2SmsToggle, false);

        actionProgress3Toggle = view.findViewById(R.id.tbActionProgress3);
        actionProgress3Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        actionProgress3PromptText = view.findViewById(R.id.tvActionProgress3Prompt);
        actionProgress3PromptEdit = view.findViewById(R.id.editActionProgress3Prompt);
        actionProgress3PromptEdit.setText(taskRecord.progress3Prompt);
        actionProgress3PromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modified = true;
                return false;
            }
        });
        actionProgress3SmsFormatEdit = view.findViewById(R.id.editActionProgress3SMSformat);
        actionProgress3SmsFormatEdit.setText(taskRecord.progress3SmsFormat);
        actionProgress3SmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modified = true;
                return false;
            }
        });
        actionProgress3SmsToggle = view.findViewById(R.id.tbActionProgress3SMS);
        actionProgress3SmsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        app.setToggleChecked(actionProgress3SmsToggle, false);

        actionPhotoToggle = view.findViewById(R.id.tbActionPhoto);
        actionPhotoToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        actionPhotoPromptText = view.findViewById(R.id.tvActionPhotoPrompt);
        actionPhotoPromptEdit = view.findViewById(R.id.editActionPhotoPrompt);
        actionPhotoPromptEdit.setText(taskRecord.photoPrompt);
        actionPhotoPromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modified = true;
                return false;
            }
        });
        actionPhotoSmsFormatEdit = view.findViewById(R.id.editActionPhotoSMSformat);
        actionPhotoSmsFormatEdit.setText("");
        actionPhotoSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modified = true;
                return false;
            }
        });
        actionPhotoSmsToggle = view.findViewById(R.id.tbActionPhotoSMS);
        actionPhotoSmsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        app.setToggleChecked(actionPhotoSmsToggle, false);


        actionStringToggle = view.findViewById(R.id.tbActionString);
        actionStringToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        actionStringPromptText = view.findViewById(R.id.tvActionStringPrompt);
        actionStringPromptEdit = view.findViewById(R.id.editActionStringPrompt);
        actionStringPromptEdit.setText(taskRecord.stringPrompt);
        actionStringPromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modified = true;
                return false;
            }
        });
        actionStringSmsFormatEdit = view.findViewById(R.id.editActionStringSMSformat);
        actionStringSmsFormatEdit.setText("");
        actionStringSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modified = true;
                return false;
            }
        });
        actionStringSmsToggle = view.findViewById(R.id.tbActionStringSMS);
        actionStringSmsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        app.setToggleChecked(actionStringSmsToggle, false);


        actionLongToggle = view.findViewById(R.id.tbActionLong);
        actionLongToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        actionLongPromptText = view.findViewById(R.id.tvActionLongPrompt);
        actionLongPromptEdit = view.findViewById(R.id.editActionLongPrompt);
        actionLongPromptEdit.setText(taskRecord.longPrompt);
        actionLongPromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modified = true;
                return false;
            }
        });
        actionLongSmsFormatEdit = view.findViewById(R.id.editActionLongSMSformat);
        actionLongSmsFormatEdit.setText("");
        actionLongSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modified = true;
                return false;
            }
        });
        actionLongSmsToggle = view.findViewById(R.id.tbActionLongSMS);
        actionLongSmsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        app.setToggleChecked(actionLongSmsToggle, false);

        actionDoubleToggle = view.findViewById(R.id.tbActionDouble);
        actionDoubleToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        actionDoublePromptText = view.findViewById(R.id.tvActionDoublePrompt);
        actionDoublePromptEdit = view.findViewById(R.id.editActionDoublePrompt);
        actionDoublePromptEdit.setText(taskRecord.doublePrompt);
        actionDoublePromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modified = true;
                return false;
            }
        });
        actionDoubleSmsFormatEdit = view.findViewById(R.id.editActionDoubleSMSformat);
        actionDoubleSmsFormatEdit.setText("");
        actionDoubleSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modified = true;
                return false;
            }
        });
        actionDoubleSmsToggle = view.findViewById(R.id.tbActionDoubleSMS);
        actionDoubleSmsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        app.setToggleChecked(actionDoubleSmsToggle, false);


        actionFromPlaceToggle = view.findViewById(R.id.tbActionFromPlace);
        actionFromPlaceToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        actionFromPlacePromptText = view.findViewById(R.id.tvActionFromPlacePrompt);
        actionFromPlacePromptEdit = view.findViewById(R.id.editActionFromPlacePrompt);
        actionFromPlacePromptEdit.setText(taskRecord.fromPlaceName);
        actionFromPlacePromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modified = true;
                return false;
            }
        });
        actionFromPlaceSmsFormatEdit = view.findViewById(R.id.editActionFromPlaceSMSformat);
        // Both the from-place and to-place SMS format fields load the same placeSmsFormat value
        // from the record.
        actionFromPlaceSmsFormatEdit.setText(taskRecord.placeSmsFormat);
        actionFromPlaceSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modified = true;
                return false;
            }
        });
        actionFromPlaceSmsToggle = view.findViewById(R.id.tbActionFromPlaceSMS);
        actionFromPlaceSmsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        app.setToggleChecked(actionFromPlaceSmsToggle, false);

        actionToPlaceToggle = view.findViewById(R.id.tbActionToPlace);
        actionToPlaceToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        actionToPlacePromptText = view.findViewById(R.id.tvActionToPlacePrompt);
        actionToPlacePromptEdit = view.findViewById(R.id.editActionToPlacePrompt);
        actionToPlacePromptEdit.setText(taskRecord.toPlaceName);
        actionToPlacePromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modified = true;
                return false;
            }
        });
        actionToPlaceSmsFormatEdit = view.findViewById(R.id.editActionToPlaceSMSformat);
        actionToPlaceSmsFormatEdit.setText(taskRecord.placeSmsFormat);
        actionToPlaceSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modified = true;
                return false;
            }
        });
        actionToPlaceSmsToggle = view.findViewById(R.id.tbActionToPlaceSMS);
        actionToPlaceSmsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        app.setToggleChecked(actionToPlaceSmsToggle, false);

        allowSnooze = view.findViewById(R.id.tbActionEstComplete);
        allowSnooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        actionEstCompletePromptText = view.findViewById(R.id.tvActionEstCompletePrompt);
        actionEstCompletePromptEdit = view.findViewById(R.id.editActionEstCompletePrompt);
        actionEstCompletePromptEdit.setText(taskRecord.estCompletePrompt);
        actionEstCompletePromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modified = true;
                return false;
            }
        });
        // This field holds the est-complete SMS format for the record.
        contactEdit = view.findViewById(R.id.editActionEstCompleteSMSformat);
        contactEdit.setText(taskRecord.estCompleteSmsFormat);
        contactEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modified = true;
                return false;
            }
        });
        actionEstCompleteSmsToggle = view.findViewById(R.id.tbActionEstCompleteSMS);
        actionEstCompleteSmsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        app.setToggleChecked(actionEstCompleteSmsToggle, false);


        actionCompleteToggle = view.findViewById(R.id.tbActionComplete);
        actionCompleteToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        actionCompletePromptText = view.findViewById(R.id.tvActionCompletePrompt);
        actionCompletePromptEdit = view.findViewById(R.id.editActionCompletePrompt);
        actionCompletePromptEdit.setText(taskRecord.completePrompt);
        actionCompletePromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modified = true;
                return false;
            }
        });
        actionCompleteSmsFormatEdit = view.findViewById(R.id.editActionCompleteSMSformat);
        actionCompleteSmsFormatEdit.setText(taskRecord.completeSmsFormat);
        actionCompleteSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modified = true;
                return false;
            }
        });
        actionCompleteSmsToggle = view.findViewById(R.id.tbActionCompleteSMS);
        actionCompleteSmsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });
        app.setToggleChecked(actionCompleteSmsToggle, false);


        // This toggle is read by the delete handler at click time. It starts unchecked, so delete
        // is allowed until the user sets it.
        taskNoDeleteToggle = view.findViewById(R.id.tbTaskNoDelete);
        taskNoDeleteToggle.setChecked(false);
        taskNoDeleteToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                applyFields();
                renderTask();
            }
        });


        enableScheduleEditLayout = view.findViewById(R.id.llEnableScheduleEdit);
        enableScheduleEditLayout.setVisibility(View.GONE);
        estimateToCompleteLayout = view.findViewById(R.id.llEstimateToComplete);
        estimateToCompleteLayout.setVisibility(View.GONE);

        // schedule mode toggles: disabled / unscheduled / once / daily, one at a time
        taskDisabledToggle = view.findViewById(R.id.tbTaskDisabled);
        // This handler reads autoEtaToggle and autoSmsToggle, which are only assigned further down
        // this method. That is fine because clicks are delivered after showDialog returns, but the
        // toggles must still be assigned before the user can reach this view.
        taskDisabledToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isChecked() already holds the state after the tap. The unchecked branch
                // therefore means the user turned "disabled" off, and the task goes back to
                // unscheduled rather than staying in no mode.
                if (!taskDisabledToggle.isChecked()) {
                    taskDisabledToggle.setChecked(false);
                    app.updateToggleIcon(taskDisabledToggle);
                    taskUnscheduledToggle.setChecked(true);
                    app.updateToggleIcon(taskUnscheduledToggle);
                    autoEtaToggle.setChecked(false);
                    app.updateToggleIcon(autoEtaToggle);
                } else {
                    taskDisabledToggle.setChecked(true);
                    app.updateToggleIcon(taskDisabledToggle);
                    taskUnscheduledToggle.setChecked(false);
                    app.updateToggleIcon(taskUnscheduledToggle);
                    autoEtaToggle.setChecked(false);
                    app.updateToggleIcon(autoEtaToggle);
                }
                autoSmsToggle.setChecked(false);
                app.updateToggleIcon(autoSmsToggle);
                applyFields();
                renderTask();
            }
        });
        taskUnscheduledToggle = view.findViewById(R.id.tbTaskUnscheduled);
        taskUnscheduledToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping unscheduled always forces the same result whatever its previous state,
                // so it behaves as a radio button and cannot be turned off by a second tap.
                taskDisabledToggle.setChecked(false);
                app.updateToggleIcon(taskDisabledToggle);
                taskUnscheduledToggle.setChecked(true);
                app.updateToggleIcon(taskUnscheduledToggle);
                autoEtaToggle.setChecked(false);
                app.updateToggleIcon(autoEtaToggle);
                autoSmsToggle.setChecked(false);
                app.updateToggleIcon(autoSmsToggle);
                applyFields();
                renderTask();
            }
        });
        // In today mode the label texts change, but the toggle's behaviour stays the same. The on,
        // off and current text are all set to one string, so the label does not change when the
        // state does.
        String disabled = app.todayMode ? resources.getString(R.string.tasks_not_today) : resources.getString(R.string.task_unscheduled);
        taskUnscheduledToggle.setTextOn(disabled);
        taskUnscheduledToggle.setTextOff(disabled);
        taskUnscheduledToggle.setText(disabled);

        autoEtaToggle = view.findViewById(R.id.tbTaskDoOnce);
        autoEtaToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning "once" off moves the task back to unscheduled. Turning it on clears both
                // disabled and unscheduled. Daily is cleared in both cases after the branch.
                if (!autoEtaToggle.isChecked()) {
                    taskDisabledToggle.setChecked(false);
                    app.updateToggleIcon(taskDisabledToggle);
                    taskUnscheduledToggle.setChecked(true);
                    app.updateToggleIcon(taskUnscheduledToggle);
                    autoEtaToggle.setChecked(false);
                    app.updateToggleIcon(autoEtaToggle);
                } else {
                    taskDisabledToggle.setChecked(false);
                    app.updateToggleIcon(taskDisabledToggle);
                    taskUnscheduledToggle.setChecked(false);
                    app.updateToggleIcon(taskUnscheduledToggle);
                    autoEtaToggle.setChecked(true);
                    app.updateToggleIcon(autoEtaToggle);
                }
                autoSmsToggle.setChecked(false);
                app.updateToggleIcon(autoSmsToggle);
                applyFields();
                renderTask();
            }
        });
        String etas = app.todayMode ? resources.getString(R.string.story_today) : resources.getString(R.string.task_once);
        autoEtaToggle.setTextOn(etas);
        autoEtaToggle.setTextOff(etas);
        autoEtaToggle.setText(etas);

        autoSmsToggle = view.findViewById(R.id.tbTaskDaily);
        autoSmsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Daily is the only mode that does not clear itself after the branch, because it
                // is the last toggle in the group and each branch sets it explicitly.
                if (!autoSmsToggle.isChecked()) {
                    taskDisabledToggle.setChecked(false);
                    app.updateToggleIcon(taskDisabledToggle);
                    taskUnscheduledToggle.setChecked(true);
                    app.updateToggleIcon(taskUnscheduledToggle);
                    autoEtaToggle.setChecked(false);
                    app.updateToggleIcon(autoEtaToggle);
                    autoSmsToggle.setChecked(false);
                    app.updateToggleIcon(autoSmsToggle);
                } else {
                    taskDisabledToggle.setChecked(false);
                    app.updateToggleIcon(taskDisabledToggle);
                    taskUnscheduledToggle.setChecked(false);
                    app.updateToggleIcon(taskUnscheduledToggle);
                    autoEtaToggle.setChecked(false);
                    app.updateToggleIcon(autoEtaToggle);
                    autoSmsToggle.setChecked(true);
                    app.updateToggleIcon(autoSmsToggle);
                }
                applyFields();
                renderTask();
            }
        });


        fromPlaceSection = view.findViewById(R.id.llTaskFromPlace);
        fromPlaceSection.setVisibility(View.VISIBLE);
        fromPlaceColourText = view.findViewById(R.id.txtTaskFromPlaceColour);
        fromPlaceColourText.setVisibility(View.VISIBLE);
        fromPlaceToggle = view.findViewById(R.id.tbTaskFromPlace);
        fromPlaceToggle.setVisibility(View.VISIBLE);
        fromPlaceInfoText = view.findViewById(R.id.tvTaskFromPlaceInfo);
        fromPlaceInfoText.setVisibility(View.VISIBLE);
        toPlaceSection = view.findViewById(R.id.llTaskToPlace);
        toPlaceSection.setVisibility(View.VISIBLE);
        toPlaceColourText = view.findViewById(R.id.txtTaskToPlaceColour);
        toPlaceColourText.setVisibility(View.VISIBLE);
        taskToPlaceToggle = view.findViewById(R.id.tbTaskToPlace);
        taskToPlaceToggle.setVisibility(View.VISIBLE);
        toPlaceInfoText = view.findViewById(R.id.tvTaskToPlaceInfo);
        toPlaceInfoText.setVisibility(View.VISIBLE);

        fromPlaceToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View toggleOn) {
                // TAG here is the showDialog TAG captured by the inner class, since this handler
                // declares none of its own.
                app.logActionWithId(TAG, "pressed tbTaskFromPlace", ActionLog.TOGGLE, R.id.tbTaskFromPlace);
                // Checking the toggle opens the place picker, which reports back through
                // applyFromPlaceTask. Unchecking clears the place at once: id 0 means no
                // from-place, and name and detail become null.
                if(((ToggleButton)toggleOn).isChecked()) {
                    PlaceSelectClickListener openPlace = new PlaceSelectClickListener(fromPlace, reminderOption, applyFromPlaceTask, app.mainActivity);
                } else {
                    selectedPlace = null;
                    fromPlace = null;
                    taskRecord.fromPlaceId = 0L;
                    taskRecord.fromPlaceName = null;
                    taskRecord.fromPlaceDetail = null;
                    applyFromPlaceTask.run();
                }
            }
        });
        taskToPlaceToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View toggleOn) {
                app.logActionWithId(TAG, "pressed tbTaskToPlace", ActionLog.TOGGLE, R.id.tbTaskToPlace);
                // This mirrors the from-place toggle. Id 0 with a null name and detail means no
                // to-place, and applyToPlaceTask runs in both cases.
                if(((ToggleButton)toggleOn).isChecked()) {
                    PlaceSelectClickListener openPlace = new PlaceSelectClickListener(toPlace, reminderOption, applyToPlaceTask, app.mainActivity);
                } else {
                    selectedPlace = null;
                    toPlace = null;
                    taskRecord.toPlaceId = 0L;
                    taskRecord.toPlaceName = null;
                    taskRecord.toPlaceDetail = null;
                    applyToPlaceTask.run();
                }
            }
        });


        advancedPanel = view.findViewById(R.id.llConfigSMS);
        advancedPanel.setVisibility(View.GONE);
        showSatNavLayout = view.findViewById(R.id.llShowSatNav);
        showSatNavLayout.setVisibility(View.GONE);
        enterEtaLayout = view.findViewById(R.id.llEnterETA);
        enterEtaLayout.setVisibility(View.GONE);
        datetimeAdjustLayout = view.findViewById(R.id.llDatetimeAdjust);
        datetimeAdjustLayout.setVisibility(View.VISIBLE);


        showSatNavToggle = view.findViewById(R.id.tbShowSatNav);
        showSatNavToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
            }
        });
        // Sat-nav starts checked, unlike the other option toggles, which start unchecked.
        app.setToggleChecked(showSatNavToggle, true);

        arriveEtaToggle = view.findViewById(R.id.tbArriveETA);
        arriveEtaToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToggleButton toggleButton = (ToggleButton)view;
                app.updateToggleIcon(toggleButton);
                if(toggleButton.isChecked()) {
                    logger.log(TAG + "tbArriveETA.onClick: VISIBLE");
                    if(arriveEtaToggle.getTag() == null) {
                        SharedHelpers.logJoined(TAG, "tbArriveETA.onClick: ", "tbArriveETA.getTag() == null", logger);
                    }
                    if(arriveEtaTime == null) {
                        SharedHelpers.logJoined(TAG, "tbArriveETA.onClick: ", "SelectGotoETA_ms == null", logger);
                    }
                    // The ETA is taken from the toggle's tag, not from the etaMillis loaded from
                    // settings. Whatever arriveEtaTime held before is replaced on every check.
                    arriveEtaTime = (Long)arriveEtaToggle.getTag();
                    if(arriveEtaTime == null) {
                        // default ETA: one hour from now
                        arriveEtaTime = logger.nowUtcMillis() + 3600000L;
                    }
                    renderEta(EditTaskDialog.this, arriveEtaTime);
                } else {
                    // Unchecking passes null, which renders the dialog with no ETA while keeping
                    // arriveEtaTime.
                    renderEta(EditTaskDialog.this, null);
                }
            }
        });
        app.setToggleChecked(arriveEtaToggle, false);

        gotoStatusRow = view.findViewById(R.id.llLateArriveAlert);
        gotoStatusRow.setVisibility(View.GONE);
        gotoRepeatToggle = view.findViewById(R.id.tbSendLateArriveAlert);
        gotoRepeatToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                // Each tap inverts repeatEnabled instead of reading the toggle's checked state.
                repeatEnabled = !repeatEnabled;
                renderEta(EditTaskDialog.this, arriveEtaTime);
            }
        });
        app.setToggleChecked(gotoRepeatToggle, false);

        lateArriveAlertDetailLayout = view.findViewById(R.id.llLateArriveAlertdetail);
        lateArriveAlertDetailLayout.setVisibility(gotoRepeatToggle.isChecked() ? View.VISIBLE : View.GONE);
        lateArriveAlertEdit = view.findViewById(R.id.editLateArriveAlert);
        lateRadio1 = view.findViewById(R.id.rbLate1);
        lateRadio2 = view.findViewById(R.id.rbLate2);
        lateRadio3 = view.findViewById(R.id.rbLate3);
        lateRadio4 = view.findViewById(R.id.rbLate4);

        // The tags are boxed as Integer (30, 60, 120 and 300), and the click handlers cast them
        // back to Integer. Changing these to long literals would make those casts throw
        // ClassCastException.
        lateRadio1.setTag(30);
        lateRadio2.setTag(60);
        lateRadio3.setTag(120);
        lateRadio4.setTag(300);
        lateRadio1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen radio's tag becomes repeatIntervalMinutes, so rbLate1 gives 30 and
                // rbLate4 gives 300.
                repeatIntervalMinutes = ((Integer)lateRadio1.getTag()).intValue();
                renderEta(EditTaskDialog.this, arriveEtaTime);
            }
        });
        lateRadio2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeatIntervalMinutes = ((Integer)lateRadio2.getTag()).intValue();
                renderEta(EditTaskDialog.this, arriveEtaTime);
            }
        });
        lateRadio3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeatIntervalMinutes = ((Integer)lateRadio3.getTag()).intValue();
                renderEta(EditTaskDialog.this, arriveEtaTime);
            }
        });
        lateRadio4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeatIntervalMinutes = ((Integer)lateRadio4.getTag()).intValue();
                renderEta(EditTaskDialog.this, arriveEtaTime);
            }
        });


        // quick schedule: night / morning (+6h) / afternoon (+12h) / evening (+18h) from the start of the day
        scheduleNightToggle = view.findViewById(R.id.tbScheduleNight);
        // Each quick-schedule tag is a two-element long[] in the same shape as the other
        // date-adjust tags. The shared long-click listener receives the view and can read its tag
        // from there.
        scheduleNightToggle.setTag(new long[]{0, logger.hoursToMillis(-2)});
        scheduleNightToggle.setOnLongClickListener(dateAdjustLongClickListener);
        scheduleNightToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                ((ToggleButton)view1).setChecked(false);
                taskRecord.startMillis = dayStartMillis;
                // The duration comes from the tag of durationValueLabel, which must hold a Long. A
                // missing tag or an Integer tag fails in this cast before any record field
                // changes. durationValueLabel is assigned later in this method, so it must exist
                // before any quick-schedule click.
                taskRecord.durationMillis = (Long)durationValueLabel.getTag();
                // The end is always derived as start + duration. For example, with duration
                // 3,600,000 ms the night button gives an end of 01:00 on the same day.
                taskRecord.endMillis = taskRecord.startMillis + taskRecord.durationMillis;
                setDateAdjustProgress(taskRecord.startMillis);
                setDurationAdjustProgress(taskRecord.durationMillis);
                renderSchedule(taskRecord.startMillis, taskRecord.durationMillis);
            }
        });

        scheduleMorningToggle = view.findViewById(R.id.tbScheduleMorning);
        scheduleMorningToggle.setTag(new long[]{0, logger.hoursToMillis(-1)});
        scheduleMorningToggle.setOnLongClickListener(dateAdjustLongClickListener);
        scheduleMorningToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                ((ToggleButton)view1).setChecked(false);
                // 21,600,000 ms is 6 h (6 × 3,600,000), so the morning slot starts at 06:00 on the
                // day held in dayStartMillis. With a 1 h duration it ends at 07:00.
                taskRecord.startMillis = dayStartMillis + 21600000L;
                taskRecord.durationMillis = (Long)durationValueLabel.getTag();
                taskRecord.endMillis = taskRecord.startMillis + taskRecord.durationMillis;
                setDateAdjustProgress(taskRecord.startMillis);
                setDurationAdjustProgress(taskRecord.durationMillis);
                renderSchedule(taskRecord.startMillis, taskRecord.durationMillis);
            }
        });

        scheduleAfternoonToggle = view.findViewById(R.id.tbScheduleAfternoon);
        scheduleAfternoonToggle.setTag(new long[]{0, logger.hoursToMillis(1)});
        scheduleAfternoonToggle.setOnLongClickListener(dateAdjustLongClickListener);
        scheduleAfternoonToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                ((ToggleButton)view1).setChecked(false);
                // 43,200,000 ms is 12 h, so the afternoon slot starts at 12:00 on dayStartMillis's
                // day.
                taskRecord.startMillis = dayStartMillis + 43200000L;
                taskRecord.durationMillis = (Long)durationValueLabel.getTag();
                taskRecord.endMillis = taskRecord.startMillis + taskRecord.durationMillis;
                setDateAdjustProgress(taskRecord.startMillis);
                setDurationAdjustProgress(taskRecord.durationMillis);
                renderSchedule(taskRecord.startMillis, taskRecord.durationMillis);
            }
        });

        arrivalToggle = view.findViewById(R.id.tbScheduleEvening);
        arrivalToggle.setTag(new long[]{0, logger.hoursToMillis(2)});
        arrivalToggle.setOnLongClickListener(dateAdjustLongClickListener);
        arrivalToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                ((ToggleButton)view1).setChecked(false);
                // 64,800,000 ms is 18 h, so the evening slot starts at 18:00. A 12 h duration
                // would then end at 06:00 the next day.
                taskRecord.startMillis = dayStartMillis + 64800000L;
                taskRecord.durationMillis = (Long)durationValueLabel.getTag();
                taskRecord.endMillis = taskRecord.startMillis + taskRecord.durationMillis;
                setDateAdjustProgress(taskRecord.startMillis);
                setDurationAdjustProgress(taskRecord.durationMillis);
                renderSchedule(taskRecord.startMillis, taskRecord.durationMillis);
            }
        });

        scheduleNowToggle = view.findViewById(R.id.tbScheduleNow);
        scheduleNowToggle.setVisibility(View.GONE);
        scheduleNowToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ToggleButton)view).setChecked(false);
                // "Now" uses the current instant instead of a fixed offset from the start of the
                // day. Unlike the other quick-schedule buttons, it does not reposition the
                // duration seek bar.
                taskRecord.startMillis = logger.nowUtcMillis();
                taskRecord.durationMillis = (Long)durationValueLabel.getTag();
                taskRecord.endMillis = taskRecord.startMillis + taskRecord.durationMillis;
                setDateAdjustProgress(taskRecord.startMillis);
                renderSchedule(taskRecord.startMillis, taskRecord.durationMillis);
            }
        });

        etaSummaryLabel = view.findViewById(R.id.txtScheduleAdjust);
        etaSummaryLabel.setVisibility(View.VISIBLE);
        dateMinusButton = view.findViewById(R.id.btnMinus);
        datePlusButton = view.findViewById(R.id.btnPlus);
        // Each adjust button's tag is a two-element long[] of signed millisecond steps. The minus
        // button holds the negative of the plus button's pair, in the same order.
        dateMinusButton.setTag(new long[]{logger.minutesToMillis(-5), logger.minutesToMillis(-1)});
        datePlusButton.setTag(new long[]{logger.minutesToMillis(5), logger.minutesToMillis(1)});
        dateMinusButton.setOnClickListener(dateAdjustClickListener);
        datePlusButton.setOnClickListener(dateAdjustClickListener);
        dateMinusButton.setOnLongClickListener(dateAdjustLongClickListener);
        datePlusButton.setOnLongClickListener(dateAdjustLongClickListener);
        dateAdjustSeekBar = view.findViewById(R.id.sbDateAdjust);
        dateAdjustSeekBar.setOnSeekBarChangeListener(dateAdjustListener);


        estCompleteAdjustLabelText = view.findViewById(R.id.txtEstCompleteAdjustLabel);
        estCompleteAdjustLabelText.setText(String.format("%s\n%s", resources.getString(R.string.edittask_label_duration), resources.getString(R.string.edittask_label_action_est_complete)));
        durationValueLabel = view.findViewById(R.id.txtEstCompleteAdjust);
        durationValueLabel.setVisibility(View.VISIBLE);
        duration0Toggle = view.findViewById(R.id.tbDuration0);
        duration0Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                ((ToggleButton)view1).setChecked(false);
                // The duration presets change only the length. startMillis stays where it is, and
                // the end moves to start + duration.
                taskRecord.durationMillis = 0L;
                taskRecord.endMillis = taskRecord.startMillis + taskRecord.durationMillis;
                setDateAdjustProgress(taskRecord.startMillis);
                setDurationAdjustProgress(taskRecord.durationMillis);
                renderSchedule(taskRecord.startMillis, taskRecord.durationMillis);
            }
        });
        duration1Toggle = view.findViewById(R.id.tbDuration1);
        duration1Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                ((ToggleButton)view1).setChecked(false);
                // 3,600,000 ms is 1 h. The next presets are 10,800,000 (3 h), 21,600,000 (6 h) and
                // 43,200,000 (12 h).
                taskRecord.durationMillis = 3600000L;
                taskRecord.endMillis = taskRecord.startMillis + taskRecord.durationMillis;
                setDateAdjustProgress(taskRecord.startMillis);
                setDurationAdjustProgress(taskRecord.durationMillis);
                renderSchedule(taskRecord.startMillis, taskRecord.durationMillis);
            }
        });
        duration3Toggle = view.findViewById(R.id.tbDuration3);
        duration3Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                ((ToggleButton)view1).setChecked(false);
                taskRecord.durationMillis = 10800000L;
                taskRecord.endMillis = taskRecord.startMillis + taskRecord.durationMillis;
                setDateAdjustProgress(taskRecord.startMillis);
                setDurationAdjustProgress(taskRecord.durationMillis);
                renderSchedule(taskRecord.startMillis, taskRecord.durationMillis);
            }
        });
        duration6Toggle = view.findViewById(R.id.tbDuration6);
        duration6Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                ((ToggleButton)view1).setChecked(false);
                taskRecord.durationMillis = 21600000L;
                taskRecord.endMillis = taskRecord.startMillis + taskRecord.durationMillis;
                setDateAdjustProgress(taskRecord.startMillis);
                setDurationAdjustProgress(taskRecord.durationMillis);
                renderSchedule(taskRecord.startMillis, taskRecord.durationMillis);
            }
        });
        duration12Toggle = view.findViewById(R.id.tbDuration12);
        duration12Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                ((ToggleButton)view1).setChecked(false);
                taskRecord.durationMillis = 43200000L;
                taskRecord.endMillis = taskRecord.startMillis + taskRecord.durationMillis;
                setDateAdjustProgress(taskRecord.startMillis);
                setDurationAdjustProgress(taskRecord.durationMillis);
                renderSchedule(taskRecord.startMillis, taskRecord.durationMillis);
            }
        });
        durationMinusButton = view.findViewById(R.id.btnDurationAdjustMinus);
        durationPlusButton = view.findViewById(R.id.btnDurationAdjustPlus);
        durationMinusButton.setTag(new long[] {logger.minutesToMillis(-5), logger.minutesToMillis(-1)});
        durationPlusButton.setTag(new long[] {logger.minutesToMillis(5), logger.minutesToMillis(1)});
        durationMinusButton.setOnClickListener(durationAdjustClickListener);
        durationPlusButton.setOnClickListener(durationAdjustClickListener);
        durationMinusButton.setOnLongClickListener(durationLongClickListener);
        durationPlusButton.setOnLongClickListener(durationLongClickListener);
        durationAdjustSeekBar = view.findViewById(R.id.sbDurationAdjust);
        durationAdjustSeekBar.setOnSeekBarChangeListener(durationAdjustListener);

        minusMinuteButton = view.findViewById(R.id.btnMinusMinute);
        plusMinuteButton = view.findViewById(R.id.btnPlusMinute);
        minusHourButton = view.findViewById(R.id.btnMinusHour);
        plusHourButton = view.findViewById(R.id.btnPlusHour);
        minusDateButton = view.findViewById(R.id.btnMinusDate);
        plusDateButton = view.findViewById(R.id.btnPlusDate);
        minusMonthButton = view.findViewById(R.id.btnMinusMonth);
        plusMonthButton = view.findViewById(R.id.btnPlusMonth);
        minusYearButton = view.findViewById(R.id.btnMinusYear);
        plusYearButton = view.findViewById(R.id.btnPlusYear);
        clearDatetimeButton = view.findViewById(R.id.btnClearDatetime);
        // The month and year rows start hidden, but their buttons are still wired to
        // dateAdjustClickListener.
        monthRow = view.findViewById(R.id.trMonth);
        monthRow.setVisibility(View.GONE);
        yearRow = view.findViewById(R.id.trYear);
        yearRow.setVisibility(View.GONE);
        minusMinuteButton.setTag(new long[] {logger.minutesToMillis(-5), logger.minutesToMillis(-1)});
        plusMinuteButton.setTag(new long[] {logger.minutesToMillis(5), logger.minutesToMillis(1)});
        // For hours, days, months and years both steps are equal, so the action triggered through
        // either listener moves the time by the same amount.
        minusHourButton.setTag(new long[] {logger.hoursToMillis(-1), logger.hoursToMillis(-1)});
        plusHourButton.setTag(new long[] {logger.hoursToMillis(1), logger.hoursToMillis(1)});
        minusDateButton.setTag(new long[] {logger.daysToMillis(-1), logger.daysToMillis(-1)});
        plusDateButton.setTag(new long[] {logger.daysToMillis(1), logger.daysToMillis(1)});
        // A "month" here is a fixed 30 days and a "year" a fixed 365 days, not a calendar month or
        // year. Stepping from the 31st of a month does not land on the same day number.
        minusMonthButton.setTag(new long[] {logger.daysToMillis(-30), logger.daysToMillis(-30)});
        plusMonthButton.setTag(new long[] {logger.daysToMillis(30), logger.daysToMillis(30)});
        minusYearButton.setTag(new long[] {logger.daysToMillis(-365), logger.daysToMillis(-365)});
        plusYearButton.setTag(new long[] {logger.daysToMillis(365), logger.daysToMillis(365)});
        // The clear button's tag is null, unlike the long[] tags on every other button that shares
        // dateAdjustClickListener.
        clearDatetimeButton.setTag(null);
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

        weekday0Toggle = view.findViewById(R.id.tbWeekday0);
        weekday1Toggle = view.findViewById(R.id.tbWeekday1);
        weekday2Toggle = view.findViewById(R.id.tbWeekday2);
        weekday3Toggle = view.findViewById(R.id.tbWeekday3);
        weekday4Toggle = view.findViewById(R.id.tbWeekday4);
        weekday5Toggle = view.findViewById(R.id.tbWeekday5);
        weekday6Toggle = view.findViewById(R.id.tbWeekday6);
        weekday0Toggle.setOnClickListener(weekdayClickListener);
        weekday1Toggle.setOnClickListener(weekdayClickListener);
        weekday2Toggle.setOnClickListener(weekdayClickListener);
        weekday3Toggle.setOnClickListener(weekdayClickListener);
        weekday4Toggle.setOnClickListener(weekdayClickListener);
        weekday5Toggle.setOnClickListener(weekdayClickListener);
        weekday6Toggle.setOnClickListener(weekdayClickListener);

        // weekday labels start from the current day
        String dayofweek = logger.formatMillis(dayStartMillis, "EEE");
        weekday0Toggle.setTextOff(dayofweek);
        weekday0Toggle.setTextOn(dayofweek);
        weekday0Toggle.setText(dayofweek);
        dayofweek = logger.formatMillis(logger.daysToMillis(1) + dayStartMillis, "EEE");
        weekday1Toggle.setTextOff(dayofweek);
        weekday1Toggle.setTextOn(dayofweek);
        weekday1Toggle.setText(dayofweek);
        dayofweek = logger.formatMillis(logger.daysToMillis(2) + dayStartMillis, "EEE");
        weekday2Toggle.setTextOff(dayofweek);
        weekday2Toggle.setTextOn(dayofweek);
        weekday2Toggle.setText(dayofweek);
        dayofweek = logger.formatMillis(logger.daysToMillis(3) + dayStartMillis, "EEE");
        weekday3Toggle.setTextOff(dayofweek);
        weekday3Toggle.setTextOn(dayofweek);
        weekday3Toggle.setText(dayofweek);
        dayofweek = logger.formatMillis(logger.daysToMillis(4) + dayStartMillis, "EEE");
        weekday4Toggle.setTextOff(dayofweek);
        weekday4Toggle.setTextOn(dayofweek);
        weekday4Toggle.setText(dayofweek);
        dayofweek = logger.formatMillis(logger.daysToMillis(5) + dayStartMillis, "EEE");
        weekday5Toggle.setTextOff(dayofweek);
        weekday5Toggle.setTextOn(dayofweek);
        weekday5Toggle.setText(dayofweek);
        dayofweek = logger.formatMillis(logger.daysToMillis(6) + dayStartMillis, "EEE");
        weekday6Toggle.setTextOff(dayofweek);
        weekday6Toggle.setTextOn(dayofweek);
        weekday6Toggle.setText(dayofweek);


        editModeToggle = view.findViewById(R.id.tbEditMode);
        editModeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renderSms(EditTaskDialog.this);
            }
        });

        enableSmsToggle = view.findViewById(R.id.tbEnableSMS);
        enableSmsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean doPermissionTask = true;
                app.updateToggleIcon((ToggleButton)view);
                if (enableSmsToggle.isChecked()) {
                    // SEND_SMS is a runtime permission from API 23 on. Without it, the grant
                    // prompt opens, the toggle is reset to unchecked, and gotoSmsEnabled is left
                    // unchanged.
                    if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission((context), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                        doPermissionTask = false;
                        String title = resources.getString(R.string.yesno_permissions);
                        String message = resources.getString(R.string.yesno_permission_required_for_sms);
                        String positive = resources.getString(R.string.btn_grant);
                        String negative = resources.getString(R.string.btn_cancel);
                        YesNoCancelDialog permissionRequired = new YesNoCancelDialog(title, null, message, null, positive, null, negative, grantSmsPermissionAction, null, null, app.mainActivity, null);
                        enableSmsToggle.setChecked(false);
                        app.updateToggleIcon(enableSmsToggle);
                    }
                }
                // gotoSmsEnabled flips on every tap that passes the permission check. It is
                // inverted rather than set from the toggle, so it relies on the toggle and the
                // flag already agreeing.
                if(doPermissionTask) {
                    gotoSmsEnabled = !gotoSmsEnabled;
                    renderSms(EditTaskDialog.this);
                }
            }
        });
        app.setToggleChecked(enableSmsToggle, false);
        enabledSmsLayout = view.findViewById(R.id.llEnabledSMS);
        gotoToLabel = view.findViewById(R.id.txtNameForSMS);
        gotoToInput = view.findViewById(R.id.editPhoneNumberForSMS);
        gotoToInput.setOnEditorActionListener(
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The number is read only when the keyboard action fires. An empty number also
                    // clears contactName, so a name is never kept without a phone number.
                    contactPhone = gotoToInput.getText().toString();
                    if(contactPhone.length() <= 0) { contactName = ""; }
                    renderSms(EditTaskDialog.this);
                    modified = true;
                    return false;
                }
            }
        );
        durationLabel = view.findViewById(R.id.txtSearchPhone);
        durationLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap shows or hides the search panel and re-enables the number field.
                // searchLayout is assigned just below, which is in time because clicks arrive
                // after this method returns.
                int isVisible = searchLayout.getVisibility();
                isVisible = isVisible == View.VISIBLE ? View.GONE : View.VISIBLE;
                searchLayout.setVisibility(isVisible);
                gotoToInput.setEnabled(true);
            }
        });
        searchLayout = view.findViewById(R.id.llSearch);
        gotoFromLabel = view.findViewById(R.id.txtToPlace);
        gotoFromLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaceSearchTask search = new PlaceSearchTask(null);
                search.execute(new String[]{""});
            }
        });
        fromPlaceText = view.findViewById(R.id.txtFromPlace);
        fromPlaceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This restores the contact name and number from the note values copied out of
                // settings when the dialog opened.
                contactName = savedNoteText;
                contactPhone = savedNote;
                renderSms(EditTaskDialog.this);
                searchLayout.setVisibility(View.GONE);
                gotoToInput.setEnabled(true);
            }
        });
        fromContactsText = view.findViewById(R.id.txtFromContacts);
        fromContactsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean doPermissionTask = true;
                logger.log(String.format("%s onClick", TAG));
                // read contacts permission
                if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission((context), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    doPermissionTask = false;
                    String title = resources.getString(R.string.yesno_permissions);
                    String message = resources.getString(R.string.yesno_permission_required_for_contacts);
                    String positive = resources.getString(R.string.btn_grant);
                    String negative = resources.getString(R.string.btn_cancel);
                    new YesNoCancelDialog(title, null, message, null, positive, null, negative, grantContactsTask, null, null, app.mainActivity, null);
                }
                if (doPermissionTask) {
                    if (app.geofenceHelper == null) {
                        ContactSearch contactSearch = new ContactSearch(reminderOption);
                    }
                    // The picked contact is delivered through applyContactTask. The search panel
                    // closes and the number field is re-enabled right away, without waiting for
                    // the pick.
                    app.geofenceHelper.pickContact(applyContactTask, 0, null);
                    searchLayout.setVisibility(View.GONE);
                    gotoToInput.setEnabled(true);
                }
            }
        });
        sendStartSmsToggle = view.findViewById(R.id.tbSendStartSMS);
        sendStartSmsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                smsFromEnabled = !smsFromEnabled;
                renderSms(EditTaskDialog.this);
            }
        });
        app.setToggleChecked(sendStartSmsToggle, false);

        startSmsEdit = view.findViewById(R.id.editStartSMS);
        startSmsLayout = view.findViewById(R.id.llStartSMS);
        nearPlaceSmsLayout = view.findViewById(R.id.llNearPlaceSMS);
        endSmsLayout = view.findViewById(R.id.llEndSMS);
        sendNearPlaceSmsToggle = view.findViewById(R.id.tbSendNearPlaceSMS);
        sendNearPlaceSmsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                sendNearPlaceSmsFlag = !sendNearPlaceSmsFlag;
                renderSms(EditTaskDialog.this);
            }
        });
        app.setToggleChecked(sendNearPlaceSmsToggle, false);

        nearPlaceSmsDetailLayout = view.findViewById(R.id.llNearPlaceSMSdetail);
        nearPlaceSmsDetailLayout.setVisibility(sendNearPlaceSmsToggle.isChecked() ? View.VISIBLE : View.GONE);
        nearPlaceSmsEdit = view.findViewById(R.id.editNearPlaceSMS);
        delayOption1Toggle = view.findViewById(R.id.tb1);
        delayOption2Toggle = view.findViewById(R.id.tb2);
        delayOption3Toggle = view.findViewById(R.id.tb3);
        delayOption4Toggle = view.findViewById(R.id.tb4);
        // These tags are boxed Integer values (500, 1000, 2000 and 5000) and are cast back to
        // Integer in the handlers below, so they must stay int literals.
        delayOption1Toggle.setTag(500);
        delayOption2Toggle.setTag(1000);
        delayOption3Toggle.setTag(2000);
        delayOption4Toggle.setTag(5000);
        delayOption1Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected option's tag becomes distanceMeters. For example, tb3 sets 2000.
                distanceMeters = ((Integer)delayOption1Toggle.getTag()).intValue();
                renderSms(EditTaskDialog.this);
            }
        });
        delayOption2Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                distanceMeters = ((Integer)delayOption2Toggle.getTag()).intValue();
                renderSms(EditTaskDialog.this);
            }
        });
        delayOption3Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                distanceMeters = ((Integer)delayOption3Toggle.getTag()).intValue();
                renderSms(EditTaskDialog.this);
            }
        });
        delayOption4Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                distanceMeters = ((Integer)delayOption4Toggle.getTag()).intValue();
                renderSms(EditTaskDialog.this);
            }
        });


        sendEndSmsToggle = view.findViewById(R.id.tbSendEndSMS);
        sendEndSmsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                smsCustomEnabled = !smsCustomEnabled;
                renderSms(EditTaskDialog.this);
            }
        });
        app.setToggleChecked(sendEndSmsToggle, false);
        endSmsEdit = view.findViewById(R.id.editEndSMS);

        layoutDialog.show();
        logger.log(String.format("%s SelectGotoPlaceID=%d", TAG, gotoSmsCount));
        // A zero count turns SMS off, whatever was loaded from settings.
        if (gotoSmsCount.longValue() == 0L) {
            gotoSmsEnabled = false;
        } else if (gotoSmsCount.longValue() != 1L) {
            gotoSmsCount.longValue();
        }

        // delete is only offered for a task that already exists
        layoutDialog.negativeButton.setVisibility(taskRecord.primaryKey == null ? View.GONE : deleteVisibility);

        ToggleButton firstTab;
        // An existing task opens on the general tab, except that preset ids 219 and 220 open on
        // the places tab. A new task opens on the schedule tab. presetId must not be null here, or
        // intValue() throws.
        if (editExisting) {
            int presetId = taskRecord.presetId.intValue();
            firstTab = presetId != 219 && presetId != 220 ? generalTab : archiveToggle;
        } else {
            firstTab = doneToggle;
        }
        // The first tab is selected before updateLayout() and renderPreset(), so they render with
        // a panel already chosen.
        selectTab(firstTab);
        updateLayout();
        renderPreset();
    }
}
