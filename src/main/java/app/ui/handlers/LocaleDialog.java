/*
 * Shows a dialog where the user picks one of thirteen fixed locales from flag toggle buttons. The
 * constructor settles the title and the country and language modes, then calls showDialog.
 * showDialog inflates the layout, tags each toggle with its Locale and labels it through
 * renderFlagToggleButton. The click listener then applies the chosen locale, restarts the open
 * activities and closes the dialog. The class shares AppContextHolder.appContext and the app's
 * preferred-locale state, and renderFlagToggleButton may replace that context as it runs.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

import app.log.ActionLog;
import app.log.DateTimeHelper;

import java.util.Locale;

public class LocaleDialog {
	private static final String TAG = "Dialog_SelectLocale";

	/**
	 * Read again from AppContextHolder at the start of showDialog, so the dialog uses whatever
	 * context the holder has then.
	 */
	public Context context;
	public Resources resources;
	public Lev_ThisApplication app;
	public DateTimeHelper debugLog;
	public DbOperations databaseHelper;
	public DialogContext dialogFactory;
	public StyledAlertDialog dialogWrapper;

	public String title;
	/**
	 * Both modes true means labels show language and country together; the constructor may
	 * override these flags.
	 */
	public boolean countryMode = true;
	public boolean languageMode = true;

	public LinearLayout countryLayout;
	public TextView errorText;
	public ProgressBar progressBar;
	public TextView promptText;
	public LinearLayout flagsDetailLayout;
	public TextView flagsHeader = null;
	/**
	 * Held as a Long and narrowed with intValue() when the style is applied.
	 */
	public Long backgroundColor = null;
	public String closeLabel = null;
	public ToggleButton germanyToggle, franceToggle, spainToggle, russiaToggle, ukToggle, usaToggle, italyToggle,
				portugalToggle, brazilToggle, mexicoToggle, chinaToggle, indiaToggle, japanToggle;

	/**
	 * A title passed in is kept as given and leaves the mode flags untouched. Only a null title
	 * picks a string from the modes. When both modes are true, or both are false, it uses the
	 * generic title and forces both modes to true. Building the object also shows the dialog. Any
	 * exception from setup or from showDialog is logged rather than thrown, so callers get an
	 * object that may have no dialog.
	 */
	public LocaleDialog(String title, DialogContext dialogFactory, boolean countryMode, boolean languageMode) {
		String o = String.format("%s.NEW: ", TAG);
		this.context = AppContextHolder.appContext;
		this.resources = context.getResources();
		this.app = (Lev_ThisApplication) context.getApplicationContext();
		this.debugLog = app.dateTimeHelper;
		this.dialogFactory = dialogFactory;
		this.countryMode = countryMode;
		this.languageMode = languageMode;

		// Resets the main activity's refresh timer while the dialog is open, when there is a main
		// activity.
		if (app.mainActivity != null) {
			app.mainActivity.restartRefreshTimer();
		}
		if (title == null) {
			if (countryMode && !languageMode) {
				title = this.resources.getString(R.string.dialog_locale_select_country);
			}
			else if (!countryMode && languageMode) {
				title = this.resources.getString(R.string.dialog_locale_select_language);
			}
			else {
				title = this.resources.getString(R.string.dialog_locale_title);
				this.countryMode = this.languageMode = true;
			}
		}
		this.title = title;

		// Resolved once here and applied in showDialog after the dialog is shown.
		backgroundColor = (long) ContextCompat.getColor(context, R.color.window_background_light);

		try {
			debugLog.log(String.format("%s %s", o, "version 1.65 last modified 2017-02-21 12:45"));
			this.databaseHelper = new DbOperations(app.config, app);
			showDialog();
		} catch (Exception ex) {
			app.logException(o, ex, null);
		}
	}

    /**
     * Builds a two-line label from the Locale stored as the button's tag, so the tag must be set
     * before this is called. Example with de-DE: country-only mode gives "Deutschland\nDE",
     * language-only gives "Deutsch\nde", and both modes give "Deutsch\nDeutschland". The button is
     * checked only when app.prefLocale equals the tag.
     */
    public void renderFlagToggleButton(ToggleButton tb) {
	    String o = String.format("%s.renderFlagToggleButton: ", TAG);
	    Locale locale = (Locale) tb.getTag();
	    String countryLabel;

		if (countryMode && !languageMode) {
			countryLabel = String.format(locale, "%s\n%s",
				locale.getDisplayCountry(locale),
				locale.getCountry());
		} else if (!countryMode && languageMode) {
			countryLabel = String.format(locale, "%s\n%s",
				locale.getDisplayLanguage(locale),
				locale.getLanguage());
		} else {
	    	countryLabel = String.format(locale, "%s\n%s",
				locale.getDisplayLanguage(locale),
				locale.getDisplayCountry(locale));
	    }

	    // A non-null hint marks a locale whose translation is not installed. For it, the JVM
	    // default locale and the shared context are switched to this locale, and "(coming soon)"
	    // text is appended.
	    if (tb.getHint() != null) { // if not installed
		    String tempLocaleTag = "LocaleHelper.setTempLocale: ";
		    Context tempContext = AppContextHolder.appContext;
		    try {
			    Locale.setDefault(locale);
			    // From API 24 a separate configuration context is created; older versions update
			    // the configuration of the existing Resources in place.
			    if (Build.VERSION.SDK_INT >= 24) {
				    Configuration configuration = tempContext.getResources().getConfiguration();
				    configuration.setLocale(locale);
				    configuration.setLayoutDirection(locale);
				    tempContext = tempContext.createConfigurationContext(configuration);
			    } else {
				    Resources tempResources = tempContext.getResources();
				    Configuration configuration = tempResources.getConfiguration();
				    configuration.locale = locale;
				    // setLayoutDirection exists only from API 17, so it is skipped below that on
				    // the legacy path.
				    if (Build.VERSION.SDK_INT >= 17) {
					    configuration.setLayoutDirection(locale);
				    }
				    tempResources.updateConfiguration(configuration, tempResources.getDisplayMetrics());
			    }
			    AppContextHolder.log(String.format("%s new temp locale = %s-%s", tempLocaleTag, locale.getLanguage(), locale.getCountry()));
		    } catch (Exception ex) {
			    ex.printStackTrace();
			    AppContextHolder.log(String.format("%s Exception: %s", tempLocaleTag, ex.getMessage()));
		    }
		    // This runs even when the locale switch threw, and then stores the unchanged or partly
		    // updated context back into the holder.
		    AppContextHolder.appContext = tempContext;
		    // The suffix text comes from the resources field captured in showDialog, not from
		    // tempContext.
		    countryLabel = String.format(locale, "%s\n(%s)",
			    countryLabel,
			    resources.getString(R.string.translation_coming_soon));
		    AppContextHolder.setPrefLocale(o);
	    }

	    // All three texts are set so the label stays the same whether the toggle is on or off.
	    tb.setTextOff(countryLabel);
	    tb.setTextOn(countryLabel);
	    tb.setText(countryLabel);
	    tb.setChecked(app.prefLocale.equals((Locale)tb.getTag()));
    }

	public void showDialog() {
		String o = String.format("%s.showDialog: ", TAG);
		// Context and resources are refreshed here because the holder's context may differ from
		// the one seen in the constructor.
		this.context = AppContextHolder.appContext;
		this.resources = context.getResources();
		this.closeLabel = this.resources.getString(R.string.btn_close);

		dialogWrapper = new StyledAlertDialog(dialogFactory, R.layout.dialog_select_country);
		final View contentView = dialogWrapper.contentView;

		final AlertDialog.Builder builder = dialogWrapper.builder;
		builder.setTitle(title);
		builder.setView(contentView);
		// The positive, negative and neutral buttons all run the start activity's restart
		// runnable, when there is one, and then dismiss. Only the neutral button is given a label.
		builder.setPositiveButton(null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (app.startActivity != null) {
					app.startActivity.restartRunnable.run();
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (app.startActivity != null) {
					app.startActivity.restartRunnable.run();
				}
				dialog.dismiss();
			}
		});
		builder.setNeutralButton(closeLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (app.startActivity != null) {
					app.startActivity.restartRunnable.run();
				}
				dialog.dismiss();
			}
		});
		// The built dialog must be stored on the wrapper before show() and applyStyle are called
		// on it.
		dialogWrapper.dialog = builder.create();

		dialogWrapper.show();

		countryLayout = (LinearLayout) contentView.findViewById(R.id.llSelectCountry);

		dialogWrapper.applyStyle(backgroundColor.intValue());
		errorText = (TextView) contentView.findViewById(R.id.txtError);
		errorText.setVisibility(View.GONE);

		promptText = (TextView) contentView.findViewById(R.id.txtPrompt);
		promptText.setVisibility(View.GONE);
		progressBar = (ProgressBar)contentView.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		// Relabels the log tag so that failures in the flag setup below are reported under the
		// button-rendering step.
		o = String.format("%s.renderCountryButtons: ", TAG);
		try {
			LinearLayout secondPageLayout = (LinearLayout) contentView.findViewById(R.id.llFlags);
			flagsDetailLayout = (LinearLayout) contentView.findViewById(R.id.llFlagsDetail);
			flagsDetailLayout.setVisibility(View.VISIBLE);
			flagsHeader = (TextView) contentView.findViewById(R.id.txtFlagsHeader);
			flagsHeader.setVisibility(View.GONE);
			flagsHeader.setOnClickListener(new FlagsHeaderClickListener(this, o));

			germanyToggle = (ToggleButton) contentView.findViewById(R.id.tb_germany);
			franceToggle = (ToggleButton) contentView.findViewById(R.id.tb_france);
			spainToggle = (ToggleButton) contentView.findViewById(R.id.tb_spain);
			russiaToggle = (ToggleButton) contentView.findViewById(R.id.tb_russia);
			ukToggle = (ToggleButton) contentView.findViewById(R.id.tb_uk);
			usaToggle = (ToggleButton) contentView.findViewById(R.id.tb_usa);
			italyToggle = (ToggleButton) contentView.findViewById(R.id.tb_italy);
			portugalToggle = (ToggleButton) contentView.findViewById(R.id.tb_portugal);
			brazilToggle = (ToggleButton) contentView.findViewById(R.id.tb_brazil);
			mexicoToggle = (ToggleButton) contentView.findViewById(R.id.tb_mexico);
			chinaToggle = (ToggleButton) contentView.findViewById(R.id.tb_china);
			indiaToggle = (ToggleButton) contentView.findViewById(R.id.tb_india);
			japanToggle = (ToggleButton) contentView.findViewById(R.id.tb_japan);

			// Tags must be set before renderFlagToggleButton, which casts getTag() to Locale.
			germanyToggle.setTag(new Locale("de", "DE"));
			franceToggle.setTag(new Locale("fr", "FR"));
			spainToggle.setTag(new Locale("es", "ES"));
			russiaToggle.setTag(new Locale("ru", "RU"));
			ukToggle.setTag(new Locale("en", "GB"));
			usaToggle.setTag(new Locale("en", "US"));
			italyToggle.setTag(new Locale("it", "IT"));
			portugalToggle.setTag(new Locale("pt", "PT"));
			brazilToggle.setTag(new Locale("pt", "BR"));
			mexicoToggle.setTag(new Locale("es", "MX"));
			chinaToggle.setTag(new Locale("zh", "CN"));
			indiaToggle.setTag(new Locale("en", "IN"));
			japanToggle.setTag(new Locale("ja", "JP"));

			renderFlagToggleButton(germanyToggle);
			renderFlagToggleButton(franceToggle);
			renderFlagToggleButton(spainToggle);
			renderFlagToggleButton(russiaToggle);
			renderFlagToggleButton(ukToggle);
			renderFlagToggleButton(usaToggle);
			renderFlagToggleButton(italyToggle);
			renderFlagToggleButton(portugalToggle);
			renderFlagToggleButton(brazilToggle);
			renderFlagToggleButton(mexicoToggle);
			renderFlagToggleButton(chinaToggle);
			renderFlagToggleButton(indiaToggle);
			renderFlagToggleButton(japanToggle);

			// Every toggle shares one listener, which tells them apart by their tag.
			germanyToggle.setOnClickListener(flagClickListener);
			franceToggle.setOnClickListener(flagClickListener);
			spainToggle.setOnClickListener(flagClickListener);
			russiaToggle.setOnClickListener(flagClickListener);
			ukToggle.setOnClickListener(flagClickListener);
			usaToggle.setOnClickListener(flagClickListener);
			italyToggle.setOnClickListener(flagClickListener);
			portugalToggle.setOnClickListener(flagClickListener);
			brazilToggle.setOnClickListener(flagClickListener);
			mexicoToggle.setOnClickListener(flagClickListener);
			chinaToggle.setOnClickListener(flagClickListener);
			indiaToggle.setOnClickListener(flagClickListener);
			japanToggle.setOnClickListener(flagClickListener);
		} catch (Exception ex) {
			app.logException(o, ex, null);
		}
	}

    /**
     * As a field initializer this runs before the constructor body, so the listener already exists
     * when the constructor calls showDialog. Clearing all thirteen toggles and then checking the
     * clicked one makes them act like a radio group, whatever state the click itself left.
     */
    public View.OnClickListener flagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	String o = String.format("%s.tbSelectCountry_OnClickListener.onClick: ", TAG);
            germanyToggle.setChecked(false);
            franceToggle.setChecked(false);
            spainToggle.setChecked(false);
            russiaToggle.setChecked(false);
            ukToggle.setChecked(false);
            usaToggle.setChecked(false);
            italyToggle.setChecked(false);
            portugalToggle.setChecked(false);
            brazilToggle.setChecked(false);
            mexicoToggle.setChecked(false);
            chinaToggle.setChecked(false);
            indiaToggle.setChecked(false);
            japanToggle.setChecked(false);
            ToggleButton toggleButton = (ToggleButton) view;
            toggleButton.setChecked(true);
            Locale locale = (Locale) toggleButton.getTag();

            debugLog.log(String.format("%s pressed locale = %s", o, locale.getDisplayName()));
            // Applies the picked locale through the holder; the app's locale fields read below
            // come from this call.
            AppContextHolder.setNewLocale(locale, o);

            flagsDetailLayout.getVisibility();
			// This reads app.prefCountry, prefLanguage and locale after setNewLocale, so the
			// logged values are whatever that call left there.
			String s = String.format("new locale = %s-%s %s", app.prefCountry, app.prefLanguage, app.locale.getDisplayName());
			app.logAction(o, "action " + s, ActionLog.LOG_ACTION);
            debugLog.log(String.format("%s%s", o, s));

            // Restarts whichever of the main and start activities are present so they pick up the
            // new locale, then closes the dialog.
            if (app.mainActivity != null) {
            	app.mainActivity.restartRunnable.run();
			}
			if (app.startActivity != null) {
				app.startActivity.restartRunnable.run();
			}
			dialogWrapper.dismiss();
        }
    };
}
