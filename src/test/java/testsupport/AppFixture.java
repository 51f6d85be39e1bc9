package testsupport;

import static org.junit.Assert.assertTrue;

import app.ui.handlers.LocalDatabase;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.LevActivity_Start;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import standin.gateway.GatewayStandIn;
import standin.gateway.GatewayStore;

/** The set-up steps the app's tests share: the gateway stand-in, the app, a group and its members, the main screen. */
public final class AppFixture {

	public static final long DAY_MS = 86400000L;

	private AppFixture() {
	}

	/** Starts the gateway stand-in on a free port and points the app at it. */
	public static GatewayStandIn startGateway() throws Exception {
		GatewayStandIn gateway = new GatewayStandIn();
		int port = gateway.start(0);
		System.setProperty("lev.gateway.hosts", "127.0.0.1");
		System.setProperty("lev.gateway.ports", String.valueOf(port));
		return gateway;
	}

	/** The app Robolectric created, with tips off. */
	public static Lev_ThisApplication app() {
		Lev_ThisApplication app = (Lev_ThisApplication) RuntimeEnvironment.getApplication();
		app.eventQueue.setShowTips(false);
		return app;
	}

	public static void asDevice(Lev_ThisApplication app, long id) {
		app.myDevice.deviceId = app.myDevice.memberId = app.myDevice.tmmId = id;
	}

	/**
	 * Registers this device as tmmId with a licence that runs 30 more days, in the preferences the app loads its
	 * state from and in the loaded state: the licence state a try sets in test code to get behind the licence check.
	 */
	public static void licensed(Lev_ThisApplication app, int tmmId) {
		app.prefs.edit().putBoolean("IsRegistered", true).putInt("TMM_ID", tmmId)
			.putLong("LicenseExpires_ms", System.currentTimeMillis() + 30L * DAY_MS).commit();
		app.eventQueue.loadState();
		app.eventQueue.licenseExpired = false;
		asDevice(app, tmmId);
	}

	/** Opens the start screen's registration, edits it and registers; returns the server's record of this device. */
	public static GatewayStore.Device register(LevActivity_Start start) {
		start.findViewById(R.id.txtRegistrationHeader).performClick();
		start.findViewById(R.id.btnRegistrationEdit).performClick();
		start.registration.deviceNameEdit.setText("Field phone");
		start.registration.deviceLabelEdit.setText("Anna");
		start.registration.registerToggle.performClick();
		waitFor(() -> start.registration.registerToggle.isEnabled());
		return GatewayTests.gateway.store.devices.get(start.app.eventQueue.tmmId);
	}

	/** Registers this device from the start screen with the gateway stand-in and licenses it (test code); the server's record of it. */
	public static GatewayStore.Device registered(Lev_ThisApplication app) {
		GatewayStore.Device device = register(Robolectric.buildActivity(LevActivity_Start.class).setup().get());
		licensed(app, device.tmmId);
		return device;
	}

	/**
	 * Registers and licenses this device as registered() does; the group the server made for it, "Anna"
	 * like the device, is stored here with me as its owner. Returns the group's id.
	 */
	public static long registeredGroup(GatewayStandIn gateway, Lev_ThisApplication app) throws Exception {
		GatewayStore.Device device = registered(app);
		long id = gateway.store.groupsOf(device).get(0).groupId;
		LocalDatabase db = app.localDatabase;
		insertLocal(db, group(db, id, "Anna"));
		LocalDatabase.MemberTable.MemberRow me = member(db, id, gateway.store.memberOf(id, device.tmmId).memberId, "Me", (long) device.tmmId);
		me.adminFlag = 1L;
		me.deviceConfirmed = "1";
		db.memberTable.insert(me);
		return id;
	}

	/** A group I administer, running for 30 more days; not stored yet. */
	public static LocalDatabase.GroupRegisterTable.GroupRow group(LocalDatabase db, long id, String name) {
		LocalDatabase.GroupRegisterTable.GroupRow g = db.groupRegister.new GroupRow();
		g.groupId = id;
		g.groupName = name;
		g.adminFlag = 1L;
		g.endTimeMs = System.currentTimeMillis() + 30L * DAY_MS;
		return g;
	}

	/** Stores the group with its local row, as a group on this device. */
	public static LocalDatabase.GroupRegisterTable.GroupRow insertLocal(LocalDatabase db, LocalDatabase.GroupRegisterTable.GroupRow g) {
		db.groupRegister.insert(g);
		db.groupRegisterLocal.insertLocalRow(g.groupId, g.rowId);
		return g;
	}

	/** A member of the group; not stored yet. */
	public static LocalDatabase.MemberTable.MemberRow member(LocalDatabase db, long groupId, long id, String name, Long tmmId) {
		LocalDatabase.MemberTable.MemberRow m = db.memberTable.newMemberRow(groupId);
		m.regGroupMemberId = id;
		m.label = name;
		m.name = name;
		m.tmmId = tmmId;
		return m;
	}

	public static LevActivity_Main launchMain() {
		return Robolectric.buildActivity(LevActivity_Main.class).setup().get();
	}

	/** The text of the view viewId in each row of the list, each followed by ';'. */
	public static String texts(android.view.ViewGroup list, int viewId) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			out.append(((android.widget.TextView) list.getChildAt(i).findViewById(viewId)).getText()).append(';');
		return out.toString();
	}

	/** Lets background threads run and the main looper catch up, rounds times. */
	public static void idle(int rounds, long sleepMs) {
		for (int i = 0; i < rounds; i++) {
			try {
				Thread.sleep(sleepMs);
			} catch (InterruptedException e) {
				return;
			}
			ShadowLooper.idleMainLooper();
		}
	}

	/** Idles the main looper until done holds, for at most ten seconds. */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000L;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			idle(1, 20);
		assertTrue(done.getAsBoolean());
	}
}
