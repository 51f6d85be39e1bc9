/*
 * Shows the join-group dialog, where the user keys in an invitation key on a numeric keypad and
 * submits it to the server. showDialog builds the views. NumericKeypad appends digits up to six
 * and enables Join once six are present. onJoinClick stores the key as the group id and starts
 * DB_TMM_GroupInviteJoin_Task. That task hides the keypad, calls groupInviteJoin in the background
 * and then shows either an error (and restores the keypad for another try) or the success text. On
 * success it also records the new group id and restarts the app's background thread. The flags
 * joining and saving keep a second join from starting while one is pending.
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
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class JoinGroupDialog {

	public StyledAlertDialog dialog;
	public Context context;
	public Resources resources;
	public Lev_ThisApplication app;
	public LinearLayout codeLayout;
	public LinearLayout joinLayout;
	public TextView joinText;
	public TextView promptText;
	public ProgressBar progressBar;
	public TextView okText;
	public TextView errorText;
	public TextView instructionsText;
	public NumericKeypad keypad;
	/**
	 * Created only when a main activity exists at construction time. The task uses it for the
	 * server call and closes its connection after each run.
	 */
	public DbOperations dbSession = null;
	public DateTimeHelper logger;
	public String joinLabel = null;
	public String closeLabel = null;
	/**
	 * Set by onJoinClick and cleared at the end of onPostExecute, and only when the main activity
	 * is still present. While it is set, further Join clicks are ignored.
	 */
	public boolean joining = false;
	/**
	 * True while doInBackground is talking to the server. A task that starts during that time
	 * reports save-in-progress instead of calling the server.
	 */
	public boolean saving = false;

	/**
	 * Builds and shows the dialog at once. Any failure while showing is logged, not thrown.
	 */
	public JoinGroupDialog() {
		final String logTag = "Dialog_JoinGroup_NumPad" + ".NEW: ";
		context = AppContextHolder.appContext;
		resources = context.getResources();
		app = (Lev_ThisApplication) context.getApplicationContext();
		logger = app.dateTimeHelper;
		if (app.mainActivity != null) {
			app.mainActivity.restartRefreshTimer();
			dbSession = new DbOperations(app.config, app);
		}
		try {
			logger.log(String.format("%s %s", logTag, "version 1.65 last modified 2017-02-21 12:45"));
			showDialog();
		} catch (Exception e) {
			app.logError(logTag, e, null);
		}
	}

	/**
	 * Ignored while a join is running; a key of fewer than six digits does nothing.
	 */
	public void onJoinClick() {
		final String logTag = String.format("%s", "Dialog_JoinGroup_NumPad") + ".JoinClick: ";
		if (joining){ return;}
		try {
			app.logAction(logTag, "action JoinClick", ActionLog.ACTION_JOIN);
			String inviteKey = keypad.valueView.getText().toString();
			if (inviteKey.length() >= 6) {
				joining = true;
				// The keypad only admits digits and stops at six, so for example "004213" parses
				// to 4213.
				app.tabPageNewGroup.lastGroupId= Long.parseLong(inviteKey);
				logger.log(String.format("%s:LTA.myPageNewGroup.InviteKey = %d", logTag, app.tabPageNewGroup.lastGroupId));
				DB_TMM_GroupInviteJoin_Task dbTmmGroupInviteJoinTask = this.new DB_TMM_GroupInviteJoin_Task();
				// These replace the task's field defaults: the invitation-key label later prefixes
				// error text, and the checking-key text is shown while the request runs.
				dbTmmGroupInviteJoinTask.joinButtonText = resources.getString(R.string.joingroup_invitation_key);
				dbTmmGroupInviteJoinTask.joiningText = resources.getString(R.string.joingroup_checking_key);
				// The parameter array is not read by doInBackground.
				dbTmmGroupInviteJoinTask.execute(new String[]{""});
			}
		} catch (Exception e) {
			app.logError(logTag, e, null);
		}
	}

	public final void showDialog() {
		final String logTag = "Dialog_JoinGroup_NumPad" + ".showDialog: ";
		context = AppContextHolder.appContext;
		resources = context.getResources();
		joinLabel = resources.getString(R.string.btn_join);
		closeLabel = resources.getString(R.string.btn_close);

		dialog = new StyledAlertDialog(app.mainActivity, R.layout.dialog_join_group_numpad);
		View v = dialog.contentView;

		AlertDialog.Builder builder = dialog.builder;
		builder.setTitle(resources.getString(R.string.joingroup_title));
		builder.setView(v);
		// The null listener is replaced once the dialog is shown. This is why Join does not close
		// the dialog and progress and errors can appear inside it.
		builder.setPositiveButton(joinLabel,null); // Set up the buttons
		builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNeutralButton(closeLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.dialog = builder.create();
		dialog.show();
		joinLayout = (LinearLayout) v.findViewById(R.id.llJoin);
		dialog.applyStyle(null);
		// A listener set directly on the shown button overrides the builder's automatic dismiss,
		// so a Join click only runs onJoinClick.
		dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onJoinClick();
			}
		});
		joinText = (TextView) v.findViewById(R.id.txtJoin);
		joinText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onJoinClick();
			}
		});
		promptText = (TextView) v.findViewById(R.id.txtPrompt);
		promptText.setVisibility(View.GONE);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		okText = (TextView) v.findViewById(R.id.txtOK);
		okText.setVisibility(View.GONE);
		errorText = (TextView) v.findViewById(R.id.txtError);
		errorText.setVisibility(View.GONE);
		instructionsText = (TextView) v.findViewById(R.id.txtJoinInstructions);
		instructionsText.setVisibility(View.VISIBLE);
		instructionsText.setText(resources.getString(R.string.newgroup_joininstructions));

        /* initialize custom keypad */

		codeLayout = (LinearLayout) v.findViewById(R.id.llEnterJoinCode);
		// With isVisible false, nothing is inflated. The keypad views are looked up inside
		// codeLayout, which the dialog layout already contains.
		keypad = new NumericKeypad(app.mainActivity, codeLayout, false);

        /* disable join button */

		dialog.positiveButton.setEnabled(false);
	}


	/**
	 * Binds the digit, clear and enter buttons found in a container to a value text view. The
	 * digit buttons act as push buttons that build up a key of at most six digits.
	 */
	public class NumericKeypad {
		public Context context;
		public Lev_ThisApplication app;
		public ViewGroup parent;
		public LinearLayout keypadLayout;
		public TextView promptView;
		public TextView valueView;
		public ToggleButton button0;
		public ToggleButton button1;
		public ToggleButton button2;
		public ToggleButton button3;
		public ToggleButton button4;
		public ToggleButton button5;
		public ToggleButton button6;
		public ToggleButton button7;
		public ToggleButton button8;
		public ToggleButton button9;
		public ToggleButton clearButton;
		public ToggleButton enterButton;
		public DateTimeHelper logger;
		public JoinGroupDialog joinDialog = JoinGroupDialog.this;

		public NumericKeypad(AppCompatActivity activity, ViewGroup container, boolean isVisible) {
			final String logTag = "NumericKeypad" + ".NEW: ";
			context = AppContextHolder.appContext;
			// This assigns the enclosing dialog's resources field, because the keypad declares no
			// field of its own with that name.
			resources = context.getResources();
			app = (Lev_ThisApplication) context.getApplicationContext();
			logger = app.dateTimeHelper;
			logger.log(String.format("%s %s", logTag, "version 1.69 last modified 2017-05-03 15:52"));

			LayoutInflater inflater = LayoutInflater.from(context);
			ViewGroup keypadContainer = container;
			parent=container;
			// With isVisible true, a separate keypad layout is inflated and then appended to the
			// container at the end of the constructor.
			if (isVisible) {
				keypadContainer = (LinearLayout) inflater.inflate(R.layout.numeric_keypad, null);
			}
			keypadLayout = (LinearLayout) keypadContainer.findViewById(R.id.llNumericKeypad);
			keypadLayout.setVisibility(View.VISIBLE);

			promptView = (TextView) keypadContainer.findViewById(R.id.txtKeypadPrompt);
			valueView = (TextView) keypadContainer.findViewById(R.id.txtKeypadValue);
			valueView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			button0 = (ToggleButton) keypadContainer.findViewById(R.id.btn0);
			button1 = (ToggleButton) keypadContainer.findViewById(R.id.btn1);
			button2 = (ToggleButton) keypadContainer.findViewById(R.id.btn2);
			button3 = (ToggleButton) keypadContainer.findViewById(R.id.btn3);
			button4 = (ToggleButton) keypadContainer.findViewById(R.id.btn4);
			button5 = (ToggleButton) keypadContainer.findViewById(R.id.btn5);
			button6 = (ToggleButton) keypadContainer.findViewById(R.id.btn6);
			button7 = (ToggleButton) keypadContainer.findViewById(R.id.btn7);
			button8 = (ToggleButton) keypadContainer.findViewById(R.id.btn8);
			button9 = (ToggleButton) keypadContainer.findViewById(R.id.btn9);
			clearButton = (ToggleButton) keypadContainer.findViewById(R.id.btnClear);
			enterButton = (ToggleButton) keypadContainer.findViewById(R.id.btnEnter);

		/*set button click listeners*/

			button0.setOnClickListener(keyListener);
			button1.setOnClickListener(keyListener);
			button2.setOnClickListener(keyListener);
			button3.setOnClickListener(keyListener);
			button4.setOnClickListener(keyListener);
			button5.setOnClickListener(keyListener);
			button6.setOnClickListener(keyListener);
			button7.setOnClickListener(keyListener);
			button8.setOnClickListener(keyListener);
			button9.setOnClickListener(keyListener);
			clearButton.setOnClickListener(new KeypadErrorClickListener(this, JoinGroupDialog.this));
			// Runs the clear listener once, so the keypad starts in the state that listener sets.
			clearButton.performClick();
			enterButton.setOnClickListener(new EnterClickListener(this, JoinGroupDialog.this, logTag));
			if (isVisible) {
				parent.addView(keypadContainer);
			}
		}

		/**
		 * Instance field initializers run before the constructor body, so this listener already
		 * exists when the constructor attaches it to the digit buttons.
		 */
		public View.OnClickListener keyListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToggleButton b = (ToggleButton) v;
				// Unchecking at once keeps a digit toggle from staying pressed.
				b.setChecked(false);
				//noinspection ConstantConditions
				String val = valueView.getText().toString().trim();
				boolean enabled = false;
				// Digits are only appended below six. For example, "12345" plus 6 gives "123456"
				// and enables Enter and Join, while a further 7 leaves the value as it is and
				// still enabled.
				if (val.length() < 6) {
					val = val + b.getText().toString();
					valueView.setText(val);
				}
				enabled = (val.length() >= 6);
				enterButton.setEnabled(enabled);
				dialog.positiveButton.setEnabled(enabled);
			}
		};
	}

	/**
	 * Performs the join request. onPreExecute and onPostExecute run on the UI thread and
	 * doInBackground runs off it. dbResult passes the server answer from the background step to
	 * the UI step.
	 */
	public class DB_TMM_GroupInviteJoin_Task extends AsyncTask {
		public String joiningText = resources.getString(R.string.toast_joining);
		public String joinButtonText = resources.getString(R.string.btn_join);
		public DbOperations.DbResult dbResult;
		/**
		 * Maps the server return code to display text. Codes -1 to -5 give the error strings and 1
		 * gives the success string. Any other code, including 0 and 2, gives an empty string.
		 * dbResult must not be null here.
		 */
		public String getErrorMessage() {
			String errorText = "";
			switch (dbResult.returnCode) {
				case -1:
					errorText = resources.getString(R.string.dberror_invalid_registration);
					break;
				case -2:
					errorText = resources.getString(R.string.dberror_registration_not_found);
					break;
				case -3:
					errorText = resources.getString(R.string.joinerror_invalid_key);
					break;
				case -4:
					errorText = resources.getString(R.string.joinerror_already_a_member);
					break;
				case -5:
					errorText = resources.getString(R.string.joinerror_update_failed);
					break;
				case 1:
					errorText = resources.getString(R.string.joinerror_ok);
					break;
				default:
					break;
			}
			return errorText;
		}

		public void showPrompt(String s) {
			okText.setVisibility(View.GONE);
			errorText.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			promptText.setVisibility(View.VISIBLE);
			promptText.setText(s);
		}

		@Override
		public Object doInBackground(Object[] params) {
			String logTag = "Dialog_JoinGroup_NumPad" + ".DB_TMM_GroupInviteJoin_Task.doInBackground: ";
			String taskError = null;

			try {
				if (saving) {
					taskError = resources.getString(R.string.toast_save_in_progress);
					logger.log(logTag + taskError);
				} else {
					saving = true;
					// Without server access, no request is sent and the no-network text is
					// returned.
					if (dbSession.checkServerAccess(logTag)) {
						logger.log(logTag);
						DbOperations.DbResult dbRes = dbSession.groupInviteJoin();
						dbResult = dbRes;
						if (dbRes == null) {
							logger.log(String.format("%s DB_TMM_GroupInviteJoin dbRes == null", logTag));
						} else {
							logger.log(String.format("%s DB_TMM_GroupInviteJoin dbRes.ReturnCode=%d, dbRes.ResultText=%s", logTag, dbResult.returnCode, dbResult.resultText));
						}
						// A null answer is reported as a database problem, and onPostExecute then
						// shows an empty result text.
						if (dbResult == null) {
							taskError = resources.getString(R.string.toast_problem_database);
						}
					} else {
						taskError = resources.getString(R.string.toast_no_network);
						logger.log(logTag + taskError);
					}
				}
			} catch (Exception e) {
				// An exception anywhere above turns into the network-problem text. dbResult keeps
				// whatever was set before the failure.
				taskError = resources.getString(R.string.toast_problem_network);
				app.logError(logTag, e, null);
			} finally {
				// The connection is closed on every path, including the save-in-progress branch
				// and the exception path.
				dbSession.closeConnection(logTag);
			}
			saving = false;
			return taskError;
		}

		@Override
		public void onPostExecute(Object o) {
			String taskError = (String) o;
			String logTag = "Dialog_JoinGroup_NumPad" + ".DB_TMM_GroupInviteJoin_Task.onPostExecute: ";
			if (app.mainActivity == null) {
				logger.log(logTag + "myActivityMain == null");
			} else {
				try {
					logger.log(logTag);
					progressBar.setVisibility(View.GONE);
					promptText.setVisibility(View.GONE);
					// no result when the task failed before the server answered
					app.tabPageNewGroup.lastGroupName = dbResult == null ? "" : getErrorMessage();
					if (taskError != null) {
						okText.setVisibility(View.GONE);
						errorText.setVisibility(View.VISIBLE);
						// The hint holds the label set in onPreExecute, so the text reads, for
						// example, "<invitation key label>: <no network text>".
						String msg = errorText.getHint() == null? "": errorText.getHint().toString();
						errorText.setText(msg+": "+taskError);
						logger.log(String.format("%s taskerror=%s", logTag, taskError));
						keypad.keypadLayout.setVisibility(View.VISIBLE);
						dialog.positiveButton.setVisibility(View.VISIBLE);
						instructionsText.setVisibility(View.VISIBLE);
					} else {
						logger.log(String.format("%s dbRes.ReturnCode=%d, dbRes.ResultText=%s", logTag, dbResult.returnCode, dbResult.resultText));
						// A return code of zero or below is a refusal. The mapped message is shown
						// and the keypad, Join button and instructions come back so the user can
						// try again.
						if (dbResult.returnCode <= 0) {
							okText.setVisibility(View.GONE);
							errorText.setVisibility(View.VISIBLE);
							errorText.setText(app.tabPageNewGroup.lastGroupName);
							keypad.keypadLayout.setVisibility(View.VISIBLE);
							dialog.positiveButton.setVisibility(View.VISIBLE);
							instructionsText.setVisibility(View.VISIBLE);
						} else {
							// On success, the new group id is stored and the join controls are
							// hidden for good. isReset is set before the background thread starts
							// so that thread sees it.
							app.lastGroupId = dbResult.newId;
							dialog.positiveButton.setVisibility(View.GONE);
							joinText.setVisibility(View.GONE);
							errorText.setVisibility(View.GONE);
							okText.setVisibility(View.VISIBLE);
							okText.setText(app.tabPageNewGroup.lastGroupName);
							app.isReset = true;
							app.mainActivity.startBackgroundThread();
						}
					}
				} catch (Exception e) {
					String msg = resources.getString(R.string.toast_problem_results);
					promptText.setVisibility(View.VISIBLE);
					promptText.setText(msg);
					app.logError(logTag, e, null);
				}
				// Clearing this lets Join work again. It is reached even after a caught display
				// error, but not when the main activity is null.
				joining = false;
			}
		}

		@Override
		public void onPreExecute() {
			String logTag = "Dialog_JoinGroup_NumPad" + ".DB_TMM_GroupInviteJoin_Task.onPreExecute: ";
			if (app.mainActivity == null) {
				logger.log(logTag + "myActivityMain == null");
			} else {
				try {
					logger.log(logTag);
					keypad.keypadLayout.setVisibility(View.GONE);
					dialog.positiveButton.setVisibility(View.GONE);
					instructionsText.setVisibility(View.GONE);
					showPrompt(joiningText);
					// The hint stores the label that onPostExecute puts in front of an error
					// message.
					errorText.setHint(joinButtonText);
				} catch (Exception e) {
					app.logError(logTag, e, null);
				}
			}
		}
	}
}
