/*
 * Shows a dialog for choosing a future date and time. The chosen instant is stored as UTC epoch
 * millis in the value text's tag and shown through formatIsoLocal; it is set to now at start and
 * again whenever the text is tapped. Each visible step button adds its own signed millisecond tag,
 * and the new value is kept only while it stays later than now. Save runs updateSaveButtons and
 * closes, and Close logs and closes. The constructor calls showDialog at once, which creates and
 * shows the dialog before it looks up the views and attaches the button handlers.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.log.ActionLog;
import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class DatetimeSelectorDialog {

    public Context context;
    public Resources resources;
    public Lev_ThisApplication app;
    public DateTimeHelper logger;


    public String saveLabel = null;
    public String closeLabel = null;

    /**
     * Wrapper holding the builder, the created AlertDialog and its buttons; showDialog assigns a
     * new one on each call.
     */
    public StyledAlertDialog dialog;
    public LinearLayout adjustLayout;
    public TextView errorText;
    public TableLayout dateAdjustTable;

    /**
     * Its tag holds the selected instant as a Long of UTC epoch millis, which the step listener
     * reads and adds to.
     */
    public TextView valueText;

    public Button minusMinuteButton;
    public Button plusMinuteButton;
    public Button minusHourButton;
    public Button plusHourButton;
    public Button minusDateButton;
    public Button plusDateButton;
    public Button minusMonthButton;
    public Button plusMonthButton;
    public Button minusYearButton;
    public Button plusYearButton;
    public LinearLayout pinCodeLayout;

    /**
     * Builds and shows the dialog at once; any exception from showDialog is logged under the tag
     * rather than thrown, so the object can exist with only some view fields set.
     */
    public DatetimeSelectorDialog(String caption) {
        this.context = AppContextHolder.appContext;
        this.resources = this.context.getResources();
        this.app = (Lev_ThisApplication) this.context.getApplicationContext();
        this.logger = this.app.dateTimeHelper;

        String tag = "Dialog_SelectDatetime" + ".NEW: ";
        // Restarting the refresh timer is skipped when no main activity is attached.
        if (this.app.mainActivity != null)
            this.app.mainActivity.restartRefreshTimer();
        try {
            String version = "version 1.65 last modified 2017-02-21 12:45";
            this.logger.log(String.format("%s %s", tag, version));

            showDialog(caption);
        }
        catch (Exception ex) {
            app.logError(tag, ex, null);
        }
    }

    public final void showDialog(final String caption) {
        String tag = "Dialog_SelectDatetime" + ".showDialog: ";

        // Context and resources are re-read here so the labels come from the current application
        // context on every call.
        this.context = AppContextHolder.appContext;
        this.resources = this.context.getResources();
        this.saveLabel = this.resources.getString(R.string.btn_save);
        this.closeLabel = this.resources.getString(R.string.btn_close);

        dialog = new StyledAlertDialog(this.app.mainActivity, R.layout.datetime_selector);

        View viewRoot = dialog.contentView;

        AlertDialog.Builder builder = dialog.builder;
        // dialog title
        builder.setTitle(caption);
        builder.setView(viewRoot);
        // The null listener is a placeholder; the real save handler is set on the button itself
        // after show, so clicks run that code instead of the builder's default handling.
        builder.setPositiveButton(this.saveLabel, null);
        // The negative button gets no label and a no-op listener; updateSaveButtons keeps it
        // disabled.
        builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.setNeutralButton(this.closeLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String tag = String.format("%s.CloseClick: ", "Dialog_SelectDatetime");
                try {
                    DatetimeSelectorDialog.this.app.logAction(tag, "action CloseClick", ActionLog.DIALOG_ACTION);
                    DatetimeSelectorDialog.this.logger.log(tag);
                    DatetimeSelectorDialog.this.dialog.dismiss();
                }
                catch (Exception ex) {
                    DatetimeSelectorDialog.this.app.logError(tag, ex, null);
                }
            }
        });
        // create() must run before dialog.show(); show is called here and again at the end, after
        // all views are wired.
        dialog.dialog = builder.create();
        dialog.show();

        this.adjustLayout = (LinearLayout) viewRoot.findViewById(R.id.llDatetimeAdjust);
        dialog.applyStyle(null);

        // Save runs updateSaveButtons in its own try/catch, so a failure there is logged under the
        // ApplyFieldChanges tag and the dialog still dismisses.
        dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = String.format("%s.SaveClick: ", "Dialog_SelectDatetime");
                try {
                    DatetimeSelectorDialog.this.app.logAction(tag, "action SaveClick", ActionLog.DIALOG_ACTION);
                    String tagx = String.format("%s.ApplyFieldChanges: ", "Dialog_SelectDatetime");
                    try {
                        DatetimeSelectorDialog.this.updateSaveButtons();
                    }
                    catch (Exception ex) {
                        DatetimeSelectorDialog.this.app.logError(tagx, ex, null);
                    }

                    dialog.dismiss();
                }
                catch (Exception ex) {
                    DatetimeSelectorDialog.this.app.logError(tag, ex, null);
                }
            }
        });
        this.errorText = (TextView) viewRoot.findViewById(R.id.txtError);
        this.errorText.setVisibility(View.GONE);
        this.dateAdjustTable = (TableLayout) viewRoot.findViewById(R.id.tlDateAdjust);
        // Only the table is null-checked; a missing txtError or llEnterPinCode would throw, and
        // the constructor's handler would log it.
        if (this.dateAdjustTable != null) this.dateAdjustTable.setVisibility(View.GONE);
        this.valueText = (TextView) viewRoot.findViewById(R.id.txtValue);
        this.valueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the value to the current time, storing the millis in the tag first and
                // formatting the text from that same tag.
                DatetimeSelectorDialog.this.valueText.setTag(DatetimeSelectorDialog.this.logger.nowUtcMillis());
                DatetimeSelectorDialog.this.valueText.setText(DatetimeSelectorDialog.this.logger.formatIsoLocal((Long) DatetimeSelectorDialog.this.valueText.getTag()));
            }
        });
        // performClick gives the tag its first value; without it the step listener would unbox a
        // null tag and throw NullPointerException.
        this.valueText.performClick();

        this.minusMinuteButton = (Button) viewRoot.findViewById(R.id.btnMinusMinute);
        this.plusMinuteButton = (Button) viewRoot.findViewById(R.id.btnPlusMinute);
        this.minusHourButton = (Button) viewRoot.findViewById(R.id.btnMinusHour);
        this.plusHourButton = (Button) viewRoot.findViewById(R.id.btnPlusHour);
        this.minusDateButton = (Button) viewRoot.findViewById(R.id.btnMinusDate);
        this.plusDateButton = (Button) viewRoot.findViewById(R.id.btnPlusDate);
        this.minusMonthButton = (Button) viewRoot.findViewById(R.id.btnMinusMonth);
        this.plusMonthButton = (Button) viewRoot.findViewById(R.id.btnPlusMonth);
        this.minusYearButton = (Button) viewRoot.findViewById(R.id.btnMinusYear);
        this.plusYearButton = (Button) viewRoot.findViewById(R.id.btnPlusYear);

        // Month and year steps are hidden, yet they still get tags and the shared listener below,
        // so showing them needs no other change.
        this.minusMonthButton.setVisibility(View.GONE);
        this.plusMonthButton.setVisibility(View.GONE);
        this.minusYearButton.setVisibility(View.GONE);
        this.plusYearButton.setVisibility(View.GONE);

        // Each button's tag holds the step in milliseconds
        this.minusMinuteButton.setTag(-300000L);
        this.plusMinuteButton.setTag(300000L);
        this.minusHourButton.setTag(-3600000L);
        this.plusHourButton.setTag(3600000L);
        this.minusDateButton.setTag(-86400000L);
        this.plusDateButton.setTag(86400000L);
        // 2592000000 ms is 30 days and 31536000000 ms is 365 days, both beyond int range, so the L
        // suffix is required; the minute step of 300000 ms is 5 minutes.
        this.minusMonthButton.setTag(-2592000000L);
        this.plusMonthButton.setTag(2592000000L);
        this.minusYearButton.setTag(-31536000000L);
        this.plusYearButton.setTag(31536000000L);

        // One listener serves all ten buttons and tells them apart only by the step stored in each
        // tag.
        this.minusMinuteButton.setOnClickListener(adjustClickListener);
        this.plusMinuteButton.setOnClickListener(adjustClickListener);
        this.minusHourButton.setOnClickListener(adjustClickListener);
        this.plusHourButton.setOnClickListener(adjustClickListener);
        this.minusDateButton.setOnClickListener(adjustClickListener);
        this.plusDateButton.setOnClickListener(adjustClickListener);
        this.minusMonthButton.setOnClickListener(adjustClickListener);
        this.plusMonthButton.setOnClickListener(adjustClickListener);
        this.minusYearButton.setOnClickListener(adjustClickListener);
        this.plusYearButton.setOnClickListener(adjustClickListener);

        this.pinCodeLayout = (LinearLayout) viewRoot.findViewById(R.id.llEnterPinCode);
        this.pinCodeLayout.setVisibility(View.GONE);

        // Enables save and disables the unlabeled negative button before the second show().
        updateSaveButtons();
        dialog.show();
    }

    /**
     * Adds the clicked button's step to the current value and keeps the result only if it is later
     * than now; otherwise the value and text stay unchanged. Example: at now plus 10 minutes, one
     * minus-minute click gives now plus 5 minutes and is kept, but a second click gives about now,
     * no longer later than the clock, so it is dropped.
     */
    public View.OnClickListener adjustClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long initialValue = (long) DatetimeSelectorDialog.this.valueText.getTag();
            long diff = (long) v.getTag();
            long value = initialValue + diff;
            if (value > DatetimeSelectorDialog.this.logger.nowUtcMillis()) {
                DatetimeSelectorDialog.this.valueText.setTag(value);
                DatetimeSelectorDialog.this.valueText.setText(DatetimeSelectorDialog.this.logger.formatIsoLocal(value));
            }
        }
    };


    /**
     * Called during setup and on save; it only sets the enabled states of the two buttons.
     */
    public final void updateSaveButtons() {
        String tag = String.format("%s.renderSelectDatetime: ", "Dialog_SelectDatetime");
        dialog.positiveButton.setEnabled(true);
        dialog.negativeButton.setEnabled(false);
    }
}
