/*
 * Runs the join-by-code dialog: a six-digit numeric keypad, a subscribe button and a background
 * subscription request. showDialog builds the dialog and the NumericKeypad inside it; each digit
 * tap appends to the keypad value and enables the subscribe button once six digits are present.
 * onJoinClick parses the code into the selected group's subscriptionKey and starts a
 * SubscribeTask, which hides the keypad, calls groupLinkSubscribe off the UI thread, then shows
 * either an error with the keypad restored or a success message. The joining flag spans one
 * click-to-result cycle and saving spans the database call, so overlapping requests are turned
 * away.
 */
package app.ui.handlers;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.log.ActionLog;
import app.log.DateTimeHelper;

import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class KeypadScreen {
    /**
     * Created only when a main activity exists at construction; the subscribe task uses it for the
     * server check, the subscribe call and closing the connection.
     */
    public DbOperations database = null;
    public String subscribeLabel    = null;
    public String closeLabel      = null;

    /**
     * Set by onJoinClick when a request starts and cleared at the end of onPostExecute; while set,
     * further join clicks are ignored.
     */
    public boolean joining = false;

    public StyledAlertDialog dialog;
    public LinearLayout joinLayout;
    public TextView joinText;
    public TextView promptText;
    public ProgressBar progressBar;
    public TextView okText;
    public TextView errorText;
    public TextView joinInstructions;
    public LinearLayout enterJoinCodeLayout;
    public NumericKeypad keypad;

    public Lev_ThisApplication app;
    public Context context;
    public Resources resources;
    public DateTimeHelper log;
    public boolean saving     = false;// set while a subscribe request is running

    /**
     * Collects application services, then builds and shows the dialog at once; exceptions from
     * showDialog are logged, not thrown to the caller.
     */
    public KeypadScreen() {
        final String methodTag = "Dialog_LinkGroup_NumPad" + ".NEW: ";
        context = AppContextHolder.appContext;
        resources = context.getResources();
        app       = ((Lev_ThisApplication) context.getApplicationContext());
        log       = app.dateTimeHelper;

        if(app.mainActivity != null) {
            app.mainActivity.restartRefreshTimer();
            database = new DbOperations(app.config, app);
        }
        try {
            log.log(String.format("%s %s", methodTag, "version 1.65 last modified 2017-02-21 12:45"));
            showDialog();

        } catch (Exception e) {
            app.logError(methodTag, e, null);
        }
    }

    public final void showDialog() {
        final String methodTag = "Dialog_LinkGroup_NumPad" + ".showDialog: ";

        context = AppContextHolder.appContext;
        resources = context.getResources();
        subscribeLabel = resources.getString(R.string.btn_subscribe);
        closeLabel = resources.getString(R.string.btn_close);

        dialog = new StyledAlertDialog(app.mainActivity, R.layout.dialog_join_group_numpad);
        View theContentView = dialog.contentView;

        AlertDialog.Builder theBuilder = dialog.builder;
        String title = resources.getString(R.string.linkgroup_subscribe);
        theBuilder.setTitle(title);
        theBuilder.setView(theContentView);
        // The builder gets no listener for the subscribe button; its handler is attached to the
        // button view after show() below, the same onJoinClick the join text uses.
        theBuilder.setPositiveButton(subscribeLabel, null);
        theBuilder.setNegativeButton(null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface adialog,int which) {
                adialog.dismiss();
            }
        });
        theBuilder.setNeutralButton(closeLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface adialog, int which) {
                adialog.dismiss();
            }
        });
        dialog.dialog = theBuilder.create();
        dialog.show();

        joinLayout = theContentView.findViewById(R.id.llJoin);
        dialog.applyStyle(null);
        dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onJoinClick();
            }
        });

        joinText = theContentView.findViewById(R.id.txtJoin);
        joinText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onJoinClick();
            }
        });

        promptText = theContentView.findViewById(R.id.txtPrompt);
        // Prompt, progress, OK and error views start hidden; the task shows them as the request
        // moves on.
        promptText.setVisibility(View.GONE);
        progressBar = theContentView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        okText = theContentView.findViewById(R.id.txtOK);
        okText.setVisibility(View.GONE);

        errorText = theContentView.findViewById(R.id.txtError);
        errorText.setVisibility(View.GONE);

        joinInstructions = theContentView.findViewById(R.id.txtJoinInstructions);
        joinInstructions.setVisibility(View.VISIBLE);
        joinInstructions.setText(resources.getString(R.string.linkgroup_joininstructions));

        enterJoinCodeLayout = theContentView.findViewById(R.id.llEnterJoinCode);
        // Passing false wires the keypad into the views already inside enterJoinCodeLayout instead
        // of inflating and adding a new layout.
        keypad = new NumericKeypad(app.mainActivity, enterJoinCodeLayout, false);
        // Subscribe stays disabled until the keypad's click listener sees six digits.
        dialog.positiveButton.setEnabled(false);
    }

    /**
     * Ignored while a join is running, and does nothing unless the keypad holds six digits. The keypad adds
     * at most six digits, so values up to 999999 fit in an int. A parse failure goes to the catch
     * and is logged.
     */
    public void onJoinClick() {
        final String methodTag = String.format("%s.JoinClick: ", "Dialog_LinkGroup_NumPad");
        if(joining) return;
        try {
            app.logAction(methodTag, "action JoinClick",ActionLog.defaultLevel);
            String keypadText = keypad.valueText.getText().toString();
            // Shorter codes are ignored without a message; joining is set before the task starts
            // so a second click cannot start another request.
            if(keypadText.length() >= 6) {
                joining = true;
                // The parsed value becomes the key doInBackground sends; for "004213" parseInt
                // gives 4213, so leading zeros are not kept.
                app.mainActivity.selectedGroup.subscriptionKey = Integer.parseInt(keypadText);
                log.log(String.format("%s:LTA.myActivityMain.SelectedGroup.GroupLinkSubscribeKey = %d"
                        , methodTag, app.mainActivity.selectedGroup.subscriptionKey));
                SubscribeTask task = new SubscribeTask();
                // These replace the task's field defaults, so the checking-key message is shown
                // during the request instead of the in-progress toast text.
                task.subscriptionKeyHint = resources.getString(R.string.linkgroup_subscription_key);
                task.inProgressMessage = resources.getString(R.string.linkgroup_checking_key);
                // The argument is not read by doInBackground.
                task.execute("");
            }
        } catch (Exception e) { app.logError(methodTag, e, null); }
    }

    /**
     * Subscription request in three stages: onPreExecute and onPostExecute run on the UI thread
     * and swap the visible views, while doInBackground runs on a worker thread and fills result.
     */
    public class SubscribeTask extends AsyncTask<String, Void, String> {
        public DbOperations.DbResult result;
        public KeypadScreen groupLinkDialog = KeypadScreen.this;
        public String subscriptionKeyHint = resources.getString(R.string.linkgroup_subscription_key);
        public String inProgressMessage = resources.getString(R.string.toast_grouplink_subscribe_in_progress);

        /**
         * Maps result.returnCode to display text and needs result to be non-null. Code 1 gives the
         * success text, -1 through -7 each have their own message, and any other code is
         * formatted, so code 9 with text "x" becomes "ReturnCode=9 x".
         */
        public String getErrorMessage() {
            String errorMsg;
            switch (result.returnCode) {
                case -1:
                    errorMsg = resources.getString(R.string.dberror_invalid_registration);
                    break;
                case -2:
                    errorMsg = resources.getString(R.string.dberror_registration_not_found);
                    break;
                case -7:
                    errorMsg = resources.getString(R.string.linkgrouperror_update_failed);
                    break;
                case -5:
                    errorMsg = resources.getString(R.string.linkgrouperror_self_subscription);
                    break;
                case -6:
                    errorMsg = resources.getString(R.string.linkgrouperror_already_subscribed);
                    break;
                case -3:
                    errorMsg = resources.getString(R.string.linkgrouperror_invalid_key);
                    break;
                case -4:
                    errorMsg = resources.getString(R.string.linkgrouperror_expired_key);
                    break;
                case 1:
                    errorMsg = resources.getString(R.string.linkgrouperror_ok);
                    // successful subscription
                    break;
                default:
                    errorMsg = String.format(app.locale, "ReturnCode=%d %s", result.returnCode, result.resultText);
                    break;
            }
            return errorMsg;
        }

        @Override
        public void onPreExecute() {
            final String methodTag = "Dialog_LinkGroup_NumPad" + ".DB_TMM_GroupLinkSubscribe_Task.onPreExecute: ";
            // Without a main activity no view is touched.
            if (app.mainActivity == null) {
                log.log(methodTag + "myActivityMain == null");
                return;
            }
            try {
                log.log(methodTag);
                // Keypad, subscribe button and instructions are hidden for the request and
                // restored by onPostExecute when it fails.
                keypad.keypadLayout.setVisibility(View.GONE);
                dialog.positiveButton.setVisibility(View.GONE);
                joinInstructions.setVisibility(View.GONE);
                showProgress(inProgressMessage);
                // The hint stored here becomes the prefix of the failure text in onPostExecute.
                errorText.setHint(subscriptionKeyHint);
            } catch (Exception e) {
                app.logError(methodTag, e, null);
            }
        }

        /**
         * Shows only the spinner and the given message, hiding both result texts.
         */
        public void showProgress(String message) {
            okText.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            promptText.setVisibility(View.VISIBLE);
            promptText.setText(message);
        }

        /**
         * Returns null only when the server answered with a non-null result; every other path
         * returns a message that onPostExecute shows as a failure.
         */
        @Override
        public String doInBackground(String... args) {
            final String methodTag = "Dialog_LinkGroup_NumPad" + ".DB_TMM_GroupLinkSubscribe_Task.doInBackground: ";
            String errorMsg = null;

            try {
                // A request already in progress makes this one return the save-in-progress message
                // without contacting the server.
                if(saving) {
                    errorMsg = resources.getString(R.string.toast_save_in_progress);
                    log.log(methodTag + errorMsg);
                } else {
                    saving = true;
                    // groupLinkSubscribe runs only after checkServerAccess succeeds; otherwise the
                    // no-network message is returned.
                    if(database.checkServerAccess(methodTag)) {
                        log.log(methodTag);
                        result = database.groupLinkSubscribe(app.mainActivity.selectedGroup,
                                app.mainActivity.selectedGroup.subscriptionKey);
                        if(result == null) {
                            log.log (String.format("%s DB_TMM_GroupLinkSubscribe dbRes == null", methodTag));
                        }
                        else log.log(
                                String.format("%s DB_TMM_GroupLinkSubscribe dbRes.ReturnCode=%d, dbRes.ResultText=%s"
                                        , methodTag, result.returnCode, result.resultText));
                        // A null result becomes the database-problem message, so onPostExecute
                        // takes its first branch and does not read result.
                        if(result == null) {
                            errorMsg = resources.getString(R.string.toast_problem_database);
                        }
                    } else {
                        errorMsg = resources.getString(R.string.toast_no_network);
                        log.log(methodTag + errorMsg);
                    }
                }
            } catch(Exception e) {
                errorMsg = resources.getString(R.string.toast_problem_network);
                app.logError(methodTag, e, null);
            } finally {
                // The connection is closed on every path, including the saving branch and after an
                // exception.
                database.closeConnection(methodTag);
            }
            // saving is cleared after the finally block, before the message is handed to
            // onPostExecute.
            saving = false;
            return errorMsg;
        }

        @Override
        public void onPostExecute(String errorMsg) {
            String errorPrefix;
            final String methodTag = "Dialog_LinkGroup_NumPad" + ".DB_TMM_GroupLinkSubscribe_Task.onPostExecute: ";
            if (app.mainActivity == null) {
                log.log(methodTag + "myActivityMain == null");
                return;
            }
            try {
                log.log(methodTag);
                progressBar.setVisibility(View.GONE);
                promptText.setVisibility(View.GONE);
                // Local failure: the text is the hint, ": " and the message, so a hint of "Key"
                // and a message of "No network" show "Key: No network".
                if (errorMsg != null) {
                    errorText.setVisibility(View.VISIBLE);
                    okText.setVisibility(View.GONE);
                    // With no hint the text starts with ": ".
                    if (errorText.getHint() == null) errorPrefix = "";
                    else errorPrefix = errorText.getHint().toString();
                    errorText.setText(errorPrefix + ": " + errorMsg);
                    log.log(String.format("%s taskerror=%s", methodTag, errorMsg));
                    // The keypad, button and instructions come back so the user can correct the
                    // code and retry.
                    keypad.keypadLayout.setVisibility(View.VISIBLE);
                    dialog.positiveButton.setVisibility(View.VISIBLE);
                    joinInstructions.setVisibility(View.VISIBLE);
                } else if (result.returnCode <= 0) {
                    log.log(String.format("%s dbRes.ReturnCode=%d, dbRes.ResultText=%s"
                            , methodTag, result.returnCode, result.resultText));
                    errorText.setVisibility(View.VISIBLE);
                    okText.setVisibility(View.GONE);

                    // display error message from result returned from SubscribeTask

                    errorText.setText(getErrorMessage());
                    keypad.keypadLayout.setVisibility(View.VISIBLE);
                    dialog.positiveButton.setVisibility(View.VISIBLE);
                    joinInstructions.setVisibility(View.VISIBLE);

                } else {
                    // A positive code means success: lastGroupId takes the new id, and okText
                    // shows the success message for code 1 or the formatted code for other
                    // positive values.
                    log.log(String.format("%s dbRes.ReturnCode=%d, dbRes.ResultText=%s"
                            , methodTag, result.returnCode, result.resultText));
                    // successful update
                    app.lastGroupId = result.newId;
                    // The join button and join text stay hidden after success, so the same key
                    // cannot be sent again.
                    dialog.positiveButton.setVisibility(View.GONE);
                    joinText.setVisibility(View.GONE);
                    errorText.setVisibility(View.GONE);
                    okText.setVisibility(View.VISIBLE);
                    okText.setText(getErrorMessage());
                    if(app.mainActivity != null) {
                        // When the selected group's link section is enabled, IconsGridClickTask is
                        // posted to the grid's UI queue to run after this callback returns.
                        GroupLayoutController grid = app.mainActivity.selectedGroup.settings.groupController;
                        if(grid.groupLinksSection.enabled) {
                            grid.rootView.post(new IconsGridClickTask(this, methodTag));
                        }
                    }
                }
            } catch (Exception e) {
                // A failure while showing the result is reported in the prompt text.
                errorMsg = resources.getString(R.string.toast_problem_results);
                promptText.setVisibility(View.VISIBLE);
                promptText.setText(errorMsg);
                app.logError(methodTag, e, null);
            }
            // Cleared on every path past the main-activity check, so a new join is accepted after
            // either a failure or a success.
            joining = false;
        }
    }

    /**
     * Six-digit code entry built from toggle buttons: every digit shares keyClickListener, Clear
     * is handled by KeypadResetListener and Enter by EnterKeyClickListener.
     */
    public class NumericKeypad {
        public TextView promptText;
        public TextView valueText;
        public LinearLayout keypadLayout;
        public ToggleButton digit0Button;
        public ToggleButton digit1Button;
        public ToggleButton digit2Button;
        public ToggleButton digit3Button;
        public ToggleButton digit4Button;
        public ToggleButton digit5Button;
        public ToggleButton digit6Button;
        public ToggleButton digit7Button;
        public ToggleButton digit8Button;
        public ToggleButton digit9Button;
        public ToggleButton clearButton;
        public ToggleButton enterButton;
        public DateTimeHelper log;
        public Lev_ThisApplication app;
        public ViewGroup container;
        public Context context;
        public KeypadScreen screen = KeypadScreen.this;

        public View.OnClickListener keyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton clicked = (ToggleButton) v;
                // Unchecking at once makes the toggle act as a plain push button.
                clicked.setChecked(false);
                String complaint = valueText.getText().toString().trim();
                // Digits beyond six are dropped: from "12345" a tap on 6 gives "123456", and later
                // taps leave the value unchanged.
                if(complaint.length() < 6) {
                    complaint += clicked.getText().toString();
                    valueText.setText(complaint);
                }
                // Both the keypad's Enter key and the dialog's subscribe button follow the same
                // six-digit rule on every tap.
                boolean enable = (complaint.length() >= 6);
                enterButton.setEnabled(enable);
                dialog.positiveButton.setEnabled(enable);
            }
        };

        /**
         * With bInflateLayout false the given group already holds the keypad views; with true the
         * numeric_keypad layout is inflated and appended to the group once wiring is done.
         */
        public NumericKeypad(AppCompatActivity hostActivity, ViewGroup numericKeypad, boolean bInflateLayout) {
            final String methodTag = NumericKeypad.class.getSimpleName() + ".NEW: ";
            context = AppContextHolder.appContext;
            // NumericKeypad has no resources field of its own, so this assigns the enclosing
            // screen's field.
            resources = context.getResources();
            app = ((Lev_ThisApplication) context.getApplicationContext());
            log = app.dateTimeHelper;
            log.log(String.format("%s %s", methodTag, "version 1.69 last modified 2017-05-03 15:52"));
            LayoutInflater inflater = LayoutInflater.from(context);
            container = numericKeypad;
            View keypadView = numericKeypad;
            if(bInflateLayout) {
                keypadView = (LinearLayout) inflater.inflate(R.layout.numeric_keypad, null);
            }
            keypadLayout = keypadView.findViewById(R.id.llNumericKeypad);
            keypadLayout.setVisibility(View.VISIBLE);
            promptText = keypadView.findViewById(R.id.txtKeypadPrompt);
            valueText = keypadView.findViewById(R.id.txtKeypadValue);
            valueText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            digit0Button = keypadView.findViewById(R.id.btn0);
            digit1Button = keypadView.findViewById(R.id.btn1);
            digit2Button = keypadView.findViewById(R.id.btn2);
            digit3Button = keypadView.findViewById(R.id.btn3);
            digit4Button = keypadView.findViewById(R.id.btn4);
            digit5Button = keypadView.findViewById(R.id.btn5);
            digit6Button = keypadView.findViewById(R.id.btn6);
            digit7Button = keypadView.findViewById(R.id.btn7);
            digit8Button = keypadView.findViewById(R.id.btn8);
            digit9Button = keypadView.findViewById(R.id.btn9);
            clearButton = keypadView.findViewById(R.id.btnClear);
            enterButton = keypadView.findViewById(R.id.btnEnter);

            digit0Button.setOnClickListener(keyClickListener);
            digit1Button.setOnClickListener(keyClickListener);
            digit2Button.setOnClickListener(keyClickListener);
            digit3Button.setOnClickListener(keyClickListener);
            digit4Button.setOnClickListener(keyClickListener);
            digit5Button.setOnClickListener(keyClickListener);
            digit6Button.setOnClickListener(keyClickListener);
            digit7Button.setOnClickListener(keyClickListener);
            digit8Button.setOnClickListener(keyClickListener);
            digit9Button.setOnClickListener(keyClickListener);
            clearButton.setOnClickListener(new KeypadResetListener(this, KeypadScreen.this));
            // Runs the clear handler once at construction so the keypad starts from its cleared
            // state.
            clearButton.performClick();

            enterButton.setOnClickListener(new EnterKeyClickListener(this, KeypadScreen.this, methodTag));

            // The inflated keypad is added to the container only after all its listeners are set.
            if(bInflateLayout) numericKeypad.addView(keypadView);
        }
    }
}
