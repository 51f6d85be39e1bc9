/*
 * Shows one group's tasks in a dialog and records each step a member takes on a task. The
 * constructor closes any earlier instance and works out a 24-hour window from 12 hours before a
 * reference time, as the SQL fragment actionAndClause. It then calls showDialog, which binds the
 * views and posts renderTasks. renderTasks feeds one template, or every template of the group, to
 * getSingleTaskDetailsFromLocal. That method queries the template's actions, draws each with
 * renderTaskActions and wires the step buttons with renderTaskButtons. A step click saves the
 * action and the template, adds a story event and calls renderTasks again. The photo steps keep
 * their target views and action in shared fields before launching the camera, gallery or image
 * editor, and processImageFile and setSelectedImage later write into those fields.
 */
package app.ui.handlers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.gridlayout.widget.GridLayout;

import app.log.ActionLog;
import app.log.DateTimeHelper;
import app.ui.handlers.LocalDatabase.GroupLinkTable.LocatedGroupLink;
import app.ui.handlers.LocalDatabase.MemberTable.MemberRow;
import app.ui.handlers.LocalDatabase.TaskTable.TaskAction;
import app.ui.handlers.LocalDatabase.TaskTemplateTable.TaskRecord;
import app.util.ColourApplier;

import com.torrenia.mobility.levmobility.LevActivityFrag_EditImage;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

import java.io.File;

/**
 * Dialog that lists one group's task templates with their recorded actions and the buttons that
 * record the next stage. With a template it shows that single task for a one-day window. With only
 * a member it lists every template of the group, sorted into due, scheduled, ended and
 * not-scheduled sections for that member. Only one instance is live at a time: the newest
 * registers as app.taskDetailMenu and closes the dialog of the one before.
 */
public class TaskDetailMenu {
    /**
     * Prefix of each LOGTAG string built in this class, so log lines and logged user actions can
     * be traced back to this dialog.
     */
    private static final String Dialog_TaskDetailMenu = "Dialog_TaskDetailMenu";

    /**
     * Both toggles behave as plain buttons: their click handlers in showDialog uncheck them at
     * once and open the task editor, the first with once set and the second with eachDay set.
     */
    public ToggleButton doOnceToggle;
    public ToggleButton dailyToggle;
    /**
     * Member header views, from memberItemLayout to locationPrivateText. showDialog binds them,
     * and renderTasks fills them in member mode from the member row.
     */
    public LinearLayout memberItemLayout;
    public RelativeLayout memberButtonLayout;
    public ToggleButton memberButton;
    public ImageView memberImage;
    public TextView devicePrivateText;
    public TextView memberLabelText;
    public TextView ownerOrMeText;
    public TextView distanceText;
    public TextView locationPrivateText;
    /**
     * The estimated-completion widgets are rebound by each renderTaskButtons call, so they point
     * at the block of the task rendered last. Their tags carry state: estCompleteButton holds the
     * offset in ms from todayMs, estCompleteSeekBar holds the remainder below a 5-minute step, the
     * minus and plus buttons hold -300000 and 300000, and estCompletePromptText holds the step
     * label.
     */
    public TextView estCompletePromptText;
    public Button estCompleteButton;
    public Button estCompleteMinusButton;
    public Button estCompletePlusButton;
    public SeekBar estCompleteSeekBar;
    /**
     * Both are set in showDialog to UTC midnight of the date formatMillisWith gives for now. That
     * makes them whole multiples of one day and therefore of 300000 ms, which the 5-minute step
     * arithmetic relies on.
     */
    public long todayMs;
    public long todayStartMs;
    /**
     * Screen width in pixels divided by scaledDensity, for example 1080 / 3.0 = 360. Above 350, a
     * task's photo, drawing and text sit side by side instead of stacked.
     */
    public int widthDp;
    /**
     * Holds the same layout as selectLayout. Every post and postDelayed in this class goes through
     * it, so rendering runs on the UI thread after the dialog's views exist.
     */
    public View rootView;
    public LinearLayout selectLayout;
    /**
     * File path made by the take-photo handler and handed to the camera as EXTRA_OUTPUT.
     * processCapturedImageFile reads it back once the camera returns, so it must be set before
     * that method runs.
     */
    public String imageCaptureFileName;
    /**
     * Loading spinner. It is shown in member mode while the task list is built, then hidden by a
     * runnable posted 100 ms after showDialog.
     */
    public RelativeLayout spinnerLayout;
    public TextView errorText;
    public GridLayout templateGrid;
    public GridLayout patientTemplateGrid;
    public LinearLayout patientPresetsLayout;
    /**
     * Only one of these two is visible: singleTaskLayout when a template was given, and
     * memberTasksLayout, with its four section layouts below, when only a member was given.
     */
    public LinearLayout singleTaskLayout;
    public LinearLayout memberTasksLayout;
    public TextView presetLabelText;
    public TextView myTasksText;
    public TextView dueText;
    public TextView endedText;
    public TextView scheduledText;
    public TextView notScheduledText;
    /**
     * Section containers for member mode. getSingleTaskDetailsFromLocal, called with clear false,
     * adds each task item to one of them according to the member's role on that template.
     */
    public LinearLayout dueLayout;
    public LinearLayout endedLayout;
    public LinearLayout scheduledLayout;
    public LinearLayout notScheduledLayout;
    /**
     * Shown by showDialog's posted runnable when taskTemplate's flags have the 32 bit set and none
     * of the bits in 28 (4, 8 or 16). For example, flags 32 shows it and flags 36 hides it.
     */
    public TableLayout unscheduledTable;
    public ToggleButton unscheduledToggle;
    /**
     * editLabel and copyLabel are set only in single-task mode with the group's tasks section
     * expanded. Otherwise they stay null, and the builder gets no text for the edit and copy
     * buttons.
     */
    public String editLabel = null;
    public String copyLabel = null;
    public String closeLabel = null;
    public LevActivity_Main.MobilityGroup group = null;
    /**
     * In member mode renderTasks overwrites this with each template in turn, so after rendering it
     * holds the last template of the group. Edit and Copy act on it.
     */
    public TaskRecord taskTemplate = null;
    /**
     * The action the step buttons record into. getSingleTaskDetailsFromLocal resets it for each
     * template and sets it to the last qualifying action of mine, or to whatever
     * taskTemplateTable's findAction returns.
     */
    public TaskAction taskAction = null;
    public MemberRow member = null;
    public boolean memberMode = false;
    public boolean singleTaskMode = false;
    /**
     * Appended to the task-action query, normally " AND Scheduled_ms >= fromMs AND Scheduled_ms <
     * toMs". If it is still null, getSingleTaskDetailsFromLocal sets it once from the template's
     * nextscheduled_ms, and that value then stays for every later render.
     */
    public String actionAndClause = null;
    /**
     * Run by the YesNoDialog's grant button from the photo handlers. It requests
     * WRITE_EXTERNAL_STORAGE on the main activity with request code 140. The click that showed the
     * prompt launches no camera or gallery.
     */
    public Runnable grantPermissionRunnable = new Runnable() {
        @Override
        public void run() {
            String LOGTAG = String.format("%s.RunnableGrantPermission: ", Dialog_TaskDetailMenu);
            app.logAction(LOGTAG, "action RunnableGrantPermission", ActionLog.aaComponentUserClick);
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(app.mainActivity, permissions, 140);
        }
    };
    /**
     * Photo targets shared between the photo click handlers and the result methods. Each handler
     * sets all of them to its own task block's views and action just before it starts another
     * activity, because processImageFile, setSelectedImage and bitmapRotate write into whatever
     * these fields hold.
     */
    public Button takePhotoButton = null;
    public Button fromGalleryButton = null;
    public Button actionPhotoButton = null;
    public LinearLayout photoBigLayout = null;
    public TextView photoEditText = null;
    public ImageView photoImage = null;
    public ImageView paintImage = null;
    public Bitmap photoBitmap = null;
    public Bitmap paintBitmap = null;
    public TaskAction photoAction = null;
    /**
     * The application context from AppContextHolder. It is used for resources, inflation and
     * permission checks, while dialogContext is the one the dialog window is built on.
     */
    public Context context;
    public Resources resources;
    public Lev_ThisApplication app;
    public DateTimeHelper logger;
    public StyledAlertDialog selectDialog;
    /**
     * This device's member id in the group, or 0 when none can be found. It is only used to name
     * the file a captured photo is written to.
     */
    public long mydevicemember;
    public Context dialogContext;
    /**
     * Set only when app.mainActivity exists at construction time, together with themeColour. It
     * falls back to the icon set's default hue when the group has no settings page.
     */
    public GroupPage groupPage;
    public Long themeColour;
    /**
     * Query window of exactly one day. renderTaskButtons also uses toMs: step buttons appear only
     * while toMs is still in the future.
     */
    public long fromMs;
    public long toMs;

    /**
     * Registers this instance as app.taskDetailMenu, then picks the mode and window and shows the
     * dialog. With rcTask given, the window starts at inTimestamp_ms minus 12 hours, else at the
     * template's nextscheduled_ms, else at now minus 12 hours. With only rcMember, it starts at
     * inTimestamp_ms or now, minus 12 hours. For example, a reference of 14:00 gives 02:00 to
     * 02:00 the next day. With neither, nothing is shown. rcGroupDevices_NOT_USED is ignored.
     */
    public TaskDetailMenu(LevActivity_Main.MobilityGroup mgr, Context alertDialogContext, TaskRecord rcTask, Long inTimestamp_ms, MemberRow rcMember, LocatedGroupLink rcGroupDevices_NOT_USED) {
        String LOGTAG = Dialog_TaskDetailMenu + ".NEW: ";
        context = AppContextHolder.appContext;
        resources = context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        logger = app.dateTimeHelper;
        // A failure while closing the earlier dialog is only logged, so the new dialog still
        // opens.
        try {
            // close a detail dialog that is still open
            TaskDetailMenu previous = app.taskDetailMenu;
            if (previous != null && previous.selectDialog != null) {
                previous.selectDialog.dismiss();
                // This is the same object as previous. Dropping its dialog reference marks that
                // the old instance has no live dialog left.
                app.taskDetailMenu.selectDialog = null;
            }
        } catch (Exception e) {
            app.logException(LOGTAG, e, null);
        }
        // Registration happens before the early return below, so even a call with neither template
        // nor member replaces the earlier instance, with no dialog attached.
        app.taskDetailMenu = this;
        group = mgr;
        // The group's own member id is looked up from the group id and this device's tmmId when
        // missing, and cached on the group for later calls.
        if (group.MyGroupMemberID == null) {
            logger.log(LOGTAG + "MyGroup.MyGroupMemberID == null, try LTA.LD.GroupDevices.getMemberID(GroupID, LTA.TMM.TMM_ID)");
            group.MyGroupMemberID = app.localDatabase.memberTable.findMemberId(group.groupId, app.eventQueue.tmmId);
        }
        if (group.MyGroupMemberID == null) {
            logger.log(LOGTAG + "MyGroup.MyGroupMemberID == null");
            mydevicemember = 0L;
        } else {
            mydevicemember = group.MyGroupMemberID;
        }
        dialogContext = alertDialogContext;
        // Without a main activity, groupPage and themeColour stay null and the refresh timer is
        // not restarted.
        if (app.mainActivity != null) {
            app.mainActivity.restartRefreshTimer();
            groupPage = group.settings;
            // The double cast boxes the integer default hue as Long, so both arms of the
            // conditional have the same type as themeColour.
            themeColour = (groupPage != null ? groupPage.groupColour : (Long) (long) app.iconSet.defaultHue);
        }
        member = rcMember;
        taskTemplate = rcTask;
        try {
            if (rcTask != null) {
                memberMode = false;
                singleTaskMode = true;
                logger.log(String.format("%s MyTaskTemplateRC %s", LOGTAG, rcTask.title));
                if (inTimestamp_ms == null) {
                    // With no explicit time, the next scheduled run starts the window itself, with
                    // no 12-hour shift, so the window covers the 24 hours after it.
                    if (taskTemplate.nextscheduled_ms != null) {
                        fromMs = taskTemplate.nextscheduled_ms;
                    } else {
                        long nowUTCms = logger.nowUtcMillis();
                        fromMs = nowUTCms - logger.hoursToMs(12);
                    }
                } else {
                    long ts = inTimestamp_ms;
                    fromMs = ts - logger.hoursToMs(12);
                }
                // The end is one day after the start whatever the start was, so the window always
                // spans exactly 24 hours.
                toMs = fromMs + logger.dayToMs(1);
                // The fragment starts with " AND" because getSingleTaskDetailsFromLocal appends it
                // after its group and template conditions. For example, fromMs 1000 gives " AND
                // Scheduled_ms >= 1000 AND Scheduled_ms < 86401000".
                actionAndClause = String.format(" AND Scheduled_ms >= %d AND Scheduled_ms < %d",
                        fromMs, toMs);
                logger.log(String.format("%s ActionAndClause: EventTimestamp_ms == %s",
                        LOGTAG, (inTimestamp_ms == null ? "null" : logger.formatIsoLocal(inTimestamp_ms))));
                logger.log(String.format("%s ActionAndClause: MyTaskTemplateRC.NextScheduled_ms == %s",
                        LOGTAG, (taskTemplate.nextscheduled_ms == null ? "null" : logger.formatIsoLocal(taskTemplate.nextscheduled_ms))));
                logger.log(String.format("%s ActionAndClause: from_ms == %s",
                        LOGTAG, logger.formatIsoLocal(fromMs)));
                logger.log(String.format("%s ActionAndClause: to_ms == %s",
                        LOGTAG, logger.formatIsoLocal(toMs)));
                logger.log(String.format("%s ActionAndClause == %s",
                        LOGTAG, (actionAndClause != null ? actionAndClause : "null")));
            } else {
                singleTaskMode = false;
                // With no template and no member there is nothing to list, so no dialog is built.
                // The instance stays registered without one.
                if (rcMember == null) {
                    return;
                }
                memberMode = true;
                logger.log(String.format("%s ThisDeviceRC %d %s", LOGTAG, rcMember.RegMemberID, rcMember.label));
                // Member mode ignores any template schedule and centres the window on the given
                // time or on now.
                if (inTimestamp_ms == null) {
                    long nowUTCms = logger.nowUtcMillis();
                    fromMs = nowUTCms - logger.hoursToMs(12);
                } else {
                    long ts = inTimestamp_ms;
                    fromMs = ts - logger.hoursToMs(12);
                }
                toMs = fromMs + logger.dayToMs(1);
                actionAndClause = String.format(" AND Scheduled_ms >= %d AND Scheduled_ms < %d",
                        fromMs, toMs);
                logger.log(String.format("%s ActionAndClause: EventTimestamp_ms == %s",
                        LOGTAG, (inTimestamp_ms == null ? "null" : logger.formatIsoLocal(inTimestamp_ms))));
                logger.log(String.format("%s ActionAndClause: from_ms == %s",
                        LOGTAG, logger.formatIsoLocal(fromMs)));
                logger.log(String.format("%s ActionAndClause: to_ms == %s",
                        LOGTAG, logger.formatIsoLocal(toMs)));
                logger.log(String.format("%s ActionAndClause == %s",
                        LOGTAG, (actionAndClause != null ? actionAndClause : "null")));
            }
            // Failures in showDialog are caught by the catch below and logged, so the constructor
            // itself does not throw.
            showDialog();
        } catch (Exception e) {
            app.logException(LOGTAG, e, null);
        }
    }

    // Hides the other action views and asks for a yes/no confirmation before running onConfirm
    public static void confirmAction(TaskDetailMenu menu, View root, View actionView, Runnable onConfirm) {
        LinearLayout llActionConfirmYesNo = (LinearLayout) root.findViewById(R.id.llActionConfirmYesNo);
        Button btnActionConfirmNo = (Button) root.findViewById(R.id.btnActionConfirmNo);
        Button btnActionConfirmYes = (Button) root.findViewById(R.id.btnActionConfirmYes);
        Button btnActionStart = (Button) root.findViewById(R.id.btnActionStart);
        Button btnActionProgress1 = (Button) root.findViewById(R.id.btnActionProgress1);
        Button btnActionProgress2 = (Button) root.findViewById(R.id.btnActionProgress2);
        Button btnActionProgress3 = (Button) root.findViewById(R.id.btnActionProgress3);
        LinearLayout llActionPhoto = (LinearLayout) root.findViewById(R.id.llActionPhoto);
        TextView txtActionPhotoPrompt = (TextView) root.findViewById(R.id.txtActionPhotoPrompt);
        Button btnTakePhoto = (Button) root.findViewById(R.id.btnTakePhoto);
        Button btnFromGallery = (Button) root.findViewById(R.id.btnFromGallery);
        Button btnActionPhoto = (Button) root.findViewById(R.id.btnActionPhoto);
        LinearLayout llActionPhotoBig = (LinearLayout) root.findViewById(R.id.llActionPhotoBig);
        ImageView imgActionPhotoBig = (ImageView) root.findViewById(R.id.imgActionPhotoBig);
        ImageView imgActionPaintBig = (ImageView) root.findViewById(R.id.imgActionPaintBig);
        TextView txtRotate = (TextView) root.findViewById(R.id.txtRotate);
        TextView txtEditImageCrop = (TextView) root.findViewById(R.id.txtEditImageCrop);
        TextView txtEditImagePaint = (TextView) root.findViewById(R.id.txtEditImagePaint);
        TextView txtDeletePhoto = (TextView) root.findViewById(R.id.txtDeletePhoto);
        LinearLayout llActionString = (LinearLayout) root.findViewById(R.id.llActionString);
        TextView txtActionStringPrompt = (TextView) root.findViewById(R.id.txtActionStringPrompt);
        Button btnActionString = (Button) root.findViewById(R.id.btnActionString);
        EditText editActionString = (EditText) root.findViewById(R.id.editActionString);
        LinearLayout llActionLong = (LinearLayout) root.findViewById(R.id.llActionLong);
        TextView txtActionLongPrompt = (TextView) root.findViewById(R.id.txtActionLongPrompt);
        Button btnActionLong = (Button) root.findViewById(R.id.btnActionLong);
        EditText editActionLong = (EditText) root.findViewById(R.id.editActionLong);
        LinearLayout llActionDouble = (LinearLayout) root.findViewById(R.id.llActionDouble);
        TextView txtActionDoublePrompt = (TextView) root.findViewById(R.id.txtActionDoublePrompt);
        Button btnActionDouble = (Button) root.findViewById(R.id.btnActionDouble);
        EditText editActionDouble = (EditText) root.findViewById(R.id.editActionDouble);
        LinearLayout llActionEstComplete = (LinearLayout) root.findViewById(R.id.llActionEstComplete);
        Button btnActionNearPlace = (Button) root.findViewById(R.id.btnActionNearPlace);
        Button btnActionComplete = (Button) root.findViewById(R.id.btnActionComplete);
        Button btnActionCancel = (Button) root.findViewById(R.id.btnActionCancel);
        btnActionStart.setVisibility(View.GONE);
        btnActionProgress1.setVisibility(View.GONE);
        btnActionProgress2.setVisibility(View.GONE);
        btnActionProgress3.setVisibility(View.GONE);
        llActionPhoto.setVisibility(View.GONE);
        llActionString.setVisibility(View.GONE);
        llActionLong.setVisibility(View.GONE);
        llActionDouble.setVisibility(View.GONE);
        llActionEstComplete.setVisibility(View.GONE);
        btnActionNearPlace.setVisibility(View.GONE);
        btnActionComplete.setVisibility(View.GONE);
        btnActionCancel.setVisibility(View.GONE);
        // The blanket hiding above may have covered actionView, so it is shown again. It is
        // disabled so it cannot be tapped a second time while the confirmation is open.
        actionView.setVisibility(View.VISIBLE);
        actionView.setEnabled(false);
        llActionConfirmYesNo.setVisibility(View.VISIBLE);
        btnActionConfirmYes.setOnClickListener(new HideAndRunListener(menu, actionView, llActionConfirmYesNo, onConfirm));
        btnActionConfirmNo.setOnClickListener(new HideLayoutClickListener(menu, llActionConfirmYesNo));
    }

    /**
     * Moves the estimated completion by the 5-minute step in the tapped button's tag, clamped to
     * one day. ms is the current offset from todayMs and extra_ms the part below a step. With an
     * offset of 2,250,000 ms (37.5 min) and extra 150,000, plus snaps down to 2,100,000 and then
     * adds a step, giving 40 min. Minus adds one step back after the snap, so the result is 35 min
     * rather than 30.
     */
    public static void estCompleteAdjustClick(TaskDetailMenu menu, View v) {
        String LOGTAG = Dialog_TaskDetailMenu + ".btnEstCompleteAdjust_onClick: ";
        Long Lms = (Long) menu.estCompleteButton.getTag();
        long ms;
        if (Lms == null) {
            menu.logger.log(LOGTAG + "Lms == null");
            ms = 0L;
        } else {
            ms = Lms;
        }
        Long LmsAdj = (Long) v.getTag();
        long msAdj;
        if (LmsAdj == null) {
            menu.logger.log(LOGTAG + "Lmsadj == null");
            msAdj = 0L;
        } else {
            msAdj = LmsAdj;
        }
        Long ext = (Long) menu.estCompleteSeekBar.getTag();
        long extra_ms = (ext == null ? 0L : ext);
        // A leftover below a step means the value is not on a step boundary. It is cleared first,
        // so one tap lands on a boundary instead of keeping the odd minutes.
        if (extra_ms > 0L) {
            ms -= extra_ms;
            if (msAdj < 0L) {
                ms -= msAdj;
            }
            menu.estCompleteSeekBar.setTag(Long.valueOf(0L));
        }
        long ms_sum = ms + msAdj;
        // Going below zero undoes the step. For example, an offset of 0 and minus stays at 0, so
        // the value never goes before todayMs.
        if (ms_sum < 0L) {
            ms_sum -= msAdj;
        }
        // A sum that reaches a full day is also undone. For example, 23:55 (86,100,000 ms) plus 5
        // minutes gives 86,400,000, so the value stays at 23:55. The argument is an offset, and
        // setEstCompleteAdjustProgress shifts it by whole days onto todayMs.
        menu.setEstCompleteAdjustProgress(ms_sum >= menu.logger.dayToMs(1) ? ms_sum - msAdj : ms_sum);
    }

    /**
     * Long-press version: it moves by one minute in the direction of the button's tag sign instead
     * of a full step, with the same clamps at 0 and one day. For example, an offset of 2,100,000
     * (35 min) with plus gives 2,160,000. Returning true consumes the long press, so Android does
     * not also deliver a click.
     */
    public static boolean estCompleteAdjustLongClick(TaskDetailMenu menu, View v) {
        String LOGTAG = Dialog_TaskDetailMenu + ".btnEstCompleteAdjust_onLongClick: ";
        Long Lms = (Long) menu.estCompleteButton.getTag();
        long ms;
        if (Lms == null) {
            menu.logger.log(LOGTAG + "Lms == null");
            ms = 0L;
        } else {
            ms = Lms;
        }
        long min1 = 60000L;
        Long LmsAdj = (Long) v.getTag();
        long msAdj;
        if (LmsAdj == null) {
            menu.logger.log(LOGTAG + "Lmsadj == null");
            msAdj = 0L;
        } else {
            msAdj = LmsAdj;
        }
        if (msAdj < 0L) {
            min1 = -60000L;
        }
        long ms_sum = ms + min1;
        if (ms_sum < 0L) {
            ms_sum -= min1;
        }
        menu.setEstCompleteAdjustProgress(ms_sum >= menu.logger.dayToMs(1) ? ms_sum - min1 : ms_sum);
        return true;
    }

    /**
     * Builds the dialog, binds every view field, sets captions for the simple or full label style
     * and attaches the button handlers. It then posts the actual rendering, so renderTasks runs
     * after show() has returned and the content views exist. It must run before any render method,
     * because they use the fields bound here.
     */
    public final void showDialog() {
        String LOGTAG = Dialog_TaskDetailMenu + ".showDialog: ";
        context = AppContextHolder.appContext;
        resources = context.getResources();
        // Formatting now as a date and parsing it back as UTC drops the time of day. For example,
        // any moment on a given date becomes 00:00:00.000 UTC of that date.
        todayMs = todayStartMs = logger.parseDateUtc(logger.formatMillisWith(logger.nowUtcMillis(), "yyyy-MM-dd", ""), "yyyy-MM-dd", "UTC").getTime();
        if (singleTaskMode && groupPage.groupController.tasksSection.expanded) {
            editLabel = resources.getString(R.string.btn_edit);
            copyLabel = resources.getString(R.string.btn_copy);
        }
        closeLabel = resources.getString(R.string.btn_close);
        selectDialog = new StyledAlertDialog(dialogContext, R.layout.dialog_select_task_template);
        View contentView = selectDialog.contentView;
        selectDialog.builder.setTitle(null);
        selectDialog.builder.setView(contentView);
        // The builder gets null listeners. Handlers are attached to the button fields after show()
        // below, and each one that should close the dialog dismisses it itself.
        selectDialog.builder.setPositiveButton(editLabel, null);
        selectDialog.builder.setNegativeButton(copyLabel, null);
        selectDialog.builder.setNeutralButton(closeLabel, null);
        selectDialog.dialog = selectDialog.builder.create();
        selectDialog.show();
        rootView = selectLayout = (LinearLayout) contentView.findViewById(R.id.llSelectTaskTemplate);
        spinnerLayout = (RelativeLayout) contentView.findViewById(R.id.rlSpinner);
        // The spinner covers the member list while it is built. The runnable posted 100 ms later
        // hides it in both modes.
        spinnerLayout.setVisibility(memberMode ? View.VISIBLE : View.GONE);
        ColourApplier.apply(themeColour, selectDialog);
        // setBackground exists from API 16. Older versions need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            selectDialog.negativeButton.setBackground(app.iconSet.panelNeutral);
        } else {
            selectDialog.negativeButton.setBackgroundDrawable(app.iconSet.panelNeutral);
        }
        selectDialog.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                editClick(false, false);
            }
        });
        selectDialog.negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String LOGTAG = String.format("%s.CopyClick: ", Dialog_TaskDetailMenu);
                try {
                    app.logAction(LOGTAG, "action CopyClick", ActionLog.aaComponentUserClick);
                    applyFieldChanges();
                    GroupPage mgr = groupPage;
                    // With no template, a null copy goes to EditTaskDialog. The call otherwise
                    // differs from editClick only in passing the copy and true as its third
                    // argument.
                    TaskRecord rcCopy = null;
                    if (taskTemplate != null) {
                        rcCopy = taskTemplate.clone();
                        // Only the clone is changed here, so taskTemplate keeps its own flags and
                        // ids.
                        rcCopy.flags = rcCopy.flags | 2L;
                        rcCopy.templateId = null;
                        // The original's id and row go too, so the save makes a new template (201).
                        rcCopy.taskId = rcCopy.rowId = null;
                    }
                    new EditTaskDialog(mgr, rcCopy, true, false, false);
                    // The editor is opened before this dialog is dismissed. If the constructor
                    // throws, the catch logs it and this dialog stays open.
                    selectDialog.dismiss();
                    selectDialog = null;
                    logger.log(LOGTAG + "calling Runtime.getRuntime().gc()");
                    Runtime.getRuntime().gc();
                } catch (Exception e) {
                    app.logException(LOGTAG, e, null);
                }
            }
        });
        selectDialog.neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                closeClick();
            }
        });
        // The close button shows only the round icon: its text is cleared and the icon has no
        // padding beside it.
        selectDialog.neutralButton.setCompoundDrawablePadding(0);
        app.setLeftDrawable(selectDialog.neutralButton, app.iconSet.leftRound32);
        selectDialog.neutralButton.setText("");
        errorText = (TextView) contentView.findViewById(R.id.txtError);
        errorText.setVisibility(View.GONE);
        rootView.invalidate();
        // The 24-cell grid and the preset grids below are cleared or hidden. The rendering posted
        // at the end of this method fills only the single-task and member-section layouts.
        GridLayout grid24 = (GridLayout) contentView.findViewById(R.id.gridSelectTaskTemplate24);
        grid24.removeAllViews();
        grid24.setVisibility(View.GONE);
        presetLabelText = (TextView) contentView.findViewById(R.id.txtTaskPresetLabel);
        presetLabelText.setVisibility(View.GONE);
        templateGrid = (GridLayout) contentView.findViewById(R.id.gridSelectTaskTemplate);
        templateGrid.setVisibility(View.GONE);
        patientTemplateGrid = (GridLayout) contentView.findViewById(R.id.gridSelectTaskTemplatePatient);
        patientTemplateGrid.setVisibility(View.GONE);
        patientPresetsLayout = (LinearLayout) contentView.findViewById(R.id.llTaskPresetsPatient);
        patientPresetsLayout.setVisibility(View.GONE);
        singleTaskLayout = (LinearLayout) contentView.findViewById(R.id.llSingleTaskTemplate);
        memberTasksLayout = (LinearLayout) contentView.findViewById(R.id.llMemberTaskTemplates);
        singleTaskLayout.setVisibility(View.GONE);
        memberTasksLayout.setVisibility(View.GONE);
        myTasksText = (TextView) contentView.findViewById(R.id.txtMyTasks);
        myTasksText.setVisibility(View.GONE);
        dueText = (TextView) contentView.findViewById(R.id.txtMyTasksDue);
        dueText.setVisibility(View.VISIBLE);
        scheduledText = (TextView) contentView.findViewById(R.id.txtMyTasksScheduled);
        scheduledText.setVisibility(View.VISIBLE);
        endedText = (TextView) contentView.findViewById(R.id.txtMyTasksEnded);
        endedText.setVisibility(View.VISIBLE);
        notScheduledText = (TextView) contentView.findViewById(R.id.txtMyTasksNotScheduled);
        notScheduledText.setVisibility(View.VISIBLE);
        // Simple labels use the shorter words for the four section headers. In both styles the "my
        // tasks" heading stays hidden.
        if (app.simpleLabels) {
            myTasksText.setVisibility(View.GONE);
            dueText.setText(resources.getString(R.string.tasks_now));
            scheduledText.setText(resources.getString(R.string.tasks_later));
            endedText.setText(resources.getString(R.string.tasks_done));
            notScheduledText.setText(resources.getString(R.string.tasks_not_today));
        } else {
            myTasksText.setVisibility(View.GONE);
            dueText.setText(resources.getString(R.string.tasks_my_tasks_due));
            scheduledText.setText(resources.getString(R.string.tasks_my_tasks_scheduled));
            endedText.setText(resources.getString(R.string.tasks_my_tasks_ended));
            notScheduledText.setText(resources.getString(R.string.tasks_my_tasks_not_scheduled));
        }
        // The section layouts are emptied here and not in renderTasks, so a fresh dialog starts
        // with no items in any section.
        dueLayout = (LinearLayout) contentView.findViewById(R.id.llMyTasksDue);
        dueLayout.removeAllViewsInLayout();
        dueLayout.setVisibility(View.VISIBLE);
        dueLayout.invalidate();
        endedLayout = (LinearLayout) contentView.findViewById(R.id.llMyTasksEnded);
        endedLayout.removeAllViewsInLayout();
        endedLayout.setVisibility(View.VISIBLE);
        endedLayout.invalidate();
        scheduledLayout = (LinearLayout) contentView.findViewById(R.id.llMyTasksScheduled);
        scheduledLayout.removeAllViewsInLayout();
        scheduledLayout.setVisibility(View.VISIBLE);
        scheduledLayout.invalidate();
        notScheduledLayout = (LinearLayout) contentView.findViewById(R.id.llMyTasksNotScheduled);
        notScheduledLayout.removeAllViewsInLayout();
        notScheduledLayout.setVisibility(View.VISIBLE);
        notScheduledLayout.invalidate();
        unscheduledTable = (TableLayout) contentView.findViewById(R.id.tlTaskUnscheduled);
        unscheduledTable.setVisibility(View.GONE);
        unscheduledToggle = (ToggleButton) contentView.findViewById(R.id.tbTaskUnscheduled);
        // The same caption is used for on, off and the current text, so pressing the toggle never
        // changes what it says.
        String unscheduledText = (app.simpleLabels ? resources.getString(R.string.tasks_not_today) :
                resources.getString(R.string.task_unscheduled));
        unscheduledToggle.setTextOn(unscheduledText);
        unscheduledToggle.setTextOff(unscheduledText);
        unscheduledToggle.setText(unscheduledText);
        doOnceToggle = (ToggleButton) contentView.findViewById(R.id.tbTaskDoOnce);
        String doOnceText = (app.simpleLabels ? resources.getString(R.string.story_today) :
                resources.getString(R.string.task_once));
        doOnceToggle.setTextOn(doOnceText);
        doOnceToggle.setTextOff(doOnceText);
        doOnceToggle.setText(doOnceText);
        doOnceToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ((ToggleButton) arg0).setChecked(false);
                editClick(true, false);
            }
        });
        dailyToggle = (ToggleButton) contentView.findViewById(R.id.tbTaskDaily);
        dailyToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ((ToggleButton) arg0).setChecked(false);
                editClick(false, true);
            }
        });
        DisplayMetrics displayMetrics = app.displayMetrics;
        int widthPixels = displayMetrics.widthPixels;
        widthDp = (int) (widthPixels / displayMetrics.scaledDensity);
        logger.log(String.format("%s  widthPixels = %d, scaledDensity = %f, widthDP = %d",
                LOGTAG, widthPixels, app.displayMetrics.scaledDensity, widthDp));
        memberItemLayout = (LinearLayout) contentView.findViewById(R.id.llListItemMember);
        // The member header appears only in member mode with a member row. renderTasks sets its
        // visibility again each time it runs.
        memberItemLayout.setVisibility(memberMode && member != null ? View.VISIBLE : View.GONE);
        memberButtonLayout = (RelativeLayout) contentView.findViewById(R.id.rlListItemMemberBtn);
        memberButton = (ToggleButton) contentView.findViewById(R.id.tbListItemMemberBtn);
        memberImage = (ImageView) contentView.findViewById(R.id.imgMember);
        devicePrivateText = (TextView) contentView.findViewById(R.id.txtDevicePrivate);
        memberLabelText = (TextView) contentView.findViewById(R.id.txtMemberLabel);
        ownerOrMeText = (TextView) contentView.findViewById(R.id.txtDeviceIsOwnerOrMe);
        distanceText = (TextView) contentView.findViewById(R.id.txtDeviceDistanceFromMe);
        locationPrivateText = (TextView) contentView.findViewById(R.id.txtLocationPrivate);
        // rootView.post queues the rendering behind show(), so the views are attached when
        // renderTasks and the button enabling run. The unscheduled table check reads taskTemplate
        // after renderTasks, which in member mode holds the last template.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                renderTasks();
                renderSelectTaskTemplateFields();
                if (taskTemplate != null) {
                    long flags = taskTemplate.flags;
                    if (Lev_ThisApplication.anyBitSetLong(flags, 32L)
                            && !Lev_ThisApplication.anyBitSetLong(flags, 28L)) {
                        unscheduledTable.setVisibility(View.VISIBLE);
                    } else {
                        unscheduledTable.setVisibility(View.GONE);
                    }
                }
            }
        });
        // After 100 ms the spinner is hidden, whether or not the posted rendering has finished.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                spinnerLayout.setVisibility(View.GONE);
                rootView.invalidate();
            }
        }, 100L);
    }

    /**
     * Refreshes the edit and copy buttons before an edit, copy or photo action. A failure is
     * logged, so the calling action still goes ahead.
     */
    public final void applyFieldChanges() {
        String LOGTAG = String.format("%s.ApplyFieldChanges: ", Dialog_TaskDetailMenu);
        try {
            renderSelectTaskTemplateFields();
        } catch (Exception e) {
            app.logException(LOGTAG, e, null);
        }
    }

    /**
     * Dismisses the dialog now. Closing storyEventMenuDialog and collapsing the status and devices sections
     * are posted to run afterwards on the UI thread.
     */
    public void closeClick() {
        final String LOGTAG = String.format("%s.CloseClick: ", Dialog_TaskDetailMenu);
        try {
            app.logAction(LOGTAG, "action CloseClick", ActionLog.aaComponentUserClick);
            logger.log(LOGTAG);
            // Posting before dismiss() matters: rootView is still attached when post is called, so
            // the runnable is queued on the UI thread's handler and runs after the dialog is gone.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    // In its own try, so a failure closing storyEventMenuDialog still lets the sections
                    // collapse.
                    try {
                        if (app.storyEventMenuDialog != null) {
                            app.storyEventMenuDialog.dialog.dismiss();
                        }
                    } catch (Exception e1) {
                        app.logException(LOGTAG, e1, null);
                    }
                    // The story section collapses only if it is open. The tasks section is relaid
                    // out, so changes recorded in this dialog show in the group page grid.
                    if (groupPage.groupController.storySection.expanded) {
                        groupPage.groupController.storySection.tryCollapse();
                        groupPage.groupController.storySection.updateSectionVisibility();
                    }
                    if (groupPage.groupController.tasksSection.expanded) {
                        groupPage.groupController.tasksSection.grid.refreshLayout();
                        groupPage.groupController.tasksSection.updateSectionVisibility();
                    }
                }
            });
            selectDialog.dismiss();
            // Clearing the reference marks this instance as having no live dialog, which the
            // constructor of the next instance checks.
            selectDialog = null;
            logger.log(LOGTAG + "calling Runtime.getRuntime().gc()");
            Runtime.getRuntime().gc();
        } catch (Exception e) {
            app.logException(LOGTAG, e, null);
        }
    }

    /**
     * once and eachDay pass straight to EditTaskDialog. The positive button sends (false, false),
     * the do-once toggle (true, false) and the daily toggle (false, true). Like Copy, it opens the
     * editor first and then dismisses this dialog.
     */
    public void editClick(boolean once, boolean eachDay) {
        String LOGTAG = String.format("%s.EditClick: ", Dialog_TaskDetailMenu);
        try {
            app.logAction(LOGTAG, "action EditClick", ActionLog.aaComponentUserClick);
            applyFieldChanges();
            new EditTaskDialog(groupPage, taskTemplate, false, once, eachDay);
            selectDialog.dismiss();
            selectDialog = null;
            logger.log(LOGTAG + "calling Runtime.getRuntime().gc()");
            Runtime.getRuntime().gc();
        } catch (Exception e) {
            app.logException(LOGTAG, e, null);
        }
    }

    /**
     * Builds one task item from the template and its actions in the window. It queries on the
     * calling thread, then posts the view work, so in member mode the items are drawn in the order
     * renderTasks calls this. With clear true, the single-task layout is emptied and the item
     * added there. With clear false, it goes into the member section picked by role.
     */
    public void getSingleTaskDetailsFromLocal(final TaskRecord rcTask, final boolean clear) {
        final String LOGTAG = String.format("%s.GetSingleTaskDetails_FromLocal: ", Dialog_TaskDetailMenu);
        try {
            logger.log(LOGTAG + "Start");
            if (rootView == null) {
                logger.log(LOGTAG + "vroot == null");
                return;
            }
            logger.parseDateUtc(logger.formatMillisWith(logger.nowUtcMillis(), "yyyy-MM-dd", ""), "yyyy-MM-dd", "UTC").getTime();
            StringBuilder whereClause = new StringBuilder("");
            // For example, group 7 and template 12 give "RegGroupID = 7 AND FromTemplateID = 12"
            // followed by the window fragment.
            whereClause.append(String.format("RegGroupID = %d", group.groupId.intValue()));
            whereClause.append(String.format(" AND FromTemplateID = %d", rcTask.templateId.intValue()));
            if (actionAndClause == null) {
                actionAndClause = String.format(" AND CreateTimestamp_ms > %d", rcTask.nextscheduled_ms.longValue());
            }
            whereClause.append(actionAndClause);
            logger.log(String.format("%s LTA.LD.Tasks.Select(\"%s\", \"CreateTimestamp_ms ASC\", null)", LOGTAG, whereClause.toString()));
            // Oldest first, so in the loop later actions overwrite lastEvent_ms and taskAction,
            // and the newest qualifying action wins.
            final Cursor cursor = app.localDatabase.taskTable.query(whereClause.toString(), "CreateTimestamp_ms ASC", null);
            final LocalDatabase.TaskTable ldTasks = app.localDatabase.taskTable;
            if (ldTasks == null) {
                logger.log(LOGTAG + "LTA.LD.Tasks == null");
                return;
            }
            cursor.moveToFirst();
            int ncols = cursor.getColumnCount();
            final int rows = cursor.getCount();
            logger.log(String.format("%s Tasks: ncols=%d, nrows=%d", LOGTAG, ncols, rows));
            // The cursor stays open until the posted runnable closes it in its finally block. The
            // caller must not close or reuse it.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    int myRole = rcTask.roleFor(app.eventQueue.tmmId);
                    boolean allactions = false;
                    // allactions decides between the ended and due sections. It starts true when
                    // the member's role on the template (or mine without a member) is at least 3
                    // and the flags share no bits with the mask 4164941824. Otherwise it is set
                    // true later by the member's own completed or cancelled action.
                    if ((member != null ? rcTask.roleFor(member.RegMemberID.longValue()) : myRole) >= 3
                            && Lev_ThisApplication.noBitsInCommonLong(rcTask.flags, 4164941824L)) {
                        allactions = true;
                    }
                    try {
                        LayoutInflater vi = LayoutInflater.from(context);
                        if (clear) {
                            singleTaskLayout.removeAllViewsInLayout();
                        }
                        // Reset so that, in member mode, an action found for an earlier template
                        // does not carry over into this template's buttons.
                        taskAction = null;
                        LinearLayout llListItem = (LinearLayout) vi.inflate(R.layout.list_item_task, null);
                        Long lastEvent_ms = rcTask.nextscheduled_ms;
                        LinearLayout llTaskActions = (LinearLayout) llListItem.findViewById(R.id.llListTaskActions);
                        llTaskActions.setVisibility(View.VISIBLE);
                        llTaskActions.removeAllViewsInLayout();
                        // Reads at most rows actions. A null row stops the loop at once, and the
                        // template write after the loop is then skipped as well.
                        if (cursor.moveToFirst()) {
                            boolean updateTemplate = false;
                            int r = 0;
                            while (true) {
                                if (r < rows) {
                                    TaskAction rcAction = ldTasks.rowFromCursor(cursor);
                                    if (rcAction == null) {
                                        logger.log(String.format("%s r=%d, rcAction == null", LOGTAG, r));
                                        break;
                                    }
                                    // Ends as the event slot of the last action that has one, or
                                    // the template's nextscheduled_ms when none does. The label
                                    // and the debug text show it.
                                    if (rcAction.eventslot_ms != null) {
                                        lastEvent_ms = rcAction.eventslot_ms;
                                    }
                                    // update template with the latest completion / cancellation of my action
                                    if (rcTask.roleFor(app.eventQueue.tmmId) >= 3
                                            && rcAction.actormember_id.intValue() == app.eventQueue.tmmId
                                            && rcAction.created_ms > rcTask.nextscheduled_ms) {
                                        taskAction = rcAction;
                                        // Completion only moves forward. For example, with a
                                        // stored completion at 10:00, an action completed at 10:30
                                        // sets complete and ended to 10:30, while one completed at
                                        // 09:00 changes nothing.
                                        if (rcAction.completedMs != null) {
                                            if (rcTask.completetimestamp_ms == null) {
                                                rcTask.completetimestamp_ms = rcAction.completedMs;
                                                rcTask.endedtimestamp_ms = rcAction.completedMs;
                                                updateTemplate = true;
                                            } else if (rcTask.completetimestamp_ms < rcAction.completedMs) {
                                                rcTask.endedtimestamp_ms = rcTask.completetimestamp_ms = rcAction.completedMs;
                                                updateTemplate = true;
                                            }
                                        }
                                        if (rcAction.cancelledMs != null) {
                                            if (rcTask.canceltimestamp_ms == null) {
                                                rcTask.canceltimestamp_ms = rcAction.cancelledMs;
                                                rcTask.endedtimestamp_ms = rcAction.cancelledMs;
                                                updateTemplate = true;
                                            } else if (rcTask.canceltimestamp_ms < rcAction.cancelledMs) {
                                                rcTask.endedtimestamp_ms = rcTask.canceltimestamp_ms = rcAction.cancelledMs;
                                                updateTemplate = true;
                                            }
                                        }
                                    }
                                    // Each action in the window gets its own row of recorded
                                    // steps, appended in creation order inside the item.
                                    renderTaskActions(llTaskActions, rcAction);
                                    // When the shown member finished or cancelled after the event
                                    // slot, the item counts as ended for that member.
                                    if (member != null
                                            && rcAction.actormember_id.intValue() == member.RegMemberID.longValue()
                                            && rcAction.eventslot_ms != null) {
                                        if (rcAction.cancelledMs != null && rcAction.cancelledMs > rcAction.eventslot_ms) {
                                            allactions = true;
                                        }
                                        if (rcAction.completedMs != null && rcAction.completedMs > rcAction.eventslot_ms) {
                                            allactions = true;
                                        }
                                    }
                                    if (cursor.moveToNext()) {
                                        r++;
                                        continue;
                                    }
                                }
                                // The template is written once, after all rows have been read, and
                                // only if some action moved its times.
                                if (updateTemplate) {
                                    app.localDatabase.taskTemplateTable.update(rcTask);
                                }
                                break;
                            }
                        }
                        if (clear) {
                            singleTaskLayout.addView(llListItem);
                        } else {
                            // add to the status section for the member
                            int role = rcTask.roleFor(member.RegMemberID);
                            if (role > 0) {
                                LinearLayout target = (role == 1 ? notScheduledLayout
                                        : role == 2 ? scheduledLayout : allactions ? endedLayout : dueLayout);
                                target.addView(llListItem);
                            }
                        }
                        ((LinearLayout) llListItem.findViewById(R.id.llListItemTaskTemplate)).setVisibility(View.VISIBLE);
                        // Diagnostic text with the event, next, status, ended, complete and cancel
                        // times. It starts hidden and is dimmed, and a long press on the emoji
                        // tile toggles it.
                        final TextView tvTaskActions = (TextView) llListItem.findViewById(R.id.txtTaskExtraInfo);
                        tvTaskActions.setVisibility(View.GONE);
                        tvTaskActions.setText(""
                                + "Event = "
                                + (lastEvent_ms == null ? "null" :
                                logger.formatUtc(lastEvent_ms.longValue(), "yyyy-MM-dd HH:mm"))
                                + "\n"
                                + "Next = "
                                + (rcTask.nextscheduled_ms == null ? "null" :
                                logger.formatUtc(rcTask.nextscheduled_ms.longValue(), "yyyy-MM-dd HH:mm"))
                                + "\n"
                                + "MyTaskStatus = " + rcTask.status() + "\n"
                                + "Ended = "
                                + (rcTask.endedtimestamp_ms == null ? "null" :
                                logger.formatUtc(rcTask.endedtimestamp_ms.longValue(), "yyyy-MM-dd HH:mm:ss"))
                                + "\n"
                                + "Complete = "
                                + (rcTask.completetimestamp_ms == null ? "null" :
                                logger.formatUtc(rcTask.completetimestamp_ms.longValue(), "yyyy-MM-dd HH:mm:ss"))
                                + "\n"
                                + "Cancel = "
                                + (rcTask.canceltimestamp_ms != null ?
                                logger.formatUtc(rcTask.canceltimestamp_ms.longValue(), "yyyy-MM-dd HH:mm:ss") : "null"));
                        tvTaskActions.setAlpha(.6f);
                        LinearLayout llTemplateBtn = (LinearLayout) llListItem.findViewById(R.id.llListItemTaskTemplateBtn);
                        llTemplateBtn.setVisibility(View.VISIBLE);
                        app.iconSet.setViewBackground(llTemplateBtn,
                                ResourcesCompat.getDrawable(resources, R.drawable.paneleventacked, null));
                        // A template that is off today is drawn dimmed, and its label says so
                        // instead of showing a time.
                        boolean offtoday = rcTask.isOff();
                        llTemplateBtn.setClickable(false);
                        llTemplateBtn.setTag(rcTask);
                        llTemplateBtn.setAlpha(!offtoday ? 1f : .6f);
                        LinearLayout llTaskActor = (LinearLayout) llListItem.findViewById(R.id.llTaskActorMember);
                        ImageView imgTaskActor = (ImageView) llListItem.findViewById(R.id.imgTaskActorMember);
                        TextView txtTaskActor = (TextView) llListItem.findViewById(R.id.txtTaskActorMemberLabel);
                        llTaskActor.setVisibility(View.VISIBLE);
                        LinearLayout llTaskObject = (LinearLayout) llListItem.findViewById(R.id.llTaskObjectMember);
                        ImageView imgTaskObject = (ImageView) llListItem.findViewById(R.id.imgTaskObjectMember);
                        TextView txtTaskObject = (TextView) llListItem.findViewById(R.id.txtTaskObjectMemberLabel);
                        llTaskObject.setVisibility(View.GONE);
                        imgTaskActor.setImageDrawable(app.iconSet.groupIconFromMember(rcTask));
                        imgTaskActor.setVisibility(View.VISIBLE);
                        // 6 dp of padding around the generic icon when the actor has no photo, 1
                        // dp around a photo.
                        int padding = (int) ((rcTask.actorphoto == null ? 6 : 1) * app.displayMetrics.density);
                        imgTaskActor.setPadding(padding, padding, padding, padding);
                        ImageView imgEmojiTile = (ImageView) llListItem.findViewById(R.id.imgEmojiTile);
                        ImageView imgEmoji = (ImageView) llListItem.findViewById(R.id.imgEmoji);
                        imgEmojiTile.setImageDrawable(app.iconSet.emojiTileIcon(rcTask.emojikey));
                        imgEmoji.setImageDrawable(app.iconSet.emojiBlankDrawable(rcTask.emojikey));
                        imgEmojiTile.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                tvTaskActions.setVisibility(tvTaskActions.getVisibility() == View.GONE ?
                                        View.VISIBLE : View.GONE);
                                return true;
                            }
                        });
                        TextView txtLabel = (TextView) llListItem.findViewById(R.id.txtTaskTextTopLeft);
                        // The label is the title, a newline, then the last event time and a
                        // schedule word. For example, a daily task last run on a Monday at 09:30
                        // reads "title\nMon 09:30\n" followed by the daily string.
                        StringBuilder labelBuilder = new StringBuilder(rcTask.title);
                        labelBuilder.append("\n");
                        String timestr = (lastEvent_ms != null && lastEvent_ms > 0L ?
                                logger.formatMillis(lastEvent_ms, "EEE HH:mm") : "");
                        if (offtoday) {
                            labelBuilder.append("\n");
                            labelBuilder.append(resources.getString(R.string.task_off));
                        } else if (Lev_ThisApplication.anyBitSetLong(rcTask.flags, 32L)) {
                            Lev_ThisApplication.anyBitSetLong(rcTask.flags, 28L);
                            labelBuilder.append(timestr);
                            labelBuilder.append("\n");
                        } else if (Lev_ThisApplication.anyBitSetLong(rcTask.flags, 64L)) {
                            labelBuilder.append(timestr);
                            labelBuilder.append("\n");
                            labelBuilder.append(resources.getString(R.string.task_once));
                        } else {
                            labelBuilder.append(timestr);
                            labelBuilder.append("\n");
                            labelBuilder.append(resources.getString(R.string.task_daily));
                        }
                        txtLabel.setText(labelBuilder.toString());
                        logger.log(String.format("%s TaskTemplateID = %d", LOGTAG, rcTask.templateId));
                        StringBuilder nameBuilder = new StringBuilder("");
                        // A null actor only logs the fallback name. The text shown comes from
                        // actorlabel alone, so a missing label leaves the actor caption empty.
                        if (rcTask.actormember_id == null) {
                            logger.log(String.format("%s Actor_TMM_ID IS NULL. Using %s", LOGTAG,
                                    resources.getString(R.string.task_actor_any_member)));
                        } else {
                            logger.log(String.format("%s Actor_TMM_ID = %d", LOGTAG, rcTask.actormember_id));
                        }
                        if (rcTask.actorlabel == null) {
                            logger.log(String.format("%s ActorMemberLabel IS NULL. Using %s", LOGTAG,
                                    resources.getString(R.string.task_actor_any_member)));
                        } else {
                            logger.log(String.format("%s ActorMemberLabel = %s", LOGTAG, rcTask.actorlabel));
                            nameBuilder.append("\n");
                            nameBuilder.append(rcTask.actorlabel);
                        }
                        txtTaskActor.setText(nameBuilder.toString());
                        // The object member is shown only when its label differs from the actor's,
                        // so a task a member does for themselves shows one person.
                        if (rcTask.objectlabel != null && !rcTask.objectlabel.equals(rcTask.actorlabel)) {
                            logger.log(String.format("%s ObjectMemberLabel = %s", LOGTAG, rcTask.objectlabel));
                            txtTaskObject.setText(String.format("%s\n%s",
                                    resources.getString(R.string.tasks_actee),
                                    rcTask.objectlabel));
                            llTaskObject.setVisibility(View.VISIBLE);
                            imgTaskObject.setImageDrawable(app.iconSet.groupIconFromGroup(rcTask));
                            int objectPadding = (int) ((rcTask.objectphoto == null ? 6 : 1) * app.displayMetrics.density);
                            imgTaskObject.setPadding(objectPadding, objectPadding, objectPadding, objectPadding);
                        } else {
                            txtTaskObject.setText("");
                            llTaskObject.setVisibility(View.GONE);
                        }
                        LinearLayout llTaskInfo = (LinearLayout) llListItem.findViewById(R.id.llListTaskInfo);
                        ImageView imgTaskInfoPhoto = (ImageView) llListItem.findViewById(R.id.imgListTaskInfoPhoto);
                        ImageView imgTaskInfoPaint = (ImageView) llListItem.findViewById(R.id.imgListTaskInfoPaint);
                        TextView tvTaskInfoText = (TextView) llListItem.findViewById(R.id.tvListTaskInfoText);
                        llTaskInfo.setVisibility(View.GONE);
                        imgTaskInfoPhoto.setVisibility(View.GONE);
                        imgTaskInfoPaint.setVisibility(View.GONE);
                        tvTaskInfoText.setVisibility(View.GONE);
                        // A stored photo or drawing string shorter than 101 characters counts as
                        // no image. Longer ones are decoded into a 186 x 186 thumbnail.
                        if (rcTask.photoString != null && rcTask.photoString.length() > 100) {
                            llTaskInfo.setVisibility(View.VISIBLE);
                            imgTaskInfoPhoto.setVisibility(View.VISIBLE);
                            imgTaskInfoPhoto.setImageBitmap(app.iconSet.bitmapFromString(rcTask.photoString, 186, 186, null));
                        }
                        if (rcTask.paintString != null && rcTask.paintString.length() > 100) {
                            llTaskInfo.setVisibility(View.VISIBLE);
                            imgTaskInfoPaint.setVisibility(View.VISIBLE);
                            imgTaskInfoPaint.setImageBitmap(app.iconSet.bitmapFromString(rcTask.paintString, 186, 186, null));
                        }
                        if (rcTask.text != null && rcTask.text.length() > 0) {
                            llTaskInfo.setVisibility(View.VISIBLE);
                            tvTaskInfoText.setVisibility(View.VISIBLE);
                            tvTaskInfoText.setText(rcTask.labelFor(rcTask.text));
                        }
                        if (widthDp > 350) {
                            llTaskInfo.setOrientation(LinearLayout.HORIZONTAL);
                        } else {
                            llTaskInfo.setOrientation(LinearLayout.VERTICAL);
                        }
                        LinearLayout llButtons = (LinearLayout) llListItem.findViewById(R.id.llListTaskButtons);
                        llButtons.setVisibility(View.VISIBLE);
                        llButtons.removeAllViewsInLayout();
                        // With no qualifying action of mine in the window, the buttons record into
                        // the action that findAction returns for the template, which may be null.
                        if (taskAction == null) {
                            taskAction = app.localDatabase.taskTable.findAction(rcTask);
                        }
                        logger.log(LOGTAG + "call renderTaskButtons");
                        renderTaskButtons(llButtons, rcTask, taskAction);
                    } catch (Exception e) {
                        app.reportException(LOGTAG, e);
                    } finally {
                        cursor.close();
                    }
                }
            });
        } catch (Exception e) {
            app.logException(LOGTAG, e, null);
        }
    }

    /**
     * The camera wrote its picture to the file named in imageCaptureFileName, so the intent is
     * only logged. The file is handed to the media scanner so the system media store indexes it,
     * then decoded and shown by processImageFile.
     */
    public void processCapturedImageFile(Intent intentdata) {
        final String LOGTAG = String.format("%s.ProcessCapturedImageFile: ", Dialog_TaskDetailMenu);
        String imgDecodableFilename = imageCaptureFileName;
        try {
            if (intentdata == null) {
                logger.log(String.format("%s intentdata == null", LOGTAG));
            }
            MediaScannerConnection.scanFile(context, new String[]{
                            imgDecodableFilename}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            logger.log(String.format("%s MediaScannerConnection.scanFile onScanCompleted for %s %s", LOGTAG, path, uri));
                        }
                    });
            processImageFile(imgDecodableFilename);
        } catch (Exception e) {
            app.logException(LOGTAG, e, null);
        }
    }

    /**
     * Turns the picked image's content URI into a file path through the media store's DATA column.
     * With no row or no such column the path stays null, and processImageFile then shows the blank
     * bitmap.
     */
    public void processGalleryImageFile(Intent intentdata) {
        String LOGTAG = String.format("%s.ProcessGalleryImageFile: ", Dialog_TaskDetailMenu);
        try {
            if (intentdata == null) {
                logger.log(String.format("%s intentdata == null", LOGTAG));
            }
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = app.getContentResolver().query(intentdata.getData(), filePathColumn, null, null, null);
            String imgDecodableFilename = null;
            if (cursor != null) {
                try {
                    if (cursor.getCount() >= 1) {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        if (columnIndex >= 0) {
                            imgDecodableFilename = cursor.getString(columnIndex);
                        }
                    }
                } catch (Exception e) {
                    app.logException(LOGTAG, e, null);
                } finally {
                    cursor.close();
                }
            }
            processImageFile(imgDecodableFilename);
        } catch (Exception e) {
            app.logException(LOGTAG, e, null);
        }
    }

    /**
     * Decodes the chosen file, encodes it as a base64 JPEG and shows it in photoImage. The string
     * also goes into photoAction and photoImage's tag, where the record-photo button reads it. The
     * photo target fields must already have been set by the take-photo or gallery handler.
     */
    public void processImageFile(String imageFilename) {
        String LOGTAG = String.format("%s.ProcessImageFile: ", Dialog_TaskDetailMenu);
        try {
            photoBitmap = null;
            Bitmap selected_imageBitmap;
            String imageString64;
            if (imageFilename == null) {
                logger.log(String.format("%s image filename == null", LOGTAG));
                selected_imageBitmap = app.iconSet.blankBitmap;
                photoBitmap = selected_imageBitmap;
                imageString64 = null;
            } else {
                try {
                    logger.log(String.format("%s getting image from %s", LOGTAG, imageFilename));
                    // Connected devices keep a larger image, decoded down to about 1352 px a side.
                    // Offline it is decoded down to about 372 px, giving a smaller string.
                    if (app.isConnected) {
                        photoBitmap = app.iconSet.decodeSampledBitmapFromFile(imageFilename, 1352, 1352, true);
                    } else {
                        photoBitmap = app.iconSet.decodeSampledBitmapFromFile(imageFilename, 372, 372, true);
                    }
                    Bitmap bm = photoBitmap;
                    if (bm != null) {
                        logger.log(String.format("%s selected_imgActionPhotoDBBitmap bm.getWidth()=%d, bm.getHeight()=%d, bm.getDensity()=%d",
                                LOGTAG, bm.getWidth(), bm.getHeight(), bm.getDensity()));
                        imageString64 = app.iconSet.bitmapToBase64Jpg(bm);
                        selected_imageBitmap = photoBitmap;
                    } else {
                        selected_imageBitmap = null;
                        imageString64 = null;
                    }
                } catch (Exception e) {
                    app.logException(LOGTAG, e, null);
                    selected_imageBitmap = app.iconSet.blankBitmap;
                    photoBitmap = selected_imageBitmap;
                    imageString64 = null;
                }
            }
            if (selected_imageBitmap == null) {
                selected_imageBitmap = app.iconSet.blankBitmap;
            }
            // The "DELETE" string counts as no image for the button choice here.
            if (imageString64 != null && !imageString64.equals("DELETE")) {
                takePhotoButton.setVisibility(View.GONE);
                fromGalleryButton.setVisibility(View.GONE);
                actionPhotoButton.setVisibility(View.VISIBLE);
                photoBigLayout.setVisibility(View.VISIBLE);
                photoImage.setVisibility(View.VISIBLE);
                paintImage.setVisibility(View.VISIBLE);
            } else {
                takePhotoButton.setVisibility(View.VISIBLE);
                fromGalleryButton.setVisibility(View.VISIBLE);
                actionPhotoButton.setVisibility(View.GONE);
                photoBigLayout.setVisibility(View.GONE);
                photoImage.setVisibility(View.GONE);
                paintImage.setVisibility(View.GONE);
            }
            photoAction.photoString = imageString64;
            photoImage.setTag(imageString64);
            // On reaching this point, the preview and the record button end up shown, with the
            // decoded picture or blankBitmap in the photo view.
            takePhotoButton.setVisibility(View.GONE);
            fromGalleryButton.setVisibility(View.GONE);
            actionPhotoButton.setVisibility(View.VISIBLE);
            photoBigLayout.setVisibility(View.VISIBLE);
            photoImage.setVisibility(View.VISIBLE);
            paintImage.setVisibility(View.VISIBLE);
            photoImage.setImageBitmap(selected_imageBitmap);
            photoImage.invalidate();
            photoBigLayout.invalidate();
        } catch (Exception e) {
            app.logException(LOGTAG, e, null);
        } finally {
            // Any earlier error message is hidden whether or not the image could be processed.
            errorText.setVisibility(View.GONE);
        }
    }

    /**
     * Rotates by angle degrees with a filtered matrix into a new bitmap, then passes it to
     * setSelectedImage. A null or recycled bitmap goes through unchanged. getItemBad chooses the
     * drawing target when true and the photo target when false.
     */
    public void bitmapRotate(Bitmap bm, int angle, boolean getItemBad) {
        String LOGTAG = String.format("%s.bitmapRotate: ", Dialog_TaskDetailMenu);
        try {
            if (bm != null && !bm.isRecycled()) {
                Matrix matrix = new Matrix();
                matrix.postRotate(angle);
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            }
            setSelectedImage(bm, getItemBad);
        } catch (Exception e) {
            app.logException(LOGTAG, e, null);
        }
    }

    /**
     * Appends one block showing who acted and when each recorded step happened. Every step with a
     * non-null timestamp is shown with its label and an "EEE HH:mm" time, for example "Tue 18:05".
     * All other steps stay hidden, so the block lists only what was done.
     */
    public void renderTaskActions(LinearLayout llListItem, final TaskAction rcAction) {
        final String LOGTAG = String.format("%s.renderTaskActions: ", Dialog_TaskDetailMenu);
        try {
            LinearLayout llTaskActions = (LinearLayout) LayoutInflater.from(context)
                    .inflate(R.layout.task_actions, null);
            llListItem.addView(llTaskActions);
            ((LinearLayout) llTaskActions.findViewById(R.id.llTaskActions)).setVisibility(View.VISIBLE);
            TextView txtActor = (TextView) llTaskActions.findViewById(R.id.txtActionActor);
            txtActor.setVisibility(View.VISIBLE);
            StringBuilder actorBuilder = new StringBuilder("");
            if (rcAction.actormember_id == null) {
                logger.log(String.format("%s Actor_TMM_ID IS NULL. Actions must always have an Actor", LOGTAG));
            } else {
                logger.log(String.format("%s Actor_TMM_ID = %d", LOGTAG, rcAction.actormember_id));
                // A missing actor label triggers loading the action's extras and details from the
                // database. The label is then checked again.
                if (rcAction.actorlabel == null) {
                    logger.log(String.format("%s ActorMemberLabel IS NULL. AttachExtras()", LOGTAG));
                    app.localDatabase.taskTable.attachExtras(rcAction);
                    app.localDatabase.taskTable.loadDetails(rcAction);
                }
                if (rcAction.actorlabel != null) {
                    logger.log(String.format("%s ActorMemberLabel = %s", LOGTAG, rcAction.actorlabel));
                    actorBuilder.append(rcAction.actorlabel);
                } else {
                    logger.log(String.format("%s ActorMemberLabel IS NULL. Actions must always have an Actor label", LOGTAG));
                }
            }
            txtActor.setText(actorBuilder.toString());
            ImageView siActor = (ImageView) llTaskActions.findViewById(R.id.imgActionsMember);
            siActor.setImageDrawable(app.iconSet.groupIcon(
                    rcAction.actorphoto, rcAction.actorlabel, rcAction.actorIconKey, "group32"));
            siActor.setVisibility(View.VISIBLE);
            int padding = (int) ((rcAction.actorphoto == null ? 6 : 1) * app.displayMetrics.density);
            siActor.setPadding(padding, padding, padding, padding);
            LinearLayout llActionStart = (LinearLayout) llTaskActions.findViewById(R.id.llActionStart);
            LinearLayout llActionProgress1 = (LinearLayout) llTaskActions.findViewById(R.id.llActionProgress1);
            LinearLayout llActionProgress2 = (LinearLayout) llTaskActions.findViewById(R.id.llActionProgress2);
            LinearLayout llActionProgress3 = (LinearLayout) llTaskActions.findViewById(R.id.llActionProgress3);
            LinearLayout llActionPhoto = (LinearLayout) llTaskActions.findViewById(R.id.llActionPhoto);
            LinearLayout llActionString = (LinearLayout) llTaskActions.findViewById(R.id.llActionString);
            LinearLayout llActionLong = (LinearLayout) llTaskActions.findViewById(R.id.llActionLong);
            LinearLayout llActionDouble = (LinearLayout) llTaskActions.findViewById(R.id.llActionDouble);
            LinearLayout llActionEstComplete = (LinearLayout) llTaskActions.findViewById(R.id.llActionEstComplete);
            LinearLayout llActionNearPlace = (LinearLayout) llTaskActions.findViewById(R.id.llActionNearPlace);
            LinearLayout llActionComplete = (LinearLayout) llTaskActions.findViewById(R.id.llActionComplete);
            LinearLayout llActionCancel = (LinearLayout) llTaskActions.findViewById(R.id.llActionCancel);

            llActionStart.setVisibility(View.GONE);
            llActionProgress1.setVisibility(View.GONE);
            llActionProgress2.setVisibility(View.GONE);
            llActionProgress3.setVisibility(View.GONE);
            llActionPhoto.setVisibility(View.GONE);
            llActionString.setVisibility(View.GONE);
            llActionLong.setVisibility(View.GONE);
            llActionDouble.setVisibility(View.GONE);
            llActionEstComplete.setVisibility(View.GONE);
            llActionNearPlace.setVisibility(View.GONE);
            llActionComplete.setVisibility(View.GONE);
            llActionCancel.setVisibility(View.GONE);
            TextView txtLabel;
            TextView txtMsg;
            if (rcAction.startMs != null) {
                txtMsg = (TextView) llTaskActions.findViewById(R.id.txtActionStartHHmm);
                txtLabel = (TextView) llTaskActions.findViewById(R.id.txtActionStart);
                txtLabel.setText(rcAction.label(rcAction.startLabel));
                txtMsg.setText(logger.formatMillis(rcAction.startMs.longValue(), "EEE HH:mm"));
                txtMsg.setVisibility(View.VISIBLE);
                txtLabel.setVisibility(View.VISIBLE);
                llActionStart.setVisibility(View.VISIBLE);
            }
            if (rcAction.progress1Ms != null) {
                txtMsg = (TextView) llTaskActions.findViewById(R.id.txtActionProgress1HHmm);
                txtLabel = (TextView) llTaskActions.findViewById(R.id.txtActionProgress1);
                txtLabel.setText(rcAction.label(rcAction.progress1Label));
                txtMsg.setText(logger.formatMillis(rcAction.progress1Ms.longValue(), "EEE HH:mm"));
                txtMsg.setVisibility(View.VISIBLE);
                txtLabel.setVisibility(View.VISIBLE);
                llActionProgress1.setVisibility(View.VISIBLE);
            }
            if (rcAction.progress2Ms != null) {
                txtMsg = (TextView) llTaskActions.findViewById(R.id.txtActionProgress2HHmm);
                txtLabel = (TextView) llTaskActions.findViewById(R.id.txtActionProgress2);
                txtLabel.setText(rcAction.label(rcAction.progress2Label));
                txtMsg.setText(logger.formatMillis(rcAction.progress2Ms.longValue(), "EEE HH:mm"));
                txtMsg.setVisibility(View.VISIBLE);
                txtLabel.setVisibility(View.VISIBLE);
                llActionProgress2.setVisibility(View.VISIBLE);
            }
            if (rcAction.progress3Ms != null) {
                txtMsg = (TextView) llTaskActions.findViewById(R.id.txtActionProgress3HHmm);
                txtLabel = (TextView) llTaskActions.findViewById(R.id.txtActionProgress3);
                txtLabel.setText(rcAction.label(rcAction.progress3Label));
                txtMsg.setText(logger.formatMillis(rcAction.progress3Ms.longValue(), "EEE HH:mm"));
                txtMsg.setVisibility(View.VISIBLE);
                txtLabel.setVisibility(View.VISIBLE);
                llActionProgress3.setVisibility(View.VISIBLE);
            }
            if (rcAction.photoMs != null) {
                txtMsg = (TextView) llTaskActions.findViewById(R.id.txtActionPhotoHHmm);
                txtLabel = (TextView) llTaskActions.findViewById(R.id.txtActionPhotoPrompt);
                LinearLayout llActionPhotoBig = (LinearLayout) llTaskActions.findViewById(R.id.llActionPhotoBig);
                final ImageView imgActionPhotoBig = (ImageView) llTaskActions.findViewById(R.id.imgActionPhotoBig);
                final ImageView imgActionPaintBig = (ImageView) llTaskActions.findViewById(R.id.imgActionPaintBig);
                TextView txtRotate = (TextView) llTaskActions.findViewById(R.id.txtRotate);
                TextView txtViewImage = (TextView) llTaskActions.findViewById(R.id.txtViewImage);
                txtLabel.setText(rcAction.label(rcAction.photoLabel));
                txtMsg.setText(logger.formatMillis(rcAction.photoMs.longValue(), "EEE HH:mm"));
                txtMsg.setVisibility(View.VISIBLE);
                llActionPhoto.setVisibility(View.VISIBLE);
                llActionPhotoBig.setVisibility(View.GONE);
                // As with templates, a photo string of 100 characters or fewer counts as no photo,
                // so the large preview stays hidden.
                if (rcAction.photoString != null && rcAction.photoString.length() > 100) {
                    llActionPhotoBig.setVisibility(View.VISIBLE);
                    imgActionPhotoBig.setTag(rcAction.photoString);
                    imgActionPhotoBig.setImageBitmap(app.iconSet.bitmapFromString(rcAction.photoString, 372, 372, app.iconSet.blankBitmap));
                    imgActionPaintBig.setTag(rcAction.paintString);
                    imgActionPaintBig.setImageBitmap(app.iconSet.bitmapFromString(rcAction.paintString, 372, 372, null));
                } else {
                    llActionPhotoBig.setVisibility(View.GONE);
                }
                txtRotate.setVisibility(View.VISIBLE);
                // Rotating a recorded photo saves the action straight away. The rotated strings
                // are read back from the view tags, which rotateBitmapInView is expected to
                // refresh.
                txtRotate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        app.iconSet.rotateBitmapInView(imgActionPhotoBig, true);
                        app.iconSet.rotateBitmapInView(imgActionPaintBig, true);
                        rcAction.photoString = (String) imgActionPhotoBig.getTag();
                        rcAction.paintString = (String) imgActionPaintBig.getTag();
                        app.localDatabase.taskTable.update(rcAction);
                    }
                });
                txtViewImage.setVisibility(View.VISIBLE);
                txtViewImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Intent callImageEditIntent = new Intent(context, LevActivityFrag_EditImage.class);
                        // The image strings go to the editor through app.iconSet.tempLabel and
                        // tempTag, set before startActivity. The editor therefore shows this
                        // action's current strings.
                        app.iconSet.tempLabel = rcAction.photoString;
                        app.iconSet.tempTag = rcAction.paintString;
                        callImageEditIntent.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                        callImageEditIntent.putExtra("PaintString64", "Use LTA.IH.PaintString64");
                        callImageEditIntent.putExtra("MyThemeColour", themeColour);
                        logger.log(String.format("%s startActivity LevActivityFrag_EditImage ", LOGTAG));
                        app.mainActivity.startActivity(callImageEditIntent);
                    }
                });
            }
            if (rcAction.stringMs != null) {
                txtMsg = (TextView) llTaskActions.findViewById(R.id.txtActionStringHHmm);
                txtLabel = (TextView) llTaskActions.findViewById(R.id.txtActionStringPrompt);
                TextView txtVal = (TextView) llTaskActions.findViewById(R.id.txtActionString);
                txtLabel.setText(rcAction.label(rcAction.stringLabel));
                txtVal.setText(rcAction.stringValue);
                txtMsg.setText(logger.formatMillis(rcAction.stringMs.longValue(), "EEE HH:mm"));
                txtMsg.setVisibility(View.VISIBLE);
                txtVal.setVisibility(View.VISIBLE);
                llActionString.setVisibility(View.VISIBLE);
            }
            if (rcAction.longMs != null) {
                txtMsg = (TextView) llTaskActions.findViewById(R.id.txtActionLongHHmm);
                txtLabel = (TextView) llTaskActions.findViewById(R.id.txtActionLongPrompt);
                TextView txtVal = (TextView) llTaskActions.findViewById(R.id.txtActionLong);
                txtLabel.setText(rcAction.label(rcAction.longLabel));
                txtVal.setText(String.format("%d", rcAction.longValue));
                txtMsg.setText(logger.formatMillis(rcAction.longMs.longValue(), "EEE HH:mm"));
                txtMsg.setVisibility(View.VISIBLE);
                txtVal.setVisibility(View.VISIBLE);
                llActionLong.setVisibility(View.VISIBLE);
            }
            if (rcAction.doubleMs != null) {
                txtMsg = (TextView) llTaskActions.findViewById(R.id.txtActionDoubleHHmm);
                txtLabel = (TextView) llTaskActions.findViewById(R.id.txtActionDoublePrompt);
                TextView txtVal = (TextView) llTaskActions.findViewById(R.id.txtActionDouble);
                txtLabel.setText(rcAction.label(rcAction.doubleLabel));
                txtVal.setText(String.format("%f", rcAction.doubleValue));
                txtMsg.setText(logger.formatMillis(rcAction.doubleMs.longValue(), "EEE HH:mm"));
                txtMsg.setVisibility(View.VISIBLE);
                txtVal.setVisibility(View.VISIBLE);
                llActionDouble.setVisibility(View.VISIBLE);
            }
            // The estimated completion time and label are filled in, but this part of the block
            // stays hidden.
            if (rcAction.estCompleteMs != null) {
                txtMsg = (TextView) llTaskActions.findViewById(R.id.txtActionEstCompleteHHmm);
                ((TextView) llTaskActions.findViewById(R.id.txtActionEstCompletePrompt))
                        .setText(rcAction.label(rcAction.estCompleteLabel));
                txtMsg.setText(logger.formatMillis(rcAction.estCompleteMs.longValue(), "EEE HH:mm"));
                txtMsg.setVisibility(View.VISIBLE);
                llActionEstComplete.setVisibility(View.GONE);
            }
            if (rcAction.completedMs != null) {
                txtMsg = (TextView) llTaskActions.findViewById(R.id.txtActionCompleteHHmm);
                txtLabel = (TextView) llTaskActions.findViewById(R.id.txtActionComplete);
                txtLabel.setText(rcAction.label(rcAction.completeLabel));
                txtMsg.setText(logger.formatMillis(rcAction.completedMs.longValue(), "EEE HH:mm"));
                txtMsg.setVisibility(View.VISIBLE);
                txtLabel.setVisibility(View.VISIBLE);
                llActionComplete.setVisibility(View.VISIBLE);
            }
            if (rcAction.cancelledMs != null) {
                txtMsg = (TextView) llTaskActions.findViewById(R.id.txtActionCancelHHmm);
                txtLabel = (TextView) llTaskActions.findViewById(R.id.txtActionCancel);
                txtLabel.setText(rcAction.label(rcAction.cancelLabel));
                txtMsg.setText(logger.formatMillis(rcAction.cancelledMs.longValue(), "EEE HH:mm"));
                txtMsg.setVisibility(View.VISIBLE);
                txtLabel.setVisibility(View.VISIBLE);
                llActionCancel.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            app.logException(LOGTAG, e, null);
        }
    }

    /**
     * Adds the buttons that record the next steps of rcAction. They are visible only while the
     * window's end is in the future, the task's status is 3 and the shown member, if any, is me. c
     * counts the steps offered. When it stays 0 for a due task of mine, the template is marked
     * ended and the list redrawn.
     */
    public void renderTaskButtons(LinearLayout llListItem_arg, TaskRecord rcTask, final TaskAction rcAction) {
        final String LOGTAG = String.format("%s.renderTaskButtons: ", Dialog_TaskDetailMenu);
        logger.log(LOGTAG);
        int c = 0;
        try {
            final LinearLayout llTaskActions = (LinearLayout) LayoutInflater.from(context)
                    .inflate(R.layout.task_buttons, null);
            llListItem_arg.addView(llTaskActions);
            LinearLayout llButtons = (LinearLayout) llTaskActions.findViewById(R.id.llTaskButtons);
            boolean show_my_action_buttons = false;
            if (toMs > logger.nowUtcMillis()) {
                if (rcTask.status() == 3) {
                    logger.log(LOGTAG + "rcTask.IsMyTaskDue() == true");
                    if (member != null && member.RegMemberID.intValue() != app.eventQueue.tmmId) {
                        logger.log(LOGTAG + "don't show my buttons if tasks for another member");
                    } else {
                        show_my_action_buttons = true;
                    }
                } else {
                    logger.log(LOGTAG + "rcTask.IsMyTaskDue() == false");
                }
            } else {
                logger.log(LOGTAG + "to_ms > u.getUTCms() == false");
            }
            llButtons.setVisibility(show_my_action_buttons ? View.VISIBLE : View.GONE);
            LinearLayout llActionConfirmYesNo = (LinearLayout) llTaskActions.findViewById(R.id.llActionConfirmYesNo);
            Button btnActionConfirmNo = (Button) llTaskActions.findViewById(R.id.btnActionConfirmNo);
            Button btnActionConfirmYes = (Button) llTaskActions.findViewById(R.id.btnActionConfirmYes);
            Button btnActionStart = (Button) llTaskActions.findViewById(R.id.btnActionStart);
            Button btnActionProgress1 = (Button) llTaskActions.findViewById(R.id.btnActionProgress1);
            Button btnActionProgress2 = (Button) llTaskActions.findViewById(R.id.btnActionProgress2);
            Button btnActionProgress3 = (Button) llTaskActions.findViewById(R.id.btnActionProgress3);
            final LinearLayout llActionPhoto = (LinearLayout) llTaskActions.findViewById(R.id.llActionPhoto);
            TextView txtActionPhotoPrompt = (TextView) llTaskActions.findViewById(R.id.txtActionPhotoPrompt);
            final Button btnTakePhoto = (Button) llTaskActions.findViewById(R.id.btnTakePhoto);
            final Button btnFromGallery = (Button) llTaskActions.findViewById(R.id.btnFromGallery);
            final Button btnActionPhoto = (Button) llTaskActions.findViewById(R.id.btnActionPhoto);
            final LinearLayout llActionPhotoBig = (LinearLayout) llTaskActions.findViewById(R.id.llActionPhotoBig);
            final ImageView imgActionPhotoBig = (ImageView) llTaskActions.findViewById(R.id.imgActionPhotoBig);
            final ImageView imgActionPaintBig = (ImageView) llTaskActions.findViewById(R.id.imgActionPaintBig);
            TextView txtRotate = (TextView) llTaskActions.findViewById(R.id.txtRotate);
            final TextView txtEditPhotoCrop = (TextView) llTaskActions.findViewById(R.id.txtEditImageCrop);
            TextView txtEditPhotoPaint = (TextView) llTaskActions.findViewById(R.id.txtEditImagePaint);
            TextView txtDeletePhoto = (TextView) llTaskActions.findViewById(R.id.txtDeletePhoto);
            final LinearLayout llActionString = (LinearLayout) llTaskActions.findViewById(R.id.llActionString);
            TextView txtActionStringPrompt = (TextView) llTaskActions.findViewById(R.id.txtActionStringPrompt);
            Button btnActionString = (Button) llTaskActions.findViewById(R.id.btnActionString);
            final EditText editActionString = (EditText) llTaskActions.findViewById(R.id.editActionString);
            final LinearLayout llActionLong = (LinearLayout) llTaskActions.findViewById(R.id.llActionLong);
            TextView txtActionLongPrompt = (TextView) llTaskActions.findViewById(R.id.txtActionLongPrompt);
            Button btnActionLong = (Button) llTaskActions.findViewById(R.id.btnActionLong);
            final EditText editActionLong = (EditText) llTaskActions.findViewById(R.id.editActionLong);
            final LinearLayout llActionDouble = (LinearLayout) llTaskActions.findViewById(R.id.llActionDouble);
            TextView txtActionDoublePrompt = (TextView) llTaskActions.findViewById(R.id.txtActionDoublePrompt);
            Button btnActionDouble = (Button) llTaskActions.findViewById(R.id.btnActionDouble);
            final EditText editActionDouble = (EditText) llTaskActions.findViewById(R.id.editActionDouble);
            final LinearLayout llActionEstComplete = (LinearLayout) llTaskActions.findViewById(R.id.llActionEstComplete);
            Button btnActionNearPlace = (Button) llTaskActions.findViewById(R.id.btnActionNearPlace);
            Button btnActionComplete = (Button) llTaskActions.findViewById(R.id.btnActionComplete);
            Button btnActionCancel = (Button) llTaskActions.findViewById(R.id.btnActionCancel);
            llActionConfirmYesNo.setVisibility(View.GONE);
            estCompletePromptText = (TextView) llTaskActions.findViewById(R.id.txtActionEstCompletePrompt);
            estCompleteButton = (Button) llTaskActions.findViewById(R.id.btnActionEstComplete);
            estCompleteMinusButton = (Button) llTaskActions.findViewById(R.id.btnEstCompleteAdjustMinus);
            estCompletePlusButton = (Button) llTaskActions.findViewById(R.id.btnEstCompleteAdjustPlus);
            estCompleteSeekBar = (SeekBar) llTaskActions.findViewById(R.id.sbEstCompleteAdjust);
            // 5 minute steps
            estCompleteMinusButton.setTag(Long.valueOf(-300000L));
            estCompletePlusButton.setTag(Long.valueOf(300000L));

            // Everything starts hidden. A step is shown only if rcAction has no timestamp for it
            // yet and the template's flags have that step's bit set.
            btnActionStart.setVisibility(View.GONE);
            btnActionProgress1.setVisibility(View.GONE);
            btnActionProgress2.setVisibility(View.GONE);
            btnActionProgress3.setVisibility(View.GONE);
            llActionPhoto.setVisibility(View.GONE);
            llActionString.setVisibility(View.GONE);
            llActionLong.setVisibility(View.GONE);
            llActionDouble.setVisibility(View.GONE);
            llActionEstComplete.setVisibility(View.GONE);
            btnActionNearPlace.setVisibility(View.GONE);
            btnActionComplete.setVisibility(View.GONE);
            btnActionCancel.setVisibility(View.GONE);
            final TaskRecord taskT = rcTask;
            // No action, hidden buttons, or an action already completed or cancelled offer no
            // step. c stays 0, so the block after the try can still mark a due task ended.
            if (rcAction == null) {
                logger.log(LOGTAG + "rcAction == null");
            } else if (!show_my_action_buttons) {
                logger.log(LOGTAG + "show_my_action_buttons == false");
            } else if (rcAction.completedMs != null) {
                logger.log(LOGTAG + "rcAction.Completed_ms != null");
            } else if (rcAction.cancelledMs != null) {
                logger.log(LOGTAG + "rcAction.Cancelled_ms != null");
            } else {
                if (rcAction.startMs == null && Lev_ThisApplication.anyBitSetLong(taskT.flags, 4096L)) {
                    btnActionStart.setText(taskT.labelFor(taskT.startLabel));
                    // The listener objects get this menu, the button block, the button itself, the
                    // action and the template. Each step button uses its own listener class.
                    btnActionStart.setOnClickListener(new SecondaryTaskClickListener(this, llTaskActions,
                            btnActionStart, rcAction, taskT));
                    btnActionStart.setVisibility(View.VISIBLE);
                    btnActionStart.setEnabled(true);
                    c = 1;
                }
                if (rcAction.progress1Ms == null && Lev_ThisApplication.anyBitSetLong(taskT.flags, 32768L)) {
                    c++;
                    btnActionProgress1.setText(taskT.labelFor(taskT.progress1Label));
                    btnActionProgress1.setOnClickListener(new QuaternaryTaskClickListener(this, llTaskActions,
                            btnActionProgress1, rcAction, taskT));
                    btnActionProgress1.setVisibility(View.VISIBLE);
                    btnActionProgress1.setEnabled(true);
                }
                if (rcAction.progress2Ms == null && Lev_ThisApplication.anyBitSetLong(taskT.flags, 65536L)) {
                    c++;
                    btnActionProgress2.setText(taskT.labelFor(taskT.progress2Label));
                    btnActionProgress2.setOnClickListener(new QuinaryTaskClickListener(this, llTaskActions,
                            btnActionProgress2, rcAction, taskT));
                    btnActionProgress2.setVisibility(View.VISIBLE);
                    btnActionProgress2.setEnabled(true);
                }
                if (rcAction.progress3Ms == null && Lev_ThisApplication.anyBitSetLong(taskT.flags, 131072L)) {
                    c++;
                    btnActionProgress3.setText(taskT.labelFor(taskT.progress3Label));
                    btnActionProgress3.setOnClickListener(new SenaryTaskClickListener(this, llTaskActions,
                            btnActionProgress3, rcAction, taskT));
                    btnActionProgress3.setVisibility(View.VISIBLE);
                    btnActionProgress3.setEnabled(true);
                }
                if (rcAction.photoMs == null && Lev_ThisApplication.anyBitSetLong(taskT.flags, 134217728L)) {
                    c++;
                    txtActionPhotoPrompt.setText(taskT.labelFor(taskT.photoLabel));
                    // On API 23 and later, a missing storage permission only brings up the grant
                    // prompt. Otherwise the handler names a new file, points the shared photo
                    // fields at this block and starts the camera with request code 105, writing
                    // its output to that file.
                    View.OnClickListener btnTakePhotoListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            String LOGTAG = String.format("%s.btnTakePhoto.setOnClickListener.onClick: ", Dialog_TaskDetailMenu);
                            applyFieldChanges();
                            try {
                                boolean gotPermission = false;
                                if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(context,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    String msg = resources.getString(R.string.yesno_permission_required_for_photo);
                                    new YesNoDialog(
                                            resources.getString(R.string.yesno_permissions),
                                            null, msg,
                                            null, resources.getString(R.string.btn_grant),
                                            null, resources.getString(R.string.btn_cancel),
                                            grantPermissionRunnable, null, null,
                                            app.mainActivity,
                                            null);
                                } else {
                                    gotPermission = true;
                                }
                                if (gotPermission) {
                                    Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    imageCaptureFileName = app.iconSet.makeImageFileName(mydevicemember, "TaskAction");
                                    // If no file name can be made, the camera is not started and
                                    // the shared photo fields keep their earlier targets.
                                    if (imageCaptureFileName == null) {
                                        logger.log(LOGTAG + "ImageCaptureFileName == null");
                                    } else {
                                        logger.log(LOGTAG + "ImageCaptureFileName == " + imageCaptureFileName);
                                        // These assignments must happen before the camera starts,
                                        // because the result handling writes into whichever views
                                        // and action these fields hold.
                                        takePhotoButton = btnTakePhoto;
                                        fromGalleryButton = btnFromGallery;
                                        actionPhotoButton = btnActionPhoto;
                                        photoBigLayout = llActionPhotoBig;
                                        photoEditText = txtEditPhotoCrop;
                                        photoImage = imgActionPhotoBig;
                                        paintImage = imgActionPaintBig;
                                        photoAction = rcAction;
                                        captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                                Uri.fromFile(new File(imageCaptureFileName)));
                                        captureImageIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION,
                                                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                        app.mainActivity.startActivityForResult(captureImageIntent, 105);
                                    }
                                }
                            } catch (Exception e) {
                                app.logException(LOGTAG, e, null);
                            }
                        }
                    };
                    btnTakePhoto.setOnClickListener(btnTakePhotoListener);
                    // Same permission handling as the camera button. The picker is started with
                    // request code 155 only if some activity can handle ACTION_PICK on the media
                    // store's images, and nothing happens otherwise.
                    View.OnClickListener btnFromGalleryListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            String LOGTAG = String.format("%s.btnFromGallery.setOnClickListener.onClick: ", Dialog_TaskDetailMenu);
                            applyFieldChanges();
                            try {
                                boolean gotPermission;
                                if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(context,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    String msg = resources.getString(R.string.yesno_permission_required_for_gallery);
                                    new YesNoDialog(
                                            resources.getString(R.string.yesno_permissions),
                                            null, msg,
                                            null, resources.getString(R.string.btn_grant),
                                            null, resources.getString(R.string.btn_cancel),
                                            grantPermissionRunnable, null, null,
                                            app.mainActivity,
                                            null);
                                    gotPermission = false;
                                } else {
                                    gotPermission = true;
                                }
                                if (gotPermission) {
                                    Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    if (galleryIntent.resolveActivity(app.mainActivity.getPackageManager()) != null) {
                                        takePhotoButton = btnTakePhoto;
                                        fromGalleryButton = btnFromGallery;
                                        actionPhotoButton = btnActionPhoto;
                                        photoBigLayout = llActionPhotoBig;
                                        photoEditText = txtEditPhotoCrop;
                                        photoImage = imgActionPhotoBig;
                                        paintImage = imgActionPaintBig;
                                        photoAction = rcAction;
                                        app.mainActivity.startActivityForResult(galleryIntent, 155);
                                        logger.log(String.format("%s galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)",
                                                LOGTAG));
                                    }
                                }
                            } catch (Exception e) {
                                app.logException(LOGTAG, e, null);
                            }
                        }
                    };
                    btnFromGallery.setOnClickListener(btnFromGalleryListener);
                    String photostr = (rcAction.photoString == null ? "" : rcAction.photoString);
                    String paintstr = (rcAction.paintString == null ? "" : rcAction.paintString);
                    // Existing images decide the starting state: when both strings are 100
                    // characters or fewer the pick buttons show, otherwise the preview and the
                    // record button show.
                    if (photostr.length() <= 100 && paintstr.length() <= 100) {
                        llActionPhotoBig.setVisibility(View.GONE);
                        btnActionPhoto.setVisibility(View.GONE);
                        btnFromGallery.setVisibility(View.VISIBLE);
                        btnTakePhoto.setVisibility(View.VISIBLE);
                    } else {
                        llActionPhotoBig.setVisibility(View.VISIBLE);
                        btnActionPhoto.setVisibility(View.VISIBLE);
                        btnFromGallery.setVisibility(View.GONE);
                        btnTakePhoto.setVisibility(View.GONE);
                    }
                    if (photostr.length() <= 100) {
                        imgActionPhotoBig.setTag(null);
                        imgActionPhotoBig.setImageBitmap(null);
                    } else {
                        imgActionPhotoBig.setTag(photostr);
                        imgActionPhotoBig.setImageBitmap(app.iconSet.bitmapFromString(photostr, 372, 372, app.iconSet.blankBitmap));
                    }
                    if (paintstr.length() <= 100) {
                        imgActionPaintBig.setTag(null);
                        imgActionPaintBig.setImageBitmap(null);
                    } else {
                        imgActionPaintBig.setTag(paintstr);
                        imgActionPaintBig.setImageBitmap(app.iconSet.bitmapFromString(paintstr, 372, 372, null));
                    }
                    txtRotate.setVisibility(View.VISIBLE);
                    // Unlike the rotate link on a recorded action, this only changes the in-memory
                    // action. Nothing is saved until the photo step is recorded.
                    txtRotate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            app.iconSet.rotateBitmapInView(imgActionPhotoBig, true);
                            app.iconSet.rotateBitmapInView(imgActionPaintBig, true);
                            rcAction.photoString = (String) imgActionPhotoBig.getTag();
                            rcAction.paintString = (String) imgActionPaintBig.getTag();
                        }
                    });
                    txtEditPhotoCrop.setVisibility(View.VISIBLE);
                    // Opens the image editor in crop mode on the current preview. The shared
                    // fields are set first, so the edited result lands in this block. Both
                    // previews must hold a BitmapDrawable for the casts below to succeed.
                    txtEditPhotoCrop.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            takePhotoButton = btnTakePhoto;
                            fromGalleryButton = btnFromGallery;
                            actionPhotoButton = btnActionPhoto;
                            photoBigLayout = llActionPhotoBig;
                            photoEditText = txtEditPhotoCrop;
                            photoImage = imgActionPhotoBig;
                            paintImage = imgActionPaintBig;
                            photoAction = rcAction;
                            photoBitmap = ((BitmapDrawable) imgActionPhotoBig.getDrawable()).getBitmap();
                            paintBitmap = ((BitmapDrawable) imgActionPaintBig.getDrawable()).getBitmap();
                            Intent callImageEditIntent = new Intent(context, LevActivityFrag_EditImage.class);
                            app.iconSet.tempLabel = app.iconSet.bitmapToBase64Jpg(photoBitmap);
                            app.iconSet.tempTag = app.iconSet.bitmapToBase64Jpg(paintBitmap);
                            callImageEditIntent.putExtra("EditMode", "crop");
                            callImageEditIntent.putExtra("EditTaskActionImage", "true");
                            callImageEditIntent.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                            callImageEditIntent.putExtra("PaintString64", "Use LTA.IH.PaintString64");
                            callImageEditIntent.putExtra("MyThemeColour", themeColour);
                            logger.log(String.format("%s startActivity LevActivityFrag_EditImage ", LOGTAG));
                            app.mainActivity.startActivity(callImageEditIntent);
                        }
                    });
                    txtEditPhotoPaint.setVisibility(View.VISIBLE);
                    // Same as the crop link but with paint mode. The drawing is edited over the
                    // photo, and both are handed over as base64 JPEGs.
                    txtEditPhotoPaint.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            takePhotoButton = btnTakePhoto;
                            fromGalleryButton = btnFromGallery;
                            actionPhotoButton = btnActionPhoto;
                            photoBigLayout = llActionPhotoBig;
                            photoEditText = txtEditPhotoCrop;
                            photoImage = imgActionPhotoBig;
                            paintImage = imgActionPaintBig;
                            photoAction = rcAction;
                            photoBitmap = ((BitmapDrawable) imgActionPhotoBig.getDrawable()).getBitmap();
                            paintBitmap = ((BitmapDrawable) imgActionPaintBig.getDrawable()).getBitmap();
                            Intent callImageEditIntent = new Intent(context, LevActivityFrag_EditImage.class);
                            app.iconSet.tempLabel = app.iconSet.bitmapToBase64Jpg(photoBitmap);
                            app.iconSet.tempTag = app.iconSet.bitmapToBase64Jpg(paintBitmap);
                            callImageEditIntent.putExtra("EditMode", "paint");
                            callImageEditIntent.putExtra("EditTaskActionImage", "true");
                            callImageEditIntent.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                            callImageEditIntent.putExtra("PaintString64", "Use LTA.IH.PaintString64");
                            callImageEditIntent.putExtra("MyThemeColour", themeColour);
                            logger.log(String.format("%s startActivity LevActivityFrag_EditImage ", LOGTAG));
                            app.mainActivity.startActivity(callImageEditIntent);
                        }
                    });
                    txtDeletePhoto.setVisibility(View.VISIBLE);
                    // Clears the photo and drawing from memory, from the views and from the
                    // action, and brings back the pick buttons. The database is untouched, since
                    // the step has not been recorded yet.
                    txtDeletePhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            photoBitmap = null;
                            paintBitmap = null;
                            rcAction.photoString = null;
                            rcAction.paintString = null;
                            imgActionPhotoBig.setTag(null);
                            imgActionPhotoBig.setImageBitmap(null);
                            imgActionPaintBig.setTag(null);
                            imgActionPaintBig.setImageBitmap(null);
                            llActionPhotoBig.setVisibility(View.GONE);
                            btnActionPhoto.setVisibility(View.GONE);
                            btnFromGallery.setVisibility(View.VISIBLE);
                            btnTakePhoto.setVisibility(View.VISIBLE);
                        }
                    });
                    // Records the photo step once. At least one of the two view tags must hold a
                    // non-empty string. It stamps photoMs, saves the action and the template's
                    // photoDoneMs, hides the step, adds story event 251 and redraws.
                    btnActionPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            String LOGTAG = String.format("%s.btnActionPhoto.onClick: ", Dialog_TaskDetailMenu);
                            try {
                                if (rcAction.photoMs == null) {
                                    String photostr = (String) imgActionPhotoBig.getTag();
                                    String paintstr = (String) imgActionPaintBig.getTag();
                                    if (photostr == null) photostr = "";
                                    if (paintstr == null) paintstr = "";
                                    if (photostr.length() > 0 || paintstr.length() > 0) {
                                        if (photostr.length() > 0) rcAction.photoString = photostr;
                                        if (paintstr.length() > 0) rcAction.paintString = paintstr;
                                        rcAction.photoMs = logger.nowUtcMillis();
                                        rcAction.dirty = true;
                                        app.localDatabase.taskTable.update(rcAction);
                                        taskT.photoDoneMs = rcAction.photoMs;
                                        app.localDatabase.taskTemplateTable.update(taskT);
                                        llActionPhoto.setVisibility(View.GONE);
                                        groupPage.insertTaskActionStoryEvent(251, taskT, rcAction);
                                        renderTasks();
                                    }
                                }
                            } catch (Exception e) {
                                app.logException(LOGTAG, e, null);
                            }
                        }
                    });
                    llActionPhoto.setVisibility(View.VISIBLE);
                    llActionPhoto.setEnabled(true);
                }
                if (rcAction.stringMs == null && Lev_ThisApplication.anyBitSetLong(taskT.flags, 536870912L)) {
                    c++;
                    txtActionStringPrompt.setText(taskT.labelFor(taskT.stringLabel));
                    editActionString.setText("");
                    // Returning false leaves the keyboard's action key to its default handling.
                    editActionString.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            return false;
                        }
                    });
                    // The text is saved even when empty, unlike the number inputs. It is recorded
                    // only while stringMs is still null, so a second tap cannot overwrite it.
                    btnActionString.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            String LOGTAG = String.format("%s.btnActionString.onClick: ", Dialog_TaskDetailMenu);
                            try {
                                editActionString.setTag(editActionString.getText().toString());
                            } catch (Exception e) {
                                app.logException(LOGTAG, e, null);
                            }
                            try {
                                if (rcAction.stringMs == null) {
                                    String val = editActionString.getText().toString();
                                    rcAction.stringValue = val;
                                    rcAction.stringMs = logger.nowUtcMillis();
                                    rcAction.dirty = true;
                                    app.localDatabase.taskTable.update(rcAction);
                                    taskT.noteDoneMs = rcAction.stringMs;
                                    app.localDatabase.taskTemplateTable.update(taskT);
                                    llActionString.setVisibility(View.GONE);
                                    groupPage.insertTaskActionStoryEvent(253, taskT, rcAction);
                                    renderTasks();
                                }
                            } catch (Exception e) {
                                app.logException(LOGTAG, e, null);
                            }
                        }
                    });
                    llActionString.setVisibility(View.VISIBLE);
                    llActionString.setEnabled(true);
                }
                if (rcAction.longMs == null && Lev_ThisApplication.anyBitSetLong(taskT.flags, 2147483648L)) {
                    c++;
                    txtActionLongPrompt.setText(taskT.labelFor(taskT.longLabel));
                    editActionLong.setText("");
                    editActionLong.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            return false;
                        }
                    });
                    btnActionLong.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            String LOGTAG = String.format("%s.btnActionLong.onClick: ", Dialog_TaskDetailMenu);
                            try {
                                editActionLong.setTag(editActionLong.getText().toString());
                            } catch (Exception e) {
                                app.logException(LOGTAG, e, null);
                            }
                            try {
                                if (rcAction.longMs == null) {
                                    // only the first line is parsed
                                    String val = editActionLong.getText().toString().split("\n", 2)[0].trim();
                                    // A blank first line does nothing. The step stays open and no
                                    // error text is added.
                                    if (val.length() > 0) {
                                        try {
                                            rcAction.longValue = Long.parseLong(val);
                                            rcAction.longMs = logger.nowUtcMillis();
                                            rcAction.dirty = true;
                                            app.localDatabase.taskTable.update(rcAction);
                                            taskT.valueDoneMs = rcAction.longMs;
                                            app.localDatabase.taskTemplateTable.update(taskT);
                                            llActionLong.setVisibility(View.GONE);
                                            groupPage.insertTaskActionStoryEvent(255, taskT, rcAction);
                                            renderTasks();
                                        } catch (NumberFormatException ne) {
                                            app.logException(LOGTAG, ne, null);
                                            editActionLong.setText(String.format("%s\n%s", val, ne));
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                app.logException(LOGTAG, e, null);
                            }
                        }
                    });
                    llActionLong.setVisibility(View.VISIBLE);
                    llActionLong.setEnabled(true);
                }
                if (rcAction.doubleMs == null && Lev_ThisApplication.anyBitSetLong(taskT.flags, 1073741824L)) {
                    c++;
                    txtActionDoublePrompt.setText(taskT.labelFor(taskT.doubleLabel));
                    editActionDouble.setText("");
                    editActionDouble.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            return false;
                        }
                    });
                    btnActionDouble.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            String LOGTAG = String.format("%s.btnActionDouble.onClick: ", Dialog_TaskDetailMenu);
                            try {
                                editActionDouble.setTag(editActionDouble.getText().toString());
                            } catch (Exception e) {
                                app.logException(LOGTAG, e, null);
                            }
                            try {
                                if (rcAction.doubleMs == null) {
                                    // only the first line is parsed
                                    String val = editActionDouble.getText().toString().split("\n", 2)[0].trim();
                                    if (val.length() > 0) {
                                        try {
                                            rcAction.doubleValue = Double.parseDouble(val);
                                            rcAction.doubleMs = logger.nowUtcMillis();
                                            rcAction.dirty = true;
                                            app.localDatabase.taskTable.update(rcAction);
                                            taskT.doubleDoneMs = rcAction.doubleMs;
                                            app.localDatabase.taskTemplateTable.update(taskT);
                                            llActionDouble.setVisibility(View.GONE);
                                            groupPage.insertTaskActionStoryEvent(254, taskT, rcAction);
                                            renderTasks();
                                        } catch (NumberFormatException ne) {
                                            app.logException(LOGTAG, ne, null);
                                            editActionDouble.setText(String.format("%s\n%s", val, ne));
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                app.logException(LOGTAG, e, null);
                            }
                        }
                    });
                    llActionDouble.setVisibility(View.VISIBLE);
                    llActionDouble.setEnabled(true);
                }
                if (rcAction.estCompleteMs == null && Lev_ThisApplication.anyBitSetLong(taskT.flags, 524288L)) {
                    c++;
                    estCompletePromptText.setTag(taskT.estCompleteLabel);
                    // Starts the picker at offset 0, which is todayMs itself, with no leftover
                    // below a step.
                    setEstCompleteAdjustProgress(null);
                    estCompleteMinusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            estCompleteAdjustClick(TaskDetailMenu.this, arg0);
                        }
                    });
                    estCompleteMinusButton.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            estCompleteAdjustLongClick(TaskDetailMenu.this, v);
                            return true;
                        }
                    });
                    estCompletePlusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            estCompleteAdjustClick(TaskDetailMenu.this, arg0);
                        }
                    });
                    estCompletePlusButton.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            estCompleteAdjustLongClick(TaskDetailMenu.this, v);
                            return true;
                        }
                    });
                    // Dragging the bar clears the leftover below a step, so a dragged value is
                    // exactly progress times 5 minutes.
                    estCompleteSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar ts, int progress, boolean fromUser) {
                            Long extra_ms = (Long) ts.getTag();
                            if (fromUser) {
                                ts.setTag(Long.valueOf(0L));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar ts) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar ts) {}
                    });
                    estCompleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            String LOGTAG = String.format("%s.btnActionEstComplete.onClick: ", Dialog_TaskDetailMenu);
                            try {
                                // The stored time is todayMs plus progress steps plus the
                                // leftover. For example, progress 102 with a leftover of 60,000 ms
                                // gives todayMs + 30,660,000, which is 08:31 UTC on today's date.
                                long nextschedule_ms = todayMs;
                                long progress = estCompleteSeekBar.getProgress();
                                rcAction.estCompleteMs = progress * 300000L + nextschedule_ms + (Long) estCompleteSeekBar.getTag();
                                rcAction.dirty = true;
                                app.localDatabase.taskTable.update(rcAction);
                                taskT.adjustDoneMs = rcAction.estCompleteMs;
                                app.localDatabase.taskTemplateTable.update(taskT);
                                llActionEstComplete.setVisibility(View.GONE);
                                groupPage.insertTaskActionStoryEvent(238, taskT, rcAction);
                                renderTasks();
                            } catch (NumberFormatException ne) {
                                try {
                                    app.logException(LOGTAG, ne, null);
                                    editActionLong.setText(String.format("%s", ne));
                                } catch (Exception e) {
                                    app.logException(LOGTAG, e, null);
                                }
                            } catch (Exception e) {
                                app.logException(LOGTAG, e, null);
                            }
                        }
                    });
                    llActionEstComplete.setVisibility(View.GONE);
                    llActionEstComplete.setEnabled(true);
                }
                if (rcAction.completedMs == null && Lev_ThisApplication.anyBitSetLong(taskT.flags, 262144L)) {
                    c++;
                    btnActionComplete.setText(taskT.labelFor(taskT.completeLabel));
                    btnActionComplete.setOnClickListener(new PrimaryTaskClickListener(this, llTaskActions,
                            btnActionComplete, rcAction, taskT));
                    btnActionComplete.setVisibility(View.VISIBLE);
                    btnActionComplete.setEnabled(true);
                }
                if (rcAction.cancelledMs == null && Lev_ThisApplication.anyBitSetLong(taskT.flags, 2048L)) {
                    c++;
                    btnActionCancel.setText(taskT.labelFor(taskT.cancelLabel));
                    btnActionCancel.setOnClickListener(new TertiaryTaskClickListener(this, llTaskActions,
                            btnActionCancel, rcAction, taskT));
                    btnActionCancel.setVisibility(View.VISIBLE);
                    btnActionCancel.setEnabled(true);
                }
            }
        } catch (Exception e) {
            app.logException(LOGTAG, e, null);
            return;
        }

        // Any offered step means the task is still open, so nothing is ended.
        if (c > 0) return;
        // no action left for a due task: mark it ended
        try {
            if (rcTask.status() != 3) {
                return;
            }
            if (member != null && member.RegMemberID.intValue() != app.eventQueue.tmmId) {
                return;
            }
            // An end time that is missing, or older than the current scheduled run, is replaced by
            // now. For example, an end from yesterday before today's 09:00 run becomes the current
            // time, while an end after 09:00 is kept.
            if (rcTask.endedtimestamp_ms == null) {
                rcTask.endedtimestamp_ms = logger.nowUtcMillis();
            } else if (rcTask.endedtimestamp_ms < rcTask.nextscheduled_ms) {
                rcTask.endedtimestamp_ms = logger.nowUtcMillis();
            }
            app.localDatabase.taskTemplateTable.update(rcTask);
            renderTasks();
        } catch (Exception e) {
            app.logException(LOGTAG, e, null);
        }
    }

    /**
     * In member mode, fills the member header, then queries every template of the group by next
     * scheduled time. It calls getSingleTaskDetailsFromLocal with clear false for each. The posted
     * runnables run in queue order: the layout refresh, each template's item, then the task count.
     * In single-task mode, it draws taskTemplate alone with clear true and then invalidates the
     * layout's children.
     */
    public final void renderTasks() {
        final String LOGTAG = String.format("%s.renderTasks: ", Dialog_TaskDetailMenu);

        if (memberMode) {
            singleTaskLayout.setVisibility(View.GONE);
            memberTasksLayout.setVisibility(View.VISIBLE);
            if (member == null) {
                memberItemLayout.setVisibility(View.GONE);
            } else {
                memberItemLayout.setVisibility(View.VISIBLE);
                memberButtonLayout.setVisibility(View.VISIBLE);
                memberButton.setVisibility(View.VISIBLE);
                // The member button opens the member picker for the group. It is unchecked at once
                // so it never stays pressed.
                memberButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        app.logActionWithId(LOGTAG, "pressed tbListItemMemberBtn", ActionLog.aaComponentClick, R.id.tbListItemMemberBtn);
                        ((ToggleButton) arg0).setChecked(false);
                        new SelectMemberDialog(group, app.mainActivity, false, false, false, true);
                    }
                });
                memberImage.setImageDrawable(app.iconSet.iconFromItem(member));
                memberImage.setVisibility(View.VISIBLE);
                int padding = (int) ((member.photo == null ? 6 : 1) * app.displayMetrics.density);
                memberImage.setPadding(padding, padding, padding, padding);
                devicePrivateText.setVisibility(View.GONE);
                memberLabelText.setText(String.format("%s : %s",
                        resources.getString(R.string.section_tasks), member.label));
                // A member row without a registered id gets the off-white label colour.
                memberLabelText.setTextColor(member.RegMemberID == null ? app.iconSet.whiteEeColor : app.iconSet.whiteColor);
                String stradmin = resources.getString(R.string.member_owner);
                String strconsentor = resources.getString(R.string.member_driver);
                String strfollower = resources.getString(R.string.member_basic);
                String strme = resources.getString(R.string.member_me);
                // The caption lists the me, owner and driver (trusted transport) or basic strings,
                // joined with ", ". admin is true when permissionFlags is null or its lowest bit
                // is clear. For example, my own linked member with admin true gives "me, owner,
                // driver". A member that is not mine, unlinked, with admin true and no trusted
                // transport gives just the basic string, with no leading comma.
                boolean ismyparty = groupPage.isMyGroup(member.RegMemberID);
                boolean isLinked = (member.roleFlags != null && member.roleFlags.longValue() != 0L);
                boolean admin = !(member.permissionFlags != null && (member.permissionFlags.longValue() & 1L) != 0L);
                if (!ismyparty) {
                    strme = "";
                }
                if (isLinked) {
                    if (strme.length() > 0) {
                        stradmin = ", " + stradmin;
                    }
                } else {
                    stradmin = "";
                }
                String strmember = strme + stradmin;
                if (app.isTrustedTransport) {
                    if (admin) {
                        if (strmember.length() > 0) {
                            strconsentor = ", " + strconsentor;
                        }
                    } else {
                        strconsentor = "";
                    }
                    strmember += strconsentor;
                } else {
                    if (admin) {
                        if (strmember.length() > 0) {
                            strfollower = ", " + strfollower;
                        }
                    } else {
                        strfollower = "";
                    }
                    strmember += strfollower;
                }
                ownerOrMeText.setVisibility(strmember.length() > 0 ? View.VISIBLE : View.GONE);
                ownerOrMeText.setText(strmember);
                distanceText.setVisibility(View.GONE);
                locationPrivateText.setVisibility(View.GONE);
            }
            String LOGTAGFL = String.format("%s.GetMemberTaskDetails_FromLocal: ", Dialog_TaskDetailMenu);
            try {
                logger.log(LOGTAGFL + "Start");
                if (rootView == null) {
                    logger.log(LOGTAGFL + "vroot == null");
                    return;
                }
                logger.parseDateUtc(logger.formatMillisWith(logger.nowUtcMillis(), "yyyy-MM-dd", ""), "yyyy-MM-dd", "UTC").getTime();
                StringBuilder whereClause = new StringBuilder("");
                whereClause.append(String.format("RegGroupID = %d", group.groupId.intValue()));
                logger.log(String.format("%s LTA.LD.TaskTemplates.Select(\"%s\", \"NextScheduled_ms ASC\", null)", LOGTAGFL, whereClause.toString()));
                Cursor cr_Task = app.localDatabase.taskTemplateTable.query(whereClause.toString(), "NextScheduled_ms ASC", null);
                LocalDatabase.TaskTemplateTable ldTasks = app.localDatabase.taskTemplateTable;
                if (ldTasks == null) {
                    logger.log(LOGTAGFL + "LTA.LD.TaskTemplates == null");
                    return;
                }
                try {
                    cr_Task.moveToFirst();
                    int ncols = cr_Task.getColumnCount();
                    int nrows = cr_Task.getCount();
                    logger.log(String.format("%s TaskTemplates: ncols=%d, nrows=%d", LOGTAGFL, ncols, nrows));
                    // The refresh runnable is queued before the per-template runnables, so it runs
                    // ahead of every item being added.
                    rootView.post(new LayoutRefreshRunnable(this));
                    // With no templates, the method returns after queuing the refresh. The finally
                    // block below still closes the cursor.
                    if (nrows <= 0) return;
                    if (cr_Task.moveToFirst()) {
                        for (int r = 0; r < nrows; r++) {
                            TaskRecord rcTask = ldTasks.rowFromCursor(cr_Task);
                            if (rcTask == null) {
                                logger.log(String.format("%s r=%d, rcTask == null", LOGTAGFL, r));
                                break;
                            }
                            // Each template is stored in turn, so after the loop taskTemplate
                            // holds the last one drawn.
                            taskTemplate = rcTask;
                            logger.log(String.format("%s r=%d, rcTask == %d %s", LOGTAGFL, r, rcTask.templateId, rcTask.title));
                            getSingleTaskDetailsFromLocal(rcTask, false);
                            if (!cr_Task.moveToNext()) {
                                break;
                            }
                        }
                    }
                    // Queued after all per-template runnables, so it runs once every item is in
                    // its section.
                    rootView.post(new TaskCountRunnable(this, LOGTAGFL, nrows));
                } finally {
                    cr_Task.close();
                }
            } catch (Exception e) {
                app.logException(LOGTAGFL, e, null);
            }
        } else {
            singleTaskLayout.setVisibility(View.VISIBLE);
            memberTasksLayout.setVisibility(View.GONE);
            getSingleTaskDetailsFromLocal(taskTemplate, true);
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    singleTaskLayout.setTag(null);
                    int childCount = singleTaskLayout.getChildCount();
                    for (int k = 0; k < childCount; k++) {
                        singleTaskLayout.getChildAt(k).invalidate();
                    }
                    singleTaskLayout.invalidate();
                    logger.log(String.format("%s NoOfTaskTemplates=%d llListTaskTemplate.getChildCount()=%d",
                            LOGTAG, 1, childCount));
                }
            });
        }
    }

    /**
     * Shows a time on the 5-minute picker. msadj may be an absolute time or an offset of less than
     * a day. Null means todayMs. It is shifted by whole days into todayMs to todayMs plus one day,
     * split into steps and a leftover, and stored in the tags. For example, todayMs + 30,660,000
     * gives progress 102, leftover 60,000 and a button offset of 30,660,000 ms.
     */
    public final void setEstCompleteAdjustProgress(Long msadj) {
        String LOGTAG = Dialog_TaskDetailMenu + ".setEstCompleteAdjustProgress: ";
        int iUpperProgress = estCompleteSeekBar.getMax();
        int range = iUpperProgress + 1;
        long nextschedule_ms = (msadj == null ? todayMs : msadj);
        long upper_ms = todayMs + logger.dayToMs(1);
        while (nextschedule_ms < todayMs) nextschedule_ms += logger.dayToMs(1);
        while (nextschedule_ms > upper_ms) nextschedule_ms -= logger.dayToMs(1);
        // progress counts 5 minute steps from the start of today
        int progress = (int) ((nextschedule_ms - todayMs) / 300000L);
        while (progress > iUpperProgress) progress -= range;
        // The remainder of the absolute time equals the remainder of the offset, since todayMs is
        // a multiple of 300,000 ms.
        long extra_ms = nextschedule_ms % 300000L;
        logger.log(String.format("%s sched_ms = %d %s extra_ms = %d", LOGTAG, nextschedule_ms, logger.formatIsoUtcMillis(nextschedule_ms), extra_ms));
        estCompleteSeekBar.setTag(Long.valueOf(extra_ms));
        estCompleteSeekBar.setProgress(progress);
        long offset_ms = progress * 300000L + extra_ms;
        estCompleteButton.setTag(Long.valueOf(offset_ms));
        // The prompt has three lines: the step label from the prompt's tag, the offset written in
        // two units, and the resulting clock time.
        String msg = String.format("%s\n%s\n%s",
                (String) estCompletePromptText.getTag(),
                logger.formatTwoUnits(Long.valueOf(offset_ms)),
                logger.formatMillis(todayMs + offset_ms, "HH:mm"));
        estCompletePromptText.setText(msg);
    }

    /**
     * Re-enables the edit and copy buttons. applyFieldChanges and showDialog's posted rendering
     * both call it.
     */
    public final void renderSelectTaskTemplateFields() {
        String LOGTAG = String.format("%s.renderSelectTaskTemplateFields: ", Dialog_TaskDetailMenu);
        selectDialog.positiveButton.setEnabled(true);
        selectDialog.negativeButton.setEnabled(true);
    }

    /**
     * Puts a processed bitmap into the drawing view when getItemBad is true, and into the photo
     * view otherwise. Its base64 JPEG goes into the view's tag, which the record-photo button
     * reads. photoImage and paintImage must already point at a task block.
     */
    public void setSelectedImage(Bitmap bitmap, boolean getItemBad) {
        String LOGTAG = String.format("%s.setSelectedImage: ", Dialog_TaskDetailMenu);
        logger.log(LOGTAG);
        if (getItemBad) {
            paintBitmap = bitmap;
            paintImage.setTag(app.iconSet.bitmapToBase64Jpg(bitmap));
            paintImage.setImageBitmap(bitmap);
            paintImage.invalidate();
        } else {
            photoBitmap = bitmap;
            photoImage.setTag(app.iconSet.bitmapToBase64Jpg(bitmap));
            photoImage.setImageBitmap(bitmap);
            photoImage.invalidate();
        }
    }
}
