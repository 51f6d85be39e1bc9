package app.ui.handlers;

import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import app.log.DateTimeHelper;
import app.ui.handlers.LocalDatabase.GroupPlacesTable.PlaceRow;
import app.ui.handlers.LocalDatabase.TaskTemplateTable.TaskRecord;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Holds the views and state of the task edit dialog. The fields are public and are assigned from
 * outside, so each must be populated before renderTask is called.
 */
public class EditTaskDialog
{
//-#-#- P-R-O-P-E-R-T-I-E-S -#-#-#

    public DateTimeHelper logger;
    public Resources res;
    public Lev_ThisApplication app;
    public ContactPicker contactPicker;

    /**
     * This is the record rendered by renderTask; that method fills in null place IDs and a null
     * statusDate on it.
     */
    public TaskRecord myEditTaskRecord;
    /**
     * May be null, meaning no from-place row is selected. renderTask then shows the select prompt.
     */
    public PlaceRow myFromPlaceRC = null;
    /**
     * May be null, meaning no to-place row is selected. renderTask then shows the select prompt.
     */
    public PlaceRow myToPlaceRC = null;

    public String actorMemberLabel;
    public String lateArrivingTemplate;
    public boolean allDay;

    // EditTask Dialog Views
    public LinearLayout pageLayout;
    public LinearLayout headerLayout;
    public LinearLayout contentLayout;
    public LinearLayout footerLayout;
    public ToggleButton expandToggle;

    public TextView editTitleView;
    public EditText taskNameEdit;
    public EditText descriptionEdit;
    public TextView taskDetailsView;

    public ImageView emojiIcon;
    public ImageView emojiBlankIcon;

    public ImageView actorIcon;
    public TextView actorLabelView;
    public TextView actorIdentifiersView;
    public ImageView objectIcon;
    public TextView objectLabelView;
    public TextView objectIdentifiersView;

    public LinearLayout photoLayout;
    public ImageView photoImage;
    public ImageView mapImage;
    public TextView photoCaptionView;
    public TextView mapCaptionView;

    public LinearLayout fromPlaceLayout;
    public LinearLayout toPlaceLayout;
    public ToggleButton fromPlaceToggle;
    public ToggleButton toPlaceToggle;
    public TextView fromPlaceIconView;
    public TextView toPlaceIconView;
    public TextView fromPlaceIdentifiersView;
    public TextView toPlaceIdentifiersView;

    public ToggleButton alarmToggle;
    public ToggleButton etaToggle;
    public ToggleButton autoEtaToggle;
    public ToggleButton autoSmsToggle;
    public ToggleButton hiddenToggle;
    public LinearLayout autoOptionsLayout;
    public LinearLayout autoDetailsLayout;

    public LinearLayout actionCancelSection;
    public LinearLayout actionStartSection;
    public LinearLayout actionProgress1Section;
    public LinearLayout actionProgress2Section;
    public LinearLayout actionProgress3Section;
    public LinearLayout actionPhotoSection;
    public LinearLayout actionStringSection;
    public LinearLayout actionLongSection;
    public LinearLayout actionDoubleSection;
    public LinearLayout hiddenSection;
    public LinearLayout actionToPlaceLayout;
    public LinearLayout actionEstCompleteLayout;
    public LinearLayout actionCompleteLayout;

    public ToggleButton actionCancelToggle;
    public ToggleButton actionCancelSmsToggle;
    public LinearLayout actionCancelLayout;
    public TextView actionCancelPromptText;
    public EditText actionCancelPromptEdit;
    public EditText actionCancelSmsFormatEdit;

    public ToggleButton actionStartToggle;
    public ToggleButton actionStartSmsToggle;
    public LinearLayout actionStartLayout;
    public TextView actionStartPromptText;
    public EditText actionStartPromptEdit;
    public EditText actionStartSmsFormatEdit;

    public ToggleButton actionProgress1Toggle;
    public ToggleButton actionProgress1SmsToggle;
    public LinearLayout actionProgress1Layout;
    public TextView actionProgress1PromptText;
    public EditText actionProgress1PromptEdit;
    public EditText actionProgress1SmsFormatEdit;

    public ToggleButton actionProgress2Toggle;
    public ToggleButton actionProgress2SmsToggle;
    public LinearLayout actionProgress2Layout;
    public TextView actionProgress2PromptText;
    public EditText actionProgress2PromptEdit;
    public EditText actionProgress2SmsFormatEdit;

    public ToggleButton actionProgress3Toggle;
    public ToggleButton actionProgress3SmsToggle;
    public LinearLayout actionProgress3Layout;
    public TextView actionProgress3PromptText;
    public EditText actionProgress3PromptEdit;
    public EditText actionProgress3SmsFormatEdit;

    public ToggleButton actionPhotoToggle;
    public ToggleButton actionPhotoSmsToggle;
    public LinearLayout actionPhotoLayout;
    public TextView actionPhotoPromptText;
    public EditText actionPhotoPromptEdit;
    public EditText actionPhotoSmsFormatEdit;

    public ToggleButton actionStringToggle;
    public ToggleButton actionStringSmsToggle;
    public LinearLayout actionStringLayout;
    public TextView actionStringPromptText;
    public EditText actionStringPromptEdit;
    public EditText actionStringSmsFormatEdit;

    public ToggleButton actionLongToggle;
    public ToggleButton actionLongSmsToggle;
    public LinearLayout actionLongLayout;
    public TextView actionLongPromptText;
    public EditText actionLongPromptEdit;
    public EditText actionLongSmsFormatEdit;

    public ToggleButton actionDoubleToggle;
    public ToggleButton actionDoubleSmsToggle;
    public LinearLayout actionDoubleLayout;
    public TextView actionDoublePromptText;
    public EditText actionDoublePromptEdit;
    public EditText actionDoubleSmsFormatEdit;

    public ToggleButton actionRestartToggle;
    public ToggleButton actionRestartSmsToggle;
    public LinearLayout actionRestartLayout;
    public TextView actionRestartPromptText;
    public EditText actionRestartPromptEdit;
    public EditText actionRestartSmsFormatEdit;

    public ToggleButton actionConfirmToggle;
    public ToggleButton actionConfirmSmsToggle;
    public LinearLayout actionConfirmLayout;
    public TextView actionConfirmPromptText;
    public EditText actionConfirmPromptEdit;
    public EditText actionConfirmSmsFormatEdit;

    public ToggleButton allowSnooze;
    public ToggleButton snoozeSmsToggle;
    public LinearLayout snoozeLayout;
    public TextView snoozePromptText;
    public EditText snoozePromptEdit;
    public EditText snoozeSmsFormatEdit;

    public ToggleButton systemToggle;
    public ToggleButton systemSmsToggle;
    public LinearLayout systemLayout;
    public TextView systemPromptText;
    public EditText systemPromptEdit;
    public EditText systemSmsFormatEdit;

//-#-#- M-E-T-H-O-D-S -#-#-#

    public void renderTask()
    {
        // Fills every dialog view from myEditTaskRecord and the two place rows, which may be null.
        // It also writes defaults back into the record: fromPlaceID, placeID and statusDate are
        // set when null, so calling it changes the record. The record, app, res, logger,
        // contactPicker and all view fields must be non-null before the call.
        String desc = String.format("%s.renderTask: ", "Dialog_EditTask");

        taskNameEdit.setText(myEditTaskRecord.taskName);
        taskNameEdit.setEnabled(true);

        if (myEditTaskRecord.taskID == null)
        {
            editTitleView.setText(String.format(app.locale, "%s",res.getString(R.string.tasks_new_task)));
        }
        else
        {
            editTitleView.setText(String.format(app.locale, "%s : %d",res.getString(R.string.tasks_edit_task), myEditTaskRecord.taskID));
        }


        emojiIcon.setImageDrawable(app.iconSet.emojiTileIcon(myEditTaskRecord.emojiCode));
        emojiBlankIcon.setImageDrawable(app.iconSet.emojiBlankDrawable(myEditTaskRecord.emojiCode));

        // Actor member
        actorIcon.setImageDrawable(app.iconSet.groupIconFromMember(myEditTaskRecord));
        actorIcon.setVisibility(View.VISIBLE);
        // The padding is 1 dp when the member has an image and 6 dp otherwise, converted to pixels
        // and truncated by the int cast. For example, density 1.5 gives 1 px or 9 px, and density
        // 2.0 gives 2 px or 12 px.
        int sidesInDp = (int)((myEditTaskRecord.actorMemberImage != null?1:6)*app.displayMetrics.density);
        actorIcon.setPadding(sidesInDp, sidesInDp, sidesInDp, sidesInDp);
        if (myEditTaskRecord.actorMemberLabel == null)
        {
            logger.wandToLog(String.format("%s ActorMemberLabel IS NULL. Using %s", desc, res.getString(R.string.task_actor_any_member)));
            // When no actor label is set, the shown text depends on app.useUserLabel: "any user"
            // when true, "any member" when false. The log line above always names the member
            // string.
            actorLabelView.setText(res.getString(app.useUserLabel?R.string.task_actor_any_user :R.string.task_actor_any_member));
        }
        else
        {
            logger.wandToLog(String.format("%s ActorMemberLabel = %s", desc, myEditTaskRecord.actorMemberLabel));
            actorLabelView.setText(myEditTaskRecord.actorMemberLabel);
        }

        // Object member
        objectIcon.setImageDrawable(app.iconSet.groupIconFromGroup(myEditTaskRecord));
        objectIcon.setVisibility(View.VISIBLE);
        // Same rule for the object icon: 1 dp with an image, 6 dp without, scaled by density and
        // truncated.
        sidesInDp = (int)((myEditTaskRecord.objectMemberImage != null?1:6)*app.displayMetrics.density);
        objectIcon.setPadding(sidesInDp, sidesInDp, sidesInDp, sidesInDp);
        if (myEditTaskRecord.objectMemberLabel == null)
        {
            logger.wandToLog(String.format("%s ObjectMemberLabel IS NULL. Using %s", desc, res.getString(R.string.task_actor_any_member)));
            // Same fallback as the actor label, with the condition written negated. The result is
            // still "any member" unless useUserLabel is true.
            objectLabelView.setText(res.getString((!app.useUserLabel)?R.string.task_actor_any_member:R.string.task_actor_any_user ));
        }
        else
        {
            logger.wandToLog(String.format("%s ObjectMemberLabel = %s", desc, myEditTaskRecord.objectMemberLabel));
            objectLabelView.setText(myEditTaskRecord.objectMemberLabel);
        }

        // Null label or name is shown as an empty string; String.format would otherwise print the
        // word "null". Each view shows the placeholder pairs $m/$M, $o/$O, $f/$F and $p/$P with
        // their current values.
        actorIdentifiersView.setText(String.format(app.locale, "$m = %s\n$M = %s",
                myEditTaskRecord.actorMemberLabel == null ? "" : myEditTaskRecord.actorMemberLabel,
                myEditTaskRecord.actorMemberName == null ? "" : myEditTaskRecord.actorMemberName));

        objectIdentifiersView.setText(String.format(app.locale, "$o = %s\n$O = %s",
                myEditTaskRecord.objectMemberLabel == null ? "" : myEditTaskRecord.objectMemberLabel,
                myEditTaskRecord.objectMemberName == null ? "" : myEditTaskRecord.objectMemberName));

        fromPlaceLayout.setVisibility(View.VISIBLE);
        // The layout's tag is set to its toggle, so code that holds only the layout can reach the
        // toggle.
        fromPlaceLayout.setTag(fromPlaceToggle);

        toPlaceLayout.setVisibility(View.VISIBLE);
        toPlaceLayout.setTag(toPlaceToggle);

        String sel_prompt = res.getString(R.string.btn_select);

        // A null fromPlaceID is written back into the record as 0L. Because it is a boxed Long,
        // this must run before the == 0L and == 1L checks below, or unboxing null would throw. Per
        // the log text, 0L means the from-place is not used and 1L means free text.
        if (myEditTaskRecord.fromPlaceID == null)
            myEditTaskRecord.fromPlaceID = 0L;
        if (myFromPlaceRC != null)
        {
            app.setPlaceLeftDrawable(fromPlaceToggle, myFromPlaceRC.iconName);
            fromPlaceToggle.setText(myFromPlaceRC.placeName);
            fromPlaceToggle.setTextOn(myFromPlaceRC.placeName);
            fromPlaceToggle.setTextOff(myFromPlaceRC.placeName);
            // With a place row the toggle shows the place name in every state and is checked.
            // Without one it shows the select prompt and is unchecked.
            fromPlaceToggle.setChecked(true);
        }
        else
        {
            logger.wandToLog(String.format(app.locale,"%s MyFromPlaceRC == null", desc));
            app.setPlaceLeftDrawable(fromPlaceToggle, "map_geofence_32");
            fromPlaceToggle.setText(sel_prompt);
            fromPlaceToggle.setTextOn(sel_prompt);
            fromPlaceToggle.setTextOff(sel_prompt);
            fromPlaceToggle.setChecked(false);
            if (myEditTaskRecord.fromPlaceID == 0L)
                logger.wandToLog(String.format(app.locale, "%s EditTaskTemplateRC.FromPlaceID == 0L (FromPlace not used)", desc));
            else if (myEditTaskRecord.fromPlaceID == 1L)
                logger.wandToLog(String.format(app.locale, "%s EditTaskTemplateRC.FromPlaceID == 1L (FromPlace free text)", desc));
        }

        // The toggle's tag holds the selected place row, and is null when no place is chosen. It
        // is always overwritten, so a stale row from an earlier render does not remain.
        fromPlaceToggle.setTag(myFromPlaceRC);

        int fromPlaceID;
        // A null row, a null panelIndex, or a negative index all fall back to panel drawable 0.
        if (myFromPlaceRC == null || myFromPlaceRC.panelIndex == null)
            fromPlaceID = 0;
        else
            fromPlaceID = myFromPlaceRC.panelIndex.intValue();
        if (fromPlaceID < 0)
            fromPlaceID = 0;
        // An index at or beyond the array length also falls back to 0. For example, with 8
        // drawables, index 9 uses drawable 0, while index 7 is kept.
        app.setViewBackground(fromPlaceIconView, app.iconSet.panelPlaceDrawablesAlt[fromPlaceID >= app.iconSet.panelPlaceDrawablesAlt.length ? 0 : fromPlaceID]);

        // Same normalisation for the to-place: null becomes 0L in the record before the unboxing
        // comparisons below.
        if (myEditTaskRecord.placeID == null)
            myEditTaskRecord.placeID = 0L;
        if (myToPlaceRC != null)
        {
            app.setPlaceLeftDrawable(toPlaceToggle, myToPlaceRC.iconName);
            toPlaceToggle.setText(myToPlaceRC.placeName);
            toPlaceToggle.setTextOn(myToPlaceRC.placeName);
            toPlaceToggle.setTextOff(myToPlaceRC.placeName);
            toPlaceToggle.setChecked(true);
        }
        else
        {
            logger.wandToLog(String.format(app.locale,"%s MyToPlaceRC == null", desc));
            app.setPlaceLeftDrawable(toPlaceToggle, "map_geofence_32");
            toPlaceToggle.setText(sel_prompt);
            toPlaceToggle.setTextOn(sel_prompt);
            toPlaceToggle.setTextOff(sel_prompt);
            toPlaceToggle.setChecked(false);
            if (myEditTaskRecord.placeID == 0L)
                logger.wandToLog(String.format(app.locale, "%s EditTaskTemplateRC.PlaceID == 0L (ToPlace not used)", desc));
            else if (myEditTaskRecord.placeID == 1L)
                logger.wandToLog(String.format(app.locale, "%s EditTaskTemplateRC.PlaceID == 1L (ToPlace free text)", desc));
        }

        toPlaceToggle.setTag(myToPlaceRC);

        int toPlaceID;
        // Same clamping as for the from-place: null row, null index or negative index gives 0.
        if (myToPlaceRC == null || myToPlaceRC.panelIndex == null)
            toPlaceID = 0;
        else
            toPlaceID = myToPlaceRC.panelIndex.intValue();
        if (toPlaceID < 0)
            toPlaceID = 0;
        // An out-of-range index past the end of panelPlaceDrawablesAlt also uses drawable 0.
        app.setViewBackground(toPlaceIconView, app.iconSet.panelPlaceDrawablesAlt[toPlaceID >= app.iconSet.panelPlaceDrawablesAlt.length ? 0 : toPlaceID]);

        fromPlaceIdentifiersView.setText(String.format(app.locale, "$f = %s\n$F = %s",
                myEditTaskRecord.fromPlaceLabel == null ? "" : myEditTaskRecord.fromPlaceLabel,
                myEditTaskRecord.fromPlaceName == null ? "" : myEditTaskRecord.fromPlaceName));

        toPlaceIdentifiersView.setText(String.format(app.locale, "$p = %s\n$P = %s",
                myEditTaskRecord.placeLabel == null ? "" : myEditTaskRecord.placeLabel,
                myEditTaskRecord.placeName == null ? "" : myEditTaskRecord.placeName));

        // The alarm toggle is inverted: it is checked when bit value 2 is clear in actionFlags,
        // while every other toggle below is checked when its bit is set.
        alarmToggle.setChecked(Lev_ThisApplication.noBitsInCommonLong(myEditTaskRecord.actionFlags, 2L));
        app.updateToggleIcon(alarmToggle);
        etaToggle.setChecked(Lev_ThisApplication.anyBitSetLong(myEditTaskRecord.actionFlags, 32L));
        app.updateToggleIcon(etaToggle);
        autoEtaToggle.setChecked(Lev_ThisApplication.anyBitSetLong(myEditTaskRecord.actionFlags, 64L));
        app.updateToggleIcon(autoEtaToggle);
        autoSmsToggle.setChecked(Lev_ThisApplication.anyBitSetLong(myEditTaskRecord.actionFlags, 128L));
        app.updateToggleIcon(autoSmsToggle);
        actionCancelToggle.setChecked(Lev_ThisApplication.anyBitSetLong(myEditTaskRecord.actionFlags, 2048L));
        app.updateToggleIcon(actionCancelToggle);
        actionStartToggle.setChecked(Lev_ThisApplication.anyBitSetLong(myEditTaskRecord.actionFlags, 4096L));
        app.updateToggleIcon(actionStartToggle);
        actionProgress1Toggle.setChecked(Lev_ThisApplication.anyBitSetLong(myEditTaskRecord.actionFlags, 32768L));
        app.updateToggleIcon(actionProgress1Toggle);
        actionProgress2Toggle.setChecked(Lev_ThisApplication.anyBitSetLong(myEditTaskRecord.actionFlags, 65536L));
        app.updateToggleIcon(actionProgress2Toggle);
        actionProgress3Toggle.setChecked(Lev_ThisApplication.anyBitSetLong(myEditTaskRecord.actionFlags, 131072L));
        app.updateToggleIcon(actionProgress3Toggle);
        actionPhotoToggle.setChecked(Lev_ThisApplication.anyBitSetLong(myEditTaskRecord.actionFlags, 134217728L));
        app.updateToggleIcon(actionPhotoToggle);
        actionStringToggle.setChecked(Lev_ThisApplication.anyBitSetLong(myEditTaskRecord.actionFlags, 536870912L));
        app.updateToggleIcon(actionStringToggle);
        // 2147483648 is bit 31, so it is outside int range; it needs the L suffix to stay a
        // positive long mask.
        actionLongToggle.setChecked(Lev_ThisApplication.anyBitSetLong(myEditTaskRecord.actionFlags, 2147483648L));
        app.updateToggleIcon(actionLongToggle);
        actionDoubleToggle.setChecked(Lev_ThisApplication.anyBitSetLong(myEditTaskRecord.actionFlags, 1073741824L));
        app.updateToggleIcon(actionDoubleToggle);
        allowSnooze.setChecked(Lev_ThisApplication.anyBitSetLong(myEditTaskRecord.actionFlags, 524288L));
        app.updateToggleIcon(allowSnooze);
        systemToggle.setChecked(Lev_ThisApplication.anyBitSetLong(myEditTaskRecord.actionFlags, 262144L));
        app.updateToggleIcon(systemToggle);
        // Each SMS mask is its action mask shifted left 30 bits. For example, Cancel 2048 (bit 11)
        // pairs with 2199023255552 (bit 41), Photo 134217728 (bit 27) with 144115188075855872 (bit
        // 57), and Long 2147483648 (bit 31) with 2305843009213693952 (bit 61). Keep this pairing
        // when adding an action.
        actionCancelSmsToggle.setChecked(Lev_ThisApplication.anyBitSetLong(myEditTaskRecord.actionFlags, 2199023255552L));
        app.updateToggleIcon(actionCancelSmsToggle);
        actionStartSmsToggle.setChecked(Lev_ThisApplication.anyBitSetLong(myEditTaskRecord.actionFlags, 4398046511104L));
        app.updateToggleIcon(actionStartSmsToggle);
        actionProgress1SmsToggle.setChecked(Lev_ThisApplication.anyBitSetLong(myEditTaskRecord.actionFlags, 35184372088832L));
        app.updateToggleIcon(actionProgress1SmsToggle);
        actionProgress2SmsToggle.setChecked(Lev_ThisApplication.anyBitSetLong(myEditTaskRecord.actionFlags, 70368744177664L));
        app.updateToggleIcon(actionProgress2SmsToggle);
        actionProgress3SmsToggle.setChecked(Lev_ThisApplication.anyBitSetLong(myEditTaskRecord.actionFlags, 140737488355328L));
        app.updateToggleIcon(actionProgress3SmsToggle);
        actionPhotoSmsToggle.setChecked(Lev_ThisApplication.anyBitSetLong(myEditTaskRecord.actionFlags, 144115188075855872L));
        app.updateToggleIcon(actionPhotoSmsToggle);
        actionStringSmsToggle.setChecked(Lev_ThisApplication.anyBitSetLong(myEditTaskRecord.actionFlags, 576460752303423488L));
        app.updateToggleIcon(actionStringSmsToggle);
        actionLongSmsToggle.setChecked(Lev_ThisApplication.anyBitSetLong(myEditTaskRecord.actionFlags, 2305843009213693952L));
        app.updateToggleIcon(actionLongSmsToggle);
        actionDoubleSmsToggle.setChecked(Lev_ThisApplication.anyBitSetLong(myEditTaskRecord.actionFlags, 1152921504606846976L));
        app.updateToggleIcon(actionDoubleSmsToggle);
        snoozeSmsToggle.setChecked(Lev_ThisApplication.anyBitSetLong(myEditTaskRecord.actionFlags, 562949953421312L));
        app.updateToggleIcon(snoozeSmsToggle);
        systemSmsToggle.setChecked(Lev_ThisApplication.anyBitSetLong(myEditTaskRecord.actionFlags, 281474976710656L));
        app.updateToggleIcon(systemSmsToggle);
        // Hidden uses bit 62 (4611686018427387904). It sits above every SMS bit and below the sign
        // bit.
        hiddenToggle.setChecked(Lev_ThisApplication.anyBitSetLong(myEditTaskRecord.actionFlags, 4611686018427387904L));
        app.updateToggleIcon(hiddenToggle);

        // Must run after the toggles are set from actionFlags above, so each section follows the
        // flags just loaded.
        actionCancelSection.setVisibility(toggleVisibility(actionCancelToggle));
        actionStartSection.setVisibility(toggleVisibility(actionStartToggle));
        actionProgress1Section.setVisibility(toggleVisibility(actionProgress1Toggle));
        actionProgress2Section.setVisibility(toggleVisibility(actionProgress2Toggle));
        actionProgress3Section.setVisibility(toggleVisibility(actionProgress3Toggle));
        actionPhotoSection.setVisibility(toggleVisibility(actionPhotoToggle));
        actionStringSection.setVisibility(toggleVisibility(actionStringToggle));
        actionLongSection.setVisibility(toggleVisibility(actionLongToggle));
        actionDoubleSection.setVisibility(toggleVisibility(actionDoubleToggle));

        // The hidden section is always gone here, whatever hiddenToggle holds.
        hiddenSection.setVisibility(View.GONE);

        actionToPlaceLayout.setVisibility(View.GONE);

        actionEstCompleteLayout.setVisibility(View.GONE); // Hide

        actionCompleteLayout.setVisibility(View.VISIBLE);

        // The auto options and details are shown together when either auto ETA or auto SMS is
        // checked, and hidden together only when both are off.
        if ( autoEtaToggle.isChecked() || autoSmsToggle.isChecked() )
        {
            autoOptionsLayout.setVisibility(View.VISIBLE);
            autoDetailsLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            autoOptionsLayout.setVisibility(View.GONE);
            autoDetailsLayout.setVisibility(View.GONE);
        }

        // Default start: one hour from now
        if (myEditTaskRecord.statusDate == null)
            myEditTaskRecord.statusDate = logger.nowMillis() + (1000L * 60L * 60L);

        // statusDate is non-null from here on. The date adjuster and the schedule both read the
        // value stored just above.
        setDateAdjustProgress(myEditTaskRecord.statusDate);

        setDurationAdjustProgress(myEditTaskRecord.warnAhead);

        renderSchedule(myEditTaskRecord.statusDate, myEditTaskRecord.warnAhead);

        // Each action block follows one pattern. When the action is off, its layout, prompt edit
        // and SMS format edit are all hidden, whatever its SMS toggle holds. When it is on, the
        // SMS format edit appears only if the SMS toggle is also checked.
        if (actionCancelToggle.isChecked())
        {
            actionCancelLayout.setVisibility(View.VISIBLE);
            actionCancelPromptEdit.setVisibility(View.VISIBLE);

            // The prompt label shows the record's prompt after formatText, not the raw stored
            // text.
            actionCancelPromptText.setText(myEditTaskRecord.formatText(myEditTaskRecord.cancelPrompt));

            if (actionCancelSmsToggle.isChecked())
                actionCancelSmsFormatEdit.setVisibility(View.VISIBLE);
            else
                actionCancelSmsFormatEdit.setVisibility(View.GONE);
        }
        else
        {
            actionCancelLayout.setVisibility(View.GONE);
            actionCancelPromptEdit.setVisibility(View.GONE);
            actionCancelSmsFormatEdit.setVisibility(View.GONE);
        }

        if (actionStartToggle.isChecked())
        {
            actionStartLayout.setVisibility(View.VISIBLE);
            actionStartPromptEdit.setVisibility(View.VISIBLE);
            actionStartPromptText.setText(myEditTaskRecord.formatText(myEditTaskRecord.startPrompt));
            if (actionStartSmsToggle.isChecked())
                actionStartSmsFormatEdit.setVisibility(View.VISIBLE);
            else
                actionStartSmsFormatEdit.setVisibility(View.GONE);
        }
        else
        {
            actionStartLayout.setVisibility(View.GONE);
            actionStartPromptEdit.setVisibility(View.GONE);
            actionStartSmsFormatEdit.setVisibility(View.GONE);
        }

        if (actionProgress1Toggle.isChecked())
        {
            actionProgress1Layout.setVisibility(View.VISIBLE);
            actionProgress1PromptEdit.setVisibility(View.VISIBLE);
            actionProgress1PromptText.setText(myEditTaskRecord.formatText(myEditTaskRecord.progress1Prompt));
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
            actionProgress1Layout.setVisibility(View.GONE);
            actionProgress1PromptEdit.setVisibility(View.GONE);
            actionProgress1SmsFormatEdit.setVisibility(View.GONE);
        }

        if (actionProgress2Toggle.isChecked())
        {
            actionProgress2Layout.setVisibility(View.VISIBLE);
            actionProgress2PromptEdit.setVisibility(View.VISIBLE);
            actionProgress2PromptText.setText(myEditTaskRecord.formatText(myEditTaskRecord.progress2Prompt));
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
            actionProgress2Layout.setVisibility(View.GONE);
            actionProgress2PromptEdit.setVisibility(View.GONE);
            actionProgress2SmsFormatEdit.setVisibility(View.GONE);
        }

        if (actionProgress3Toggle.isChecked())
        {
            actionProgress3Layout.setVisibility(View.VISIBLE);
            actionProgress3PromptEdit.setVisibility(View.VISIBLE);
            actionProgress3PromptText.setText(myEditTaskRecord.formatText(myEditTaskRecord.progress3Prompt));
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
            actionProgress3Layout.setVisibility(View.GONE);
            actionProgress3PromptEdit.setVisibility(View.GONE);
            actionProgress3SmsFormatEdit.setVisibility(View.GONE);
        }

        if (actionPhotoToggle.isChecked())
        {
            actionPhotoLayout.setVisibility(View.VISIBLE);
            actionPhotoPromptEdit.setVisibility(View.VISIBLE);
            actionPhotoPromptText.setText(myEditTaskRecord.formatText(myEditTaskRecord.photoPrompt));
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
            actionPhotoLayout.setVisibility(View.GONE);
            actionPhotoPromptEdit.setVisibility(View.GONE);
            actionPhotoSmsFormatEdit.setVisibility(View.GONE);
        }

        if (actionStringToggle.isChecked())
        {
            actionStringLayout.setVisibility(View.VISIBLE);
            actionStringPromptEdit.setVisibility(View.VISIBLE);
            actionStringPromptText.setText(myEditTaskRecord.formatText(myEditTaskRecord.stringPrompt));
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
            actionStringLayout.setVisibility(View.GONE);
            actionStringPromptEdit.setVisibility(View.GONE);
            actionStringSmsFormatEdit.setVisibility(View.GONE);
        }

        if (actionLongToggle.isChecked())
        {
            actionLongLayout.setVisibility(View.VISIBLE);
            actionLongPromptEdit.setVisibility(View.VISIBLE);
            actionLongPromptText.setText(myEditTaskRecord.formatText(myEditTaskRecord.longPrompt));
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
            actionLongLayout.setVisibility(View.GONE);
            actionLongPromptEdit.setVisibility(View.GONE);
            actionLongSmsFormatEdit.setVisibility(View.GONE);
        }

        if (actionDoubleToggle.isChecked())
        {
            actionDoubleLayout.setVisibility(View.VISIBLE);
            actionDoublePromptEdit.setVisibility(View.VISIBLE);
            actionDoublePromptText.setText(myEditTaskRecord.formatText(myEditTaskRecord.doublePrompt));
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
            actionDoubleLayout.setVisibility(View.GONE);
            actionDoublePromptEdit.setVisibility(View.GONE);
            actionDoubleSmsFormatEdit.setVisibility(View.GONE);
        }

        // actionRestartToggle and actionConfirmToggle are not set from actionFlags in this method,
        // so these two blocks follow whatever checked state the toggles already hold.
        if (actionRestartToggle.isChecked())
        {
            actionRestartLayout.setVisibility(View.VISIBLE);
            actionRestartPromptEdit.setVisibility(View.VISIBLE);
            actionRestartPromptText.setText(myEditTaskRecord.formatText(myEditTaskRecord.startPrompt));
            if (actionRestartSmsToggle.isChecked())
            {
                actionRestartSmsFormatEdit.setVisibility(View.VISIBLE);
            }
            else
            {
                actionRestartSmsFormatEdit.setVisibility(View.GONE);
            }
        }
        else
        {
            actionRestartLayout.setVisibility(View.GONE);
            actionRestartPromptEdit.setVisibility(View.GONE);
            actionRestartSmsFormatEdit.setVisibility(View.GONE);
        }

        if (actionConfirmToggle.isChecked())
        {
            actionConfirmLayout.setVisibility(View.VISIBLE);
            actionConfirmPromptEdit.setVisibility(View.VISIBLE);
            actionConfirmPromptText.setText(myEditTaskRecord.formatText(myEditTaskRecord.confirmPrompt));
            if (actionConfirmSmsToggle.isChecked())
            {
                actionConfirmSmsFormatEdit.setVisibility(View.VISIBLE);
            }
            else
            {
                actionConfirmSmsFormatEdit.setVisibility(View.GONE);
            }
        }
        else
        {
            actionConfirmLayout.setVisibility(View.GONE);
            actionConfirmPromptEdit.setVisibility(View.GONE);
            actionConfirmSmsFormatEdit.setVisibility(View.GONE);
        }

        // Snooze is driven by allowSnooze, bit 19 (524288), and its SMS toggle, bit 49.
        if (allowSnooze.isChecked())
        {
            snoozeLayout.setVisibility(View.VISIBLE);
            snoozePromptEdit.setVisibility(View.VISIBLE);
            snoozePromptText.setText(myEditTaskRecord.formatText(myEditTaskRecord.snoozePrompt));
            if (snoozeSmsToggle.isChecked())
            {
                snoozeSmsFormatEdit.setVisibility(View.VISIBLE);
            }
            else
            {
                snoozeSmsFormatEdit.setVisibility(View.GONE);
            }
        }
        else
        {
            snoozeLayout.setVisibility(View.GONE);
            snoozePromptEdit.setVisibility(View.GONE);
            snoozeSmsFormatEdit.setVisibility(View.GONE);
        }

        // System is driven by bit 18 (262144) and its SMS toggle, bit 48.
        if (systemToggle.isChecked())
        {
            systemLayout.setVisibility(View.VISIBLE);
            systemPromptEdit.setVisibility(View.VISIBLE);
            systemPromptText.setText(myEditTaskRecord.formatText(myEditTaskRecord.systemPrompt));
            if (systemSmsToggle.isChecked())
            {
                systemSmsFormatEdit.setVisibility(View.VISIBLE);
            }
            else
            {
                systemSmsFormatEdit.setVisibility(View.GONE);
            }
        }
        else
        {
            systemLayout.setVisibility(View.GONE);
            systemPromptEdit.setVisibility(View.GONE);
            systemSmsFormatEdit.setVisibility(View.GONE);
        }

        desc = String.format("%s.renderEditTaskInfoFields: ", "Dialog_EditTask");

        // The description text comes from the edit's own tag, not from the record. A tag that is
        // not a String would throw ClassCastException here.
        descriptionEdit.setText((String) descriptionEdit.getTag());

        // The photo and map sources are read from the image views' tags, which are expected to be
        // Strings or null.
        String photoMT = (String) photoImage.getTag();
        String mapMT = (String) mapImage.getTag();

        // Both images are decoded at 186 x 186. A photo that cannot be built falls back to
        // blankBitmap, while the map fallback is null.
        photoImage.setImageBitmap(app.iconSet.bitmapFromString(photoMT, 186, 186, app.iconSet.blankBitmap));
        mapImage.setImageBitmap(app.iconSet.bitmapFromString(mapMT, 186, 186, null));

        // The value "DELETE" hides the photo layout just as null does. Any other non-null string
        // shows it.
        if (photoMT != null && !photoMT.equals("DELETE"))
        {
            photoLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            photoLayout.setVisibility(View.GONE);
        }

        photoCaptionView.setVisibility(View.VISIBLE);
        mapCaptionView.setVisibility(View.VISIBLE);

        descriptionEdit.setEnabled(true);
        taskDetailsView.setText(myEditTaskRecord.formatText(myEditTaskRecord.details));

        // A record with no taskID counts as new, matching the title choice above.
        boolean wasEnabled = !(myEditTaskRecord.taskID == null);
        // The negative button is hidden for a new task or when hiddenToggle is checked. It is
        // visible only for an existing, non-hidden task.
        contactPicker.negativeButton.setVisibility((hiddenToggle.isChecked()||!wasEnabled)?View.GONE:View.VISIBLE);
    }

}
