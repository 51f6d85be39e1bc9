/*
 * Builds and shows the exit prompt as a styled alert. Its OK path saves whether the app stays
 * active, can relock, refreshes notification and monitoring state, then runs the caller's action
 * half a second later. The constructor does shared setup and hands off to showDialog. showDialog
 * decides whether to warn about battery optimisation, builds the prompt from the refresh interval
 * and lock state, and wires up the controls. The close and exit radios, checkbox and exit toggle
 * are kept in step by their listeners. The four interval toggles call renderSettings to mark the
 * interval stored in the event queue.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class ExitAskDialog {
  public Context context;
  public Resources resources;
  public Lev_ThisApplication app;
  public  DateTimeHelper logger;
  public  AppCompatActivity host;

  /**
   * View references are assigned only inside showDialog, so the listeners and renderSettings rely
   * on it having run first.
   */
  public LinearLayout exitAskLayout;
  public StyledAlertDialog dialog;
  public View rootView;
  public TextView promptText;
  public LinearLayout editLayout;
  public ToggleButton changeButton;
  public TextView contentText;
  public TextView batteryWarningText;
  public TextView batteryInstructionsText;
  public ToggleButton fixButton;
  public TextView errorText;
  public ProgressBar progressBar;
  public RadioButton closeRadio;
  public RadioButton exitRadio;
  public CheckBox exitCheckBox;
  public ToggleButton exitToggle;
  public ToggleButton lockToggle;
  public LinearLayout settingsLayout;
  public ToggleButton min1Toggle;
  public ToggleButton min5Toggle;
  public ToggleButton min15Toggle;
  public ToggleButton min60Toggle;

  /**
   * Only the OK and neutral labels, the OK action and the host reach the dialog. The title is
   * built from the exit and app-name strings, and the icon, message, cancel label and the cancel
   * and neutral actions are passed as null. Any exception while showing is logged through
   * app.logError rather than thrown.
   */
  public ExitAskDialog(final Drawable dialogIcon,
                       String dialogMessage,
                       final String buttonLabelOK,
                       final String buttonLabelCancel,
                       final String buttonLabelNeutral,
                       final Runnable runOnOK,
                       final Runnable runOnCancel,
                       final Runnable runOnNeutral,
                       AppCompatActivity parentActivity) {

    final String dialogName = "Dialog_ExitAsk";
    final String methodName = String.format("%s%s", dialogName,".NEW: ");

    // Context and resources come from the app-wide holder rather than the host activity, so
    // strings still resolve when the host is null.
    this.context = AppContextHolder.appContext;
    this.resources = this.context.getResources();
    this.app = (Lev_ThisApplication)this.context.getApplicationContext();
    this.logger = this.app.dateTimeHelper;
    this.host = parentActivity;

    // A null host is only logged. Construction goes on, and StyledAlertDialog receives the null.
    if (this.host == null) {
      this.logger.log(String.format("%s MyActivity == null", methodName));
    }
    // Opening the dialog restarts the main activity's refresh timer, but only when that activity
    // exists.
    LevActivity_Main mainActivity = this.app.mainActivity;
    if (mainActivity != null) {
      mainActivity.restartRefreshTimer();
    }

    try {
      this.logger.log(String.format("%s %s", methodName, "version 1.65 last modified 2017-02-21 12:45"));

      this.showDialog(String.format("%s %s", this.resources.getString(R.string.btn_exit), this.resources.getString(R.string.app_name)),
          null,
          null,
          buttonLabelOK,
          null,
          buttonLabelNeutral,
          runOnOK,
          null,
          null);
      return;
    } catch (Exception e) {
      this.app.logError(methodName, e, null);
      return;
    }
  }

  /**
   * Every view field touched later by a listener or by renderSettings is looked up here, after the
   * dialog is shown.
   */
  public void showDialog(String dialogTitle,
                  Drawable dialogIcon,
                  String dialogMessage,
                  String buttonLabelOK,
                  String buttonLabelCancel,
                  String buttonLabelNeutral,
                  Runnable runOnOK,
                  Runnable runOnCancel,
                  Runnable runOnNeutral) {

    String dialogName = "Dialog_ExitAsk";
    String methodName = String.format("%s%s", dialogName,".showDialog: ");

    this.context = AppContextHolder.appContext;
    this.resources = this.context.getResources();

    // Decide whether to ask the user to stop battery optimisation for this app
    this.app.darkTheme = true;
    // app.darkTheme serves as the ask flag here. It stays true only when the app has groups, the
    // platform is Marshmallow or later, and the package is not yet exempt from battery
    // optimisation. In every other case it becomes false.
    if ((!this.app.hasZeroGroups) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
      if (this.app.powerManager.isIgnoringBatteryOptimizations(this.app.packageName)) {
        app.darkTheme = false;
      }
    } else {
      this.app.darkTheme = false;
    }
    // The flag is committed synchronously under ask_ignore_battery_optimisation before the dialog
    // is built, and it is recomputed on every showDialog call.
    this.app.prefs.edit().putBoolean("ask_ignore_battery_optimisation", this.app.darkTheme).commit();

    // The wrapper inflates dialog_exit_ask into contentView and exposes the builder, so v already
    // holds the views that are looked up further down.
    this.dialog = new StyledAlertDialog(this.host, R.layout.dialog_exit_ask);
    View v = this.dialog.contentView;
    AlertDialog.Builder builder = this.dialog.builder;
    builder.setTitle(dialogTitle);
    builder.setIcon(dialogIcon);
    builder.setView(v);

    // Button clicks
    // RUN EVENTS ON A TIMER
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
      // The state changes and delayed action happen only when an OK action was supplied; the
      // dialog is dismissed either way.
      public void onClick(DialogInterface arg0, int arg1) {
        if (runOnOK != null) {
          // Close selected means the app stays active; the choice is stored on the event queue and
          // persisted as newAppActive.
          app.eventQueue.newAppActive = closeRadio.isChecked();
          app.prefs.edit().putBoolean("newAppActive", app.eventQueue.newAppActive).commit();

          if (lockToggle.isChecked()) {
            // Backdating the start by one unlock duration makes start plus duration equal now, so
            // the unlock window ends at once. For example, with a duration of 600000 ms at time T,
            // the start becomes T-600000.
            app.eventQueue.unlockStartMs = logger.nowUtcMillis() - app.eventQueue.unlockDurationMs;
            app.eventQueue.unlocked = false;
            app.eventQueue.persistUnlock(false, app.eventQueue.unlockStartMs);
          }
          app.postSyncNotification(methodName, false);

          if (app.monitorService != null) {
            app.monitorService.checkStartStop();
          }

          // OK is disabled and the progress bar shown, then the caller's action is posted on the
          // root view to run 500 ms later instead of inside the click.
          dialog.positiveButton.setEnabled(false);
          progressBar.setVisibility(View.VISIBLE);
          rootView.invalidate();
          rootView.postDelayed(runOnOK, 500);
        }
        arg0.dismiss();
      }
    };

    // RUN EVENTS SYNCRONOUSLY
    builder.setPositiveButton(buttonLabelOK, okListener);
    // Cancel and neutral run their actions synchronously before dismissing. With the constructor's
    // arguments the cancel label is null and the neutral button only dismisses, since its action
    // is null.
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        if (runOnCancel != null) {
          runOnCancel.run();
        }
        dialog.dismiss();
      }
    };

    builder.setNegativeButton(buttonLabelCancel, cancelListener);
    DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface arg0, int arg1) {
        if (runOnNeutral != null) {
          runOnNeutral.run();
        }
        arg0.dismiss();
      }
    };
    builder.setNeutralButton(buttonLabelNeutral, neutralListener);

    this.dialog.dialog = builder.create();
    this.dialog.show();

    // The root layout also becomes rootView, which the OK handler uses to post the delayed action.
    this.rootView = this.exitAskLayout = (LinearLayout)v.findViewById(R.id.llExitAsk);
    this.dialog.applyStyle(null);
    this.editLayout = (LinearLayout)v.findViewById(R.id.llExitAskEdit);
    // The edit area starts hidden; either the change button or the battery warning branch below
    // reveals it.
    this.editLayout.setVisibility(View.GONE);

      // Content

    this.promptText = (TextView)v.findViewById(R.id.txtPrompt);
    // A caller-supplied message is used as given. Otherwise one is built from the refresh interval
    // and, when locking is enabled, from the lock state.
    if (dialogMessage == null) {

      // Integer division drops leftover seconds: 300 s gives 5 with the plural word, 60 s gives 1
      // with the singular, and 90 s also gives 1.
      int nMins = (int)(this.app.eventQueue.intervalSeconds / 60L);
      String dialogMins = String.format("%s: %d %s",
          this.resources.getString(R.string.notification_refresh_rate),
          nMins,
          ((nMins == 1)
              ? this.resources.getString(R.string.notification_minute)
              : this.resources.getString(R.string.notification_minutes)));

      if (this.app.eventQueue.lockEnabled) {
          // Without a PIN requirement the line shows, as HH:mm, the clock time at which the unlock
          // window ends, computed as start plus duration.
          String pinRequired = (this.app.eventQueue.isPinRequired())
              ? String.format("%s", this.resources.getString(R.string.keypad_6_digit_pin_required))
              : String.format("%s %s", this.resources.getString(R.string.notification_unlocked_until),
                  this.logger.formatMillis(this.app.eventQueue.unlockStartMs + this.app.eventQueue.unlockDurationMs, "HH:mm"));
          dialogMessage = String.format("\n\n%s\n%s\n\n", dialogMins, pinRequired);
      } else {
        dialogMessage = String.format("\n\n%s\n\n", dialogMins);
      }
    }
    this.promptText.setText(dialogMessage);
    this.promptText.setVisibility(View.VISIBLE);

    this.batteryWarningText = (TextView) v.findViewById(R.id.txtBatteryOptimised);
    this.batteryInstructionsText = (TextView) v.findViewById(R.id.txtBatteryOptimisedInstructions);
    this.changeButton = (ToggleButton) v.findViewById(R.id.tbChangeIt);
    this.promptText.setVisibility(View.VISIBLE);
    // The change toggle acts as a one-shot button. It unchecks itself, hides the prompt and
    // itself, and shows the edit area.
    this.changeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          ((ToggleButton) view).setChecked(false);
          promptText.setVisibility(View.GONE);
          changeButton.setVisibility(View.GONE);
          editLayout.setVisibility(View.VISIBLE);
        }
    });
    this.fixButton = (ToggleButton) v.findViewById(R.id.tbFixIt);
    // The fix toggle unchecks itself and clears and persists the ask flag. It then calls
    // app.gotoAppSettingsIgnoreBatteryOptimisation with the host activity.
    this.fixButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ToggleButton me = (ToggleButton) view;
        me.setChecked(false);
        app.darkTheme = false; app.prefs.edit().putBoolean("ask_ignore_battery_optimisation", app.darkTheme).commit();
        app.gotoAppSettingsIgnoreBatteryOptimisation(host);
      }
    });
    // When asking, the warning, instructions and fix button take the place of the prompt and
    // change button, and the edit area opens immediately.
    if (this.app.darkTheme) {
      this.batteryWarningText.setVisibility(View.VISIBLE);
      this.batteryInstructionsText.setVisibility(View.VISIBLE);
      this.fixButton.setVisibility(View.VISIBLE);
      this.promptText.setVisibility(View.GONE);
      this.changeButton.setVisibility(View.GONE);
      this.editLayout.setVisibility(View.VISIBLE);

      String warningText = String.format("%s", this.resources.getString(R.string.yesno_ignore_battery_optimisation_strong));
      // The instructions start with the settings action label, then the three instruction strings,
      // with the app label inserted after the second and third.
      String instructionsText = String.format("%s\n%s\n%s %s\n%s %s",
          this.resources.getString(R.string.action_settings),
          this.resources.getString(R.string.yesno_ignore_battery_optimisation_instructions1),
          this.resources.getString(R.string.yesno_ignore_battery_optimisation_instructions2), this.app.appLabel,
          this.resources.getString(R.string.yesno_ignore_battery_optimisation_instructions3), this.app.appLabel);

      this.batteryWarningText.setText(warningText);
      this.batteryInstructionsText.setText(instructionsText);
    } else {
      this.batteryWarningText.setVisibility(View.GONE);
      this.batteryInstructionsText.setVisibility(View.GONE);
      this.fixButton.setVisibility(View.GONE);
    }

    // Content, error text and progress bar all start hidden; only the OK handler shows the
    // progress bar later.
    this.contentText = (TextView)v.findViewById(R.id.txtContent2);
    this.contentText.setVisibility(View.GONE);
    this.errorText = (TextView)v.findViewById(R.id.txtError);
    this.errorText.setVisibility(View.GONE);
    this.progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
    this.progressBar.setVisibility(View.GONE);

    this.closeRadio = (RadioButton)v.findViewById(R.id.rbClose);
    // The four exit controls mirror a single choice. With close checked, the exit radio, checkbox
    // and toggle are all unchecked, and the reverse holds for exit. Each handler resets all four
    // and then refreshes the exit toggle's icon.
    this.closeRadio.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        closeRadio.setChecked(true);
        exitRadio.setChecked(false);
        exitCheckBox.setChecked(false);
        exitToggle.setChecked(false);
        app.updateToggleIconFromResources(exitToggle, resources);
      }
    });
    this.exitRadio = (RadioButton)v.findViewById(R.id.rbExit);
    this.exitRadio.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        closeRadio.setChecked(false);
        exitRadio.setChecked(true);
        exitCheckBox.setChecked(true);
        exitToggle.setChecked(true);
        app.updateToggleIconFromResources(exitToggle, resources);
      }
    });
    this.exitCheckBox = (CheckBox)v.findViewById(R.id.cbExit);
    this.exitCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ToggleButton tb;
        // The checkbox has already changed state by the time this runs, so its new state picks the
        // choice; both branches refresh the exit toggle.
        if (exitCheckBox.isChecked()) {
          closeRadio.setChecked(false);
          exitRadio.setChecked(true);
          exitCheckBox.setChecked(true);
          exitToggle.setChecked(true);
          tb = exitToggle;
        } else {
          closeRadio.setChecked(true);
          exitRadio.setChecked(false);
          exitCheckBox.setChecked(false);
          exitToggle.setChecked(false);
          tb = exitToggle;
        }
        app.updateToggleIconFromResources(tb, resources);
      }
    });
    this.exitToggle = (ToggleButton)v.findViewById(R.id.tbExit);
    // The toggle has already flipped when this runs, so its icon is refreshed from the new state.
    // Choosing exit also hides the interval settings, and choosing close shows them again.
    this.exitToggle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ToggleButton me = (ToggleButton) view;
        app.updateToggleIconFromResources(me, resources);
        if (exitToggle.isChecked()) {
          settingsLayout.setVisibility(View.GONE);
          closeRadio.setChecked(false);
          exitRadio.setChecked(true);
          exitCheckBox.setChecked(true);
          exitToggle.setChecked(true);
        } else {
          settingsLayout.setVisibility(View.VISIBLE);
          closeRadio.setChecked(true);
          exitRadio.setChecked(false);
          exitCheckBox.setChecked(false);
          exitToggle.setChecked(false);
        }
      }
    });
    this.lockToggle = (ToggleButton)v.findViewById(R.id.tbLock);
    this.lockToggle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ToggleButton me = (ToggleButton)view;
        app.updateToggleIconFromResources(me, resources);
      }
    });
    // Lock starts unchecked on every opening and is visible only when locking is enabled; its
    // state is read only by the OK handler.
    this.lockToggle.setChecked(false);
    this.lockToggle.setVisibility(this.app.eventQueue.lockEnabled ? View.VISIBLE : View.GONE);
    this.settingsLayout = (LinearLayout)v.findViewById(R.id.llSettingsUpdate);
    this.settingsLayout.setVisibility(View.VISIBLE);

    // Each interval toggle stores its interval in seconds on the event queue and then re-renders.
    // renderSettings, not the click itself, decides which toggle ends up checked.
    this.min1Toggle = (ToggleButton)v.findViewById(R.id.tb1min);
    this.min1Toggle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        app.eventQueue.setUpdateInterval(60L);
        renderSettings();
      }
    });
    this.min5Toggle = (ToggleButton)v.findViewById(R.id.tb5min);
    this.min5Toggle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        app.eventQueue.setUpdateInterval(5L * 60L);
        renderSettings();
      }
    });
    this.min15Toggle = (ToggleButton)v.findViewById(R.id.tb15min);
    this.min15Toggle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        app.eventQueue.setUpdateInterval(15L * 60L);
        renderSettings();
      }
    });
    this.min60Toggle = (ToggleButton)v.findViewById(R.id.tb60min);
    this.min60Toggle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        app.eventQueue.setUpdateInterval(60L * 60L);
        renderSettings();
      }
    });

    // renderSettings dereferences all four interval toggles, so it can run only after the last one
    // has been found.
    renderSettings();

    // Initial state for action checkboxes
    this.closeRadio.setChecked(true);
    this.exitRadio.setChecked(false);
    this.exitCheckBox.setChecked(false);
    this.exitToggle.setChecked(false);
    app.updateToggleIconFromResources(this.exitToggle, this.resources);
  }

  /**
   * Unchecks all four interval toggles, then checks the one matching the queue's interval in whole
   * minutes. Any other value is replaced: 600 s gives 10, which falls to the default, stores 300 s
   * and checks the 5 minute toggle. The icons of all four toggles are refreshed afterwards.
   */
  public void renderSettings() {
    String dialogName = "Dialog_ExitAsk";
    String methodName = String.format("%s%s", dialogName, ".renderSettings: ");

    int nMins = (int)(this.app.eventQueue.intervalSeconds / 60L);

    this.logger.log(String.format("%s nMins = %s", methodName, nMins));
    this.min1Toggle.setChecked(false);
    this.min5Toggle.setChecked(false);
    this.min15Toggle.setChecked(false);
    this.min60Toggle.setChecked(false);
    switch (nMins) {
      case 1: this.min1Toggle.setChecked(true); break;
      case 5: this.min5Toggle.setChecked(true); break;
      case 15: this.min15Toggle.setChecked(true); break;
      case 60: this.min60Toggle.setChecked(true); break;
      default:
        this.app.eventQueue.setUpdateInterval(5L * 60L);
        this.min5Toggle.setChecked(true);
        break;
    }
    this.app.updateToggleIcon(this.min1Toggle);
    this.app.updateToggleIcon(this.min5Toggle);
    this.app.updateToggleIcon(this.min15Toggle);
    this.app.updateToggleIcon(this.min60Toggle);
  }
}
