/*
 * Shows a dialog in which the user edits the label of their own device. The constructor seeds the
 * title, OK text, current label and style hue from the application, then calls showDialog, which
 * builds the styled alert, wires its buttons and fills the edit field through renderFields(true).
 * Typed text moves into labelValue through applyFieldChanges, both when the field loses focus and
 * when OK is pressed. OK first runs validateInput, then stores labelValue with myDevice.setLabel,
 * schedules the optional callback and closes the dialog, while Close only logs and dismisses,
 * leaving the device label as it was.
 */
package app.ui.handlers;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.log.ActionLog;
import app.log.DateTimeHelper;
import app.util.ColourApplier;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class EditMyDeviceLabelDialog {
    /**
     * Neutral button text, read from resources each time showDialog runs.
     */
    public String closeLabel = null;
    public Context context;
    public DbOperations builder;

    public TextView errorText;
    public TextView promptText;
    public ProgressBar progressBar;
    public LinearLayout editContainer;
    public LinearLayout fieldsLayout;
    public EditText editField;
    public StyledAlertDialog dialog;
    public View rootView;
    public Resources resources;
    public Lev_ThisApplication app;
    public DateTimeHelper log;
    /**
     * Hue passed to applyStyle; set only when the main activity existed at construction, otherwise
     * it stays null.
     */
    public Long labelId;
    /**
     * Working copy of the label: seeded from myDevice.defaultDeviceLabel, overwritten from the
     * edit field by applyFieldChanges and written back into the field by renderFields.
     */
    public String labelValue;
    public String positiveLabel = null;
    /**
     * OK button text; showDialog copies it into positiveLabel and the OK handler puts it into its
     * log line.
     */
    public String positiveText;
    public String titleText;

    /**
     * Attached to the edit field so that leaving the field commits the typed text into labelValue
     * without pressing OK.
     */
    public View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            String tag = String.format("%s.%s.onFocusChange: ", new Object[]{"Dialog_EditMyDeviceLabel", EditMyDeviceLabelDialog.this.context.getResources().getResourceEntryName(v.getId())});
            // Gaining focus is ignored; only focus loss commits.
            if (!hasFocus) {
                EditMyDeviceLabelDialog.this.log.log(tag.concat("Lost focus"));
                EditMyDeviceLabelDialog.this.applyFieldChanges();
            }
        }
    };

    /**
     * Copies the field's text into labelValue, then re-renders without touching the title; because
     * renderFields writes labelValue back, the field ends up holding the same text. Any exception
     * is logged, not thrown.
     */
    public final void applyFieldChanges() {
        String tag = String.format("%s.ApplyFieldChanges: ", new Object[]{"Dialog_EditMyDeviceLabel"});
        try {
            this.labelValue = this.editField.getText().toString();
            renderFields(false);
        } catch (Exception excep) {
            this.app.logError(tag, excep, null);
        }
    }

    /**
     * Builds and shows the dialog straight away; onDone may be null. Title, label and hue are
     * seeded only when a main activity exists, since the dialog is parented on it; otherwise
     * titleText and labelId stay null.
     */
    public EditMyDeviceLabelDialog(Runnable onDone) {
        String tag = ("Dialog_EditMyDeviceLabel".concat(".NEW: "));
        this.context = AppContextHolder.appContext;
        this.resources = this.context.getResources();
        this.app = (Lev_ThisApplication) this.context.getApplicationContext();
        this.log = this.app.dateTimeHelper;
        if (this.app.mainActivity != null) {
            this.app.mainActivity.restartRefreshTimer();
            this.titleText = this.resources.getString(R.string.editmydevicelabel_title_edit_name);
            this.positiveText = this.resources.getString(R.string.btn_ok);
            this.log.log(String.format("%s: LTA.MyDevice.MyDefaultDeviceLabel = %s", new Object[]{tag, this.app.myDevice.defaultDeviceLabel}));
            this.labelValue = this.app.myDevice.defaultDeviceLabel;
            ImageHelper localImageSet = this.app.iconSet;
            String str = localImageSet.defaultColorKey;
            // The icon set's default hue, widened to long, later colours the dialog through
            // applyStyle.
            this.labelId = (long) localImageSet.defaultHue;
        }
        // Failures in creating the database helper or showing the dialog are logged here rather
        // than reaching the caller.
        try {
            DateTimeHelper dateTimeHelper = this.log;
            Object[] objArr = new Object[2];
            objArr[0] = tag;
            objArr[1] = "version 1.110 last modified 2018-07-04 22:22";
            dateTimeHelper.log(String.format("%s %s", objArr));
            Lev_ThisApplication lev_ThisApplication = this.app;
            this.builder = new DbOperations(lev_ThisApplication.config, lev_ThisApplication);
            showDialog(onDone);
        } catch (Exception excep) {
            this.app.logError(tag, excep, null);
        }
    }

    /**
     * Order matters: the alert is built and shown first, and only then are the style, the OK
     * button's click handler and the content views taken from it. The whole body is wrapped so any
     * failure is logged.
     */
    public final void showDialog(final Runnable onDone) {
        final String tag = "Dialog_EditMyDeviceLabel".concat(".showDialog: ");
        try {
            this.context = AppContextHolder.appContext;
            this.resources = this.context.getResources();
            this.positiveLabel = this.positiveText;
            this.closeLabel = this.resources.getString(R.string.btn_close);
            ContextCompat.getColor(this.context, R.color.green1);
            this.dialog = new StyledAlertDialog(this.app.mainActivity, R.layout.dialog_edit_mydevicelabel);
            View alertRoot = this.dialog.contentView;
            AlertDialog.Builder alertBuilder = this.dialog.builder;
            alertBuilder.setTitle(this.titleText);
            alertBuilder.setView(alertRoot);
            // OK gets no builder listener; its handler is set on the shown button below, and it
            // dismisses the dialog only after validation passes.
            alertBuilder.setPositiveButton(this.positiveLabel, null);
            // A null label hides the negative button, and renderFields keeps it disabled as well.
            alertBuilder.setNegativeButton(null, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogue, int which) {
                }
            });
            // Final copy of the tag for use inside the OK handler.
            final String str = tag;
            alertBuilder.setNeutralButton(this.closeLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogue, int which) {
                    String tag = String.format("%s.CloseClick: ", new Object[]{"Dialog_EditMyDeviceLabel"});
                    try {
                        EditMyDeviceLabelDialog.this.app.logEvent(tag, "action CloseClick", ActionLog.ACTION_EVENT);
                        EditMyDeviceLabelDialog.this.log.log(tag);
                        EditMyDeviceLabelDialog.this.dialog.dismiss();
                    } catch (Exception excep) {
                        EditMyDeviceLabelDialog.this.app.logError(tag, excep, null);
                    }
                }
            });
            // The built AlertDialog is stored in the wrapper before show() so the wrapper has a
            // dialog to display.
            this.dialog.dialog = alertBuilder.create();
            this.dialog.show();
            View root = alertRoot;
            this.editContainer = (LinearLayout) root.findViewById(R.id.llEditMyDeviceLabel);
            this.rootView = this.editContainer;
            // Needs labelId, which is set only when the main activity existed at construction; a
            // null value throws into the catch below.
            this.dialog.applyStyle(this.labelId.intValue());
            this.dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EditMyDeviceLabelDialog editMyDeviceLabelDialog = EditMyDeviceLabelDialog.this;
                    // The null check keeps the log line from reading "null" when no OK text was
                    // loaded.
                    editMyDeviceLabelDialog.app.logEvent(str, "action onPositive " + (editMyDeviceLabelDialog.positiveText == null ? "" : editMyDeviceLabelDialog.positiveText), ActionLog.ACTION_EVENT);
                    String tag = String.format("%s.SaveClick: ", new Object[]{"Dialog_EditMyDeviceLabel"});
                    try {
                        EditMyDeviceLabelDialog.this.app.logEvent(tag, "action SaveClick", ActionLog.ACTION_EVENT);
                        // Empty text leaves the dialog open; validateInput has already shown its
                        // toast.
                        if (EditMyDeviceLabelDialog.this.validateInput()) {
                            // Commits the field first, since focus may still be in the field and
                            // labelValue could hold the old label.
                            EditMyDeviceLabelDialog.this.applyFieldChanges();
                            EditMyDeviceLabelDialog.this.log.log(String.format("%s: EditGroupLabel = %s", new Object[]{tag, EditMyDeviceLabelDialog.this.labelValue}));
                            EditMyDeviceLabelDialog.this.app.myDevice.setLabel(EditMyDeviceLabelDialog.this.labelValue);
                            EditMyDeviceLabelDialog.this.log.log(String.format("%s: LTA.MyDevice.MyDefaultDeviceLabel = %s", new Object[]{tag, EditMyDeviceLabelDialog.this.app.myDevice.defaultDeviceLabel}));
                            if (onDone != null) {
                                // The callback is queued on the dialog's layout with a 200 ms
                                // delay before dismiss() is called, so it is not run inside this
                                // click handler.
                                EditMyDeviceLabelDialog.this.rootView.postDelayed(onDone, 200);
                            }
                            EditMyDeviceLabelDialog.this.dialog.dismiss();
                        }
                    } catch (Exception excep) {
                        EditMyDeviceLabelDialog.this.app.logError(tag, excep, null);
                    }
                }
            });
            this.errorText = (TextView) root.findViewById(R.id.txtError);
            // 8 is View.GONE; the error, prompt and progress views all start hidden.
            this.errorText.setVisibility(8);
            this.promptText = (TextView) root.findViewById(R.id.txtPrompt);
            this.promptText.setVisibility(8);
            this.progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
            this.progressBar.setVisibility(8);
            this.fieldsLayout = (LinearLayout) root.findViewById(R.id.tlEdit);
            this.editField = (EditText) root.findViewById(R.id.editMyDeviceLabel);
            this.editField.setOnFocusChangeListener(this.focusListener);
            // The first render also sets the title and puts the current label into the field.
            renderFields(true);
        } catch (Exception excep) {
            this.app.logError(tag, excep, null);
        }
    }

    /**
     * Returns false and shows a short toast when the edit field is empty. Each failed check
     * appends its resource text to message; the empty-label check is the only one.
     */
    public final boolean validateInput() {
        boolean z = true;
        StringBuilder message = new StringBuilder("");
        if (ColourApplier.textLength(this.editField) == 0) {
            ColourApplier.appendString(this.resources, R.string.editmydevicelabel_please_enter_name, message, "\n");
            z = false;
        }
        if (!z) {
            Toast toast = Toast.makeText(this.context, message.toString(), Toast.LENGTH_SHORT);
            // 48 is Gravity.TOP, with x and y offsets of 105 and 50 pixels.
            toast.setGravity(48, 105, 50);
            toast.show();
        }
        return z;
    }

    /**
     * Pushes labelValue into the edit field and sets enabled states: fields and OK on, the hidden
     * negative button off. doTitle is true only for the first render from showDialog.
     */
    public final void renderFields(boolean doTitle) {
        String tag = String.format("%s.renderEditFields: ", new Object[]{"Dialog_EditMyDeviceLabel"});
        if (doTitle) {
            this.dialog.setTitle(this.titleText);
        }
        this.editField.setText(this.labelValue);
        this.fieldsLayout.setEnabled(true);
        this.editField.setEnabled(true);
        this.dialog.positiveButton.setEnabled(true);
        this.dialog.negativeButton.setEnabled(false);
    }
}
