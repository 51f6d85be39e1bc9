package app.ui.handlers;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import app.log.DateTimeHelper;
import app.util.ColourApplier;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class EditTaskDialog {
    public Lev_ThisApplication app;
    public DateTimeHelper logger;

    public Resources resources;
    public String appPackageName;

    public EditText nameInput;

    public LinearLayout generalLayout;
    public TextView errorText;
    public LinearLayout advancedPanel;
    public LinearLayout contentLayout;
    public LinearLayout actionRow;
    public LinearLayout flagLayout;
    public LinearLayout detailsRow;
    public LinearLayout etaRow;
    public LinearLayout buttonLayout;

    public ToggleButton tabToggle;
    public ToggleButton generalTab;
    public ToggleButton flagToggle;
    public ToggleButton isStarred;
    public ToggleButton doneToggle;
    public ToggleButton archiveToggle;
    public ToggleButton callToggle;
    public ToggleButton advancedTab;
    public ToggleButton  actionCancelSmsToggle;
    public ToggleButton  actionStartSmsToggle;
    public ToggleButton  actionProgress1SmsToggle;
    public ToggleButton  actionProgress2SmsToggle;
    public ToggleButton  actionProgress3SmsToggle;
    public ToggleButton  actionPhotoSmsToggle;
    public ToggleButton  actionStringSmsToggle;
    public ToggleButton  actionLongSmsToggle;
    public ToggleButton  firstExtraToggle;
    public ToggleButton  secondExtraToggle;
    public ToggleButton  thirdExtraToggle;
    public ToggleButton  fourthExtraToggle;
    public ToggleButton  fifthExtraToggle;
    public long dayStartMS;

    public SeekBar dateAdjustSeekBar;
    public SeekBar durationAdjustSeekBar;

    /**
     * Maps a time of day onto the seek bar in five-minute steps and keeps the sub-step remainder
     * in the bar's tag. A null value selects the start of the day (progress 0).
     */
    public final void setDateAdjustProgress(Long progress_ms) {
        final String FUNC_TAG = "Dialog_EditTask".concat(".setDateAdjustProgress: ");

        int maxProgress = dateAdjustSeekBar.getMax();
        int reset = maxProgress + 1;
        long schedStart_ms;
        if (progress_ms == null) {
            schedStart_ms = dayStartMS;
        } else {
            schedStart_ms = progress_ms;
        }
        long dayStart_ms = dayStartMS;
        long dayEnd_ms = dayStart_ms + 86400000L;

        // These loops move the value by whole days into [dayStartMS, dayStartMS + 24h]. Both ends
        // are inclusive, so exactly dayEnd_ms stays as it is. Each pass moves one day, so the loop
        // count grows with how many days away the value is.
        while (schedStart_ms < dayStartMS) {
            schedStart_ms += 86400000L;
        }
        while (schedStart_ms > dayEnd_ms) {
            schedStart_ms -= 86400000L;
        }
        // one seekbar step per five minutes past the start of the day
        int seekbar_progress1 = (int) ((schedStart_ms - dayStartMS) / 300000L);
        // Wraps a step past the bar's end back to the start. With a max of 287 (reset 288), a
        // value of exactly dayEnd_ms gives step 288, which wraps to 0.
        while (seekbar_progress1 > maxProgress) {
            seekbar_progress1 -= reset;
        }
        // This is the remainder of the absolute timestamp, not of the offset from dayStartMS. The
        // two agree only when dayStartMS is a multiple of 300000. Example: with an aligned day
        // start and an offset of 2h07m (7,620,000 ms), the step is 25 and extra_ms is 120,000.
        long extra_ms = schedStart_ms % 300000L;
        logger.log(String.format("%s schedStart_ms = %d %s extra_ms = %d", FUNC_TAG, schedStart_ms, logger.formatIsoUtcMillis(schedStart_ms), extra_ms));

        // The tag is set before the progress. If setProgress fires a change listener, that
        // listener then sees the matching remainder instead of the previous one.
        dateAdjustSeekBar.setTag(extra_ms);
        dateAdjustSeekBar.setProgress(seekbar_progress1);
    }
    /**
     * Same day-window normalisation, five-minute stepping and wrap as setDateAdjustProgress,
     * applied to the duration bar. A null value gives step 0.
     */
    public final void setDurationAdjustProgress(Long progress_ms) {
        final String FUNC_TAG = "Dialog_EditTask".concat(".setDurationAdjustProgress: ");

        int maxProgress = durationAdjustSeekBar.getMax();
        int reset = maxProgress + 1;
        long sched_ms;
        if (progress_ms == null) {
            sched_ms = dayStartMS;
        } else {
            sched_ms = progress_ms;
        }
        long dayStart_ms = dayStartMS;
        long dayEnd_ms = dayStart_ms + 86400000L;

        // A value below dayStartMS is raised by whole days until it falls inside the window. A raw
        // millisecond amount is never used as a step offset directly.
        while (sched_ms < dayStartMS) {
            sched_ms += 86400000L;
        }
        while (sched_ms > dayEnd_ms) {
            sched_ms -= 86400000L;
        }
        long extra_ms = sched_ms % 300000L;
        int seekbar_progress2 = (int) ((sched_ms - dayStartMS) / 300000L);
        while (seekbar_progress2 > maxProgress) {
            seekbar_progress2 -= reset;
        }
        logger.log(String.format("%s sched_ms = %d %s extra_ms = %d", FUNC_TAG, sched_ms, logger.formatIsoUtcMillis(sched_ms), extra_ms));

        durationAdjustSeekBar.setTag(extra_ms);
        durationAdjustSeekBar.setProgress(seekbar_progress2);
    }

    /**
     * Shows only the panel that belongs to the given tab. The advanced tab and the SMS and extra
     * toggles are visible only while app.isBlocked.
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
            firstExtraToggle.setVisibility(View.VISIBLE);
            secondExtraToggle.setVisibility(View.VISIBLE);
            thirdExtraToggle.setVisibility(View.VISIBLE);
            fourthExtraToggle.setVisibility(View.VISIBLE);
            fifthExtraToggle.setVisibility(View.VISIBLE);
        } else {
            advancedTab.setVisibility(View.GONE);

            // Hidden toggles are also unchecked and passed to applyToggleState, so no hidden
            // option stays switched on.
            actionCancelSmsToggle.setVisibility(View.GONE);
            actionCancelSmsToggle.setChecked(false);
            app.applyToggleState(actionCancelSmsToggle);
            actionStartSmsToggle.setVisibility(View.GONE);
            actionStartSmsToggle.setChecked(false);
            app.applyToggleState(actionStartSmsToggle);
            actionProgress1SmsToggle.setVisibility(View.GONE);
            actionProgress1SmsToggle.setChecked(false);
            app.applyToggleState(actionProgress1SmsToggle);
            actionProgress2SmsToggle.setVisibility(View.GONE);
            actionProgress2SmsToggle.setChecked(false);
            app.applyToggleState(actionProgress2SmsToggle);
            actionProgress3SmsToggle.setVisibility(View.GONE);
            actionProgress3SmsToggle.setChecked(false);
            app.applyToggleState(actionProgress3SmsToggle);
            actionPhotoSmsToggle.setVisibility(View.GONE);
            actionPhotoSmsToggle.setChecked(false);
            app.applyToggleState(actionPhotoSmsToggle);
            actionStringSmsToggle.setVisibility(View.GONE);
            actionStringSmsToggle.setChecked(false);
            app.applyToggleState(actionStringSmsToggle);
            actionLongSmsToggle.setVisibility(View.GONE);
            actionLongSmsToggle.setChecked(false);
            app.applyToggleState(actionLongSmsToggle);
            firstExtraToggle.setVisibility(View.GONE);
            firstExtraToggle.setChecked(false);
            app.applyToggleState(firstExtraToggle);
            secondExtraToggle.setVisibility(View.GONE);
            secondExtraToggle.setChecked(false);
            app.applyToggleState(secondExtraToggle);
            thirdExtraToggle.setVisibility(View.GONE);
            thirdExtraToggle.setChecked(false);
            app.applyToggleState(thirdExtraToggle);
            fourthExtraToggle.setVisibility(View.GONE);
            fourthExtraToggle.setChecked(false);
            app.applyToggleState(fourthExtraToggle);
            fifthExtraToggle.setVisibility(View.GONE);
            fifthExtraToggle.setChecked(false);
            app.applyToggleState(fifthExtraToggle);
        }

        // All tabs are cleared before the chosen one is checked, so exactly one of these is
        // checked afterwards. If tab is none of them, every panel ends up hidden. tabToggle is not
        // reset here.
        generalTab.setChecked(false);
        flagToggle.setChecked(false);
        isStarred.setChecked(false);
        doneToggle.setChecked(false);
        archiveToggle.setChecked(false);
        callToggle.setChecked(false);
        advancedTab.setChecked(false);

        tab.setChecked(true);

        if (generalTab.isChecked()) {
            generalLayout.setVisibility(View.VISIBLE);
        } else {
            generalLayout.setVisibility(View.GONE);
        }
        if (flagToggle.isChecked()) {
            flagLayout.setVisibility(View.VISIBLE);
        } else {
            flagLayout.setVisibility(View.GONE);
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
     * Returns true when the name is non-empty. On failure the messages are joined with newlines
     * and shown in errorText; on success errorText is hidden.
     */
    public final boolean validateName() {
        StringBuilder errorMsg = new StringBuilder("");
        boolean errorFound = false;
        if (ColourApplier.textLength(nameInput) == 0) {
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

    public void dismissKeyboard() {
        InputMethodManager imm;
        imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current state rather than only hiding it.
        // toggleKeyboardOff uses hideSoftInputFromWindow instead.
        if (imm.isActive()) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
        }
        errorText.setVisibility(View.GONE);
    }

    /**
     * Hides the keyboard for the name field's window. Unlike dismissKeyboard, it leaves errorText
     * as it is.
     */
    public void toggleKeyboardOff() {
        final String FUNC_TAG = String.format("%s.ToggleKeyboardOff: ", "Dialog_EditTask");
        InputMethodManager imm;
        imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            logger.log(FUNC_TAG.concat("imm.isActive() == true"));
            imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
        } else {
            logger.log(FUNC_TAG.concat("imm.isActive() == false"));
        }
    }
}
