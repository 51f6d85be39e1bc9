/*
 * Robolectric tests of the launcher screen, run against the local gateway server that GatewayTests
 * holds in its static gateway field. Each test builds LevActivity_Start (and sometimes
 * LevActivity_Main or LevService_Monitor), clicks its views, and advances or idles the main looper
 * so that posted timers and background results arrive. Then it checks the screen, the app's
 * eventQueue and preferences, and the device record the server stored. AppFixture.register drives
 * the registration form and waits for it to finish. reopen stands for a process restart: it wipes
 * the in-memory state so that only what was written to preferences carries over into the next
 * activity.
 */
package com.torrenia.mobility.levmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrenia.mobility.trustedlocationaid.R;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.ui.handlers.DbOperations;
import app.ui.handlers.LocalDatabase;

import testsupport.AppFixture;
import testsupport.GatewayTests;
import standin.gateway.GatewayStore;

/** The app's start: the launcher screen with the server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest extends GatewayTests {

	/** Prints the visible texts of a screen, one a line, as the README's start command shows them. */
	static void print(View view, StringBuilder out) {
		// A view that is not VISIBLE ends the walk for its whole subtree, so children of a hidden
		// panel are never printed even if their own flag is VISIBLE.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are skipped so that blank labels and edit fields add no empty lines.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		// Recursion goes depth first in child order, so the output follows the layout order from
		// top to bottom.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), out);
	}

	@Test
	public void firstScreen() {
		// setup() takes the activity through create, start and resume, so the screen is laid out
		// and its timers are posted before it is printed.
		LevActivity_Start start = Robolectric.buildActivity(LevActivity_Start.class).setup().get();
		StringBuilder screen = new StringBuilder();
		print(start.getWindow().getDecorView(), screen);
		System.out.println("First screen:\n" + screen);

		assertEquals(View.VISIBLE, start.policiesWelcomePanel.getVisibility());
		// With nothing registered and no PIN set, the start button hands straight over to the main
		// screen; Robolectric records that start instead of running it.
		start.startButton.performClick();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(LevActivity_Main.class.getName(), next.getComponent().getClassName());
	}

	static void press(LevActivity_Start start, String digits) {
		// Each character is looked up as a view id named "btn" followed by the character, so only
		// characters that have such a keypad button can be pressed.
		for (char c : digits.toCharArray())
			start.findViewById(start.getResources().getIdentifier("btn" + c, "id", start.getPackageName())).performClick();
	}

	@Test
	public void registerDevice() throws Exception {
		LevActivity_Start start = Robolectric.buildActivity(LevActivity_Start.class).setup().get();
		// register returns the server's record under the tmmId the app received, so each assertion
		// below compares the app's side with the server's side.
		GatewayStore.Device device = AppFixture.register(start);

		assertNotNull(device);
		assertEquals(start.app.deviceInfo.appDeviceUniqueId, device.uniqueId);
		assertEquals(Build.MODEL, device.model);
		assertEquals("Anna", device.label);
		assertTrue(device.activated);
		assertTrue(start.app.eventQueue.registered);
		assertEquals(device.regKey2, start.app.eventQueue.regIntKey);
		assertEquals(device.tmmId, start.app.prefs.getInt("TMM_ID", -1));
		// The status line shows the server-assigned id, e.g. "Registered, ID 1001" for tmmId 1001.
		assertEquals(String.format("Registered, ID %d", device.tmmId), start.registration.registrationText.getText().toString());
		assertEquals(View.VISIBLE, start.registration.unregisterToggle.getVisibility());
		assertEquals(View.VISIBLE, start.presenter.okText.getVisibility());
		// Clicking the status text opens the panel that shows the device's unique id, which must
		// match the id the server stored.
		start.registration.registrationText.performClick();
		assertEquals(View.VISIBLE, start.regAduidPanel.getVisibility());
		assertEquals(device.uniqueId, start.registration.aduidText.getText().toString());

		// A fresh registration is expected to leave the licence expired, and the heartbeat is then
		// refused before any request, so the server never records a heartbeat time.
		assertTrue(start.app.eventQueue.licenseExpired);
		assertFalse(start.getDbOperations().sendHeartbeat());
		assertEquals(0L, device.lastHeartbeatMs);
	}

	/** Closing the app: a new process starts, with none of the state in memory. */
	static void reopen(Lev_ThisApplication app) {
		// Only these fields are cleared; the preferences keep their values, so onCreate reloads
		// exactly what the app persisted.
		app.eventQueue.registered = false;
		app.eventQueue.tmmId = -1;
		app.eventQueue.pinCode = "";
		app.eventQueue.locked = false;
		app.eventQueue.unlockStartMs = 0L;
		// Both names are set to null so that the edit form checked later can only show values that
		// came back from storage.
		app.deviceInfo.deviceName = app.deviceInfo.deviceLabel = null;
		app.onCreate();
	}

	@Test
	public void registeredUserReopensTheApp() throws Exception {
		LevActivity_Start first = Robolectric.buildActivity(LevActivity_Start.class).setup().get();
		// Only the id is kept, since the first activity's view state must not influence what the
		// second one shows.
		int tmmId = AppFixture.register(first).tmmId;
		reopen(first.app);
		LevActivity_Start start = Robolectric.buildActivity(LevActivity_Start.class).setup().get();

		assertEquals(String.format("Registered, ID %d", tmmId), start.registration.registrationText.getText().toString());
		assertEquals(View.VISIBLE, start.registration.unregisterToggle.getVisibility());
		// The reloaded state gives the device's member id the value of the tmm id.
		assertEquals(Long.valueOf(tmmId), start.app.myDevice.memberId);
		// Advancing the clock one millisecond past OK_TO_START_MS makes the delayed start fire for
		// a registered, unlocked device.
		shadowOf(Looper.getMainLooper()).idleFor(LevActivity_Start.OK_TO_START_MS + 1, TimeUnit.MILLISECONDS);
		assertEquals(LevActivity_Main.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		start.findViewById(R.id.btnRegistrationEdit).performClick();
		assertEquals("Field phone", start.registration.deviceNameEdit.getText().toString());
		assertEquals("Anna", start.registration.deviceLabelEdit.getText().toString());
	}

	@Test
	public void sosAndAnUnlockKeptInTheSettingsHoldAfterARestart() throws Exception {
		Lev_ThisApplication app = AppFixture.app();
		app.prefs.edit().putBoolean("SosEnabled", true).commit();
		// The PIN is set before the first screen is built, so the start button asks for it instead
		// of going to the main screen.
		app.eventQueue.setPinCode("246810");
		LevActivity_Start first = Robolectric.buildActivity(LevActivity_Start.class).setup().get();
		first.startButton.performClick();
		// The PIN is entered once to unlock; the test then checks that this unlock and the SOS
		// setting survive the restart.
		press(first, "246810");
		first.keypad.enterKey.performClick();
		reopen(app);
		assertTrue(app.eventQueue.sosEnabled);

		LevActivity_Start start = Robolectric.buildActivity(LevActivity_Start.class).setup().get();
		GatewayStore.Device device = AppFixture.register(start);
		// After the restart no PIN section is shown, so the earlier unlock was stored and
		// reloaded.
		assertEquals(View.GONE, start.pinSection.getVisibility());
		assertEquals("SOS_ON", device.sosFlag);
		// licensed writes a 30-day licence to the preferences and reloads it, so the heartbeat
		// below gets past the licence check.
		AppFixture.licensed(app, device.tmmId);
		// Clearing the server's flag proves the heartbeat itself sends SOS_ON again, not just the
		// registration.
		device.sosFlag = null;
		assertTrue(start.getDbOperations().sendHeartbeat());
		assertEquals("SOS_ON", device.sosFlag);
	}

	@Test
	public void registrationWithoutLicenceRecordIsRefusedServerTalk() {
		Lev_ThisApplication app = (Lev_ThisApplication) RuntimeEnvironment.getApplication();
		// Registered with an id but with no licence expiry stored, the reloaded state must still
		// refuse server calls.
		app.prefs.edit().putBoolean("IsRegistered", true).putInt("TMM_ID", 1001).commit();
		reopen(app);
		LevActivity_Start start = Robolectric.buildActivity(LevActivity_Start.class).setup().get();
		assertTrue(app.eventQueue.registered);
		assertFalse(start.getDbOperations().checkServerAccess("test"));
	}

	@Test
	public void registerWithoutServerShowsErrorAndStaysUnregistered() throws Exception {
		Lev_ThisApplication app = (Lev_ThisApplication) RuntimeEnvironment.getApplication();
		// Binding port 0 picks a free port; closing it right away leaves nothing listening, so
		// every connection attempt is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// Every configured port is replaced, so no fallback port can reach the working server.
		Arrays.fill(app.ports, closed.getLocalPort());
		LevActivity_Start start = Robolectric.buildActivity(LevActivity_Start.class).setup().get();
		// register still waits for the toggle to become enabled again, which is expected to happen
		// after the connection fails.
		AppFixture.register(start);

		assertFalse(app.eventQueue.registered);
		assertEquals(View.VISIBLE, start.presenter.errorText.getVisibility());
		assertEquals("Problem with the network", start.presenter.errorText.getText().toString());
		assertEquals("Not registered", start.registration.registrationText.getText().toString());
		assertEquals(View.GONE, start.registration.unregisterToggle.getVisibility());
	}

	@Test
	public void pinKeypad() {
		Lev_ThisApplication app = (Lev_ThisApplication) RuntimeEnvironment.getApplication();
		// locked with a stored PIN makes the edit button show the PIN section in place of the edit
		// panel.
		app.eventQueue.locked = true;
		app.eventQueue.pinCode = "246810";
		LevActivity_Start start = Robolectric.buildActivity(LevActivity_Start.class).setup().get();
		start.findViewById(R.id.txtRegistrationHeader).performClick();
		start.findViewById(R.id.btnRegistrationEdit).performClick();
		assertEquals(View.VISIBLE, start.pinSection.getVisibility());
		assertEquals(View.GONE, start.registration.editPanel.getVisibility());

		press(start, "135");
		assertEquals("135", start.keypad.valueText.getText().toString());
		// Clear empties the entry, so the enter that follows submits an empty value and gets the
		// length error.
		start.keypad.clearKey.performClick();
		start.keypad.enterKey.performClick();
		assertEquals("A 6-digit PIN is required", start.presenter.errorText.getText().toString());
		assertEquals(View.VISIBLE, start.presenter.errorText.getVisibility());

		press(start, "246811");
		start.keypad.enterKey.performClick();
		assertEquals("Wrong PIN", start.presenter.errorText.getText().toString());
		// A wrong PIN of the right length is rejected and the entry is emptied for the next try.
		assertEquals("", start.keypad.valueText.getText().toString());
		assertEquals(View.VISIBLE, start.pinSection.getVisibility());

		press(start, "246810");
		start.keypad.enterKey.performClick();
		assertEquals(View.GONE, start.presenter.errorText.getVisibility());
		assertEquals(View.GONE, start.pinSection.getVisibility());
		assertEquals(View.VISIBLE, start.registration.editPanel.getVisibility());
		// A correct PIN clears the lock, so isPinRequired is false for the rest of the session.
		assertFalse(app.eventQueue.isPinRequired());
	}

	@Test
	public void changePinFromSettings() {
		LevActivity_Start start = Robolectric.buildActivity(LevActivity_Start.class).setup().get();
		start.startButton.performClick();
		LevActivity_Main main = Robolectric.buildActivity(LevActivity_Main.class, shadowOf(start).getNextStartedActivity()).setup().get();
		main.settingsButton.performClick();
		// Idling lets the settings dialog be posted before the test looks it up.
		ShadowLooper.idleMainLooper();
		ShadowDialog.getLatestDialog().findViewById(R.id.tbChangePinCode).performClick();
		// The change-PIN button starts the start screen again; building it from that intent opens
		// it in PIN-entry mode.
		start = Robolectric.buildActivity(LevActivity_Start.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals(View.VISIBLE, start.pinSection.getVisibility());
		press(start, "975310");
		start.keypad.enterKey.performClick();
		assertEquals(View.GONE, start.pinSection.getVisibility());

		// After a restart the new PIN is loaded from storage, so the start button must ask for it
		// before the main screen opens.
		reopen(start.app);
		start = Robolectric.buildActivity(LevActivity_Start.class).setup().get();
		start.startButton.performClick();
		assertNull(shadowOf(start).getNextStartedActivity());
		assertEquals(View.VISIBLE, start.pinSection.getVisibility());
		press(start, "975311");
		start.keypad.enterKey.performClick();
		assertEquals("Wrong PIN", start.presenter.errorText.getText().toString());
		// A wrong PIN leaves the start request unsent; only the matching PIN starts the main
		// screen.
		assertNull(shadowOf(start).getNextStartedActivity());
		press(start, "975310");
		start.keypad.enterKey.performClick();
		assertEquals(LevActivity_Main.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unregister() throws Exception {
		LevActivity_Start start = Robolectric.buildActivity(LevActivity_Start.class).setup().get();
		GatewayStore.Device device = AppFixture.register(start);
		start.registration.unregisterToggle.performClick();
		// Unregistering runs off the main thread; the toggle becomes enabled again once it has
		// finished.
		AppFixture.waitFor(() -> !start.app.eventQueue.registered && start.registration.unregisterToggle.isEnabled());

		// The local state is reset to the unregistered id of -1 and the stored flag is cleared.
		assertEquals(-1, start.app.eventQueue.tmmId);
		assertFalse(start.app.prefs.getBoolean("IsRegistered", true));
		assertEquals("Not registered", start.registration.registrationText.getText().toString());
		assertEquals(View.GONE, start.registration.unregisterToggle.getVisibility());
		// the expired licence keeps the call from reaching the server
		assertTrue(device.registered);
		// The app is expected to store a positive UnReg_ID afterwards, the key that
		// saveUnregisteredDeviceApp fills in gatewayRoundTrip.
		AppFixture.waitFor(() -> start.app.prefs.getInt("UnReg_ID", -1) > 0);
	}

	static void addGroup(Lev_ThisApplication app, long id, String name) {
		// GroupRow is an inner class, so it is created through the groupRegister table instance.
		LocalDatabase.GroupRegisterTable.GroupRow row = app.localDatabase.groupRegister.new GroupRow();
		row.groupId = id;
		row.groupName = name;
		app.localDatabase.groupRegister.insert(row);
	}

	@Test
	public void openFromNotification() {
		Lev_ThisApplication app = (Lev_ThisApplication) RuntimeEnvironment.getApplication();
		// Two groups are stored so that the check below shows the group comes from the intent
		// extra, not from the first stored row.
		addGroup(app, 11L, "Family");
		addGroup(app, 12L, "Work");
		Intent tap = new Intent(app.activityAction).putExtra("RegGroupID", 12L);
		// A notification tap carries the app's activityAction and a group id; the start screen
		// forwards it to the main screen and finishes itself.
		LevActivity_Start start = Robolectric.buildActivity(LevActivity_Start.class, tap).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(LevActivity_Main.class.getName(), next.getComponent().getClassName());
		assertEquals(12L, next.getLongExtra("RegGroupID", 0));
		assertTrue(start.isFinishing());

		LevActivity_Main main = Robolectric.buildActivity(LevActivity_Main.class, next).setup().get();
		assertEquals(Long.valueOf(12L), main.currentGroup.groupId);
	}

	@Test
	public void monitorServiceRunsAndFirstAlarmIsSet() {
		Lev_ThisApplication app = (Lev_ThisApplication) RuntimeEnvironment.getApplication();
		app.prefs.edit().putBoolean("IsRegistered", true).putInt("TMM_ID", 1001).commit();
		// A stored registration makes the start screen launch the monitor service.
		Robolectric.buildActivity(LevActivity_Start.class).setup();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LevService_Monitor.class.getName(), started.getComponent().getClassName());
		// startCommand(0, 1) passes no flags and start id 1; a registered device keeps running in
		// the foreground with a notification.
		LevService_Monitor service = Robolectric.buildService(LevService_Monitor.class, started).create().startCommand(0, 1).get();
		assertFalse(shadowOf(service).isStoppedBySelf());
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The first alarm the service sets must target Lev_AlarmReceiver, read from the pending
		// intent that the alarm holds.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(Lev_AlarmReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void serviceRunsAfterFirstRegistration() throws Exception {
		LevActivity_Start start = Robolectric.buildActivity(LevActivity_Start.class).setup().get();
		Intent started = shadowOf(start.app).getNextStartedService();
		LevService_Monitor service = Robolectric.buildService(LevService_Monitor.class, started).create().startCommand(0, 1).get();
		// Before registration the monitor stops itself and sets no alarm.
		assertTrue(shadowOf(service).isStoppedBySelf());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) start.app.getSystemService(Context.ALARM_SERVICE));
		assertNull(alarms.getNextScheduledAlarm());

		AppFixture.register(start);
		// Registering requests the service again, and this time it stays up and schedules the
		// alarm.
		started = shadowOf(start.app).getNextStartedService();
		assertNotNull(started);
		service = Robolectric.buildService(LevService_Monitor.class, started).create().startCommand(0, 1).get();
		assertFalse(shadowOf(service).isStoppedBySelf());
		assertNotNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void okToStartTimerOnlyWhenRegisteredAndUnlocked() throws Exception {
		LevActivity_Start start = Robolectric.buildActivity(LevActivity_Start.class).setup().get();
		// Unregistered, the timer runs out without starting anything.
		shadowOf(Looper.getMainLooper()).idleFor(LevActivity_Start.OK_TO_START_MS + 1, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(start).getNextStartedActivity());

		AppFixture.register(start);
		// Closing the registration panel lets the timer start the main screen once the delay has
		// passed.
		start.registration.cancelToggle.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(LevActivity_Start.OK_TO_START_MS + 1, TimeUnit.MILLISECONDS);
		assertEquals(LevActivity_Main.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.GONE, start.policiesWelcomePanel.getVisibility());

		LevActivity_Start locked = Robolectric.buildActivity(LevActivity_Start.class).setup().get();
		// locked is set after setup, so startTimers is called again for the timer to see the
		// locked state; a locked device stays on the start screen.
		locked.app.eventQueue.locked = true;
		locked.startTimers();
		shadowOf(Looper.getMainLooper()).idleFor(LevActivity_Start.OK_TO_START_MS + 1, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(locked).getNextStartedActivity());
	}

	@Test
	public void serverCheckRefusesUnregisteredBadIdAndExpiredLicence() {
		LevActivity_Start start = Robolectric.buildActivity(LevActivity_Start.class).setup().get();
		DbOperations db = start.getDbOperations();
		assertFalse(db.checkServerAccess("test"));

		start.app.eventQueue.registered = true;
		// A tmm id of 0 is refused and also clears the registered flag.
		start.app.eventQueue.tmmId = 0;
		assertFalse(db.checkServerAccess("test"));
		assertFalse(start.app.eventQueue.registered);

		start.app.eventQueue.registered = true;
		start.app.eventQueue.tmmId = 1001;
		// An expired licence is refused but leaves the registration in place.
		start.app.eventQueue.licenseExpired = true;
		assertFalse(db.checkServerAccess("test"));
		assertTrue(start.app.eventQueue.registered);

		start.app.eventQueue.licenseExpired = false;
		// Only registered, a valid id and an unexpired licence together pass.
		assertTrue(db.checkServerAccess("test"));
	}

	@Test
	public void gatewayRoundTrip() throws Exception {
		LevActivity_Start start = Robolectric.buildActivity(LevActivity_Start.class).setup().get();
		DbOperations db = start.getDbOperations();
		assertTrue(db.testGatewayConnection("test"));

		DbOperations.DbResult saved = db.saveUnregisteredDeviceApp();
		// A return code of 1 comes with a positive UnReg_ID stored in the preferences.
		assertEquals(1, saved.returnCode);
		int unRegId = start.app.prefs.getInt("UnReg_ID", -1);
		assertTrue(unRegId > 0);
		// The server's record for that id carries the device model at the position the test reads.
		assertEquals(Build.MODEL, gateway.store.unregisteredDevices.get(unRegId).get(8));

		try {
			// A null function name is expected to throw before anything is sent; the connector
			// must be closed afterwards all the same.
			db.gatewayConnector.executeFunction(null, "1");
			throw new AssertionError("no exception");
		} catch (Exception e) {
			assertEquals("no function name", e.getMessage());
		}
		assertTrue(db.gatewayConnector.closed);
	}
}
