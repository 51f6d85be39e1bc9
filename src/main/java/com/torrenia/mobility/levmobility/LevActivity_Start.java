/*
 * Builds the launcher screen and routes the user either straight to the main screen or through
 * registration and the PIN keypad. onCreate finds the views, creates the three inner helpers and
 * wires the start button. It starts the monitor service, then either jumps to a notification's
 * group or shows the welcome state. A delayed okToStartTask on the main-thread handler is armed by
 * startTimers and cancelled by Start, unregister and onDestroy. Registering and unregistering set
 * pending flags on one lazily made DbOperations, start its comms thread and finish in registerDone
 * or unregisterDone on the UI thread. The keypad's checkPin either stores a new PIN or checks the
 * stored one, using openMainOnPin to pick where to go next.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torrenia.mobility.trustedlocationaid.R;

import app.ui.handlers.DbOperations;
import app.ui.handlers.DialogContext;
import app.ui.handlers.EnterButtonListener;
import app.ui.handlers.HideKeyboardClickListener;
import app.ui.handlers.HideLayoutsTask;
import app.ui.handlers.NextClickListener;
import app.ui.handlers.NoOpClickListener4;
import app.ui.handlers.PinRequiredResetListener;
import app.ui.handlers.PrevButtonClickListener;
import app.ui.handlers.RegistrationCancelClickListener;
import app.ui.handlers.RegistrationEditListener;
import app.ui.handlers.RegistrationLinkListener;
import app.ui.handlers.SectionsToggleListener;
import app.ui.handlers.UnregisterClick;

/**
 * Launcher screen: the welcome and policies panel with the start button, the registration section,
 * the PIN keypad, the slideshow and the start web page. The start button, or the "ok to start"
 * timer once the device is registered, opens LevActivity_Main. A notification's activityAction
 * intent opens the group named by its RegGroupID extra.
 */
public class LevActivity_Start extends DialogContext
{
    public static final String TAG = "LevActivity_Start";
    /**
     * Delay in milliseconds that startTimers gives okToStartTask before it runs.
     */
    public static final long OK_TO_START_MS = 3000L;

    public Resources resources;
    /**
     * Bound to the main looper, so okToStartTask runs on the UI thread and may touch views.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public ScrollView scrollView;
    public LinearLayout policiesWelcomePanel;
    public LinearLayout slideShowLayout;
    public LinearLayout slideShowPanel;
    public LinearLayout webPanel;
    public WebView webView;
    public Button startButton;
    public LinearLayout regAduidPanel;
    public LinearLayout pinSection;
    public SectionsLayout sectionsLayout;
    public StartPresenter presenter;
    public StartSectionRegistration registration;
    public NumericKeypad keypad;
    /**
     * Stays null until getDbOperations first runs; after that the register and unregister flows
     * share that one instance.
     */
    public DbOperations dbOperations = null;
    /**
     * Created once in onCreate, so removeCallbacks in startTimers, stopOkToStartTimer and
     * onDestroy always cancel the same posted instance.
     */
    public Runnable okToStartTask;

    // LocaleDialog runs this after a language change.
    public Runnable restartRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // recreate tears this activity down and runs onCreate again, so every view and helper
            // is rebuilt with the newly chosen resources.
            recreate();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final String tag = TAG + ".onCreate: ";
        try
        {
            // Publishes this instance on the application object; onDestroy clears it only if it
            // still points here.
            app.startActivity = this;
            resources = getResources();
            setContentView(R.layout.activity_start);
            view = findViewById(R.id.llStart);
            scrollView = (ScrollView) findViewById(R.id.svStart);
            policiesWelcomePanel = (LinearLayout) findViewById(R.id.llPoliciesWelcome);
            slideShowLayout = (LinearLayout) findViewById(R.id.llSlideShowLayout);
            slideShowPanel = (LinearLayout) findViewById(R.id.llSlideShowPanel);
            webPanel = (LinearLayout) findViewById(R.id.llWeb);
            webView = (WebView) findViewById(R.id.webView);
            webView.loadUrl(app.defaultStartUrl);
            regAduidPanel = (LinearLayout) findViewById(R.id.llRegAduid);
            pinSection = (LinearLayout) findViewById(R.id.llEnterPinCode);
            sectionsLayout = new SectionsLayout((LinearLayout) findViewById(R.id.llStartSections));

            // These constructors call findViewById, so they must run after setContentView or they
            // would get null views.
            presenter = new StartPresenter();
            registration = new StartSectionRegistration();
            keypad = new NumericKeypad();
            // Must exist before startTimers, stopOkToStartTimer or onDestroy use it as the
            // handler's callback key.
            okToStartTask = new HideLayoutsTask(this);

            startButton = (Button) findViewById(R.id.btnStart);
            startButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    logger.log(TAG + ".btnStart.onClick: ");
                    // Cancels the pending auto-start so the delayed task cannot also act while
                    // this tap opens the main screen or the keypad.
                    stopOkToStartTimer(false);
                    // Clearing this makes checkPin treat the next entry as a check of the stored
                    // PIN rather than as a new PIN.
                    app.eventQueue.changePinRequested = false;
                    // a required PIN is asked for first; the right one then opens the main screen
                    if (!isPinCodeRequired())
                        openMain(0L);
                    else
                        keypad.openMainOnPin = true;
                }
            });

            // Runs before the intent check, so the service is started on both the notification
            // path and the normal path.
            startMonitorService(tag);

            // A notification's tap goes straight to its group.
            Intent intent = getIntent();
            // Example: a notification intent with RegGroupID 42 opens the main screen on group 42
            // and returns early, skipping the welcome panel and timers; a missing extra reads as 0
            // and falls through to the normal start.
            if (intent != null && app.activityAction != null && app.activityAction.equals(intent.getAction()))
            {
                long regGroupId = intent.getLongExtra("RegGroupID", 0);
                logger.log(String.format(app.locale, "%s %s RegGroupID = %d", tag, intent.getAction(), regGroupId));
                if (regGroupId > 0)
                {
                    // The group id is also stored in app.lastEventTime before the main screen
                    // opens.
                    app.lastEventTime = regGroupId;
                    openMain(regGroupId);
                    return;
                }
            }

            registration.showWelcome();
            renderRegistrationVisibility();
            // the settings' change PIN restarts here: the keypad takes the new PIN
            if (app.eventQueue.changePinRequested)
                keypad.askNewPin();
            else
                startTimers();
        }
        catch (Exception e)
        {
            // Any exception from the setup is logged here, and the steps after the failing one
            // never run.
            app.logException(tag, e, null);
        }
    }

    @Override
    public void onDestroy()
    {
        // Removes the pending auto-start so it cannot fire on a destroyed activity.
        handler.removeCallbacks(okToStartTask);
        // The identity check leaves the reference alone if another instance has already replaced
        // it.
        if (app.startActivity == this)
            app.startActivity = null;
        super.onDestroy();
    }

    /**
     * Starts LevService_Monitor, in the foreground from Android O on.
     */
    public void startMonitorService(String tag)
    {
        try
        {
            Intent serviceIntent = new Intent(this, LevService_Monitor.class);
            // From Android O, background apps may not simply start services, and
            // startForegroundService requires the service to call startForeground shortly
            // afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(serviceIntent);
            else
                startService(serviceIntent);
        }
        catch (Exception e)
        {
            app.logException(tag, e, null);
        }
    }

    /**
     * Opens the main screen, on the given group when regGroupId is above 0, and closes this one.
     */
    public void openMain(long regGroupId)
    {
        Intent mainIntent = new Intent(this, LevActivity_Main.class);
        // With 0 the intent carries no action or extra, so the main screen opens on its default
        // view.
        if (regGroupId > 0)
        {
            mainIntent.setAction(app.activityAction);
            mainIntent.putExtra("RegGroupID", regGroupId);
        }
        startActivity(mainIntent);
        // Finishing removes this screen from the back stack, so Back from the main screen does not
        // return here.
        finish();
    }

    public DbOperations getDbOperations()
    {
        // DbOperations is built with the application's config and the application object itself.
        if (dbOperations == null)
            dbOperations = new DbOperations(app.config, app);
        return dbOperations;
    }

    /**
     * Once registered and with no PIN asked for, HideLayoutsTask moves on to the main screen after
     * OK_TO_START_MS.
     */
    public void startTimers()
    {
        // Removing first means repeated calls never queue two tasks; two calls 1000 ms apart give
        // a single run 3000 ms after the second call.
        handler.removeCallbacks(okToStartTask);
        if (app.eventQueue.registered && !app.eventQueue.isPinRequired())
            handler.postDelayed(okToStartTask, OK_TO_START_MS);
    }

    public void stopOkToStartTimer(boolean byUser)
    {
        logger.log(String.format("%s.stopOkToStartTimer: byUser = %s", TAG, byUser));
        // byUser only appears in the log; both callers get the same cancellation.
        handler.removeCallbacks(okToStartTask);
    }

    /**
     * When a PIN is asked for, every section closes and the keypad opens; checkPin then goes on to
     * the registration edit, or to the main screen when Start asked for the PIN.
     */
    public boolean isPinCodeRequired()
    {
        // Besides answering, this has a side effect when a PIN is needed: the keypad opens and
        // openMainOnPin is reset, so a caller that wants the main screen must set the flag
        // afterwards.
        boolean required = app.eventQueue.isPinRequired();
        if (required)
        {
            keypad.openKeypad();
            keypad.openMainOnPin = false;
        }
        return required;
    }

    public void closeAllSections()
    {
        // Only the registration detail and the PIN section are hidden; the registration header and
        // the other panels keep their state.
        registration.sectionDetail.setVisibility(View.GONE);
        pinSection.setVisibility(View.GONE);
    }

    /**
     * Shows the registration state: "Registered, ID n" or "Not registered", and the unregister
     * button only when registered.
     */
    public void renderRegistrationVisibility()
    {
        boolean registered = app.eventQueue.registered;
        // The registered text is a format resource filled with tmmId using the application's
        // locale.
        registration.registrationText.setText(registered
                ? String.format(app.locale, resources.getString(R.string.start_registered), app.eventQueue.tmmId)
                : resources.getString(R.string.notification_unregistered));
        registration.aduidText.setText(app.deviceInfo.appDeviceUniqueId);
        registration.unregisterToggle.setVisibility(registered ? View.VISIBLE : View.GONE);
    }

    public void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's window token hides the keyboard whichever view currently has focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        // Unchecks the keyboard toggle so it matches the now hidden keyboard.
        presenter.keyboardToggle.setChecked(false);
    }

    /**
     * The sections area: the registration section and the PIN keypad.
     */
    public class SectionsLayout
    {
        public LinearLayout layout;

        public SectionsLayout(LinearLayout sections)
        {
            layout = sections;
        }

        public void hideAll()
        {
            // Only direct children are hidden; their own visibility settings inside are left
            // alone.
            for (int i = 0; i < layout.getChildCount(); i++)
                layout.getChildAt(i).setVisibility(View.GONE);
        }
    }

    /**
     * The OK and error lines, the keyboard button and the slideshow's previous button.
     */
    public class StartPresenter
    {
        /**
         * Each inner helper keeps its own reference to the application, taken when it is
         * constructed.
         */
        public Lev_ThisApplication app = LevActivity_Start.this.app;
        public TextView okText;
        public TextView errorText;
        public ToggleButton keyboardToggle;

        public StartPresenter()
        {
            okText = (TextView) findViewById(R.id.txtOK);
            okText.setVisibility(View.GONE);
            okText.setOnClickListener(new NoOpClickListener4(this, LevActivity_Start.this));
            errorText = (TextView) findViewById(R.id.txtError);
            errorText.setVisibility(View.GONE);
            keyboardToggle = (ToggleButton) findViewById(R.id.tbKeyboard);
            keyboardToggle.setOnClickListener(new HideKeyboardClickListener(this, LevActivity_Start.this));
            findViewById(R.id.btnPrev).setOnClickListener(new PrevButtonClickListener(this, LevActivity_Start.this, TAG));
        }

        public void showResult(boolean ok, String text)
        {
            // Both lines get the same text, but only one is visible: ok true shows the OK line,
            // false shows the error line.
            okText.setText(text);
            okText.setVisibility(ok ? View.VISIBLE : View.GONE);
            errorText.setText(text);
            errorText.setVisibility(ok ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The registration section: its status line (a tap shows the device's unique id), edit,
     * register, cancel and unregister. Registering and unregistering go to the server through
     * DbOperations, which stores the reply.
     */
    public class StartSectionRegistration
    {
        public Lev_ThisApplication app = LevActivity_Start.this.app;
        public LevActivity_Start activity = LevActivity_Start.this;
        public LevActivity_Start parent = activity;
        public LevActivity_Start start = activity;
        public LinearLayout section;
        public LinearLayout sectionDetail;
        public LinearLayout showPanel;
        public LinearLayout editPanel;
        public TextView registrationText;
        public TextView aduidText;
        public EditText deviceNameEdit;
        public EditText deviceLabelEdit;
        public ToggleButton registerToggle;
        public ToggleButton cancelToggle;
        public ToggleButton unregisterToggle;

        public Runnable registerDone = new Runnable()
        {
            @Override
            public void run()
            {
                // Re-enables the toggle that registerClick disabled, so another attempt can be
                // made whatever the outcome.
                registerToggle.setEnabled(true);
                // The visible line follows eventQueue.registered and shows the server's resultText
                // as stored by DbOperations.
                presenter.showResult(app.eventQueue.registered, app.eventQueue.resultText);
                if (app.eventQueue.registered)
                {
                    showRegistration();
                    // the first start, unregistered, stopped the service and its alarm
                    startMonitorService(TAG);
                    app.scheduleAlarm();
                }
                renderRegistrationVisibility();
            }
        };

        public Runnable unregisterDone = new Runnable()
        {
            @Override
            public void run()
            {
                // The local registration is cleared first, then the shared DbOperations is flagged
                // and its unregister thread started.
                app.eventQueue.clearRegistration();
                // the server keeps this install, now unregistered, under its UnReg_ID
                getDbOperations().saveUnregisterPending = true;
                getDbOperations().startUnregisterThread();
                // Re-enables the toggle that unregisterClick disabled before the request.
                unregisterToggle.setEnabled(true);
                showRegistration();
            }
        };

        public StartSectionRegistration()
        {
            section = (LinearLayout) findViewById(R.id.llRegistration);
            sectionDetail = (LinearLayout) findViewById(R.id.llRegistrationDetail);
            showPanel = (LinearLayout) findViewById(R.id.llRegistrationShow);
            editPanel = (LinearLayout) findViewById(R.id.llRegistrationEdit);
            findViewById(R.id.txtRegistrationHeader).setOnClickListener(new SectionsToggleListener(this, activity, TAG));
            registrationText = (TextView) findViewById(R.id.txtRegistrationLabel);
            registrationText.setOnClickListener(new RegistrationLinkListener(this, activity, TAG));
            aduidText = (TextView) findViewById(R.id.txtADUID);
            findViewById(R.id.btnRegistrationEdit).setOnClickListener(new RegistrationEditListener(this, activity, TAG));
            unregisterToggle = (ToggleButton) findViewById(R.id.tbRegistrationUnregister);
            unregisterToggle.setOnClickListener(new UnregisterClick(this, activity, TAG));
            deviceNameEdit = (EditText) findViewById(R.id.editMyDeviceName);
            deviceLabelEdit = (EditText) findViewById(R.id.editMyDeviceLabel);
            registerToggle = (ToggleButton) findViewById(R.id.tbRegistrationSave);
            registerToggle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Unchecking at once makes the toggle act as a push button rather than staying
                    // pressed.
                    registerToggle.setChecked(false);
                    registerClick();
                }
            });
            cancelToggle = (ToggleButton) findViewById(R.id.tbRegistrationCancel);
            cancelToggle.setOnClickListener(new RegistrationCancelClickListener(this, activity, TAG));
            findViewById(R.id.btnNext).setOnClickListener(new NextClickListener(this, activity, TAG));
        }

        public void showRegistration()
        {
            section.setVisibility(View.VISIBLE);
            sectionDetail.setVisibility(View.VISIBLE);
            showPanel.setVisibility(View.VISIBLE);
            editPanel.setVisibility(View.GONE);
            registrationText.setVisibility(View.VISIBLE);
            // Hides the unique-id panel, which the status line's tap opens, whenever the plain
            // registration view returns.
            regAduidPanel.setVisibility(View.GONE);
            renderRegistrationVisibility();
        }

        public void showRegistrationEdit()
        {
            section.setVisibility(View.VISIBLE);
            sectionDetail.setVisibility(View.VISIBLE);
            showPanel.setVisibility(View.GONE);
            editPanel.setVisibility(View.VISIBLE);
            // The edit fields are filled from the current device info, so cancelling and reopening
            // shows the stored values, not what was typed.
            deviceNameEdit.setText(app.deviceInfo.deviceName);
            deviceLabelEdit.setText(app.deviceInfo.deviceLabel);
        }

        public void showWelcome()
        {
            section.setVisibility(View.VISIBLE);
            editPanel.setVisibility(View.GONE);
            showPanel.setVisibility(View.VISIBLE);
            // In the welcome state only the section header and show panel appear; the detail stays
            // closed until toggled.
            sectionDetail.setVisibility(View.GONE);
            policiesWelcomePanel.setVisibility(View.VISIBLE);
        }

        /**
         * Sends this device's details with the entered name and label; registerDone shows the
         * reply once the server thread ends.
         */
        public void registerClick()
        {
            final String tag = TAG + ".registerClick: ";
            try
            {
                hideKeyboard();
                // Both entries are trimmed before being stored, so "  Van 3 " is saved as "Van 3";
                // the label goes through setLabel rather than a direct assignment.
                app.deviceInfo.deviceName = deviceNameEdit.getText().toString().trim();
                app.deviceInfo.setLabel(deviceLabelEdit.getText().toString().trim());
                presenter.okText.setVisibility(View.GONE);
                presenter.errorText.setVisibility(View.GONE);
                // Disabled until registerDone runs, which blocks a second send while one is in
                // flight.
                registerToggle.setEnabled(false);
                // These pending flags are set before the thread starts, so the thread can read
                // them once it runs.
                app.eventQueue.registrationPending = true;
                DbOperations db = getDbOperations();
                db.savePending = true;
                db.activatePending = true;
                db.startCommsThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The comms thread callback posts registerDone through runOnUiThread,
                        // since views may only be changed on the main thread.
                        runOnUiThread(registerDone);
                    }
                });
            }
            catch (Exception e)
            {
                app.logException(tag, e, null);
            }
        }

        /**
         * Asks the server to unregister this device, then clears the registration here.
         */
        public void unregisterClick()
        {
            final String tag = TAG + ".unregisterClick: ";
            try
            {
                // Cancels the auto-start so the screen does not move on to the main screen while
                // the unregister request runs.
                stopOkToStartTimer(true);
                // Disabled until unregisterDone re-enables it, preventing duplicate requests.
                unregisterToggle.setEnabled(false);
                DbOperations db = getDbOperations();
                db.unregisterPending = true;
                db.startCommsThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        runOnUiThread(unregisterDone);
                    }
                });
            }
            catch (Exception e)
            {
                app.logException(tag, e, null);
            }
        }
    }

    /**
     * The PIN keypad: digits build a value of at most six, clear resets it, enter checks it.
     */
    public class NumericKeypad
    {
        public Lev_ThisApplication app = LevActivity_Start.this.app;
        public Resources resources = LevActivity_Start.this.resources;
        public TextView promptText;
        public TextView valueText;
        public ToggleButton clearKey;
        public ToggleButton enterKey;
        // set when the Start button asked for the PIN
        public boolean openMainOnPin;

        public View.OnClickListener digitClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each digit key's own label is the digit appended, and unchecking keeps it from
                // staying pressed.
                ToggleButton clicked = (ToggleButton) v;
                clicked.setChecked(false);
                String value = valueText.getText().toString().trim();
                // Entry is capped at six characters: with "12345" shown, a tap on 6 gives
                // "123456", and further taps are ignored.
                if (value.length() < 6)
                    valueText.setText(value + clicked.getText().toString());
            }
        };

        public NumericKeypad()
        {
            promptText = (TextView) findViewById(R.id.txtKeypadPrompt);
            valueText = (TextView) findViewById(R.id.txtKeypadValue);
            int[] digitIds = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
                    R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
            for (int digitId : digitIds)
                findViewById(digitId).setOnClickListener(digitClickListener);
            clearKey = (ToggleButton) findViewById(R.id.btnClear);
            clearKey.setOnClickListener(new PinRequiredResetListener(this, LevActivity_Start.this));
            // Runs the clear key's listener once at construction, so the keypad starts in the
            // state that listener sets.
            clearKey.performClick();
            enterKey = (ToggleButton) findViewById(R.id.btnEnter);
            enterKey.setOnClickListener(new EnterButtonListener(this, LevActivity_Start.this, TAG));
        }

        /**
         * Opens the keypad for a new PIN, asked for by the settings' change PIN.
         */
        public void askNewPin()
        {
            openKeypad();
            // The prompt is set after openKeypad, so the change-PIN label is what the user sees.
            promptText.setText(resources.getString(R.string.lbl_tbChangePinCode));
        }

        /**
         * Closes every section and opens the keypad, cleared.
         */
        public void openKeypad()
        {
            closeAllSections();
            // Clearing through the clear key's listener means each opening starts with the same
            // reset state as a manual clear.
            clearKey.performClick();
            pinSection.setVisibility(View.VISIBLE);
        }

        /**
         * A new PIN, when one was asked for, must have 6 digits; it is kept and the keypad closes.
         * Else an empty entry is refused and a wrong one cleared, each with the error line. The
         * right PIN unlocks for the unlock period and opens the main screen when Start asked for
         * it, else the registration edit.
         */
        public void checkPin(String pin)
        {
            final String tag = TAG + ".checkPin: ";
            try
            {
                // Surrounding spaces are ignored, so " 123456 " is checked as "123456".
                String value = pin.trim();
                if (app.eventQueue.changePinRequested)
                {
                    // In change mode a 5-digit "12345" is refused with the error line; since digit
                    // entry stops at six, only exactly six digits pass.
                    if (value.length() < 6)
                    {
                        presenter.showResult(false, resources.getString(R.string.keypad_6_digit_pin_required));
                        return;
                    }
                    // The new PIN is stored and the keypad closes; nothing else opens afterwards.
                    app.eventQueue.setPinCode(value);
                    presenter.errorText.setVisibility(View.GONE);
                    valueText.setText("");
                    pinSection.setVisibility(View.GONE);
                    return;
                }
                // An empty entry shows the same six-digit message and keeps the keypad open.
                if (value.length() == 0)
                {
                    presenter.showResult(false, resources.getString(R.string.keypad_6_digit_pin_required));
                    return;
                }
                // Example: stored "123456" and entered "123457" clears the value and shows the
                // wrong-PIN line, so the user must retype all digits.
                if (!value.equals(app.eventQueue.pinCode))
                {
                    valueText.setText("");
                    presenter.showResult(false, resources.getString(R.string.keypad_pin_wrong));
                    return;
                }
                presenter.errorText.setVisibility(View.GONE);
                // The unlock is saved with the current time, which eventQueue.isPinRequired can
                // later compare against the unlock period.
                app.eventQueue.persistUnlock(true, System.currentTimeMillis());
                valueText.setText("");
                pinSection.setVisibility(View.GONE);
                // openMainOnPin is true only when Start set it after isPinCodeRequired; other
                // callers of openKeypad leave it false and land on the registration edit.
                if (openMainOnPin)
                    openMain(0L);
                else
                    registration.showRegistrationEdit();
            }
            catch (Exception e)
            {
                app.logException(tag, e, null);
            }
        }
    }
}
