/*
 * Shows a help screen that displays one of three things: a web page in a WebView, a single
 * drawable image, or a set of sample member cards, depending on the "HelpURL" intent extra read in
 * onResume. onCreate builds the views, registers a local close broadcast and applies the required
 * screen orientation; while restartPending is true, onStart and onResume stop early and nothing is
 * loaded. The activity registers itself with the shared Lev_ThisApplication as helpFragment and,
 * while resumed, as currentActivity with its rootView, and it clears those references on pause,
 * stop and destroy. A repeating refresh timer, started in onStart and onResume and stopped in
 * onPause and onStop, stamps application.eventQueue.lastTmrRefreshMs on every start, stop and
 * tick. The timer stops itself when the application's state checks fail.
 */
package com.torrenia.mobility.levmobility;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrenia.mobility.trustedlocationaid.R;

import app.log.ActionLog;
import app.log.DateTimeHelper;
import app.log.RepeatTimer;
import app.ui.handlers.AppContextHolder;
import app.ui.handlers.HelpWebViewClient;
import app.ui.handlers.HelpWebViewClientApi21;
import app.ui.handlers.DialogContext;

public class LevActivityFrag_Help extends DialogContext {

    public static final int DEFAULT_FLAGS = 0;

    /**
     * Application context taken from AppContextHolder in onCreate, not this activity;
     * renderExampleMembers inflates its cards from it.
     */
    public Context context;
    public Resources resources;
    public Lev_ThisApplication application;
    public DateTimeHelper dateTimeHelper;
    public LinearLayout rootLayout;
    public RelativeLayout helpLayout;
    public NestedScrollView helpScroll;
    public ImageView helpImage;
    public TextView headerText;
    /**
     * Text views start as null and are bound in onCreate; the click listeners assume onCreate got
     * past the orientation check.
     */
    public TextView searchPhoneText = null;
    public TextView urlText;
    public TextView backText = null;
    public TextView exitText = null;
    public WebView helpWebView;

    public LinearLayout exampleMembersLayout;
    public LinearLayout memberIconsLayout;

    public LocalBroadcastManager broadcastManager;
    /**
     * Same object as rootLayout, published to application.rootView in onResume and used by
     * closeHelp to post finish(); nulled in onDestroy.
     */
    public View rootView;
    /**
     * Filled in onResume from the intent extras; the title and subtitle are combined into the
     * header text.
     */
    public String helpUrl = "";
    public String helpTitle = "";
    public String helpSubTitle = "";

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tag prefix for every log line in this method, for example
        // "LevActivityFrag_Help.onCreate: ".
        String tag = String.format("%s.onCreate: ", LevActivityFrag_Help.class.getSimpleName());
        context = AppContextHolder.appContext;
        resources = context.getResources();
        application = (Lev_ThisApplication) context.getApplicationContext();
        dateTimeHelper = application.dateTimeHelper;
        restartPending = false;
        // Published before the orientation check, so the application can reach this activity even
        // if a restart is pending; onDestroy clears it.
        application.helpFragment = this;
        dateTimeHelper.log(tag);
        dateTimeHelper.log(String.format("%s ActivityClose: tmrRefresh watchdog: registerReceiver ", tag));
        // The receiver is registered before the possible early return, so it is registered on
        // every path through onCreate and onDestroy can always unregister it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter actionClose = new IntentFilter();
        actionClose.addAction(application.closeAction);
        broadcastManager.registerReceiver(closeReceiver, actionClose);
        // True when the orientation had to be changed and the activity is expected to be
        // recreated; the layout is then not inflated, and onStart and onResume return early on the
        // same flag.
        restartPending = application.setRequiredOrientation(tag, activity);
        if (restartPending) return;
        restartPending = false;
        setContentView(R.layout.activity_help);
        rootLayout = (LinearLayout) findViewById(R.id.llActivityHelp);
        rootView = rootLayout;
        headerText = (TextView) findViewById(R.id.txtHelpHeader);
        // Tapping the header shows or hides the WebView's current URL. urlText is only bound a few
        // lines below, but the listener reads it only on a click, after onCreate has finished.
        headerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlText.setText(helpWebView.getUrl());
                urlText.setVisibility(urlText.getVisibility() == View.GONE? View.VISIBLE : View.GONE);
            }
        });
        urlText = (TextView) findViewById(R.id.txtURL);
        urlText.setText("url");
        // Tapping the URL line hides it again; the header tap is the only thing that shows it.
        urlText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                urlText.setVisibility(View.GONE);
            }
        });
        // Hidden from the start so the "url" placeholder is never visible until the header is
        // tapped.
        urlText.setVisibility(View.GONE);
        helpScroll = (NestedScrollView) findViewById(R.id.svHelp);
        helpLayout = (RelativeLayout) findViewById(R.id.rlHelp);
        helpImage = (ImageView) findViewById(R.id.imgView);
        helpWebView = (WebView) findViewById(R.id.webView);
        exampleMembersLayout = (LinearLayout) findViewById(R.id.llExampleMembers);
        memberIconsLayout = (LinearLayout) findViewById(R.id.llMemberIcons);
        memberIconsLayout.setVisibility(View.VISIBLE);
        dateTimeHelper.log(String.format("%s %s", tag, "version 1.98 last modified 2018-02-21 13:26"));
        searchPhoneText = (TextView) findViewById(R.id.txtSearchPhone);
        searchPhoneText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dateTimeHelper.log(String.format("%s onClick", tag));
            }
        });
        backText = (TextView) findViewById(R.id.txtBack);
        // The on-screen Back text steps back through the WebView's history first and closes help
        // only once there is no page to return to, the same as the hardware key in onKeyDown.
        backText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String tag = LevActivityFrag_Help.class.getSimpleName() + ".txtBack.onClick: ";
                dateTimeHelper.log(tag);
                if (helpWebView.canGoBack()) {
                    helpWebView.goBack();
                } else {
                    closeHelp();
                }
            }
        });
        exitText = (TextView) findViewById(R.id.txtExit);
        exitText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String tag = LevActivityFrag_Help.class.getSimpleName() + ".txtExit.onClick: ";
                dateTimeHelper.log(tag);
                closeHelp();
            }
        });

        // limit the width of webView and helpImage to the short side when the screen dimension exceeds it
        int minScreenDimensionDp = application.getMinScreenDimensionDp();
        // Both values come from the application. If the minimum screen dimension is larger than
        // the short side, the WebView and image are limited to the short side in pixels. For
        // example, a short side of 400 dp with scaledDensity 2.0 gives 800 px.
        int smallestWidthDp = application.getShortSideDp();
        int smallestWidthPx = (int)(smallestWidthDp * application.displayMetrics.scaledDensity);
        if (minScreenDimensionDp > smallestWidthDp) {
            setViewWidth(helpWebView, smallestWidthPx);
            setViewWidth(helpImage, smallestWidthPx);
        }

        // set the orientation of the exampleMembersLayout element
        if (minScreenDimensionDp >= smallestWidthDp && minScreenDimensionDp >= 640) {
            exampleMembersLayout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            exampleMembersLayout.setOrientation(LinearLayout.VERTICAL);
        }
    }

    // ======================================================= //
    // onConfigurationChanged
    // ======================================================= //
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String tag = LevActivityFrag_Help.class.getSimpleName() + ".onConfigurationChanged: ";
        dateTimeHelper.log(tag);

        // apply the required orientation setting
        restartPending = application.setRequiredOrientation(tag, activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        String tag = LevActivityFrag_Help.class.getSimpleName() + ".onStart: ";
        dateTimeHelper.log(tag);

        dateTimeHelper.log(String.format("%s ActivityAbortStart = %s", tag, restartPending ? "TRUE" : "FALSE"));
        // Nothing starts while an orientation restart is pending, so no timer runs for an activity
        // about to be recreated.
        if (restartPending) return;

        // restart the refresh timer
        tag = LevActivityFrag_Help.class.getSimpleName() + ".Restart_tmrRefresh: ";
        // stamp the refresh event for the watchdog safeguard
        application.eventQueue.lastTmrRefreshMs = dateTimeHelper.nowUtcMillis();
        dateTimeHelper.log(tag + dateTimeHelper.formatIsoUtcMillis(application.eventQueue.lastTmrRefreshMs));
        // Any earlier timer is stopped before it is replaced, so two RepeatTimer instances never
        // post refreshTick at the same time.
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
        refreshTimer = null;
        // A fresh timer on the main-thread Handler; onResume sees it as non-null and takes its
        // restart branch rather than building another.
        refreshTimer = new RepeatTimer(new Handler(), refreshTick, 59980);
        refreshTimer.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        String tag = LevActivityFrag_Help.class.getSimpleName() + ".onResume: ";
        dateTimeHelper.log(tag);

        // Publishes this activity and its root view while in the foreground; onPause and onStop
        // clear them only if they still point here.
        application.currentActivity = this;
        application.rootView = rootView;

        // If neither the start nor the main activity still exists, the app has closed behind this
        // screen, so help finishes instead of loading.
        if ((application.startActivity == null && application.mainActivity == null)) {
            dateTimeHelper.log(String.format("%s app has closed while we have been viewing the help activity", tag));
            finish();
            return;
        }

        dateTimeHelper.log(String.format("%s ActivityAbortStart = %s", tag, restartPending ? "TRUE" : "FALSE"));
        if (restartPending) return;

        {
            tag = String.format("%s.setUpHelp: ", LevActivityFrag_Help.class.getSimpleName());
            if (application.startActivity == null && application.mainActivity == null) {
                dateTimeHelper.log(String.format("%s app has closed while we have been viewing the help activity", tag));
                finish();
            } else {
                helpUrl = getIntent().getStringExtra("HelpURL");
                // A missing HelpURL extra only logs, and the screen keeps whatever layout it
                // already had; an empty extra falls back to a built-in help address.
                if (helpUrl == null) {
                    dateTimeHelper.log(tag + "HelpURL is null");
                } else {
                    try {
                        if (helpUrl.length() == 0) {
                            helpUrl = "http://www.helpsite.example/10Ways/";
                        }
                        dateTimeHelper.log(tag + "HelpURL == " + helpUrl);
                        urlText.setText(String.format("%s", helpUrl));

                        // A null or empty title falls back to the help_title resource. A null
                        // subtitle becomes "", so the header then ends with a bare newline after
                        // the title.
                        helpTitle = getIntent().getStringExtra("HelpTitle");
                        if (helpTitle == null) {
                            dateTimeHelper.log(tag + "HelpTitle is null");
                            helpTitle = resources.getString(R.string.help_title);
                        } else {
                            if (helpTitle.length() == 0) {
                                helpTitle = resources.getString(R.string.help_title);
                            }
                        }

                        helpSubTitle = getIntent().getStringExtra("HelpSubTitle");
                        if (helpSubTitle == null) {
                            dateTimeHelper.log(tag + "HelpSubTitle is null");
                            helpSubTitle = "";
                        }
                        headerText.setText(String.format("%s\n%s", helpTitle, helpSubTitle));
                        // Records in the action log which help topic was opened, using the final
                        // header text.
                        application.logAction(tag, "action setUpHelp - " + headerText.getText().toString(), ActionLog.CATEGORY_HELP);

                        // A value ending in ".png" is not loaded as a URL. If it contains "member"
                        // anywhere, the sample member cards are built; otherwise the name picks a
                        // drawable.
                        if (helpUrl.endsWith(".png")) {
                            if (helpUrl.contains("member")) {
                                helpLayout.setVisibility(View.GONE);
                                helpWebView.setVisibility(View.GONE);
                                helpScroll.setVisibility(View.VISIBLE);
                                helpImage.setVisibility(View.GONE);
                                exampleMembersLayout.setVisibility(View.VISIBLE);
                                renderExampleMembers();
                            } else {
                                helpLayout.setVisibility(View.GONE);
                                helpWebView.setVisibility(View.GONE);
                                helpScroll.setVisibility(View.VISIBLE);
                                exampleMembersLayout.setVisibility(View.GONE);
                                helpImage.setVisibility(View.VISIBLE);
                                // The drawable name is the value with every ".png" removed, so
                                // "help_map.png" looks up drawable "help_map" in
                                // application.packageName.
                                helpImage.setImageResource(resources.getIdentifier(helpUrl.replace(".png", ""), "drawable", application.packageName));
                            }
                        } else {
                            helpWebView.getSettings().setJavaScriptEnabled(true);
                            // API 21 and later get HelpWebViewClientApi21; older versions get
                            // HelpWebViewClient. Both are given this activity.
                            if (Build.VERSION.SDK_INT >= 21) {
                                helpWebView.setWebViewClient(new HelpWebViewClientApi21(LevActivityFrag_Help.this));
                            } else {
                                helpWebView.setWebViewClient(new HelpWebViewClient(LevActivityFrag_Help.this));
                            }
                            // Web content shows in helpLayout; the scroll view that holds the
                            // image and member cards is hidden.
                            helpScroll.setVisibility(View.GONE);
                            helpImage.setVisibility(View.GONE);
                            helpLayout.setVisibility(View.VISIBLE);
                            helpWebView.setVisibility(View.VISIBLE);
                            // application.locale is the format locale, so the pattern "%s" loads helpUrl
                            // as it is.
                            helpWebView.loadUrl(String.format(application.locale, "%s", helpUrl));
                        }
                    } catch (Exception e) {
                        // Any failure while reading the extras or setting up the views is logged,
                        // and the method goes on to handle the timer.
                        application.logException(tag, e, null);
                    }
                }
            }
        }

        // if the refresh timer exists, start it again and we are done
        tag = LevActivityFrag_Help.class.getSimpleName() + ".Start_tmrRefresh: ";
        // After onStart the timer is normally non-null, so this branch is the usual one. It
        // restarts the timer that onPause stopped, and refreshTick may also have stopped it.
        if (refreshTimer != null) {
            // stamp the refresh event for the watchdog safeguard
            application.eventQueue.lastTmrRefreshMs = dateTimeHelper.nowUtcMillis();
            dateTimeHelper.log(tag + dateTimeHelper.formatIsoUtcMillis(application.eventQueue.lastTmrRefreshMs));
            refreshTimer.start();
            return;
        }

        // else reset the refresh timer
        tag = LevActivityFrag_Help.class.getSimpleName() + ".Reset_tmrRefresh: ";
        // stamp the refresh event for the watchdog safeguard
        application.eventQueue.lastTmrRefreshMs = dateTimeHelper.nowUtcMillis();
        dateTimeHelper.log(tag + dateTimeHelper.formatIsoUtcMillis(application.eventQueue.lastTmrRefreshMs));
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
        refreshTimer = null;
        refreshTimer = new RepeatTimer(new Handler(), refreshTick, 59980);
        refreshTimer.start();
    }

    // Allows us to intercept the BACK button
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through WebView history. With no history, the first press closes help
        // and returns true. Held-key repeats (repeat count above 0) are only logged and go on to
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (helpWebView.canGoBack()) {
                dateTimeHelper.log(String.format("%s KEYCODE_BACK, webView.canGoBack() == TRUE", LevActivityFrag_Help.class.getSimpleName() + ".onKeyDown: "));
                helpWebView.goBack();
                return true;
            } else {
                int repeat = event.getRepeatCount();
                if (repeat == 0) {
                    closeHelp();
                    return true;
                } else {
                    dateTimeHelper.log(String.format("%s KEYCODE_BACK, getRepeatCount()=%d", LevActivityFrag_Help.class.getSimpleName() + ".onKeyDown: ", event.getRepeatCount()));
                }
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        String tag = LevActivityFrag_Help.class.getSimpleName() + ".onPause: ";
        dateTimeHelper.log(tag);

        // if the refresh timer is running, stop it
        stopRefreshTimer();
        // keep the current timer value

        if (application.currentActivity == this) {
            application.currentActivity = null;
            application.rootView = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        String tag = LevActivityFrag_Help.class.getSimpleName() + ".onStop: ";
        dateTimeHelper.log(tag);

        // if the refresh timer is running, stop it
        stopRefreshTimer();
        // Dropping the timer here makes the next onStart build a new one rather than reuse this
        // instance.
        if (refreshTimer != null) {
            refreshTimer = null;
        }

        if (application.currentActivity == this) {
            application.currentActivity = null;
            application.rootView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        String tag = LevActivityFrag_Help.class.getSimpleName() + ".onDestroy: ";
        dateTimeHelper.log(tag);

        dateTimeHelper.log(String.format("%s ActivityClose: tmrRefresh watchdog: unregisterReceiver ", tag));
        // Pairs with the registration in onCreate, which happens on every path, so a close
        // broadcast can't reach a destroyed activity.
        broadcastManager.unregisterReceiver(closeReceiver);

        application.helpFragment = null;
        try {
            if (application.startActivity == null && application.mainActivity == null) {
                dateTimeHelper.log(String.format("%s app has closed while we have been viewing the help activity", tag));
            }
        } catch (Exception e) {
            application.logException(tag, e, null);
        } finally {
            // Views and the helpFragment reference are cleared in finally so they are released
            // even if the check above throws.
            rootLayout = null;
            rootView = null;
            application.helpFragment = null;
        }
    }

    /**
     * Finishes this screen when the application's closeAction is broadcast through
     * LocalBroadcastManager, so help closes with the rest of the app; other actions are only
     * logged.
     */
    public BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String tag = LevActivityFrag_Help.class.getSimpleName() + ".onReceive: ";

            tag = tag + "ActivityClose: ";
            tag = tag + "tmrRefresh watchdog: ";
            try {
                dateTimeHelper.log(String.format("%s %s", tag, intent.getAction()));

                if (intent.getAction().equals(application.closeAction)) {
                    dateTimeHelper.log(String.format("%s finish()", tag));
                    finish();
                }

            } catch (Exception e) {
                application.logException(tag, e, null);
            }
        }
    };

    /**
     * Shows the "closing help" text first, then posts finish() to rootView's message queue so it
     * runs after the current event has been handled. rootView must still be set, which holds until
     * onDestroy.
     */
    public void closeHelp() {
        headerText.setText(resources.getString(R.string.help_closing_help));
        rootView.post(new Runnable() {
            public void run() {
                finish();
            }
        });
    }

    /**
     * Runs on each timer tick. Every tick stamps lastTmrRefreshMs; the service check only decides
     * what is logged.
     */
    public Runnable refreshTick = new Runnable() {
        public void run() {
            String tag = String.format("%s.tmrRefreshOnTick.run: ", LevActivityFrag_Help.class.getSimpleName());

            // stamp the refresh event for the watchdog safeguard
            application.eventQueue.lastTmrRefreshMs = dateTimeHelper.nowUtcMillis();
            dateTimeHelper.log(tag + dateTimeHelper.formatIsoUtcMillis(application.eventQueue.lastTmrRefreshMs));
            try {
                boolean isActive = application.isServiceRunning(LevService_Monitor.class.getName());
                dateTimeHelper.log(String.format("%s LevService_Monitor is%s active", tag, isActive ? "" : " NOT"));
                // The timer keeps running only if mainActivity exists, the event queue is ready,
                // connected and enabled, and the application is either reset or not initialized;
                // if any of these fails, the timer stops itself.
                boolean activityActive = ((application.mainActivity != null) && (application.eventQueue.ready && application.eventQueue.connected && application.eventQueue.enabled && (application.isReset || !application.isInitialized)));
                if (!activityActive) {
                    stopRefreshTimer();
                }
            } catch (Exception e) {
                application.logException(tag, e, null);
            }
        }
    };

    /**
     * Fills memberIconsLayout with four fixed sample cards, each with a label, owner text,
     * heartbeat, last-comms and motion values. They are built from layouts member1, member2,
     * member4 and member3, in that order.
     */
    public void renderExampleMembers() {
        String tag = String.format("%s.renderExampleMembers: ", LevActivityFrag_Help.class.getSimpleName());
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            LinearLayout deviceLayout;
            TextView txtWidget;
            // A new DeviceInfo is used only so setMotionResourceStrings can fill its
            // motionIntervals with resource text for formatMotion.
            ActionLog.DeviceInfo deviceInfo = application.new DeviceInfo();
            application.setMotionResourceStrings(deviceInfo.motionIntervals, resources);

            // Cleared first because onResume can call this again; without it the cards would be
            // added once more on each resume.
            memberIconsLayout.removeAllViews();
            deviceLayout = (LinearLayout) inflater.inflate(R.layout.example_member1, null);
            txtWidget = (TextView) deviceLayout.findViewById(R.id.txtDeviceLabel);
            txtWidget.setText(resources.getString(R.string.help_wife));
            txtWidget = (TextView) deviceLayout.findViewById(R.id.txtDeviceIsOwnerOrMe);
            txtWidget.setText(String.format("%s, %s", resources.getString(R.string.member_me), resources.getString(R.string.member_owner)));
            txtWidget = (TextView) deviceLayout.findViewById(R.id.txtIcoHeartbeat);
            txtWidget.setText(String.format("33 %s", resources.getString(R.string.u_secs)));
            txtWidget = (TextView) deviceLayout.findViewById(R.id.txtIcoLastComms);
            txtWidget.setText(String.format("33 %s", resources.getString(R.string.u_secs)));
            txtWidget = (TextView) deviceLayout.findViewById(R.id.txtIcoMotionInfo);
            // Motion text is formatMotion's output for the given argument, a newline, then a fixed
            // sample time such as "38" plus the seconds unit.
            txtWidget.setText(String.format("%s\n38 %s", deviceInfo.motionIntervals.formatMotion(2), resources.getString(R.string.u_secs)));
            memberIconsLayout.addView(deviceLayout);

            deviceLayout = (LinearLayout) inflater.inflate(R.layout.example_member2, null);
            txtWidget = (TextView) deviceLayout.findViewById(R.id.txtDeviceLabel);
            txtWidget.setText(resources.getString(R.string.help_daughter));
            txtWidget = (TextView) deviceLayout.findViewById(R.id.txtDeviceIsOwnerOrMe);
            // Only the first and last cards carry owner text; the middle two are blanked
            // explicitly.
            txtWidget.setText("");
            txtWidget = (TextView) deviceLayout.findViewById(R.id.txtIcoHeartbeat);
            txtWidget.setText(String.format("45 %s", resources.getString(R.string.u_secs)));
            txtWidget = (TextView) deviceLayout.findViewById(R.id.txtIcoLastComms);
            txtWidget.setText(String.format("45 %s", resources.getString(R.string.u_secs)));
            txtWidget = (TextView) deviceLayout.findViewById(R.id.txtIcoMotionInfo);
            txtWidget.setText(String.format("%s\n1 %s", deviceInfo.motionIntervals.formatMotion(8), resources.getString(R.string.u_hr)));
            memberIconsLayout.addView(deviceLayout);

            deviceLayout = (LinearLayout) inflater.inflate(R.layout.example_member4, null);
            txtWidget = (TextView) deviceLayout.findViewById(R.id.txtDeviceLabel);
            txtWidget.setText(resources.getString(R.string.help_son));
            txtWidget = (TextView) deviceLayout.findViewById(R.id.txtDeviceIsOwnerOrMe);
            txtWidget.setText("");
            txtWidget = (TextView) deviceLayout.findViewById(R.id.txtIcoHeartbeat);
            txtWidget.setText(String.format("23 %s", resources.getString(R.string.u_mins)));
            txtWidget = (TextView) deviceLayout.findViewById(R.id.txtIcoLastComms);
            txtWidget.setText(String.format("23 %s", resources.getString(R.string.u_mins)));
            txtWidget = (TextView) deviceLayout.findViewById(R.id.txtIcoMotionInfo);
            txtWidget.setText(String.format("%s\n23 %s", deviceInfo.motionIntervals.formatMotion(1), resources.getString(R.string.u_mins)));
            memberIconsLayout.addView(deviceLayout);

            deviceLayout = (LinearLayout) inflater.inflate(R.layout.example_member3, null);
            txtWidget = (TextView) deviceLayout.findViewById(R.id.txtDeviceLabel);
            txtWidget.setText(resources.getString(R.string.help_grandmother));
            txtWidget = (TextView) deviceLayout.findViewById(R.id.txtDeviceIsOwnerOrMe);
            txtWidget.setText(resources.getString(R.string.member_owner));
            txtWidget = (TextView) deviceLayout.findViewById(R.id.txtIcoHeartbeat);
            txtWidget.setText(String.format("24 %s", resources.getString(R.string.u_secs)));
            txtWidget = (TextView) deviceLayout.findViewById(R.id.txtIcoLastComms);
            txtWidget.setText(String.format("24 %s", resources.getString(R.string.u_secs)));
            txtWidget = (TextView) deviceLayout.findViewById(R.id.txtIcoMotionInfo);
            txtWidget.setText(String.format("%s\n3 %s", deviceInfo.motionIntervals.formatMotion(12), resources.getString(R.string.u_mins)));
            memberIconsLayout.addView(deviceLayout);

            memberIconsLayout.invalidate();
        } catch (Exception e) {
            // A failure is logged, and any cards already added stay in place.
            application.logException(tag, e, null);
        }
    }

    /**
     * Stops the timer but keeps the reference, so onResume can restart it; onStop is where the
     * reference is dropped. The watchdog stamp is written even when there is no timer.
     */
    public void stopRefreshTimer() {
        String tag = LevActivityFrag_Help.class.getSimpleName() + ".Stop_tmrRefresh: ";
        // stamp the refresh event for the watchdog safeguard
        application.eventQueue.lastTmrRefreshMs = dateTimeHelper.nowUtcMillis();
        dateTimeHelper.log(tag + dateTimeHelper.formatIsoUtcMillis(application.eventQueue.lastTmrRefreshMs));
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
    }

    /**
     * Overwrites only the width of the view's existing layout params, so the view must already
     * have params, as views inflated by setContentView do.
     */
    public void setViewWidth(View view, int widthPx) {
        String tag = String.format("%s.setWidth: ", LevActivityFrag_Help.class.getSimpleName());
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = widthPx;
        view.setLayoutParams(params);
    }

    /**
     * Shared by the lifecycle methods and refreshTick. It is null before the first onStart and
     * after onStop.
     */
    public RepeatTimer refreshTimer = null;
}
