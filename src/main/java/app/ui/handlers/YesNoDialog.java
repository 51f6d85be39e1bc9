/*
 * Shows a three-button confirmation dialog whose yes, no and cancel actions are passed in as
 * Runnables. The constructor picks a background colour, falling back to a light window colour. For
 * the main activity with no colour given, it uses the selected group's colour instead. It then
 * calls showDialog, which builds and shows the AlertDialog through StyledAlertDialog and then
 * fills and styles the content views. Each button marks the dialog answered and dismisses it; only
 * onYes is run after a delay, with a progress bar showing.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.log.ActionLog;
import app.log.DateTimeHelper;

import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class YesNoDialog
{
    public StyledAlertDialog dialog;
    public AppCompatActivity host;
    public GroupPage page;
    public Lev_ThisApplication app;
    public TextView contentText1;
    public TextView contentText2;
    public TextView errorText;
    public ProgressBar progressBar;
    public LinearLayout yesNoCancelLayout;
    public View rootView;
    /**
     * Colour stored as a Long holding an ARGB int, and narrowed back with intValue() when the
     * style is applied.
     */
    public Long backgroundColor;
    /**
     * Set to true by whichever button is pressed, and never reset.
     */
    public boolean answered = false;
    public Context context;
    public DateTimeHelper logger;

    public YesNoDialog(String dialogTitle, Drawable icon, String prompt, String hint, String yesButtonLabel, String noButtonLabel, String cancelButtonLabel, Runnable onYes, Runnable onNo, Runnable onCancel, AppCompatActivity parent, Long backgroundColourChoice)
    {
        String tag = "Dialog_YesNoCancel".concat(".NEW: ");
        context = AppContextHolder.appContext;
        context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        logger = app.dateTimeHelper;
        host = parent;
        // With no parent activity nothing is shown; the call only logs.
        if(host == null) {
            logger.log(String.format("%s Parent activity is null", tag));
        }
        else {
            backgroundColor = backgroundColourChoice;
            // Both null and 0 select the light window background. The int from getColor is widened
            // to long with its sign kept, so intValue() later returns the same bits.
            if(backgroundColor == null || backgroundColor == 0) {
                backgroundColor = (long) ContextCompat.getColor(context, R.color.window_background_light);
            }
            if(app.mainActivity != null) {
                app.mainActivity.restartRefreshTimer();
                // The group colour overrides only when the caller passed null and the parent is
                // the main activity itself. Passing 0 keeps the light default.
                if(app.mainActivity == host && backgroundColourChoice == null) {
                    LevActivity_Main.MobilityGroup g = app.mainActivity.selectedGroup;
                    if(g != null) {
                        page = g.settings;
                        if(page != null) {
                            String label = page.themeName;
                            backgroundColor = page.groupColour;
                        }
                    }
                }
            }
            // Exceptions from building the dialog are logged under tag and not rethrown.
            try {
                logger.log(String.format("%s %s", tag, "version 1.65 last modified 2017-02-21 12:45"));
                showDialog(dialogTitle, icon, prompt, hint, yesButtonLabel, noButtonLabel, cancelButtonLabel, onYes, onNo, onCancel);
            }
            catch (Exception ex ) {
                app.logException(tag, ex, null);
            }
        }
    }

    /**
     * A null button label leaves that button without text, so AlertDialog does not show it.
     */
    public void showDialog(String title, final Drawable dialogIcon, String prompt, String hint, final String yesButtonLabel, final String noButtonLabel, final String cancelButtonLabel, final Runnable onYes, final Runnable onNo, final Runnable onCancel)
    {
        String tag = "Dialog_YesNoCancel".concat(".showDialog: ").concat(title).concat(" ");
        context = AppContextHolder.appContext;
        context.getResources();
        dialog = new StyledAlertDialog(host, R.layout.dialog_yes_no_cancel);
        View dialogContentView = dialog.contentView;
        AlertDialog.Builder builder = dialog.builder;
        builder.setTitle(title);
        builder.setIcon(dialogIcon);
        builder.setView(dialogContentView);
        DialogInterface.OnClickListener dialogYesListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                // When onYes is set, the positive button is disabled, the progress bar is shown
                // and onYes is posted to run 500 ms later on the UI thread. The dialog is
                // dismissed immediately in either case.
                if(onYes != null) {
                    app.logAction(tag, "action onPositive ".concat(yesButtonLabel == null ? "" : yesButtonLabel), ActionLog.sourceAction);
                    dialog.positiveButton.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    rootView.invalidate();
                    rootView.postDelayed(onYes, 500);
                }
                // answered is set even when no callback was supplied.
                answered = true;
                dialogInterface.dismiss();
            }
        };
        builder.setPositiveButton(yesButtonLabel, dialogYesListener);
        DialogInterface.OnClickListener dialogNoListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                // onNo and onCancel run synchronously before the dismiss, unlike onYes.
                if(onNo != null) {
                    app.logAction(tag, "action onNegative ".concat(noButtonLabel == null ? "" : noButtonLabel), ActionLog.sourceAction);
                    onNo.run();
                }
                answered = true;
                dialogInterface.dismiss();
            }
        };
        builder.setNegativeButton(noButtonLabel, dialogNoListener);
        DialogInterface.OnClickListener dialogCancelListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                if(onCancel != null) {
                    app.logAction(tag, "action onNeutral ".concat(cancelButtonLabel == null ? "" : cancelButtonLabel), ActionLog.sourceAction);
                    onCancel.run();
                }
                answered = true;
                dialogInterface.dismiss();
            }
        };
        builder.setNeutralButton(cancelButtonLabel, dialogCancelListener);
        dialog.dialog = builder.create();
        dialog.show();
        yesNoCancelLayout = (LinearLayout) dialogContentView.findViewById(R.id.llYesNoCancel);
        // progressBar and rootView are assigned here, after show. The yes listener reads them only
        // when it is clicked.
        rootView = yesNoCancelLayout;
        dialog.applyStyle(backgroundColor.intValue());
        contentText1 = (TextView) dialogContentView.findViewById(R.id.txtContent1);
        // A null prompt or hint hides its text view rather than showing empty text.
        if (prompt != null) {
            contentText1.setText(prompt);
            contentText1.setVisibility(View.VISIBLE);
        }
        else {
            contentText1.setVisibility(View.GONE);
        }
        contentText2 = (TextView) dialogContentView.findViewById(R.id.txtContent2);
        if (hint != null) {
            contentText2.setText(hint);
            contentText2.setVisibility(View.VISIBLE);
        }
        else {
            contentText2.setVisibility(View.GONE);
        }
        errorText = (TextView) dialogContentView.findViewById(R.id.txtError);
        // The error text and progress bar start hidden; only the yes listener reveals the progress
        // bar.
        errorText.setVisibility(View.GONE);
        progressBar = (ProgressBar) dialogContentView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
    }
}
