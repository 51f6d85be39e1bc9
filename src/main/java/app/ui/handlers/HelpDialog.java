/*
 * Shows the help dialog as soon as it is constructed. It lists the device's ADUID, links that open
 * the help and feedback sites, and toggles for the terms of service and privacy policy. Each
 * policy has two toggles: a browse toggle that unchecks itself and opens the policy page, and a
 * toggle whose checked state is saved through the application. The constructor resolves context,
 * application and helper, then calls showDialog. showDialog builds the dialog, shows it, and only
 * then looks up and wires the views.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class HelpDialog
{
	   
    public Context context;
    public Resources resources;
	public Lev_ThisApplication app;
	public DateTimeHelper  helper ;
	public AppCompatActivity activity;

    /**
     * Wrapper whose builder is configured here and whose inner dialog is set from
     * builder.create().
     */
    public StyledAlertDialog dialog;
    public LinearLayout layout;

	public ToggleButton   privacyToggle;
	public ToggleButton   termsToggle;
	public TextView       helpWebsiteView;
	public TextView       feedbackWebsiteView;
	public TextView       adUidView;
	public ToggleButton privacyBrowseToggle;
	public ToggleButton termsBrowseToggle;
	/**
	 * Label of the only button given text; it is filled in showDialog.
	 */
	public String                     closeLabel = null;
	
    public HelpDialog(AppCompatActivity activity)
    {
        // resources is assigned three times here. showDialog reassigns it from the app context, so
        // that value is the one the dialog uses.
        context=AppContextHolder.appContext;
		resources=context.getResources();
        app = ((Lev_ThisApplication)context.getApplicationContext());
        helper = app.dateTimeHelper;
        resources=context.getResources();
		this.activity = activity;
        resources = activity.getResources();
		// The main activity's refresh timer is restarted only when a main activity exists.
		if (    app.mainActivity != null  ) app.mainActivity.restartRefreshTimer();

        final String tag = String.format("%s.NEW: ", "Dialog_Help");
        try
        {
            helper.log(String.format("%s %s", tag, "version 1.65 last modified 2017-02-21 12:45"));



            // Construction alone shows the dialog; any failure is logged, not thrown to the
            // caller.
            showDialog();
        }
        catch (Exception ex)
        {
            app.logError(tag, ex, null);
        }
    }


	
    public final void showDialog()
    {
        final String tag = String.format("%s.showDialog: ", "Dialog_Help");
        context=AppContextHolder.appContext;
		resources=context.getResources();

        String heading = resources.getString( R.string.help_title );
		closeLabel     = resources.getString( R.string. btn_close );

        this.dialog = new StyledAlertDialog( activity, R.layout.dialog_help );
        View root      = dialog.contentView;
        AlertDialog.Builder b = dialog.builder;
        b.setTitle( heading );
        b.setView( root );
        // The positive and neutral buttons have no label. All three buttons only dismiss the
        // dialog.
        b.setPositiveButton( null, new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int id)
            {
                HelpDialog.this.dialog.dismiss();
            }
        } );
        b.setNeutralButton( null, new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int id)
            {
                HelpDialog.this.dialog.dismiss();
            }
        } );
        b.setNegativeButton( closeLabel, new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int id)
            {
                HelpDialog.this.dialog.dismiss();
            }
        } );
        // The built dialog is stored in the wrapper before show(), and views are looked up in the
        // content view after it.
        dialog.dialog = b.create();
        dialog.show();

        layout = root.findViewById(R.id.llHelp);
        dialog.applyStyle( null );

        adUidView = root.findViewById(R.id. txtADUID);

        adUidView.setText( String.format("ADUID: %s", app.deviceInfo.appDeviceUniqueId)  );
		adUidView.setVisibility( View.VISIBLE);

        helpWebsiteView =  root.findViewById(R.id.txtHelpWebsite  ) ;
        helpWebsiteView.setOnClickListener( new View.OnClickListener()
        {
        	@Override
        	public void onClick(View v)
			{
				// The first argument is app.locale, used as the format locale, and the pattern
				// joins the help URL and the language code. For example, a URL ending in /help
				// with code en gives .../help/en/index.html. The result is kept in app.statusText and read
				// back below.
				app.statusText = String.format(app.locale, "%s/%s/index.html", resources.getString(R.string.help_url), resources.getString(R.string.language_code) );
				// Each tap also overwrites app.userEmail with a resource string and sets
				// app.userToken to an empty string.
				app.userEmail = resources.getString(R.string.help_all_members_title)  ;
				app.userToken = "" ;

				String helpWebsiteUrl =    app.statusText    ;
				Intent websiteIntent = new Intent( Intent.ACTION_VIEW, Uri.parse(helpWebsiteUrl));
				// Help and feedback links start their intent through app.mainActivity, while the
				// policy links use app.currentActivity.
				app.mainActivity.startActivity(websiteIntent);
			}
        }  ) ;
        feedbackWebsiteView =  root.findViewById( R.id.txtFeedbackWebsite  ) ;
        feedbackWebsiteView.setOnClickListener( new View.OnClickListener()
        {
        	@Override
        	public void onClick(View v)
			{
				String feedbackWebsiteUrl =	 resources.getString(R.string.weblink_feedback)  ;
				Intent feedBackwebsiteIntent = new Intent( Intent.ACTION_VIEW, Uri.parse(feedbackWebsiteUrl));
				app.mainActivity.startActivity(feedBackwebsiteIntent);
			}
        }  ) ;

		final LinearLayout  policiesLayout = root.findViewById( R.id.llPolicies );
		
		termsBrowseToggle = root.findViewById( R.id.tbTermsOfServiceBrowse);
        termsBrowseToggle.setOnClickListener( new View.OnClickListener()
        {
			public void onClick(View v)
			{
                // Browse toggles act as momentary buttons: they are unchecked at once, so they
                // never stay checked.
                ToggleButton toggle = (ToggleButton) v;
				toggle.setChecked( false);

				String termsOfServiceWebsiteUrl =  resources.getString(R.string.url_terms_of_service)  ;
				Intent termsOfServicewebsiteIntent = new Intent( Intent.ACTION_VIEW, Uri.parse(termsOfServiceWebsiteUrl));
				app.currentActivity.startActivity(termsOfServicewebsiteIntent);
			}
        }  ) ;/*Terms of service intent handler */
		
		termsToggle = root.findViewById( R.id.tbTermsOfService);
        termsToggle.setOnClickListener( new View.OnClickListener()
        {
			public void onClick(View v)
			{
                ToggleButton toggle = (ToggleButton) v;
				// The icon is refreshed to match the new state before the choice is saved under
				// this method's tag.
				app.updateToggleIcon(toggle);
				app.setLastTermsOfService(tag, toggle.isChecked() );
			}
        }  ) ;
		
        
		// Starts checked only when these two application fields are equal; the icon update after
		// it makes the icon match.
		if (    app.displayMode ==  app.lastTermsOfService  ) 
		{ 
			termsToggle.setChecked( true ) ;
		}
		else
		{
			termsToggle.setChecked( false ) ;
		}
		    
		app.updateToggleIcon(termsToggle);
		
		privacyBrowseToggle = root.findViewById( R.id.tbPrivacyPolicyBrowse);
        privacyBrowseToggle.setOnClickListener( new View.OnClickListener()
        {
			public void onClick(View v)
			{
                ToggleButton toggle = (ToggleButton) v;
				toggle.setChecked( false);

				String  privacyWebsiteUrl = resources.getString(R.string.url_privacy_policy )  ;
				Intent privacywebsiteIntent = new Intent( Intent.ACTION_VIEW, Uri.parse(privacyWebsiteUrl));
				app.currentActivity.startActivity(privacywebsiteIntent);
			}
        }  ) ;/*Privacy policy intent handler */
		
		
		privacyToggle = root.findViewById( R.id.tbPrivacyPolicy);
        privacyToggle.setOnClickListener( new View.OnClickListener()
        {
			public void onClick(View v)
			{
                // Same pattern as the terms toggle: refresh the icon, then save the checked state.
                ToggleButton toggle = (ToggleButton) v;
				app.updateToggleIcon(toggle);
				app.setLastPrivacyPolicy (tag, toggle.isChecked() );
			}
        }  ) ;
		// Starts checked only when these two application fields are equal.
		if (   app.distanceUnit ==  app.rightMargin ) 
		{ 
			privacyToggle.setChecked( true ) ;
		}
		else
		{
			privacyToggle.setChecked( false ) ;
		}
		    
		app.updateToggleIcon( privacyToggle );

        // Shows the dialog again now that all views are wired; it was already shown above so its
        // content views could be found.
        dialog.show() ;
    }

	
}
