/*
 * Shows a location consent dialog whose positive button reads share when fine location permission
 * is held and grant when it is not. The constructor gathers the application, resources and logger,
 * gives up on a null activity, restarts the main activity's refresh timer and then calls
 * showDialog, logging rather than throwing any exception. showDialog builds a StyledAlertDialog
 * from its layout, gives the negative and neutral buttons listeners through the builder, shows the
 * dialog, and only then attaches the positive listener and sets up the texts, toggle, error text,
 * progress bar and settings button. The public fields hold these views and flags so the listener
 * classes handed this object can read and change them.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.log.DateTimeHelper;
import app.util.ColourApplier;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class LocationConsentDialog
{
    // location permission or consent dialog
    public Lev_ThisApplication app;
    public Context context;
    public Resources resources;
    public AppCompatActivity activity;
    public DateTimeHelper log;

    /**
     * Holds the light window background colour as a Long; it stays null when the constructor
     * returns early for a null activity.
     */
    public Long backgroundColor;

    /**
     * Stays true below API 23, where no runtime check is made; it picks both the button label and
     * whether the consent text shows.
     */
    public boolean hasFineLocation;
    public StyledAlertDialog consentDialog;
    public LinearLayout consentLayout;
    public ToggleButton consentToggle;
    public TextView errorText, contentText1, contentText2;
    public ProgressBar progressBar;
    public Button settingsButton;
    public String buttonLabel;

    public LocationConsentDialog(String dialogTitle, android.graphics.drawable.Drawable dialogIcon,
                                 String consentText, String noConsentText,
                                 String positiveButton, String negButton, String neutralButton,
                                 Runnable positiveAction, Runnable negativeAction, Runnable neutralAction,
                                 AppCompatActivity activity)
    {
        String logTag =
                "Dialog_LocationConsent".concat(".NEW: ") // constructor
                ;
        // Context comes from AppContextHolder, not from the activity, and the application object
        // is cast from it, so the constructor needs that holder set before it runs.
        context = AppContextHolder.appContext;
        resources = context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        log = app.dateTimeHelper;

        this.activity = activity;

        // With no activity nothing is shown: the dialog and view fields stay null and only this
        // message is logged.
        if (activity == null)
        {
            log.log(

                    String.format("%s Parent activity is null"

                    , logTag
                    ));

            return; // error condition
        }

        this.backgroundColor = (long)
                ContextCompat.getColor(context, R.color.window_background_light);

        if (app.mainActivity != null)
            app.mainActivity.restartRefreshTimer();

        try
        {
            log.log(

                    String.format("%s %s"

                    , logTag

                    , "version 1.109 last modified 2018-07-01 12:15"
                    ));

            // All dialog arguments are forwarded as given.
            showDialog(dialogTitle, dialogIcon, consentText, noConsentText, negButton,
                    neutralButton, positiveAction, negativeAction, neutralAction);

        } //endof try block

        catch (Exception e)
        {
            // Any failure while building the dialog, such as a null dialog title breaking the
            // string concatenation in showDialog, ends here, leaving only the fields set so far.
            app.logException(logTag, e, null);

        } //endof catch (Exception e)

    }//endof LocationConsentDialog constructor


    public void showDialog(String dialogTitle, android.graphics.drawable.Drawable dialogIcon,
                           String consentText, String noConsentText,
                           String negButton, String neutralButton,
                           Runnable positiveAction, Runnable negativeAction, Runnable neutralAction) {

        String logTag =
                "Dialog_LocationConsent".concat(".showDialog: ")
                        .concat(dialogTitle)
                        .concat(" ");

        // Context and resources are read again, but app and backgroundColor still come from the
        // constructor, so showDialog is only usable after a constructor that got past the null
        // activity check.
        context = AppContextHolder.appContext;
        resources = context.getResources();

        long lastLocationConsentMs = app.lastLocationConsentMs;
        long lastLocationDenyMs = app.lastLocationDenyMs;
        hasFineLocation = true;

        if (Build.VERSION.SDK_INT >= 23)
        {
            int permissionStatus =
                    ContextCompat.checkSelfPermission(app.getApplicationContext(),
                            android.Manifest.permission.ACCESS_FINE_LOCATION);
            hasFineLocation = (permissionStatus == PackageManager.PERMISSION_GRANTED);
        }
        // For example, with permission denied on API 23 or later the button reads btn_grant;
        // otherwise it reads btn_share.
        buttonLabel = hasFineLocation ? resources.getString(R.string.btn_share) :
                resources.getString(R.string.btn_grant);
        // Build the dialog
        consentDialog = new StyledAlertDialog(activity, R.layout.dialog_location_consent);

        View dialogView = consentDialog.contentView;
        AlertDialog.Builder builder = consentDialog.builder;

        // Set the title and icon
        builder.setTitle(dialogTitle);
        builder.setIcon(dialogIcon);

        builder.setView(dialogView);

        // the positive button gets its listener after the dialog is shown
        builder.setPositiveButton(buttonLabel, null);

        // Declare and implement listeners for the negative and neutral buttons.
        NegativeClickListener negativeClickListener = new NegativeClickListener(this, negativeAction, logTag, negButton);
        builder.setNegativeButton(negButton, negativeClickListener);

        NeutralActionListener neutralActionListener = new NeutralActionListener(this, neutralAction, logTag, neutralButton);
        builder.setNeutralButton(neutralButton, neutralActionListener);

        // Construct and show the dialog
        consentDialog.dialog = builder.create();
        consentDialog.show();
        consentLayout = dialogView.findViewById(R.id.llLocationConsent);

        // apply the background colour
        ColourApplier.applyBackground(backgroundColor, consentDialog);

        // Set on the shown button instead of through the builder, whose positive listener was left
        // null.
        consentDialog.positiveButton.setOnClickListener(new PermissionClickListener(this, positiveAction, logTag));
        // Set the content text views
        contentText1 = dialogView.findViewById(R.id.txtContent1);

        // Consent text shows only when permission is missing; with permission granted it is hidden
        // even if given. The no consent text below shows whenever it is non-null.
        if (consentText != null) {
            contentText1.setText(consentText);
            contentText1.setVisibility(hasFineLocation ? View.GONE : View.VISIBLE);
        } else
            contentText1.setVisibility(View.GONE);
        contentText2 = dialogView.findViewById(R.id.txtContent2);

        if (noConsentText != null) {
            contentText2.setText(noConsentText);
            contentText2.setVisibility(View.VISIBLE);
        } else
            contentText2.setVisibility(View.GONE);
        errorText = dialogView.findViewById(R.id.txtError);
        errorText.setVisibility(View.GONE);
        progressBar = dialogView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        consentToggle = dialogView.findViewById(R.id.tbDialogLocationConsent);

        consentToggle.setOnClickListener(new ToggleEnableListener(this));
        // The toggle starts checked, and its icon is updated to match before the positive button's
        // enabled state is copied from it.
        consentToggle.setChecked(true);
        app.updateToggleIcon(consentToggle);
        // the positive button starts enabled only while the toggle is checked
        consentDialog.positiveButton.setEnabled(consentToggle.isChecked());

        settingsButton = dialogView.findViewById(R.id.btnAppSettings2);
        settingsButton.setOnClickListener(new AppSettingsClickListener(this, logTag));
        // The settings button already has its listener, so showing it later only needs a
        // visibility change.
        settingsButton.setVisibility(View.GONE);


    } //endof showDialog()
}
