/*
 * Robolectric tests that drive the main screen's settings, help, exit and privacy dialogs and a
 * date-time picker, then check stored preferences, app fields and started intents. Each test
 * launches the main activity through main(), reads the newest dialog with latest() and clicks
 * through click(), and each of these runs posted main-looper work so a dialog opened or closed by
 * a click exists before the next check. setUp stores one group with its consent fields set, which
 * gives the screen a group page to work with. Several tests overwrite in-memory fields and call
 * app.onCreate() to show that a choice comes back from preferences after a restart.
 */
package app.ui.handlers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.LevActivity_Start;
import com.torrenia.mobility.levmobility.LevService_Monitor;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

import java.util.concurrent.TimeUnit;

import testsupport.AppFixture;
import testsupport.GatewayTests;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends GatewayTests {

	static final long GROUP = 301L;
	Lev_ThisApplication app;
	LocalDatabase db;

	@Before
	public void setUp() {
		app = AppFixture.app();
		db = app.localDatabase;
		LocalDatabase.GroupRegisterTable.GroupRow g = AppFixture.group(db, GROUP, "Family");
		// Both consent fields are set on the row before insertLocal writes it;
		// locationConsentAsksAndOpensAppSettings reaches the tracking toggle through this group's
		// page.
		g.myPrivacyConsentFlags = 0xFFL;
		g.consentFlags = 0xFFL;
		AppFixture.insertLocal(db, g);
	}

	LevActivity_Main main() {
		LevActivity_Main main = AppFixture.launchMain();
		// Runs the work the launch posted, so the activity's buttons and current group page exist
		// before a test clicks them.
		ShadowLooper.idleMainLooper();
		return main;
	}

	/**
	 * Idles first so a dialog shown from posted work is already registered; the cast assumes the
	 * newest dialog is an AlertDialog.
	 */
	static AlertDialog latest() {
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Throws NullPointerException if id is not in d; idling after the click lets any dialog it
	 * opens or closes settle before the caller checks.
	 */
	static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Casts, so id must name a ToggleButton inside d.
	 */
	static boolean checked(Dialog d, int id) {
		return ((ToggleButton) d.findViewById(id)).isChecked();
	}

	/**
	 * Checks that units, interval and SOS choices are persisted: after the neutral button closes
	 * the dialog, the matching live fields are overwritten and app.onCreate() plus loadState()
	 * must rebuild them from storage before the dialog reopens.
	 */
	@Test
	public void settingsShowAgainAfterRestart() {
		LevActivity_Main main = main();
		main.settingsButton.performClick();
		AlertDialog d = latest();
		click(d, R.id.tbUnitsMilesPerHour);
		click(d, R.id.tbUnitsMilesFeet);
		click(d, R.id.tbUnitsFahrenheit);
		click(d, R.id.tb15min);
		click(d, R.id.tbShowSOSonStartPage);
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(d.isShowing());

		// Sets every live field to another value, so the assertions below pass only if the choices
		// are read back.
		app.isExpanded = false;
		app.feetUnits = false;
		app.alertsEnabled = false;
		app.eventQueue.intervalSeconds = 60L;
		app.eventQueue.showSosOnStartPage = false;
		app.onCreate();
		app.eventQueue.loadState();
		main().settingsButton.performClick();
		d = latest();
		assertTrue(checked(d, R.id.tbUnitsMilesPerHour));
		assertFalse(checked(d, R.id.tbUnitsKilometersPerHour));
		assertTrue(checked(d, R.id.tbUnitsMilesFeet));
		assertFalse(checked(d, R.id.tbUnitsMetric));
		assertTrue(checked(d, R.id.tbUnitsFahrenheit));
		assertTrue(checked(d, R.id.tb15min));
		assertTrue(checked(d, R.id.tbShowSOSonStartPage));
	}

	@Test
	public void languageComesAfterRestart() {
		LevActivity_Main main = main();
		main.settingsButton.performClick();
		click(latest(), R.id.tb_locale);
		AlertDialog d = latest();
		click(d, R.id.tb_france);
		assertFalse(d.isShowing());
		// Choosing a locale closes the dialog and starts the start activity; that intent is reused
		// to build the activity so its resources show the new locale.
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(LevActivity_Start.class.getName(), restart.getComponent().getClassName());
		LevActivity_Start start = Robolectric.buildActivity(LevActivity_Start.class, restart).setup().get();
		assertEquals("fr", start.getResources().getConfiguration().getLocales().get(0).getLanguage());
		assertEquals(start.getString(R.string.lbl_btnStart), start.startButton.getText().toString());
		// The label must come from the French string resource and so differ from the literal
		// "Start".
		assertNotEquals("Start", start.startButton.getText().toString());

		// After a restart the locale toggle shows the language's display name and tag on two
		// lines, and the locale list has France checked and the USA unchecked.
		app.onCreate();
		main().settingsButton.performClick();
		AlertDialog settings = latest();
		assertEquals("français (France)\nfr-FR", ((ToggleButton) settings.findViewById(R.id.tb_locale)).getText().toString());
		click(settings, R.id.tb_locale);
		assertTrue(checked(latest(), R.id.tb_france));
		assertFalse(checked(latest(), R.id.tb_usa));
	}

	@Test
	public void blueMaestroScanningKeptAcrossStarts() {
		// Declared before onCreate so the app starts on a device that reports Bluetooth LE.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		app.onCreate();
		main().settingsButton.performClick();
		AlertDialog d = latest();
		click(d, R.id.tbBlueMaestroScanning);
		assertTrue(app.prefs.getBoolean("BlueMaestroScanning", false));

		// Clears only the live flag; the restart, licence and service start below must bring back
		// a scanner and a checked toggle from the stored preference.
		app.eventQueue.blueMaestroScanning = false;
		app.onCreate();
		AppFixture.licensed(app, 1001);
		Robolectric.buildService(LevService_Monitor.class).create().startCommand(0, 1);
		assertNotNull(app.bluetoothScanner);
		main().settingsButton.performClick();
		assertTrue(checked(latest(), R.id.tbBlueMaestroScanning));
	}

	@Test
	public void privacyAndTermsRecordedAndDeclineOffersExit() {
		LevActivity_Main main = main();
		main.helpButton.performClick();
		AlertDialog d = latest();
		click(d, R.id.tbPrivacyPolicy);
		click(d, R.id.tbTermsOfService);
		// The stored privacy version must equal app.distanceUnit and the terms version
		// app.lastTermsOfService; both consent times are stored as positive milliseconds.
		assertEquals(app.distanceUnit, app.prefs.getInt("tbLastPrivacyPolicy", 0));
		assertEquals(app.lastTermsOfService, app.prefs.getInt("tbLastTermsOfService", 0));
		assertTrue(app.prefs.getLong("LastPrivacyPolicyConsent_ms", 0L) > 0L);
		assertTrue(app.prefs.getLong("LastTermsOfServiceConsent_ms", 0L) > 0L);

		// A second click on terms withdraws consent: the stored version drops to 0 and the newest
		// dialog is the exit question holding llExitAsk.
		click(d, R.id.tbTermsOfService);
		assertEquals(0, app.prefs.getInt("tbLastTermsOfService", -1));
		assertNotNull(latest().findViewById(R.id.llExitAsk));
	}

	@Test
	public void locationConsentAsksAndOpensAppSettings() {
		LevActivity_Main main = main();
		main.currentGroup.settings.groupController.myDeviceSection.trackingToggle.performClick();
		AlertDialog privacy = latest();
		assertTrue(checked(privacy, R.id.tbPrivacyLocation));
		// Off and then on again: switching location back on is what brings up the location consent
		// dialog.
		click(privacy, R.id.tbPrivacyLocation);
		click(privacy, R.id.tbPrivacyLocation);
		AlertDialog d = latest();
		assertNotNull(d.findViewById(R.id.llLocationConsent));
		// The positive button asks the activity for fine location; the app-settings button then
		// shows and opens this package's details page.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		View settings = d.findViewById(R.id.btnAppSettings2);
		assertEquals(View.VISIBLE, settings.getVisibility());
		settings.performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
		assertEquals("package:" + app.getPackageName(), intent.getDataString());
	}

	@Test
	public void exitStopsServiceAndClosesScreens() {
		LevActivity_Main main = main();
		Robolectric.buildService(LevService_Monitor.class).create();
		assertNotNull(app.monitorService);
		// Set true so the test can see the exit path clear it.
		app.heartbeatRunning = true;
		// A one-element array lets the anonymous receiver record that the close broadcast arrived.
		final boolean[] closed = {false};
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(android.content.Context c, Intent i) { closed[0] = true; }
		}, new android.content.IntentFilter(app.closeAction));
		main.exitButton.performClick();
		AlertDialog d = latest();
		// rbExit chooses the full exit; exitBatteryAndCloseRulesAndPickerRefusesThePast presses
		// positive without it and newAppActive stays true there.
		click(d, R.id.rbExit);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Moves the looper clock one second so delayed exit work runs before the checks.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(app.prefs.getBoolean("newAppActive", true));
		assertFalse(app.eventQueue.applicationActive);
		assertFalse(app.heartbeatRunning);
		assertTrue(closed[0]);
		assertTrue(main.isFinishing());
	}

	@Test
	public void viewModeSortAndTipMenuChangeThePage() {
		LevActivity_Main main = main();
		GroupPage page = main.currentGroup.settings;
		// Wide view sets loadedFlag and clears showDevices; the short style sets showDevices
		// again, and reopening the style dialog shows the short toggle checked.
		page.groupController.groupMenuSection.viewModeButton.performClick();
		click(latest(), R.id.tbIcoSelectWide);
		assertTrue(page.loadedFlag);
		assertFalse(page.showDevices);

		page.groupController.allMembersSection.viewStyleToggle.performClick();
		click(latest(), R.id.rlIcoSelectShort);
		assertTrue(page.showDevices);
		page.groupController.allMembersSection.viewStyleToggle.performClick();
		assertTrue(checked(latest(), R.id.tbIcoSelectShort));
		// Absolute timestamps turn on hasStories and check the group menu's timestamp button.
		click(latest(), R.id.tbShowAbsTimestamps);
		assertTrue(page.hasStories);
		assertTrue(page.groupController.groupMenuSection.absTimestampsButton.isChecked());

		// Clicks the main-menu button whose text is the tip menu title; if none matches, nothing
		// is clicked and the next latest() returns an older dialog.
		for (int i = 0; i < main.mainMenu.getChildCount(); i++)
			if (main.mainMenu.getChildAt(i) instanceof Button && main.getString(R.string.tip_menu_title).equals(((Button) main.mainMenu.getChildAt(i)).getText().toString()))
				main.mainMenu.getChildAt(i).performClick();
		click(latest(), R.id.tbViewMode);
		// Two seconds of looper time let delayed work after the view-mode click run before the
		// next dialog is read; normal view then clears loadedFlag.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		click(latest(), R.id.tbIcoSelectNormal);
		assertFalse(page.loadedFlag);
	}

	@Test
	public void datetimeChosenReachesCaller() {
		main();
		// valueText's tag holds the picker's time in milliseconds, read as the starting point.
		DatetimeSelectorDialog picker = new DatetimeSelectorDialog("When");
		long start = (Long) picker.valueText.getTag();
		picker.plusHourButton.performClick();
		picker.plusDateButton.performClick();
		picker.minusMinuteButton.performClick();
		picker.dialog.positiveButton.performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(picker.dialog.dialog.isShowing());
		// Worked sum from the start tag: plus 3,600,000 ms (one hour), plus 86,400,000 ms (one
		// day), minus 300,000 ms (five minutes); the positive button closes the dialog and the
		// value stays on the tag.
		assertEquals(start + 3600000L + 86400000L - 300000L, (long) (Long) picker.valueText.getTag());
	}

	@Test
	public void intervalUnitAndOrientationRules() {
		LevActivity_Main main = main();
		// 600 s opens the dialog with the 5-minute toggle checked and the interval changed to 300
		// s; 90 s opens with the 1-minute toggle checked and keeps 90 s.
		app.eventQueue.setUpdateInterval(600L);
		main.settingsButton.performClick();
		AlertDialog d = latest();
		assertTrue(checked(d, R.id.tb5min));
		assertEquals(300L, app.eventQueue.intervalSeconds);
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

		app.eventQueue.setUpdateInterval(90L);
		main.settingsButton.performClick();
		d = latest();
		assertTrue(checked(d, R.id.tb1min));
		assertEquals(90L, app.eventQueue.intervalSeconds);

		// Distance toggles exclude each other: metric clears miles-yards both on screen and in the
		// two stored booleans, and Celsius clears Fahrenheit the same way.
		click(d, R.id.tbUnitsMilesYards);
		click(d, R.id.tbUnitsMetric);
		assertTrue(checked(d, R.id.tbUnitsMetric));
		assertFalse(checked(d, R.id.tbUnitsMilesYards));
		assertTrue(app.prefs.getBoolean("isUnitsMetric", false));
		assertFalse(app.prefs.getBoolean("isUnitsMilesYards", true));
		click(d, R.id.tbUnitsCelsius);
		assertFalse(checked(d, R.id.tbUnitsFahrenheit));
		assertFalse(app.prefs.getBoolean("isUnitsFahrenheit", true));

		// Orientation asks first: the neutral answer stores no lp_screenorientation key and leaves
		// the toggle unchecked; the positive answer stores "Sensor" and, a second later, shows a
		// yes/no/cancel dialog.
		click(d, R.id.tbSensor);
		AlertDialog ask = latest();
		ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(app.prefs.contains("lp_screenorientation"));
		assertFalse(checked(d, R.id.tbSensor));
		click(d, R.id.tbSensor);
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("Sensor", app.prefs.getString("lp_screenorientation", null));
		assertNotNull(latest().findViewById(R.id.llYesNoCancel));
	}

	@Test
	public void consentRules() {
		// Set before launch; the first privacy click below stores this 2 under
		// tbLastPrivacyPolicy.
		app.distanceUnit = 2;
		app.rightMargin = 1;
		LevActivity_Main main = main();
		main.helpButton.performClick();
		AlertDialog help = latest();
		assertFalse(checked(help, R.id.tbPrivacyPolicy));
		click(help, R.id.tbPrivacyPolicy);
		assertEquals(2, app.prefs.getInt("tbLastPrivacyPolicy", 0));
		// Withdrawing stores 0, records a deny time and offers to exit; the negative answer keeps
		// the activity running.
		click(help, R.id.tbPrivacyPolicy);
		assertEquals(0, app.prefs.getInt("tbLastPrivacyPolicy", -1));
		assertTrue(app.prefs.getLong("LastPrivacyPolicyDeny_ms", 0L) > 0L);
		AlertDialog exit = latest();
		assertNotNull(exit.findViewById(R.id.llExitAsk));
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(main.isFinishing());

		// With fine location already granted the prompt still shows a dialog whose positive button
		// reads btn_share; pressing it records a consent time without asking for any permission.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		assertTrue(app.promptForLocationPermission(main.getResources()));
		AlertDialog d = latest();
		assertEquals(main.getString(R.string.btn_share), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(main).getLastRequestedPermission());
		assertTrue(app.lastLocationConsentMs > 0L);
		assertFalse(d.isShowing());
	}

	@Test
	public void exitBatteryAndCloseRulesAndPickerRefusesThePast() {
		LevActivity_Main main = main();
		// Set false before the exit dialog opens; that dialog then shows txtBatteryOptimised.
		app.hasZeroGroups = false;
		main.exitButton.performClick();
		AlertDialog d = latest();
		assertEquals(View.VISIBLE, d.findViewById(R.id.txtBatteryOptimised).getVisibility());
		// tbFixIt opens the system battery-optimisation list and stores false for
		// ask_ignore_battery_optimisation; the positive button without rbExit finishes the
		// activity but keeps newAppActive true.
		click(d, R.id.tbFixIt);
		assertEquals(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		assertFalse(app.prefs.getBoolean("ask_ignore_battery_optimisation", true));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(app.prefs.getBoolean("newAppActive", false));
		assertTrue(main.isFinishing());

		DatetimeSelectorDialog picker = new DatetimeSelectorDialog("When");
		long start = (Long) picker.valueText.getTag();
		// A minus-date step from the start is refused and the tag is unchanged; after one plus and
		// one minus minute step the test expects start plus 300,000 ms, five minutes later.
		picker.minusDateButton.performClick();
		assertEquals(start, (long) (Long) picker.valueText.getTag());
		picker.plusMinuteButton.performClick();
		picker.minusMinuteButton.performClick();
		assertEquals(start + 300000L, (long) (Long) picker.valueText.getTag());
	}
}
