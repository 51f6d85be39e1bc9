package app.ui.handlers;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import tasks.model.TaskRecord;

/**
 * Holds the task editor's views and the task being edited. This class assigns none of its public
 * fields except the two bitmaps. Callers must set the views, resources, logger, app and taskRecord
 * before any method runs.
 */
public class EditTaskDialog
{
    private static final String TAG = "Dialog_EditTask";

    public String dialogTitle;
    public Lev_ThisApplication app;
    public Resources resources;
    public LayoutDialog contactPicker;
    public TextView extraLabel, actorHint, etaSummaryLabel, durationValueLabel, acteeHint;
    public ToggleButton nonRoutineToggle, confirmNoticeToggle, autoEtaToggle, autoSmsToggle;
    public ToggleButton allowSnooze, advanceRiskToggle, careAcrossRebootToggle, inducesActivityToggle, patientAppToggle;
    public ToggleButton addTaskCustomAllToggle, addTaskPillToggle, addTaskAlarmClockToggle, addTaskQuestionToggle;
    public ToggleButton addTaskPatientDocumentToggle, addTaskPatientPrescribeToggle, presetPatientSurvey1, presetPatientSurvey2, presetPatientSurvey3;
    public ToggleButton addTaskCustom1Toggle;
    public ToggleButton firstOptionToggle, secondOptionToggle, thirdOptionToggle;

    public LinearLayout contentLayout, detailsLayout, detailsRow;

    public ToggleButton actionPhotoToggle, actionPhotoSmsToggle, actionProgress1Toggle, actionProgress1SmsToggle, actionProgress2Toggle;
    public ToggleButton actionProgress2SmsToggle, actionProgress3Toggle, actionProgress3SmsToggle, actionStartToggle, actionStartSmsToggle;
    public ToggleButton actionStringToggle, actionStringSmsToggle, actionLongToggle, actionLongSmsToggle, actionDoubleToggle;
    public ToggleButton actionDoubleSmsToggle, actionCancelToggle, actionCancelSmsToggle;

    public TaskRecord taskRecord;
    /**
     * Start time used by renderSchedule when it is given no schedule time.
     */
    public long dayStartMillis;
    public ImageView fromPlaceImage, altImageView;
    public Bitmap imageBitmap = null, altImageBitmap = null;
    public DateTimeHelper logger;

    /**
     * Shows taskRecord's preset. It checks the matching toggle, writes "<selected> - <name>" into
     * extraLabel, then renders the rest of the task.
     */
    public void renderPreset()
    {
        String msg = String.format("%s.renderPreset: ", TAG);

        // Every preset toggle is cleared first so at most one is checked after the switch. A new
        // preset toggle must also be cleared here, or it can stay on from an earlier call.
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

        // Both hints are rewritten on every call, whatever the preset.
        actorHint.setText(String.format("%s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.tasks_actor_explain)));
        acteeHint.setText(String.format("%s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.tasks_actee_explain)));

        // presetId is unboxed here, so a null presetId throws NullPointerException before
        // extraLabel is written. Id 301 and every 2xx id except 201 and 224 only change the label
        // and leave all preset toggles off. Ids 201, 224 and any unlisted id all check
        // addTaskCustomAllToggle but show different names.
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

            default:
                addTaskCustomAllToggle.setChecked(true);
                extraLabel.setText(String.format("%s - %s", resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_selected), resources.getString(com.torrenia.mobility.trustedlocationaid.R.string.edittask_preset_24_custom)));
                break;
        }

        // renderTask runs only after the toggles and the label reflect the new preset.
        renderTask();
    }

    /**
     * Shows the start clock and the duration with the end clock, and writes all three times into
     * taskRecord. A null eta falls back to dayStartMillis and a null duration to zero, in which
     * case the end equals the start.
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

        // The second line is the end time. For example, a 09:00 eta plus 5,400,000 ms (90 minutes)
        // shows 10:30.
        String etdClockStr = String.format("%s\n%s",
                logger.formatTwoUnits(durationMillis),
                logger.formatMillis(etaMillis + durationMillis, "HH:mm"));

        durationValueLabel.setText(etdClockStr);

        // The tags keep the raw millisecond values next to the formatted text. The record is
        // filled from them right after, so taskRecord always matches what the labels show.
        autoEtaToggle.setTag(etaMillis);
        autoSmsToggle.setTag(etaMillis);
        etaSummaryLabel.setTag(etaMillis);
        durationValueLabel.setTag(durationMillis);

        // These casts hold because the tags were just set to Long values above.
        taskRecord.scheduleMillis = (Long)etaSummaryLabel.getTag();
        taskRecord.durationMillis = (Long)durationValueLabel.getTag();
        // With the example above, this stores the 10:30 instant as the end.
        taskRecord.endMillis = taskRecord.scheduleMillis + taskRecord.durationMillis;
    }


    /**
     * Packs every toggle of the dialog into one 64-bit mask in taskRecord.flags and derives
     * autoNotifyMode from it. Each action has one bit for the action itself and one for its SMS.
     */
    public void collectFlags()
    {
        // Flags are rebuilt from the toggles alone. Any bit of the earlier taskRecord.flags that
        // has no toggle here, such as 0x1, 0x4 or bit 63, is zero after the assignment below.
        long flags = 0L;
        // The sense is inverted here. Bit 0x2 is set when the non-routine toggle is off and
        // cleared when it is on.
        flags = flags | ((nonRoutineToggle.isChecked()) ? 0L : 0x2L);
        flags = flags | ((confirmNoticeToggle.isChecked()) ? 0x20L : 0L);

        flags = flags | ((autoEtaToggle.isChecked()) ? 0x40L : 0L);
        flags = flags | ((autoSmsToggle.isChecked()) ? 0x80L : 0L);

        flags = flags | ((actionPhotoToggle.isChecked()) ? 0x800L : 0L);
        flags = flags | ((actionProgress1Toggle.isChecked()) ? 0x1000L : 0L);
        flags = flags | ((actionProgress2Toggle.isChecked()) ? 0x8000L : 0L);
        flags = flags | ((actionProgress3Toggle.isChecked()) ? 0x10000L : 0L);
        flags = flags | ((actionStartToggle.isChecked()) ? 0x20000L : 0L);

        flags = flags | ((actionStringToggle.isChecked()) ? 0x8000000L : 0L);
        flags = flags | ((actionLongToggle.isChecked()) ? 0x20000000L : 0L);
        // The L suffix keeps bit 31 a positive long. As an int literal it would be negative, and
        // widening it to long would also set bits 32 to 63.
        flags = flags | ((actionDoubleToggle.isChecked()) ? 0x80000000L : 0L);
        flags = flags | ((actionCancelToggle.isChecked()) ? 0x40000000L : 0L);

        flags = flags | ((allowSnooze.isChecked()) ? 0x80000L : 0L);
        flags = flags | ((advanceRiskToggle.isChecked()) ? 0x40000L : 0L);

        // each SMS bit is its action's bit shifted left by 30
        flags = flags | ((actionPhotoSmsToggle.isChecked()) ? 0x20000000000L : 0L);
        flags = flags | ((actionProgress1SmsToggle.isChecked()) ? 0x40000000000L : 0L);
        flags = flags | ((actionProgress2SmsToggle.isChecked()) ? 0x200000000000L : 0L);
        flags = flags | ((actionProgress3SmsToggle.isChecked()) ? 0x400000000000L : 0L);
        flags = flags | ((actionStartSmsToggle.isChecked()) ? 0x800000000000L : 0L);

        flags = flags | ((actionStringSmsToggle.isChecked()) ? 0x200000000000000L : 0L);
        flags = flags | ((actionLongSmsToggle.isChecked()) ? 0x800000000000000L : 0L);
        flags = flags | ((actionDoubleSmsToggle.isChecked()) ? 0x2000000000000000L : 0L);
        flags = flags | ((actionCancelSmsToggle.isChecked()) ? 0x1000000000000000L : 0L);
        flags = flags | ((careAcrossRebootToggle.isChecked()) ? 0x2000000000000L : 0L);
        flags = flags | ((inducesActivityToggle.isChecked()) ? 0x1000000000000L : 0L);

        // Bit 62 is the highest bit used. The sign bit 63 is never set, so the stored mask is
        // never negative.
        flags = flags | ((patientAppToggle.isChecked()) ? 0x4000000000000000L : 0L);

        // autoNotifyMode is derived from this value just below, so the two always change together.
        taskRecord.flags = flags;

        // set when the auto-ETA or auto-SMS bit is on
        taskRecord.autoNotifyMode = 0L;
        if (Lev_ThisApplication.anyBitSetLong(taskRecord.flags, 0x40L | 0x80L) )
            taskRecord.autoNotifyMode = 1L;
    }


    /**
     * Sets the main image or, with useAlt, the alternate one. The field, the view tag and the
     * shown bitmap are updated together. The tag holds what app.iconSet.encodeBitmap returns
     * rather than the bitmap.
     */
    public void setTaskInfoImage(Bitmap newImage, boolean useAlt)
    {
        String msg = String.format("%s.setTaskInfoImage: ", TAG);
        logger.log(msg);

        if ((useAlt))
        {
            this.altImageBitmap = newImage;
            altImageView.setTag(app.iconSet.encodeBitmap(newImage));
            altImageView.setImageBitmap(newImage);
            altImageView.invalidate();
        }
        else
        {
            this.imageBitmap = newImage;
            fromPlaceImage.setTag(app.iconSet.encodeBitmap(newImage));
            fromPlaceImage.setImageBitmap(newImage);
            fromPlaceImage.invalidate();
        }
    }


    /**
     * The header is dialogTitle followed by a colon. A non-null title goes on a second line, so
     * "Edit" and "Walk" give "Edit:\nWalk". An empty title still adds the line break.
     */
    public void setTaskTitle(String title)
    {
        String msg = String.format("%s.setTaskTitle: ", TAG);

        if (title == null)
        {
            contactPicker.setHeaderText(String.format("%s:", dialogTitle));
        }
        else
        {
            contactPicker.setHeaderText(String.format("%s:\n%s", dialogTitle, title));
        }
    }


}
