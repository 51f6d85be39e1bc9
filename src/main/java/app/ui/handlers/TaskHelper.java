/*
 * Builds and saves task template records for a mobility group. One path copies the
 * earliest-scheduled stored template for a group and preset into a fresh record set up to run as a
 * task. A family of build methods creates or refreshes preset templates with default action labels
 * and fixed sets of option flags. An inner AsyncTask sends a record to the server through a shared
 * DbOperations and reports the outcome in a progress dialog. The members rely on the application,
 * resources and logger captured by the constructor, and the save task also shares the outer
 * dbManager and saveInProgress fields.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;

import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

import java.util.Calendar;

/**
 * Holds the per-application state that the task methods and the inner save task read. It keeps no
 * collections of records; every method works on the record it is given or creates.
 */
public class TaskHelper {
    public static final int noneValue = 0;

    static {
        Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Logger taken from the application's dateTimeHelper; scheduleNowOnce also uses it as the
     * clock for createdMs.
     */
    public DateTimeHelper log;
    public Context context;
    /**
     * Source of every label string and toast text below; SaveTaskTemplateTask reads it in its
     * field initializers, so it must be set before that class is instantiated.
     */
    public Resources resources;
    public Lev_ThisApplication app;

    /**
     * Shared by every SaveTaskTemplateTask created from this helper; attachTask creates it on
     * first use, and later tasks reuse that instance.
     */
    public DbOperations dbManager = null;
    /**
     * Set and cleared by SaveTaskTemplateTask.doInBackground; it is read and written from the
     * background thread without synchronization.
     */
    public boolean saveInProgress = false;

    /**
     * Captures the application, its logger, the context and its resources, in that order. If a
     * step throws, the exception goes to app.logError and the fields not yet assigned stay null.
     */
    public TaskHelper(Lev_ThisApplication app) {
        final String TAG = "TaskHelper" + ".TaskHelper" + " NEW: ";

        try {
            this.app = app;
            this.log = app.dateTimeHelper;
            this.log.log(TAG);
            // The context comes from AppContextHolder, not from the app argument, and resources
            // are then read from that context.
            this.context = AppContextHolder.appContext;
            this.resources = context.getResources();

        } catch (Exception ex) {
            app.logError(TAG, ex, null);
        }
    }

    //region FunctionsTask

    public LocalDatabase.TaskTemplateTable.TaskRecord scheduleNowOnce(LevActivity_Main.MobilityGroup group, Integer category, Long timedEventMs, Long scheduledPeriodMs) {
        // Returns a new record cloned from a stored template, or null when the template table is
        // missing or no row matches. The group id and preset select the rows, and the earliest
        // NextScheduled_ms wins. Labels and the ten extra settings are copied unchanged. Creation
        // time, parent, flags, schedule and start time are then reset so the record acts as a
        // task. timedEventMs overrides the template's start time, and scheduledPeriodMs becomes
        // the repeat interval as given, including null.
        String TAG = String.format("%s.setActorObjectTaskScheduleNowOnce: ", "TaskHelper");
        LocalDatabase.TaskTemplateTable.TaskRecord edittaskTemplate = null;
        Cursor cursor = null;
        try {
            LocalDatabase.TaskTemplateTable.TaskRecord template;
            // Without the template table there is nothing to query; the method returns null before
            // any cursor is opened.
            if (app.localDatabase.taskTemplates == null) {
                log.log(TAG + "LTA.LD.TaskTemplates == null");
                return edittaskTemplate;
            }
            // Formatted with app.locale; group 7 and preset 2 produce RegGroupID=7 AND
            // TaskPreset=2.
            String where = String.format(app.locale, "RegGroupID=%d AND TaskPreset=%d", group.groupId.intValue(), category.intValue());
            // Ascending order on NextScheduled_ms puts the template due soonest in the first row,
            // and only that row is read.
            cursor = app.localDatabase.taskTemplates.query("" + where, "NextScheduled_ms ASC", null);
            // An empty result returns null; the finally block still closes the cursor on this
            // early return.
            if (cursor.moveToFirst()) {
                int ncols = cursor.getColumnCount();
                int nrows = cursor.getCount();
                log.log(String.format("%s TaskTemplates: ncols=%d, nrows=%d", TAG, ncols, nrows));
                // The row count is only logged; extra matching rows are ignored.
                template = app.localDatabase.taskTemplates.rowFromCursor(cursor);
            } else {
                log.log(String.format("%s TaskTemplates: row not found", TAG));
                return  edittaskTemplate;
            }
            // createRecord receives the group and the template's name, icon and preset, so the
            // copy stays in the same preset; the lines below copy the remaining labels and
            // settings field by field.
            edittaskTemplate = app.localDatabase.taskTemplates.createRecord(group, template.name, template.iconName, template.presetId);
            edittaskTemplate.labelC = template.labelC;
            edittaskTemplate.labelD = template.labelD;
            edittaskTemplate.startLabel = template.startLabel;
            edittaskTemplate.cancelLabel = template.cancelLabel;
            edittaskTemplate.nearPlaceLabel = template.nearPlaceLabel;
            edittaskTemplate.progress1Label = template.progress1Label;
            edittaskTemplate.progress2Label = template.progress2Label;
            edittaskTemplate.progress3Label = template.progress3Label;
            edittaskTemplate.completeLabel = template.completeLabel;
            edittaskTemplate.estCompleteLabel = template.estCompleteLabel;
            edittaskTemplate.photoLabel = template.photoLabel;
            edittaskTemplate.signatureLabel = template.signatureLabel;
            edittaskTemplate.stringLabel = template.stringLabel;
            edittaskTemplate.doubleLabel = template.doubleLabel;
            edittaskTemplate.longLabel = template.longLabel;
            edittaskTemplate.extraSetting1 = template.extraSetting1;
            edittaskTemplate.extraSetting2 = template.extraSetting2;
            edittaskTemplate.extraSetting3 = template.extraSetting3;
            edittaskTemplate.extraSetting4 = template.extraSetting4;
            edittaskTemplate.extraSetting5 = template.extraSetting5;
            edittaskTemplate.extraSetting6 = template.extraSetting6;
            edittaskTemplate.extraSetting7 = template.extraSetting7;
            edittaskTemplate.extraSetting8 = template.extraSetting8;
            edittaskTemplate.extraSetting9 = template.extraSetting9;
            edittaskTemplate.extraSetting10 = template.extraSetting10;

            // these are the fields that make this TaskTemplate a Task
            edittaskTemplate.createdMs = log.nowUtcMillis();
            // A null parent together with the current creation time marks this as a new top-level
            // record rather than a child of the template.
            edittaskTemplate.parentRef = null;
            // derive the task's flags from the template's flags
            edittaskTemplate.flags = Lev_ThisApplication.clearBits(template.flags | 2L, 4611686018427388412L);
            // This ORs in 0x40 after the clearBits step, so the mask above cannot remove it.
            edittaskTemplate.flags = edittaskTemplate.flags | 0x40L;
            // 192 is 0x80 | 0x40, so the 0x40 bit set on the previous line is one of the bits
            // tested; activeFlag stores the answer as 1 or 0.
            edittaskTemplate.activeFlag = Lev_ThisApplication.anyBitSetLong(edittaskTemplate.flags, 192L) ? 1L : 0L;
            // longValue unboxes the template's values; a null scheduledMs or dueMs throws here and
            // ends in the catch block below.
            edittaskTemplate.scheduledMs = template.scheduledMs.longValue();
            edittaskTemplate.dueMs = template.dueMs.longValue();
            edittaskTemplate.repeatMs = scheduledPeriodMs;
            // A null timedEventMs keeps the template's start time; any other value, including 0,
            // replaces it.
            if (timedEventMs == null) {
                edittaskTemplate.startMs = template.startMs;
            } else {
                edittaskTemplate.startMs = timedEventMs;
            }

            edittaskTemplate.applyTo(edittaskTemplate);
            return edittaskTemplate;
        } catch (Exception ex) {
            // An exception is logged and not rethrown; the method then returns whatever
            // edittaskTemplate holds, which is null if the failure came before createRecord and
            // otherwise the record as filled so far.
            app.logError(TAG, ex, null);
        } finally {
            // The cursor is closed on every path, including the early return when no row is found.
            if (cursor != null) {
                cursor.close();
            }
        }
        return edittaskTemplate;
    }

    /**
     * Saves one record on a worker thread. The caller calls attachTask, then execute. onPreExecute
     * opens a dialog with a visible progress bar, doInBackground returns null on success or a
     * message text on failure, and onPostExecute hides the bar and writes the outcome into the
     * dialog. Being an inner class, it reads the outer helper's resources, logger, app, dbManager
     * and saveInProgress.
     */
    public class SaveTaskTemplateTask extends AsyncTask<String, Integer, String> {

        /**
         * These initializers run when the task is constructed, so the outer resources must already
         * be non-null; title and saveLabel read the same string resource.
         */
        public String title = resources.getString(R.string.btn_save);
        public String savingMessage = resources.getString(R.string.toast_saving);
        public String saveLabel = resources.getString(R.string.btn_save);
        public YesNoDialog dialog = null;
        /**
         * Written by doInBackground and read by onPostExecute; it is only dereferenced there when
         * doInBackground returned no error text.
         */
        public DbOperations.DbResult result;
        public LocalDatabase.TaskTemplateTable.TaskRecord task = null;

        /**
         * Returns this so the call can be chained into execute. The record is held by reference,
         * so the id written back after a successful save is visible to the caller.
         */
        public SaveTaskTemplateTask attachTask(LocalDatabase.TaskTemplateTable.TaskRecord task) {
            this.task = task;
            // The manager is created once and kept on the outer helper; later tasks reuse it
            // instead of building a new one.
            if (dbManager == null) {
                dbManager = new DbOperations(app.config, app);
            }
            return this;
        }

        /**
         * Checks run in order: missing record, missing manager, then server access. The first that
         * fails sets the error text and skips the database call. A null return means the save was
         * reached and the server answered with a result; that covers a refused save as well, which
         * onPostExecute reports through result.resultText.
         */
        @Override
        public String doInBackground(String... arg) {
            String TAG = "TaskHelper" + ".DB_TMM_Save_Task.doInBackground: ";
            String taskerror = null;
            try {
                if (!saveInProgress) { // skip when a save is already running
                    saveInProgress = true;

                    // A null task means attachTask was not called with a record.
                    if (task == null) {
                        taskerror = resources.getString(R.string.toast_internal_error);
                        log.log(TAG + taskerror + ": EditTaskTemplateRC == null");
                    } else if (dbManager == null) {
                        taskerror = resources.getString(R.string.toast_internal_error);
                        log.log(TAG + taskerror + ": D == null");
                    } else if (!dbManager.checkServerAccess(TAG)) {
                        taskerror = resources.getString(R.string.toast_no_network);
                        log.log(TAG + taskerror);
                    } else {
                        log.log(TAG);
                        // The record's id, name and whole record go in one call; the manager
                        // decides between insert, update or delete and returns a result carrying
                        // returnCode, resultText and newId.
                        result = dbManager.insertOrUpdateOrDeleteTaskTemplate(task.id, task.name, task);

                        if (result == null) {
                            log.log(String.format("%s DB_TMM_Save dbRes == null", TAG));
                        } else {
                            log.log(String.format("%s DB_TMM_Save dbRes.ReturnCode=%d, dbRes.ResultText=%s", TAG, result.returnCode, result.resultText));
                            // Only a positive returnCode counts as stored; zero or negative leaves
                            // the id unchanged and skips the sync, with taskerror still null.
                            if (result.returnCode > 0) {
                                // update RC local copy id value
                                task.id = result.newId;
                                // The sync outcome is only logged, as status 3 on failure or 4 on
                                // success with the names from SyncStatus; it does not change the
                                // returned error text.
                                if (!dbManager.syncTaskTemplates()) {
                                    log.log(String.format(app.locale, "%s DBStatus = %d %s", TAG, 3, Lev_ThisApplication.SyncStatus.getStatusName(3)));
                                } else {
                                    log.log(String.format(app.locale, "%s DBStatus = %d %s", TAG, 4, Lev_ThisApplication.SyncStatus.getStatusName(4)));
                                }
                            }
                        }
                        // Only a null result produces an error here; a non-null result with
                        // returnCode <= 0 is passed on through the result field instead.
                        if (result == null) {
                            taskerror = resources.getString(R.string.toast_problem_database);
                        }
                    }
                } else {
                    // Reached only when saveInProgress was already true on entry; no database call
                    // is made in that case.
                    taskerror = resources.getString(R.string.toast_save_in_progress);
                    log.log(TAG + taskerror);
                }

            } catch (Exception ex) {
                // Any exception in the checks, the save or the sync is reported as a network
                // problem and logged with its stack through app.logError.
                taskerror = resources.getString(R.string.toast_problem_network);
                app.logError(TAG, ex, null);
            } finally {
                // The connection is closed on every path that has a manager, whether the save
                // succeeded, was refused or threw.
                if (dbManager != null) {
                    dbManager.closeConnection(TAG);
                }
            }
            // This runs after the finally block on every path, including the path that found a
            // save already running.
            saveInProgress = false;
            return taskerror;
        }

        /**
         * Picks one of three messages, each formatted as the save label, a colon and a text: the
         * error text from doInBackground, the server's resultText when returnCode <= 0, or the OK
         * button text. With a save label of Save and an error of No network, the dialog shows
         * Save: No network.
         */
        @Override
        public void onPostExecute(String taskerror) {
            String TAG = "TaskHelper" + ".DB_TMM_Save_Task.onPostExecute: ";
            try {
                log.log(TAG);
                // The dialog is touched only if onPreExecute managed to create it and the user has
                // not yet answered it; the same guard protects every later dialog update.
                if (dialog != null && !dialog.answered) {
                    dialog.progressBar.setVisibility(android.view.View.GONE);
                }
                if (taskerror != null) { // the doInBackground result explains the reason for the error
                    String errmsg = String.format("%s: %s", saveLabel, taskerror);
                    if (dialog != null && !dialog.answered) {
                        dialog.contentText1.setText(errmsg);
                        dialog.contentText1.setVisibility(android.view.View.VISIBLE);
                    }
                    log.log(String.format("%s taskerror=%s", TAG, taskerror));
                    return;
                }
                // Reaching this line means doInBackground returned null, which only happens when a
                // result was received, so result is non-null here.
                log.log(String.format("%s dbRes.ReturnCode=%d, dbRes.ResultText=%s", TAG, result.returnCode, result.resultText));
                String okmsg;
                // A stored record has a positive returnCode; zero or negative shows the server's
                // own resultText in place of the OK text.
                if (result.returnCode <= 0) {
                    okmsg = String.format("%s: %s", saveLabel, result.resultText);
                    if (dialog != null && !dialog.answered) {
                        dialog.contentText1.setText(okmsg);
                        dialog.contentText1.setVisibility(android.view.View.VISIBLE);
                    }
                    return;
                }
                // Success message: the save label followed by the OK button text.
                okmsg = String.format("%s: %s", saveLabel, resources.getString(R.string.btn_ok));
                if (dialog != null && !dialog.answered) {
                    dialog.contentText1.setText(okmsg);
                    dialog.contentText1.setVisibility(android.view.View.VISIBLE);
                }
            } catch (Exception ex) {
                // Any exception while building or showing the message is replaced by the generic
                // results-problem text, guarded by the same dialog check.
                String errmsg = resources.getString(R.string.toast_problem_results);
                if (dialog != null && !dialog.answered) {
                    dialog.contentText1.setText(errmsg);
                    dialog.contentText1.setVisibility(android.view.View.VISIBLE);
                }
                app.logError(TAG, ex, null);
            }
        }

        /**
         * Runs before doInBackground and creates the dialog that onPostExecute later updates. If
         * construction throws, dialog stays null and the result is then only logged.
         */
        @Override
        public void onPreExecute() {
            String TAG = "TaskHelper" + ".DB_TMM_Save_Task.onPreExecute: ";
            try {
                log.log(TAG);
                // The dialog shows the title, the saving message and a single close button,
                // attached to app.mainActivity.
                dialog = new YesNoDialog(title, null, savingMessage, null, null, null, resources.getString(R.string.btn_close), null, null, null, app.mainActivity, null);
                dialog.progressBar.setVisibility(android.view.View.VISIBLE);
            } catch (Exception ex) {
                app.logError(TAG, ex, null);
            }
        }

    }

    /**
     * Creates a new preset template when edittaskTemplate is null, or refreshes the given one in
     * place, then ORs in this preset's option flags. label is used only on the create path;
     * updateRecord receives the group, icon and presetId. The other build methods follow the same
     * pattern with their own fixed name, icon, preset id and flag set.
     */
    public LocalDatabase.TaskTemplateTable.TaskRecord buildTask(
            String label, String iconName, int presetId, LevActivity_Main.MobilityGroup group, LocalDatabase.TaskTemplateTable.TaskRecord edittaskTemplate) {

        // New records get every action label from the default edittask_label_action strings; an
        // existing record keeps the labels it already has.
        if (edittaskTemplate == null) {
            edittaskTemplate = app.localDatabase.taskTemplates.createRecord(group, label, iconName, presetId);
            edittaskTemplate.startLabel = resources.getString(R.string.edittask_label_action_start);
            edittaskTemplate.cancelLabel = resources.getString(R.string.edittask_label_action_cancel);
            edittaskTemplate.nearPlaceLabel = resources.getString(R.string.edittask_label_action_near_place);
            edittaskTemplate.progress1Label = resources.getString(R.string.edittask_label_action_progress1);
            edittaskTemplate.progress2Label = resources.getString(R.string.edittask_label_action_progress2);
            edittaskTemplate.progress3Label = resources.getString(R.string.edittask_label_action_progress3);
            edittaskTemplate.completeLabel = resources.getString(R.string.edittask_label_action_complete);
            edittaskTemplate.estCompleteLabel = resources.getString(R.string.edittask_label_action_est_complete);
            edittaskTemplate.photoLabel = resources.getString(R.string.edittask_label_action_photo);
            edittaskTemplate.signatureLabel = resources.getString(R.string.edittask_label_action_signature);
            edittaskTemplate.stringLabel = resources.getString(R.string.edittask_label_action_string);
            edittaskTemplate.doubleLabel = resources.getString(R.string.edittask_label_action_double);
            edittaskTemplate.longLabel = resources.getString(R.string.edittask_label_action_long);
        } else {
            // Existing records are updated through updateRecord with the group, icon and preset
            // id, and the same object is returned.
            app.localDatabase.taskTemplates.updateRecord(edittaskTemplate, group, iconName, presetId);
        }

        // preset option flags
        edittaskTemplate.flags = edittaskTemplate.flags | 0x800L | 0x1000L | 0x8000L | 0x8000000L | 0x20000000L |
                0x40000000L | 0x80000000L | 0x40000L;

        // The OR above adds 0xE8049800 to whatever flags the record already had. OR only sets
        // bits, so flags carried by a passed-in record are never cleared here. The L suffix on
        // 0x80000000L keeps the value positive as a long, so it sets only that one bit and not the
        // upper 32.
        return edittaskTemplate;
    }

    /**
     * Alarm preset, preset id 1. Unlike the other presets, its complete label is the OK button
     * text, and no option flags are ORed in, so the record's flags are left as createRecord or the
     * caller set them.
     */
    public LocalDatabase.TaskTemplateTable.TaskRecord buildAlarmTask(LevActivity_Main.MobilityGroup group, LocalDatabase.TaskTemplateTable.TaskRecord edittaskTemplate) {

        if (edittaskTemplate == null) {
            edittaskTemplate = edittaskTemplate = app.localDatabase.taskTemplates.createRecord(group, resources.getString(R.string.edittask_preset_alarmclock), "emoji_task_activity_91a_alarmclock_48", 1);
            edittaskTemplate.startLabel = resources.getString(R.string.edittask_label_action_start);
            edittaskTemplate.cancelLabel = resources.getString(R.string.edittask_label_action_cancel);
            edittaskTemplate.nearPlaceLabel = resources.getString(R.string.edittask_label_action_near_place);
            edittaskTemplate.progress1Label = resources.getString(R.string.edittask_label_action_progress1);
            edittaskTemplate.progress2Label = resources.getString(R.string.edittask_label_action_progress2);
            edittaskTemplate.progress3Label = resources.getString(R.string.edittask_label_action_progress3);
            edittaskTemplate.completeLabel = resources.getString(R.string.btn_ok);
            edittaskTemplate.estCompleteLabel = resources.getString(R.string.edittask_label_action_est_complete);
            edittaskTemplate.photoLabel = resources.getString(R.string.edittask_label_action_photo);
            edittaskTemplate.signatureLabel = resources.getString(R.string.edittask_label_action_signature);
            edittaskTemplate.stringLabel = resources.getString(R.string.edittask_label_action_string);
            edittaskTemplate.doubleLabel = resources.getString(R.string.edittask_label_action_double);
            edittaskTemplate.longLabel = resources.getString(R.string.edittask_label_action_long);
        } else {
            // The icon and preset id are fixed, so calling this on a record built by another
            // method switches it to the alarm preset.
            app.localDatabase.taskTemplates.updateRecord(edittaskTemplate, group, "emoji_task_activity_91a_alarmclock_48", 1);
        }
        // no options for the basic Alarm Clock

        return edittaskTemplate;
    }

    /**
     * Custom preset with preset id 0, the tools icon and the default labels.
     */
    public LocalDatabase.TaskTemplateTable.TaskRecord buildCustom1Task(LevActivity_Main.MobilityGroup group, LocalDatabase.TaskTemplateTable.TaskRecord edittaskTemplate) {

        if (edittaskTemplate == null) {
            edittaskTemplate = edittaskTemplate = app.localDatabase.taskTemplates.createRecord(group, resources.getString(R.string.edittask_preset_custom1), "emoji_task_activity_86_tools_48", 0);
            edittaskTemplate.startLabel = resources.getString(R.string.edittask_label_action_start);
            edittaskTemplate.cancelLabel = resources.getString(R.string.edittask_label_action_cancel);
            edittaskTemplate.nearPlaceLabel = resources.getString(R.string.edittask_label_action_near_place);
            edittaskTemplate.progress1Label = resources.getString(R.string.edittask_label_action_progress1);
            edittaskTemplate.progress2Label = resources.getString(R.string.edittask_label_action_progress2);
            edittaskTemplate.progress3Label = resources.getString(R.string.edittask_label_action_progress3);
            edittaskTemplate.completeLabel = resources.getString(R.string.edittask_label_action_complete);
            edittaskTemplate.estCompleteLabel = resources.getString(R.string.edittask_label_action_est_complete);
            edittaskTemplate.photoLabel = resources.getString(R.string.edittask_label_action_photo);
            edittaskTemplate.signatureLabel = resources.getString(R.string.edittask_label_action_signature);
            edittaskTemplate.stringLabel = resources.getString(R.string.edittask_label_action_string);
            edittaskTemplate.doubleLabel = resources.getString(R.string.edittask_label_action_double);
            edittaskTemplate.longLabel = resources.getString(R.string.edittask_label_action_long);
        } else {
            // Re-applies preset id 0 and the tools icon to an existing record.
            app.localDatabase.taskTemplates.updateRecord(edittaskTemplate, group, "emoji_task_activity_86_tools_48", 0);
        }
        // preset option flags
        edittaskTemplate.flags = edittaskTemplate.flags | 0x800L | 0x1000L | 0x40000L;

        // The OR above adds 0x800, 0x1000 and 0x40000, together 0x41800.
        return edittaskTemplate;
    }

    /**
     * Custom preset with preset id 999 and the list icon; its option flags are the same set
     * buildTask applies.
     */
    public LocalDatabase.TaskTemplateTable.TaskRecord buildCustomAllTask(LevActivity_Main.MobilityGroup group, LocalDatabase.TaskTemplateTable.TaskRecord edittaskTemplate) {

        if (edittaskTemplate == null) {
            edittaskTemplate = edittaskTemplate = app.localDatabase.taskTemplates.createRecord(group, resources.getString(R.string.edittask_preset_custom_all), "emoji_task_activity_84_list_48", 999);
            edittaskTemplate.startLabel = resources.getString(R.string.edittask_label_action_start);
            edittaskTemplate.cancelLabel = resources.getString(R.string.edittask_label_action_cancel);
            edittaskTemplate.nearPlaceLabel = resources.getString(R.string.edittask_label_action_near_place);
            edittaskTemplate.progress1Label = resources.getString(R.string.edittask_label_action_progress1);
            edittaskTemplate.progress2Label = resources.getString(R.string.edittask_label_action_progress2);
            edittaskTemplate.progress3Label = resources.getString(R.string.edittask_label_action_progress3);
            edittaskTemplate.completeLabel = resources.getString(R.string.edittask_label_action_complete);
            edittaskTemplate.estCompleteLabel = resources.getString(R.string.edittask_label_action_est_complete);
            edittaskTemplate.photoLabel = resources.getString(R.string.edittask_label_action_photo);
            edittaskTemplate.signatureLabel = resources.getString(R.string.edittask_label_action_signature);
            edittaskTemplate.stringLabel = resources.getString(R.string.edittask_label_action_string);
            edittaskTemplate.doubleLabel = resources.getString(R.string.edittask_label_action_double);
            edittaskTemplate.longLabel = resources.getString(R.string.edittask_label_action_long);
        } else {
            // Re-applies preset id 999 and the list icon to an existing record.
            app.localDatabase.taskTemplates.updateRecord(edittaskTemplate, group, "emoji_task_activity_84_list_48", 999);
        }
        // preset option flags
        edittaskTemplate.flags = edittaskTemplate.flags | 0x800L | 0x1000L | 0x8000L | 0x8000000L | 0x20000000L |
                0x40000000L | 0x80000000L | 0x40000L;

        // The OR above adds the same 0xE8049800 as buildTask.
        return edittaskTemplate;
    }

    /**
     * Document preset with preset id 101, the examine-document icon and the default labels.
     */
    public LocalDatabase.TaskTemplateTable.TaskRecord buildPatientDocumentTask(LevActivity_Main.MobilityGroup group, LocalDatabase.TaskTemplateTable.TaskRecord edittaskTemplate) {
        // Shared by both the create and update calls so the two paths cannot disagree on the
        // preset.
        int presetId = 101;

        if (edittaskTemplate == null) {
            edittaskTemplate = edittaskTemplate = app.localDatabase.taskTemplates.createRecord(group, resources.getString(R.string.edittask_preset_patient_document), "emoji_task_activity_84a_examine_document_48", presetId);
            edittaskTemplate.startLabel = resources.getString(R.string.edittask_label_action_start);
            edittaskTemplate.cancelLabel = resources.getString(R.string.edittask_label_action_cancel);
            edittaskTemplate.nearPlaceLabel = resources.getString(R.string.edittask_label_action_near_place);
            edittaskTemplate.progress1Label = resources.getString(R.string.edittask_label_action_progress1);
            edittaskTemplate.progress2Label = resources.getString(R.string.edittask_label_action_progress2);
            edittaskTemplate.progress3Label = resources.getString(R.string.edittask_label_action_progress3);
            edittaskTemplate.completeLabel = resources.getString(R.string.edittask_label_action_complete);
            edittaskTemplate.estCompleteLabel = resources.getString(R.string.edittask_label_action_est_complete);
            edittaskTemplate.photoLabel = resources.getString(R.string.edittask_label_action_photo);
            edittaskTemplate.signatureLabel = resources.getString(R.string.edittask_label_action_signature);
            edittaskTemplate.stringLabel = resources.getString(R.string.edittask_label_action_string);
            edittaskTemplate.doubleLabel = resources.getString(R.string.edittask_label_action_double);
            edittaskTemplate.longLabel = resources.getString(R.string.edittask_label_action_long);
        } else {
            // Re-applies preset id 101 and the document icon to an existing record.
            app.localDatabase.taskTemplates.updateRecord(edittaskTemplate, group, "emoji_task_activity_84a_examine_document_48", presetId);
        }

        // preset option flags
        edittaskTemplate.flags = edittaskTemplate.flags | 0x8000000L | 0x20000000L | 0x40000L;

        // The OR above adds 0x8000000, 0x20000000 and 0x40000, together 0x28040000, and leaves the
        // 0x800 and 0x1000 bits as they were.
        return edittaskTemplate;
    }

    /**
     * Prescribe preset with preset id 102. It uses the same medicine icon as the pill preset but a
     * different name and preset id.
     */
    public LocalDatabase.TaskTemplateTable.TaskRecord buildPatientPrescribeTask(LevActivity_Main.MobilityGroup group, LocalDatabase.TaskTemplateTable.TaskRecord edittaskTemplate) {
        // Shared by the create and update calls so both use preset 102.
        int presetId = 102;

        if (edittaskTemplate == null) {
            edittaskTemplate = edittaskTemplate = app.localDatabase.taskTemplates.createRecord(group, resources.getString(R.string.edittask_preset_patient_prescribe), "emoji_task_care_181_medicine2_48", presetId);
            edittaskTemplate.startLabel = resources.getString(R.string.edittask_label_action_start);
            edittaskTemplate.cancelLabel = resources.getString(R.string.edittask_label_action_cancel);
            edittaskTemplate.nearPlaceLabel = resources.getString(R.string.edittask_label_action_near_place);
            edittaskTemplate.progress1Label = resources.getString(R.string.edittask_label_action_progress1);
            edittaskTemplate.progress2Label = resources.getString(R.string.edittask_label_action_progress2);
            edittaskTemplate.progress3Label = resources.getString(R.string.edittask_label_action_progress3);
            edittaskTemplate.completeLabel = resources.getString(R.string.edittask_label_action_complete);
            edittaskTemplate.estCompleteLabel = resources.getString(R.string.edittask_label_action_est_complete);
            edittaskTemplate.photoLabel = resources.getString(R.string.edittask_label_action_photo);
            edittaskTemplate.signatureLabel = resources.getString(R.string.edittask_label_action_signature);
            edittaskTemplate.stringLabel = resources.getString(R.string.edittask_label_action_string);
            edittaskTemplate.doubleLabel = resources.getString(R.string.edittask_label_action_double);
            edittaskTemplate.longLabel = resources.getString(R.string.edittask_label_action_long);
        } else {
            // Re-applies preset id 102 and the medicine icon to an existing record.
            app.localDatabase.taskTemplates.updateRecord(edittaskTemplate, group, "emoji_task_care_181_medicine2_48", presetId);
        }

        // preset option flags
        edittaskTemplate.flags = edittaskTemplate.flags | 0x800L | 0x1000L | 0x8000L | 0x10000L | 0x20000L |
                0x8000000L | 0x20000000L | 0x40000L;

        // The OR above adds 0x28079800; it is the only preset that sets 0x10000 and 0x20000.
        return edittaskTemplate;
    }

    /**
     * First of three survey presets; buildSurvey2Task and buildSurvey3Task differ from it only in
     * name, icon and preset id.
     */
    public LocalDatabase.TaskTemplateTable.TaskRecord buildSurvey1Task(LevActivity_Main.MobilityGroup group, LocalDatabase.TaskTemplateTable.TaskRecord edittaskTemplate) {
        // Survey presets use ids 111, 112 and 113 in that order.
        int presetId = 111;
        if (edittaskTemplate == null) {
            edittaskTemplate = edittaskTemplate = app.localDatabase.taskTemplates.createRecord(group, resources.getString(R.string.edittask_preset_patient_survey1), "emoji_task_activity_118_one_48", presetId);
            edittaskTemplate.startLabel = resources.getString(R.string.edittask_label_action_start);
            edittaskTemplate.cancelLabel = resources.getString(R.string.edittask_label_action_cancel);
            edittaskTemplate.nearPlaceLabel = resources.getString(R.string.edittask_label_action_near_place);
            edittaskTemplate.progress1Label = resources.getString(R.string.edittask_label_action_progress1);
            edittaskTemplate.progress2Label = resources.getString(R.string.edittask_label_action_progress2);
            edittaskTemplate.progress3Label = resources.getString(R.string.edittask_label_action_progress3);
            edittaskTemplate.completeLabel = resources.getString(R.string.edittask_label_action_complete);
            edittaskTemplate.estCompleteLabel = resources.getString(R.string.edittask_label_action_est_complete);
            edittaskTemplate.photoLabel = resources.getString(R.string.edittask_label_action_photo);
            edittaskTemplate.signatureLabel = resources.getString(R.string.edittask_label_action_signature);
            edittaskTemplate.stringLabel = resources.getString(R.string.edittask_label_action_string);
            edittaskTemplate.doubleLabel = resources.getString(R.string.edittask_label_action_double);
            edittaskTemplate.longLabel = resources.getString(R.string.edittask_label_action_long);
        } else {
            app.localDatabase.taskTemplates.updateRecord(edittaskTemplate, group, "emoji_task_activity_118_one_48", presetId);
        }
        // preset option flags
        edittaskTemplate.flags = edittaskTemplate.flags | 0x800L | 0x1000L | 0x20000000L | 0x80000000L | 0x40000L;

        return edittaskTemplate;
    }

    /**
     * Second survey preset, preset id 112 and the number-two icon, with the same labels and flags
     * as the first.
     */
    public LocalDatabase.TaskTemplateTable.TaskRecord buildSurvey2Task(LevActivity_Main.MobilityGroup group, LocalDatabase.TaskTemplateTable.TaskRecord edittaskTemplate) {
        // Shared by the create and update calls so both use preset 112.
        int presetId = 112;
        if (edittaskTemplate == null) {
            edittaskTemplate = edittaskTemplate = app.localDatabase.taskTemplates.createRecord(group, resources.getString(R.string.edittask_preset_patient_survey2), "emoji_task_activity_119_two_48", presetId);
            edittaskTemplate.startLabel = resources.getString(R.string.edittask_label_action_start);
            edittaskTemplate.cancelLabel = resources.getString(R.string.edittask_label_action_cancel);
            edittaskTemplate.nearPlaceLabel = resources.getString(R.string.edittask_label_action_near_place);
            edittaskTemplate.progress1Label = resources.getString(R.string.edittask_label_action_progress1);
            edittaskTemplate.progress2Label = resources.getString(R.string.edittask_label_action_progress2);
            edittaskTemplate.progress3Label = resources.getString(R.string.edittask_label_action_progress3);
            edittaskTemplate.completeLabel = resources.getString(R.string.edittask_label_action_complete);
            edittaskTemplate.estCompleteLabel = resources.getString(R.string.edittask_label_action_est_complete);
            edittaskTemplate.photoLabel = resources.getString(R.string.edittask_label_action_photo);
            edittaskTemplate.signatureLabel = resources.getString(R.string.edittask_label_action_signature);
            edittaskTemplate.stringLabel = resources.getString(R.string.edittask_label_action_string);
            edittaskTemplate.doubleLabel = resources.getString(R.string.edittask_label_action_double);
            edittaskTemplate.longLabel = resources.getString(R.string.edittask_label_action_long);
        } else {
            app.localDatabase.taskTemplates.updateRecord(edittaskTemplate, group, "emoji_task_activity_119_two_48", presetId);
        }
        // preset option flags
        edittaskTemplate.flags = edittaskTemplate.flags | 0x800L | 0x1000L | 0x20000000L | 0x80000000L | 0x40000L;

        return edittaskTemplate;
    }

    /**
     * Third survey preset, preset id 113 and the number-three icon, with the same labels and flags
     * as the first.
     */
    public LocalDatabase.TaskTemplateTable.TaskRecord buildSurvey3Task(LevActivity_Main.MobilityGroup group, LocalDatabase.TaskTemplateTable.TaskRecord edittaskTemplate) {
        // Shared by the create and update calls so both use preset 113.
        int presetId = 113;
        if (edittaskTemplate == null) {
            edittaskTemplate = edittaskTemplate = app.localDatabase.taskTemplates.createRecord(group, resources.getString(R.string.edittask_preset_patient_survey3), "emoji_task_activity_120_three_48", presetId);
            edittaskTemplate.startLabel = resources.getString(R.string.edittask_label_action_start);
            edittaskTemplate.cancelLabel = resources.getString(R.string.edittask_label_action_cancel);
            edittaskTemplate.nearPlaceLabel = resources.getString(R.string.edittask_label_action_near_place);
            edittaskTemplate.progress1Label = resources.getString(R.string.edittask_label_action_progress1);
            edittaskTemplate.progress2Label = resources.getString(R.string.edittask_label_action_progress2);
            edittaskTemplate.progress3Label = resources.getString(R.string.edittask_label_action_progress3);
            edittaskTemplate.completeLabel = resources.getString(R.string.edittask_label_action_complete);
            edittaskTemplate.estCompleteLabel = resources.getString(R.string.edittask_label_action_est_complete);
            edittaskTemplate.photoLabel = resources.getString(R.string.edittask_label_action_photo);
            edittaskTemplate.signatureLabel = resources.getString(R.string.edittask_label_action_signature);
            edittaskTemplate.stringLabel = resources.getString(R.string.edittask_label_action_string);
            edittaskTemplate.doubleLabel = resources.getString(R.string.edittask_label_action_double);
            edittaskTemplate.longLabel = resources.getString(R.string.edittask_label_action_long);
        } else {
            app.localDatabase.taskTemplates.updateRecord(edittaskTemplate, group, "emoji_task_activity_120_three_48", presetId);
        }
        // preset option flags
        edittaskTemplate.flags = edittaskTemplate.flags | 0x800L | 0x1000L | 0x20000000L | 0x80000000L | 0x40000L;

        // Each survey preset ORs in 0x800, 0x1000, 0x20000000, 0x80000000 and 0x40000, together
        // 0xA0041800.
        return edittaskTemplate;
    }

    /**
     * Pill preset with preset id 2, sharing the medicine icon with the prescribe preset.
     */
    public LocalDatabase.TaskTemplateTable.TaskRecord buildPillTask(LevActivity_Main.MobilityGroup group, LocalDatabase.TaskTemplateTable.TaskRecord edittaskTemplate) {

        if (edittaskTemplate == null) {
            edittaskTemplate = edittaskTemplate = app.localDatabase.taskTemplates.createRecord(group, resources.getString(R.string.edittask_preset_pill), "emoji_task_care_181_medicine2_48", 2);
            edittaskTemplate.startLabel = resources.getString(R.string.edittask_label_action_start);
            edittaskTemplate.cancelLabel = resources.getString(R.string.edittask_label_action_cancel);
            edittaskTemplate.nearPlaceLabel = resources.getString(R.string.edittask_label_action_near_place);
            edittaskTemplate.progress1Label = resources.getString(R.string.edittask_label_action_progress1);
            edittaskTemplate.progress2Label = resources.getString(R.string.edittask_label_action_progress2);
            edittaskTemplate.progress3Label = resources.getString(R.string.edittask_label_action_progress3);
            // The complete action is labelled with the confirm button text rather than the default
            // complete label.
            edittaskTemplate.completeLabel = resources.getString(R.string.btn_confirm);
            edittaskTemplate.estCompleteLabel = resources.getString(R.string.edittask_label_action_est_complete);
            edittaskTemplate.photoLabel = resources.getString(R.string.edittask_label_action_photo);
            edittaskTemplate.signatureLabel = resources.getString(R.string.edittask_label_action_signature);
            edittaskTemplate.stringLabel = resources.getString(R.string.edittask_label_action_string);
            edittaskTemplate.doubleLabel = resources.getString(R.string.edittask_label_action_double);
            edittaskTemplate.longLabel = resources.getString(R.string.edittask_label_action_long);
        } else {
            // Re-applies preset id 2 and the medicine icon to an existing record.
            app.localDatabase.taskTemplates.updateRecord(edittaskTemplate, group, "emoji_task_care_181_medicine2_48", 2);
        }
        // preset option flags
        edittaskTemplate.flags = edittaskTemplate.flags | 0x40000L;

        // Only 0x40000 is ORed in, the one bit that every preset except the alarm adds.
        return edittaskTemplate;
    }

    /**
     * Question preset with preset id 3, where the cancel and complete actions double as the no and
     * yes answers.
     */
    public LocalDatabase.TaskTemplateTable.TaskRecord buildQuestionTask(LevActivity_Main.MobilityGroup group, LocalDatabase.TaskTemplateTable.TaskRecord edittaskTemplate) {

        if (edittaskTemplate == null) {
            edittaskTemplate = edittaskTemplate = app.localDatabase.taskTemplates.createRecord(group, resources.getString(R.string.edittask_preset_question), "emoji_task_activity_93_question_48", 3);
            edittaskTemplate.startLabel = resources.getString(R.string.edittask_label_action_start);
            // The cancel action reads as the no button text, pairing with the yes text on the
            // complete label below.
            edittaskTemplate.cancelLabel = resources.getString(R.string.btn_no);
            edittaskTemplate.nearPlaceLabel = resources.getString(R.string.edittask_label_action_near_place);
            edittaskTemplate.progress1Label = resources.getString(R.string.edittask_label_action_progress1);
            edittaskTemplate.progress2Label = resources.getString(R.string.edittask_label_action_progress2);
            edittaskTemplate.progress3Label = resources.getString(R.string.edittask_label_action_progress3);
            edittaskTemplate.completeLabel = resources.getString(R.string.btn_yes);
            edittaskTemplate.estCompleteLabel = resources.getString(R.string.edittask_label_action_est_complete);
            edittaskTemplate.photoLabel = resources.getString(R.string.edittask_label_action_photo);
            edittaskTemplate.signatureLabel = resources.getString(R.string.edittask_label_action_signature);
            edittaskTemplate.stringLabel = resources.getString(R.string.edittask_label_action_string);
            edittaskTemplate.doubleLabel = resources.getString(R.string.edittask_label_action_double);
            edittaskTemplate.longLabel = resources.getString(R.string.edittask_label_action_long);
        } else {
            // Re-applies preset id 3 and the question icon to an existing record; existing labels,
            // including any yes and no labels, are not reset.
            app.localDatabase.taskTemplates.updateRecord(edittaskTemplate, group, "emoji_task_activity_93_question_48", 3);
        }
        // preset option flags
        edittaskTemplate.flags = edittaskTemplate.flags | 0x800L | 0x40000L;

        // The OR above adds 0x800 and 0x40000, together 0x40800.
        return edittaskTemplate;
    }

    //endregion

}
