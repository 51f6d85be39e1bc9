/*
 * Builds and shows the new-task dialog for one mobility group. The constructor reads app state,
 * resolves the group's settings and colour, and then calls showDialog. showDialog fills either a
 * 24-tile preset grid, filtered by isPresetVisible against the app's mode flags, or the plain
 * preset grid, and it wires a row of add-task toggles. Each tile gets a TaskActionListener and
 * each toggle opens an EditTaskDialog; the toggles and the Close and Save buttons dismiss this
 * dialog and null the shared dialog field, which renderFields needs to still be set.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.gridlayout.widget.GridLayout;

import app.log.ActionLog;
import app.log.DateTimeHelper;
import app.util.ColourApplier;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class SelectTaskTemplateDialog {
    public Context appContext;
    public Resources resources;
    public Context context;
    public Lev_ThisApplication app;
    public DateTimeHelper logger;

    /**
     * Set in showDialog and reset to null by every closing handler, so any code that reads it
     * after a close sees null.
     */
    public StyledAlertDialog dialog;
    /**
     * Text for the neutral Close button, read from resources in showDialog.
     */
    public String closeLabel = null;
    /**
     * The group the new task is for. It is passed to every task builder and, when the main
     * activity exists, it is the source of taskTemplate.
     */
    public LevActivity_Main.MobilityGroup groupAdded = null;
    public LayoutInflater inflater;

    public TextView errorText;
    public GridLayout presetGrid24, presetGrid, patientPresetGrid;
    public LinearLayout generalPresetsLayout, patientPresetsLayout;
    public LinearLayout selectTaskTemplateLayout, singleTaskTemplateLayout, memberTaskTemplatesLayout;
    public TableLayout unscheduledTable;
    public ToggleButton addTaskCustom1Button, addTaskCustomAllButton, addTaskPillButton, addTaskAlarmClockButton, addTaskQuestionButton, addTaskPatientDocumentButton, addTaskPatientPrescribeButton, addTaskPatientSurvey1Button, addTaskPatientSurvey2Button, addTaskPatientSurvey3Button;

    /**
     * True shows the 24-tile preset grid and hides the plain one; false does the reverse. It is
     * set in the constructor before showDialog runs.
     */
    public boolean showPresets = false;

    /**
     * The group's settings. It is null when the group has none or when the main activity was
     * missing at construction, and it is handed to each EditTaskDialog.
     */
    public GroupPage taskTemplate = null;
    /**
     * Value passed to ColourApplier: the settings' groupColour, otherwise the icon set's default
     * hue, and null if the main activity was missing.
     */
    public Long patientId;

    /**
     * Appends one tile to presetGrid24, so tiles appear in the order of the calls. inflater and
     * presetGrid24 must already be set, which showDialog does before it adds tiles. A click on the
     * tile goes to a TaskActionListener that carries the caption, imageId and id.
     */
    public void addPresetTile(int id, String caption, String imageId) {
        String loggerHeader = String.format("%s.Add_TaskTemplate24: ", "Dialog_SelectTaskTemplate");
        LinearLayout presetLayout = (LinearLayout) inflater.inflate(R.layout.list_item_task_preset, null);
        presetGrid24.addView(presetLayout);

        // The three views are looked up inside the layout that was just added, and all of them are
        // made visible whatever their layout default is.
        ImageView backImg = presetLayout.findViewById(R.id.imgTaskPresetTile);
        ImageView presetImg = presetLayout.findViewById(R.id.imgTaskPreset);
        TextView labTxt = presetLayout.findViewById(R.id.tvTaskPresetLabel);
        LinearLayout button = presetLayout.findViewById(R.id.llListItemTaskPresetBtn);

        backImg.setVisibility(View.VISIBLE);
        presetImg.setVisibility(View.VISIBLE);
        labTxt.setVisibility(View.VISIBLE);

        // A bare %s gives back the caption unchanged; a null caption would show as the text null.
        labTxt.setText(String.format(app.locale, "%s", caption));

        backImg.setImageDrawable(app.iconSet.getTileDrawable(imageId));
        // If no drawable is found for imageId, the blank emoji is passed as the fallback.
        presetImg.setImageDrawable(app.iconSet.getDrawable(imageId, R.drawable.emoji_blank_48));
        // The image name is kept as the view's tag so it can be read back from the view.
        presetImg.setTag(imageId);

        button.setOnClickListener(new TaskActionListener(this, caption, imageId, id));
    }

    /**
     * Builds the dialog, shows it, and then finds and wires the views inside it. The constructor
     * calls it inside its own try block.
     */
    public final void showDialog() {
        // Declared final so the anonymous listeners below can capture it.
        final String loggerHeaderBase = String.format("%s.showDialog: ", "Dialog_SelectTaskTemplate");
        // Sets appContext and resources again from the holder, repeating what the constructor did.
        resources = (appContext = AppContextHolder.appContext).getResources();
        closeLabel = resources.getString(R.string.btn_close);

        dialog = new StyledAlertDialog(context, R.layout.dialog_select_task_template);
        View dialogView = dialog.contentView;

        dialog.builder.setTitle(resources.getString(R.string.tasks_new_task));
        dialog.builder.setView(dialogView);
        dialog.builder.setPositiveButton(null, null);
        dialog.builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        // Close logs the action, dismisses the dialog, clears the field and requests a GC. An
        // exception is logged and not rethrown, so if dismiss fails the field keeps its value.
        dialog.builder.setNeutralButton(closeLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                String loggerHeader = String.format("%s.CloseClick: ", "Dialog_SelectTaskTemplate");
                try {
                    app.logAction(loggerHeader, "action CloseClick", ActionLog.dialogAction);
                    logger.log(loggerHeader);
                    dialog.dismiss();
                    dialog = null;
                    logger.log(loggerHeader.concat("calling Runtime.getRuntime().gc()"));
                    Runtime.getRuntime().gc();
                } catch (Exception ex) {
                    app.logError(loggerHeader, ex, null);
                }
            }
        });

        // The builder's dialog is created and stored on the wrapper before show(); the views below
        // are looked up only after show().
        dialog.dialog = dialog.builder.create();
        dialog.show();
        selectTaskTemplateLayout = (LinearLayout) dialogView.findViewById(R.id.llSelectTaskTemplate);
        // patientId may be null here if the main activity was missing when the object was
        // constructed.
        ColourApplier.applyGroupColour(patientId, dialog);

        // Save is wired straight onto the wrapper's positiveButton view after show(). renderFields
        // runs in its own try, so an error there is logged and the dialog is still dismissed and
        // cleared, and a GC is requested.
        dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String loggerHeader = String.format("%s.SaveClick: ", "Dialog_SelectTaskTemplate");
                try {
                    app.logAction(loggerHeader, "action SaveClick", ActionLog.dialogAction);
                    String applyHeader = String.format("%s.ApplyFieldChanges: ", "Dialog_SelectTaskTemplate");
                    try {
                        renderFields();
                    } catch (Exception ex) {
                        app.logError(applyHeader, ex, null);
                    }
                    dialog.dismiss();
                    dialog = null;
                    logger.log(loggerHeader.concat("calling Runtime.getRuntime().gc()"));
                    Runtime.getRuntime().gc();
                } catch (Exception ex) {
                    app.logError(loggerHeader, ex, null);
                }
            }
        });

        errorText = (TextView) dialogView.findViewById(R.id.txtError);
        errorText.setVisibility(View.GONE);
        // The inflater comes from the shown dialog's context and must exist before addPresetTile
        // runs below.
        inflater = LayoutInflater.from(dialog.dialog.getContext());

        int minDimensionDp = app.getMinScreenDimensionDp();
        presetGrid24 = (GridLayout) dialogView.findViewById(R.id.gridSelectTaskTemplate24);
        presetGrid24.removeAllViews();
        // Integer division sets the column count: a minimum dimension of 360 dp gives (360 - 16) /
        // 98 = 3 columns, and 411 dp gives 4.
        presetGrid24.setColumnCount((minDimensionDp - 16) / 98);
        presetGrid24.setVisibility(showPresets ? View.VISIBLE : View.GONE);
        // Each preset is added only if isPresetVisible passes for its six flags, in this order,
        // and each has a fixed id (201 to 224, then 301, 102, 1 and 999) that reaches its
        // TaskActionListener. Presets 217, 221, 224 and 999 have all six flags true, so they show
        // whenever any single mode flag is set. With no mode flag set the grid is visible but
        // empty.
        if (showPresets) {
            String name;
            if (isPresetVisible(false, true, true, true, false, true)) {
                name = resources.getString(R.string.edittask_preset_24_medicine);
                addPresetTile(201, name, "emoji_task_activity_nnn_medicine_48");
            }
            if (isPresetVisible(false, true, true, true, true, false)) {
                name = resources.getString(R.string.edittask_preset_24_food);
                addPresetTile(202, name, "emoji_task_activity_94_cutlery_48");
            }
            if (isPresetVisible(false, true, true, true, false, false)) {
                name = resources.getString(R.string.edittask_preset_24_drink);
                addPresetTile(203, name, "emoji_task_activity_nnn_drink_48");
            }
            if (isPresetVisible(false, true, false, true, true, true)) {
                name = resources.getString(R.string.edittask_preset_24_shop);
                addPresetTile(204, name, "emoji_task_care_208_shopping_48");
            }
            if (isPresetVisible(false, true, true, true, false, false)) {
                name = resources.getString(R.string.edittask_preset_24_morning);
                addPresetTile(205, name, "emoji_task_activity_nnn_morning_48");
            }
            // Toilet and hair set only the second flag, so they show only when app.isRegistered is
            // true.
            if (isPresetVisible(false, true, false, false, false, false)) {
                name = resources.getString(R.string.edittask_preset_24_toilet);
                addPresetTile(206, name, "emoji_task_care_189_toilet2_48");
            }
            if (isPresetVisible(false, true, false, false, false, false)) {
                name = resources.getString(R.string.edittask_preset_24_hair);
                addPresetTile(207, name, "emoji_task_care_198_hair_48");
            }
            if (isPresetVisible(false, true, true, true, false, false)) {
                name = resources.getString(R.string.edittask_preset_24_night);
                addPresetTile(208, name, "emoji_task_activity_96_sleep_48");
            }
            if (isPresetVisible(false, true, true, true, true, false)) {
                name = resources.getString(R.string.edittask_preset_24_walk);
                addPresetTile(209, name, "emoji_task_activity_105_walking_48");
            }
            if (isPresetVisible(false, true, true, true, true, false)) {
                name = resources.getString(R.string.edittask_preset_24_pet);
                addPresetTile(210, name, "emoji_task_activity_nnn_pet_48");
            }
            if (isPresetVisible(false, true, true, true, true, false)) {
                name = resources.getString(R.string.edittask_preset_24_exercise);
                addPresetTile(211, name, "emoji_task_activity_107_exercise_48");
            }
            if (isPresetVisible(false, true, true, true, false, true)) {
                name = resources.getString(R.string.edittask_preset_24_care);
                addPresetTile(212, name, "emoji_task_activity_97_children_48");
            }
            if (isPresetVisible(false, true, true, true, false, true)) {
                name = resources.getString(R.string.edittask_preset_24_nurse);
                addPresetTile(213, name, "emoji_task_care_219_nurse_48");
            }
            if (isPresetVisible(false, false, true, true, false, false)) {
                name = resources.getString(R.string.edittask_preset_24_school);
                addPresetTile(214, name, "emoji_task_activity_88_teaching_48");
            }
            if (isPresetVisible(false, true, true, true, true, true)) {
                name = resources.getString(R.string.edittask_preset_24_phone);
                addPresetTile(215, name, "emoji_task_activity_78_phone_48");
            }
            if (isPresetVisible(false, true, true, true, true, true)) {
                name = resources.getString(R.string.edittask_preset_24_visit);
                addPresetTile(216, name, "emoji_task_activity_nnn_visit_48");
            }
            if (isPresetVisible(true, true, true, true, true, true)) {
                name = resources.getString(R.string.edittask_preset_24_question);
                addPresetTile(217, name, "emoji_task_activity_93_question_48");
            }
            // Deliver, and prescribe further down, set only the last flag, so they show only when
            // app.isConnected is true.
            if (isPresetVisible(false, false, false, false, false, true)) {
                name = resources.getString(R.string.edittask_preset_24_deliver);
                addPresetTile(218, name, "emoji_task_activity_nnn_deliver_48");
            }
            if (isPresetVisible(true, false, false, true, true, true)) {
                name = resources.getString(R.string.edittask_preset_24_goto);
                addPresetTile(219, name, "emoji_task_activity_nnn_goto_48");
            }
            if (isPresetVisible(true, false, false, true, true, true)) {
                name = resources.getString(R.string.edittask_preset_24_journey);
                addPresetTile(220, name, "emoji_task_activity_nnn_journey_48");
            }
            if (isPresetVisible(true, true, true, true, true, true)) {
                name = resources.getString(R.string.edittask_preset_24_alert);
                addPresetTile(221, name, "emoji_task_care_nnn_alert_48");
            }
            if (isPresetVisible(false, false, false, false, true, true)) {
                name = resources.getString(R.string.edittask_preset_24_appointment);
                addPresetTile(222, name, "emoji_task_activity_90_clock_48");
            }
            if (isPresetVisible(false, false, false, false, true, true)) {
                name = resources.getString(R.string.edittask_preset_24_work);
                addPresetTile(223, name, "emoji_task_activity_87_work_48");
            }
            if (isPresetVisible(true, true, true, true, true, true)) {
                name = resources.getString(R.string.edittask_preset_24_task);
                addPresetTile(224, name, "emoji_task_task_709_list_48");
            }
            if (isPresetVisible(true, false, false, true, false, false)) {
                name = resources.getString(R.string.edittask_preset_24_iot);
                addPresetTile(301, name, "emoji_task_care_212_ice_cold_48");
            }
            if (isPresetVisible(false, false, false, false, false, true)) {
                name = resources.getString(R.string.edittask_preset_24_prescribe);
                addPresetTile(102, name, "emoji_task_care_181_medicine2_48");
            }
            // Alarm sets only the first flag, so it shows only when app.isTrustedTransport is
            // true.
            if (isPresetVisible(true, false, false, false, false, false)) {
                name = resources.getString(R.string.edittask_preset_24_alarm);
                addPresetTile(1, name, "emoji_task_activity_91a_alarmclock_48");
            }
            // Uses the same image name as preset 224 but has its own id, 999.
            if (isPresetVisible(true, true, true, true, true, true)) {
                name = resources.getString(R.string.edittask_preset_24_custom);
                addPresetTile(999, name, "emoji_task_task_709_list_48");
            }

            // Redraws the grid once after all the tiles are in.
            presetGrid24.invalidate();
        }

        // Visible exactly when presetGrid24 is hidden, so only one of the two preset grids shows
        // at a time.
        presetGrid = (GridLayout) dialogView.findViewById(R.id.gridSelectTaskTemplate);
        presetGrid.setVisibility(showPresets ? View.GONE : View.VISIBLE);

        generalPresetsLayout = (LinearLayout) dialogView.findViewById(R.id.llTaskPresetsGeneral);
        generalPresetsLayout.setVisibility(View.VISIBLE);

        patientPresetsLayout = (LinearLayout) dialogView.findViewById(R.id.llTaskPresetsPatient);
        // Patient presets appear only when app.isConnected is true, the same flag that
        // isPresetVisible checks against its last argument.
        patientPresetsLayout.setVisibility(app.isConnected ? View.VISIBLE : View.GONE);

        // Every add-task toggle below follows one pattern. It logs the press, unchecks the toggle
        // so it does not stay on, opens an EditTaskDialog for taskTemplate with a task from the
        // matching taskHelper builder for groupAdded, and then dismisses and nulls this dialog.
        // Only the builder changes from one toggle to the next.
        addTaskCustom1Button = dialogView.findViewById(R.id.tbTasksAddTaskCustom1);
        addTaskCustom1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.logButtonPress(loggerHeaderBase, "pressed tbTasksAddTaskCustom1", ActionLog.buttonPress, R.id.tbTasksAddTaskCustom1);
                ((ToggleButton) v).setChecked(false);
                new EditTaskDialog(taskTemplate, app.taskHelper.buildCustom1Task(groupAdded, null), true, false, false);
                dialog.dismiss();
                // Once the field is null, nothing on this instance may use dialog again;
                // renderFields in particular dereferences it.
                dialog = null;
            }
        });

        addTaskCustomAllButton = dialogView.findViewById(R.id.tbTasksAddTaskCustomAll);
        addTaskCustomAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.logButtonPress(loggerHeaderBase, "pressed tbTasksAddTaskCustomAll", ActionLog.buttonPress, R.id.tbTasksAddTaskCustomAll);
                ((ToggleButton) v).setChecked(false);
                new EditTaskDialog(taskTemplate, app.taskHelper.buildCustomAllTask(groupAdded, null), true, false, false);
                dialog.dismiss();
                dialog = null;
            }
        });

        addTaskPillButton = dialogView.findViewById(R.id.tbTasksAddTaskPill);
        addTaskPillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.logButtonPress(loggerHeaderBase, "pressed tbTasksAddTaskPill", ActionLog.buttonPress, R.id.tbTasksAddTaskPill);
                ((ToggleButton) v).setChecked(false);
                new EditTaskDialog(taskTemplate, app.taskHelper.buildPillTask(groupAdded, null), true, false, false);
                dialog.dismiss();
                dialog = null;
            }
        });

        addTaskAlarmClockButton = dialogView.findViewById(R.id.tbTasksAddTaskAlarmClock);
        addTaskAlarmClockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.logButtonPress(loggerHeaderBase, "pressed tbTasksAddTaskAlarmClock", ActionLog.buttonPress, R.id.tbTasksAddTaskAlarmClock);
                ((ToggleButton) v).setChecked(false);
                new EditTaskDialog(taskTemplate, app.taskHelper.buildAlarmTask(groupAdded, null), true, false, false);
                dialog.dismiss();
                dialog = null;
            }
        });

        addTaskQuestionButton = dialogView.findViewById(R.id.tbTasksAddTaskQuestion);
        addTaskQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.logButtonPress(loggerHeaderBase, "pressed tbTasksAddTaskQuestion", ActionLog.buttonPress, R.id.tbTasksAddTaskQuestion);
                ((ToggleButton) v).setChecked(false);
                new EditTaskDialog(taskTemplate, app.taskHelper.buildQuestionTask(groupAdded, null), true, false, false);
                dialog.dismiss();
                dialog = null;
            }
        });

        addTaskPatientDocumentButton = dialogView.findViewById(R.id.tbTasksAddTaskPatientDocument);
        addTaskPatientDocumentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.logButtonPress(loggerHeaderBase, "pressed tbTasksAddTaskPatientDocument", ActionLog.buttonPress, R.id.tbTasksAddTaskPatientDocument);
                ((ToggleButton) v).setChecked(false);
                new EditTaskDialog(taskTemplate, app.taskHelper.buildPatientDocumentTask(groupAdded, null), true, false, false);
                dialog.dismiss();
                dialog = null;
            }
        });

        addTaskPatientPrescribeButton = dialogView.findViewById(R.id.tbTasksAddTaskPatientPrescribe);
        addTaskPatientPrescribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.logButtonPress(loggerHeaderBase, "pressed tbTasksAddTaskPatientPrescribe", ActionLog.buttonPress, R.id.tbTasksAddTaskPatientPrescribe);
                ((ToggleButton) v).setChecked(false);
                new EditTaskDialog(taskTemplate, app.taskHelper.buildPatientPrescribeTask(groupAdded, null), true, false, false);
                dialog.dismiss();
                dialog = null;
            }
        });

        addTaskPatientSurvey1Button = dialogView.findViewById(R.id.tbTasksAddTaskPatientSurvey1);
        addTaskPatientSurvey1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.logButtonPress(loggerHeaderBase, "pressed tbTasksAddTaskPatientSurvey1", ActionLog.buttonPress, R.id.tbTasksAddTaskPatientSurvey1);
                ((ToggleButton) v).setChecked(false);
                new EditTaskDialog(taskTemplate, app.taskHelper.buildSurvey1Task(groupAdded, null), true, false, false);
                dialog.dismiss();
                dialog = null;
            }
        });

        addTaskPatientSurvey2Button = dialogView.findViewById(R.id.tbTasksAddTaskPatientSurvey2);
        addTaskPatientSurvey2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.logButtonPress(loggerHeaderBase, "pressed tbTasksAddTaskPatientSurvey2", ActionLog.buttonPress, R.id.tbTasksAddTaskPatientSurvey2);
                ((ToggleButton) v).setChecked(false);
                new EditTaskDialog(taskTemplate, app.taskHelper.buildSurvey2Task(groupAdded, null), true, false, false);
                dialog.dismiss();
                dialog = null;
            }
        });

        addTaskPatientSurvey3Button = dialogView.findViewById(R.id.tbTasksAddTaskPatientSurvey3);
        addTaskPatientSurvey3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.logButtonPress(loggerHeaderBase, "pressed tbTasksAddTaskPatientSurvey3", ActionLog.buttonPress, R.id.tbTasksAddTaskPatientSurvey3);
                ((ToggleButton) v).setChecked(false);
                new EditTaskDialog(taskTemplate, app.taskHelper.buildSurvey3Task(groupAdded, null), true, false, false);
                dialog.dismiss();
                dialog = null;
            }
        });

        // The patient grid is shown, while the single, member and unscheduled sections start
        // hidden; nothing in this class shows them later.
        patientPresetGrid = (GridLayout) dialogView.findViewById(R.id.gridSelectTaskTemplatePatient);
        patientPresetGrid.setVisibility(View.VISIBLE);
        singleTaskTemplateLayout = (LinearLayout) dialogView.findViewById(R.id.llSingleTaskTemplate);
        singleTaskTemplateLayout.setVisibility(View.GONE);
        memberTaskTemplatesLayout = (LinearLayout) dialogView.findViewById(R.id.llMemberTaskTemplates);
        memberTaskTemplatesLayout.setVisibility(View.GONE);
        unscheduledTable = (TableLayout) dialogView.findViewById(R.id.tlTaskUnscheduled);
        unscheduledTable.setVisibility(View.GONE);

        // Sets the first button states once every view has been wired.
        renderFields();
    }

    // A preset is shown when any enabled app mode has its matching flag set.
    public final boolean isPresetVisible(boolean clinicianTransport, boolean clinicianWellbeing, boolean clinicianLoading, boolean userWellbeing, boolean userDocument, boolean userTransport) {
        // The arguments are checked against app flags in fixed pairs: the sixth with isConnected,
        // the fifth with isGroupTracker, the third with isLoading, the fourth with
        // isTrustedWellbeing, the second with isRegistered and the first with isTrustedTransport.
        // The first pair that matches returns true, so the order does not change the result.
        // Example: with only isConnected set, school (false,false,true,true,false,false) is hidden
        // and deliver (last flag true) is shown.
        if (app.isConnected && userTransport) {
            return true;
        } else if (app.isGroupTracker && userDocument) {
            return true;
        } else if (app.isLoading && clinicianLoading) {
            return true;
        } else if (app.isTrustedWellbeing && userWellbeing) {
            return true;
        } else if (app.isRegistered && clinicianWellbeing) {
            return true;
        } else if (app.isTrustedTransport && clinicianTransport) {
            return true;
        }
        return false;
    }

    /**
     * Enables the positive button and disables the negative one. Because it dereferences dialog,
     * the dialog must be built and not yet nulled by a closing handler.
     */
    public final void renderFields() {
        String loggerHeaderBase = String.format("%s.renderSelectTaskTemplateFields: ", "Dialog_SelectTaskTemplate");
        dialog.positiveButton.setEnabled(true);
        dialog.negativeButton.setEnabled(false);
    }

    /**
     * Constructing the object shows the dialog: it resolves the application, reads the group
     * settings, picks showPresets and calls showDialog. Any exception thrown while showing is
     * logged and not rethrown.
     */
    public SelectTaskTemplateDialog(LevActivity_Main.MobilityGroup groupToAdd, Context dialogContext) {
        String loggerHeaderBase = String.format("%s.NEW: ", "Dialog_SelectTaskTemplate");
        appContext = AppContextHolder.appContext;
        resources = appContext.getResources();
        // The application context is cast to Lev_ThisApplication. Any other application class
        // would throw ClassCastException here, outside the try below.
        app = (Lev_ThisApplication) appContext.getApplicationContext();
        logger = app.dateTimeHelper;
        groupAdded = groupToAdd;
        this.context = dialogContext;
        // The refresh timer is restarted and the group's settings read only when a main activity
        // exists, and groupToAdd must then be non-null. Without a main activity, taskTemplate and
        // patientId stay null.
        if (app.mainActivity != null) {
            app.mainActivity.restartRefreshTimer();
            taskTemplate = groupAdded.settings;
            // When the group has no settings, the icon set's default hue is used, boxed to Long.
            patientId = taskTemplate != null ? taskTemplate.groupColour : (Long) (long) app.iconSet.defaultHue;
        }
        try {
            logger.log(String.format("%s %s", loggerHeaderBase, "version 1.117 last modified 2019-02-14 11:42"));
            // Presets are on if either the app-level switch or the user option is set.
            showPresets = app.taskPresetsEnabled || app.options.showTaskPresets;
            showDialog();
        } catch (Exception ex) {
            app.logError(loggerHeaderBase, ex, null);
        }

    }

}
