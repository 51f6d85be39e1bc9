/*
 * Robolectric tests that drive the monitor service through its start, the heartbeat alarm, system
 * broadcasts, boot, GPS tracking, BLE scan results and accelerometer motion, then check what lands
 * in the local and log databases, preferences, the status notification and the group page. setUp
 * grants the location and Bluetooth permissions, marks the install registered with a licence that
 * expired a second ago, adds an accelerometer and posts a 60% discharging battery broadcast, so
 * every test starts from that state. The helpers insert group, member and place rows directly,
 * fire the alarm receiver and hand back the beat's thread, and feed accelerometer samples or a GPS
 * fix while that beat runs. Tests that go through the server use AppFixture to register and
 * license the install and read the records kept in the inherited gateway store.
 */
package com.torrenia.mobility.levmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import app.log.LogDatabase;
import app.ui.handlers.GroupLayoutController;
import app.ui.handlers.LocalDatabase;

import com.torrenia.mobility.trustedlocationaid.R;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

import standin.gateway.GatewayStore;
import testsupport.AppFixture;
import testsupport.GatewayTests;

/** The monitor service from its start: heartbeat, receivers, boot, tracking, BLE sensors, motion. */
@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest extends GatewayTests {

	/**
	 * Group id of every row the helpers insert; receiverIgnoresIncompleteGroupActions uses GROUP +
	 * 1 as a group that has no rows.
	 */
	static final long GROUP = 501L;
	/**
	 * Written to prefs in setUp and made my device's member id by myGroup(), so the member row and
	 * the device agree.
	 */
	static final int TMM_ID = 1001;

	Lev_ThisApplication app;
	Sensor accelerometer;

	@Before
	public void setUp() {
		// Cleared per test so that logged() only matches lines written during this test.
		ShadowLog.clear();
		app = (Lev_ThisApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADMIN);
		// The expiry one second in the past is what makes a heartbeat log "License Expired".
		app.prefs.edit().putBoolean("IsRegistered", true).putInt("TMM_ID", TMM_ID)
				.putLong("LicenseExpires_ms", System.currentTimeMillis() - 1000L).commit();
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		// The 60% starting level is the baseline: heartbeat expects 60 back, and
		// batteryStoryEventsOnDropAndCharging then drops it to 49.
		battery(60, BatteryManager.BATTERY_STATUS_DISCHARGING);
	}

	// ---------------------------------------------------------------------------- helpers

	LevService_Monitor startService() {
		// Runs onCreate and then onStartCommand with flags 0 and start id 1, returning the live
		// service so tests can read its fields.
		return Robolectric.buildService(LevService_Monitor.class).create().startCommand(0, 1).get();
	}

	void battery(int percent, int status) {
		// Sticky, so a receiver registered later still gets the last level; a scale of 100 makes
		// EXTRA_LEVEL read directly as a percent.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, percent)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
	}

	void myGroup() {
		myGroup(TMM_ID);
		// Set after the rows exist, so my device's member id matches the member row's tmmId.
		app.myDevice.memberId = (long) TMM_ID;
	}

	/** My group (battery and location shared) with me, the device of tmmId, as its member. */
	void myGroup(int tmmId) {
		LocalDatabase.GroupRegisterTable groups = app.localDatabase.groupRegister;
		LocalDatabase.GroupRegisterTable.GroupRow group = groups.new GroupRow();
		group.groupId = GROUP;
		group.groupName = "Family";
		group.consentFlags = 64L | 12L;
		group.myPrivacyConsentFlags = 4L;
		group.membersOnlyRestrictionFlag = 0L;
		group.amIPending = 0L;
		group.syncFlag = 0L;
		// Ends a day from now, so the group is still running while the test runs.
		group.endTimeMs = System.currentTimeMillis() + 86400000L;
		groups.insert(group);
		LocalDatabase.MemberTable.MemberRow me = app.localDatabase.memberTable.new MemberRow();
		me.groupId = GROUP;
		me.tmmId = (long) tmmId;
		me.label = "Me";
		me.regGroupMemberId = 7L;
		app.localDatabase.memberTable.insert(me);
		// Location consent is turned on here; tests that must not track turn it off again straight
		// after myGroup().
		app.setLastLocationConsent("MonitorServiceTest", true);
	}

	/** A place of my group, 200 m round, with me in it (1) or out of it (0). */
	void home(long inOut) {
		LocalDatabase.GroupPlacesTable places = app.localDatabase.groupPlaces;
		LocalDatabase.GroupPlacesTable.PlaceRow home = places.new PlaceRow();
		home.placeId = 3L;
		home.regGroupId = GROUP;
		home.placeLabel = "Home";
		home.latitude = 52.0;
		home.longitude = -0.75;
		// A 200 m radius: a fix at 52.0001 lies about 11 m from the centre (inside), one at 52.05
		// about 5.6 km away (outside).
		home.midRadius = 200.0;
		home.inOutStatus = inOut;
		home.placeDisabled = 0L;
		// The fixed place id 3 is what home() queries to read the row back.
		places.insertPlace_FromDb(home);
	}

	LocalDatabase.GroupPlacesTable.PlaceRow home() {
		// Re-reads the row from the table, because the service updates the stored row and not the
		// object inserted.
		Cursor c = app.localDatabase.groupPlaces.query("PlaceID=3", null, null);
		assertTrue(c.moveToFirst());
		return app.localDatabase.groupPlaces.rowFromCursor(c);
	}

	/** A beat whose tracking gets one GPS fix (the beat listens for motion when its heartbeat is due). */
	void beatWithGpsFix(double latitude, double longitude) throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Only GPS is enabled, so the single simulated GPS fix is the only position the tracker
		// can get.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		LevService_Monitor service = startService();
		// Read before the alarm fires; samples are fed only when it is true, because only then
		// does the beat listen for motion, and samples() fails after 3 s with no listener.
		boolean heartbeat = app.eventQueue.heartbeatDue();
		Thread beat = alarm();
		if (heartbeat)
			samples(service, 0f, 0f, 9.8f);
		// The fix is simulated only once GPS tracking is active and the service's sync is done; a
		// location sent before the tracker listens would reach no one.
		waitFor(() -> app.locationTracker.gpsActive && service.syncDone, 5000);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(10f);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		// The beat must finish within 15 s of receiving the fix; the assertion below fails the
		// test if it is still running.
		beat.join(15000);
		assertFalse(beat.isAlive());
	}

	/**
	 * Polls every 20 ms until the condition holds or ms pass, then asserts once more so that a
	 * timeout fails the test instead of returning quietly.
	 */
	static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(condition.getAsBoolean());
	}

	/** Fires the heartbeat alarm and returns the beat's thread. */
	Thread alarm() {
		// Calls the receiver directly rather than through AlarmManager; the beat's thread is read
		// straight afterwards, and heartbeat() asserts it is already set.
		new Lev_AlarmReceiver().onReceive(app, new Intent(app, Lev_AlarmReceiver.class));
		return app.monitorService.heartbeatThread;
	}

	/** Ten accelerometer samples once the beat listens. */
	void samples(LevService_Monitor service, float x, float y, float z) throws InterruptedException {
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		// Waits until the service has registered its accelerometer listener, since events sent
		// earlier reach no listener; the ten events carry timestamps 0 to 9.
		waitFor(() -> sensors.hasListener(service.accelerometerListener), 3000);
		for (int i = 0; i < 10; i++)
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { x, y, z }).setTimestamp(i).build());
	}

	/** One AD structure: length, type, payload. */
	static byte[] ad(int type, int... payload) {
		// The length byte counts the type byte plus the payload, so ad(0x01, 0x06) gives {2, 1,
		// 6}.
		byte[] b = new byte[payload.length + 2];
		b[0] = (byte) (payload.length + 1);
		b[1] = (byte) type;
		for (int i = 0; i < payload.length; i++)
			b[i + 2] = (byte) payload[i];
		return b;
	}

	/**
	 * Each char becomes one byte, so only characters below 256 come through unchanged.
	 */
	static byte[] name(int type, String name) {
		int[] payload = new int[name.length()];
		for (int i = 0; i < payload.length; i++)
			payload[i] = name.charAt(i);
		return ad(type, payload);
	}

	/** Structures in order, zero-padded to 62 bytes as a scan record arrives. */
	static byte[] record(byte[]... structures) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] s : structures)
			out.write(s, 0, s.length);
		while (out.size() < 62)
			out.write(0);
		return out.toByteArray();
	}

	static boolean logged(String text) {
		// Matches a substring of any message logged since setUp cleared the log; entries with a
		// null message are skipped.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.msg != null && item.msg.contains(text))
				return true;
		return false;
	}

	/** This install registered from the launcher, behind the licence check; the server's record of it. */
	GatewayStore.Device registered() throws Exception {
		GatewayStore.Device device = AppFixture.registered(app);
		// Consent is switched off after registering; the consent test calls AppFixture.registered
		// itself so that it can leave consent on.
		app.setLastLocationConsent("MonitorServiceTest", false);
		return device;
	}

	/** A story event of another member in my group, kept by the gateway stand-in a minute ago. */
	GatewayStore.StoryEvent serverEvent(GatewayStore.Device me, long type, String text, boolean alert) {
		GatewayStore.StoryEvent e = new GatewayStore.StoryEvent();
		// Ids differ by event type: type 116 gives 206, 231 gives 321 and 237 gives 327.
		e.eventId = 90L + type;
		// The event goes to the first group the store lists for my device.
		e.groupId = gateway.store.groupsOf(me).get(0).groupId;
		e.tmmId = 2002;
		e.eventType = type;
		e.text = text;
		// A minute before now; otherMembersTaskEventsShowTheirTextAndStep pushes one event a
		// further minute back so the two times differ.
		e.timeMs = System.currentTimeMillis() - 60000L;
		e.alert = alert;
		gateway.store.storyEvents.add(e);
		return e;
	}

	Notification statusNotification() {
		// The notification posted under the app's notification id, which the tests read as the
		// service's status notification.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(app.notificationId);
	}

	int storyEvents(int type) {
		// Counts the stored story events of one type and closes the cursor before returning.
		Cursor c = app.localDatabase.storyEvents.query("EventType=" + type, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	// ---------------------------------------------------------------------------- jobs

	@Test
	public void bootStartsTheService() {
		// Delivers BOOT_COMPLETED directly; the check is that the next started service is the
		// monitor service.
		new Lev_BootStartUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(LevService_Monitor.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void broadcastsAreStoredAndLogged() {
		myGroup();
		startService();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		// The state extra true must log TRUE(ON); receiverIgnoresIncompleteGroupActions sends no
		// extra and expects FALSE(OFF).
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		// Runs the main looper so the receivers the service registered handle the four broadcasts
		// before the asserts.
		ShadowLooper.idleMainLooper();
		assertFalse(app.eventQueue.screenOn);
		// The screen-off time held in memory must also be saved in prefs.
		assertEquals(app.eventQueue.screenOffMs, app.prefs.getLong("ScreenOff_ms", 0));
		assertTrue(app.eventQueue.onBattery);
		assertTrue(logged("ACTION_AIRPLANE_MODE_CHANGED: state = TRUE(ON)"));
		assertTrue(logged("ACTION_SHUTDOWN:"));

		LocalDatabase.StoryEventTable.StoryEventRow event = app.localDatabase.storyEvents.new StoryEventRow();
		event.regGroupId = GROUP;
		event.text = "arrived";
		// Stored as not yet acknowledged, so the group's unacked count is 1 before the
		// acknowledgement broadcast.
		app.localDatabase.storyEvents.insert(event, true);
		assertEquals(1, app.localDatabase.storyEvents.countUnacked(GROUP));
		// Acknowledges the group's events up to and including this row;
		// receiverIgnoresIncompleteGroupActions shows that both extras and a known group are
		// needed.
		app.sendBroadcast(new Intent(app, Lev_ActionReceiver.class).setAction(app.ackGroupAction)
				.putExtra("RegGroupID", GROUP).putExtra("MaxEventLogID", event.rowId));
		ShadowLooper.idleMainLooper();
		assertEquals(0, app.localDatabase.storyEvents.countUnacked(GROUP));
	}

	@Test
	public void heartbeat() throws Exception {
		myGroup();
		// With both BlueMaestro flags on, the beat also starts a Bluetooth scan, whose scanTimeout
		// is waited for below.
		app.eventQueue.blueMaestroScanning = true;
		app.blueMaestroEnabled = true;
		LevService_Monitor service = startService();
		Thread beat = alarm();
		assertNotNull(beat);
		// Gravity on the y axis must yield motion state 4; motionGivesPositionAndText uses -9.8 on
		// z and expects state 9.
		samples(service, 0f, 9.8f, 0f);
		// The clock is advanced only once both the location and the scan timeouts exist, so both
		// expire and the beat ends with neither a fix nor a scan result.
		waitFor(() -> app.locationTracker.timeoutTimer != null && app.bluetoothScanner.scanTimeout != null, 3000);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(50));
		beat.join(15000);
		assertFalse(beat.isAlive());
		assertEquals(4, app.myDevice.motionInfo.motionState);
		assertEquals(60, app.myDevice.batteryInfo.percent);
		// The beat saves the level it read, 60, as the previous percent for the next beat.
		assertEquals(60, app.prefs.getInt("prev_bat_percent", 0));
		assertTrue(logged("License Expired"));
		// The beat arms the next heartbeat alarm before it finishes.
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	@Test
	public void newDeviceGetsTheGroupTheServerMadeAndTheNotificationNamesIt() throws Exception {
		GatewayStore.Device me = registered();
		startService();
		// the heartbeat reports the group; its licence answer refuses the rest of this beat
		alarm().join(15000);
		AppFixture.licensed(app, me.tmmId);
		alarm().join(15000);
		// The group row the second beat stored must carry the name the server holds, "Anna".
		Cursor c = app.localDatabase.groupRegister.query(null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Anna", app.localDatabase.groupRegister.rowFromCursor(c).groupName);
		Notification n = statusNotification();
		// The newlines on each side make the check match a whole line of the big text, e.g. "1
		// <group label>: Anna".
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("\n1 " + app.getString(R.string.notification_group) + ": Anna\n"));
	}

	@Test
	public void syncedStoryAndTasksShowOnTheGroupPage() throws Exception {
		registered();
		// an enabled task that started a minute ago, saved to the server as the task editor saves it
		LocalDatabase.TaskTemplateTable.TaskRecord walk = app.localDatabase.taskTemplates.new TaskRecord();
		walk.flags = 2L;
		walk.startMillis = System.currentTimeMillis() - 60000L;
		// Saved with a null first argument; the returned new id finds the template again in the
		// final assert.
		long walkId = new app.ui.handlers.DbOperations(app.config, app).insertOrUpdateOrDeleteTaskTemplate(null, "Walk dog", walk).newId;
		// Runs the story sync synchronously on the started service rather than waiting for a
		// heartbeat to do it.
		startService().syncStoryThreadRun();

		LevActivity_Main main = AppFixture.launchMain();
		AppFixture.idle(20, 50);
		GroupLayoutController grid = main.currentGroup.settings.groupController;
		assertEquals("Anna", ((TextView) grid.allMembersSection.membersGrid.getChildAt(0).findViewById(R.id.txtDeviceLabel)).getText().toString());
		// Cleared before the story section is clicked; the test relies on that click listing the
		// events straight away.
		app.firstClickStory = false;
		grid.storySection.sectionLayout.performClick();
		AppFixture.idle(10, 40);
		StringBuilder story = new StringBuilder();
		for (int i = 0; i < grid.storySection.eventsLayout.getChildCount(); i++) {
			TextView event = grid.storySection.eventsLayout.getChildAt(i).findViewById(R.id.txtEventText);
			// Rows with no event text still add "|", so every row is delimited and the check below
			// only matches a whole row reading "Anna", the created-group text, then "Anna".
			story.append(event == null ? "" : event.getText()).append('|');
		}
		assertTrue(story.toString(), story.toString().contains("|Anna\n" + app.getString(R.string.story_event_creatednewgroup) + "\nAnna|"));
		grid.tasksSection.sectionHeaderLayout.performClick();
		AppFixture.idle(10, 40);
		assertEquals("Walk dog", ((TextView) grid.tasksSection.myTasksDueLayout.getChildAt(0).findViewById(R.id.txtTaskTextTopLeft)).getText().toString());
		// Syncing must also have created a task action for the saved template.
		assertNotNull(app.localDatabase.taskTable.findAction(app.localDatabase.taskTemplates.findById((int) walkId)));
	}

	@Test
	public void anotherMembersAlertIsNewThenListedWithItsTime() throws Exception {
		GatewayStore.Device me = registered();
		// Formatted as HH:mm in the default time zone, the form the notification is expected to
		// show.
		String at = new java.text.SimpleDateFormat("HH:mm").format(serverEvent(me, 116L, "SOS", true).timeMs);
		startService();
		// the heartbeat brings the alert's time; its licence answer refuses the rest of this beat
		alarm().join(15000);
		// After the first beat the ticker announces the new alert with its time; after the
		// licensed beat the ticker is cleared and the text reads "1 alert, Latest HH:mm ".
		assertEquals(app.getString(R.string.notification_new_alert) + " " + at, statusNotification().tickerText.toString());
		AppFixture.licensed(app, me.tmmId);
		alarm().join(15000);
		Notification n = statusNotification();
		assertEquals(null, n.tickerText);
		assertEquals("1 alert, Latest " + at + " ", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void otherMembersTaskEventsShowTheirTextAndStep() throws Exception {
		GatewayStore.Device me = registered();
		// Moving the type 231 event a further minute back gives the two "Walk dog" events distinct
		// times, which fixes the order of the two icons checked below.
		serverEvent(me, 231L, "Walk dog", false).timeMs -= 60000L;
		serverEvent(me, 237L, "Walk dog", false);
		startService().syncStoryThreadRun();
		LevActivity_Main main = AppFixture.launchMain();
		AppFixture.idle(20, 50);
		GroupLayoutController.DetailSection story = main.currentGroup.settings.groupController.storySection;
		app.firstClickStory = false;
		story.sectionLayout.performClick();
		AppFixture.idle(10, 40);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < story.eventsLayout.getChildCount(); i++) {
			View row = story.eventsLayout.getChildAt(i);
			TextView text = row.findViewById(R.id.txtEventText);
			if (text != null && text.getText().toString().equals("Walk dog"))
				rows.append(shadowOf(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) row.findViewById(R.id.imgEventTextR))
						.getDrawable()).getBitmap()).getCreatedFromResId()).append(';');
		}
		assertEquals(R.drawable.task_action_complete_tile_24 + ";" + R.drawable.task_action_start_tile_24 + ";", rows.toString());
	}

	/**
	 * Order matters: on() writes one digit per id in this order, then one for the place toggle.
	 */
	static final int[] SHARED = { R.id.tbPrivacyLocation, R.id.tbPrivacyWifi, R.id.tbPrivacyApp, R.id.tbPrivacyBattery,
			R.id.tbPrivacyMotion, R.id.tbPrivacyDisplay, R.id.tbPrivacySOS };

	/** Opens my device's privacy settings on the group page shown. */
	Dialog privacy(LevActivity_Main main) {
		// Clicking the sharing toggle opens the privacy dialog, which is then taken as the latest
		// dialog shown.
		main.currentGroup.settings.groupController.myDeviceSection.sharingToggle2.performClick();
		return ShadowDialog.getLatestDialog();
	}

	/** Clicks the toggles ids in the privacy settings, saves and opens them again. */
	Dialog savePrivacy(LevActivity_Main main, int... ids) {
		Dialog privacy = privacy(main);
		for (int id : ids)
			privacy.findViewById(id).performClick();
		((androidx.appcompat.app.AlertDialog) privacy).getButton(Dialog.BUTTON_POSITIVE).performClick();
		AppFixture.waitFor(() -> ((TextView) privacy.findViewById(R.id.txtError)).getText().toString().endsWith(app.getString(R.string.btn_ok)));
		privacy.dismiss();
		return privacy(main);
	}

	/** 1 for each toggle on, 0 for each off: SHARED's, then place. */
	static String on(Dialog privacy) {
		// With every toggle on this gives "11111111"; turning off battery (fourth in SHARED) and
		// place (last) gives "11101110".
		String on = "";
		for (int id : SHARED)
			on += ((android.widget.ToggleButton) privacy.findViewById(id)).isChecked() ? 1 : 0;
		return on + (((android.widget.ToggleButton) privacy.findViewById(R.id.tbPrivacyPlace)).isChecked() ? 1 : 0);
	}

	/** One beat (urgent: its heartbeat is sent though not due); the stand-in's answer expires the licence, so test code licenses again. */
	void beat(GatewayStore.Device me, boolean urgent) throws InterruptedException {
		// Starts a beat directly, as the alarm would, and waits up to 15 s for its thread to end.
		app.monitorService.heartbeatStart(urgent);
		app.monitorService.heartbeatThread.join(15000);
		AppFixture.licensed(app, me.tmmId);
	}

	@Test
	public void aSavedConsentComesWithTheNextHeartbeatSoMyPositionsAreSentAndTheSettingsShowIt() throws Exception {
		GatewayStore.Device me = AppFixture.registered(app);
		// Consent stays on here, unlike registered(), so the final GPS beat may send positions.
		app.setLastLocationConsent("MonitorServiceTest", true);
		startService();
		// a heartbeat brings the group, the beat after stores it
		beat(me, false);
		beat(me, false);
		LevActivity_Main main = AppFixture.launchMain();
		AppFixture.idle(20, 50);
		savePrivacy(main, SHARED).dismiss();
		// An urgent beat right after the save sends the consent without waiting for the heartbeat
		// to fall due.
		beat(me, true);
		beat(me, false);
		beatWithGpsFix(52.0, -0.75);
		// A non-empty track log on the server shows that the fix from the last beat was sent.
		assertFalse(me.trackLog.isEmpty());
		main = AppFixture.launchMain();
		AppFixture.idle(20, 50);
		Dialog privacy = privacy(main);
		assertEquals("11111111", on(privacy));
		privacy.dismiss();
		assertEquals("11101110", on(savePrivacy(main, R.id.tbPrivacyPlace, R.id.tbPrivacyBattery)));
		// The server must hold 1535 with bits 8 and 64 cleared, that is 1463, for this group.
		assertEquals(1535 & ~8 & ~64, (int) me.consentFlags.get(main.currentGroup.groupId));
	}

	@Test
	public void locationFixIsLoggedAndArrivesAtPlace() throws Exception {
		myGroup();
		home(0L);
		beatWithGpsFix(52.0001, -0.7501);

		// The newest location row, by RowID descending with a limit of 1.
		Cursor c = app.logDatabase.locationTable.query(null, "RowID DESC", "1");
		assertTrue(c.moveToFirst());
		LogDatabase.LocationLogTable.LocationLogRow row = app.logDatabase.locationTable.rowFromCursor(c);
		assertEquals(52.0001, row.latitude, 1e-6);
		// The place status goes from out (0) to in (1) because the fix lies about 11 m from the
		// centre, well inside 200 m.
		assertEquals(Long.valueOf(1L), home().inOutStatus);
	}

	@Test
	public void sensorScanResultIsListedWithReadings() throws Exception {
		myGroup();
		BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
		// Bluetooth enabled and the LE feature present, so the scan toggle below can start a scan.
		shadowOf(adapter).setEnabled(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		app.eventQueue.blueMaestroScanning = true;
		app.blueMaestroEnabled = true;
		startService();
		LevActivity_Main main = AppFixture.launchMain();
		GroupLayoutController.BleScanSection sensors = main.currentGroup.settings.groupController.sensorsSection;
		sensors.bleToggle.performClick();
		assertTrue(sensors.isScanning);
		// The callback the app handed the LE scanner; results are pushed into it by hand below.
		ScanCallback callback = shadowOf(app.bluetoothLeScanner).getScanCallbacks().iterator().next();

		// The first record carries a name and a manufacturer payload and must be listed; the
		// second has only a different manufacturer payload and must be left out, so the list holds
		// one device.
		callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("AA:BB:CC:00:01:27"),
				ScanRecord.parseFromBytes(record(ad(0x01, 0x06),
						ad(0xFF, 0x33, 0x01, 0x1B, 87, 0x02, 0x58, 0x04, 0xD2, 0x00, 0xEB, 0x01, 0xC8, 0x27, 0x94, 0x00, 0x03),
						name(0x09, "T27"))), -60, 0L));
		callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("AA:BB:CC:00:01:4C"),
				ScanRecord.parseFromBytes(record(ad(0xFF, 0x4C, 0x00, 0x02, 0x15))), -60, 0L));
		// Runs the main looper so the scan results reach the device list before it is checked.
		ShadowLooper.idleMainLooper();

		assertEquals(1, sensors.deviceListLayout.getChildCount());
		View item = sensors.deviceListLayout.getChildAt(0);
		assertEquals("87%", ((TextView) item.findViewById(R.id.tvBatt)).getText().toString());
		assertTrue(((TextView) item.findViewById(R.id.tvJSON)).getText().toString().contains("\"curT\":23.5"));
		assertTrue(((TextView) item.findViewById(R.id.tvAddr)).getText().toString().contains("AA:BB:CC:00:01:27"));
		assertTrue(sensors.scanListInfoView.getText().toString().startsWith("Found 1 device"));
	}

	@Test
	public void motionGivesPositionAndText() throws Exception {
		myGroup();
		app.setLastLocationConsent("MonitorServiceTest", false);
		LevService_Monitor service = startService();
		Thread beat = alarm();
		samples(service, 0f, 0f, -9.8f);
		beat.join(15000);
		assertEquals(9, app.myDevice.motionInfo.motionState);
		String[] lines = app.myDevice.motionInfo.motionText.split("\n");
		assertEquals("& Moved", lines[0]);
		assertTrue(lines[1].startsWith("&"));
		assertEquals("9", lines[8]);
		assertEquals(app.myDevice.motionIntervals.labels[9], lines[9]);
	}

	// ---------------------------------------------------------------------------- rules

	@Test
	public void serviceRunsOnlyWhenActiveRegisteredAndEnabled() {
		// Not registered: the service stops itself at once and logs that the heartbeat alarm is
		// killed.
		app.prefs.edit().putBoolean("IsRegistered", false).commit();
		LevService_Monitor service = startService();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(logged("Not registered, killing heartbeat alarm clock."));

		// Registered but inactive, both in memory and in prefs: the service still stops itself.
		app.eventQueue.applicationActive = false;
		app.prefs.edit().putBoolean("IsRegistered", true).putBoolean("newAppActive", false).commit();
		service = startService();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(logged("Application Not Active, killing heartbeat alarm clock."));

		app.eventQueue.applicationActive = true;
		app.prefs.edit().putBoolean("newAppActive", true).commit();
		// Active and registered: the service keeps running and has created the location tracker.
		service = startService();
		assertFalse(shadowOf(service).isStoppedBySelf());
		assertNotNull(app.locationTracker);
	}

	@Test
	public void batteryStoryEventsOnDropAndCharging() throws Exception {
		myGroup();
		app.setLastLocationConsent("MonitorServiceTest", false);
		startService();
		// The first beat at 60% adds no type 118 event, adds one type 137 event and sets the
		// battery optimisation prompt flag.
		alarm().join(15000);
		assertEquals(0, storyEvents(118));
		assertEquals(1, storyEvents(137));
		assertTrue(app.prefs.getBoolean("ask_ignore_battery_optimisation", false));

		// Dropping to 49% adds exactly one type 118 event with the text " Low Battery 49%",
		// leading space included.
		battery(49, BatteryManager.BATTERY_STATUS_DISCHARGING);
		alarm().join(15000);
		assertEquals(1, storyEvents(118));
		Cursor c = app.localDatabase.storyEvents.query("EventType=118", null, null);
		c.moveToFirst();
		assertEquals(" Low Battery 49%", c.getString(c.getColumnIndex("EventText")));
		c.close();

		// A further drop to 48% adds no second type 118 event.
		battery(48, BatteryManager.BATTERY_STATUS_DISCHARGING);
		alarm().join(15000);
		assertEquals(1, storyEvents(118));

		// Charging at 48% adds one type 119 event and no second type 137 event.
		battery(48, BatteryManager.BATTERY_STATUS_CHARGING);
		alarm().join(15000);
		assertEquals(1, storyEvents(119));
		assertEquals(1, storyEvents(137));
	}

	@Test
	public void fixFarFromThePlaceDeparts() throws Exception {
		myGroup();
		home(1L);
		// 0.05 degrees of latitude is about 5.6 km, far outside the 200 m radius, so the place
		// flips to out and gets an out time.
		beatWithGpsFix(52.05, -0.75);
		LocalDatabase.GroupPlacesTable.PlaceRow home = home();
		assertEquals(Long.valueOf(0L), home.inOutStatus);
		assertNotNull(home.outTime);
	}

	@Test
	public void receiverIgnoresIncompleteGroupActions() {
		myGroup();
		startService();
		LocalDatabase.StoryEventTable.StoryEventRow event = app.localDatabase.storyEvents.new StoryEventRow();
		event.regGroupId = GROUP;
		event.text = "left";
		app.localDatabase.storyEvents.insert(event, true);
		long before = app.lastEventTime;
		// No MaxEventLogID in the first broadcast and a group with no rows in the second, so
		// neither acknowledges the stored event.
		app.sendBroadcast(new Intent(app, Lev_ActionReceiver.class).setAction(app.ackGroupAction).putExtra("RegGroupID", GROUP));
		app.sendBroadcast(new Intent(app, Lev_ActionReceiver.class).setAction(app.ackGroupAction)
				.putExtra("RegGroupID", GROUP + 1).putExtra("MaxEventLogID", event.rowId));
		// An activity broadcast without RegGroupID leaves lastEventTime unchanged.
		app.sendBroadcast(new Intent(app.activityAction));
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		// With no state extra the airplane broadcast logs FALSE(OFF).
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		ShadowLooper.idleMainLooper();
		assertEquals(1, app.localDatabase.storyEvents.countUnacked(GROUP));
		assertEquals(before, app.lastEventTime);
		assertFalse(app.eventQueue.onBattery);
		assertTrue(logged("ACTION_AIRPLANE_MODE_CHANGED: state = FALSE(OFF)"));

		// With RegGroupID present, lastEventTime takes the group id passed, 501, as the assertion
		// checks.
		app.sendBroadcast(new Intent(app.activityAction).putExtra("RegGroupID", GROUP));
		ShadowLooper.idleMainLooper();
		assertEquals(GROUP, app.lastEventTime);
	}
}
