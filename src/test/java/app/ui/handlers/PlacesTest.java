/*
 * Robolectric tests that drive a group's places through its screens: the places section of the
 * main activity, the place menu, the place editor, the goto and journey dialogs, the map activity,
 * address search and navigation. setUp stores one group with two places and two members in the
 * local database. openPlaces then launches the main activity and expands the places section, and
 * most tests start there. Tests that need server replies call onServer first, then read the
 * gateway store to see what was sent. Clicks are followed by idle or AppFixture.waitFor so that
 * posted and background work lands before any assertion.
 */
package app.ui.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torrenia.mobility.levmobility.LevActivityFrag_Map;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import standin.gateway.GatewayStore;
import testsupport.AppFixture;
import testsupport.GatewayTests;

/** A group's places: the places section, the place editor, search, goto, journey, the map and navigation. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest extends GatewayTests {

	/**
	 * Group id that every place, member, server group and local row in these tests is tied to.
	 */
	static final long GROUP = 101L;

	Lev_ThisApplication app;
	LocalDatabase db;
	LevActivity_Main main;
	/**
	 * Null until openPlaces runs, so any test that touches it must call openPlaces, or a helper
	 * that does, first.
	 */
	GroupLayoutController.JourneySection places;

	/**
	 * The group row goes in before the places and members that refer to it. Home and School are
	 * inserted in that order, and the tests rely on it as tile 0 and tile 1 of the grid.
	 */
	@Before
	public void setUp() {
		app = AppFixture.app();
		db = app.localDatabase;
		LocalDatabase.GroupRegisterTable.GroupRow group = AppFixture.group(db, GROUP, "Family");
		// Consent flags are set on the row before it is inserted, so the stored group already
		// carries them.
		group.myPrivacyConsentFlags = 0xFFL;
		AppFixture.insertLocal(db, group);
		place(21L, "Home", 51.5, -0.12);
		place(22L, "School", 51.51, -0.13);
		member(11L, "Anna", 5001L, "+447700900001", 51.502, -0.121);
		member(12L, "Ben", 5002L, "+447700900002", 51.503, -0.122);
	}

	/**
	 * Label and name are given the same value, the radius is 100 and the place is enabled
	 * (placeDisabled 0), so it shows in the grid. The group map test asserts this radius on a
	 * place circle.
	 */
	void place(long id, String name, double lat, double lon) {
		LocalDatabase.GroupPlacesTable.PlaceRow p = db.groupPlaces.new PlaceRow();
		p.placeId = id;
		p.placeLabel = name;
		p.placeName = name;
		p.latitude = lat;
		p.longitude = lon;
		p.midRadius = 100.0;
		p.iconName = "map_geofence_32";
		p.regGroupId = GROUP;
		p.placeDisabled = 0L;
		db.groupPlaces.insertPlace_FromDb(p);
	}

	/**
	 * Builds location text as newline-separated fields: timestamp, provider, latitude and
	 * longitude, then two further fields. Locale.ROOT keeps '.' as the decimal sign, and %f writes
	 * six decimals, so 51.502 becomes "51.502000".
	 */
	void member(long id, String name, long tmmId, String phone, double lat, double lon) {
		LocalDatabase.MemberTable.MemberRow m = AppFixture.member(db, GROUP, id, name, tmmId);
		m.phone = phone;
		m.phoneType = 1L;
		m.locInfoData = String.format(java.util.Locale.ROOT, "2026-01-01 10:00:00\ngps\n%f\n%f\n0\n20\n", lat, lon);
		db.memberTable.insert(m);
	}

	/**
	 * Called after clicks so that posted UI work has run before the next step or assertion.
	 */
	static void idle() {
		AppFixture.idle(20, 50);
	}

	/** This device licensed in test code, registered with the gateway stand-in and a member of the group there. */
	void onServer() {
		// Uses the same id as Anna's member row, so this device counts as Anna within the group.
		AppFixture.licensed(app, 5001);
		GatewayStore.Device me = new GatewayStore.Device();
		me.tmmId = 5001;
		me.registered = true;
		// Copies the registration key the app holds, so requests from the app match this device in
		// the gateway store.
		me.regKey2 = app.eventQueue.regIntKey;
		gateway.store.devices.put(me.tmmId, me);
		GatewayStore.Group family = new GatewayStore.Group();
		family.groupId = GROUP;
		family.deviceTmmIds.add(me.tmmId);
		gateway.store.groups.put(GROUP, family);
		// Clears server places, so the store holds only what a test adds with serverPlace or what
		// the app saves.
		gateway.store.places.clear();
	}

	/** A place of the group the server keeps, as the local one of that id. */
	GatewayStore.Place serverPlace(long id, String name) {
		GatewayStore.Place p = new GatewayStore.Place();
		p.placeId = id;
		p.groupId = GROUP;
		// Label and name share one value, as in the local place helper.
		p.label = p.name = name;
		gateway.store.places.put(id, p);
		return p;
	}

	void openPlaces() {
		main = AppFixture.launchMain();
		idle();
		places = main.currentGroup.settings.groupController.placesSection;
		// Clicking the header expands the section and fills the places grid. The first test checks
		// that the detail area is visible afterwards.
		places.header.performClick();
		idle();
	}

	ToggleButton tile(int i) {
		// Index i follows the grid's child order: 0 is Home and 1 is School, plus any place added
		// during a test.
		return (ToggleButton) places.placesGrid.getChildAt(i).findViewById(R.id.tbPlace);
	}

	/**
	 * Clicks a view in the newest dialog and then returns the newest dialog again. That may be a
	 * different dialog if the click opened one, which is how tests reach the goto dialog from the
	 * place menu.
	 */
	static Dialog tapInDialog(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(id).performClick();
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/** The platform geocoder answering a search by name with the addresses a test gives. */
	@Implements(Geocoder.class)
	public static class FoundAddresses {
		/**
		 * Whatever list is stored here is returned as is, so an empty list reaches the search code
		 * as a search with no results.
		 */
		static List<Address> found = new ArrayList<>();
		static String asked;

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			asked = name;
			return found;
		}
	}

	/**
	 * Checks that tapping a tile both opens the place menu and records that tile's place as the
	 * selected place.
	 */
	@Test
	public void placesSectionShowsTheGroupsPlacesAndAPlaceMenu() {
		openPlaces();
		assertEquals(View.VISIBLE, places.detail.getVisibility());
		assertEquals(2, places.placesGrid.getChildCount());
		assertEquals("Home", tile(0).getText().toString());
		assertEquals("School", tile(1).getText().toString());

		tile(1).performClick();
		idle();
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		assertNotNull(menu.findViewById(R.id.tbPlacesGoto));
		assertEquals(22L, places.selectedPlace.placeId.longValue());
	}

	/**
	 * No call to onServer is made, so the save fails with the no-network error. The local row
	 * keeps "Home", while editedPlace holds the entered values. The name field is emptied, yet the
	 * edited name comes out as the label "Home 2".
	 */
	@Test
	public void editPlaceChecksItsFieldsAndSavesThroughTheServerClient() {
		openPlaces();
		tile(0).performClick();
		idle();
		tapInDialog(R.id.tbPlacesEditPlace);
		EditPlaceDialog edit = app.editPlaceDialog;
		assertEquals("21", edit.placeIdText.getText().toString());
		edit.labelField.setText("Home 2");
		edit.placeNameField.setText("");
		edit.midRadiusField.setText("250");
		// The latitude row only shows after this tap.
		edit.moreText.performClick();
		assertEquals(View.VISIBLE, edit.latitudeRow.getVisibility());
		edit.latitudeField.setText("51.55");
		// One tap of the colour toggle gives the colour name "blue".
		edit.colourToggle.performClick();
		edit.placeIconToggle.performClick();
		idle();
		Dialog icons = ShadowDialog.getLatestDialog();
		android.view.ViewGroup grid = icons.findViewById(R.id.gridSelectIcon);
		// The icon tag is read before the tap, so the assertion compares against the icon actually
		// chosen.
		String icon = (String) grid.getChildAt(1).findViewById(R.id.tbPlaceIcon).getTag();
		grid.getChildAt(1).findViewById(R.id.tbPlaceIcon).performClick();
		idle();
		edit.dialog.positiveButton.performClick();
		idle();
		assertEquals("Home 2", edit.editedPlace.name);
		assertEquals(250.0, edit.editedPlace.midRadius, 0.0);
		assertEquals(51.55, edit.editedPlace.latitude, 1e-9);
		assertEquals(icon, edit.editedPlace.icon);
		assertEquals("blue", edit.editedPlace.colourName);
		assertEquals(app.getString(R.string.btn_save) + ": " + app.getString(R.string.toast_no_network), edit.errorText.getText().toString());
		assertEquals("Home", db.groupPlaces.findPlace(GROUP, 21L).placeName);
	}

	/**
	 * The navigation URI carries the place's coordinates with seven decimals: 51.5 becomes
	 * "51.5000000" and -0.12 becomes "-0.1200000".
	 */
	@Test
	public void navigateStartsTheNavigationIntentToThePlace() {
		openPlaces();
		tile(0).performClick();
		idle();
		tapInDialog(R.id.tbPlacesNavigation);
		Intent nav = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, nav.getAction());
		assertEquals("google.navigation:q=51.5000000,-0.1200000", nav.getData().toString());
		assertEquals("com.google.android.apps.maps", nav.getPackage());
	}

	/**
	 * Cara's stored location is hidden on the group map until the poor-tracks setting is toggled.
	 * After the toggle she appears between Ben and the places. A goto place of 22 draws one line,
	 * and its second point lies at School's latitude 51.51.
	 */
	@Test
	public void mapShowsAMembersStoredRouteAndTheGroupRoundItsHomeAsItsSettingsSay() {
		android.location.Location fix = new android.location.Location("gps");
		fix.setLatitude(51.52);
		fix.setLongitude(-0.14);
		fix.setAccuracy(10f);
		// Gives the app a cached fix of its own before the map is opened.
		app.secondaryCache = app.logDatabase.locationTable.rowFromLocation(fix, null);
		LocalDatabase.MemberTable.MemberRow cara = AppFixture.member(db, GROUP, 13L, "Cara", 5003L);
		cara.locInfoData = "2026-01-01 10:00:00\nnetwork\n51.504\n-0.123\n0\n60\n";
		db.memberTable.insert(cara);
		LocalDatabase.GroupRegisterLocalTable.GroupRegisterLocalRow local = LevActivity_Main.findLocalRow(db, GROUP);
		local.gotoPlaceId = 22L;
		db.groupRegisterLocal.update(local);
		openPlaces();
		places.mapMembersToggle.performClick();
		idle();
		android.view.ViewGroup list = ShadowDialog.getLatestDialog().findViewById(R.id.llListMember);
		// Finds Ben's row in the member list by its label and taps its button, which should start
		// the map in route mode for him.
		for (int i = 0; i < list.getChildCount(); i++)
			if ("Ben".equals(((TextView) list.getChildAt(i).findViewById(R.id.txtMemberLabel)).getText().toString()))
				list.getChildAt(i).findViewById(R.id.tbListItemMemberBtn).performClick();
		Intent route = shadowOf(main).getNextStartedActivity();
		assertEquals("Route", route.getStringExtra("MapMode"));
		LevActivityFrag_Map map = Robolectric.buildActivity(LevActivityFrag_Map.class, route).setup().get();
		idle();
		assertEquals("Ben;", titles(map));
		// In route mode the map centres on Ben's stored position, 51.503, -0.122.
		assertEquals(51.503, map.centerLatLng.latitude, 1e-9);
		assertEquals(-0.122, map.googleMap.cameraPosition.target.longitude, 1e-9);

		// The long click makes School the map home, so the group map centres on 51.51.
		tile(1).performLongClick();
		places.mapToggle.performClick();
		Intent group = shadowOf(main).getNextStartedActivity();
		assertEquals("MobilityGroup", group.getStringExtra("MapMode"));
		map = Robolectric.buildActivity(LevActivityFrag_Map.class, group).setup().get();
		idle();
		assertEquals(map, app.mapFragment);
		assertEquals("Anna;Ben;Home;School;", titles(map));
		assertEquals(51.51, map.centerLatLng.latitude, 1e-9);
		assertEquals(100.0, map.googleMap.circles.get(2).options.radius, 0.0);
		assertEquals(1, map.googleMap.polylines.size());
		assertEquals(51.51, map.googleMap.polylines.get(0).options.points.get(1).latitude, 1e-9);

		map.settingsButton.performClick();
		idle();
		Dialog settings = ShadowDialog.getLatestDialog();
		settings.findViewById(R.id.tbMembersName).performClick();
		settings.findViewById(R.id.tbPlacesIcon).performClick();
		settings.findViewById(R.id.tbPoorTracks).performClick();
		settings.findViewById(R.id.tbShowGotoArrow).performClick();
		((androidx.appcompat.app.AlertDialog) settings).getButton(Dialog.BUTTON_NEUTRAL).performClick();
		idle();
		// After the settings change, member markers keep their titles but place markers show none,
		// and titles() writes those as "null". The arrow toggle removes the goto line. The
		// preference assertions check that the choices were saved.
		assertEquals("Anna;Ben;Cara;null;null;", titles(map));
		assertEquals(app.iconSet.iconDrawable("map_geofence_32").getBitmap(), map.googleMap.markers.get(3).options.icon.bitmap);
		assertTrue(map.googleMap.polylines.isEmpty());
		assertTrue(app.prefs.getBoolean("showPoorTracks", false));
		assertTrue(!app.prefs.getBoolean("showMapPlacesName", true));
	}

	/**
	 * Joins the marker titles in list order, each followed by ';'. A null title is appended as the
	 * text "null", so two untitled place markers give "null;null;".
	 */
	static String titles(LevActivityFrag_Map map) {
		StringBuilder titles = new StringBuilder();
		for (com.google.android.gms.maps.model.Marker m : map.googleMap.markers)
			titles.append(m.options.title).append(';');
		return titles.toString();
	}

	/** Opens the group's map from the places section and searches it for an address. */
	Dialog searchOnTheMap(String query) {
		openPlaces();
		places.mapToggle.performClick();
		// The map activity is built from the intent that the map toggle started, because the test
		// does not launch activities by itself.
		LevActivityFrag_Map map = Robolectric.buildActivity(LevActivityFrag_Map.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		map.searchButton.performClick();
		idle();
		Dialog search = ShadowDialog.getLatestDialog();
		((EditText) search.findViewById(R.id.editSearchPlace)).setText(query);
		((androidx.appcompat.app.AlertDialog) search).getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		// The search dialog is returned so that callers can read its result list or its no-results
		// text.
		return search;
	}

	@Test
	@Config(shadows = FoundAddresses.class)
	public void searchAPlaceByAddressCentresTheMap() {
		Address station = new Address(java.util.Locale.UK);
		station.setAddressLine(0, "1 Station Road");
		station.setAddressLine(1, "London");
		station.setLatitude(51.53);
		station.setLongitude(-0.15);
		FoundAddresses.found = new ArrayList<>(java.util.Arrays.asList(station));
		Dialog search = searchOnTheMap("Station Road");
		assertEquals("Station Road", FoundAddresses.asked);
		android.widget.LinearLayout results = search.findViewById(R.id.llSearchResults);
		assertEquals(1, results.getChildCount());
		assertEquals("London", ((TextView) results.getChildAt(0).findViewById(R.id.txtAddress6)).getText().toString());
		results.getChildAt(0).findViewById(R.id.btnAddress).performClick();
		idle();
		LevActivityFrag_Map map = app.mapFragment;
		assertEquals(51.53, map.centerLatLng.latitude, 1e-9);
		com.google.android.gms.maps.model.Marker found = map.googleMap.markers.get(map.googleMap.markers.size() - 1);
		assertEquals("1 Station Road", found.options.title);

		// Tapping the marker's info window opens the place editor filled from that address, with
		// the latitude at six decimals: "51.530000".
		map.googleMap.infoWindowClickListener.onInfoWindowClick(found);
		EditPlaceDialog edit = app.editPlaceDialog;
		assertEquals("1 Station Road", edit.placeNameField.getText().toString());
		assertEquals("51.530000", edit.latitudeField.getText().toString());
	}

	/**
	 * Runs as Anna, with School also known to the server. SMS is set up for the group, so
	 * confirming a goto sends a text to the chosen contact.
	 */
	@Test
	public void gotoAPlaceShowsAtOnceNamesItInTheSmsSendsItsContactAndClears() {
		onServer();
		serverPlace(22L, "School");
		app.isBlocked = true;
		LocalDatabase.GroupRegisterLocalTable.GroupRegisterLocalRow local = LevActivity_Main.findLocalRow(db, GROUP);
		local.smsEnabled = 1L;
		local.smsName = "Anna";
		local.smsPhone = "+447700900001";
		local.startSmsEnabled = 1L;
		local.startSmsText = "On my way";
		db.groupRegisterLocal.update(local);
		openPlaces();
		// Goto is opened from the device section here, so a tile tap opens the goto dialog and not
		// the place menu.
		main.currentGroup.settings.groupController.myDeviceSection.gotoPlaceToggle.performClick();
		idle();
		tile(1).performClick();
		idle();
		Dialog gotoDialog = ShadowDialog.getLatestDialog();
		gotoDialog.findViewById(R.id.tbArriveETA).performClick();
		gotoDialog.findViewById(R.id.tbSendLateArriveAlert).performClick();
		gotoDialog.findViewById(R.id.rbLate2).performClick();
		((androidx.appcompat.app.AlertDialog) gotoDialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Checked before idle: the section shows the goto as soon as it is confirmed, before the
		// saved row is read back.
		assertEquals(View.VISIBLE, places.editGotoToggle.getVisibility());
		assertTrue(places.editGotoToggle.getText().toString().startsWith(app.getString(R.string.places_menu_goto) + "\nSchool\n"));
		idle();
		LocalDatabase.GroupRegisterLocalTable.GroupRegisterLocalRow saved = LevActivity_Main.findLocalRow(db, GROUP);
		assertEquals(22L, saved.gotoPlaceId.longValue());
		assertNotNull(saved.gotoEtaMillis);
		// Choosing rbLate2 stores a late-arrival delay of 60 seconds.
		assertEquals(60L, saved.lateArriveDelaySec.longValue());
		assertEquals("+447700900001", sentSms().getDestinationAddress());
		// The first 37 characters are the group name, the contact name and "will arrive School
		// at"; the time that follows changes from run to run, so it is cut off.
		assertEquals("Family : Anna : will arrive School at", sentSms().getText().substring(0, 37));

		gotoDialog.findViewById(R.id.txtToPlace).performClick();
		// Tapping the destination sends the place's contact to the server in the background, so
		// the test polls the store.
		AppFixture.waitFor(() -> "Anna".equals(gateway.store.places.get(22L).contactName));
		assertEquals("+447700900001", gateway.store.places.get(22L).contactPhone);
		((androidx.appcompat.app.AlertDialog) gotoDialog).getButton(Dialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancelling the goto with the negative button clears the stored ETA.
		assertNull(LevActivity_Main.findLocalRow(db, GROUP).gotoEtaMillis);
	}

	/**
	 * A free-text journey with every alert and SMS option set. The saved row gets journey id 1
	 * rather than a place id, and the ETA lies more than an hour ahead because of the plus-hour
	 * button.
	 */
	@Test
	public void journeySavesItsAlertsAndSmsOptions() {
		app.isCancelled = true;
		openPlaces();
		assertEquals(View.VISIBLE, places.journeyToggle.getVisibility());
		places.journeyToggle.performClick();
		idle();
		JourneyDialog journey = app.journeyDialog;
		journey.rbFreeText.performClick();
		journey.nextPlaceEdit.setText("Station");
		journey.etaCheck.performClick();
		journey.btnPlusHour.performClick();
		journey.lateAlertCheck.performClick();
		journey.rbLate3.performClick();
		journey.smsCheck.performClick();
		journey.smsPhoneEdit.setText("+447700900002");
		journey.nearPlaceSmsCheck.performClick();
		journey.rbNear2000.performClick();
		journey.dialogView.positiveButton.performClick();
		idle();
		LocalDatabase.GroupRegisterLocalTable.GroupRegisterLocalRow saved = LevActivity_Main.findLocalRow(db, GROUP);
		assertEquals(1L, saved.journeyId.longValue());
		// These values follow from the options chosen: rbLate3 gives 120, and rbNear2000 gives
		// 2000.
		assertEquals(120L, saved.lateDelayMinutes.longValue());
		assertEquals(2000L, saved.nearDistanceM.longValue());
		assertEquals(1L, saved.smsEnabled.longValue());
		assertEquals(1L, saved.nearPlaceSmsEnabled.longValue());
		assertTrue(saved.gotoEtaMs > System.currentTimeMillis() + 3600000L);
	}

	@Test
	public void aJourneyWithoutSmsRecipientSavesNamesTheGroupAndIsCleared() {
		JourneyDialog journey = openJourney();
		journey.rbGotoPlace.performClick();
		journey.rbFreeText.performClick();
		// The two radio buttons exclude each other, so the later tap leaves only free text
		// checked.
		assertTrue(journey.rbFreeText.isChecked() && !journey.rbGotoPlace.isChecked());
		journey.nextPlaceEdit.setText("Station");
		journey.dialogView.positiveButton.performClick();
		idle();
		assertEquals(1L, LevActivity_Main.findLocalRow(db, GROUP).journeyId.longValue());
		// The start text begins with the group name even though no recipient is set.
		assertTrue(journey.startSmsText, journey.startSmsText.startsWith("Family : "));
		journey.dialogView.negativeButton.performClick();
		idle();
		// The negative button ends the journey, and the stored journey id returns to 0.
		assertEquals(0L, LevActivity_Main.findLocalRow(db, GROUP).journeyId.longValue());
	}

	/** The last text message sent, once one has been. */
	static org.robolectric.shadows.ShadowSmsManager.TextSmsParams sentSms() {
		org.robolectric.shadows.ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());
		AppFixture.waitFor(() -> sms.getLastSentTextMessageParams() != null);
		return sms.getLastSentTextMessageParams();
	}

	/** Opens the journey dialog from the places section, with SMS set-up offered. */
	JourneyDialog openJourney() {
		app.isCancelled = true;
		app.isBlocked = true;
		AppFixture.asDevice(app, 5001L);
		openPlaces();
		places.journeyToggle.performClick();
		idle();
		return app.journeyDialog;
	}

	@Test
	public void journeysToAPlaceWithoutAndWithAContactAreSavedAndTheContactGetsTheStartSms() {
		// The contact of a place is kept as its name in placeExtra and its phone in placeAddress.
		// Only School gets one, so only the second journey sends a start SMS.
		LocalDatabase.GroupPlacesTable.PlaceRow school = db.groupPlaces.findPlace(GROUP, 22L);
		school.placeExtra = "Cara";
		school.placeAddress = "+447700900003";
		db.groupPlaces.updatePlace(school);
		JourneyDialog journey = openJourney();
		journey.rbGotoPlace.performClick();
		journey.llJourneyList.getChildAt(0).performClick();
		journey.dialogView.positiveButton.performClick();
		idle();
		// For a place journey, the journey id is the id of the chosen place: Home at list item 0
		// gives 21.
		assertEquals(21L, LevActivity_Main.findLocalRow(db, GROUP).journeyId.longValue());

		journey.rbGotoPlace.performClick();
		journey.llJourneyList.getChildAt(1).performClick();
		journey.smsCheck.performClick();
		journey.startSmsCheck.performClick();
		journey.dialogView.positiveButton.performClick();
		idle();
		assertEquals(22L, LevActivity_Main.findLocalRow(db, GROUP).journeyId.longValue());
		assertEquals("+447700900003", sentSms().getDestinationAddress());
	}

	@Test
	public void aTypedSmsNumberIsStoredWithTheJourneyAndGetsTheStartAndEndSms() {
		JourneyDialog journey = openJourney();
		journey.rbFreeText.performClick();
		journey.nextPlaceEdit.setText("Station");
		journey.smsCheck.performClick();
		// The number is typed straight into the field after the search-phone tap.
		journey.searchPhoneText.performClick();
		journey.smsPhoneEdit.setText("+447700900009");
		journey.startSmsCheck.performClick();
		journey.endSmsCheck.performClick();
		journey.dialogView.positiveButton.performClick();
		idle();
		assertEquals("+447700900009", LevActivity_Main.findLocalRow(db, GROUP).smsRecipientPhone);
		assertEquals("+447700900009", sentSms().getDestinationAddress());
		journey.dialogView.negativeButton.performClick();
		idle();
		// Ending the journey sends the end SMS, and its sending time is stored.
		assertNotNull(LevActivity_Main.findLocalRow(db, GROUP).endSmsSentMs);
	}

	/**
	 * The first save succeeds and hides the prompt and the error. Setting licenseExpired makes the
	 * second save fail, and that failure shows the same text as a missing network.
	 */
	@Test
	public void gotoToPlaceShowsNoProblemWhenSavedAndItsErrorWhenRefused() {
		onServer();
		serverPlace(22L, "School");
		app.isBlocked = true;
		openPlaces();
		tile(1).performClick();
		idle();
		Dialog saved = tapInDialog(R.id.tbPlacesGoto);
		saved.findViewById(R.id.txtToPlace).performClick();
		// The progress bar going away marks the end of the request, whatever its outcome.
		AppFixture.waitFor(() -> saved.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		assertEquals(View.GONE, saved.findViewById(R.id.txtPrompt).getVisibility());
		assertEquals(View.GONE, saved.findViewById(R.id.txtError).getVisibility());

		app.eventQueue.licenseExpired = true;
		tile(1).performClick();
		idle();
		Dialog refused = tapInDialog(R.id.tbPlacesGoto);
		refused.findViewById(R.id.txtToPlace).performClick();
		AppFixture.waitFor(() -> refused.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		assertEquals(app.getString(R.string.btn_save) + ": " + app.getString(R.string.toast_no_network),
			((TextView) refused.findViewById(R.id.txtError)).getText().toString());
	}

	/**
	 * Home has no stored contact, so taking the SMS number from that place leaves the phone field
	 * empty.
	 */
	@Test
	public void smsNumberFromAPlaceWithoutAContactIsEmpty() {
		app.isBlocked = true;
		LocalDatabase.GroupRegisterLocalTable.GroupRegisterLocalRow local = LevActivity_Main.findLocalRow(db, GROUP);
		local.smsEnabled = 1L;
		db.groupRegisterLocal.update(local);
		openPlaces();
		tile(0).performClick();
		idle();
		Dialog gotoDialog = tapInDialog(R.id.tbPlacesGoto);
		assertTrue(gotoDialog.findViewById(R.id.txtFromPlace).isShown());
		gotoDialog.findViewById(R.id.txtFromPlace).performClick();
		assertEquals("", ((EditText) gotoDialog.findViewById(R.id.editPhoneNumberForSMS)).getText().toString());
	}

	@Test
	public void homePlaceIsKeptAndTheMapCentresOnTheShownPlace() {
		openPlaces();
		// Home, the first place, is the map home when none has been chosen.
		assertTrue(tile(0).isChecked());
		// The long click stores School as the map home both in the section and in the local row.
		tile(1).performLongClick();
		assertEquals(22L, places.mapHomePlaceId.longValue());
		assertEquals(22L, LevActivity_Main.findLocalRow(db, GROUP).mapHomePlaceId.longValue());
		assertTrue(!tile(0).isChecked() && tile(1).isChecked());

		tile(1).performClick();
		idle();
		tapInDialog(R.id.tbPlacesMap);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("ShowPlace", intent.getStringExtra("ShowPlace"));
		LevActivityFrag_Map map = Robolectric.buildActivity(LevActivityFrag_Map.class, intent).setup().get();
		idle();
		assertEquals(51.51, map.centerLatLng.latitude, 1e-9);
		assertEquals(22L, map.selected.id.longValue());
		// Showing one place leaves only that place's marker visible.
		for (LevActivityFrag_Map.MarkerEntry marker : map.markers)
			assertEquals(marker.data.id == 22L, marker.marker.visible);
	}

	/**
	 * The place is added by a map tap. The first save, without a label, is refused with a toast
	 * and saving goes back to false. The second save reaches the gateway with all its fields and
	 * returns as a new tile.
	 */
	@Test
	public void aPlaceAddedOnTheMapReachesTheServerWholeAndComesBackWithItsIcon() {
		onServer();
		openPlaces();
		places.addPlaceToggle.performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("AddPlace", intent.getStringExtra("AddPlace"));
		LevActivityFrag_Map map = Robolectric.buildActivity(LevActivityFrag_Map.class, intent).setup().get();
		idle();
		map.googleMap.mapClickListener.onMapClick(new com.google.android.gms.maps.model.LatLng(51.6, -0.2));
		idle();
		EditPlaceDialog edit = app.editPlaceDialog;
		assertEquals("", edit.placeIdText.getText().toString());
		// A map tap at 51.6 fills the latitude with six decimals, "51.600000", and leaves the id
		// empty.
		assertEquals("51.600000", edit.latitudeField.getText().toString());
		edit.dialog.positiveButton.performClick();
		idle();
		assertEquals(app.getString(R.string.editplace_please_enter_label), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(!edit.saving);

		edit.labelField.setText("Gym");
		edit.midRadiusField.setText("300");
		edit.colourToggle.performClick();
		edit.placeIconToggle.performClick();
		idle();
		android.view.ViewGroup icons = ShadowDialog.getLatestDialog().findViewById(R.id.gridSelectIcon);
		String icon = (String) icons.getChildAt(1).findViewById(R.id.tbPlaceIcon).getTag();
		icons.getChildAt(1).findViewById(R.id.tbPlaceIcon).performClick();
		idle();
		edit.dialog.positiveButton.performClick();
		// The error text ends with the OK label once the server has accepted the save.
		AppFixture.waitFor(() -> edit.errorText.getText().toString().endsWith(app.getString(R.string.btn_ok)));
		// onServer cleared the store, so the one place in it is the saved one.
		GatewayStore.Place saved = gateway.store.places.values().iterator().next();
		assertEquals("Gym", saved.label);
		assertEquals("Gym", saved.name);
		assertEquals(icon, saved.iconName);
		assertEquals(300.0, ((Number) saved.midRadius).doubleValue(), 0.0);
		// One tap of the colour toggle gives colour index 1.
		assertEquals(1L, saved.colourIndex);

		edit.dialog.neutralButton.performClick();
		idle();
		assertEquals("Gym", tile(2).getText().toString());
		assertEquals(app.iconSet.drawableId(icon), shadowOf(tile(2).getCompoundDrawables()[0]).getCreatedFromResId());
		tile(2).performClick();
		idle();
		tapInDialog(R.id.tbPlacesEditPlace);
		EditPlaceDialog again = app.editPlaceDialog;
		// Reopening the editor shows the id the server gave, the radius, and the colour and icon
		// held as tags.
		assertEquals(String.valueOf(saved.placeId), again.placeIdText.getText().toString());
		assertEquals("300", again.midRadiusField.getText().toString());
		assertEquals(1, again.colourToggle.getTag());
		assertEquals(icon, again.placeIconToggle.getTag());
	}

	/**
	 * Deleting and confirming marks the place deleted on the server. The sync then writes the
	 * local row back as disabled. Collapsing and expanding the section rebuilds the grid, which
	 * then leaves the disabled place out.
	 */
	@Test
	public void aDeletedPlaceLeavesTheSection() {
		onServer();
		serverPlace(21L, "Home");
		openPlaces();
		tile(0).performClick();
		idle();
		tapInDialog(R.id.tbPlacesEditPlace);
		EditPlaceDialog edit = app.editPlaceDialog;
		edit.dialog.negativeButton.performClick();
		idle();
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Runs main-looper tasks due within 600 ms before the background sync is polled.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
		AppFixture.waitFor(() -> {
			// the places sync replaces a row by deleting and inserting it: between the two there is none
			LocalDatabase.GroupPlacesTable.PlaceRow home = db.groupPlaces.findPlace(GROUP, 21L);
			return gateway.store.places.get(21L).deleted && home != null && home.placeDisabled == 1L;
		});
		// Two header clicks collapse the section and open it again, so the grid is filled anew
		// from the database.
		places.header.performClick();
		places.header.performClick();
		idle();
		assertEquals(1, places.placesGrid.getChildCount());
		assertEquals("School", tile(0).getText().toString());
	}

	@Test
	@Config(shadows = FoundAddresses.class)
	public void emptyAnswersAndEmptyInputsAreShownAndNotSaved() {
		FoundAddresses.found = new ArrayList<>();
		app.isCancelled = true;
		Dialog search = searchOnTheMap("Nowhere");
		assertEquals(View.VISIBLE, search.findViewById(R.id.txtNoResults).getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.llSearchResults).getVisibility());

		// places was set by the openPlaces call inside searchOnTheMap, so the journey toggle can
		// be used without opening the section again.
		places.journeyToggle.performClick();
		idle();
		JourneyDialog journey = app.journeyDialog;
		journey.rbFreeText.performClick();
		journey.dialogView.positiveButton.performClick();
		idle();
		assertEquals(View.VISIBLE, journey.txtError.getVisibility());
		assertEquals("Please enter goto text\n", journey.txtError.getText().toString());
		assertEquals(0L, LevActivity_Main.findLocalRow(db, GROUP).journeyId.longValue());
	}
}
