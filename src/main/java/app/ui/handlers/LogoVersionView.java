/*
 * Builds the logo and version header, either in views already inside the given container or in a
 * separate layout that is inflated and appended to the container at the end. A session is
 * connected first if none exists; if that fails or leaves no session, construction stops early and
 * the view fields stay null. The logo size follows the screen's short side. The name, version and
 * device id texts are then filled, and tapping the name shows or hides the revised version and
 * device id lines.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.log.DateTimeHelper;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

import java.util.Locale;

public class LogoVersionView {

    public Lev_ThisApplication app;
    public Context context;
    public Resources resources;
    public TextView appNameView;
    public TextView versionView;
    public TextView revisedVersionView;
    public TextView adUidView;
    public DateTimeHelper logger;
    public ImageView logo64;
    public ImageView logo96;
    public ImageView logo128;
    public LinearLayout logoLayout;
    public ViewGroup container;

    public LogoVersionView(AppCompatActivity activity, ViewGroup viewContainer,
                           boolean noLogo, boolean addToViewContainer) {
        final String logTag = "LogoVersion" + ".NEW: ";
        context = AppContextHolder.appContext;
        resources = context.getResources();

        app = (Lev_ThisApplication) context.getApplicationContext();
        logger = app.dateTimeHelper;

        String logMsg = String.format("%s %s", logTag, "version 1.69 last modified 2017-05-03 10:37");
        logger.log(logMsg);

        LayoutInflater inflater = LayoutInflater.from(context);
        container = viewContainer;
        // By default ids are looked up in the container itself, which is what happens when
        // addToViewContainer is false.
        ViewGroup logoVersionView = viewContainer;

        if (addToViewContainer) {
            // The layout is inflated without a parent, so it stays detached until it is added at
            // the end. The cast requires the layout's root to be a LinearLayout.
            logoVersionView = (LinearLayout) inflater.inflate(R.layout.logo_version, null);
        }

        // connect the session if it is not available yet
        if (app.sessionHandle == null) {
            // A failure to connect is logged and ends construction; an inflated layout is then
            // never added to the container.
            try {
                app.connectSession(app.pendingRequest);
            } catch (Exception e) {
                app.logException(logTag, e, null);
                return;
            }
        }

        // Connecting can return without throwing and still leave no session, so construction stops
        // here as well.
        if (app.sessionHandle == null) {
            return;
        }

        // Display metrics are refreshed before the short side is read, so the logo choice uses
        // current values.
        app.updateDisplayMetrics(activity);

        String msg;
        int shortScreenSide = app.getShortSideDp();
        logoLayout = (LinearLayout)logoVersionView.findViewById(R.id.llLogoVersion);
        logoLayout.setVisibility(View.VISIBLE);

        logo64 = (ImageView)logoVersionView.findViewById(R.id.imgLogo64);
        logo96 = (ImageView) logoVersionView.findViewById(R.id.imgLogo96);
        logo128 = (ImageView) logoVersionView.findViewById(R.id.imgLogo128);

        // The thresholds are in dp. A short side of 320 picks the 64 logo, 400 picks the 96 logo,
        // and 490 or more picks the 128 logo.
        if (shortScreenSide < 330) {
            logo64.setVisibility(View.VISIBLE);
            logo96.setVisibility(View.GONE);
            logo128.setVisibility(View.GONE);
            msg = logTag + "imgLogo64";
            logger.log(msg);

        } else if (shortScreenSide < 490) {
            logo64.setVisibility(View.GONE);
            logo96.setVisibility(View.VISIBLE);
            logo128.setVisibility(View.GONE);
            msg = logTag + "imgLogo96";
            logger.log(msg);

        } else {
            logo64.setVisibility(View.GONE);
            logo96.setVisibility(View.GONE);
            logo128.setVisibility(View.VISIBLE);
            msg = logTag + "imgLogo128";
            logger.log(msg);
        }

        // noLogo is applied after the size choice and hides all three logos, although the chosen
        // size has already been logged.
        if (noLogo) {
            logo64.setVisibility(View.GONE);
            logo96.setVisibility(View.GONE);
            logo128.setVisibility(View.GONE);
            logger.log(logTag + "NoLogo");

        }

        appNameView = (TextView) logoVersionView.findViewById(R.id.txtLogoApplicationName);
        appNameView.setVisibility(View.VISIBLE);
        // The listener reads revisedVersionView and adUidView only when tapped. Both are assigned
        // later in this constructor, so a tap after construction finds them set.
        appNameView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each view flips between GONE and VISIBLE on its own; because both start as GONE,
                // they stay in step.
                revisedVersionView.setVisibility(revisedVersionView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                adUidView.setVisibility(adUidView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }

        });

        versionView = (TextView) logoVersionView.findViewById(R.id.txtLogoApplicationVersion);
        // versionView gets its text but stays hidden; the tap listener does not show it.
        versionView.setVisibility(View.GONE);

        revisedVersionView = (TextView) logoVersionView.findViewById(R.id.txtLogoRevisedVersion);
        revisedVersionView.setVisibility(View.GONE);

        String programName = resources.getString(R.string.app_name);
        appNameView.setText(String.format("%s", programName));
        versionView.setText(app.versionName);
        // The language is fixed to English and only the country comes from app.prefCountry. This
        // locale decides how %d is formatted.
        Locale localeByCountry = new Locale("en", app.prefCountry);
        // A versionCode of 69 gives "Version 1.69 : " followed by versionName.
        revisedVersionView.setText(String.format(localeByCountry,"Version 1.%d : %s", app.versionCode, app.versionName));


        adUidView = (TextView) logoVersionView.findViewById(R.id.txtADUID);
        adUidView.setVisibility(View.GONE);
        // The text is set while the view is hidden, so the first tap only has to change its
        // visibility.
        adUidView.setText(String.format("ADUID: %s", app.deviceInfo.appDeviceUniqueId));

        if (addToViewContainer) {
            // The view is added last, so the inflated layout enters the container only after every
            // view in it is set up.
            container.addView(logoVersionView);
        }


    }


}
