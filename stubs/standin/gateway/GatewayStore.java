/*
 * Stand-in for the app's server gateway (not part of the app): the small in-memory store behind
 * GatewayStandIn and the functions the app's server client (app.ui.handlers.DbOperations) calls.
 * Each function works on what it is sent: registrations, groups, members, places, task templates,
 * story events and logs are kept here; ids and keys are handed out here.
 *
 * Keys travel masked with the call's time t: key ^ (t >> 1) ^ (t << 16). Calls from a registered
 * device start with five masked keys (registration key, TMM_ID, user field, last sync, parameter
 * key) and t itself; the device is found by its TMM_ID and must send the key it was given.
 *
 * It issues no licence: every licence answer (LicenseExpires = a fixed time in the past,
 * LicenseType NONE, AppMode 0) leaves the app's own licence check refusing.
 */
package standin.gateway;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.casper.data.model.CDataRow;
import net.casper.data.model.CDataRowSet;
import net.casper.data.model.CRowMetaData;

/**
 * Dispatches each call by function name inside one synchronized method, so each function sees the
 * store's maps and id counters without another call running between its steps. Only the two
 * registration functions run without a known device; every other call unmasks the TMM_ID and key
 * from its first parameters and is refused with -2 or -3 before its function runs, so a device
 * must register first. Access to a group is decided by the group's list of device ids, while
 * member rows are kept apart and answered with their device's heartbeat, track-log and place
 * state. Each function answers a Table with ReturnCode and ResultText, sometimes with a new id or
 * LastUpdate_ms, plus optional data rows. The places, templates, tasks and story events selects
 * send only rows changed after the time they are sent.
 */
public class GatewayStore {

	public static final int HEARTBEAT_REFRESH_SECONDS = 300;
	// the licence every answer gives: expired, so the app keeps refusing further server talk
	static final String LICENCE_EXPIRED = "2000-01-01 00:00:00";
	public static final int CLIENT_TIMEOUT_MS = 16000;
	public static final int TERMS_OF_SERVICE_VERSION = 1;
	public static final int PRIVACY_POLICY_VERSION = 1;
	public static final long INVITE_VALID_MS = 7L * 24L * 60L * 60L * 1000L;
	public static final long GROUP_VALID_MS = 30L * 24L * 60L * 60L * 1000L;

	/**
	 * The app's story event codes for the events kept here.
	 */
	public static final Map<String, Long> EVENT_CODES = Map.of("DeviceUnregistered", 134L, "MemberJoined", 135L,
			"GroupCreated", 136L);

	/**
	 * The member details the app sends, in its order, under the app's column names.
	 */
	public static final String[] MEMBER_COLUMNS = { "MemberLabel", "MemberName", "Phone", "Email", "Web", "Info1",
			"Info2", "Info3", "Info4", "ExtraID", "AdminFlag", "SmsFlags", "AndroidFlags", "IconTag" };

	/**
	 * What a member row answers of its device (see deviceStatus), under the app's column names.
	 */
	public static final String[] DEVICE_STATUS_COLUMNS = { "Flags", "LastSeen_ms", "MainLogData", "HomeLogData",
			"LocInfoData", "LastPlaceEntryData", "SosState", "PlaceState", "DeviceName" };

	/**
	 * What the app's template save sends after the template's times (its actor and object, info image, preset,
	 * icon, description, places, steps' prompts and SMS formats ...), in its order, under the app's column names.
	 */
	public static final String[] TEMPLATE_DETAIL_COLUMNS = { "ActorRegGroupMemberID", "ActorMemberLabel",
			"ObjectRegGroupMemberID", "ObjectMemberLabel", "Photo", "ActorTMM_ID", "ActorMemberName", "ActorPhoto",
			"ActorIcon", "ObjectMemberName", "ObjectPhoto", "ObjectIcon", "TaskPreset", "IconName", "Description",
			"AltPhoto", "ImageCaptureFileName", "AutoNotifyMode", "HasRestrictions", "FromPlaceID", "FromPlaceName",
			"FromPlaceDetail", "FromLatitude", "FromLongitude", "PlaceID", "ToPlaceName", "ToPlaceDetail",
			"ToLatitude", "ToLongitude", "StartPrompt", "StartSmsFormat", "Progress1Prompt", "Progress1SmsFormat",
			"Progress2Prompt", "Progress2SmsFormat", "Progress3Prompt", "Progress3SmsFormat", "PhotoPrompt",
			"StringPrompt", "LongPrompt", "DoublePrompt", "EstCompletePrompt", "EstCompleteSmsFormat",
			"CompletePrompt", "CompleteSmsFormat", "CancelPrompt", "CancelSmsFormat" };

	/**
	 * What a new member row of the app holds in each of MEMBER_COLUMNS: answered where nothing was sent.
	 */
	static final Object[] NEW_MEMBER_DETAILS = { "", "", "", "", "", "", "", "", "", 0L, 0L, 0L, 0L, null };

	/**
	 * Rows under column names: one answer's rs_data or rs_out.
	 */
	public static final class Table {
		public final String[] columns;
		public final List<Object[]> rows = new ArrayList<>();

		public Table(String... columns) {
			this.columns = columns;
		}

		public Table add(Object... values) {
			rows.add(values);
			return this;
		}

		public Object[] get(int index) {
			return rows.get(index);
		}

		public Object value(int row, String column) {
			for (int i = 0; i < columns.length; i++) {
				if (columns[i].equalsIgnoreCase(column))
					return rows.get(row)[i];
			}
			return null;
		}

		public CRowMetaData metaData() {
			return new CRowMetaData(columns);
		}

		public CDataRowSet rowSet() {
			CDataRow[] data = new CDataRow[rows.size()];
			for (int i = 0; i < data.length; i++)
				data[i] = new CDataRow(rows.get(i));
			return new CDataRowSet(data);
		}
	}

	public static final class Answer {
		public final Table out;
		public final Table data;

		Answer(Table out, Table data) {
			this.out = out;
			this.data = data;
		}
	}

	public static final class Device {
		public int tmmId;
		public long regKey;
		public long regKey2;
		public long userKey1;
		public long userKey2;
		public boolean registered;
		public boolean activated;
		public long registeredMs;
		public String uniqueId;
		public String serial;
		public String deviceName;
		public String label;
		public String levDeviceId;
		public String manufacturer;
		public String brand;
		public String model;
		public String platform;
		public String country;
		public String language;
		public int acceptedTerms;
		public int acceptedPrivacy;
		public long lastHeartbeatMs;
		public String networkState;
		public Object batteryLevel;
		public String wifiSsid;
		public String appInfo;
		public String langTimeZone;
		public String sosFlag;
		public final Map<Long, Integer> consentFlags = new LinkedHashMap<>();
		public final List<String> systemLog = new ArrayList<>();
		public final List<String> trackLog = new ArrayList<>();
	}

	public static final class Group {
		public long groupId;
		public String name;
		public int ownerTmmId;
		public String colourTag;
		public String gotoText;
		public int subscriptionKey;
		public long endTimeMs;
		public long lastUpdateMs;
		public final List<Integer> deviceTmmIds = new ArrayList<>();
		public final List<Long> linkedGroupIds = new ArrayList<>();
	}

	public static final class Member {
		public long memberId;
		public long groupId;
		public Integer tmmId;
		public Object[] details;
		public int inviteKey;
		public long inviteExpiresMs;
		public boolean deleted;
		public long lastUpdateMs;
	}

	public static final class Place {
		public long placeId;
		public long groupId;
		public String label;
		public String name;
		public Object latitude;
		public Object longitude;
		public String iconName;
		public String contactName;
		public String contactPhone;
		public Object midRadius;
		public Object colourIndex;
		public boolean deleted;
		public long lastUpdateMs;
	}

	public static final class Template {
		public long templateId;
		public int ownerTmmId;
		// the group it was made in; with none sent, its owner's first group, 0 when the owner had none
		public long groupId;
		public String name;
		public Object flags;
		public Object startMs;
		public Object durationMs;
		public Object endMs;
		// under TEMPLATE_DETAIL_COLUMNS
		public Object[] details = new Object[TEMPLATE_DETAIL_COLUMNS.length];
		public boolean deleted;
		public long createdMs;
		public long lastUpdateMs;
	}

	public static final class StoryEvent {
		public long eventId;
		public long groupId;
		public int tmmId;
		public long eventType;
		public String text;
		public long timeMs;
		public boolean alert;
	}

	public final Map<Integer, Device> devices = new LinkedHashMap<>();
	public final Map<Integer, List<Object>> unregisteredDevices = new LinkedHashMap<>();
	public final Map<Long, Group> groups = new LinkedHashMap<>();
	public final Map<Long, Member> members = new LinkedHashMap<>();
	public final Map<Long, Place> places = new LinkedHashMap<>();
	public final Map<Long, Template> templates = new LinkedHashMap<>();
	public final List<StoryEvent> storyEvents = new ArrayList<>();
	public final List<List<Object>> purchases = new ArrayList<>();

	private final SecureRandom random = new SecureRandom();
	private int nextTmmId = 1001;
	private int nextUnregisteredId = 1;
	private long nextGroupId = 501;
	// in a range of their own, as tmm and group ids are: apart from the small ids a test files its own members under
	private long nextMemberId = 201;
	// the app takes place ids 0 and 1 for no place
	private long nextPlaceId = 2;
	private long nextTemplateId = 1;
	private long nextEventId = 1;
	private long nextLinkId = 1;
	private long lastTemplateDeleteMs = 0;

	public static long mask(long value, long t) {
		return value ^ (t >> 1) ^ (t << 16);
	}

	/**
	 * Runs one function on the values of its parameter string.
	 */
	public synchronized Answer call(String function, List<Object> p, Integer clientId) {
		if (function == null)
			throw new IllegalArgumentException("no function name");
		long now = System.currentTimeMillis();
		switch (function) {
		case "tmm_saveregisterdeviceapp_build130":
			return saveRegisterDeviceApp(p, now);
		case "tmm_saveunregistereddeviceapp_net":
			return saveUnregisteredDeviceApp(p, now);
		default:
			break;
		}
		Device device = devices.get((int) mask(num(p, 1), num(p, 5)));
		if (device == null || !device.registered)
			return new Answer(result(-2, "Device not registered"), null);
		if (mask(num(p, 0), num(p, 5)) != device.regKey2)
			return new Answer(result(-3, "Invalid registration key"), null);
		switch (function) {
		case "tmm_activatedeviceapp_build112":
			return activateDeviceApp(device, p);
		case "tmm_unregisterdeviceapp":
			return unregisterDevice(device, now);
		case "tmm_heartbeat_build117":
			return heartbeat(device, p, now);
		case "tmm_select_l2_groupregister":
			return selectGroupRegister(device);
		case "tmm_select_l2_groupdevices":
			return selectGroupDevices(device, num(p, 6));
		case "tmm_select_l2_groupplaces":
			return selectGroupPlaces(device, (Long) p.get(6), num(p, 7));
		case "tmm_select_tasktemplates":
			return selectTaskTemplates(device, num(p, 6));
		case "tmm_select_tasks":
			return selectTasks(device, num(p, 6), now);
		case "tmm_select_storyevents":
			return selectStoryEvents(device, num(p, 6));
		case "tmm_insert_systemlog":
			return insertLog(device.systemLog, p);
		case "tmm_insert_tracklog":
			return insertLog(device.trackLog, p);
		case "tmm_insertorupdate_memberdetails":
			return insertOrUpdateMember(device, p, now);
		case "tmm_insertorupdateordelete_groupplace":
			return insertOrUpdateOrDeletePlace(device, p, now);
		case "tmm_insertorupdateordelete_tasktemplate":
			return insertOrUpdateOrDeleteTemplate(device, p, now);
		case "tmm_update_gotoplace":
			return updateGroup(device, num(p, 6), "GotoPlace", str(p, 7), now);
		case "tmm_update_groupcolour":
			return updateGroup(device, num(p, 6), "GroupColour", str(p, 7), now);
		case "tmm_setprivacyconsentflags":
			return setPrivacyConsentFlags(device, (Long) p.get(6), (int) num(p, 7), now);
		case "tmm_grouplinksubscribe":
			return groupLinkSubscribe(device, num(p, 6), (int) num(p, 7), now);
		case "tmm_groupinvitejoin":
			return groupInviteJoin(device, (int) num(p, 6), now);
		case "tmm_insertordelete_group":
			return insertOrDeleteGroup(device, (Long) p.get(6), str(p, 7), now);
		case "tmm_grouplinkinvite":
			return groupLinkInvite(device, num(p, 6), now);
		case "tmm_delete_groupmember":
			return deleteGroupMember(device, (Long) p.get(6), (int) num(p, 7), now);
		case "tmm_insertorupdate_tmm_purchase":
			return insertPurchase(device, p);
		default:
			throw new IllegalArgumentException("function " + function + " does not exist");
		}
	}

	//---------------------------------------------------------------------------------
	// Registration
	//---------------------------------------------------------------------------------

	private Answer saveRegisterDeviceApp(List<Object> p, long now) {
		long t = num(p, p.size() - 1);
		String[] settings = str(p, 13).split("\n", -1);
		String uniqueId = settings[settings.length - 1];
		Device device = null;
		for (Device d : devices.values()) {
			if (uniqueId.equals(d.uniqueId))
				device = d;
		}
		boolean isNew = (device == null);
		if (isNew) {
			device = new Device();
			device.tmmId = nextTmmId++;
			device.uniqueId = uniqueId;
			devices.put(device.tmmId, device);
		}
		device.regKey = random.nextLong();
		device.regKey2 = random.nextLong();
		device.userKey1 = mask(num(p, 8), t);
		device.userKey2 = mask(num(p, 9), t);
		device.deviceName = str(p, 12);
		device.label = settings[0];
		device.country = settings.length > 8 ? settings[8] : null;
		device.language = settings.length > 9 ? settings[9] : null;
		device.serial = settings.length > 10 ? settings[10] : null;
		device.levDeviceId = str(p, 14);
		device.manufacturer = str(p, 15);
		device.brand = str(p, 17);
		device.model = str(p, 18);
		device.platform = str(p, 22);
		device.registered = true;
		device.activated = false;
		device.registeredMs = now;
		if (groupsOf(device).isEmpty())
			newGroup(device, device.label, now);
		Table out = licence(result(1, isNew ? "Registered" : "Registration updated"),
				"GroupCount", "eRegKey", "eRegKey2", "eTMM_ID");
		Object[] row = out.get(0);
		int n = row.length;
		row[n - 4] = (long) groupsOf(device).size();
		row[n - 3] = mask(device.regKey, t);
		row[n - 2] = mask(device.regKey2, t);
		row[n - 1] = mask(device.tmmId, t);
		return new Answer(out, null);
	}

	private Answer activateDeviceApp(Device device, List<Object> p) {
		device.activated = true;
		device.acceptedTerms = (int) num(p, 10);
		device.acceptedPrivacy = (int) num(p, 11);
		device.sosFlag = str(p, 7);
		Table out = new Table("ReturnCode", "ResultText", "LastTermsOfService", "LastPrivacyPolicy",
				"IAB_Products", "GroupCount");
		// no products are sold here
		out.add(1L, "Activated", (long) TERMS_OF_SERVICE_VERSION, (long) PRIVACY_POLICY_VERSION, "",
				(long) groupsOf(device).size());
		return new Answer(out, null);
	}

	private Answer unregisterDevice(Device device, long now) {
		device.registered = false;
		device.activated = false;
		for (Group group : groupsOf(device))
			addEvent(group.groupId, device.tmmId, "DeviceUnregistered", device.label, now);
		return new Answer(result(1, "Unregistered"), null);
	}

	private Answer saveUnregisteredDeviceApp(List<Object> p, long now) {
		Long unRegId = (Long) p.get(0);
		int id = (unRegId == null || !unregisteredDevices.containsKey(unRegId.intValue()))
				? nextUnregisteredId++ : unRegId.intValue();
		unregisteredDevices.put(id, new ArrayList<>(p));
		Long tmmId = (Long) p.get(p.size() - 1);
		if (tmmId != null) {
			Device device = devices.get(tmmId.intValue());
			if (device != null && device.registered)
				unregisterDevice(device, now);
		}
		Table out = new Table("ReturnCode", "ResultText", "UnReg_ID");
		out.add(1L, "Saved", (long) id);
		return new Answer(out, null);
	}

	private Answer heartbeat(Device device, List<Object> p, long now) {
		device.lastHeartbeatMs = now;
		device.networkState = str(p, 6);
		device.batteryLevel = p.get(7);
		device.wifiSsid = str(p, 8);
		if (str(p, 10) != null && !str(p, 10).isEmpty())
			device.appInfo = str(p, 10);
		device.langTimeZone = str(p, 12);
		device.sosFlag = str(p, 14);
		Table out = licence(result(1, "OK"), "LastUpdates", "MinAppBuild", "LatestAppBuild",
				"ClientTimeout_ms", "DefaultStartURL");
		Object[] row = out.get(0);
		int n = row.length;
		row[n - 5] = lastUpdates(device);
		row[n - 4] = 0L;
		row[n - 3] = 0L;
		row[n - 2] = (long) CLIENT_TIMEOUT_MS;
		row[n - 1] = "";
		return new Answer(out, null);
	}

	/**
	 * Newline separated: the newest alert's time; places, alert definitions, groups and story
	 * events (last update ms); group count and checksum (sum of group ids); place count and
	 * checksum (sum of place ids); task templates, tasks and template deletes (last update ms).
	 */
	private String lastUpdates(Device device) {
		long alertMs = 0, groupMs = 0, placeMs = 0, eventMs = 0, templateMs = 0, groupSum = 0, placeSum = 0;
		int placeCount = 0;
		List<Group> mine = groupsOf(device);
		for (Group g : mine) {
			groupMs = Math.max(groupMs, g.lastUpdateMs);
			groupSum += g.groupId;
		}
		for (Place pl : places.values()) {
			if (memberOf(device, pl.groupId)) {
				placeMs = Math.max(placeMs, pl.lastUpdateMs);
				if (!pl.deleted) {
					placeCount++;
					placeSum += pl.placeId;
				}
			}
		}
		for (StoryEvent e : storyEvents) {
			if (memberOf(device, e.groupId)) {
				eventMs = Math.max(eventMs, e.timeMs);
				if (e.alert)
					alertMs = Math.max(alertMs, e.timeMs);
			}
		}
		for (Template tt : templates.values()) {
			if (tt.ownerTmmId == device.tmmId)
				templateMs = Math.max(templateMs, tt.lastUpdateMs);
		}
		return String.format("%d\n%d\n%d\n%d\n%d\n%d\n%d\n%d\n%d\n%d\n%d\n%d", alertMs, placeMs, 0L, groupMs, eventMs,
				(long) mine.size(), groupSum, (long) placeCount, placeSum, templateMs, 0L, lastTemplateDeleteMs);
	}

	//---------------------------------------------------------------------------------
	// Groups, places, members
	//---------------------------------------------------------------------------------

	private Answer selectGroupRegister(Device device) {
		Table data = new Table("RegGroupID", "GroupName", "ConsentFlags", "MyPrivacyConsentFlags", "AdminFlag",
				"ColourKey", "AmIPending", "OwnerTMM_ID", "GotoPlace", "SubscriptionKey", "MemberCount",
				"LastUpdate_ms", "EndTime_ms", "MembersOnlyRestrictionFlag", "PrivacyFlags", "SyncFlag", "RepoID");
		for (Group g : groupsOf(device)) {
			Integer consent = device.consentFlags.get(g.groupId);
			long flags = (consent == null) ? 0L : (long) consent;
			Member me = memberOf(g.groupId, device.tmmId);
			// no group here restricts its members, and every group is kept in step with the app
			data.add(g.groupId, g.name, flags, flags, (g.ownerTmmId == device.tmmId) ? 1L : 0L, g.colourTag, 0L,
					(long) g.ownerTmmId, g.gotoText, (long) g.subscriptionKey, (long) g.deviceTmmIds.size(),
					g.lastUpdateMs, g.endTimeMs, 0L, flags, 0L, (me == null) ? null : me.memberId);
		}
		return new Answer(result(data.rows.size(), String.format("%d groups", data.rows.size())), data);
	}

	private Answer selectGroupPlaces(Device device, Long groupId, long sinceMs) {
		if (groupId != null && !memberOf(device, groupId))
			return new Answer(result(-4, "Not a member of this group"), null);
		Table data = new Table("PlaceID", "RegGroupID", "PlaceLabel", "PlaceName", "Latitude", "Longitude",
				"IconName", "ContactName", "ContactPhone", "PlaceDisabled", "LastUpdate_ms", "MidRadius", "ColourIndex");
		long lastMs = sinceMs;
		for (Place pl : places.values()) {
			if (pl.lastUpdateMs <= sinceMs || !memberOf(device, pl.groupId))
				continue;
			if (groupId != null && pl.groupId != groupId)
				continue;
			data.add(pl.placeId, pl.groupId, pl.label, pl.name, pl.latitude, pl.longitude, pl.iconName,
					pl.contactName, pl.contactPhone, pl.deleted ? 1L : 0L, pl.lastUpdateMs, pl.midRadius, pl.colourIndex);
			lastMs = Math.max(lastMs, pl.lastUpdateMs);
		}
		return new Answer(withLastUpdate(result(data.rows.size(), String.format("%d places", data.rows.size())), lastMs),
				data);
	}

	private Answer selectGroupDevices(Device device, long groupId) {
		if (!memberOf(device, groupId))
			return new Answer(result(-4, "Not a member of this group"), null);
		String[] columns = joined(joined(new String[] { "RegGroupMemberID", "RegGroupID", "TMM_ID", "InviteKey",
				"InviteExpires_ms", "LastUpdate_ms", "Deleted" }, MEMBER_COLUMNS), DEVICE_STATUS_COLUMNS);
		Table data = new Table(columns);
		for (Member m : members.values()) {
			if (m.groupId != groupId)
				continue;
			Object[] row = new Object[columns.length];
			row[0] = m.memberId;
			row[1] = m.groupId;
			row[2] = (m.tmmId == null) ? null : (long) m.tmmId;
			row[3] = (m.inviteKey == 0) ? null : (long) m.inviteKey;
			row[4] = (m.inviteKey == 0) ? null : m.inviteExpiresMs;
			row[5] = m.lastUpdateMs;
			row[6] = m.deleted ? 1L : 0L;
			for (int i = 0; i < MEMBER_COLUMNS.length; i++)
				row[7 + i] = (i < m.details.length && m.details[i] != null) ? m.details[i] : NEW_MEMBER_DETAILS[i];
			Object[] status = deviceStatus((m.tmmId == null) ? null : devices.get(m.tmmId), groupId);
			System.arraycopy(status, 0, row, 7 + MEMBER_COLUMNS.length, status.length);
			data.add(row);
		}
		return new Answer(result(data.rows.size(), String.format("%d members", data.rows.size())), data);
	}

	/**
	 * A member's device as its row answers it (DEVICE_STATUS_COLUMNS): the privacy consent it saved for the group
	 * (0 with none), when its last heartbeat came, and from that heartbeat its battery (percent) and network
	 * (type, type name, Wi-Fi name); its last track-log position (time, provider, latitude, longitude, altitude,
	 * accuracy, bearing, speed, time ms, UTC time); the group's place that position lies within (time, place id,
	 * label, name, icon, latitude, longitude); its SOS flag; 1 when it is within one of the group's places,
	 * else 0; and the device name it registered. Each block in the line order the app parses; one with nothing
	 * sent stays null. A member with no device shares nothing.
	 */
	private Object[] deviceStatus(Device device, long groupId) {
		Object[] status = { 0L, null, null, null, null, null, null, 0L, null };
		if (device == null)
			return status;
		status[0] = (long) device.consentFlags.getOrDefault(groupId, 0);
		status[8] = device.deviceName;
		if (device.lastHeartbeatMs > 0) {
			status[1] = device.lastHeartbeatMs;
			status[2] = (device.batteryLevel == null) ? null : device.batteryLevel.toString();
			boolean wifi = device.wifiSsid != null && !device.wifiSsid.isEmpty();
			status[3] = !"1".equals(device.networkState) ? "-1\nNONE\n"
					: wifi ? "1\nWIFI\n" + device.wifiSsid : "0\nMOBILE\n";
		}
		status[6] = device.sosFlag;
		if (device.trackLog.isEmpty())
			return status;
		// ms, provider, latitude, longitude, accuracy, speed and group id, tab separated
		String[] fix = device.trackLog.get(device.trackLog.size() - 1).split("\t");
		String time = utc(Long.parseLong(fix[0]));
		status[4] = String.join("\n", time, fix[1], fix[2], fix[3], "", fix[4], "", fix[5], fix[0], time);
		double latitude = Double.parseDouble(fix[2]);
		double longitude = Double.parseDouble(fix[3]);
		for (Place pl : places.values()) {
			if (pl.groupId != groupId || pl.deleted || !(pl.latitude instanceof Number) || !(pl.midRadius instanceof Number))
				continue;
			if (metres(latitude, longitude, ((Number) pl.latitude).doubleValue(),
					((Number) pl.longitude).doubleValue()) <= ((Number) pl.midRadius).doubleValue()) {
				status[5] = String.join("\n", time, String.valueOf(pl.placeId), pl.label, pl.name, pl.iconName,
						pl.latitude.toString(), pl.longitude.toString());
				status[7] = 1L;
			}
		}
		return status;
	}

	private Answer insertOrUpdateOrDeletePlace(Device device, List<Object> p, long now) {
		Long placeId = (Long) p.get(6);
		long groupId = num(p, 7);
		String label = str(p, 8);
		Place place = (placeId == null) ? null : places.get(placeId);
		if (place != null)
			groupId = place.groupId;
		if (!memberOf(device, groupId))
			return new Answer(result(-4, "Not a member of this group"), null);
		if (label == null) {
			if (place == null || place.deleted)
				return new Answer(result(0, "No such place"), null);
			place.deleted = true;
			place.lastUpdateMs = now;
			return new Answer(result(1, "Deleted", place.placeId), null);
		}
		boolean isNew = (place == null);
		if (isNew) {
			place = new Place();
			place.placeId = nextPlaceId++;
			place.groupId = groupId;
			places.put(place.placeId, place);
		}
		place.label = label;
		place.name = str(p, 9);
		place.latitude = p.get(10);
		place.longitude = p.get(11);
		place.iconName = str(p, 12);
		place.contactName = str(p, 13);
		place.contactPhone = str(p, 14);
		place.midRadius = p.get(15);
		place.colourIndex = p.get(16);
		place.deleted = false;
		place.lastUpdateMs = now;
		return new Answer(result(1, isNew ? "Inserted" : "Updated", place.placeId), null);
	}

	private Answer insertOrUpdateMember(Device device, List<Object> p, long now) {
		Long memberId = (Long) p.get(6);
		Member member = (memberId == null) ? null : members.get(memberId);
		long groupId = (member != null) ? member.groupId : num(p, 7);
		if (!memberOf(device, groupId))
			return new Answer(result(-4, "Not a member of this group"), null);
		boolean isNew = (member == null);
		if (isNew) {
			member = new Member();
			member.memberId = nextMemberId++;
			member.groupId = groupId;
			members.put(member.memberId, member);
		}
		Long tmmId = (Long) p.get(9);
		member.tmmId = (tmmId == null) ? member.tmmId : Integer.valueOf(tmmId.intValue());
		member.details = p.subList(10, Math.min(p.size(), 24)).toArray();
		member.lastUpdateMs = now;
		long androidFlags = num(p, 22);
		Table data = null;
		if ((androidFlags & 2L) != 0 && member.tmmId == null) {
			member.inviteKey = 100000 + random.nextInt(900000);
			member.inviteExpiresMs = now + INVITE_VALID_MS;
			data = new Table("RegGroupMemberID", "invitekey", "InviteExpiresUTCms");
			data.add(member.memberId, (long) member.inviteKey, member.inviteExpiresMs);
		}
		groups.get(groupId).lastUpdateMs = now;
		return new Answer(result(1, isNew ? "Inserted" : "Updated", member.memberId), data);
	}

	private Answer groupInviteJoin(Device device, int inviteKey, long now) {
		for (Member member : members.values()) {
			if (member.inviteKey == inviteKey && inviteKey > 0) {
				if (member.inviteExpiresMs < now)
					return new Answer(result(-5, "Invite expired"), null);
				Group group = groups.get(member.groupId);
				member.tmmId = device.tmmId;
				member.inviteKey = 0;
				member.lastUpdateMs = now;
				if (!group.deviceTmmIds.contains(device.tmmId))
					group.deviceTmmIds.add(device.tmmId);
				group.lastUpdateMs = now;
				addEvent(group.groupId, device.tmmId, "MemberJoined", device.label, now);
				return new Answer(result(1, "Joined " + group.name, group.groupId), null);
			}
		}
		return new Answer(result(-3, "Unknown invite key"), null);
	}

	/**
	 * Deletes a member of a group the device is in, found by its id or, with none, by its invitation key: its row
	 * is answered as Deleted from then on, its invitation key no longer joins, and its device leaves the group.
	 */
	private Answer deleteGroupMember(Device device, Long memberId, int inviteKey, long now) {
		Member member = (memberId == null) ? null : members.get(memberId);
		for (Member m : members.values()) {
			if (memberId == null && inviteKey > 0 && m.inviteKey == inviteKey)
				member = m;
		}
		if (member == null)
			return new Answer(result(0, "No such member"), null);
		if (!memberOf(device, member.groupId))
			return new Answer(result(-4, "Not a member of this group"), null);
		member.deleted = true;
		member.inviteKey = 0;
		member.lastUpdateMs = now;
		Group group = groups.get(member.groupId);
		group.deviceTmmIds.remove(member.tmmId);
		group.lastUpdateMs = now;
		return new Answer(result(1, "Deleted", member.memberId), null);
	}

	private Answer updateGroup(Device device, long groupId, String what, String value, long now) {
		Group group = groups.get(groupId);
		if (group == null || !memberOf(device, groupId))
			return new Answer(result(-4, "Not a member of this group"), null);
		if (what.equals("GotoPlace"))
			group.gotoText = value;
		else
			group.colourTag = value;
		group.lastUpdateMs = now;
		return new Answer(result(1, "Updated", groupId), null);
	}

	private Answer setPrivacyConsentFlags(Device device, Long groupId, int flags, long now) {
		int count = 0;
		for (Group g : groupsOf(device)) {
			if (groupId == null || g.groupId == groupId) {
				device.consentFlags.put(g.groupId, flags);
				// a change of the device's group register: the next heartbeat's sync brings it
				g.lastUpdateMs = now;
				count++;
			}
		}
		if (count == 0)
			return new Answer(result(-4, "Not a member of this group"), null);
		return new Answer(result(1, String.format("%d groups updated", count)), null);
	}

	private Answer groupLinkSubscribe(Device device, long groupId, int subscriptionKey, long now) {
		Group group = groups.get(groupId);
		if (group == null || !memberOf(device, groupId))
			return new Answer(result(-4, "Not a member of this group"), null);
		for (Group target : groups.values()) {
			if (target.subscriptionKey == subscriptionKey && target.groupId != groupId) {
				if (!group.linkedGroupIds.contains(target.groupId))
					group.linkedGroupIds.add(target.groupId);
				group.lastUpdateMs = now;
				return new Answer(result(1, "Subscribed to " + target.name, target.groupId), null);
			}
		}
		return new Answer(result(-3, "Unknown subscription key"), null);
	}

	/**
	 * A new group owned by the device, answered with its row of the group register, or (given its
	 * id) the deletion of a group the device owns, with its members.
	 */
	private Answer insertOrDeleteGroup(Device device, Long groupId, String name, long now) {
		if (groupId == null) {
			Group group = newGroup(device, name, now);
			Table data = selectGroupRegister(device).data;
			data.rows.removeIf(row -> !Long.valueOf(group.groupId).equals(row[0]));
			return new Answer(result(1, "Inserted", group.groupId), data);
		}
		Group group = groups.get(groupId);
		if (group == null || group.ownerTmmId != device.tmmId)
			return new Answer(result(-4, "Not the owner of this group"), null);
		groups.remove(groupId);
		members.values().removeIf(m -> m.groupId == groupId);
		return new Answer(result(1, "Deleted", groupId), null);
	}

	/**
	 * A new subscription key for a group the device owns, valid as long as an invite; another
	 * group links to it with tmm_grouplinksubscribe.
	 */
	private Answer groupLinkInvite(Device device, long groupId, long now) {
		Group group = groups.get(groupId);
		if (group == null || group.ownerTmmId != device.tmmId)
			return new Answer(result(-4, "Not the owner of this group"), null);
		group.subscriptionKey = 100000 + random.nextInt(900000);
		Table data = new Table("SubscriptionKey", "Expiry_ms").add((long) group.subscriptionKey, now + INVITE_VALID_MS);
		return new Answer(result(1, "Subscription key made", nextLinkId++), data);
	}

	//---------------------------------------------------------------------------------
	// Task templates, tasks, story events, logs, purchases
	//---------------------------------------------------------------------------------

	private Answer insertOrUpdateOrDeleteTemplate(Device device, List<Object> p, long now) {
		Long templateId = (Long) p.get(6);
		Long groupId = (Long) p.get(7);
		String name = str(p, 8);
		Template template = (templateId == null) ? null : templates.get(templateId);
		if (template != null && template.ownerTmmId != device.tmmId)
			return new Answer(result(-4, "Not the owner of this template"), null);
		if (name == null) {
			if (template == null || template.deleted)
				return new Answer(result(0, "No such template"), null);
			template.deleted = true;
			template.lastUpdateMs = now;
			lastTemplateDeleteMs = now;
			return new Answer(result(1, "Deleted", template.templateId), null);
		}
		boolean isNew = (template == null);
		if (isNew) {
			template = new Template();
			template.templateId = nextTemplateId++;
			template.ownerTmmId = device.tmmId;
			List<Group> owned = groupsOf(device);
			template.groupId = groupId != null ? groupId : owned.isEmpty() ? 0L : owned.get(0).groupId;
			template.createdMs = now;
			templates.put(template.templateId, template);
		}
		template.name = name;
		template.flags = p.get(9);
		template.startMs = p.get(10);
		template.durationMs = p.get(11);
		template.endMs = p.get(12);
		template.details = p.subList(13, 13 + TEMPLATE_DETAIL_COLUMNS.length).toArray();
		template.deleted = false;
		template.lastUpdateMs = now;
		return new Answer(result(1, isNew ? "Inserted" : "Updated", template.templateId), null);
	}

	/**
	 * The templates of this device, and those of its groups, changed since sinceMs, with what is kept
	 * here: its start time is its next scheduled time, and Flags bit 2 (the editor's enabled bit)
	 * its active flag.
	 */
	private Answer selectTaskTemplates(Device device, long sinceMs) {
		Table data = new Table(joined(new String[] { "TaskTemplateID", "OwnerTMM_ID", "RegGroupID", "TaskName", "Flags",
				"Start_ms", "NextScheduled_ms", "Duration_ms", "End_ms", "ActiveFlag", "Deleted", "CreateTimestamp_ms",
				"LastUpdate_ms" }, TEMPLATE_DETAIL_COLUMNS));
		long lastMs = sinceMs;
		for (Template tt : templates.values()) {
			if (tt.lastUpdateMs <= sinceMs || (tt.ownerTmmId != device.tmmId && !memberOf(device, tt.groupId)))
				continue;
			long active = (tt.flags instanceof Long && ((Long) tt.flags & 2L) != 0) ? 1L : 0L;
			data.add(joined(new Object[] { tt.templateId, (long) tt.ownerTmmId, tt.groupId, tt.name, tt.flags, tt.startMs,
					tt.startMs, tt.durationMs, tt.endMs, active, tt.deleted ? 1L : 0L, tt.createdMs, tt.lastUpdateMs },
					tt.details));
			lastMs = Math.max(lastMs, tt.lastUpdateMs);
		}
		return new Answer(withLastUpdate(result(data.rows.size(), String.format("%d templates", data.rows.size())),
				lastMs), data);
	}

	/**
	 * A task is a template's start time come due: one for its owner, in the template's group.
	 */
	private Answer selectTasks(Device device, long sinceMs, long now) {
		Table data = new Table("FromTemplateID", "RegGroupID", "ActorTMM_ID", "Scheduled_ms", "CreateTimestamp_ms",
				"LastUpdate_ms");
		long lastMs = sinceMs;
		for (Template tt : templates.values()) {
			Object due = tt.startMs;
			if (tt.deleted || !(due instanceof Long) || (Long) due > now || !memberOf(device, tt.groupId))
				continue;
			long updatedMs = Math.max(tt.lastUpdateMs, (Long) due);
			if (updatedMs <= sinceMs)
				continue;
			data.add(tt.templateId, tt.groupId, (long) tt.ownerTmmId, due, due, updatedMs);
			lastMs = Math.max(lastMs, updatedMs);
		}
		return new Answer(withLastUpdate(result(data.rows.size(), String.format("%d tasks", data.rows.size())), lastMs),
				data);
	}

	private Answer selectStoryEvents(Device device, long sinceMs) {
		Table data = new Table("EventLogID", "RegGroupID", "TMM_ID", "EventType", "Code", "EventText", "MemberLabel",
				"RegGroupMemberID", "EventTimestamp_ms", "CreateTimestamp_ms", "LastUpdate_ms", "IsAlert");
		long lastMs = sinceMs;
		for (StoryEvent e : storyEvents) {
			if (e.timeMs <= sinceMs || !memberOf(device, e.groupId))
				continue;
			Device actor = devices.get(e.tmmId);
			Member member = memberOf(e.groupId, e.tmmId);
			data.add(e.eventId, e.groupId, (long) e.tmmId, e.eventType, e.eventType, e.text,
					(actor == null) ? null : actor.label, (member == null) ? null : member.memberId, e.timeMs, e.timeMs,
					e.timeMs, e.alert ? 1L : 0L);
			lastMs = Math.max(lastMs, e.timeMs);
		}
		return new Answer(withLastUpdate(result(data.rows.size(), String.format("%d events", data.rows.size())), lastMs),
				data);
	}

	private Answer insertLog(List<String> log, List<Object> p) {
		String text = str(p, 7);
		int count = 0;
		if (text != null) {
			for (String line : text.split("\n")) {
				if (!line.isEmpty()) {
					log.add(line);
					count++;
				}
			}
		}
		if (count != num(p, 6))
			return new Answer(result(-6, String.format("%d lines announced, %d received", num(p, 6), count)), null);
		return new Answer(result(1, String.format("%d rows stored", count)), null);
	}

	/**
	 * Kept, never verified: no purchase is granted here.
	 */
	private Answer insertPurchase(Device device, List<Object> p) {
		purchases.add(new ArrayList<>(p));
		Table data = new Table("AffectedRows");
		data.add(0L);
		return new Answer(result(-1, "Purchase not verified"), data);
	}

	//---------------------------------------------------------------------------------
	// Helpers
	//---------------------------------------------------------------------------------

	private Group newGroup(Device owner, String name, long now) {
		Group group = new Group();
		group.groupId = nextGroupId++;
		group.name = name;
		group.ownerTmmId = owner.tmmId;
		group.subscriptionKey = 100000 + random.nextInt(900000);
		group.endTimeMs = now + GROUP_VALID_MS;
		group.lastUpdateMs = now;
		group.deviceTmmIds.add(owner.tmmId);
		groups.put(group.groupId, group);
		// the owner is the group's first member, its admin
		Member member = new Member();
		member.memberId = nextMemberId++;
		member.groupId = group.groupId;
		member.tmmId = owner.tmmId;
		member.details = new Object[MEMBER_COLUMNS.length];
		member.details[0] = owner.label;
		member.details[1] = owner.deviceName;
		member.details[10] = 1L;
		member.lastUpdateMs = now;
		members.put(member.memberId, member);
		addEvent(group.groupId, owner.tmmId, "GroupCreated", name, now);
		return group;
	}

	/**
	 * The member that the device is in the group, or null.
	 */
	public Member memberOf(long groupId, Integer tmmId) {
		for (Member m : members.values()) {
			if (m.groupId == groupId && !m.deleted && m.tmmId != null && m.tmmId.equals(tmmId))
				return m;
		}
		return null;
	}

	public List<Group> groupsOf(Device device) {
		List<Group> result = new ArrayList<>();
		for (Group g : groups.values()) {
			if (g.deviceTmmIds.contains(device.tmmId))
				result.add(g);
		}
		return result;
	}

	private boolean memberOf(Device device, long groupId) {
		Group g = groups.get(groupId);
		return g != null && g.deviceTmmIds.contains(device.tmmId);
	}

	private void addEvent(long groupId, int tmmId, String type, String text, long now) {
		StoryEvent e = new StoryEvent();
		e.eventId = nextEventId++;
		e.groupId = groupId;
		e.tmmId = tmmId;
		e.eventType = EVENT_CODES.get(type);
		e.text = text;
		e.timeMs = now;
		storyEvents.add(e);
	}

	private static String utc(long ms) {
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return format.format(new java.util.Date(ms));
	}

	/**
	 * The distance between two points on the Earth, in metres (haversine).
	 */
	private static double metres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static <T> T[] joined(T[] first, T[] then) {
		T[] all = Arrays.copyOf(first, first.length + then.length);
		System.arraycopy(then, 0, all, first.length, then.length);
		return all;
	}

	private static Table result(long code, String text) {
		return new Table("ReturnCode", "ResultText").add(code, text);
	}

	private static Table result(long code, String text, long newId) {
		return new Table("ReturnCode", "ResultText", "NewID").add(code, text, newId);
	}

	private static Table withLastUpdate(Table out, long lastUpdateMs) {
		Table t = new Table("ReturnCode", "ResultText", "LastUpdate_ms");
		t.add(out.get(0)[0], out.get(0)[1], lastUpdateMs);
		return t;
	}

	/**
	 * The licence answer, then the extra columns (values filled by the caller). No licence is
	 * issued: it expired long before it is answered.
	 */
	private static Table licence(Table out, String... extra) {
		String[] columns = new String[7 + extra.length];
		String[] base = { "ReturnCode", "ResultText", "LicenseExpires", "LicenseType", "AppMode", "RegEnabled",
				"TMMHBRefresh" };
		System.arraycopy(base, 0, columns, 0, base.length);
		System.arraycopy(extra, 0, columns, base.length, extra.length);
		Object[] row = new Object[columns.length];
		row[0] = out.get(0)[0];
		row[1] = out.get(0)[1];
		row[2] = LICENCE_EXPIRED;
		row[3] = "NONE";
		row[4] = 0L;
		row[5] = 1L;
		row[6] = (long) HEARTBEAT_REFRESH_SECONDS;
		return new Table(columns).add(row);
	}

	private static long num(List<Object> p, int index) {
		Object v = (index < p.size()) ? p.get(index) : null;
		if (v instanceof Number)
			return ((Number) v).longValue();
		if (v instanceof String && !((String) v).isEmpty())
			return Long.parseLong(((String) v).trim());
		return 0L;
	}

	private static String str(List<Object> p, int index) {
		Object v = (index < p.size()) ? p.get(index) : null;
		return (v == null) ? null : v.toString();
	}
}
