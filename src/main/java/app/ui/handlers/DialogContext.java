/*
 * Base activity that keeps its screen in step with the preferred locale held by AppContextHolder
 * and logs its lifecycle callbacks. attachBaseContext hands the incoming context to
 * AppContextHolder.onAttach before any other callback runs. onCreate records the preferred locale
 * as initialLocale and copies it into the shared application object. onResume reads the preference
 * again and calls recreate() when it differs. While resumed, the instance is registered as the
 * application's currentActivity and rootView, and onPause and onStop clear that only if it still
 * points here; logger is set in onCreate, so later callbacks depend on it.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import app.log.DateTimeHelper;
import androidx.appcompat.app.AppCompatActivity;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;

import java.util.Calendar;
import java.util.Locale;

public class DialogContext extends AppCompatActivity {
    public Lev_ThisApplication app;
    public DateTimeHelper logger;
    public View view;
    /**
     * Set to true in onResume just before recreate(), marking a rebuild caused by a locale change.
     */
    public boolean recreating = false;
    public boolean restartPending = false;
    public AppCompatActivity activity;
    /**
     * Preferred locale as read in onCreate; onResume compares it with the current preference to
     * detect a change made while this instance was alive.
     */
    public Locale initialLocale;
    public DialogContext() {
        Calendar datetime = Calendar.getInstance();
        Long epochMilli = datetime.getTimeInMillis();
    }
    @Override
    public void attachBaseContext(Context newBase) {
        String activityname = "LevLocaleActivity";
        String tag = activityname + ".onAttach: ";
        super.attachBaseContext(AppContextHolder.onAttach(newBase,tag));
    }
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String activityname = "LevLocaleActivity";
        String tag = activityname + ".onCreate: ";
        initialLocale = AppContextHolder.getPrefLocale(tag);
        activity = this;
        recreating = false;
        // The cast needs the application class to be Lev_ThisApplication; logger comes from it, so
        // every later log call relies on onCreate having run.
        app = (Lev_ThisApplication)this.getApplication() ;
        logger = app.dateTimeHelper;
        logger.log(String.format("%s myVersion = %s",tag, "version 1.98 last modified 2018-03-08 08:56"));
        // Copies the preference and its codes into the application; for example, fr-CA gives
        // prefLanguage fr and prefCountry CA.
        app.prefLocale = AppContextHolder.getPrefLocale(tag);
        app.prefLanguage = app.prefLocale.getLanguage();
        app.prefCountry = app.prefLocale.getCountry();
        logger.log(String.format("%s pref_locale = %s-%s",tag,app.prefLanguage,app.prefCountry));
        String initLang = initialLocale.getLanguage();
        String initCtry = initialLocale.getCountry();
        logger.log(String.format("%s initialLocale = %s-%s",tag, initLang,initCtry));
        // A failure while logging the configuration locale goes to app.logException instead of
        // ending onCreate.
        try {
            AppContextHolder.logConfigLocale(tag);
            logger.log(tag + "end");
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String activityname = "LevLocaleActivity";
        String tag = activityname + ".onConfigurationChanged: ";
        logger.log(tag);
        AppContextHolder.showConfigAndPrefLocale(tag);
        // Applies the preferred locale again after a configuration change, which may carry a
        // different system locale.
        AppContextHolder.setPrefLocale(tag);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        String activityname = "LevLocaleActivity";
        String tag = activityname + ".onDestroy: ";
        logger.log(tag);
        AppContextHolder.showConfigAndPrefLocale(tag);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String activityname = "LevLocaleActivity";
        String tag = activityname + ".onKeyDown: ";
        // Only the back key is logged, with its repeat count (0 on the first press, higher while
        // held); every key still reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int nCount = event.getRepeatCount();
            logger.log(String.format("%s KEYCODE_BACK, getRepeatCount()=%d",tag,nCount)) ;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onPause() {
        super.onPause();
        String activityname = "LevLocaleActivity";
        String tag = activityname + ".onPause: ";
        logger.log(tag);
        AppContextHolder.showConfigAndPrefLocale(tag);
        // Clears the registration once this activity loses focus; the identity check leaves
        // another activity's registration untouched.
        if (app.currentActivity == this) {
            app.currentActivity = null;
            app.rootView = null;
            logger.log(String.format("%s LTA.currentActivity = null ",tag)) ;
        }
    }
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        String activityname = "LevLocaleActivity";
        String tag = activityname + ".onPostCreate: ";
        logger.log(tag);
        AppContextHolder.showConfigAndPrefLocale(tag);
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String activityname = "LevLocaleActivity";
        String tag = activityname + ".onRestoreInstanceState: ";
        logger.log(tag);
        AppContextHolder.showConfigAndPrefLocale(tag);
    }
    @Override
    public void onResume() {
        super.onResume();
        String activityname = "LevLocaleActivity";
        String tag = activityname + ".onResume: ";
        logger.log(tag);
        AppContextHolder.showConfigAndPrefLocale(tag);
        app.currentActivity = this;
        app.rootView = this.view;
        if (initialLocale != null) {
            Locale prefLocale = AppContextHolder.getPrefLocale(tag);
            String initLang = initialLocale.getLanguage();
            String initCtry = initialLocale.getCountry();
            String prefLang = prefLocale.getLanguage();
            String prefCtry = prefLocale.getCountry();
            logger.log(String.format("%s initialLocale = %s-%s", tag, initLang,initCtry)) ;
            logger.log(String.format("%s prefLocale = %s-%s", tag, prefLang,prefCtry)) ;
            // A screen created as en-US whose preference has since become de-DE fails equals and
            // is recreated; the new instance's onCreate reads de-DE, so the next onResume matches
            // and does not loop.
            if (!initialLocale.equals(prefLocale)) {
                recreating = true;
                this.recreate();
            }
        } else {
            logger.log(String.format("%s initialLocale = null",tag)) ;
        }
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        String activityname = "LevLocaleActivity";
        String tag = activityname + ".onSaveInstanceState: ";
        logger.log(tag);
        AppContextHolder.showConfigAndPrefLocale(tag);
    }
    @Override
    public void onStart() {
        super.onStart();
        String activityname = "LevLocaleActivity";
        String tag = activityname + ".onStart: ";
        logger.log(tag);
        AppContextHolder.showConfigAndPrefLocale(tag);
    }
    @Override
    public void onStop() {
        super.onStop();
        String activityname = "LevLocaleActivity";
        String tag = activityname + ".onStop: ";
        logger.log(tag);
        AppContextHolder.showConfigAndPrefLocale(tag);
        // When this activity starts another one, the new activity resumes before this onStop runs,
        // so without the check its registration would be wiped.
        if (app.currentActivity == this) {
            app.currentActivity = null;
            app.rootView = null;
            logger.log(String.format("%s LTA.currentActivity = null ",tag)) ;
        }
    }
}
