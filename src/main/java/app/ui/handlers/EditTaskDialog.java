/*
 * Builds and runs the task edit dialog. The constructor clones the given task record, adjusts its
 * schedule flags and looks up its from and to places, then calls showDialog, which inflates the
 * layout, wires every listener and renders the record. Edits flow from the views into taskRecord
 * through applyFields, collectFlags and renderSchedule, and back out through renderTask, renderEta
 * and renderSelectGotoSmsFields, so most listeners call applyFields and then renderTask. The
 * schedule start and duration live in view tags and in two five-minute seek bars, which keep their
 * leftover milliseconds in their own tags. Saving and deleting run as AsyncTasks that write
 * through DbOperations and, on success, close the dialog through the Close button; allDayFlag and
 * deleteInProgress keep a second run from starting while one is busy.
 */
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
import com.torrenia.mobility.levmobility.LevActivityFrag_EditImage;
import com.torrenia.mobility.trustedlocationaid.R;
import java.io.File;
import android.content.res.Resources;
import android.widget.RadioButton;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.view.inputmethod.InputMethodManager;
import app.util.ColourApplier;
import android.os.AsyncTask;

/**
 * Holds the views and state of the task edit dialog. The start time stays inside the day that
 * begins at dayStartMillis and the duration stays under 24 hours. Chosen places and contacts are
 * copied into taskRecord.
 */
public class EditTaskDialog
{
    /**
     * Wraps the alert builder, the dialog it creates, the three buttons, the content view and the
     * title view. showDialog creates it. The save and delete tasks hide its positive and negative
     * buttons while they run, and those buttons stay hidden afterwards.
     */
    public StyledAlertDialog layoutDialog;
    /**
     * Set by the name watcher, by the IME action of each prompt and format edit, by the phone
     * number edit, by photo deletion and by applySelectedContact. The Close button asks about
     * unsaved changes only while this is true. A successful save or delete clears it before
     * clicking Close, so the dialog then closes without asking.
     */
    public boolean modified;
    /**
     * Button captions read from resources at the start of showDialog, before the builder uses
     * them.
     */
    public String saveLabel;
    public String deleteLabel;
    public String closeLabel;
    /**
     * Raw late-arrival SMS template from resources. renderEta passes it through formatSms and
     * stores the result in lateAlertText.
     */
    public String smsLateArrivalDefault;
    public String smsStartFreeTextDefault;
    /**
     * Raw start, near and end SMS templates. When a goto place is selected and app.isBlocked is
     * set, renderSelectGotoSmsFields expands them with formatSms into startSmsText, nearSmsText
     * and endSmsText on every call.
     */
    public String smsStartDefault;
    public String smsNearDefault;
    public String smsEndFreeTextDefault;
    public String smsEndDefault;
    public String repeatSourceText;
    public String smsFromText;
    public Long defaultGotoMs;
    public TextView selectGotoPlaceText;
    public LinearLayout showSatNavLayout;
    public LinearLayout actionFromPlaceLayout;
    public LinearLayout peopleTabLayout;
    public ToggleButton weekday0Toggle, weekday1Toggle, weekday2Toggle, weekday3Toggle, weekday4Toggle, weekday5Toggle, weekday6Toggle;
    public LinearLayout bottomPanel;
    public LinearLayout actionToPlaceLayout;
    public EditText actionStringPromptEdit;
    public LinearLayout datetimeAdjustLayout;
    public LinearLayout enabledSmsLayout;
    public TextView taskDetailsView;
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
    public LinearLayout actionCancelEditLayout;
    public ToggleButton actionLongToggle;
    public Button minusMinuteButton;
    public TextView durationLabel;
    public LinearLayout photoLayout;
    public LinearLayout actionStartEditLayout;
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
    public TextView takePhotoLabel;
    public LinearLayout actionStringEditLayout;
    public TextView actionDoublePromptText;
    public Button minusMonthButton;
    public EditText startSmsEdit;
    public String cachedProject;
    public TextView addPhotoLabel;
    public LinearLayout actionLongEditLayout;
    public EditText actionDoublePromptEdit;
    public Button plusMonthButton;
    public LinearLayout startSmsLayout;
    public String savedNoteText;
    public ImageView taskPhotoImage;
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
     * Goto ETA in epoch milliseconds, or null when no ETA is set. renderEta stores its argument as
     * the ETA toggle's tag and reads it back here, so after each renderEta call the field and the
     * tag hold the same value. formatSms prints it for $E.
     */
    public Long arriveEtaTime;
    public EditText taskNameEdit;
    public LinearLayout actionToPlaceEditLayout;
    public TextView actionFromPlacePromptText;
    public ToggleButton scheduleNightToggle;
    public LinearLayout nearPlaceSmsDetailLayout;
    public RelativeLayout contentPanel;
    public LinearLayout actionToPlaceButtonLayout;
    public EditText actionFromPlacePromptEdit;
    public ToggleButton scheduleMorningToggle;
    public EditText nearPlaceSmsEdit;
    public ImageView emojiIcon;
    public LinearLayout actionEstCompleteEditLayout;
    public EditText actionFromPlaceSmsFormatEdit;
    public ToggleButton scheduleAfternoonToggle;
    public ToggleButton delayOption1Toggle;
    public ImageView emojiBlankIcon;
    public LinearLayout actionCompleteEditLayout;
    public ToggleButton actionFromPlaceSmsToggle;
    public ToggleButton arrivalToggle;
    public ToggleButton delayOption2Toggle;
    public ImageView actorIcon;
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
    public TextView actorIdentifiersView;
    public EditText actionCancelPromptEdit;
    public ToggleButton actionToPlaceSmsToggle;
    public SeekBar dateAdjustSeekBar;
    public ImageView objectIcon;
    public EditText actionCancelSmsFormatEdit;
    public ToggleButton allowSnooze;
    public ToggleButton duration0Toggle;
    public TextView acteeHint;
    public ToggleButton actionCancelSmsToggle;
    public TextView actionEstCompletePromptText;
    public ToggleButton duration1Toggle;
    public TextView objectLabelView;
    public ToggleButton actionStartToggle;
    public EditText actionEstCompletePromptEdit;
    public ToggleButton duration3Toggle;
    public RelativeLayout bottomPanel2;
    public TextView actionStartPromptText;
    public EditText actionEstCompleteSmsFormatEdit;
    public ToggleButton duration6Toggle;
    public TextView objectIdentifiersView;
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
    public ToggleButton alarmToggle;
    public ToggleButton addTaskQuestionToggle;
    public ToggleButton actionProgress2Toggle;
    public ToggleButton taskNoDeleteToggle;
    public LinearLayout gotoStatusRow;
    public long dayLengthMillis;
    public ToggleButton cancelToggle;
    public LinearLayout patientPresetsLayout;
    public TextView actionProgress2PromptText;
    public ToggleButton taskDisabledToggle;
    public ToggleButton gotoRepeatToggle;
    /**
     * Start of the current day, produced by formatting now as yyyy-MM-dd and parsing it back. The
     * date seek bar, the quick schedule buttons, renderSchedule's null fallback and the bounds in
     * both date adjust listeners all measure from this value.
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
    public String selectedContactName;
    public String selectedContactNumber;
    public String textE5;
    public String textH5;
    public String textI5;
    public boolean flagL5;
    public Resources resources;
    /**
     * Application object reached through the context. It supplies the icon set, the local
     * database, the toggle-icon helpers, the main activity and the flags isBlocked, isConnected
     * and simpleLabels that are read throughout the dialog.
     */
    public Lev_ThisApplication app;
    /**
     * Date and time helper, used for every log line and also for all time conversions and
     * formatting: minutesToMs, hoursToMs, dayToMs, formatMillis, formatInterval and nowUtcMillis.
     */
    public DateTimeHelper logger;
    /**
     * Clone of the template being edited. applyFields, collectFlags and renderSchedule copy the
     * views into it, the save and delete tasks send it to the database, and the preset buttons
     * replace it with a new record.
     */
    public LocalDatabase.TaskTemplateTable.TaskRecord taskRecord;
    public LinearLayout layoutA;
    public LinearLayout layoutA0;
    public EditText editA1;
    public LinearLayout layoutA2;
    public LinearLayout layoutA3;
    public TextView labelB;
    public LinearLayout layoutB0;
    public EditText editB1;
    public ToggleButton toggleB2;
    public TextView labelB3;
    public EditText editC;
    public LinearLayout layoutC0;
    public ToggleButton toggleC1;
    public ToggleButton toggleC2;
    public EditText editC3;
    public LinearLayout layoutD;
    public LinearLayout layoutD0;
    public ToggleButton toggleD1;
    public Button buttonD2;
    public TextView labelD3;
    public LinearLayout layoutE;
    public LinearLayout layoutE0;
    public TextView labelE1;
    public Button buttonE2;
    public LinearLayout layoutE3;
    public TextView labelF;
    public LinearLayout layoutF0;
    public EditText editF1;
    public Button buttonF2;
    public TextView labelF3;
    public TextView labelG;
    public LinearLayout layoutG0;
    public EditText editG1;
    public Button buttonG2;
    public TextView labelG3;
    public TextView labelH;
    public LinearLayout layoutH0;
    public ToggleButton toggleH1;
    public Button buttonH2;
    public TextView labelH3;
    public TextView labelI;
    public LinearLayout layoutI0;
    public ToggleButton toggleI1;
    public Button buttonI2;
    public ToggleButton toggleI3;
    public String textI4;
    public TextView labelJ;
    public LinearLayout layoutJ0;
    public TextView labelJ1;
    public Button buttonJ2;
    public EditText editJ3;
    public String textJ4;
    public TextView labelK;
    public LinearLayout layoutK0;
    public EditText editK1;
    public Button buttonK2;
    public LinearLayout layoutK3;
    public String textK4;
    public ImageView imageL;
    public LinearLayout layoutL0;
    public EditText editL1;
    public Button buttonL2;
    public LinearLayout layoutL3;
    public String textL4;
    public ImageView imageM;
    public LinearLayout layoutM0;
    public ToggleButton toggleM1;
    public Button buttonM2;
    public LinearLayout layoutM3;
    public String textM4;
    public TextView labelN;
    public LinearLayout layoutN0;
    public ToggleButton toggleN1;
    public Button buttonN2;
    public ToggleButton toggleN3;
    public Long valueN4;
    public EditText editO;
    public LinearLayout layoutO0;
    public TextView labelO1;
    public ToggleButton toggleO2;
    public LinearLayout layoutO3;
    public RelativeLayout panelP;
    public LinearLayout layoutP0;
    public EditText editP1;
    public ToggleButton toggleP2;
    public EditText editP3;
    public ImageView imageQ;
    public LinearLayout layoutQ0;
    public EditText editQ1;
    public ToggleButton toggleQ2;
    public ToggleButton toggleQ3;
    public ImageView imageR;
    public LinearLayout layoutR0;
    public ToggleButton toggleR1;
    public ToggleButton toggleR2;
    public ToggleButton toggleR3;
    public ImageView imageS;
    public ToggleButton toggleS0;
    public ToggleButton toggleS1;
    public ToggleButton toggleS2;
    public ToggleButton toggleS3;
    public TextView labelT;
    public ToggleButton toggleT0;
    public TextView labelT1;
    public ToggleButton toggleT3;
    public TextView labelU;
    public ToggleButton toggleU0;
    public EditText editU1;
    public Button buttonU2;
    public ToggleButton toggleU3;
    public RelativeLayout panelV;
    public TextView labelV0;
    public EditText editV1;
    public Button buttonV2;
    public EditText editV3;
    public TextView labelW;
    public EditText editW0;
    public ToggleButton toggleW1;
    public ImageView imageX;
    public EditText editX0;
    public ToggleButton toggleX1;
    public ToggleButton toggleX2;
    public TextView labelY;
    public ToggleButton toggleY0;
    public TextView labelY1;
    public ToggleButton toggleY2;
    public TextView labelZ;
    public ToggleButton toggleZ0;
    public EditText editZ1;
    public ToggleButton toggleZ2;
    public RelativeLayout panela0;
    public TextView labela1;
    public EditText edita2;
    public ToggleButton togglea3;
    public TextView labelb0;
    public EditText editb1;
    public ToggleButton toggleb2;
    public ToggleButton toggleb3;
    public TextView labelc0;
    public EditText editc1;
    public ToggleButton togglec2;
    public TextView labelc3;
    public LinearLayout layoutd0;
    public ToggleButton toggled1;
    public TextView labeld2;
    public TextView labele0;
    public ToggleButton togglee1;
    public EditText edite2;
    public Button buttone3;
    public LinearLayout layoutf;
    public ToggleButton togglef0;
    public TextView labelf1;
    public EditText editf2;
    public Button buttonf3;
    public TextView labelg;
    public ToggleButton toggleg0;
    public EditText editg1;
    public ToggleButton toggleg2;
    public TextView labelh;
    public ToggleButton toggleh0;
    public EditText edith1;
    public LinearLayout layouth2;
    public TableRow rowh3;
    public ToggleButton togglei0;
    public ToggleButton togglei1;
    public LinearLayout layouti2;
    public TableRow rowi3;
    public ToggleButton togglej;
    public ToggleButton togglej0;
    public ToggleButton togglej1;
    public ToggleButton togglej2;
    public LinearLayout layoutj3;
    public ToggleButton togglek;
    public LinearLayout layoutk0;
    public TextView labelk1;
    public ToggleButton togglek2;
    public ToggleButton togglek3;
    public long valuek4;
    public LinearLayout layoutl;
    public ToggleButton togglel0;
    public EditText editl1;
    public ToggleButton togglel2;
    public LinearLayout layoutl3;
    public LinearLayout layoutm;
    public ToggleButton togglem0;
    public EditText editm1;
    public ToggleButton togglem2;
    public EditText editm3;
    public LinearLayout layoutn;
    public ToggleButton togglen0;
    public ToggleButton togglen1;
    public ToggleButton togglen2;
    public RadioButton radion3;
    public LinearLayout layouto;
    public ToggleButton toggleo0;
    public ToggleButton toggleo1;
    public TextView labelo2;
    public RadioButton radioo3;
    public LinearLayout layoutp;
    public ToggleButton togglep0;
    public TextView labelp1;
    public LinearLayout layoutp2;
    public RadioButton radiop3;
    public LinearLayout layoutq;
    public LinearLayout layoutq0;
    public EditText editq1;
    public LinearLayout layoutq2;
    public RadioButton radioq3;
    public LinearLayout layoutr;
    public LinearLayout layoutr0;
    public EditText editr1;
    public TextView labelr2;
    public ToggleButton toggler3;
    public LinearLayout layouts;
    public LinearLayout layouts0;
    public ToggleButton toggles1;
    public TextView labels2;
    public ToggleButton toggles3;
    public ToggleButton togglet;
    public LinearLayout layoutt0;
    public ToggleButton togglet1;
    public ToggleButton togglet2;
    public ToggleButton togglet3;
    public ToggleButton toggleu;
    public LinearLayout layoutu0;
    public TextView labelu1;
    public ToggleButton toggleu2;
    public ToggleButton toggleu3;
    public ToggleButton togglev;
    public LinearLayout layoutv0;
    public EditText editv1;
    public TextView labelv2;
    public ToggleButton togglev3;
    public ToggleButton togglew;
    public LinearLayout layoutw0;
    public EditText editw1;
    public TextView labelw2;
    public ToggleButton togglew3;
    public ToggleButton togglex;
    public LinearLayout layoutx0;
    public ToggleButton togglex1;
    public LinearLayout layoutx2;
    public ToggleButton togglex3;
    public ToggleButton toggley;
    public LinearLayout layouty0;
    public ToggleButton toggley1;
    public LinearLayout layouty2;
    public ToggleButton toggley3;
    public ToggleButton togglez;
    public LinearLayout layoutz0;
    public TextView labelz1;
    public LinearLayout layoutz2;
    public ToggleButton togglez3;
    public String pendingTitle = null;
    public String pendingNote = null;
    public String pendingLocation = null;
    /**
     * Place rows for the task's from and to places. The constructor looks them up by id, and
     * applyFromPlaceTask or applyToPlaceTask replace them later. Null means no place is chosen,
     * and renderTask then shows the select prompt on the matching toggle.
     */
    public LocalDatabase.GroupPlacesTable.PlaceRow fromPlace = null;
    public LocalDatabase.GroupPlacesTable.PlaceRow toPlace = null;
    /**
     * Holds the place for the apply runnables to copy. The toggle-off path sets it to null before
     * running them, so they keep fromPlace or toPlace as the listener has already cleared them.
     */
    public LocalDatabase.GroupPlacesTable.PlaceRow selectedPlace = null;
    public boolean dataChanged = false;
    public boolean panelShown = false;
    public LinearLayout gotoLayout;
    public TextView titleText;
    public EditText titleEdit;
    public TextView smsFromLabel;
    public EditText notesEdit;
    public TextView smsHintText;
    public Button cancelButton;
    public TextView smsKeywordsText;
    public TextView photoLabel;
    public ImageView iconImage;
    public ToggleButton repeatButton;
    public TextView gotoNowText;
    public ToggleButton notesButton;
    public TextView iconLabel;
    public LinearLayout rootLayout;
    public ToggleButton doneButton;
    public LinearLayout lateOptionsLayout;
    public long gotoStartMs;
    public ToggleButton flagButton;
    public LinearLayout headerLayout;
    public ToggleButton autoEtaToggle;
    public EditText lateArriveAlertEdit;
    public LinearLayout bodyLayout;
    public ToggleButton autoSmsToggle;
    public RadioButton lateRadio1;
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
    public ToggleButton editModeToggle;
    public ToggleButton enableSmsToggle;
    /**
     * Created in the constructor from app.config. The three AsyncTasks use it to check server
     * access, to write, and to close the connection in their finally blocks.
     */
    public DbOperations database = null;
    /**
     * Group page the task belongs to. Its myGroup becomes reminderOption, its groupId scopes the
     * place lookups, and the save and delete tasks record story events through it.
     */
    public GroupPage sourceTask = null;
    public boolean isNewTask = false;
    public Bitmap photoBitmap = null;
    public Bitmap photoThumbBitmap = null;
    /**
     * Id of the selected goto place. showDialog loads it from the group settings, with the current
     * value as the fallback. A value of 0 turns goto SMS off, and renderSelectGotoSmsFields shows
     * the goto SMS layout only for values above 0.
     */
    public Long selectedGotoId;
    /**
     * Late-arrival alert switch, shown by gotoRepeatToggle in renderEta. It is loaded from
     * settings.repeatFlag, where a nonzero value means on, and each tap on the toggle sets it from
     * the toggle's new state.
     */
    public boolean repeatEnabled;
    /**
     * Late-alert repeat interval in minutes. The four late radios hold 30, 60, 120 and 300 as
     * tags, and renderEta checks the radio whose tag equals this value. Any other value checks
     * none of them.
     */
    public long repeatIntervalMinutes;
    /**
     * Goto SMS master switch, shown by enableSmsToggle. renderSelectGotoSmsFields shows the SMS
     * detail layout only while it is on, and shows the start, near and end rows only when it is on
     * and a phone number is present.
     */
    public boolean gotoSmsEnabled;
    /**
     * Recipient shown in the goto SMS rows. An empty contactPhone counts as no recipient and hides
     * the start, near and end rows. contactPhone must not be null when renderSelectGotoSmsFields
     * runs, because that method reads its length.
     */
    public String contactName;
    public String contactPhone;
    /**
     * Start SMS switch. Together with sendNearPlaceSmsFlag and smsCustomEnabled, each switch is
     * shown by its toggle in renderSelectGotoSmsFields, and each message edit appears only while
     * its switch and editModeToggle are both on.
     */
    public boolean smsFromEnabled;
    public String startSmsText;
    public boolean sendNearPlaceSmsFlag;
    public String nearSmsText;
    /**
     * Near-place distance in metres. The four options hold the tags 500, 1000, 2000 and 5000.
     * formatSms prints this value for $D, so 500 prints as 0.5km and 2000 as 2km.
     */
    public long distanceMeters;
    public boolean smsCustomEnabled;
    public String endSmsText;
    /**
     * Message patterns written with the $ tokens that formatSms expands. They are set in the
     * constructor, and only nearTemplate is changed later, when app.isTrustedTransport is set.
     */
    public String lateArrivingTemplate;
    public String untilTemplate;
    public String willArriveTemplate;
    public String nearTemplate;
    public String finishedTemplate;
    public String arrivedTemplate;
    public boolean photoChanged;
    public boolean placesChanged;
    /**
     * Application context from AppContextHolder, set again at the start of showDialog. The
     * permission checks and the image editor intents use it.
     */
    public Context context;
    public String dialogTitle;
    /**
     * Group colour that showDialog passes to ColourApplier. It stays null when no main activity
     * existed at construction.
     */
    public Long groupHue;
	/**
	 * Busy flag for SavePlaceSmsTask. It is set while that task's background work runs, so a
	 * second run started meanwhile returns the save-in-progress message instead of writing.
	 */
	public boolean isArrivalAlertSent;
	public String cachedTitle;
	public String cachedAddress;
	public String cachedNote;
	/**
	 * Group whose settings fill the goto SMS fields and whose names and description feed
	 * formatSms. showDialog refreshes it before reading its settings.
	 */
	public LevActivity_Main.MobilityGroup reminderOption = null;
	/**
	 * Set at the end of applyFields, and only when every copy into taskRecord before it succeeded.
	 */
	public boolean autoClose = false;
	public ToggleButton starToggle;
	public TextView durationAdjustLabel;
	public LinearLayout contentLayout;
	public LinearLayout detailsRow;
	public LinearLayout footerRow;
	/**
	 * Full-size task photo and paint overlay bitmaps. Rotation, crop and paint work on these,
	 * while the two image views' tags hold the encoded strings that applyFields copies into
	 * taskRecord.
	 */
	public Bitmap imageBitmap = null;
	public Bitmap paintBitmap = null;
	public ToggleButton flagToggle;
	public EditText actionPhotoPromptEdit;
	public ToggleButton actionPhotoSmsToggle;
	public ToggleButton smsToggle;
	public EditText actionProgress3PromptEdit;
	public EditText actionProgress3SmsFormatEdit;
	public LinearLayout etaRow;
	public LinearLayout headerRow;
	public LinearLayout sectionRow;
	public LinearLayout extraRow;
	public ImageView actorImage;
	public TextView extraLabel2;
	public ImageView fromPlaceImage2;
	public ToggleButton archiveToggle;
	/**
	 * Busy flag for BackgroundLoadTask. It is held while that task's delete request runs.
	 */
	public boolean deleteInProgress;
	public ToggleButton doneToggle;

    public String actorMemberLabel;
    public boolean allDay;

    // EditTask Dialog Views
    public LinearLayout pageLayout;
    public LinearLayout footerLayout;
    public ToggleButton expandToggle;
    public ToggleButton fromPlaceToggle;
    public ToggleButton toPlaceToggle;
    public TextView fromPlaceIconView;
    public TextView toPlaceIconView;
    public TextView fromPlaceIdentifiersView;
    public TextView toPlaceIdentifiersView;

    public LinearLayout actionCancelLayout;
    public LinearLayout actionStartLayout;
    public LinearLayout actionProgress1Layout;
    public LinearLayout actionProgress2Layout;
    public LinearLayout actionProgress3Layout;
    public LinearLayout actionPhotoLayout;
    public LinearLayout actionStringLayout;
    public LinearLayout actionLongLayout;
    public LinearLayout actionDoubleLayout;
    public ToggleButton actionProgress2SmsToggle;

    public ToggleButton actionProgress3Toggle;
    public ToggleButton actionProgress3SmsToggle;
    public TextView actionProgress3PromptText;

    public ToggleButton actionPhotoToggle;
    public TextView actionPhotoPromptText;
    public EditText actionPhotoSmsFormatEdit;

    public ToggleButton actionStringToggle;
    public TextView actionStringPromptText;
    public String appPackageName;

    public LinearLayout generalLayout;
    public LinearLayout advancedPanel;
    public LinearLayout buttonLayout;

    public ToggleButton tabToggle;
    public ToggleButton generalTab;
    public ToggleButton isStarred;
    public ToggleButton callToggle;
    public ToggleButton advancedTab;
    public ToggleButton presetPatientSurvey1, presetPatientSurvey2, presetPatientSurvey3;
    public ToggleButton firstOptionToggle, secondOptionToggle, thirdOptionToggle;

    public LinearLayout detailsLayout;
	public TextView hintText;
	public EditText messageText;

	public ImageView actionIcon;
	public ImageView dateIcon;
	public LinearLayout enterEtaLayout;
	public LinearLayout fieldSectionY0;
	public LinearLayout hiddenSectionZ0;
	public LinearLayout layoutAltY2;
	public String pendingWifi;
	/**
	 * Busy flag for SaveTask. It is held while the save request runs, and a save started meanwhile
	 * returns the save-in-progress message.
	 */
	public boolean allDayFlag;


    /**
     * Takes a group page, a template to clone, a new-task flag and two click flags. clickGoto and
     * clickPhoto press the once and the daily schedule toggles after showDialog has built the
     * views. The given template is never written.
     */
    public EditTaskDialog(GroupPage sourceTask, LocalDatabase.TaskTemplateTable.TaskRecord template, boolean isNewTask,
                          boolean clickGoto, boolean clickPhoto) {
        // Shared boxed zero. It is the default goto id and it replaces null place ids below.
        Long zero = 0L;
        selectedGotoId = zero;
        repeatEnabled = true;
        smsLateArrivalDefault = "";
        lateAlertText = "";
        // Defaults that showDialog replaces from the group settings when those settings hold a
        // value: a 60-minute late-alert repeat and a near-place distance of 1000 metres.
        repeatIntervalMinutes = 60L;
        gotoSmsEnabled = false;
        contactName = "";
        contactPhone = "";
        smsFromEnabled = true;
        smsStartDefault = "";
        startSmsText = "";
        sendNearPlaceSmsFlag = true;
        smsNearDefault = "";
        this.nearSmsText = "";
        distanceMeters = 1000L;
        smsCustomEnabled = false;
        smsEndDefault = "";
        this.endSmsText = "";
        // formatSms expands each of these. Example: with group description D, member short name M
        // and project P, the late-arriving pattern becomes "D : M : late arriving P".
        lateArrivingTemplate = "$G : $m : late arriving $P";
        untilTemplate = "$G : $m : $F until $E";
        willArriveTemplate = "$G : $m : will arrive $P at $E";
        nearTemplate = "$G : $m : Less than $D from $P";
        finishedTemplate = "$G : $m : $F finished at $A";
        arrivedTemplate = "$G : $m : arrived $P at $A";
        this.modified = false;
        photoChanged = false;
        placesChanged = false;
        String header = "Dialog_EditTask".concat(".NEW: ");
        // The assignment inside the expression sets context, so context and resources are both
        // ready before any string lookup below.
        resources = (context = AppContextHolder.appContext).getResources();
        Lev_ThisApplication applicationContext = (Lev_ThisApplication) context.getApplicationContext();
        app = applicationContext;
        logger = applicationContext.dateTimeHelper;
        // Stores this instance in the application's editTaskDialog field. Constructing another
        // dialog overwrites it.
        applicationContext.editTaskDialog = this;
        this.sourceTask = sourceTask;
        reminderOption = sourceTask.myGroup;
        this.isNewTask = isNewTask;
        dialogTitle = resources.getString(isNewTask ? com.torrenia.mobility.trustedlocationaid.R.string.tasks_new_task
                : com.torrenia.mobility.trustedlocationaid.R.string.tasks_edit_task);
        // Edits are made on the clone held in taskRecord. Only this one icon key is rewritten, and any
        // other key is kept unchanged.
        if ((taskRecord = template.clone()).iconName.equals("emoji_task_709_list_48")) {
            taskRecord.iconName = "emoji_task_task_709_list_48";
        }
        long flags = taskRecord.flags;
        // If none of the mode bits 0x20, 0x40 and 0x80 (together 224) is set and bit 0x2 is set,
        // the daily bit 0x80 is added. collectFlags writes 0x2 when the disabled toggle is off and
        // 0x80 for the daily toggle, so a record that is not disabled and has no mode opens as
        // daily. Example: flags 0x2 become 0x82, while flags 0x0 stay 0x0.
        if (Lev_ThisApplication.noBitsInCommonLong(flags, 224L) && Lev_ThisApplication.anyBitSetLong(flags, 2L)) {
            taskRecord.flags = flags | 0x80L;
        }
        LevActivity_Main main = app.mainActivity;
        if (main != null) {
            // Groups are refreshed before reading the page's view, so sourceTask is replaced by the
            // current one and may become null. groupHue is only set when the main activity exists;
            // otherwise it stays null.
            main.refreshGroups();
            GroupPage view = sourceTask;
            Long hue;
            if (view != null) {
                String groupName = view.groupName;
                hue = view.groupColour;
            } else {
                // Without a group page, the icon set's default hue is used.
                ImageHelper settings = app.iconSet;
                String defaultGroupName = settings.defaultGroupName;
                hue = (long) settings.defaultHue;
            }
            groupHue = hue;
        }
        try {
            LocalDatabase.TaskTemplateTable.TaskRecord fromTask = taskRecord;
            // A null place id becomes zero so that the greater-than test below can unbox it. Ids 0
            // and 1 are never looked up. renderTask logs 0 as not used and 1 as free text.
            if (fromTask.fromPlaceId == null) {
                fromTask.fromPlaceId = zero;
            }
            if (taskRecord.fromPlaceId > 1L) {
                // Looks the place up within the page's group. A null result leaves fromPlace null,
                // and renderTask then shows the select prompt for it.
                fromPlace = app.localDatabase.groupPlaces.findPlace(sourceTask.groupId, taskRecord.fromPlaceId);
            }
            LocalDatabase.TaskTemplateTable.TaskRecord toTask = taskRecord;
            if (toTask.toPlaceId == null) {
                toTask.toPlaceId = zero;
            }
            if (taskRecord.toPlaceId > 1L) {
                toPlace = app.localDatabase.groupPlaces.findPlace(sourceTask.groupId, taskRecord.toPlaceId);
            }
            LocalDatabase.GroupPlacesTable.PlaceRow from = fromPlace;
            if (from != null) {
                logger.log(String.format("%s MyFromPlaceRC.PlaceID==%d, MyFromPlaceRC.PlaceLabel==%s", header, from.placeId, from.placeLabel));
            }
            LocalDatabase.GroupPlacesTable.PlaceRow to = toPlace;
            if (to != null) {
                logger.log(String.format("%s MyToPlaceRC.PlaceID==%d, MyToPlaceRC.PlaceLabel==%s", header, to.placeId, to.placeLabel));
            }
            // The save and delete tasks use this instance for all server work.
            database = new DbOperations(app.config, app);
            // When app.isTrustedTransport is set, the near template is replaced by a
            // transport-only resource string.
            if (app.isTrustedTransport) {
                nearTemplate = resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.goto_default_sms_near_transport_only);
            }
            // The views must exist before the clicks below, which pick the once or daily schedule
            // as if the user had tapped them. An exception anywhere in this block is logged and
            // leaves the dialog partly set up.
            showDialog();
            if (clickGoto) {
                // performClick flips a ToggleButton before its listener runs, so the listener sees
                // the flipped state. If renderTask already showed this toggle as checked from the
                // flags, the click unchecks it, and the listener falls back to unscheduled.
                autoEtaToggle.performClick();
            }
            if (clickPhoto) {
                autoSmsToggle.performClick();
            }
        } catch (Exception ex) {
            app.logError(header, ex, null);
        }
    }

    /**
     * Builds and shows the dialog, finds every view, attaches all listeners, and finally selects a
     * tab and renders the record. It reads the group settings into the goto SMS fields first, so
     * reminderOption and logger must already be set. The constructor calls it.
     */
    public final void showDialog() {
        String TAG = "Dialog_EditTask".concat(".showDialog: ");
        context = AppContextHolder.appContext;
        resources = context.getResources();
        saveLabel = resources.getString(R.string.btn_save);
        deleteLabel = resources.getString(R.string.btn_delete);
        closeLabel = resources.getString(R.string.btn_close);
        reminderOption.refresh();
        // Formats now as yyyy-MM-dd and parses it back, which drops the time of day.
        // dayLengthMillis receives the same value.
        dayLengthMillis = dayStartMillis = logger.parseDate2(logger.formatMillisWith(logger.nowUtcMillis(), "yyyy-MM-dd", ""), "yyyy-MM-dd").getTime();
        // 0 is the value of View.VISIBLE. Near the end of this method it becomes the Delete
        // button's visibility for an existing task.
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
        // app.valueOrDefault gets the current field value as the fallback, and the cast expects a
        // Long back.
        selectedGotoId = ((Long) app.valueOrDefault(reminderOption.settings.placeId, selectedGotoId)).longValue();
        cachedCustomer = reminderOption.settings.customer;
        cachedProject = reminderOption.settings.project;
        savedNoteText = reminderOption.settings.noteText;
        savedNote = reminderOption.settings.note;
        cachedTimeText = reminderOption.settings.timeText;
        arriveEtaTime = reminderOption.settings.etaMillis;
        // Every flag Long in settings must be non-null here, because longValue() is called on
        // each. A nonzero value means on.
        repeatEnabled = reminderOption.settings.repeatFlag.longValue() != 0L;
        // The late, start, near and end texts start as the raw resource templates. renderEta and
        // renderSelectGotoSmsFields later replace them with formatSms output.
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
        nearSmsText = smsNearDefault;
        defaultGotoMs = reminderOption.settings.defaultGoto;
        distanceMeters = (Long) app.valueOrDefault(reminderOption.settings.distance, distanceMeters);
        smsCustomEnabled = reminderOption.settings.customSmsFlag.longValue() != 0L;
        endSmsText = smsEndDefault;
        cachedTitle = reminderOption.settings.title;


        // The layout's content view goes to the builder, and the three button captions come from
        // the labels loaded above.
        layoutDialog = new StyledAlertDialog(app.mainActivity, R.layout.dialog_edit_task_template);
        View view = layoutDialog.contentView;
        layoutDialog.builder.setTitle(dialogTitle);
        layoutDialog.builder.setView(view);
        layoutDialog.builder.setPositiveButton(saveLabel, null);
        layoutDialog.builder.setNegativeButton(deleteLabel, null);
        layoutDialog.builder.setNeutralButton(closeLabel, null);
        layoutDialog.dialog = layoutDialog.builder.create();
        // Sets the title to the dialog title followed by a colon. The name watcher later adds the
        // task name on a second line.
        setTaskTitle(null);
        layoutDialog.show();
        // anchorView is the view that closeRunnable and applyContactTask post to, so their work
        // runs on the UI thread after the current event ends.
        anchorView = buttonRow = view.findViewById(R.id.llEditTaskTemplate);
        // Applies the group hue, which may be null, to the dialog.
        ColourApplier.apply(groupHue, layoutDialog);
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
                    // When the no-delete toggle is checked, the Delete click does nothing at all.
                    if (!taskNoDeleteToggle.isChecked()) {
                        app.logAction(TAG, "action DeleteClick", ActionLog.CLICK);
                        // Rebuilds taskRecord.flags from the toggles before the confirmation
                        // opens.
                        collectFlags();
                        // The confirmation only opens if rememberFields() succeeds. When it
                        // returns false, the click ends after collectFlags() and nothing is
                        // deleted.
                        if (rememberFields()) {
                            // Copies the views into taskRecord so the confirmation text below
                            // shows the current name.
                            applyFields();
                            // Both keyboard toggles are hidden while the confirmation is open.
                            alarmToggle.setVisibility(View.GONE);
                            cancelToggle.setVisibility(View.GONE);
                            String ttPhrase1 = resources.getString(R.string.yesno_delete_task);
                            String ttPhrase2 = resources.getString(R.string.yesno_from_group);
                            // The message reads: delete phrase, task name, from-group phrase,
                            // group name, then a full stop.
                            String taskGroup = String.format("%s %s %s %s.", ttPhrase1, taskRecord.name, ttPhrase2, sourceTask.group.name);
                            String yesNoTitle = resources.getString(R.string.yesno_confirm_delete);
                            String yesNoButton = resources.getString(R.string.btn_delete);
                            String buttonCancel = resources.getString(R.string.btn_cancel);
                            // loadTaskRunnable is the only action bound to the confirm button.
                            // Cancel passes null.
                            new YesNoDialog(yesNoTitle, null, taskGroup, null, yesNoButton, null, buttonCancel, loadTaskRunnable, null, null, app.mainActivity, null);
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
                    // With no unsaved changes the dialog closes at once. Otherwise a three-way
                    // question offers save through saveAndCloseAction, discard through
                    // closeRunnable, or cancel, which does nothing.
                    if (modified) {
                        String message = resources.getString(R.string.yesno_unsaved_changes);
                        String title = resources.getString(R.string.yesno_save_changes);
                        String btnPositive = resources.getString(R.string.btn_save);
                        String btnDiscard = resources.getString(R.string.btn_discard);
                        String btnNegative = resources.getString(R.string.btn_cancel);
                        new YesNoDialog(title, null, message, null,
                            btnPositive, btnDiscard, btnNegative, saveAndCloseAction, closeRunnable, null, app.mainActivity, null);
                    } else {
                        closeRunnable.run();
                    }
                } catch (Exception e) { app.logError(TAG, e, null); }
            }
        });
        // The Close button shows only an icon, because its caption is cleared after the drawable
        // is set.
        app.setLeftDrawable(layoutDialog.neutralButton, app.iconSet.closeIcon);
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
        // Each keyboard toggle unchecks itself on click, hides the soft keyboard and hides the
        // error line. Both start hidden and unchecked.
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
        cancelToggle = view.findViewById(R.id.tbKeyboard);
        cancelToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { cancelToggle.setChecked(false); toggleKeyboardOff(); errorText.setVisibility(View.GONE);  }
        });
        cancelToggle.setVisibility(View.GONE);
        cancelToggle.setChecked(false);


        // Every tab panel starts hidden. selectTab, near the end of this method, makes exactly one
        // of them visible.
        actionRow = view.findViewById(R.id.llTaskTemplateEdit);
        actionRow.setVisibility(View.VISIBLE);
        taskTabsLayout = view.findViewById(R.id.llTaskTabs);
        taskTabsLayout.setVisibility(View.VISIBLE);
        generalLayout = view.findViewById(R.id.llTaskTabTask);
        generalLayout.setVisibility(View.GONE);
        // Tapping the background of the general panel or the actions panel copies the views into
        // taskRecord and redraws everything.
        generalLayout.setOnClickListener(new View.OnClickListener() {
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


        // Every tab toggle goes through selectTab, which unchecks all tabs and checks the tapped
        // one. Tapping the active tab therefore leaves it checked, even though the click flipped
        // it off.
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
        // Runs on every text change, including the setText call in renderTask, so each render sets
        // modified. The Save button shows only while the name is non-empty, and the title shows
        // the name on a second line.
        taskNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                layoutDialog.positiveButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                setTaskTitle(s.toString());
                modified = true;
            }
        });

        editTitleView = view.findViewById(R.id.tvTaskTemplateInfo);

        bottomPanel = view.findViewById(R.id.llTaskInfo);
        // app.hideTaskInfo hides both the task info text panel and its image panel.
        bottomPanel.setVisibility(app.hideTaskInfo ? View.GONE : View.VISIBLE);
        taskDetailsView = view.findViewById(R.id.tvTaskInfoText);
        descriptionEdit = view.findViewById(R.id.editTaskInfoText);
        descriptionEdit.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { } });

        taskInfoImageLayout = view.findViewById(R.id.llTaskInfoImage);
        taskInfoImageLayout.setVisibility(app.hideTaskInfo ? View.GONE : View.VISIBLE);
        photoLayout = view.findViewById(R.id.llTaskInfoImageContent);
        // The photo content starts hidden. initFields, processImageFile and renderTask show it
        // when the photo tag holds an image.
        photoLayout.setVisibility(View.GONE);

        deleteTaskInfoPhotoText = view.findViewById(R.id.txtDeleteTaskInfoPhoto);
        deleteTaskInfoPhotoText.setVisibility(View.VISIBLE);
        deleteTaskInfoPhotoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deletePhotoRunnable.run();
            }
        });

        rotateText = view.findViewById(R.id.txtTaskInfoRotate);
        rotateText.setVisibility(View.VISIBLE);
        rotateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String TAG = String.format("%s.txtTaskInfoRotate.onClick: ", "Dialog_EditTask");
                // Rotates both the photo and the paint overlay by 90 degrees. The false and true
                // flags send the results to the photo view and the paint view through
                // setTaskInfoImage, which also re-encodes each view's tag.
                rotateTaskInfoImage(imageBitmap, 90, false);
                rotateTaskInfoImage(paintBitmap, 90, true);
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
                // The two bitmaps reach the image editor through the icon set's tempLabel and
                // tempTag fields as Base64 strings. The ImageString64 and PaintString64 extras
                // carry only fixed text that names those fields.
                imgHelper.tempLabel = imgHelper.bitmapToBase64((imageBitmap));
                imgHelper.tempTag = imgHelper.bitmapToBase64((paintBitmap));
                // EditMode chooses crop here and paint in the next listener. Apart from that, both
                // intents are built the same way and started without waiting for a result.
                intentGroupEdit.putExtra("EditMode", "crop");
                intentGroupEdit.putExtra("EditTaskInfoImage", "true");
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
                imgHelper.tempLabel = imgHelper.bitmapToBase64((imageBitmap));
                imgHelper.tempTag = imgHelper.bitmapToBase64((paintBitmap));
                intentGroupEdit.putExtra("EditMode", "paint");
                intentGroupEdit.putExtra("EditTaskInfoImage", "true");
                intentGroupEdit.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                intentGroupEdit.putExtra("PaintString64", "Use LTA.IH.PaintString64");
                logger.log(String.format("%s startActivity LevActivityFrag_EditImage ", TAG));
                app.mainActivity.startActivity(intentGroupEdit);
            }
        });

        takePhotoLabel = view.findViewById(R.id.txtTakeTaskInfoPhoto);
        takePhotoLabel.setVisibility(View.VISIBLE);
        takePhotoLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String TAG = String.format("%s.txtTakePhoto.setOnClickListener.onClick: ", "Dialog_EditTask");
                // The views are copied into taskRecord first, so edits are kept while the camera
                // activity is in front.
                applyFields();
                boolean doCamera = true;
                try {
                    // On API 23 and later, missing storage permission opens a prompt whose Grant
                    // button runs grantStorageTask. The camera is not started on that tap.
                    if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission((context), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        doCamera = false;
                        String message = resources.getString(R.string.yesno_permission_required_for_photo);
                        String title = resources.getString(R.string.yesno_permissions);
                        String positive = resources.getString(R.string.btn_grant);
                        String negative = resources.getString(R.string.btn_cancel);
                        new YesNoDialog(title, null, message, null, positive, null, negative, grantStorageTask, null, null, app.mainActivity, null);
                    }
                    if (doCamera) {
                        Intent PictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The icon set builds the capture file path from the task id. A null path
                        // is only logged, and no camera is started.
                        taskRecord.imageCaptureFileName = app.iconSet.imageCaptureFileName(taskRecord.taskId, "TaskInfo");
                        if (taskRecord.imageCaptureFileName == null) {
                            logger.log(TAG + "EditTaskTemplateRC.ImageCaptureFileName == null");
                        } else {
                            logger.log(TAG + "EditTaskTemplateRC.ImageCaptureFileName == " + taskRecord.imageCaptureFileName);
                            Uri TaskInfoUri = Uri.fromFile(new File(taskRecord.imageCaptureFileName));
                            // EXTRA_OUTPUT makes the camera write the full image to that file.
                            // processCapturedImage later reads the same
                            // taskRecord.imageCaptureFileName.
                            PictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, TaskInfoUri);
                            PictureIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            // Request code 106 identifies this capture when the main activity
                            // receives the result in onActivityResult.
                            app.mainActivity.startActivityForResult(PictureIntent, 106);
                        }
                    }
                } catch (Exception e) { app.logError(TAG, e, null); }
            }
        });

        addPhotoLabel = view.findViewById(R.id.txtTaskInfoFromGallery);
        addPhotoLabel.setVisibility(View.VISIBLE);
        addPhotoLabel.setOnClickListener(new View.OnClickListener() {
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
                        new YesNoDialog(title, null, message, null, positive, null, negative, grantStorageTask, null, null, app.mainActivity, null);
                    }
                    if (doGallery) {
                        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // resolveActivity returns null when no app handles the pick intent, and
                        // the tap then does nothing.
                        if (gallery.resolveActivity(app.mainActivity.getPackageManager()) != null) {
                            // Request code 156 identifies the gallery pick in the main activity's
                            // onActivityResult. processGalleryImage expects the returned intent,
                            // with its data Uri.
                            app.mainActivity.startActivityForResult(gallery, 156);
                            logger.log(String.format("%s galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)", TAG));
                        }
                    }
                } catch (Exception e) { app.logError(TAG, e, null); }
            }
        });

        paintImage = view.findViewById(R.id.imgTaskInfoPaint);
        paintImage.setVisibility(View.VISIBLE);
        taskPhotoImage = view.findViewById(R.id.imgTaskInfoPhoto);
        taskPhotoImage.setVisibility(View.VISIBLE);
        // Tapping the photo runs the rotate action.
        taskPhotoImage.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { rotateText.performClick(); } });

        contentPanel = view.findViewById(R.id.rlTaskIcon);
        contentPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyFields();
                // The refresher gets the group and taskRecord, and renderTask runs right after it
                // is constructed.
                GroupMemberRefresher popupWindow = new GroupMemberRefresher(null, reminderOption, taskRecord);
                renderTask();
            }
        });
        emojiIcon = view.findViewById(R.id.imgEmojiTile);
        emojiBlankIcon = view.findViewById(R.id.imgEmoji);


        actorIcon = view.findViewById(R.id.imgTaskActorMember);
        actorIcon.setVisibility(View.VISIBLE);
        actorHint = view.findViewById(R.id.txtTaskActorLabel);
        actorLabelView = view.findViewById(R.id.txtTaskActorMember);
        actorMemberLayout = view.findViewById(R.id.rlTaskActorMember);
        actorMemberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFields();
                boolean greyout = false;
                // The actor picker and the object picker use the same dialog class. They differ
                // only in which of the middle boolean arguments is true.
                SelectMemberDialog selectMember1 = new SelectMemberDialog(reminderOption, app.mainActivity, false, true, false, greyout);
            }
        });
        actorIdentifiersView = view.findViewById(R.id.tvTaskActorInfo);
        actorIdentifiersView.setVisibility(View.VISIBLE);

        objectIcon = view.findViewById(R.id.imgTaskObjectMember);
        objectIcon.setVisibility(View.VISIBLE);
        acteeHint = view.findViewById(R.id.txtTaskObjectLabel);
        objectLabelView = view.findViewById(R.id.txtTaskObjectMember);
        bottomPanel2 = view.findViewById(R.id.rlTaskObjectMember);
        bottomPanel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFields();
                boolean greyout = false;
                SelectMemberDialog selectMember1 = new SelectMemberDialog(reminderOption, app.mainActivity, false, false, true, greyout);
            }
        });
        objectIdentifiersView = view.findViewById(R.id.tvTaskObjectInfo);
        objectIdentifiersView.setVisibility(View.VISIBLE);


        extraLabel = view.findViewById(R.id.txtTaskPresetSelected);
        extraRow2 = view.findViewById(R.id.llTaskPresetsGeneral);
        extraRow2.setVisibility(View.GONE);


        presetLabel = view.findViewById(R.id.txtTaskPresetLabel);
        presetLabel.setVisibility(View.VISIBLE);
        addTaskCustom1Toggle = view.findViewById(R.id.tbTasksAddTaskCustom1);
        addTaskCustom1Toggle.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each preset button passes the current taskRecord to a task helper and replaces
                // it with the result. applyFields is not called first, so the builder sees
                // taskRecord as last applied. renderPreset then redraws every view from the new
                // record.
                taskRecord = app.taskHelper.buildCustom1Task(reminderOption, taskRecord);
                renderPreset();
            }
        });
        addTaskCustomAllToggle = view.findViewById(R.id.tbTasksAddTaskCustomAll);
        addTaskCustomAllToggle.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                taskRecord = app.taskHelper.buildCustomAllTask(reminderOption, taskRecord);
                renderPreset();
            }
        });
        addTaskPillToggle = view.findViewById(R.id.tbTasksAddTaskPill);
        addTaskPillToggle.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                taskRecord = app.taskHelper.buildPillTask(reminderOption, taskRecord);
                renderPreset();
            }
        });
        addTaskAlarmClockToggle = view.findViewById(R.id.tbTasksAddTaskAlarmClock);
        addTaskAlarmClockToggle.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                taskRecord = app.taskHelper.buildAlarmTask(reminderOption, taskRecord);
                renderPreset();
            }
        });
        addTaskQuestionToggle = view.findViewById(R.id.tbTasksAddTaskQuestion);
        addTaskQuestionToggle.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                taskRecord = app.taskHelper.buildQuestionTask(reminderOption, taskRecord);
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
                taskRecord = app.taskHelper.buildPatientDocumentTask(reminderOption, taskRecord);
                renderPreset();
            }
        });
        addTaskPatientPrescribeToggle = view.findViewById(R.id.tbTasksAddTaskPatientPrescribe);
        addTaskPatientPrescribeToggle.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                taskRecord = app.taskHelper.buildPatientPrescribeTask(reminderOption, taskRecord);
                renderPreset();
            }
        });
        presetPatientSurvey1 = view.findViewById(R.id.tbTasksAddTaskPatientSurvey1);
        presetPatientSurvey1.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                taskRecord = app.taskHelper.buildSurvey1Task(reminderOption, taskRecord);
                renderPreset();
            }
        });
        presetPatientSurvey2 = view.findViewById(R.id.tbTasksAddTaskPatientSurvey2);
        presetPatientSurvey2.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                taskRecord = app.taskHelper.buildSurvey2Task(reminderOption, taskRecord);
                renderPreset();
            }
        });
        presetPatientSurvey3 = view.findViewById(R.id.tbTasksAddTaskPatientSurvey3);
        presetPatientSurvey3.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                taskRecord = app.taskHelper.buildSurvey3Task(reminderOption, taskRecord);
                renderPreset();
            }
        });

        // Unchecks itself, so it works as a plain button that re-applies the fields and redraws.
        actionRefreshActionsToggle = view.findViewById(R.id.tbActionRefreshActions);
        actionRefreshActionsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ToggleButton)view).setChecked(false);
                applyFields();
                renderTask();
            }
        });
        // Through getSectionVisibility, this shows every action section whatever its own toggle
        // holds.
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


        // Every action row and its edit panel start hidden. renderTask decides which of them to
        // show.
        actionCancelLayout = view.findViewById(R.id.llActionCancel);
        actionCancelLayout.setVisibility(View.GONE);
        actionCancelEditLayout = view.findViewById(R.id.llActionCancelEdit);
        actionCancelEditLayout.setVisibility(View.GONE);
        actionStartLayout = view.findViewById(R.id.llActionStart);
        actionStartLayout.setVisibility(View.GONE);
        actionStartEditLayout = view.findViewById(R.id.llActionStartEdit);
        actionStartEditLayout.setVisibility(View.GONE);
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
        actionToPlaceEditLayout = view.findViewById(R.id.llActionToPlaceEdit);
        actionToPlaceEditLayout.setVisibility(View.GONE);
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

        // Each action toggle and action SMS toggle makes the same round trip. The tap flips the
        // toggle, applyFields runs collectFlags to rebuild taskRecord.flags from all toggles, and
        // renderTask then sets every toggle back from those flags and shows or hides the matching
        // edit panel.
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
        // The prompt and SMS format edits are filled from taskRecord once, here. applyFields
        // copies them back into the record.
        actionCancelPromptEdit.setText(taskRecord.cancelPrompt);
        // Fires only on an IME action such as Done, not on each keystroke, so typing without
        // pressing the action key leaves modified unchanged. Returning false lets the default
        // action run too.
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
        // Starts unchecked. renderTask later checks it from taskRecord.flags.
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
        // The photo, string, long and double SMS format edits start empty rather than being filled
        // from the record.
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

        // This toggle drives the estimate-to-complete action section and bit 0x80000 in
        // collectFlags.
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
        actionEstCompleteSmsFormatEdit = view.findViewById(R.id.editActionEstCompleteSMSformat);
        actionEstCompleteSmsFormatEdit.setText(taskRecord.estCompleteSmsFormat);
        actionEstCompleteSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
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


        // No-delete toggle, bit 0x4000000000000000 in collectFlags. While it is checked,
        // renderTask hides the Delete button and the Delete listener returns at once.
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


        // The schedule edit panel and the duration panel stay hidden unless the once or the daily
        // toggle is checked. renderTask makes that decision.
        enableScheduleEditLayout = view.findViewById(R.id.llEnableScheduleEdit);
        enableScheduleEditLayout.setVisibility(View.GONE);
        estimateToCompleteLayout = view.findViewById(R.id.llEstimateToComplete);
        estimateToCompleteLayout.setVisibility(View.GONE);

        // schedule mode toggles: disabled / unscheduled / once / daily, one at a time
        taskDisabledToggle = view.findViewById(R.id.tbTaskDisabled);
        taskDisabledToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click has already flipped this toggle. If it is now unchecked, the user
                // turned disabled off and unscheduled becomes the mode. If it is now checked,
                // disabled is the only mode. Daily is cleared in both cases. Example: tapping a
                // checked disabled toggle ends with unscheduled checked.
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
                // Unscheduled always ends checked, even when the tap flipped it off, so tapping it
                // cannot clear it.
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
        // The same label is set for on and off, so the toggle's text does not change with its
        // state.
        String disabled = app.simpleLabels ? resources.getString(R.string.tasks_not_today) : resources.getString(R.string.task_unscheduled);
        taskUnscheduledToggle.setTextOn(disabled);
        taskUnscheduledToggle.setTextOff(disabled);
        taskUnscheduledToggle.setText(disabled);

        autoEtaToggle = view.findViewById(R.id.tbTaskDoOnce);
        autoEtaToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unchecking once falls back to unscheduled, and checking it leaves once as the
                // only mode. Daily is cleared either way.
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
        String etas = app.simpleLabels ? resources.getString(R.string.story_today) : resources.getString(R.string.task_once);
        autoEtaToggle.setTextOn(etas);
        autoEtaToggle.setTextOff(etas);
        autoEtaToggle.setText(etas);

        autoSmsToggle = view.findViewById(R.id.tbTaskDaily);
        autoSmsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unchecking daily falls back to unscheduled, and checking it clears the other
                // three. collectFlags, run from applyFields, then writes 0x80 for daily.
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


        fromPlaceLayout = view.findViewById(R.id.llTaskFromPlace);
        fromPlaceLayout.setVisibility(View.VISIBLE);
        fromPlaceIconView = view.findViewById(R.id.txtTaskFromPlaceColour);
        fromPlaceIconView.setVisibility(View.VISIBLE);
        fromPlaceToggle = view.findViewById(R.id.tbTaskFromPlace);
        fromPlaceToggle.setVisibility(View.VISIBLE);
        fromPlaceIdentifiersView = view.findViewById(R.id.tvTaskFromPlaceInfo);
        fromPlaceIdentifiersView.setVisibility(View.VISIBLE);
        toPlaceLayout = view.findViewById(R.id.llTaskToPlace);
        toPlaceLayout.setVisibility(View.VISIBLE);
        toPlaceIconView = view.findViewById(R.id.txtTaskToPlaceColour);
        toPlaceIconView.setVisibility(View.VISIBLE);
        toPlaceToggle = view.findViewById(R.id.tbTaskToPlace);
        toPlaceToggle.setVisibility(View.VISIBLE);
        toPlaceIdentifiersView = view.findViewById(R.id.tvTaskToPlaceInfo);
        toPlaceIdentifiersView.setVisibility(View.VISIBLE);

        // Tapped into the checked state, it opens the place picker with applyFromPlaceTask as its
        // callback. Tapped into the unchecked state, it clears the from place in the record and
        // runs the same callback, which then only redraws.
        fromPlaceToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View toggleOn) {
                app.logActionWithId(TAG, "pressed tbTaskFromPlace", ActionLog.TOGGLE, R.id.tbTaskFromPlace);
                applyFields();
                if(((ToggleButton)toggleOn).isChecked()) {
                    SelectPlaceDialog openPlace = new SelectPlaceDialog(fromPlace, reminderOption, applyFromPlaceTask, app.mainActivity);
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
        // Same behaviour for the to place, with applyToPlaceTask as the callback and the to-place
        // fields cleared.
        toPlaceToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View toggleOn) {
                app.logActionWithId(TAG, "pressed tbTaskToPlace", ActionLog.TOGGLE, R.id.tbTaskToPlace);
                applyFields();
                if(((ToggleButton)toggleOn).isChecked()) {
                    SelectPlaceDialog openPlace = new SelectPlaceDialog(toPlace, reminderOption, applyToPlaceTask, app.mainActivity);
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
        // Starts checked, and its listener only refreshes the icon.
        app.setToggleChecked(showSatNavToggle, true);

        arriveEtaToggle = view.findViewById(R.id.tbArriveETA);
        arriveEtaToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching on reuses the ETA that renderEta last stored as this toggle's tag.
                // Switching off passes null, which shows the not-set text and clears the tag.
                ToggleButton toggleButton = (ToggleButton)view;
                app.updateToggleIcon(toggleButton);
                if(toggleButton.isChecked()) {
                    logger.log(TAG + "tbArriveETA.onClick: VISIBLE");
                    if(arriveEtaToggle.getTag() == null) {
                        ColourApplier.logMessage(TAG, "tbArriveETA.onClick: ", "tbArriveETA.getTag() == null", logger);
                    }
                    if(arriveEtaTime == null) {
                        ColourApplier.logMessage(TAG, "tbArriveETA.onClick: ", "SelectGotoETA_ms == null", logger);
                    }
                    arriveEtaTime = (Long)arriveEtaToggle.getTag();
                    if(arriveEtaTime == null) {
                        // default ETA: one hour from now
                        arriveEtaTime = logger.nowUtcMillis() + 3600000L;
                    }
                    renderEta(EditTaskDialog.this, arriveEtaTime);
                } else {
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
                // Each tap sets repeatEnabled from the toggle's checked state.
                repeatEnabled = ((ToggleButton)view).isChecked();
                renderEta(EditTaskDialog.this, arriveEtaTime);
            }
        });
        app.setToggleChecked(gotoRepeatToggle, false);

        lateArriveAlertDetailLayout = view.findViewById(R.id.llLateArriveAlertdetail);
        lateArriveAlertDetailLayout.setVisibility(gotoRepeatToggle.isChecked() ? View.VISIBLE : View.GONE);
        lateArriveAlertEdit = view.findViewById(R.id.editLateArriveAlert);
        lateOptionsLayout = view.findViewById(R.id.llLateArriveAlertOptions);
        gotoNowText = view.findViewById(R.id.txtGotoNow);
        lateRadio1 = view.findViewById(R.id.rbLate1);
        lateRadio2 = view.findViewById(R.id.rbLate2);
        lateRadio3 = view.findViewById(R.id.rbLate3);
        lateRadio4 = view.findViewById(R.id.rbLate4);

        // The tags are Integers in minutes. The listeners copy them into repeatIntervalMinutes,
        // and renderEta checks the radio whose tag matches. Example: repeatIntervalMinutes of 120
        // checks lateRadio3.
        lateRadio1.setTag(30);
        lateRadio2.setTag(60);
        lateRadio3.setTag(120);
        lateRadio4.setTag(300);
        lateRadio1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        // Tag index 1 is the long-press step used by dateAdjustLongClickListener: -2 hours here,
        // -1 for morning, +1 for afternoon and +2 for evening. Index 0 is zero because a plain
        // click has its own listener. Returning true from the long press keeps the click from
        // firing.
        scheduleNightToggle.setTag(new long[]{0, logger.hoursToMs(-2)});
        scheduleNightToggle.setOnLongClickListener(dateAdjustLongClickListener);
        scheduleNightToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                ((ToggleButton)view1).setChecked(false);
                // Each quick schedule toggle unchecks itself, keeps the current duration from
                // durationValueLabel's tag, sets the start, moves both seek bars and renders. The
                // tag must already be set, and the renderTask at the end of showDialog sets it.
                taskRecord.startMillis = dayStartMillis;
                taskRecord.durationMillis = (Long)durationValueLabel.getTag();
                taskRecord.endMillis = taskRecord.startMillis + taskRecord.durationMillis;
                setDateAdjustProgress(taskRecord.startMillis);
                setDurationAdjustProgress(taskRecord.durationMillis);
                renderSchedule(taskRecord.startMillis, taskRecord.durationMillis);
            }
        });

        scheduleMorningToggle = view.findViewById(R.id.tbScheduleMorning);
        scheduleMorningToggle.setTag(new long[]{0, logger.hoursToMs(-1)});
        scheduleMorningToggle.setOnLongClickListener(dateAdjustLongClickListener);
        scheduleMorningToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                ((ToggleButton)view1).setChecked(false);
                // 21,600,000 ms is 6 hours, so morning starts at 06:00 of that day. With a 1-hour
                // duration, the end becomes 07:00.
                taskRecord.startMillis = dayStartMillis + 21600000L;
                taskRecord.durationMillis = (Long)durationValueLabel.getTag();
                taskRecord.endMillis = taskRecord.startMillis + taskRecord.durationMillis;
                setDateAdjustProgress(taskRecord.startMillis);
                setDurationAdjustProgress(taskRecord.durationMillis);
                renderSchedule(taskRecord.startMillis, taskRecord.durationMillis);
            }
        });

        scheduleAfternoonToggle = view.findViewById(R.id.tbScheduleAfternoon);
        scheduleAfternoonToggle.setTag(new long[]{0, logger.hoursToMs(1)});
        scheduleAfternoonToggle.setOnLongClickListener(dateAdjustLongClickListener);
        scheduleAfternoonToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                ((ToggleButton)view1).setChecked(false);
                taskRecord.startMillis = dayStartMillis + 43200000L;
                taskRecord.durationMillis = (Long)durationValueLabel.getTag();
                taskRecord.endMillis = taskRecord.startMillis + taskRecord.durationMillis;
                setDateAdjustProgress(taskRecord.startMillis);
                setDurationAdjustProgress(taskRecord.durationMillis);
                renderSchedule(taskRecord.startMillis, taskRecord.durationMillis);
            }
        });

        arrivalToggle = view.findViewById(R.id.tbScheduleEvening);
        arrivalToggle.setTag(new long[]{0, logger.hoursToMs(2)});
        arrivalToggle.setOnLongClickListener(dateAdjustLongClickListener);
        arrivalToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                ((ToggleButton)view1).setChecked(false);
                // 64,800,000 ms is 18 hours, so evening starts at 18:00.
                taskRecord.startMillis = dayStartMillis + 64800000L;
                taskRecord.durationMillis = (Long)durationValueLabel.getTag();
                taskRecord.endMillis = taskRecord.startMillis + taskRecord.durationMillis;
                setDateAdjustProgress(taskRecord.startMillis);
                setDurationAdjustProgress(taskRecord.durationMillis);
                renderSchedule(taskRecord.startMillis, taskRecord.durationMillis);
            }
        });

        scheduleNowToggle = view.findViewById(R.id.tbScheduleNow);
        // Hidden. When clicked, it starts the task now and leaves the duration bar as it is.
        scheduleNowToggle.setVisibility(View.GONE);
        scheduleNowToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ToggleButton)view).setChecked(false);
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
        // Index 0 is the click step and index 1 the long-press step: 5 minutes and 1 minute.
        // Example: a click on plus moves 10:00 to 10:05, and a long press moves it to 10:01.
        dateMinusButton.setTag(new long[]{logger.minutesToMs(-5), logger.minutesToMs(-1)});
        datePlusButton.setTag(new long[]{logger.minutesToMs(5), logger.minutesToMs(1)});
        dateMinusButton.setOnClickListener(dateAdjustClickListener);
        datePlusButton.setOnClickListener(dateAdjustClickListener);
        dateMinusButton.setOnLongClickListener(dateAdjustLongClickListener);
        datePlusButton.setOnLongClickListener(dateAdjustLongClickListener);
        dateAdjustSeekBar = view.findViewById(R.id.sbDateAdjust);
        dateAdjustSeekBar.setOnSeekBarChangeListener(dateAdjustSeekBarListener);


        estCompleteAdjustLabelText = view.findViewById(R.id.txtEstCompleteAdjustLabel);
        estCompleteAdjustLabelText.setText(String.format("%s\n%s", resources.getString(R.string.edittask_label_duration), resources.getString(R.string.edittask_label_action_est_complete)));
        durationValueLabel = view.findViewById(R.id.txtEstCompleteAdjust);
        durationValueLabel.setVisibility(View.VISIBLE);
        duration0Toggle = view.findViewById(R.id.tbDuration0);
        // The duration presets set 0, 1, 3, 6 or 12 hours, where 3,600,000 ms is one hour. The
        // start is kept, and the end becomes start plus duration.
        duration0Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                ((ToggleButton)view1).setChecked(false);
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
        // The duration buttons use the same steps as the date buttons: 5 minutes on a click and 1
        // minute on a long press.
        durationMinusButton.setTag(new long[] {logger.minutesToMs(-5), logger.minutesToMs(-1)});
        durationPlusButton.setTag(new long[] {logger.minutesToMs(5), logger.minutesToMs(1)});
        durationMinusButton.setOnClickListener(durationAdjustClickListener);
        durationPlusButton.setOnClickListener(durationAdjustClickListener);
        durationMinusButton.setOnLongClickListener(durationAdjustLongClickListener);
        durationPlusButton.setOnLongClickListener(durationAdjustLongClickListener);
        durationAdjustSeekBar = view.findViewById(R.id.sbDurationAdjust);
        durationAdjustSeekBar.setOnSeekBarChangeListener(durationAdjustSeekBarListener);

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
        monthRow = view.findViewById(R.id.trMonth);
        monthRow.setVisibility(View.GONE);
        yearRow = view.findViewById(R.id.trYear);
        yearRow.setVisibility(View.GONE);
        minusMinuteButton.setTag(new long[] {logger.minutesToMs(-5), logger.minutesToMs(-1)});
        plusMinuteButton.setTag(new long[] {logger.minutesToMs(5), logger.minutesToMs(1)});
        // The hour, day, month and year buttons use the same step at both indexes. Their clicks go
        // through dateAdjustClickListener, which undoes any step that leaves the day from
        // dayStartMillis. While the start lies inside that day, a step of 24 hours or more is
        // therefore undone.
        minusHourButton.setTag(new long[] {logger.hoursToMs(-1), logger.hoursToMs(-1)});
        plusHourButton.setTag(new long[] {logger.hoursToMs(1), logger.hoursToMs(1)});
        minusDateButton.setTag(new long[] {logger.dayToMs(-1), logger.dayToMs(-1)});
        plusDateButton.setTag(new long[] {logger.dayToMs(1), logger.dayToMs(1)});
        minusMonthButton.setTag(new long[] {logger.dayToMs(-30), logger.dayToMs(-30)});
        plusMonthButton.setTag(new long[] {logger.dayToMs(30), logger.dayToMs(30)});
        minusYearButton.setTag(new long[] {logger.dayToMs(-365), logger.dayToMs(-365)});
        plusYearButton.setTag(new long[] {logger.dayToMs(365), logger.dayToMs(365)});
        // A null tag gives dateAdjustClickListener a step of zero. A click then only re-renders
        // the current start, snapped down to the five-minute grid when the seek bar holds leftover
        // milliseconds.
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
        weekday0Toggle.setOnClickListener(weekdaysClickListener);
        weekday1Toggle.setOnClickListener(weekdaysClickListener);
        weekday2Toggle.setOnClickListener(weekdaysClickListener);
        weekday3Toggle.setOnClickListener(weekdaysClickListener);
        weekday4Toggle.setOnClickListener(weekdaysClickListener);
        weekday5Toggle.setOnClickListener(weekdaysClickListener);
        weekday6Toggle.setOnClickListener(weekdaysClickListener);

        // weekday labels start from the current day
        String dayofweek = logger.formatMillis(dayStartMillis, "EEE");
        weekday0Toggle.setTextOff(dayofweek);
        weekday0Toggle.setTextOn(dayofweek);
        weekday0Toggle.setText(dayofweek);
        // Example: if dayStartMillis falls on a Wednesday, weekday1Toggle reads Thu. The EEE
        // pattern follows the formatter's locale.
        dayofweek = logger.formatMillis(logger.dayToMs(1) + dayStartMillis, "EEE");
        weekday1Toggle.setTextOff(dayofweek);
        weekday1Toggle.setTextOn(dayofweek);
        weekday1Toggle.setText(dayofweek);
        dayofweek = logger.formatMillis(logger.dayToMs(2) + dayStartMillis, "EEE");
        weekday2Toggle.setTextOff(dayofweek);
        weekday2Toggle.setTextOn(dayofweek);
        weekday2Toggle.setText(dayofweek);
        dayofweek = logger.formatMillis(logger.dayToMs(3) + dayStartMillis, "EEE");
        weekday3Toggle.setTextOff(dayofweek);
        weekday3Toggle.setTextOn(dayofweek);
        weekday3Toggle.setText(dayofweek);
        dayofweek = logger.formatMillis(logger.dayToMs(4) + dayStartMillis, "EEE");
        weekday4Toggle.setTextOff(dayofweek);
        weekday4Toggle.setTextOn(dayofweek);
        weekday4Toggle.setText(dayofweek);
        dayofweek = logger.formatMillis(logger.dayToMs(5) + dayStartMillis, "EEE");
        weekday5Toggle.setTextOff(dayofweek);
        weekday5Toggle.setTextOn(dayofweek);
        weekday5Toggle.setText(dayofweek);
        dayofweek = logger.formatMillis(logger.dayToMs(6) + dayStartMillis, "EEE");
        weekday6Toggle.setTextOff(dayofweek);
        weekday6Toggle.setTextOn(dayofweek);
        weekday6Toggle.setText(dayofweek);


        editModeToggle = view.findViewById(R.id.tbEditMode);
        editModeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renderSelectGotoSmsFields(EditTaskDialog.this);
            }
        });

        enableSmsToggle = view.findViewById(R.id.tbEnableSMS);
        enableSmsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean doPermissionTask = true;
                app.updateToggleIcon((ToggleButton)view);
                // Switching SMS on without SEND_SMS permission on API 23 and later opens a prompt
                // whose Grant button runs grantSmsPermissionAction, and the toggle is turned back
                // off.
                if (enableSmsToggle.isChecked()) {
                    if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission((context), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                        doPermissionTask = false;
                        String title = resources.getString(R.string.yesno_permissions);
                        String message = resources.getString(R.string.yesno_permission_required_for_sms);
                        String positive = resources.getString(R.string.btn_grant);
                        String negative = resources.getString(R.string.btn_cancel);
                        YesNoDialog permissionRequired = new YesNoDialog(title, null, message, null, positive, null, negative, grantSmsPermissionAction, null, null, app.mainActivity, null);
                        enableSmsToggle.setChecked(false);
                        app.updateToggleIcon(enableSmsToggle);
                    }
                }
                // gotoSmsEnabled follows the toggle on every tap that passes the permission
                // check. It is set from the toggle, so the flag and the toggle always agree
                // afterwards.
                if(doPermissionTask) {
                    gotoSmsEnabled = enableSmsToggle.isChecked();
                    renderSelectGotoSmsFields(EditTaskDialog.this);
                }
            }
        });
        app.setToggleChecked(enableSmsToggle, false);
        enabledSmsLayout = view.findViewById(R.id.llEnabledSMS);
        gotoSmsLayout = view.findViewById(R.id.llGotoSMS);
        smsHintText = view.findViewById(R.id.txtSMSHint);
        smsKeywordsText = view.findViewById(R.id.txtSMSKeywords);
        gotoToLabel = view.findViewById(R.id.txtNameForSMS);
        gotoToInput = view.findViewById(R.id.editPhoneNumberForSMS);
        gotoToInput.setOnEditorActionListener(
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The phone number is taken as typed. Clearing it also clears the contact
                    // name, and renderSelectGotoSmsFields then hides the start, near and end rows.
                    contactPhone = gotoToInput.getText().toString();
                    if(contactPhone.length() <= 0) { contactName = ""; }
                    renderSelectGotoSmsFields(EditTaskDialog.this);
                    modified = true;
                    return false;
                }
            }
        );
        durationLabel = view.findViewById(R.id.txtSearchPhone);
        durationLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This label shows or hides the search choices and re-enables the phone edit.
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
                SearchPlaceDialog search = new SearchPlaceDialog();
                search.showDialog(app.mainActivity);
            }
        });
        fromPlaceText = view.findViewById(R.id.txtFromPlace);
        fromPlaceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fills the recipient from savedNoteText and savedNote. showDialog loads these
                // from the group settings, and SavePlaceSmsTask updates them after saving a place
                // contact.
                contactName = savedNoteText;
                contactPhone = savedNote;
                renderSelectGotoSmsFields(EditTaskDialog.this);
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
                    new YesNoDialog(title, null, message, null, positive, null, negative, grantContactsTask, null, null, app.mainActivity, null);
                }
                if (doPermissionTask) {
                    // The next line reads app.searchContactsDialog, so a newly built
                    // SearchContactsDialog must have stored itself in that field. The chosen
                    // contact comes back through applyContactTask.
                    if (app.searchContactsDialog == null) {
                        SearchContactsDialog contactSearch = new SearchContactsDialog(reminderOption);
                    }
                    app.searchContactsDialog.showDialog(applyContactTask, 0, null);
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
                smsFromEnabled = ((ToggleButton)view).isChecked();
                renderSelectGotoSmsFields(EditTaskDialog.this);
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
                sendNearPlaceSmsFlag = ((ToggleButton)view).isChecked();
                renderSelectGotoSmsFields(EditTaskDialog.this);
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
        // The tags are Integers in metres. Each listener copies its tag into distanceMeters, and
        // renderSelectGotoSmsFields checks the toggle whose tag matches.
        delayOption1Toggle.setTag(500);
        delayOption2Toggle.setTag(1000);
        delayOption3Toggle.setTag(2000);
        delayOption4Toggle.setTag(5000);
        delayOption1Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                distanceMeters = ((Integer)delayOption1Toggle.getTag()).intValue();
                renderSelectGotoSmsFields(EditTaskDialog.this);
            }
        });
        delayOption2Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                distanceMeters = ((Integer)delayOption2Toggle.getTag()).intValue();
                renderSelectGotoSmsFields(EditTaskDialog.this);
            }
        });
        delayOption3Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                distanceMeters = ((Integer)delayOption3Toggle.getTag()).intValue();
                renderSelectGotoSmsFields(EditTaskDialog.this);
            }
        });
        delayOption4Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                distanceMeters = ((Integer)delayOption4Toggle.getTag()).intValue();
                renderSelectGotoSmsFields(EditTaskDialog.this);
            }
        });


        sendEndSmsToggle = view.findViewById(R.id.tbSendEndSMS);
        sendEndSmsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.updateToggleIcon((ToggleButton)view);
                smsCustomEnabled = ((ToggleButton)view).isChecked();
                renderSelectGotoSmsFields(EditTaskDialog.this);
            }
        });
        app.setToggleChecked(sendEndSmsToggle, false);
        endSmsEdit = view.findViewById(R.id.editEndSMS);

        // Shown a second time, after all views are wired.
        layoutDialog.show();
        logger.log(String.format("%s SelectGotoPlaceID=%d", TAG, selectedGotoId));
        // With no goto place selected, goto SMS is turned off.
        if (selectedGotoId.longValue() == 0L) {
            gotoSmsEnabled = false;
        } else if (selectedGotoId.longValue() != 1L) {
            selectedGotoId.longValue();
        }

        // delete is only offered for a task that already exists
        layoutDialog.negativeButton.setVisibility(taskRecord.taskId == null ? View.GONE : deleteVisibility);

        ToggleButton firstTab;
        if (!isNewTask) {
            // presetId must be non-null for an existing task. Presets 219 and 220, whose labels in
            // renderPreset are the goto and journey strings, open on the places tab. Any other
            // preset opens on the task tab, and a new task opens on the schedule tab.
            int presetId = taskRecord.presetId.intValue();
            firstTab = presetId != 219 && presetId != 220 ? generalTab : archiveToggle;
        } else {
            firstTab = doneToggle;
        }
        // The first tab is selected before renderTask() and renderPreset(), so they render with
        // a panel already chosen.
        selectTab(firstTab);
        // renderPreset calls renderTask again at its end, so the record is rendered twice when the
        // dialog opens.
        renderTask();
        renderPreset();
    }
    /**
     * Runs from the storage permission prompt. The main activity receives request code 140 in
     * onRequestPermissionsResult.
     */
    public Runnable grantStorageTask = new Runnable() {
        @Override
        public void run() {
            String logPrefix = String.format("%s.RunnableGrantPermissionStorage: ", "Dialog_EditTask");
            app.logAction(logPrefix, "action RunnableGrantPermissionStorage", ActionLog.ACTION);
            ActivityCompat.requestPermissions(app.mainActivity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 140);
        }
    };
    /**
     * Requests READ_CONTACTS on the current activity with request code 150. When there is no
     * current activity, nothing is requested.
     */
    public Runnable grantContactsTask = new Runnable() {
        @Override
        public void run() {
            String.format("%s.RunnableGrantCONTACTS: ", "Dialog_EditTask");
            AppCompatActivity activity = app.currentActivity;
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_CONTACTS"}, 150);
            }
        }
    };
    /**
     * Requests SEND_SMS on the current activity with request code 130, and does nothing when there
     * is no current activity.
     */
    public Runnable grantSmsPermissionAction = new Runnable() {
        @Override
        public void run() {
            String.format("%s.RunnableGrantSMS: ", "Dialog_EditTask");
            AppCompatActivity activity = app.currentActivity;
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.SEND_SMS"}, 130);
            }
        }
    };
    /**
     * Callback from the contact search. Both the name and the phone must be non-null. The copy is
     * posted to anchorView, so it runs on the UI thread after the search returns, and it reads the
     * search dialog's fields again at that time.
     */
    public Runnable applyContactTask = new Runnable() {
        @Override
        public void run() {
            String logPrefix = String.format("%s.Runnable_ApplySelectedContact.run: ", "Dialog_EditTask");
            try {
                SearchContactsDialog selection = app.searchContactsDialog;
                if (selection.selectedName != null && selection.selectedPhone != null) {
                    anchorView.post(new Runnable() {
                        @Override
                        public void run() {
                            EditTaskDialog dialog = EditTaskDialog.this;
                            SearchContactsDialog current = dialog.app.searchContactsDialog;
                            dialog.selectedContactName = current.selectedName;
                            dialog.selectedContactNumber = current.selectedPhone;
                            EditTaskDialog.applySelectedContact(dialog);
                        }
                    });
                }
            } catch (Exception e) {
                app.logException(logPrefix, e, null);
            }
        }
    };
    /**
     * Callback for the from-place picker and for the toggle-off path. A non-null selectedPlace
     * replaces fromPlace, and a non-null fromPlace then supplies the name, latitude, longitude and
     * id to taskRecord. renderTask runs in every case unless an exception is thrown.
     */
    public Runnable applyFromPlaceTask = new Runnable() {
        @Override
        public void run() {
            String logPrefix = String.format("%s.Runnable_ApplySelectedFromPlace.run: ", "Dialog_EditTask");
            try {
                if (selectedPlace == null) {
                    logger.log(String.format("%s SelectedPlaceRC == null", logPrefix));
                } else {
                    logger.log(String.format("%s MyFromPlaceRC = SelectedPlaceRC != null", logPrefix));
                    fromPlace = selectedPlace;
                }
                if (fromPlace == null) {
                    logger.log(String.format("%s MyFromPlaceRC == null", logPrefix));
                } else {
                    logger.log(String.format("%s MyFromPlaceRC != null", logPrefix));
                    LocalDatabase.TaskTemplateTable.TaskRecord task = taskRecord;
                    LocalDatabase.GroupPlacesTable.PlaceRow place = fromPlace;
                    task.fromPlaceName = place.name;
                    task.fromLatitude = place.latitude;
                    task.fromLongitude = place.longitude;
                    // and its id, by which the editor finds the place when it opens the task again
                    task.fromPlaceId = place.placeId;
                }
                renderTask();
            } catch (Exception e) {
                app.logException(logPrefix, e, null);
            }
        }
    };
    /**
     * Works like applyFromPlaceTask, but for the to place and the to-place fields of taskRecord.
     */
    public Runnable applyToPlaceTask = new Runnable() {
        @Override
        public void run() {
            String logPrefix = String.format("%s.Runnable_ApplySelectedToPlace.run: ", "Dialog_EditTask");
            try {
                if (selectedPlace == null) {
                    logger.log(String.format("%s SelectedPlaceRC == null", logPrefix));
                } else {
                    logger.log(String.format("%s MyToPlaceRC = SelectedPlaceRC != null", logPrefix));
                    toPlace = selectedPlace;
                }
                if (toPlace == null) {
                    logger.log(String.format("%s MyToPlaceRC == null", logPrefix));
                } else {
                    logger.log(String.format("%s MyToPlaceRC != null", logPrefix));
                    LocalDatabase.TaskTemplateTable.TaskRecord task = taskRecord;
                    LocalDatabase.GroupPlacesTable.PlaceRow place = toPlace;
                    task.toPlaceName = place.name;
                    task.toLatitude = place.latitude;
                    task.toLongitude = place.longitude;
                    task.toPlaceId = place.placeId;
                }
                renderTask();
            } catch (Exception e) {
                app.logException(logPrefix, e, null);
            }
        }
    };
    /**
     * Turns seek bar progress into a start time. When code set the progress (fromUser is false),
     * the leftover milliseconds that setDateAdjustProgress stored in the tag are added back, so a
     * start that is off the five-minute grid survives. A user drag clears the tag, so the start
     * snaps to the grid. renderSchedule then writes the start into taskRecord.
     */
    public SeekBar.OnSeekBarChangeListener dateAdjustSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            "Dialog_EditTask".concat(".sbDateAdjust_OnSeekBarChangeListener.onProgressChanged: ");
            Long seekTag = (Long) dateAdjustSeekBar.getTag();
            long offset = 0L;
            long tagged = seekTag == null ? 0L : seekTag.longValue();
            if (fromUser) {
                dateAdjustSeekBar.setTag(Long.valueOf(0L));
            } else {
                offset = tagged;
            }
            // For example, progress 12 with offset 0 gives dayStartMillis + 3,600,000, one hour into
            // the day. With offset 120,000 it gives dayStartMillis + 3,720,000.
            long steps = progress;
            // each seek bar step is five minutes
            Long startMs = steps * 300000L + offset + dayStartMillis;
            renderSchedule(startMs, taskRecord.durationMillis);
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {}

        @Override
        public void onStopTrackingTouch(SeekBar bar) {}
    };
    public View.OnClickListener weekdaysClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            "Dialog_EditTask".concat(".tbWeekdays_OnClickListener.onClick: ");
            ToggleButton button = (ToggleButton) view;
        }
    };
    /**
     * Click step for the date buttons, using tag index 0. The base is the start held by
     * etaSummaryLabel's tag, or dayStartMillis when there is none.
     */
    public View.OnClickListener dateAdjustClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String logPrefix = "Dialog_EditTask".concat(".btnDateAdjust_OnClickListener.onClick: ");
            Long dateTag = (Long) etaSummaryLabel.getTag();
            long dateMs;
            if (dateTag == null) {
                logger.log(logPrefix.concat("Lms == null"));
                dateMs = dayStartMillis;
            } else {
                dateMs = dateTag;
            }
            long[] adjustments = (long[]) view.getTag();
            long step;
            if (adjustments == null) {
                logger.log(logPrefix.concat("Lmsadj == null"));
                step = 0L;
            } else {
                step = adjustments[0];
            }
            Long seekTag = (Long) dateAdjustSeekBar.getTag();
            long seekOffset;
            if (seekTag == null) {
                seekOffset = 0L;
            } else {
                seekOffset = seekTag;
            }
            // When the seek bar holds leftover milliseconds, the start is first snapped down to
            // the grid. For a minus step the step is also taken off in advance, so the net move is
            // only the snap. Example with an aligned day start: 10:07 plus gives 10:05 + 5 =
            // 10:10, and 10:07 minus gives 10:05.
            if (seekOffset > 0L) {
                dateMs -= seekOffset;
                if (step < 0L) {
                    dateMs -= step;
                }
                dateAdjustSeekBar.setTag(Long.valueOf(0L));
            }
            long newMs = dateMs + step;
            long dayStart = dayStartMillis;
            // the step is undone when it leaves the day starting at dayStartMillis
            if (newMs < dayStart) {
                newMs -= step;
            }
            // Example: 23:55 plus 5 minutes gives 24:00, which equals the day end, so the step is
            // undone and the start stays at 23:55.
            if (newMs >= dayStart + 86400000L) {
                newMs -= step;
            }
            // Moves the seek bar first, which may fire its listener, and then renders the new
            // start directly.
            setDateAdjustProgress(newMs);
            renderSchedule(newMs, taskRecord.durationMillis);
        }
    };
    /**
     * A long press uses tag index 1 and ignores the seek bar's leftover milliseconds, so an
     * off-grid start moves by exactly the step. Example: evening's +2 hours moves 21:00 to 23:00,
     * but from 23:00 it would reach 01:00 the next day, so that step is undone.
     */
    public View.OnLongClickListener dateAdjustLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            String logPrefix = "Dialog_EditTask".concat(".btnDateAdjust_OnLongClickListener.onLongClick: ");
            Long dateTag = (Long) etaSummaryLabel.getTag();
            long dateMs;
            if (dateTag == null) {
                logger.log(logPrefix.concat("Lms == null"));
                dateMs = dayStartMillis;
            } else {
                dateMs = dateTag;
            }
            long[] adjustments = (long[]) view.getTag();
            long step;
            if (adjustments == null) {
                logger.log(logPrefix.concat("Lmsadj == null"));
                step = 0L;
            } else {
                step = adjustments[1];
            }
            long newMs = dateMs + step;
            long dayStart = dayStartMillis;
            // the step is undone when it leaves the day starting at dayStartMillis
            if (newMs < dayStart) {
                newMs -= step;
            }
            if (newMs >= dayStart + 86400000L) {
                newMs -= step;
            }
            setDateAdjustProgress(newMs);
            renderSchedule(newMs, taskRecord.durationMillis);
            return true;
        }
    };
    /**
     * Turns progress into a duration in five-minute steps. The leftover milliseconds are added
     * only when code set the progress. Example: progress 18 from a user drag gives 5,400,000 ms,
     * which is 90 minutes.
     */
    public SeekBar.OnSeekBarChangeListener durationAdjustSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            "Dialog_EditTask".concat(".sbDurationAdjust_OnSeekBarChangeListener.onProgressChanged: ");
            Long seekTag = (Long) durationAdjustSeekBar.getTag();
            long offset = seekTag == null ? 0L : seekTag.longValue();
            if (fromUser) {
                durationAdjustSeekBar.setTag(Long.valueOf(0L));
                offset = 0L;
            }
            long steps = progress;
            // each seek bar step is five minutes
            Long durationMs = steps * 300000L + offset + 0L;
            renderSchedule(taskRecord.startMillis, durationMs);
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {}

        @Override
        public void onStopTrackingTouch(SeekBar bar) {}
    };
    /**
     * Follows the same snapping and undo rules as the date click listener, with a range from zero
     * to under 24 hours. Example: a duration of 0 minus 5 minutes would be negative, so it stays
     * at 0.
     */
    public View.OnClickListener durationAdjustClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String logPrefix = "Dialog_EditTask".concat(".btnDurationAdjust_OnClickListener.onClick: ");
            Long durationTag = (Long) durationValueLabel.getTag();
            long durationMs;
            if (durationTag == null) {
                logger.log(logPrefix.concat("Lms == null"));
                durationMs = 0L;
            } else {
                durationMs = durationTag;
            }
            long[] adjustments = (long[]) view.getTag();
            long step;
            if (adjustments == null) {
                logger.log(logPrefix.concat("Lmsadj == null"));
                step = 0L;
            } else {
                step = adjustments[0];
            }
            Long seekTag = (Long) durationAdjustSeekBar.getTag();
            long seekOffset;
            if (seekTag == null) {
                seekOffset = 0L;
            } else {
                seekOffset = seekTag;
            }
            if (seekOffset > 0L) {
                durationMs -= seekOffset;
                if (step < 0L) {
                    durationMs -= step;
                }
                durationAdjustSeekBar.setTag(Long.valueOf(0L));
            }
            long newMs = durationMs + step;
            // the step is undone when the duration leaves the range of one day
            if (newMs < 0L) {
                newMs -= step;
            }
            if (newMs >= 86400000L) {
                newMs -= step;
            }
            setDurationAdjustProgress(newMs);
            renderSchedule(taskRecord.startMillis, newMs);
        }
    };
    public View.OnLongClickListener durationAdjustLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Long-press step for the duration buttons: index 1 of the tag, one minute. Leftover
            // milliseconds on the seek bar are ignored.
            String header = "Dialog_EditTask".concat(".btnDurationAdjust_OnLongClickListener.onLongClick: ");
            Long tag = (Long) EditTaskDialog.this.durationValueLabel.getTag();
            long durationMs;
            if (tag == null) {
                EditTaskDialog.this.logger.log(header.concat("Lms == null"));
                durationMs = 0L;
            } else {
                durationMs = tag;
            }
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
                newDurationMs -= adjustMs;
            }
            if (newDurationMs >= 86400000L) {
                newDurationMs -= adjustMs;
            }
            EditTaskDialog.this.setDurationAdjustProgress(newDurationMs);
            EditTaskDialog dialog = EditTaskDialog.this;
            // The end time is recomputed from the taskRecord's start and the new duration. This listener
            // renders both and writes the new duration into taskRecord.
            dialog.renderSchedule(dialog.taskRecord.startMillis, newDurationMs);
            return true;
        }
    };
    /**
     * Queues a FilterRefreshRunnable on anchorView and then dismisses the dialog. The posted
     * runnable runs after this call returns.
     */
    public Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            EditTaskDialog dialog = EditTaskDialog.this;
            String header = String.format("%s.CloseClick: ", "Dialog_EditTask");
            try {
                dialog.anchorView.post(new FilterRefreshRunnable(dialog));
                dialog.layoutDialog.dismiss();
            } catch (Exception ex) {
                dialog.app.logError(header, ex, null);
            }
        }
    };
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            EditTaskDialog.this.renderTask();
        }
    };
    /**
     * Bound to the delete confirmation. It runs BackgroundLoadTask, which sends taskRecord with a
     * null name to insertOrUpdateOrDeleteTaskTemplate.
     */
    public Runnable loadTaskRunnable = new Runnable() {
        @Override
        public void run() {
            new BackgroundLoadTask().execute(new String[]{""});
        }
    };
    public Runnable deletePhotoRunnable = new Runnable() {
        @Override
        public void run() {
            String.format("%s.RunnableTaskInfoPhotoDelete.run: ", "Dialog_EditTask");
            // Both image views carry the "DELETE" tag so either one shows the pending removal.
            // Nothing is deleted from storage here, and modified records the edit.
            EditTaskDialog.this.taskPhotoImage.setTag("DELETE");
            EditTaskDialog.this.paintImage.setTag("DELETE");
            EditTaskDialog dialog = EditTaskDialog.this;
            // applyFields later copies the DELETE tags into taskRecord.photo and
            // taskRecord.altPhoto. Until then the photo view shows the blank bitmap.
            dialog.taskPhotoImage.setImageBitmap(dialog.app.iconSet.blankBitmap);
            EditTaskDialog.this.paintImage.setImageBitmap(null);
            EditTaskDialog.this.photoLayout.setVisibility(View.GONE);
            EditTaskDialog.this.addPhotoLabel.setVisibility(View.VISIBLE);
            EditTaskDialog.this.takePhotoLabel.setVisibility(View.VISIBLE);
            EditTaskDialog.this.modified = true;
        }
    };

    /**
     * Redraws the ETA toggle, the now-plus text and the late-alert controls for etaMs, which may
     * be null. The ETA toggle ends up checked exactly when etaMs is non-null, and its caption
     * holds the ETA label, the time and a relative part on one line.
     */
    public static void renderEta(EditTaskDialog dialog, Long etaMs) {
        String header = String.format("%s.renderETA: ", "Dialog_EditTask");
        StringBuilder sb = new StringBuilder("");
        if (etaMs == null) {
            dialog.logger.log(header.concat("GotoETA_ms == null"));
        }
        if (etaMs != null) {
            // gotoNowText shows the now text plus the interval from gotoStartMs to the ETA.
            String nowText = String.format("%s + %s",
                    dialog.resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.goto_now),
                    dialog.logger.formatInterval(Long.valueOf(dialog.gotoStartMs), etaMs));
            dialog.gotoNowText.setText(nowText);
            long nowMs = dialog.logger.nowUtcMillis();
            String relativeText;
            if (etaMs > nowMs) {
                dialog.logger.log(header.concat("GotoETA_ms > nowUTCms"));
                long aheadMs = etaMs - nowMs;
                // more than a week away shows the date instead of the time
                Object[] etaArgs = new Object[1];
                DateTimeHelper logger = dialog.logger;
                // 604,800,000 ms is seven days. Example: an ETA three days ahead prints with EEE
                // HH:mm, and one ten days ahead with EEE dd MMM.
                if (aheadMs > 604800000L) {
                    etaArgs[0] = logger.formatMillis(etaMs, "EEE dd MMM");
                } else {
                    etaArgs[0] = logger.formatMillis(etaMs, "EEE HH:mm");
                }
                // The Object[] is passed as the varargs array, so %s formats its single element.
                sb.append(String.format("%s", etaArgs));
                sb.append("\n");
                relativeText = String.format("(%s %s)", dialog.resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.goto_in),
                        dialog.logger.formatInterval(Long.valueOf(nowMs), etaMs));
            } else {
                dialog.logger.log(header.concat("GotoETA_ms <= nowUTCms"));
                // An ETA that is now or past reads as due plus the time, then late plus the
                // interval from the ETA to now. The same seven-day rule picks between date and
                // time.
                long lateMs = nowMs - etaMs;
                sb.append(lateMs > 604800000L
                        ? String.format("%s %s",
                        dialog.resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.goto_due),
                        dialog.logger.formatMillis(etaMs.longValue(), "EEE dd MMM"))
                        : String.format("%s %s",
                        dialog.resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.goto_due),
                        dialog.logger.formatMillis(etaMs.longValue(), "EEE HH:mm")));
                sb.append("\n");
                relativeText = String.format("%s %s", dialog.resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.goto_late),
                        dialog.logger.formatInterval(etaMs, Long.valueOf(nowMs)));
            }
            sb.append(relativeText);
            Lev_ThisApplication app = dialog.app;
            ToggleButton button = dialog.arriveEtaToggle;
            button.setChecked(true);
            app.updateToggleIcon(button);
        } else {
            sb.append(dialog.resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.goto_not_set));
            Lev_ThisApplication app = dialog.app;
            ToggleButton button = dialog.arriveEtaToggle;
            button.setChecked(false);
            app.updateToggleIcon(button);
            String nowText = String.format("%s + %s",
                    dialog.resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.goto_now),
                    dialog.logger.formatInterval(Long.valueOf(dialog.gotoStartMs), Long.valueOf(dialog.gotoStartMs)));
            dialog.gotoNowText.setText(nowText);
        }
        String etaText = sb.toString();
        dialog.logger.log(header + "sb.toString() = " + etaText);
        // The tag is read back into arriveEtaTime, so arriveEtaTime equals etaMs, including null.
        dialog.arriveEtaToggle.setTag(etaMs);
        String buttonText = String.format("%s\n%s", dialog.resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.goto_eta),
                etaText);
        dialog.arriveEtaToggle.setText(buttonText);
        // The two lines are joined with a space, and only this single-line text stays on the
        // button.
        String singleLineText = buttonText.replace("\n", " ");
        dialog.arriveEtaToggle.setText(singleLineText);
        dialog.arriveEtaTime = (Long) dialog.arriveEtaToggle.getTag();
        // The Integer tags are widened to long for the comparison. A value that matches no tag
        // leaves the radios as they were.
        if (dialog.repeatIntervalMinutes == ((Integer) dialog.lateRadio1.getTag()).intValue()) {
            dialog.lateRadio1.setChecked(true);
        }
        if (dialog.repeatIntervalMinutes == ((Integer) dialog.lateRadio2.getTag()).intValue()) {
            dialog.lateRadio2.setChecked(true);
        }
        if (dialog.repeatIntervalMinutes == ((Integer) dialog.lateRadio3.getTag()).intValue()) {
            dialog.lateRadio3.setChecked(true);
        }
        if (dialog.repeatIntervalMinutes == ((Integer) dialog.lateRadio4.getTag()).intValue()) {
            dialog.lateRadio4.setChecked(true);
        }
        Lev_ThisApplication app = dialog.app;
        ToggleButton lateButton = dialog.gotoRepeatToggle;
        boolean lateEnabled = dialog.repeatEnabled;
        lateButton.setChecked(lateEnabled);
        app.updateToggleIcon(lateButton);
        // The edit is filled before lateAlertText is recomputed at the end of this method, so it
        // shows the text from the previous call.
        dialog.lateArriveAlertEdit.setText(dialog.lateAlertText);
        dialog.lateArriveAlertEdit.setVisibility(dialog.repeatEnabled ? View.VISIBLE : View.GONE);
        dialog.lateArriveAlertDetailLayout.setVisibility(!dialog.gotoRepeatToggle.isChecked() ? View.GONE : View.VISIBLE);
        dialog.lateOptionsLayout.setVisibility(View.GONE);
        // Expands the late-arrival template with the current ETA and names, and stores the result
        // in lateAlertText.
        dialog.lateAlertText = dialog.formatSms(dialog.smsLateArrivalDefault);
    }

    /**
     * Redraws the goto SMS section from the dialog's fields. contactPhone and selectedGotoId must
     * be non-null. The layouts and expanded texts change only when a goto place is selected and
     * app.isBlocked is set, but the toggles, the recipient and the distance choice are redrawn on
     * every call.
     */
    public static void renderSelectGotoSmsFields(EditTaskDialog dialog) {
        String.format("%s.renderSelectGotoSmsFields: ", "Dialog_EditTask");
        // A recipient exists when the phone number is non-empty. The start, near and end rows need
        // both this and gotoSmsEnabled.
        boolean hasRecipients = dialog.contactPhone.length() > 0;
        if (dialog.selectedGotoId > 0L) {
            if (dialog.app.isBlocked) {
                dialog.gotoSmsLayout.setVisibility(View.VISIBLE);
                dialog.enabledSmsLayout.setVisibility(dialog.gotoSmsEnabled ? View.VISIBLE : View.GONE);
                if (dialog.gotoSmsEnabled && hasRecipients) {
                    dialog.startSmsLayout.setVisibility(View.VISIBLE);
                    dialog.nearPlaceSmsLayout.setVisibility(View.VISIBLE);
                    dialog.endSmsLayout.setVisibility(View.VISIBLE);
                } else {
                    dialog.startSmsLayout.setVisibility(View.GONE);
                    dialog.nearPlaceSmsLayout.setVisibility(View.GONE);
                    dialog.endSmsLayout.setVisibility(View.GONE);
                }
                dialog.smsHintText.setVisibility(View.VISIBLE);
                dialog.smsKeywordsText.setVisibility(View.VISIBLE);
                // The three message texts are recomputed from the raw templates on every call, so
                // the edits below show the expanded defaults.
                dialog.startSmsText = dialog.formatSms(dialog.smsStartDefault);
                dialog.nearSmsText = dialog.formatSms(dialog.smsNearDefault);
                dialog.endSmsText = dialog.formatSms(dialog.smsEndDefault);
            } else {
                dialog.gotoSmsLayout.setVisibility(View.GONE);
            }
        }
        Lev_ThisApplication app = dialog.app;
        ToggleButton smsButton = dialog.enableSmsToggle;
        boolean smsEnabled = dialog.gotoSmsEnabled;
        smsButton.setChecked(smsEnabled);
        app.updateToggleIcon(smsButton);
        dialog.enabledSmsLayout.setVisibility(dialog.gotoSmsEnabled ? View.VISIBLE : View.GONE);
        // A null name becomes empty so that the length test below can run.
        if (dialog.contactName == null) {
            dialog.contactName = "";
        }
        // Example: with a name the label reads "To: name", and without one it reads "To:".
        String toText = dialog.contactName.length() > 0
                ? String.format("%s: %s", dialog.resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.goto_to),
                dialog.contactName) : String.format("%s:", dialog.resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.goto_to));
        dialog.gotoToLabel.setText(toText);
        dialog.gotoToInput.setText(dialog.contactPhone);
        dialog.gotoToInput.setEnabled(true);
        // The edit-mode toggle itself shows only when SMS is on and a recipient exists.
        dialog.editModeToggle.setVisibility(dialog.gotoSmsEnabled && hasRecipients ? View.VISIBLE : View.GONE);
        // All four distance toggles are cleared first, so at most those whose tag equals
        // distanceMeters end up checked.
        dialog.delayOption1Toggle.setChecked(false);
        dialog.delayOption2Toggle.setChecked(false);
        dialog.delayOption3Toggle.setChecked(false);
        dialog.delayOption4Toggle.setChecked(false);
        if (dialog.distanceMeters == ((Integer) dialog.delayOption1Toggle.getTag()).intValue()) {
            dialog.delayOption1Toggle.setChecked(true);
        }
        if (dialog.distanceMeters == ((Integer) dialog.delayOption2Toggle.getTag()).intValue()) {
            dialog.delayOption2Toggle.setChecked(true);
        }
        if (dialog.distanceMeters == ((Integer) dialog.delayOption3Toggle.getTag()).intValue()) {
            dialog.delayOption3Toggle.setChecked(true);
        }
        if (dialog.distanceMeters == ((Integer) dialog.delayOption4Toggle.getTag()).intValue()) {
            dialog.delayOption4Toggle.setChecked(true);
        }
        dialog.app.setToggleDrawable(dialog.delayOption1Toggle);
        dialog.app.setToggleDrawable(dialog.delayOption2Toggle);
        dialog.app.setToggleDrawable(dialog.delayOption3Toggle);
        dialog.app.setToggleDrawable(dialog.delayOption4Toggle);
        Lev_ThisApplication startApp = dialog.app;
        ToggleButton startButton = dialog.sendStartSmsToggle;
        boolean startEnabled = dialog.smsFromEnabled;
        startButton.setChecked(startEnabled);
        startApp.updateToggleIcon(startButton);
        dialog.startSmsEdit.setText(dialog.startSmsText);
        // Each message edit shows only when its switch is on and edit mode is checked.
        dialog.startSmsEdit.setVisibility(dialog.smsFromEnabled && dialog.editModeToggle.isChecked() ? View.VISIBLE : View.GONE);
        Lev_ThisApplication nearApp = dialog.app;
        ToggleButton nearButton = dialog.sendNearPlaceSmsToggle;
        boolean nearEnabled = dialog.sendNearPlaceSmsFlag;
        nearButton.setChecked(nearEnabled);
        nearApp.updateToggleIcon(nearButton);
        dialog.nearPlaceSmsEdit.setText(dialog.nearSmsText);
        dialog.nearPlaceSmsEdit.setVisibility(dialog.sendNearPlaceSmsFlag && dialog.editModeToggle.isChecked() ? View.VISIBLE : View.GONE);
        dialog.nearPlaceSmsDetailLayout.setVisibility(dialog.sendNearPlaceSmsToggle.isChecked() ? View.VISIBLE : View.GONE);
        Lev_ThisApplication endApp = dialog.app;
        ToggleButton endButton = dialog.sendEndSmsToggle;
        boolean endEnabled = dialog.smsCustomEnabled;
        endButton.setChecked(endEnabled);
        endApp.updateToggleIcon(endButton);
        dialog.endSmsEdit.setText(dialog.endSmsText);
        dialog.endSmsEdit.setVisibility(!dialog.smsCustomEnabled || !dialog.editModeToggle.isChecked() ? View.GONE : View.VISIBLE);
    }

	/**
	 * Copies the views into taskRecord: the description tag, the name, both photo tags, all
	 * prompts and most SMS formats, then the flags, the restriction marker, and the start,
	 * duration and end from the schedule labels' tags. An exception stops the copy where it
	 * happened, leaves the earlier fields written and is only logged.
	 */
	public final void applyFields()
	{
		String preamblestr = String.format("%s.ApplyFieldChanges: ", "Dialog_EditTask");
		try
		{
			// Stores the description text in its view's tag, which renderTask writes back into the
			// edit.
			rememberFields();

			this.taskRecord.name = taskNameEdit.getText().toString();
			// The photo tags hold an encoded image string, the text DELETE, or null, and they are
			// copied as they are.
			this.taskRecord.photo = (String) taskPhotoImage.getTag();
			this.taskRecord.altPhoto = (String) paintImage.getTag();
			this.taskRecord.description = descriptionEdit.getText().toString();
			this.taskRecord.cancelPrompt = actionCancelPromptEdit.getText().toString();
			this.taskRecord.cancelSmsFormat = actionCancelSmsFormatEdit.getText().toString();
			this.taskRecord.startPrompt = actionStartPromptEdit.getText().toString();
			this.taskRecord.startSmsFormat = actionStartSmsFormatEdit.getText().toString();
			this.taskRecord.progress1Prompt = actionProgress1PromptEdit.getText().toString();
			this.taskRecord.progress1SmsFormat = actionProgress1SmsFormatEdit.getText().toString();
			this.taskRecord.progress2Prompt = actionProgress2PromptEdit.getText().toString();
			this.taskRecord.progress2SmsFormat = actionProgress2SmsFormatEdit.getText().toString();
			this.taskRecord.progress3Prompt = actionProgress3PromptEdit.getText().toString();
			this.taskRecord.progress3SmsFormat = actionProgress3SmsFormatEdit.getText().toString();
			this.taskRecord.photoPrompt = actionPhotoPromptEdit.getText().toString();
			this.taskRecord.stringPrompt = actionStringPromptEdit.getText().toString();
			this.taskRecord.longPrompt = actionLongPromptEdit.getText().toString();
			this.taskRecord.doublePrompt = actionDoublePromptEdit.getText().toString();
			this.taskRecord.estCompletePrompt = actionEstCompletePromptEdit.getText().toString();
			this.taskRecord.estCompleteSmsFormat = actionEstCompleteSmsFormatEdit.getText().toString();
			this.taskRecord.completePrompt = actionCompletePromptEdit.getText().toString();
			this.taskRecord.completeSmsFormat = actionCompleteSmsFormatEdit.getText().toString();

			// Replaces taskRecord.flags completely from the toggles, so any bit that has no toggle
			// in collectFlags is dropped here.
			this.collectFlags();

			// set when any of the flag bits 0xC0 is present
			this.taskRecord.hasRestrictions =
					Lev_ThisApplication.anyBitSetLong(this.taskRecord.flags.longValue(), 192L)
							? 1L : 0L;
			// renderSchedule sets these tags. If it has not run yet, unboxing the null throws and
			// the catch logs it.
			this.taskRecord.startMillis = (Long) etaSummaryLabel.getTag();
			this.taskRecord.durationMillis = (Long) durationValueLabel.getTag();
			this.taskRecord.endMillis = this.taskRecord.startMillis + this.taskRecord.durationMillis;
			autoClose = true;
		}
		catch (Exception ex)
		{
			app.logError(preamblestr, ex, null);
		}
	}

	// expands the $-tokens of an SMS format string
	public final String formatSms(String prompt)
	{
		// The result stays empty when the prompt is null or any step throws.
		String ret = "";
		String preamblestr = String.format("%s.FormatSMS: ", "Dialog_EditTask");
		try
		{
			StringBuilder sb = new StringBuilder("");
			int i = 0;
			// The loop reads one character at a time, and a $ takes the next character as the
			// token.
			int len = prompt.length();
			this.logger.log(String.format("%s:format = %s, len = %d", preamblestr, prompt, len));
			while (i < len)
			{
				char c = prompt.charAt(i);
				if (c == '$') // '$' token detected
				{
					i++;
					// A $ at the very end reads past the string and throws, and the catch then
					// makes the whole result empty.
					c = prompt.charAt(i);
					if (c != '$') // two $$ becomes single $
						switch (c)
						{
							// The tokens are: g group name, M and m the account contact's full and
							// short names, P project, p customer, A now, E the ETA (or the
							// unknown-time text when it is null), F cached time text, D distance,
							// and G the group description.
							case 'g':
								sb.append(this.reminderOption.groupName);
								break;
							case 'M':
								sb.append(this.reminderOption.settings.account.contact.fullName);
								break;
							case 'm':
								sb.append(this.reminderOption.settings.account.contact.shortName);
								break;
							case 'P':
								sb.append(this.cachedProject);
								break;
							case 'p':
								sb.append(this.cachedCustomer);
								break;
							case 'A':
								sb.append(this.logger.formatRecentShort(this.logger.nowUtcMillis(), ""));
								break;
							case 'E':
								sb.append(this.logger.formatRecentShort(this.arriveEtaTime,resources.getString(R.string.goto_unknown_time)));
								break;
							case 'F':
								sb.append(this.cachedTimeText);
								break;
							// A distance under 1000 m prints as km with one decimal, so 500 gives
							// 0.5km. Otherwise it prints whole km by integer division, so 2500
							// gives 2km. The decimal separator follows the default locale.
							case 'D': // distance
								sb.append(this.distanceMeters < 1000 ?
										String.format("%.1fkm", (float) this.distanceMeters / 1000f) :
										String.format("%dkm", this.distanceMeters / 1000));
								break;
							case 'G': // description
								sb.append(this.reminderOption.description);
								break;
							default:
								// unknown token is kept as written
								sb.append('$');
								sb.append(c);
								break;
						}
					else
						sb.append(c);
				}
				else
					sb.append(c);
				i++;
			}
			ret = sb.toString();
			this.logger.log(String.format("%s:ret = %s", preamblestr, ret));
		}
		catch (Exception ex)
		{
			app.logError(preamblestr, ex,null);
		}
		return ret;
	}

	/**
	 * Loads the description and both photo strings from taskRecord into the views and bitmaps, and
	 * sets the photo panel and its two add labels. It ends with rememberFields, so the description
	 * tag matches the edit.
	 */
	public final void initFields()
	{
		String preamblestr = String.format("%s.InitFields: ", "Dialog_EditTask");
		try {

			descriptionEdit.setText(this.taskRecord.description == null ? "" : this.taskRecord.description);
			String pathOrTag = this.taskRecord.photo;
			taskPhotoImage.setTag(pathOrTag);
			// The photo falls back to the blank bitmap when its string gives no image, and the
			// paint overlay falls back to null.
			this.imageBitmap = this.app.iconSet.bitmapFromStringFullSize(pathOrTag, this.app.iconSet.blankBitmap);
			taskPhotoImage.setImageBitmap(this.imageBitmap);
			String altPathOrTag = this.taskRecord.altPhoto;
			paintImage.setTag(altPathOrTag);
			this.paintBitmap = this.app.iconSet.bitmapFromStringFullSize(altPathOrTag, null);
			paintImage.setImageBitmap(this.paintBitmap);
			// Both "DELETE" and a missing photo hide photoLayout; only a real photo shows it.
			if(pathOrTag != null && pathOrTag.equals("DELETE"))
			{
				photoLayout.setVisibility(LinearLayout.GONE);
				takePhotoLabel.setVisibility(LinearLayout.VISIBLE);
				addPhotoLabel.setVisibility(LinearLayout.VISIBLE);
			}
			else
			{
				if(pathOrTag == null)
				{
					photoLayout.setVisibility(LinearLayout.GONE);
					takePhotoLabel.setVisibility(LinearLayout.VISIBLE);
					addPhotoLabel.setVisibility(LinearLayout.VISIBLE);
				}
				else
				{
					// A real photo hides the take and add labels here. renderTask shows them
					// again.
					photoLayout.setVisibility(LinearLayout.VISIBLE);
					takePhotoLabel.setVisibility(LinearLayout.GONE);
					addPhotoLabel.setVisibility(LinearLayout.GONE);
				}
			}
			this.rememberFields();
		}
		catch (Exception ex)
		{
			app.logError(preamblestr, ex,null);
		}
	}

	/**
	 * Handles a finished camera capture, using the file named in taskRecord.imageCaptureFileName.
	 * intentData may be null and is not read. The file goes to the media scanner, whose callback
	 * only logs, and is then decoded by processImageFile.
	 */
	public void processCapturedImage(final Intent intentData)
	{
		final String preamblestr = String.format("%s.ProcessCapturedTaskInfoImageFile: ", "Dialog_EditTask");
		final String imgfilename = taskRecord.imageCaptureFileName;
		try {
			if(intentData == null)
			{
				this.logger.log(String.format("%s intentdata == null", preamblestr));
			}
			final MediaScannerConnection.OnScanCompletedListener msc =
					new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
					logger.log(String.format("%s MediaScannerConnection.scanFile onScanCompleted for %s %s",
							preamblestr, path, uri));
				}
			};
			android.media.MediaScannerConnection.scanFile(this.context, new String[]{imgfilename}, null, msc);
			this.processImageFile(imgfilename);
		}
		catch (Exception ex)
		{
			this.app.logError(preamblestr, ex, null);
		}
	}

	/**
	 * Resolves the picked image's file path through the MediaStore DATA column of the returned
	 * Uri, then decodes it with processImageFile. A missing row or column leaves the path null,
	 * which processImageFile shows as blank.
	 */
	public void processGalleryImage(Intent intentData)
	{
		final String preamblestr = String.format("%s.ProcessGalleryTaskInfoImageFile: ", "Dialog_EditTask");
		String imgfilename = null;
		String[] imgfilename_arr = {MediaStore.Images.Media.DATA};
		try {
			if(intentData == null)
			{
				this.logger.log(String.format("%s intentdata == null", preamblestr));
			}
				// A null intentData throws on getData(); the outer catch logs it, so
				// processImageFile is never reached and errorText2 stays as it was.
				final Cursor mycursor = this.app.getContentResolver().query(intentData.getData(), imgfilename_arr, null, null, null);
				if (mycursor != null)
					try {
						// Only the first row is read.
						if (mycursor.getCount() >= 1) {
							mycursor.moveToFirst();
							int columnindex = mycursor.getColumnIndex(imgfilename_arr[0]);
							if (columnindex >= 0)
								imgfilename = mycursor.getString(columnindex);
						}
					} catch (Exception ex) {
						app.logError(preamblestr, ex,null);
					} finally {
						// The cursor is closed even when reading fails.
						mycursor.close();
					}
			this.processImageFile(imgfilename);
		}
		catch (Exception ex)
		{
			app.logError(preamblestr, ex,null);
		}
	}

	/**
	 * Decodes the file into imageBitmap, encodes it as a Base64 JPEG string in the photo view's
	 * tag and shows it. A null name, a failed decode or an exception gives the blank bitmap and a
	 * null tag. The paint overlay is left as it was, and renderTask redraws the dialog afterwards.
	 */
	public void processImageFile(String imgfilename)
	{
		final String preamblestr = String.format("%s.ProcessTaskInfoImageFile: ", "Dialog_EditTask");
		Bitmap bm;
		String pathOrTag = null;
		try {
			imageBitmap = null;
			if (imgfilename == null) {
				this.logger.log(String.format("%s image filename == null", preamblestr));
				bm = this.app.iconSet.blankBitmap;
				pathOrTag = null;
				this.imageBitmap = bm;
			} else {
				try {
					this.logger.log(String.format("%s getting image from %s", preamblestr, imgfilename));
					Bitmap tbm;
					// The decode bound is 1352 px when app.isConnected is set, and 372 px
					// otherwise.
					if (this.app.isConnected) {
						tbm = this.app.iconSet.decodeSampledBitmapFromFile(imgfilename, 1352, 1352, true);
					} else {
						tbm = this.app.iconSet.decodeSampledBitmapFromFile(imgfilename, 372, 372, true);
					}
					this.imageBitmap = tbm;
					if (this.imageBitmap == null) {
						bm = this.app.iconSet.blankBitmap;
						pathOrTag = null;
					} else  {
						this.logger.log(String.format("%s imgTaskInfoPhotoDBBitmap bm.getWidth()=%d, bm.getHeight()=%d, bm.getDensity()=%d",
								preamblestr, this.imageBitmap.getWidth(), this.imageBitmap.getHeight(), this.imageBitmap.getDensity()));
						bm = this.imageBitmap;
						// applyFields later copies this string into taskRecord.photo.
						pathOrTag = this.app.iconSet.bitmapToBase64Jpg(this.imageBitmap);
					}
				} catch (Exception ex) {
					this.app.logError(preamblestr, ex,null);
					bm = this.app.iconSet.blankBitmap;
					pathOrTag = null;
					this.imageBitmap = bm;
				}
			}
			if (bm == null)
				bm = this.app.iconSet.blankBitmap;

			if (pathOrTag != null && pathOrTag.equals("DELETE")) {
				photoLayout.setVisibility(LinearLayout.GONE);
				takePhotoLabel.setVisibility(LinearLayout.VISIBLE);
				addPhotoLabel.setVisibility(LinearLayout.VISIBLE);
			} else {
				if (pathOrTag == null) {
					photoLayout.setVisibility(LinearLayout.GONE);
					takePhotoLabel.setVisibility(LinearLayout.VISIBLE);
					addPhotoLabel.setVisibility(LinearLayout.VISIBLE);
				} else {
					// Unlike initFields, an attached image leaves takePhotoLabel and addPhotoLabel
					// visible.
					photoLayout.setVisibility(LinearLayout.VISIBLE);
					takePhotoLabel.setVisibility(LinearLayout.VISIBLE);
					addPhotoLabel.setVisibility(LinearLayout.VISIBLE);
				}
			}

			taskPhotoImage.setTag(pathOrTag);
			taskPhotoImage.setImageBitmap(bm);
			taskPhotoImage.invalidate();

			this.renderTask();
		}
		catch (Exception ex) {
			this.app.logError(preamblestr, ex,null);
		}
		finally
		{
			// errorText2 is hidden in every case, including after an exception.
			errorText2.setVisibility(TextView.GONE);
		}
	}

	/**
	 * Keeps the description text as its view's tag and returns true. Only an exception returns
	 * false, which stops the Delete click before its confirmation.
	 */
	public final boolean rememberFields()
	{
		String preamblestr = String.format("%s.RememberFields: ", "Dialog_EditTask");
		try {
			this.descriptionEdit.setTag(descriptionEdit.getText().toString());
			return true;
		}
		catch (Exception ex){
			app.logError(preamblestr, ex,null);}
		return false;
	}
	/**
	 * Hides the keyboard. When the name is non-empty, it copies the views into taskRecord and
	 * starts SaveTask. An empty name shows the error line and nothing is saved.
	 */
	public void saveClick()
	{
		final String preamblestr = String.format("%s.SaveClick: ", "Dialog_EditTask");
		try {
			this.app.logAction(preamblestr, "action SaveClick", ActionLog.USER_ACTION);
			this.toggleKeyboardOff();
			if (this.validateName()) {
				this.applyFields();
				alarmToggle.setVisibility(LinearLayout.GONE);
				cancelToggle.setVisibility(LinearLayout.GONE);
				new SaveTask().execute(new String[]{""});
			}
		}
		catch (Exception ex)
		{
			app.logError(preamblestr, ex, null);
		}
	}
	/**
	 * Rotates a copy of srcBitmap by angle90 degrees and hands it to setTaskInfoImage. A null or
	 * recycled bitmap is passed on without rotation. Example: a 400 x 300 bitmap turned by 90
	 * becomes 300 x 400.
	 */
	public void rotateTaskInfoImage(Bitmap srcBitmap, int angle90, boolean isSmall)
	{
		final String preamblestr = String.format("%s.TaskInfoImageRotate: ", "Dialog_EditTask");
		try
		{
			if (srcBitmap != null && (srcBitmap.isRecycled() == false))
			{
				Matrix matrix = new Matrix();

				matrix.postRotate(angle90);

				// The final true turns on filtering for the rotated copy. The source bitmap is not
				// changed.
				srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
			}
			this.setTaskInfoImage(srcBitmap, isSmall);
		}
		catch (Exception ex)
		{
			app.logError(preamblestr, ex,null);
		}
	}

//-#-#- M-E-T-H-O-D-S -#-#-#

    public void renderTask()
    {
        // Fills every dialog view from taskRecord and the two place rows, which may be null.
        // It also writes defaults back into the record: fromPlaceID, placeID and statusDate are
        // set when null, so calling it changes the record. The record, app, resources, logger,
        // layoutDialog and all view fields must be non-null before the call.
        String desc = String.format("%s.renderTask: ", "Dialog_EditTask");

        // setText runs the name watcher, which updates the title and sets modified.
        taskNameEdit.setText(taskRecord.name);
        taskNameEdit.setEnabled(true);

        if (taskRecord.taskId == null)
        {
            editTitleView.setText(String.format(app.locale, "%s",resources.getString(R.string.tasks_new_task)));
        }
        else
        {
            // Example: task id 42 shows the edit-task text followed by ": 42".
            editTitleView.setText(String.format(app.locale, "%s : %d",resources.getString(R.string.tasks_edit_task), taskRecord.taskId));
        }


        emojiIcon.setImageDrawable(app.iconSet.emojiTileIcon(taskRecord.iconName));
        emojiBlankIcon.setImageDrawable(app.iconSet.emojiBlankDrawable(taskRecord.iconName));

        // Actor member
        actorIcon.setImageDrawable(app.iconSet.groupIconFromMember(taskRecord));
        actorIcon.setVisibility(View.VISIBLE);
        // The padding is 1 dp with a member image and 6 dp without, scaled by density. At density
        // 2.0 that is 2 or 12 pixels.
        int sidesInDp = (int)((taskRecord.actorMemberImage != null?1:6)*app.displayMetrics.density);
        actorIcon.setPadding(sidesInDp, sidesInDp, sidesInDp, sidesInDp);
        if (taskRecord.actorMemberLabel == null)
        {
            logger.log(String.format("%s ActorMemberLabel IS NULL. Using %s", desc, resources.getString(R.string.task_actor_any_member)));
            // app.flagF1 picks the any-user text over the any-member text. The log line above
            // always names the any-member text.
            actorLabelView.setText(resources.getString(app.flagF1?R.string.task_actor_any_user :R.string.task_actor_any_member));
        }
        else
        {
            logger.log(String.format("%s ActorMemberLabel = %s", desc, taskRecord.actorMemberLabel));
            actorLabelView.setText(taskRecord.actorMemberLabel);
        }

        // Object member
        objectIcon.setImageDrawable(app.iconSet.groupIconFromGroup(taskRecord));
        objectIcon.setVisibility(View.VISIBLE);
        sidesInDp = (int)((taskRecord.objectMemberImage != null?1:6)*app.displayMetrics.density);
        objectIcon.setPadding(sidesInDp, sidesInDp, sidesInDp, sidesInDp);
        if (taskRecord.objectMemberLabel == null)
        {
            logger.log(String.format("%s ObjectMemberLabel IS NULL. Using %s", desc, resources.getString(R.string.task_actor_any_member)));
            objectLabelView.setText(resources.getString((!app.flagF1)?R.string.task_actor_any_member:R.string.task_actor_any_user ));
        }
        else
        {
            logger.log(String.format("%s ObjectMemberLabel = %s", desc, taskRecord.objectMemberLabel));
            objectLabelView.setText(taskRecord.objectMemberLabel);
        }

        // Shows which labels stand behind $m and $M. Missing values print as empty.
        actorIdentifiersView.setText(String.format(app.locale, "$m = %s\n$M = %s",
                taskRecord.actorMemberLabel == null ? "" : taskRecord.actorMemberLabel,
                taskRecord.actorMemberName == null ? "" : taskRecord.actorMemberName));

        objectIdentifiersView.setText(String.format(app.locale, "$o = %s\n$O = %s",
                taskRecord.objectMemberLabel == null ? "" : taskRecord.objectMemberLabel,
                taskRecord.objectMemberName == null ? "" : taskRecord.objectMemberName));

        fromPlaceLayout.setVisibility(View.VISIBLE);
        // Each place row's tag is set to its toggle.
        fromPlaceLayout.setTag(fromPlaceToggle);

        toPlaceLayout.setVisibility(View.VISIBLE);
        toPlaceLayout.setTag(toPlaceToggle);

        String sel_prompt = resources.getString(R.string.btn_select);

        if (taskRecord.fromPlaceId == null)
            taskRecord.fromPlaceId = 0L;
        // With a place, the toggle shows the place's icon and name in both states and is checked.
        // Without one, it shows the geofence icon and the select text and is unchecked.
        if (fromPlace != null)
        {
            app.setPlaceLeftDrawable(fromPlaceToggle, fromPlace.iconName);
            fromPlaceToggle.setText(fromPlace.placeName);
            fromPlaceToggle.setTextOn(fromPlace.placeName);
            fromPlaceToggle.setTextOff(fromPlace.placeName);
            fromPlaceToggle.setChecked(true);
        }
        else
        {
            logger.log(String.format(app.locale,"%s MyFromPlaceRC == null", desc));
            app.setPlaceLeftDrawable(fromPlaceToggle, "map_geofence_32");
            fromPlaceToggle.setText(sel_prompt);
            fromPlaceToggle.setTextOn(sel_prompt);
            fromPlaceToggle.setTextOff(sel_prompt);
            fromPlaceToggle.setChecked(false);
            if (taskRecord.fromPlaceId == 0L)
                logger.log(String.format(app.locale, "%s EditTaskTemplateRC.FromPlaceID == 0L (FromPlace not used)", desc));
            else if (taskRecord.fromPlaceId == 1L)
                logger.log(String.format(app.locale, "%s EditTaskTemplateRC.FromPlaceID == 1L (FromPlace free text)", desc));
        }

        // The toggle's tag holds the place row, or null.
        fromPlaceToggle.setTag(fromPlace);

        int fromPlaceID;
        // The place's panelIndex picks the colour swatch. Null, negative or out-of-range values
        // use index 0. Example: with eight drawables, index 9 uses index 0.
        if (fromPlace == null || fromPlace.panelIndex == null)
            fromPlaceID = 0;
        else
            fromPlaceID = fromPlace.panelIndex.intValue();
        if (fromPlaceID < 0)
            fromPlaceID = 0;
        app.setViewBackground(fromPlaceIconView, app.iconSet.panelPlaceDrawablesAlt[fromPlaceID >= app.iconSet.panelPlaceDrawablesAlt.length ? 0 : fromPlaceID]);

        if (taskRecord.toPlaceId == null)
            taskRecord.toPlaceId = 0L;
        if (toPlace != null)
        {
            app.setPlaceLeftDrawable(toPlaceToggle, toPlace.iconName);
            toPlaceToggle.setText(toPlace.placeName);
            toPlaceToggle.setTextOn(toPlace.placeName);
            toPlaceToggle.setTextOff(toPlace.placeName);
            toPlaceToggle.setChecked(true);
        }
        else
        {
            logger.log(String.format(app.locale,"%s MyToPlaceRC == null", desc));
            app.setPlaceLeftDrawable(toPlaceToggle, "map_geofence_32");
            toPlaceToggle.setText(sel_prompt);
            toPlaceToggle.setTextOn(sel_prompt);
            toPlaceToggle.setTextOff(sel_prompt);
            toPlaceToggle.setChecked(false);
            if (taskRecord.toPlaceId == 0L)
                logger.log(String.format(app.locale, "%s EditTaskTemplateRC.PlaceID == 0L (ToPlace not used)", desc));
            else if (taskRecord.toPlaceId == 1L)
                logger.log(String.format(app.locale, "%s EditTaskTemplateRC.PlaceID == 1L (ToPlace free text)", desc));
        }

        toPlaceToggle.setTag(toPlace);

        int toPlaceID;
        if (toPlace == null || toPlace.panelIndex == null)
            toPlaceID = 0;
        else
            toPlaceID = toPlace.panelIndex.intValue();
        if (toPlaceID < 0)
            toPlaceID = 0;
        app.setViewBackground(toPlaceIconView, app.iconSet.panelPlaceDrawablesAlt[toPlaceID >= app.iconSet.panelPlaceDrawablesAlt.length ? 0 : toPlaceID]);

        fromPlaceIdentifiersView.setText(String.format(app.locale, "$f = %s\n$F = %s",
                taskRecord.fromPlaceLabel == null ? "" : taskRecord.fromPlaceLabel,
                taskRecord.fromPlaceName == null ? "" : taskRecord.fromPlaceName));

        toPlaceIdentifiersView.setText(String.format(app.locale, "$p = %s\n$P = %s",
                taskRecord.placeLabel == null ? "" : taskRecord.placeLabel,
                taskRecord.toPlaceName == null ? "" : taskRecord.toPlaceName));

        // The disabled toggle is inverted: it is checked when bit value 2 is clear in actionFlags,
        // while every other toggle below is checked when its bit is set.
        taskDisabledToggle.setChecked(Lev_ThisApplication.noBitsInCommonLong(taskRecord.flags, 2L));
        app.updateToggleIcon(taskDisabledToggle);
        // Each remaining toggle is checked when its bit is set, and collectFlags writes the same
        // bits back. Example: the cancel action is 2048 (2^11), and cancel SMS is 2199023255552
        // (2^41).
        taskUnscheduledToggle.setChecked(Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 32L));
        app.updateToggleIcon(taskUnscheduledToggle);
        autoEtaToggle.setChecked(Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 64L));
        app.updateToggleIcon(autoEtaToggle);
        autoSmsToggle.setChecked(Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 128L));
        app.updateToggleIcon(autoSmsToggle);
        actionCancelToggle.setChecked(Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 2048L));
        app.updateToggleIcon(actionCancelToggle);
        actionStartToggle.setChecked(Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 4096L));
        app.updateToggleIcon(actionStartToggle);
        actionProgress1Toggle.setChecked(Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 32768L));
        app.updateToggleIcon(actionProgress1Toggle);
        actionProgress2Toggle.setChecked(Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 65536L));
        app.updateToggleIcon(actionProgress2Toggle);
        actionProgress3Toggle.setChecked(Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 131072L));
        app.updateToggleIcon(actionProgress3Toggle);
        actionPhotoToggle.setChecked(Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 134217728L));
        app.updateToggleIcon(actionPhotoToggle);
        actionStringToggle.setChecked(Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 536870912L));
        app.updateToggleIcon(actionStringToggle);
        actionLongToggle.setChecked(Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 2147483648L));
        app.updateToggleIcon(actionLongToggle);
        actionDoubleToggle.setChecked(Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 1073741824L));
        app.updateToggleIcon(actionDoubleToggle);
        allowSnooze.setChecked(Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 524288L));
        app.updateToggleIcon(allowSnooze);
        actionCompleteToggle.setChecked(Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 262144L));
        app.updateToggleIcon(actionCompleteToggle);
        actionCancelSmsToggle.setChecked(Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 2199023255552L));
        app.updateToggleIcon(actionCancelSmsToggle);
        actionStartSmsToggle.setChecked(Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 4398046511104L));
        app.updateToggleIcon(actionStartSmsToggle);
        actionProgress1SmsToggle.setChecked(Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 35184372088832L));
        app.updateToggleIcon(actionProgress1SmsToggle);
        actionProgress2SmsToggle.setChecked(Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 70368744177664L));
        app.updateToggleIcon(actionProgress2SmsToggle);
        actionProgress3SmsToggle.setChecked(Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 140737488355328L));
        app.updateToggleIcon(actionProgress3SmsToggle);
        actionPhotoSmsToggle.setChecked(Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 144115188075855872L));
        app.updateToggleIcon(actionPhotoSmsToggle);
        actionStringSmsToggle.setChecked(Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 576460752303423488L));
        app.updateToggleIcon(actionStringSmsToggle);
        actionLongSmsToggle.setChecked(Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 2305843009213693952L));
        app.updateToggleIcon(actionLongSmsToggle);
        actionDoubleSmsToggle.setChecked(Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 1152921504606846976L));
        app.updateToggleIcon(actionDoubleSmsToggle);
        actionEstCompleteSmsToggle.setChecked(Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 562949953421312L));
        app.updateToggleIcon(actionEstCompleteSmsToggle);
        actionCompleteSmsToggle.setChecked(Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 281474976710656L));
        app.updateToggleIcon(actionCompleteSmsToggle);
        taskNoDeleteToggle.setChecked(Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 4611686018427387904L));
        app.updateToggleIcon(taskNoDeleteToggle);

        // An action row shows when its own toggle or the show-all toggle is checked.
        actionCancelLayout.setVisibility(getSectionVisibility(actionCancelToggle));
        actionStartLayout.setVisibility(getSectionVisibility(actionStartToggle));
        actionProgress1Layout.setVisibility(getSectionVisibility(actionProgress1Toggle));
        actionProgress2Layout.setVisibility(getSectionVisibility(actionProgress2Toggle));
        actionProgress3Layout.setVisibility(getSectionVisibility(actionProgress3Toggle));
        actionPhotoLayout.setVisibility(getSectionVisibility(actionPhotoToggle));
        actionStringLayout.setVisibility(getSectionVisibility(actionStringToggle));
        actionLongLayout.setVisibility(getSectionVisibility(actionLongToggle));
        actionDoubleLayout.setVisibility(getSectionVisibility(actionDoubleToggle));

        // The hidden section is always gone here, whatever taskNoDeleteToggle holds.
        actionFromPlaceLayout.setVisibility(View.GONE);

        actionToPlaceLayout.setVisibility(View.GONE);

        actionEstCompleteLayout.setVisibility(View.GONE); // Hide

        // The completion row is always shown.
        actionCompleteLayout.setVisibility(View.VISIBLE);

        // The schedule edit and estimate panels show only for the once or daily mode.
        if ( autoEtaToggle.isChecked() || autoSmsToggle.isChecked() )
        {
            enableScheduleEditLayout.setVisibility(View.VISIBLE);
            estimateToCompleteLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            enableScheduleEditLayout.setVisibility(View.GONE);
            estimateToCompleteLayout.setVisibility(View.GONE);
        }

        // Default start: one hour from now
        if (taskRecord.startMillis == null)
            taskRecord.startMillis = logger.nowUtcMillis() + (1000L * 60L * 60L);

        // Both seek bars are set from the record before renderSchedule writes the start, duration
        // and end back. A null duration becomes 0 there.
        setDateAdjustProgress(taskRecord.startMillis);

        setDurationAdjustProgress(taskRecord.durationMillis);

        renderSchedule(taskRecord.startMillis, taskRecord.durationMillis);

        // Each action block shows its edit panel and prompt edit when its toggle is checked, and
        // shows its SMS format edit only when its SMS toggle is checked too. The preview text is
        // formatted from the prompt stored in taskRecord, not from the edit, so it shows the last
        // applied text.
        if (actionCancelToggle.isChecked())
        {
            actionCancelEditLayout.setVisibility(View.VISIBLE);
            actionCancelPromptEdit.setVisibility(View.VISIBLE);

            actionCancelPromptText.setText(taskRecord.formatText(taskRecord.cancelPrompt));

            if (actionCancelSmsToggle.isChecked())
                actionCancelSmsFormatEdit.setVisibility(View.VISIBLE);
            else
                actionCancelSmsFormatEdit.setVisibility(View.GONE);
        }
        else
        {
            actionCancelEditLayout.setVisibility(View.GONE);
            actionCancelPromptEdit.setVisibility(View.GONE);
            actionCancelSmsFormatEdit.setVisibility(View.GONE);
        }

        if (actionStartToggle.isChecked())
        {
            actionStartEditLayout.setVisibility(View.VISIBLE);
            actionStartPromptEdit.setVisibility(View.VISIBLE);
            actionStartPromptText.setText(taskRecord.formatText(taskRecord.startPrompt));
            if (actionStartSmsToggle.isChecked())
                actionStartSmsFormatEdit.setVisibility(View.VISIBLE);
            else
                actionStartSmsFormatEdit.setVisibility(View.GONE);
        }
        else
        {
            actionStartEditLayout.setVisibility(View.GONE);
            actionStartPromptEdit.setVisibility(View.GONE);
            actionStartSmsFormatEdit.setVisibility(View.GONE);
        }

        if (actionProgress1Toggle.isChecked())
        {
            actionProgress1EditLayout.setVisibility(View.VISIBLE);
            actionProgress1PromptEdit.setVisibility(View.VISIBLE);
            actionProgress1PromptText.setText(taskRecord.formatText(taskRecord.progress1Prompt));
            if (actionProgress1SmsToggle.isChecked())
            {
                actionProgress1SmsFormatEdit.setVisibility(View.VISIBLE);
            }
            else
            {
                actionProgress1SmsFormatEdit.setVisibility(View.GONE);
            }
        }
        else
        {
            actionProgress1EditLayout.setVisibility(View.GONE);
            actionProgress1PromptEdit.setVisibility(View.GONE);
            actionProgress1SmsFormatEdit.setVisibility(View.GONE);
        }

        if (actionProgress2Toggle.isChecked())
        {
            actionProgress2EditLayout.setVisibility(View.VISIBLE);
            actionProgress2PromptEdit.setVisibility(View.VISIBLE);
            actionProgress2PromptText.setText(taskRecord.formatText(taskRecord.progress2Prompt));
            if (actionProgress2SmsToggle.isChecked())
            {
                actionProgress2SmsFormatEdit.setVisibility(View.VISIBLE);
            }
            else
            {
                actionProgress2SmsFormatEdit.setVisibility(View.GONE);
            }
        }
        else
        {
            actionProgress2EditLayout.setVisibility(View.GONE);
            actionProgress2PromptEdit.setVisibility(View.GONE);
            actionProgress2SmsFormatEdit.setVisibility(View.GONE);
        }

        if (actionProgress3Toggle.isChecked())
        {
            actionProgress3EditLayout.setVisibility(View.VISIBLE);
            actionProgress3PromptEdit.setVisibility(View.VISIBLE);
            actionProgress3PromptText.setText(taskRecord.formatText(taskRecord.progress3Prompt));
            if (actionProgress3SmsToggle.isChecked())
            {
                actionProgress3SmsFormatEdit.setVisibility(View.VISIBLE);
            }
            else
            {
                actionProgress3SmsFormatEdit.setVisibility(View.GONE);
            }
        }
        else
        {
            actionProgress3EditLayout.setVisibility(View.GONE);
            actionProgress3PromptEdit.setVisibility(View.GONE);
            actionProgress3SmsFormatEdit.setVisibility(View.GONE);
        }

        if (actionPhotoToggle.isChecked())
        {
            actionPhotoEditLayout.setVisibility(View.VISIBLE);
            actionPhotoPromptEdit.setVisibility(View.VISIBLE);
            actionPhotoPromptText.setText(taskRecord.formatText(taskRecord.photoPrompt));
            if (actionPhotoSmsToggle.isChecked())
            {
                actionPhotoSmsFormatEdit.setVisibility(View.VISIBLE);
            }
            else
            {
                actionPhotoSmsFormatEdit.setVisibility(View.GONE);
            }
        }
        else
        {
            actionPhotoEditLayout.setVisibility(View.GONE);
            actionPhotoPromptEdit.setVisibility(View.GONE);
            actionPhotoSmsFormatEdit.setVisibility(View.GONE);
        }

        if (actionStringToggle.isChecked())
        {
            actionStringEditLayout.setVisibility(View.VISIBLE);
            actionStringPromptEdit.setVisibility(View.VISIBLE);
            actionStringPromptText.setText(taskRecord.formatText(taskRecord.stringPrompt));
            if (actionStringSmsToggle.isChecked())
            {
                actionStringSmsFormatEdit.setVisibility(View.VISIBLE);
            }
            else
            {
                actionStringSmsFormatEdit.setVisibility(View.GONE);
            }
        }
        else
        {
            actionStringEditLayout.setVisibility(View.GONE);
            actionStringPromptEdit.setVisibility(View.GONE);
            actionStringSmsFormatEdit.setVisibility(View.GONE);
        }

        if (actionLongToggle.isChecked())
        {
            actionLongEditLayout.setVisibility(View.VISIBLE);
            actionLongPromptEdit.setVisibility(View.VISIBLE);
            actionLongPromptText.setText(taskRecord.formatText(taskRecord.longPrompt));
            if (actionLongSmsToggle.isChecked())
            {
                actionLongSmsFormatEdit.setVisibility(View.VISIBLE);
            }
            else
            {
                actionLongSmsFormatEdit.setVisibility(View.GONE);
            }
        }
        else
        {
            actionLongEditLayout.setVisibility(View.GONE);
            actionLongPromptEdit.setVisibility(View.GONE);
            actionLongSmsFormatEdit.setVisibility(View.GONE);
        }

        if (actionDoubleToggle.isChecked())
        {
            actionDoubleEditLayout.setVisibility(View.VISIBLE);
            actionDoublePromptEdit.setVisibility(View.VISIBLE);
            actionDoublePromptText.setText(taskRecord.formatText(taskRecord.doublePrompt));
            if (actionDoubleSmsToggle.isChecked())
            {
                actionDoubleSmsFormatEdit.setVisibility(View.VISIBLE);
            }
            else
            {
                actionDoubleSmsFormatEdit.setVisibility(View.GONE);
            }
        }
        else
        {
            actionDoubleEditLayout.setVisibility(View.GONE);
            actionDoublePromptEdit.setVisibility(View.GONE);
            actionDoubleSmsFormatEdit.setVisibility(View.GONE);
        }

        // actionFromPlaceToggle and actionToPlaceToggle are not set from actionFlags in this method,
        // so these two blocks follow whatever checked state the toggles already hold.
        if (actionFromPlaceToggle.isChecked())
        {
            actionFromPlaceEditLayout.setVisibility(View.VISIBLE);
            actionFromPlacePromptEdit.setVisibility(View.VISIBLE);
            actionFromPlacePromptText.setText(taskRecord.formatText(taskRecord.startPrompt));
            if (actionFromPlaceSmsToggle.isChecked())
            {
                actionFromPlaceSmsFormatEdit.setVisibility(View.VISIBLE);
            }
            else
            {
                actionFromPlaceSmsFormatEdit.setVisibility(View.GONE);
            }
        }
        else
        {
            actionFromPlaceEditLayout.setVisibility(View.GONE);
            actionFromPlacePromptEdit.setVisibility(View.GONE);
            actionFromPlaceSmsFormatEdit.setVisibility(View.GONE);
        }

        if (actionToPlaceToggle.isChecked())
        {
            actionToPlaceEditLayout.setVisibility(View.VISIBLE);
            actionToPlacePromptEdit.setVisibility(View.VISIBLE);
            actionToPlacePromptText.setText(taskRecord.formatText(taskRecord.confirmPrompt));
            if (actionToPlaceSmsToggle.isChecked())
            {
                actionToPlaceSmsFormatEdit.setVisibility(View.VISIBLE);
            }
            else
            {
                actionToPlaceSmsFormatEdit.setVisibility(View.GONE);
            }
        }
        else
        {
            actionToPlaceEditLayout.setVisibility(View.GONE);
            actionToPlacePromptEdit.setVisibility(View.GONE);
            actionToPlaceSmsFormatEdit.setVisibility(View.GONE);
        }

        // This block uses the allowSnooze toggle for the estimate-to-complete action.
        if (allowSnooze.isChecked())
        {
            actionEstCompleteEditLayout.setVisibility(View.VISIBLE);
            actionEstCompletePromptEdit.setVisibility(View.VISIBLE);
            actionEstCompletePromptText.setText(taskRecord.formatText(taskRecord.estCompletePrompt));
            if (actionEstCompleteSmsToggle.isChecked())
            {
                actionEstCompleteSmsFormatEdit.setVisibility(View.VISIBLE);
            }
            else
            {
                actionEstCompleteSmsFormatEdit.setVisibility(View.GONE);
            }
        }
        else
        {
            actionEstCompleteEditLayout.setVisibility(View.GONE);
            actionEstCompletePromptEdit.setVisibility(View.GONE);
            actionEstCompleteSmsFormatEdit.setVisibility(View.GONE);
        }

        if (actionCompleteToggle.isChecked())
        {
            actionCompleteEditLayout.setVisibility(View.VISIBLE);
            actionCompletePromptEdit.setVisibility(View.VISIBLE);
            actionCompletePromptText.setText(taskRecord.formatText(taskRecord.completePrompt));
            if (actionCompleteSmsToggle.isChecked())
            {
                actionCompleteSmsFormatEdit.setVisibility(View.VISIBLE);
            }
            else
            {
                actionCompleteSmsFormatEdit.setVisibility(View.GONE);
            }
        }
        else
        {
            actionCompleteEditLayout.setVisibility(View.GONE);
            actionCompletePromptEdit.setVisibility(View.GONE);
            actionCompleteSmsFormatEdit.setVisibility(View.GONE);
        }

        desc = String.format("%s.renderEditTaskInfoFields: ", "Dialog_EditTask");

        // The description edit is reset from its tag, so any text not yet stored by rememberFields
        // is replaced.
        descriptionEdit.setText((String) descriptionEdit.getTag());

        // Thumbnails are drawn at 186 px from the tag strings. The photo falls back to the blank
        // bitmap, and the paint overlay to no image.
        String photoMT = (String) taskPhotoImage.getTag();
        String mapMT = (String) paintImage.getTag();

        taskPhotoImage.setImageBitmap(app.iconSet.bitmapFromString(photoMT, 186, 186, app.iconSet.blankBitmap));
        paintImage.setImageBitmap(app.iconSet.bitmapFromString(mapMT, 186, 186, null));

        // A DELETE tag or a null tag hides the photo panel.
        if (photoMT != null && !photoMT.equals("DELETE"))
        {
            photoLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            photoLayout.setVisibility(View.GONE);
        }

        // The take and add labels are always visible after a render.
        takePhotoLabel.setVisibility(View.VISIBLE);
        addPhotoLabel.setVisibility(View.VISIBLE);

        descriptionEdit.setEnabled(true);
        // The details text goes through the record's formatText.
        taskDetailsView.setText(taskRecord.formatText(taskRecord.details));

        boolean wasEnabled = !(taskRecord.taskId == null);
        // The negative button is hidden for a new task or when taskNoDeleteToggle is checked. It is
        // visible only for an existing, non-hidden task.
        layoutDialog.negativeButton.setVisibility((taskNoDeleteToggle.isChecked()||!wasEnabled)?View.GONE:View.VISIBLE);
    }


    /**
     * Positions the date seek bar for progress_ms, where null means dayStartMillis, and stores in
     * its tag the milliseconds left below the five-minute step.
     */
    public final void setDateAdjustProgress(Long progress_ms) {
        final String FUNC_TAG = "Dialog_EditTask".concat(".setDateAdjustProgress: ");

        int maxProgress = dateAdjustSeekBar.getMax();
        // reset is one more than the maximum, and is the amount taken off a progress that goes
        // past the maximum.
        int reset = maxProgress + 1;
        long schedStart_ms;
        if (progress_ms == null) {
            schedStart_ms = dayStartMillis;
        } else {
            schedStart_ms = progress_ms;
        }
        long dayStart_ms = dayStartMillis;
        long dayEnd_ms = dayStart_ms + 86400000L;

        // These loops move the value by whole days into [dayStartMillis, dayStartMillis + 24h]. Both ends
        // are inclusive, so exactly dayEnd_ms stays as it is. Each pass moves one day, so the loop
        // count grows with how many days away the value is.
        while (schedStart_ms < dayStartMillis) {
            schedStart_ms += 86400000L;
        }
        while (schedStart_ms > dayEnd_ms) {
            schedStart_ms -= 86400000L;
        }
        // one seekbar step per five minutes past the start of the day
        int seekbar_progress1 = (int) ((schedStart_ms - dayStartMillis) / 300000L);
        // Example: a start exactly at the day end gives step 288. If the bar's maximum were 287,
        // that step would wrap to 0.
        while (seekbar_progress1 > maxProgress) {
            seekbar_progress1 -= reset;
        }
        // This is the remainder of the absolute timestamp, not of the offset from dayStartMillis. The
        // two agree only when dayStartMillis is a multiple of 300000. Example: with an aligned day
        // start and an offset of 2h07m (7,620,000 ms), the step is 25 and extra_ms is 120,000.
        long extra_ms = schedStart_ms % 300000L;
        logger.log(String.format("%s schedStart_ms = %d %s extra_ms = %d", FUNC_TAG, schedStart_ms, logger.formatIsoUtcMillis(schedStart_ms), extra_ms));

        // The tag is set before setProgress because setProgress may call the seek bar listener at
        // once, and that listener adds this tag back.
        dateAdjustSeekBar.setTag(extra_ms);
        dateAdjustSeekBar.setProgress(seekbar_progress1);
    }
    /**
     * Positions the duration seek bar for progress_ms, where null means zero, and stores the
     * leftover milliseconds in its tag. Example: 5,520,000 ms (92 minutes) gives step 18 and an
     * extra of 120,000 ms.
     */
    public final void setDurationAdjustProgress(Long progress_ms) {
        final String FUNC_TAG = "Dialog_EditTask".concat(".setDurationAdjustProgress: ");

        int maxProgress = durationAdjustSeekBar.getMax();
        int reset = maxProgress + 1;
        long sched_ms;
        if (progress_ms == null) {
            sched_ms = 0L;
        } else {
            sched_ms = progress_ms;
        }
        long dayStart_ms = 0L;
        long dayEnd_ms = dayStart_ms + 86400000L;

        // A value below zero is raised by whole days until it falls inside the window. The
        // duration itself is used as the step offset.
        while (sched_ms < dayStart_ms) {
            sched_ms += 86400000L;
        }
        while (sched_ms > dayEnd_ms) {
            sched_ms -= 86400000L;
        }
        long extra_ms = sched_ms % 300000L;
        int seekbar_progress2 = (int) ((sched_ms - dayStart_ms) / 300000L);
        while (seekbar_progress2 > maxProgress) {
            seekbar_progress2 -= reset;
        }
        logger.log(String.format("%s sched_ms = %d %s extra_ms = %d", FUNC_TAG, sched_ms, logger.formatIsoUtcMillis(sched_ms), extra_ms));

        // Same order as for the date bar: the tag first, then the progress.
        durationAdjustSeekBar.setTag(extra_ms);
        durationAdjustSeekBar.setProgress(seekbar_progress2);
    }

    /**
     * Shows exactly one tab panel, the one for tab. With app.isBlocked, the SMS tab and every
     * action SMS toggle are shown. Otherwise they are hidden and unchecked.
     */
    public void selectTab(ToggleButton tab) {
        String FUNC_TAG = String.format("%s.setTabs: ", "Dialog_EditTask");

        if (app.isBlocked) {
            advancedTab.setVisibility(View.VISIBLE);
            actionCancelSmsToggle.setVisibility(View.VISIBLE);
            actionStartSmsToggle.setVisibility(View.VISIBLE);
            actionProgress1SmsToggle.setVisibility(View.VISIBLE);
            actionProgress2SmsToggle.setVisibility(View.VISIBLE);
            actionProgress3SmsToggle.setVisibility(View.VISIBLE);
            actionPhotoSmsToggle.setVisibility(View.VISIBLE);
            actionStringSmsToggle.setVisibility(View.VISIBLE);
            actionLongSmsToggle.setVisibility(View.VISIBLE);
            actionDoubleSmsToggle.setVisibility(View.VISIBLE);
            actionFromPlaceSmsToggle.setVisibility(View.VISIBLE);
            actionToPlaceSmsToggle.setVisibility(View.VISIBLE);
            actionEstCompleteSmsToggle.setVisibility(View.VISIBLE);
            actionCompleteSmsToggle.setVisibility(View.VISIBLE);
        } else {
            // In showDialog, renderTask runs after this method and sets these toggles again from
            // taskRecord.flags.
            advancedTab.setVisibility(View.GONE);

            // Hidden toggles are also unchecked and passed to updateToggleIcon, so no hidden
            // option stays switched on.
            actionCancelSmsToggle.setVisibility(View.GONE);
            actionCancelSmsToggle.setChecked(false);
            app.updateToggleIcon(actionCancelSmsToggle);
            actionStartSmsToggle.setVisibility(View.GONE);
            actionStartSmsToggle.setChecked(false);
            app.updateToggleIcon(actionStartSmsToggle);
            actionProgress1SmsToggle.setVisibility(View.GONE);
            actionProgress1SmsToggle.setChecked(false);
            app.updateToggleIcon(actionProgress1SmsToggle);
            actionProgress2SmsToggle.setVisibility(View.GONE);
            actionProgress2SmsToggle.setChecked(false);
            app.updateToggleIcon(actionProgress2SmsToggle);
            actionProgress3SmsToggle.setVisibility(View.GONE);
            actionProgress3SmsToggle.setChecked(false);
            app.updateToggleIcon(actionProgress3SmsToggle);
            actionPhotoSmsToggle.setVisibility(View.GONE);
            actionPhotoSmsToggle.setChecked(false);
            app.updateToggleIcon(actionPhotoSmsToggle);
            actionStringSmsToggle.setVisibility(View.GONE);
            actionStringSmsToggle.setChecked(false);
            app.updateToggleIcon(actionStringSmsToggle);
            actionLongSmsToggle.setVisibility(View.GONE);
            actionLongSmsToggle.setChecked(false);
            app.updateToggleIcon(actionLongSmsToggle);
            actionDoubleSmsToggle.setVisibility(View.GONE);
            actionDoubleSmsToggle.setChecked(false);
            app.updateToggleIcon(actionDoubleSmsToggle);
            actionFromPlaceSmsToggle.setVisibility(View.GONE);
            actionFromPlaceSmsToggle.setChecked(false);
            app.updateToggleIcon(actionFromPlaceSmsToggle);
            actionToPlaceSmsToggle.setVisibility(View.GONE);
            actionToPlaceSmsToggle.setChecked(false);
            app.updateToggleIcon(actionToPlaceSmsToggle);
            actionEstCompleteSmsToggle.setVisibility(View.GONE);
            actionEstCompleteSmsToggle.setChecked(false);
            app.updateToggleIcon(actionEstCompleteSmsToggle);
            actionCompleteSmsToggle.setVisibility(View.GONE);
            actionCompleteSmsToggle.setChecked(false);
            app.updateToggleIcon(actionCompleteSmsToggle);
        }

        // All seven tab toggles are cleared and then the chosen one is checked, so they behave as
        // one group.
        generalTab.setChecked(false);
        flagToggle.setChecked(false);
        isStarred.setChecked(false);
        doneToggle.setChecked(false);
        archiveToggle.setChecked(false);
        callToggle.setChecked(false);
        advancedTab.setChecked(false);

        tab.setChecked(true);

        // Each panel's visibility follows its tab.
        if (generalTab.isChecked()) {
            generalLayout.setVisibility(View.VISIBLE);
        } else {
            generalLayout.setVisibility(View.GONE);
        }
        if (flagToggle.isChecked()) {
            peopleTabLayout.setVisibility(View.VISIBLE);
        } else {
            peopleTabLayout.setVisibility(View.GONE);
        }
        if (isStarred.isChecked()) {
            detailsRow.setVisibility(View.VISIBLE);
        } else {
            detailsRow.setVisibility(View.GONE);
        }
        if (doneToggle.isChecked()) {
            contentLayout.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.GONE);
        }
        if (archiveToggle.isChecked()) {
            buttonLayout.setVisibility(View.VISIBLE);
        } else {
            buttonLayout.setVisibility(View.GONE);
        }
        if (callToggle.isChecked()) {
            etaRow.setVisibility(View.VISIBLE);
        } else {
            etaRow.setVisibility(View.GONE);
        }
        if (advancedTab.isChecked()) {
            advancedPanel.setVisibility(View.VISIBLE);
        } else {
            advancedPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when the name field is not empty. Otherwise it shows the please-enter-name text
     * in errorText. appendResourceString joins messages with the newline passed as its separator.
     */
    public final boolean validateName() {
        StringBuilder errorMsg = new StringBuilder("");
        boolean errorFound = false;
        if (ColourApplier.textLength(taskNameEdit) == 0) {
            ColourApplier.appendResourceString(resources, R.string.editmember_please_enter_name, errorMsg, "\n");
            errorFound = true;
        }
        if (errorFound == true) {
            errorText.setText(errorMsg.toString());
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.GONE);
        }
        return !errorFound;
    }

    /**
     * toggleSoftInput toggles the keyboard, so it hides a shown keyboard and may show a hidden
     * one. The error line is hidden either way.
     */
    public void dismissKeyboard() {
        InputMethodManager imm;
        imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
        }
        errorText.setVisibility(View.GONE);
    }

    /**
     * Hides the soft keyboard using the name field's window token, which belongs to the dialog
     * window.
     */
    public void toggleKeyboardOff() {
        final String FUNC_TAG = String.format("%s.ToggleKeyboardOff: ", "Dialog_EditTask");
        InputMethodManager imm;
        imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            logger.log(FUNC_TAG.concat("imm.isActive() == true"));
            imm.hideSoftInputFromWindow(taskNameEdit.getWindowToken(), 0);
        } else {
            logger.log(FUNC_TAG.concat("imm.isActive() == false"));
        }
    }
    private static final String TAG = "Dialog_EditTask";

    /**
     * Checks the preset toggle that matches taskRecord.presetId, sets the selected-preset label
     * and redraws the task. presetId must be non-null. Several ids have only a label and no
     * toggle, and 201, 224 and any unknown id check the custom-all toggle.
     */
    public void renderPreset()
    {
        String msg = String.format("%s.renderPreset: ", TAG);

        // All preset toggles are cleared first, so at most one of them ends up checked.
        addTaskCustom1Toggle.setChecked(false);
        addTaskPillToggle.setChecked(false);
        addTaskAlarmClockToggle.setChecked(false);
        addTaskQuestionToggle.setChecked(false);
        addTaskCustomAllToggle.setChecked(false);
        addTaskPatientDocumentToggle.setChecked(false);
        addTaskPatientPrescribeToggle.setChecked(false);
        presetPatientSurvey1.setChecked(false);
        presetPatientSurvey2.setChecked(false);
        presetPatientSurvey3.setChecked(false);

        actorHint.setText(String.format("%s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.tasks_actor_explain)));
        acteeHint.setText(String.format("%s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.tasks_actee_explain)));

        switch (taskRecord.presetId.intValue()) {
            case 0:
                addTaskCustom1Toggle.setChecked(true);
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_custom1)));
                break;
            case 1:
                addTaskAlarmClockToggle.setChecked(true);
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_alarm)));
                break;
            case 3:
                addTaskQuestionToggle.setChecked(true);
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_question)));
                break;
            case 2:
                addTaskPillToggle.setChecked(true);
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_pill)));
                break;

            case 101:
                addTaskPatientDocumentToggle.setChecked(true);
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_patient_document)));
                break;
            case 102:
                addTaskPatientPrescribeToggle.setChecked(true);
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_prescribe)));
                break;

            case 301:
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_iot)));
                break;
            case 111:
                presetPatientSurvey1.setChecked(true);
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_patient_survey1)));
                break;
            case 112:
                presetPatientSurvey2.setChecked(true);
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_patient_survey2)));
                break;
            case 113:
                presetPatientSurvey3.setChecked(true);
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_patient_survey3)));
                break;

            case 205:
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_morning)));
                break;
            case 211:
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_exercise)));
                break;
            case 208:
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_night)));
                break;

            case 203:
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_drink)));
                break;
            case 202:
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_food)));
                break;
            case 207:
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_hair)));
                break;
            case 201:
                addTaskCustomAllToggle.setChecked(true);
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_medicine)));
                break;
            case 206:
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_toilet)));
                break;
            case 210:
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_pet)));
                break;

            case 209:
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_walk)));
                break;
            case 223:
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_work)));
                break;
            case 214:
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_school)));
                break;
            case 204:
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_shop)));
                break;

            case 224:
                addTaskCustomAllToggle.setChecked(true);
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_task)));
                break;
            case 221:
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_alert)));
                break;
            case 217:
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_question)));
                break;
            case 215:
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_phone)));
                break;

            case 218:
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_deliver)));
                break;
            case 219:
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_goto)));
                break;
            case 220:
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_journey)));
                break;
            case 216:
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_visit)));
                break;
            case 212:
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_care)));
                break;
            case 213:
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_nurse)));
                break;
            case 222:
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_appointment)));
                break;

            // Unknown ids show the custom label.
            default:
                addTaskCustomAllToggle.setChecked(true);
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_custom)));
                break;
        }

        renderTask();
    }

    /**
     * The single place where the schedule reaches taskRecord. It shows the start clock and the
     * duration with its end clock, stores the start and duration in view tags, and sets the start,
     * duration and end in the record. A null start means dayStartMillis, and a null duration means
     * zero.
     */
    public final void renderSchedule(Long etaMillis, Long durationMillis)
    {
        String msg = String.format("%s.renderSchedule: ", TAG);
        if (null == etaMillis)
        {
            logger.log(msg+"Schedule_ms == null");
            etaMillis = dayStartMillis;
        }

        if (null == durationMillis)
        {
            logger.log(msg+"Duration_ms == null");
            durationMillis = 0L;
        }

        String etaClockStr = String.format("%s", logger.formatMillis(etaMillis, "HH:mm"));
        etaSummaryLabel.setText(etaClockStr);

        // Example: a start of 09:30 with 90 minutes shows 09:30, and the duration text shown above
        // 11:00.
        String etdClockStr = String.format("%s\n%s",
                logger.formatTwoUnits(durationMillis),
                logger.formatMillis(etaMillis + durationMillis, "HH:mm"));

        durationValueLabel.setText(etdClockStr);

        // The same start is stored on the once and daily toggles and on the start label. The date
        // listeners and applyFields read it back from etaSummaryLabel.
        autoEtaToggle.setTag(etaMillis);
        autoSmsToggle.setTag(etaMillis);
        etaSummaryLabel.setTag(etaMillis);
        durationValueLabel.setTag(durationMillis);

        taskRecord.startMillis = (Long)etaSummaryLabel.getTag();
        taskRecord.durationMillis = (Long)durationValueLabel.getTag();
        // The end may pass midnight. Only the start is kept inside the day, by the date listeners.
        taskRecord.endMillis = taskRecord.startMillis + taskRecord.durationMillis;
    }


    /**
     * Builds taskRecord.flags from zero out of the toggle states, then sets autoNotifyMode.
     * Example: disabled off, daily on and the start action on give 0x2 | 0x80 | 0x1000 = 0x1082.
     */
    public void collectFlags()
    {
        long flags = 0L;
        // The sense is inverted here. Bit 0x2 is set when the disabled toggle is off and
        // cleared when it is on.
        flags = flags | ((taskDisabledToggle.isChecked()) ? 0L : 0x2L);
        flags = flags | ((taskUnscheduledToggle.isChecked()) ? 0x20L : 0L);

        flags = flags | ((autoEtaToggle.isChecked()) ? 0x40L : 0L);
        flags = flags | ((autoSmsToggle.isChecked()) ? 0x80L : 0L);

        flags = flags | ((actionPhotoToggle.isChecked()) ? 0x8000000L : 0L);
        flags = flags | ((actionProgress1Toggle.isChecked()) ? 0x8000L : 0L);
        flags = flags | ((actionProgress2Toggle.isChecked()) ? 0x10000L : 0L);
        flags = flags | ((actionProgress3Toggle.isChecked()) ? 0x20000L : 0L);
        flags = flags | ((actionStartToggle.isChecked()) ? 0x1000L : 0L);

        flags = flags | ((actionStringToggle.isChecked()) ? 0x20000000L : 0L);
        flags = flags | ((actionLongToggle.isChecked()) ? 0x80000000L : 0L);
        flags = flags | ((actionDoubleToggle.isChecked()) ? 0x40000000L : 0L);
        flags = flags | ((actionCancelToggle.isChecked()) ? 0x800L : 0L);

        flags = flags | ((allowSnooze.isChecked()) ? 0x80000L : 0L);
        flags = flags | ((actionCompleteToggle.isChecked()) ? 0x40000L : 0L);

        // each SMS bit is its action's bit shifted left by 30
        flags = flags | ((actionPhotoSmsToggle.isChecked()) ? 0x200000000000000L : 0L);
        flags = flags | ((actionProgress1SmsToggle.isChecked()) ? 0x200000000000L : 0L);
        flags = flags | ((actionProgress2SmsToggle.isChecked()) ? 0x400000000000L : 0L);
        flags = flags | ((actionProgress3SmsToggle.isChecked()) ? 0x800000000000L : 0L);
        flags = flags | ((actionStartSmsToggle.isChecked()) ? 0x40000000000L : 0L);

        flags = flags | ((actionStringSmsToggle.isChecked()) ? 0x800000000000000L : 0L);
        flags = flags | ((actionLongSmsToggle.isChecked()) ? 0x2000000000000000L : 0L);
        flags = flags | ((actionDoubleSmsToggle.isChecked()) ? 0x1000000000000000L : 0L);
        flags = flags | ((actionCancelSmsToggle.isChecked()) ? 0x20000000000L : 0L);
        flags = flags | ((actionEstCompleteSmsToggle.isChecked()) ? 0x2000000000000L : 0L);
        flags = flags | ((actionCompleteSmsToggle.isChecked()) ? 0x1000000000000L : 0L);

        flags = flags | ((taskNoDeleteToggle.isChecked()) ? 0x4000000000000000L : 0L);

        taskRecord.flags = flags;

        // set when the auto-ETA or auto-SMS bit is on
        taskRecord.autoNotifyMode = 0L;
        if (Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 0x40L | 0x80L) )
            taskRecord.autoNotifyMode = 1L;
    }


    /**
     * Puts newImage in the paint view when useAlt is true, or in the photo view otherwise. It
     * keeps the matching bitmap field and the encoded tag in step, and applyFields later copies
     * that tag into taskRecord.
     */
    public void setTaskInfoImage(Bitmap newImage, boolean useAlt)
    {
        String msg = String.format("%s.setTaskInfoImage: ", TAG);
        logger.log(msg);

        if ((useAlt))
        {
            this.paintBitmap = newImage;
            paintImage.setTag(app.iconSet.encodeBitmap(newImage));
            paintImage.setImageBitmap(newImage);
            paintImage.invalidate();
        }
        else
        {
            this.imageBitmap = newImage;
            taskPhotoImage.setTag(app.iconSet.encodeBitmap(newImage));
            taskPhotoImage.setImageBitmap(newImage);
            taskPhotoImage.invalidate();
        }
    }


    /**
     * The title is the dialog title with a colon, followed by the given name on a new line when
     * there is one.
     */
    public void setTaskTitle(String title)
    {
        String msg = String.format("%s.setTaskTitle: ", TAG);

        if (title == null)
        {
            layoutDialog.setTitle(String.format("%s:", dialogTitle));
        }
        else
        {
            layoutDialog.setTitle(String.format("%s:\n%s", dialogTitle, title));
        }
    }



	// a section is shown when either the show-all toggle or its own toggle is checked
	public final int getSectionVisibility(ToggleButton buttonToggle) {
		if (this.actionShowAllActionsToggle.isChecked()) return View.VISIBLE;
		if (buttonToggle.isChecked()) return View.VISIBLE;
		return View.GONE;
	}

	/**
	 * Saves the goto SMS recipient into the to place. onPreExecute takes toPlace and shows
	 * progress, doInBackground writes the place to the server and the local table, and
	 * onPostExecute shows the outcome.
	 */
	public class SavePlaceSmsTask extends AsyncTask<String, String, String> {
		/**
		 * These captions are read when the task object is created, on the thread that creates it.
		 */
		public String savingToast = resources.getString(R.string.toast_saving);
		public String saveLabel = resources.getString(R.string.btn_save);
		public LocalDatabase.GroupPlacesTable.PlaceRow place = null;
		public SavePlaceSmsTask() {}
		@Override
		public String doInBackground(String [] paramVarArgs) {
			final String mm = "Dialog_EditTask"+".DB_TMM_Update_PlaceSMS_Task.doInBackground: ";
			String taskerror=null;
			DbOperations.DbResult dbRes = null;
			try {
				if (isArrivalAlertSent) {
					taskerror = resources.getString(R.string.toast_save_in_progress);
					logger.log(mm + taskerror);
				} else {
					isArrivalAlertSent = true;
					// The server check comes first. Without access, the result is the no-network
					// message and nothing is written.
					if (database.checkServerAccess(mm)) {
						logger.log(mm);
						LocalDatabase.GroupPlacesTable gp = app.localDatabase.groupPlaces;
						if (gp == null) {
							logger.log(mm + "LTA.LD.GroupPlaces == null");
						} else {
							LocalDatabase.GroupPlacesTable.PlaceRow rcP = place;
							if (rcP != null) {
								// Copies the recipient into the place and into savedNoteText and
								// savedNote, which the from-place label reuses.
								rcP.contactName = contactName;
								rcP.contactPhone = contactPhone;
								savedNoteText = contactName;
								savedNote = contactPhone;
								dbRes = database.insertOrUpdateGroupPlace(rcP.placeId, rcP.placeName, rcP);
								if (dbRes == null) {
									logger.log(String.format("%s DB_TMM_InsertOrUpdateOrDelete_GroupPlace dbRes == null", mm));
								} else {
									logger.log(String.format("%s DB_TMM_InsertOrUpdateOrDelete_GroupPlace dbRes.ReturnCode=%d, dbRes.ResultText=%s",mm, dbRes.returnCode, dbRes.resultText));
									// The local table is updated only after a non-null server
									// result.
									gp.updatePlace(place);
								}
								if (dbRes == null) {
									taskerror = resources.getString(R.string.toast_problem_database);
								}
							} else {
								logger.log(mm + "rcP == null");
							}
						}
					} else {
						taskerror = resources.getString(R.string.toast_no_network);
						logger.log(mm + taskerror);
					}
				}
			} catch (Exception ex) {
				taskerror = resources.getString(R.string.toast_problem_network);
				app.logError(mm, ex, null);
			} finally {
				// The connection is closed whatever happened above.
				database.closeConnection(mm);
			}
			isArrivalAlertSent = false;
			return taskerror;
		}
		@Override
		public void onPreExecute() {
			final String mm = "Dialog_EditTask"+".DB_TMM_Update_PlaceSMS_Task.onPreExecute: ";
			try {
				logger.log(mm);
				layoutAltY2.setVisibility(View.GONE);
				enterEtaLayout.setVisibility(View.GONE);
				advancedPanel.setVisibility(View.GONE);
				String toastMsg = savingToast;
				progressBar.setVisibility(View.VISIBLE);
				errorText2.setVisibility(View.VISIBLE);
				errorText2.setText(toastMsg);
				errorText.setHint(saveLabel);
				// The place to save is taken from toPlace here, on the UI thread, before the
				// background step runs.
				place = toPlace;
			} catch (Exception ex) {
				app.logError(mm, ex, null);
			}
		}
		@Override
		public void onPostExecute(String taskerror) {
			final String mm = "Dialog_EditTask"+".DB_TMM_Update_PlaceSMS_Task.onPostExecute: ";
			try {
				logger.log(mm);
				progressBar.setVisibility(View.GONE);
				errorText2.setVisibility(View.GONE);
				layoutDialog.positiveButton.setVisibility(View.GONE);
				layoutDialog.negativeButton.setVisibility(View.GONE);
				layoutAltY2.setVisibility(View.GONE);
				enterEtaLayout.setVisibility(View.GONE);
				advancedPanel.setVisibility(View.GONE);
				// An error is shown after the hint set in onPreExecute, in the form "hint:
				// message".
				if (taskerror != null) {
					errorText.setVisibility(View.VISIBLE);
					CharSequence hintedErrorText = errorText.getHint();
					if (hintedErrorText == null) hintedErrorText = "";
					errorText.setText(hintedErrorText.toString()+": "+taskerror);
					logger.log(String.format("%s taskerror=%s", mm, taskerror));
				} else {
					// no result is kept for this task, so success ends in the results-problem handler below
					throw new NullPointerException();
				}
			} catch (Exception ex) {
				String toastMsg = resources.getString(R.string.toast_problem_results);
				errorText2.setVisibility(View.VISIBLE);
				errorText2.setText(toastMsg);
				app.logError(mm, ex, null);
			}
		}
	}

	/**
	 * Deletes the task on the server by sending taskRecord with a null name. On success it records
	 * a story event and syncs the task templates, and onPostExecute then closes the dialog through
	 * the Close button.
	 */
	public class BackgroundLoadTask extends AsyncTask<String, String, String> {
		public DbOperations.DbResult deleteResult;
		public String deletingToast = resources.getString(R.string.toast_deleting);
		public String deleteLabel = resources.getString(R.string.btn_delete);
		public BackgroundLoadTask() {}
		@Override
		public String doInBackground(String [] paramVarArgs) {
			final String mm = "Dialog_EditTask"+".DB_TMM_Delete_Task.doInBackground: ";
			String taskerror=null;
			DbOperations.DbResult dbRes = null;
			try {
				if (deleteInProgress) {
					taskerror = resources.getString(R.string.toast_delete_in_progress);
					logger.log(mm + taskerror);
				} else {
					deleteInProgress = true;
					int actionId;
					if (database.checkServerAccess(mm)) {
						logger.log(mm);
						dbRes = database.insertOrUpdateOrDeleteTaskTemplate(taskRecord.taskId, null, taskRecord);
						deleteResult = dbRes;
						if (dbRes == null) {
							logger.log(String.format("%s DB_TMM_Delete dbRes == null", mm));
						} else {
							logger.log(String.format("%s DB_TMM_Delete dbRes.ReturnCode=%d, dbRes.ResultText=%s",mm, dbRes.returnCode, deleteResult.resultText));
							// A positive return code counts as success, and the record takes the
							// returned id before the story event is added.
							if (deleteResult.returnCode > 0) {
								taskRecord.taskId = deleteResult.newId;
								actionId = 203;
								sourceTask.insertTaskActionStoryEvent(actionId, taskRecord, null);
								// The sync result only decides which status is logged, 3 or 4.
								if (!database.syncTaskTemplates()) {
									logger.log(String.format(app.locale, "%s DBStatus = %d %s", mm, 3, Lev_ThisApplication.SyncStatus.getStatusName(3)));
								} else {
									logger.log(String.format(app.locale, "%s DBStatus = %d %s", mm, 4, Lev_ThisApplication.SyncStatus.getStatusName(4)));
								}
							}
						}
						// With server access but no result, the database-problem message is
						// returned, so onPostExecute never reads a null result.
						if (deleteResult == null) {
							taskerror = resources.getString(R.string.toast_problem_database);
						}
					} else {
						taskerror = resources.getString(R.string.toast_no_network);
						logger.log(mm + taskerror);
					}
				}
			} catch (Exception ex) {
				taskerror = resources.getString(R.string.toast_problem_network);
				app.logError(mm, ex, null);
			} finally {
				database.closeConnection(mm);
			}
			deleteInProgress = false;
			return taskerror;
		}
		@Override
		public void onPreExecute() {
			final String mm = "Dialog_EditTask"+".DB_TMM_Delete_Task.onPreExecute: ";
			try {
				logger.log(mm);
				// The buttons and the action row are hidden while the request runs, and they stay
				// hidden afterwards.
				layoutDialog.positiveButton.setVisibility(View.GONE);
				layoutDialog.negativeButton.setVisibility(View.GONE);
				actionRow.setVisibility(View.GONE);
				String toastMsg = deletingToast;
				progressBar.setVisibility(View.VISIBLE);
				errorText2.setVisibility(View.VISIBLE);
				errorText2.setText(toastMsg);
				errorText.setHint(deleteLabel);
			} catch (Exception ex) {
				app.logError(mm, ex, null);
			}
		}
		@Override
		public void onPostExecute(String taskerror) {
			final String mm = "Dialog_EditTask"+".DB_TMM_Delete_Task.onPostExecute: ";
			try {
				logger.log(mm);
				progressBar.setVisibility(View.GONE);
				errorText2.setVisibility(View.GONE);
				layoutDialog.positiveButton.setVisibility(View.GONE);
				layoutDialog.negativeButton.setVisibility(View.GONE);
				actionRow.setVisibility(View.GONE);
				if (taskerror != null) {
					errorText.setVisibility(View.VISIBLE);
					CharSequence hintedErrorText = errorText.getHint();
					if (hintedErrorText == null) hintedErrorText = "";
					errorText.setText(hintedErrorText.toString()+": "+taskerror);
					logger.log(String.format("%s taskerror=%s", mm, taskerror));
				} else {
					logger.log(String.format("%s dbRes.ReturnCode=%d, dbRes.ResultText=%s", mm,deleteResult.returnCode, deleteResult.resultText));
					// A non-positive code shows the server's result text after the hint.
					if (deleteResult.returnCode <= 0) {
						errorText.setVisibility(View.VISIBLE);
						CharSequence hintedErrorText = errorText.getHint();
						if (hintedErrorText == null) hintedErrorText = "";
						errorText.setText(hintedErrorText.toString()+": "+deleteResult.resultText);
					} else {
						errorText.setVisibility(View.VISIBLE);
						CharSequence hintedErrorText = errorText.getHint();
						if (hintedErrorText == null) hintedErrorText = "";
						errorText.setText(hintedErrorText.toString()+" "+resources.getString(R.string.btn_ok));
						// modified is cleared first, so the Close click dismisses the dialog
						// without asking.
						modified = false;
						layoutDialog.neutralButton.performClick();
					}
				}
			} catch (Exception ex) {
				String toastMsg = resources.getString(R.string.toast_problem_results);
				errorText2.setVisibility(View.VISIBLE);
				errorText2.setText(toastMsg);
				app.logError(mm, ex, null);
			}
		}
	}


	/**
	 * Inserts or updates taskRecord on the server under its name, then syncs the task templates.
	 * On success, onPostExecute closes the dialog through the Close button.
	 */
	public class SaveTask extends AsyncTask<String, String, String> {
		public DbOperations.DbResult saveResult;
		public String savingToast = resources.getString(R.string.toast_saving);
		public String saveLabel = resources.getString(R.string.btn_save);
		public SaveTask() {	}
		@Override
		public String doInBackground(String [] paramVarArgs) {
			final String mm = "Dialog_EditTask"+".DB_TMM_Save_Task.doInBackground: ";
			String taskerror=null;
			DbOperations.DbResult dbRes = null;
			try {
				if (allDayFlag) {
					taskerror = resources.getString(R.string.toast_save_in_progress);
					logger.log(mm + taskerror);
				} else {
					allDayFlag = true;
					int actionId;
					if (database.checkServerAccess(mm)) {
						logger.log(mm);
						// The action id depends on the record before saving: 201 with no id, 203
						// with no name, and 202 otherwise.
						if (taskRecord.taskId == null) actionId = 201;
						else if (taskRecord.name == null) actionId = 203;
						else actionId = 202;
						dbRes = database.insertOrUpdateOrDeleteTaskTemplate(taskRecord.taskId, taskRecord.name,taskRecord);
						saveResult = dbRes;
						if (dbRes == null) {
							logger.log(String.format("%s DB_TMM_Save dbRes == null",mm));
						} else {
							logger.log(String.format("%s DB_TMM_Save dbRes.ReturnCode=%d, dbRes.ResultText=%s",mm, dbRes.returnCode, saveResult.resultText));
							if (saveResult.returnCode > 0) {
								// The returned id is kept, so a new task becomes an existing one
								// from here on.
								taskRecord.taskId = saveResult.newId;
								// A story event is added only when app.isConnected is false and
								// the record is not new after saving.
								if (!app.isConnected) {
									if (!taskRecord.isNew()) {
										sourceTask.insertTaskActionStoryEvent(actionId, taskRecord, null);
									}
								}
								if (!database.syncTaskTemplates()) {
									logger.log(String.format(app.locale, "%s DBStatus = %d %s", mm, 3, Lev_ThisApplication.SyncStatus.getStatusName(3)));
								} else {
									logger.log(String.format(app.locale, "%s DBStatus = %d %s", mm, 4, Lev_ThisApplication.SyncStatus.getStatusName(4)));
								}
							}
						}
						if (saveResult == null) {
							taskerror = resources.getString(R.string.toast_problem_database);
						}
					} else {
						taskerror = resources.getString(R.string.toast_no_network);
						logger.log(mm + taskerror);
					}
				}
			} catch (Exception ex) {
				taskerror = resources.getString(R.string.toast_problem_network);
				app.logError(mm, ex, null);
			} finally {
				database.closeConnection(mm);
			}
			allDayFlag = false;
			return taskerror;
		}
		@Override
		public void onPreExecute() {
			final String mm = "Dialog_EditTask"+".DB_TMM_Save_Task.onPreExecute: ";
			try {
				logger.log(mm);
				layoutDialog.positiveButton.setVisibility(View.GONE);
				layoutDialog.negativeButton.setVisibility(View.GONE);
				actionRow.setVisibility(View.GONE);
				String toastMsg = savingToast;
				progressBar.setVisibility(View.VISIBLE);
				errorText2.setVisibility(View.VISIBLE);
				errorText2.setText(toastMsg);
				errorText.setHint(saveLabel);
			} catch (Exception ex) {
				app.logError(mm, ex, null);
			}
		}
		@Override
		public void onPostExecute(String taskerror) {
			final String mm = "Dialog_EditTask"+".DB_TMM_Save_Task.onPostExecute: ";
			try {
				logger.log(mm);
				progressBar.setVisibility(View.GONE);
				errorText2.setVisibility(View.GONE);
				layoutDialog.positiveButton.setVisibility(View.GONE);
				layoutDialog.negativeButton.setVisibility(View.GONE);
				actionRow.setVisibility(View.GONE);
				if (taskerror != null) {
					errorText.setVisibility(View.VISIBLE);
					CharSequence hintedErrorText = errorText.getHint();
					if (hintedErrorText == null) hintedErrorText = "";
					errorText.setText(hintedErrorText.toString()+": "+taskerror);
					logger.log(String.format("%s taskerror=%s", mm, taskerror));
				} else {
					logger.log(String.format("%s dbRes.ReturnCode=%d, dbRes.ResultText=%s", mm,saveResult.returnCode, saveResult.resultText));
					if (saveResult.returnCode <= 0) {
						errorText.setVisibility(View.VISIBLE);
						CharSequence hintedErrorText = errorText.getHint();
						if (hintedErrorText == null) hintedErrorText = "";
						errorText.setText(hintedErrorText.toString()+": "+saveResult.resultText);
					} else {
						errorText.setVisibility(View.VISIBLE);
						CharSequence hintedErrorText = errorText.getHint();
						if (hintedErrorText == null) hintedErrorText = "";
						errorText.setText(hintedErrorText.toString()+" "+resources.getString(R.string.btn_ok));
						modified = false;
						layoutDialog.neutralButton.performClick();
					}
				}
			} catch (Exception ex) {
				String toastMsg = resources.getString(R.string.toast_problem_results);
				errorText2.setVisibility(View.VISIBLE);
				errorText2.setText(toastMsg);
				app.logError(mm, ex, null);
			}
		}
	}

    /**
     * Answer "save" of the unsaved-changes question: runs the same save as the Save button, whose
     * success clicks the neutral button again with modified cleared, so the dialog then closes.
     */
    public Runnable saveAndCloseAction = new Runnable() {
        @Override
        public void run() {
            saveClick();
        }
    };

    /**
     * Copies the contact picked through applyContactTask into the goto SMS recipient and redraws
     * the SMS fields.
     */
    public static void applySelectedContact(EditTaskDialog dialog) {
        dialog.contactName = dialog.selectedContactName;
        dialog.contactPhone = dialog.selectedContactNumber;
        // Marks the edit as unsaved before the SMS fields are redrawn.
        dialog.modified = true;
        renderSelectGotoSmsFields(dialog);
    }
}
