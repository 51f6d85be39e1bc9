/*
 * Exercises the app's Application subclass under Robolectric, where each test gets a fresh
 * application whose onCreate has already run. setUp pins this device's member id, and the group,
 * event and place helpers write rows straight into the local database so the code under test sees
 * registered groups containing this device. Each test then drives one area and reads the outcome
 * back through the notification, alarm and SMS shadows, preferences, or row counts. Notification
 * and SMS checks poll because that work may finish off the calling thread.
 */
package com.torrenia.mobility.levmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.SmsManager;

import com.torrenia.mobility.trustedlocationaid.R;

import java.net.ServerSocket;
import java.net.Socket;
import java.security.Provider;
import java.security.Security;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import app.log.LogDatabase;
import app.ui.handlers.LocalDatabase;
import app.ui.handlers.LocalDatabase.GroupRegisterTable.GroupRow;
import app.ui.handlers.LocalDatabase.StoryEventTable.StoryEventRow;

/** The application core from the app's start: start-up, notifications, story events, places, consent, SMS, alarm, root check, sockets, formatting. */
@RunWith(RobolectricTestRunner.class)
public class AppCoreTest {

	static final long DEVICE = 7L;
	static final long DAY = 86400000L;

	static {
		// The static initializer sets the gateway keystore property before the runner creates the
		// application, so the property is present in every test.
		System.setProperty("lev.gateway.storePass", "levgateway");
	}

	Lev_ThisApplication app;
	LocalDatabase db;
	NotificationManager nm;

	@Before
	public void setUp() {
		app = (Lev_ThisApplication) RuntimeEnvironment.getApplication();
		db = app.localDatabase;
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// group() gives its member row this same id, which makes that row this device in every
		// group the tests create.
		app.myDevice.memberId = DEVICE;
	}

	long now() {
		return app.dateTimeHelper.nowUtcMillis();
	}

	/**
	 * Inserts a group ending a day from now and a member row for this device with member id 100
	 * plus the group id; the privacy flags also fill the device's own privacy consent. Clearing
	 * activeGroupsPopulated makes the app reload its active group list, so a group added after an
	 * earlier load is still seen.
	 */
	GroupRow group(long id, String name, long consentFlags, long privacyFlags) {
		GroupRow g = db.groupRegister.new GroupRow();
		g.groupId = id;
		g.groupName = name;
		g.consentFlags = consentFlags;
		g.privacyFlags = privacyFlags;
		g.myPrivacyConsentFlags = privacyFlags;
		g.membersOnlyRestrictionFlag = 0L;
		g.amIPending = 0L;
		g.syncFlag = 0L;
		g.adminFlag = 0L;
		g.endTimeMs = now() + DAY;
		g.colourKey = "caramel";
		db.groupRegister.insert(g);
		LocalDatabase.MemberTable.MemberRow me = db.memberTable.newMemberRow(id);
		me.tmmId = DEVICE;
		me.label = "Me";
		me.regGroupMemberId = 100 + id;
		db.memberTable.insert(me);
		app.activeGroupsPopulated = false;
		return g;
	}

	/**
	 * Inserts a story event stamped now, with alert setting pushed. Actor and text are fixed, so
	 * callers vary only the group and the type.
	 */
	StoryEventRow event(long groupId, long type, boolean alert) {
		StoryEventRow e = db.storyEvents.new StoryEventRow();
		e.regGroupId = groupId;
		e.eventType = type;
		e.actorName = "Ann";
		e.text = " Low Battery 40%";
		e.pushed = alert;
		e.durationMins = 40L;
		e.createTimestampMs = now();
		e.eventTimeMs = now();
		db.storyEvents.insert(e, true);
		return e;
	}

	/**
	 * Reads the row back by its row id, so callers see the row as stored rather than as built. The
	 * result of moveToFirst is not checked, so the id must exist.
	 */
	StoryEventRow stored(long rowId) {
		Cursor c = db.storyEvents.query("_id=" + rowId, null, null);
		c.moveToFirst();
		StoryEventRow r = db.storyEvents.rowFromCursor(c);
		c.close();
		return r;
	}

	long count(String where) {
		return db.storyEvents.count(where);
	}

	LogDatabase.LocationLogTable.LocationLogRow fix(double lat, double lon, double accuracy) {
		LogDatabase.LocationLogTable.LocationLogRow f = app.logDatabase.locationTable.new LocationLogRow();
		f.latitude = lat;
		f.longitude = lon;
		f.accuracy = accuracy;
		f.locTimeMs = now();
		return f;
	}

	LocalDatabase.GroupPlacesTable.PlaceRow place(long groupId, long placeId, long radius) {
		LocalDatabase.GroupPlacesTable.PlaceRow p = db.groupPlaces.new PlaceRow();
		p.regGroupId = groupId;
		p.placeId = placeId;
		p.placeName = "Home";
		p.placeLabel = "Home";
		p.latitude = 51.5;
		p.longitude = -0.1;
		p.midRadius = (double) radius;
		p.placeDisabled = 0L;
		p.inOutStatus = 0L;
		db.groupPlaces.insertPlace_FromDb(p);
		return p;
	}

	/**
	 * Looks only in group 9, the group both geofence tests use.
	 */
	Long inStatus(long placeId) {
		return db.groupPlaces.findPlace(9L, placeId).inOutStatus;
	}

	/**
	 * Polls up to 100 times at 50 ms, about 5 seconds, then returns whatever is posted, possibly
	 * null, so the caller's assertNotNull reports a timeout.
	 */
	Notification waitForNotification(int id) throws InterruptedException {
		for (int i = 0; i < 100 && shadowOf(nm).getNotification(id) == null; i++)
			Thread.sleep(50);
		return shadowOf(nm).getNotification(id);
	}

	@Test
	public void startUp() {
		// onCreate has already run, so the two channels, both databases, the icon set and a first
		// alarm aimed at Lev_AlarmReceiver must exist before the test touches anything.
		assertNotNull(nm.getNotificationChannel("service"));
		assertNotNull(nm.getNotificationChannel("normal"));
		assertNotNull(db);
		assertNotNull(app.logDatabase);
		assertNotNull(app.iconSet);
		assertTrue(app.isLoading);
		assertFalse(app.isLevMobility);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(Lev_AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		app.prefs.edit().putString("pref_language", "fr").putString("pref_country", "FR")
				.putLong("LastLocationConsent_ms", 1234L).putBoolean("isUnitsMilesFeet", true)
				.putString("RegDeviceID", "42").putString("DeviceLabel", "Phone").commit();
		// Calling onCreate again after writing prefs shows they are read at creation: the "42"
		// string becomes both the registered id and the device's member id.
		app.onCreate();
		assertEquals("fr", app.prefLanguage);
		assertEquals(1234L, app.lastLocationConsentMs);
		assertTrue(app.feetUnits);
		assertEquals(42, app.registeredDeviceId);
		assertEquals(Long.valueOf(42L), app.myDevice.memberId);
		assertEquals("Phone", app.myDevice.deviceLabel);
	}

	@Test
	public void statusNotification() {
		group(1, "Team", 0, 0);
		event(1, 118, true);
		app.getMyActiveGroupRegisterPrivacyGroups("test", false);
		app.eventQueue.loadState();
		// The queue fields are set after loadState, so the values checked below are the ones the
		// notification is built from.
		app.eventQueue.registered = true;
		app.eventQueue.refreshSeconds = 120;
		app.eventQueue.locked = true;
		app.eventQueue.unlockStartMs = System.currentTimeMillis();
		app.postSyncNotification("test", false);

		Notification n = shadowOf(nm).getNotification(app.notificationId);
		assertNotNull(n);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("service", n.getChannelId());
		// One pushed event gives "1 " plus the alert string. A refreshSeconds of 120 shows as 2
		// minutes on the first big-text line, followed by the group count, the version and the
		// unlocked-until line.
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("1 " + app.getString(R.string.notification_alert)));
		String big = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
		String[] lines = big.split("\n");
		assertEquals(4, lines.length);
		assertTrue(lines[0].contains(": 2 " + app.getString(R.string.notification_minutes)));
		assertTrue(lines[1].startsWith("1 " + app.getString(R.string.notification_group) + ": Team"));
		assertTrue(lines[2].startsWith("Version 1."));
		assertTrue(lines[3].startsWith(app.getString(R.string.notification_unlocked_until)));
	}

	@Test
	public void groupAlertNotifications() throws Exception {
		group(5, "Team", 0, 0);
		event(5, 116, true);
		group(6, "Plain", 0, 0);
		// Clearing group 6's colour checks that its notification falls back to the icon set's
		// default hue.
		db.groupRegister.setGroupColour(6L, null);
		event(6, 116, true);
		app.refreshNotifications("test");
		// Group notifications are posted under the group id, 5 and 6 here.
		Notification n = waitForNotification(5);
		assertNotNull(n);
		assertEquals("Team", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Notification plain = waitForNotification(6);
		assertNotNull(plain);
		assertEquals(app.iconSet.defaultHue, plain.color);

		// Group 6's tap intent opens the start activity, which forwards to the main activity with
		// group 6 selected and its story section expanded.
		LevActivity_Start start = Robolectric.buildActivity(LevActivity_Start.class, shadowOf(plain.contentIntent).getSavedIntent()).setup().get();
		LevActivity_Main main = Robolectric.buildActivity(LevActivity_Main.class, shadowOf(start).getNextStartedActivity()).setup().get();
		assertEquals(Long.valueOf(6L), main.currentGroup.groupId);
		assertTrue(main.currentGroup.settings.groupController.storySection.expanded);

		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(LevActivity_Start.class.getName(), tap.getComponent().getClassName());
		assertEquals(5L, tap.getLongExtra("RegGroupID", 0));

		assertEquals(1, db.storyEvents.countUnacked(5L));
		// Sending the delete intent, as a dismissal would, acks the group's unacked event. The
		// main looper must be idled before the broadcast is delivered and the count drops.
		n.deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, db.storyEvents.countUnacked(5L));
	}

	@Test
	public void storyEventWriters() {
		// Group 1 gets non-zero consent and privacy flags and group 2 gets none. The total of six
		// rows at the end shows that the six types all went to group 1 and nothing went to group
		// 2.
		group(1, "Allowed", 256 | 64, 128 | 1024);
		group(2, "Refused", 0, 0);

		// Screen off 30 minutes ago and back on 20 minutes ago is enough for checkScreenOnWarning
		// to write an event; storyEventRules shows that 10 minutes is not.
		app.eventQueue.screenOffMs = now() - 30 * 60000L;
		app.eventQueue.screenOnMs = now() - 20 * 60000L;
		app.checkScreenOnWarning();
		new Lev_ActionReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));

		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, 40);
		battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
		battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
		// batteryMonitor.refresh reads this sticky broadcast, and level 40 out of scale 100 gives
		// 40 percent.
		app.sendStickyBroadcast(battery);
		app.batteryMonitor.refresh();
		assertEquals(40, app.myDevice.batteryInfo.percent);
		app.insertBatteryStoryEvents(now(), 118, " Low Battery 40%", app.myDevice.batteryInfo.percent);
		app.insertBatteryStoryEvents(now(), 119, " Charging 40%", app.myDevice.batteryInfo.percent);

		app.insertFirstMotionTodayStoryEvents(now());
		app.setSosEnabled(true);

		for (long type : new long[] { 152, 153, 118, 119, 151, 116 })
			assertEquals("type " + type, 1L, count("EventType=" + type + " AND RegGroupID=1"));
		assertEquals(6L, count(null));
	}

	@Test
	public void geofenceInOut() {
		group(9, "Places", 12, 0);
		// Place 900 is centred on 51.5, -0.1 with a 100 m radius.
		place(9, 900, 100);

		// A 10 m fix on the centre turns the place in and writes a type 114 event. Moving 0.01
		// degrees north, about 1.1 km, turns it out and writes a type 115 event.
		app.primaryCache = fix(51.5, -0.1, 10);
		assertTrue(app.updateMyPlacesInOutStatus("test"));
		assertEquals(Long.valueOf(1), inStatus(900));
		assertEquals(1L, count("EventType=114 AND PlaceID=900 AND RegGroupID=9"));

		app.primaryCache = fix(51.51, -0.1, 10);
		assertTrue(app.updateMyPlacesInOutStatus("test"));
		assertEquals(Long.valueOf(0), inStatus(900));
		assertEquals(1L, count("EventType=115 AND PlaceID=900"));
	}

	@Test
	public void consentRecords() {
		// Each setter stores its timestamp under its own key; the check allows a minute between
		// the write and now().
		app.setLastLocationConsent("test", true);
		app.setLastPrivacyPolicy("test", true);
		app.setLastTermsOfService("test", true);
		app.setLastNetworkProblem("test");
		for (String key : new String[] { "LastLocationConsent_ms", "LastPrivacyPolicyConsent_ms", "LastTermsOfServiceConsent_ms", "LastNetworkProblem_ms" })
			assertTrue(key, Math.abs(app.prefs.getLong(key, 0L) - now()) < 60000L);
	}

	@Test
	public void sendSms() throws Exception {
		// The runnable runs in the background, so the loop waits up to about 5 seconds for the
		// shadow SmsManager to record this text.
		app.runInBackground(app.new SendSmsRunnable("+441234567890", "On my way"));
		for (int i = 0; i < 100 && (shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() == null
				|| !"On my way".equals(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText())); i++)
			Thread.sleep(50);
		assertEquals("+441234567890", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("On my way", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void wakeUpAlarm() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// With a 120 s interval, the trigger must fall 120 s after some moment between before and
		// the return of scheduleAlarm.
		app.eventQueue.intervalMs = 120000L;
		long before = System.currentTimeMillis();
		app.scheduleAlarm();
		assertEquals(1, alarms.getScheduledAlarms().size());
		long at = alarms.peekNextScheduledAlarm().triggerAtTime;
		assertTrue(at >= before + 120000L && at <= System.currentTimeMillis() + 120000L);
		app.killAlarm();
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void rootCheck() {
		ShadowLog.clear();
		// autoStart must equal the root check's result, and the matching ROOTED or NOT ROOTED line
		// must have been logged.
		boolean rooted = app.checkRooted("test");
		assertEquals(rooted, app.autoStart);
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			logged |= item.msg.contains(rooted ? "Device is ROOTED" : "Device is NOT ROOTED");
		assertTrue(logged);
	}

	@Test
	public void socketFactories() throws Exception {
		// The platform "BC" provider is swapped for the full Bouncy Castle provider only around
		// createSslSocketFactory. The finally block removes it and restores the platform one at
		// its old 1-based position, indexOf plus one; when no "BC" provider exists, platform is
		// null and nothing is restored.
		Provider platform = Security.getProvider("BC");
		int at = java.util.Arrays.asList(Security.getProviders()).indexOf(platform) + 1;
		Security.removeProvider("BC");
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
		SSLSocketFactory tls;
		try {
			tls = app.createSslSocketFactory();
		} finally {
			Security.removeProvider("BC");
			if (platform != null)
				Security.insertProviderAt(platform, at);
		}
		assertNotNull(tls);
		assertTrue(tls.getSupportedCipherSuites().length > 0);

		SocketFactory plain = app.newSocketFactory();
		// Port 0 binds a free port, so a successful loopback connection shows the plain factory
		// makes ordinary TCP sockets.
		try (ServerSocket server = new ServerSocket(0); Socket s = plain.createSocket("127.0.0.1", server.getLocalPort())) {
			assertTrue(s.isConnected());
		}
	}

	@Test
	public void formattingHelpers() {
		// formatDistance takes kilometres. With isCollapsed set, 0.5 gives 500 m; with feet units,
		// 0.5 km at about 3280.84 ft per km is about 1640.4 ft, shown as 1640.
		app.isCollapsed = true;
		assertEquals("500 " + app.getString(R.string.units_dist_m), app.formatDistance(app.getResources(), 0.5));
		app.isCollapsed = false;
		app.feetUnits = true;
		assertEquals("1640 " + app.getString(R.string.units_dist_ft), app.formatDistance(app.getResources(), 0.5));

		// A time one minute old gets the blue age colour, and one two hours old gets the red.
		assertEquals(app.ageBlueColor, app.getProximityCode(now() - 60000L));
		assertEquals(app.ageRedColor, app.getProximityCode(now() - 2 * 3600000L));

		group(1, "Team", 0, 0);
		// Type 118 with " Low Battery 40%" is rebuilt from the stored row as the actor name, a
		// newline, the localised low-battery string and the percentage.
		StoryEventRow battery = stored(event(1, 118, true).rowId);
		assertEquals("Ann\n" + app.getString(R.string.story_event_lowbattery) + " 40%", app.getReformedStoryEventText(battery));
		StoryEventRow sos = stored(event(1, 116, true).rowId);
		assertEquals(R.drawable.event_sos_on_24, app.getEventDrawableId(sos));
	}

	@Test
	public void geofenceRules() {
		group(9, "Places", 12, 0);
		group(10, "NoPlaceEvents", 4, 0);
		LocalDatabase.GroupPlacesTable.PlaceRow inside = place(9, 900, 100);
		inside.inOutStatus = 1L;
		db.groupPlaces.updatePlace(inside);
		place(10, 1000, 100);

		// 0.0011 degrees of latitude is about 122 m, past the 100 m radius but within it plus the
		// 30 m accuracy. Place 900, already in, stays in; place 1000, already out, stays out; and
		// the call reports no change.
		app.primaryCache = fix(51.5011, -0.1, 30);
		assertFalse(app.updateMyPlacesInOutStatus("edge"));
		assertEquals(Long.valueOf(1), inStatus(900));
		assertEquals(Long.valueOf(0), db.groupPlaces.findPlace(10L, 1000L).inOutStatus);

		// An accuracy of 150 m, wider than the 100 m radius, leaves place 1000 out even though the
		// fix sits on its centre.
		app.primaryCache = fix(51.5, -0.1, 150);
		assertFalse(app.updateMyPlacesInOutStatus("inaccurate"));
		assertEquals(Long.valueOf(0), db.groupPlaces.findPlace(10L, 1000L).inOutStatus);

		// At the centre with 10 m accuracy, place 1000 turns in, yet the call returns false and
		// writes no story event. Its group 10 was made with consent flags 4 rather than group 9's
		// 12.
		app.primaryCache = fix(51.5, -0.1, 10);
		assertFalse(app.updateMyPlacesInOutStatus("no consent"));
		assertEquals(Long.valueOf(1), db.groupPlaces.findPlace(10L, 1000L).inOutStatus);
		assertEquals(0L, count(null));
	}

	@Test
	public void consentRules() {
		// A second grant keeps the first timestamp, while a denial is stored under its own deny
		// key.
		app.setLastLocationConsent("first", true);
		long first = app.lastLocationConsentMs;
		app.dateTimeHelper.sleep(5);
		app.setLastLocationConsent("again", true);
		assertEquals(first, app.prefs.getLong("LastLocationConsent_ms", 0L));
		app.setLastLocationConsent("deny", false);
		assertTrue(app.prefs.getLong("LastLocationDeny_ms", 0L) >= first);

		// A granted privacy policy records the current distanceUnit, 3 here. A denied terms of
		// service stores 0 and a deny time.
		app.distanceUnit = 3;
		app.setLastPrivacyPolicy("grant", true);
		assertEquals(3, app.prefs.getInt("tbLastPrivacyPolicy", 0));
		app.setLastTermsOfService("deny", false);
		assertEquals(0, app.prefs.getInt("tbLastTermsOfService", -1));
		assertTrue(app.prefs.getLong("LastTermsOfServiceDeny_ms", 0L) > 0L);
	}

	@Test
	public void groupNotificationRules() {
		group(5, "Team", 0, 0);
		StoryEventRow acked = event(5, 116, true);
		// With its only event acked, group 5 gets no notification.
		db.storyEvents.updateAck(acked.rowId, null, now(), null);
		GroupRow team = app.getMyActiveGroupRegisterPrivacyGroups("test", true).get(0);
		app.updateGroupNotification(team);
		assertNull(shadowOf(nm).getNotification(5));

		StoryEventRow sos = event(5, 117, true);
		// An unacked event with the queue muted posts a notification without a delete intent, so
		// dismissing it cannot ack events.
		app.eventQueue.mute = true;
		app.updateGroupNotification(team);
		Notification n = shadowOf(nm).getNotification(5);
		assertNotNull(n);
		assertNull(n.deleteIntent);

		// Backdating both rows by 13 hours and locking the queue leaves no notification for group
		// 5.
		ContentValues older = new ContentValues();
		older.put("CreateTimestamp_ms", now() - 13 * 3600000L);
		db.storyEvents.updateValues(older, acked.rowId);
		db.storyEvents.updateValues(older, sos.rowId);
		app.eventQueue.locked = true;
		app.updateGroupNotification(team);
		assertNull(shadowOf(nm).getNotification(5));

		// An ack broadcast carrying only the group id leaves the one unacked event unacked.
		Intent noMax = new Intent(app.ackGroupAction).putExtra("RegGroupID", 5L);
		new Lev_ActionReceiver().onReceive(app, noMax);
		assertEquals(1, db.storyEvents.countUnacked(5L));
	}

	@Test
	public void storyEventRules() {
		group(1, "Allowed", 256, 1024);
		// Enabling SOS twice and then disabling it gives one 116 row and one 117 row, so repeating
		// the same state writes nothing.
		app.setSosEnabled(true);
		app.setSosEnabled(true);
		app.setSosEnabled(false);
		assertEquals(1L, count("EventType=116"));
		assertEquals(1L, count("EventType=117"));

		app.eventQueue.screenOffMs = now() - 30 * 60000L;
		app.eventQueue.screenOnMs = now() - 10 * 60000L;
		// Coming back on only 10 minutes after 30 off writes no 152 event. At 20 minutes the first
		// check writes one and the second adds none.
		app.checkScreenOnWarning();
		assertEquals(0L, count("EventType=152"));
		app.eventQueue.screenOnMs = now() - 20 * 60000L;
		app.checkScreenOnWarning();
		app.checkScreenOnWarning();
		assertEquals(1L, count("EventType=152"));
	}

	@Test
	public void alarmRules() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		app.eventQueue.intervalMs = 60000L;
		app.eventQueue.applyBatteryOptimisation = true;
		long before = System.currentTimeMillis();
		// Two calls still leave a single alarm, and with battery optimisation on, the trigger is
		// at least batteryIntervalMs away.
		app.scheduleAlarm();
		app.scheduleAlarm();
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime >= before + app.eventQueue.batteryIntervalMs);
	}
}
