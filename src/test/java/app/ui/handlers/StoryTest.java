/*
 * Robolectric tests of a group's story section on the main screen. setUp stores one group with two
 * places at the same position and three members; each test writes story event rows, launches the
 * main activity, opens the section and reads the rows back as text. Events go through insert(),
 * which fills each description with the app's own text builder, so the expected strings are what
 * the screen renders. rows() and row() skip children without an event text, so index 0 is the
 * newest event row. Filters, the per-event menu, the new-event badge and acknowledgement are
 * worked by clicking section views, with rows and database counts checked after each.
 */
package app.ui.handlers;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.log.LogDatabase;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.LevActivity_Start;
import com.torrenia.mobility.levmobility.Lev_ActionReceiver;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

import testsupport.AppFixture;
import testsupport.GatewayTests;

/** The story of a group on the main screen: its rows, filters, event menu and new-event badge. */
@RunWith(RobolectricTestRunner.class)
public class StoryTest extends GatewayTests {

	static final long GROUP = 101L;
	/**
	 * Device id that asMe licenses and gives to member Dan.
	 */
	static final int ME = 1001;
	Lev_ThisApplication app;
	LocalDatabase db;
	long now;
	LevActivity_Main main;
	GroupLayoutController.DetailSection story;

	@Before
	public void setUp() {
		app = AppFixture.app();
		// Set false before any launch; every test here opens the story with a single click on
		// sectionLayout.
		app.firstClickStory = false;
		db = app.localDatabase;
		// Taken once; event() backdates every event from it and the group's end time lies 30 days
		// after it.
		now = System.currentTimeMillis();
		LocalDatabase.GroupRegisterTable.GroupRow g = AppFixture.group(db, GROUP, "Family");
		g.myPrivacyConsentFlags = 0xFFL;
		g.consentFlags = 0xFFFFL;
		g.privacyFlags = 0xFFFFL;
		g.amIPending = 0L;
		g.endTimeMs = now + 30L * AppFixture.DAY_MS;
		AppFixture.insertLocal(db, g);
		place(1L, "Home");
		place(2L, "School");
		member(11L, "Anna", 5001L);
		member(12L, "Ben", 5002L);
		member(13L, "Cleo", 5003L);
	}

	/**
	 * Places differ only in id and name; events point at one by placeId, which the place filter
	 * and menu use.
	 */
	void place(long id, String name) {
		LocalDatabase.GroupPlacesTable.PlaceRow p = db.groupPlaces.new PlaceRow();
		p.placeId = id;
		p.placeLabel = name;
		p.placeName = name;
		p.latitude = 51.5;
		p.longitude = -0.12;
		p.midRadius = 100.0;
		p.regGroupId = GROUP;
		p.placeDisabled = 0L;
		p.iconKey = "home";
		db.groupPlaces.insertPlace_FromDb(p);
	}

	void member(long id, String name, long tmm) {
		// tmm is the member's device id; Dan is given this device's id so the events it writes
		// name him.
		db.memberTable.insert(AppFixture.member(db, GROUP, id, name, tmm));
	}

	/** A story event of the group as the app stores it: member, time, type and its text. */
	LocalDatabase.StoryEventTable.StoryEventRow event(long code, long memberId, String memberName, long secondsAgo, boolean acked) {
		LocalDatabase.StoryEventTable.StoryEventRow e = db.storyEvents.new StoryEventRow();
		e.eventType = code;
		e.code = code;
		e.regGroupId = GROUP;
		e.memberId = memberId;
		e.actorName = memberName;
		// Times count back from now in seconds, so a larger secondsAgo is an older event; acked
		// rows get ackTimestamp = now and do not count as new, as newEventsBadge shows.
		e.eventTimeMs = now - secondsAgo * 1000L;
		e.createdTime = e.eventTimeMs;
		if (acked)
			e.ackTimestamp = now;
		return e;
	}

	LocalDatabase.StoryEventTable.StoryEventRow insert(LocalDatabase.StoryEventTable.StoryEventRow e) {
		// The description is built before storing so the row holds the same text the app would
		// write.
		e.description = app.getReformedStoryEventText(e);
		db.storyEvents.insert(e, true);
		return e;
	}

	/** Anna arrived at Home, Ben moved, Anna says Hello: oldest first. */
	void threeEvents(boolean acked) {
		// Ages are 3, 2 and 1 seconds, so on screen HELLO comes first and ARRIVED last; only the
		// arrival carries a place, Home with id 1.
		LocalDatabase.StoryEventTable.StoryEventRow e = event(114L, 11L, "Anna", 3, acked);
		e.placeId = 1L;
		e.placeName = "Home";
		e.placeLabel = "Home";
		e.targetName = "Home";
		insert(e);
		insert(event(151L, 12L, "Ben", 2, acked));
		e = event(121L, 11L, "Anna", 1, acked);
		e.text = "Hello";
		insert(e);
	}

	void idle() {
		AppFixture.idle(10, 40);
	}

	void start() throws Exception {
		main = AppFixture.launchMain();
		idle();
		// Read after launch, once main.currentGroup exists; every test reaches the story through
		// this section.
		story = main.currentGroup.settings.groupController.storySection;
	}

	void click(View v) throws Exception {
		v.performClick();
		idle();
	}

	/** The texts of the story rows, top to bottom (date headers left out). */
	List<String> rows() {
		// Children without txtEventText, such as day headers and the "No story events" header, are
		// skipped, so an empty story gives an empty list.
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < story.eventsLayout.getChildCount(); i++) {
			TextView t = story.eventsLayout.getChildAt(i).findViewById(R.id.txtEventText);
			if (t != null)
				texts.add(t.getText().toString());
		}
		return texts;
	}

	View row(int n) {
		// k counts event rows only and is raised before the compare, so n = 0 is the first event
		// row below any header; null if fewer than n + 1 rows exist.
		int k = -1;
		for (int i = 0; i < story.eventsLayout.getChildCount(); i++)
			if (story.eventsLayout.getChildAt(i).findViewById(R.id.txtEventText) != null && ++k == n)
				return story.eventsLayout.getChildAt(i);
		return null;
	}

	static View withText(View view, int id, String text) {
		// Depth-first search that returns the first view with this id whose text equals text, or
		// null.
		if (view.getId() == id && view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), id, text);
				if (found != null)
					return found;
			}
		return null;
	}

	void pickMember(String name) throws Exception {
		click(story.filterMemberButton);
		Dialog members = ShadowDialog.getLatestDialog();
		View label = withText(members.findViewById(R.id.llListStoryFilterMember), R.id.txtMemberLabel, name);
		// The member button sits two levels above the label, in the row that holds it; a name with
		// no row makes label null and the call throws.
		click(((View) label.getParent().getParent()).findViewById(R.id.tbListItemMemberBtn));
	}

	/**
	 * Expected row texts: actor name, a line break, then what happened.
	 */
	static final String HELLO = "Anna says\nHello", MOVED = "Ben\nfirst motion today", ARRIVED = "Anna\narrived at Home";

	@Test
	public void showStory() throws Exception {
		threeEvents(true);
		start();
		click(story.sectionLayout);

		// The first child is a day header ending in "(today)" since every event is seconds old;
		// each row has a member icon and a hidden new marker, and the newest row (Hello) shows
		// imgEventTextR.
		assertEquals(View.VISIBLE, story.detailLayout.getVisibility());
		assertEquals(Arrays.asList(HELLO, MOVED, ARRIVED), rows());
		TextView day = story.eventsLayout.getChildAt(0).findViewById(R.id.txtStoryEventGroupText);
		assertTrue(day.getText().toString().endsWith("(today)"));
		for (int i = 0; i < 3; i++) {
			android.widget.ImageView icon = row(i).findViewById(R.id.imgMember);
			assertEquals(View.VISIBLE, icon.getVisibility());
			assertNotNull(icon.getDrawable());
			assertEquals(View.GONE, row(i).findViewById(R.id.txtEventAckNew).getVisibility());
		}
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.imgEventTextR).getVisibility());
	}

	/** This device, Dan in the group, whose groups are read again as after a sync. */
	void asMe() {
		AppFixture.licensed(app, ME);
		member(14L, "Dan", ME);
		app.activeGroupsPopulated = false;
	}

	/** This device registered from the start screen, Dan in the group: the events it writes are its own. */
	@Test
	public void myOwnEventsNameMeAndWhatHappened() throws Exception {
		// Registering through the start screen yields the device id that Dan is then given.
		int me = AppFixture.register(Robolectric.buildActivity(LevActivity_Start.class).setup().get()).tmmId;
		member(14L, "Dan", me);
		app.activeGroupsPopulated = false;
		LogDatabase.LocationLogTable.LocationLogRow fix = app.logDatabase.locationTable.new LocationLogRow();
		fix.latitude = 51.5;
		fix.longitude = -0.12;
		fix.accuracy = 10.0;
		fix.locTimeMs = now;
		app.primaryCache = fix;
		// The first location lies on the places' coordinates and the second 0.1 degree of latitude
		// further north; updating after each writes arrival and departure rows for Home.
		app.updateMyPlacesInOutStatus("StoryTest");
		fix.latitude = 51.6;
		app.updateMyPlacesInOutStatus("StoryTest");
		// Writes events through the app's own paths: battery at 40%, first motion today, and a
		// screen-off broadcast with the screen off 30 minutes ago and on 20 minutes ago.
		app.insertBatteryStoryEvents(now, 118, " Low Battery 40%", 40);
		app.insertFirstMotionTodayStoryEvents(now);
		app.eventQueue.screenOffMs = now - 30 * 60000L;
		app.eventQueue.screenOnMs = now - 20 * 60000L;
		new Lev_ActionReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
		// Rows of types 114 and 118 must carry this device's id as fromTmmId; each cursor is
		// closed after its check.
		for (int type : new int[] { 114, 118 }) {
			android.database.Cursor c = db.storyEvents.query("EventType=" + type, null, null);
			assertTrue(c.moveToFirst());
			assertEquals(Long.valueOf(me), db.storyEvents.rowFromCursor(c).fromTmmId);
			c.close();
		}
		start();
		click(story.sectionLayout);

		List<String> rows = rows();
		// containsAll allows other rows as well; the message prints the actual rows when an
		// expected one is absent.
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Dan\narrived at Home", "Dan\ndeparted from Home",
				"Dan\nlow battery 40%", "Dan\nfirst motion today", "Dan\nscreen on 15 mins", "Dan\nscreen off (on 21 mins)")));
	}

	@Test
	public void sosOnAndOffAreWrittenWhenTheServerTakesTheRegistration() throws Exception {
		asMe();
		// SOS is on when the device registers and off when the register toggle is pressed again;
		// after waitFor sees the toggle enabled, the story shows both rows, OFF as the newer.
		LevActivity_Start launcher = Robolectric.buildActivity(LevActivity_Start.class).setup().get();
		app.eventQueue.sosEnabled = true;
		AppFixture.register(launcher);
		app.eventQueue.sosEnabled = false;
		launcher.registration.registerToggle.performClick();
		AppFixture.waitFor(() -> launcher.registration.registerToggle.isEnabled());
		start();
		click(story.sectionLayout);
		assertEquals(Arrays.asList("SOS OFF - Dan", "SOS ON - Dan"), rows());
	}

	@Test
	public void filters() throws Exception {
		threeEvents(true);
		start();
		click(story.sectionLayout);

		// Member filter: only Ben's event remains and his name shows as the filter label;
		// filterOffButton brings back all three.
		pickMember("Ben");
		assertEquals(Arrays.asList(MOVED), rows());
		assertEquals("Ben", story.filterMemberText.getText().toString());

		click(story.filterOffButton);
		assertEquals(Arrays.asList(HELLO, MOVED, ARRIVED), rows());

		// The place filter puts the places section into story mode; each grid child's tag is the
		// view to click, and child 0 is Home.
		click(story.filterPlaceButton);
		GroupLayoutController.JourneySection places = main.currentGroup.settings.groupController.placesSection;
		assertTrue(places.isStoryMode);
		click((View) ((LinearLayout) places.placesGrid.getChildAt(0)).getTag());
		assertEquals(Arrays.asList(ARRIVED), rows());
		assertEquals("Home", story.filterPlaceText.getText().toString());
		click(story.filterOffButton);

		// Type filter: clear every type, tick only 121 and apply, which leaves only the Hello
		// message.
		click(story.filterTypeButton);
		assertEquals(View.VISIBLE, story.typeLayout.getVisibility());
		click(story.typeNoneButton);
		click(story.eventType121Button);
		click(story.typeGoButton);
		assertEquals(Arrays.asList(HELLO), rows());

		click(story.filterOffButton);
		// An unacked event from Cleo at age 0; the new filter shows only it, acking it through its
		// row button and pressing showAll lists it above the others.
		insert(event(151L, 13L, "Cleo", 0, false));
		click(story.filterNewButton);
		assertEquals(Arrays.asList("Cleo\nfirst motion today"), rows());
		click(row(0).findViewById(R.id.llStoryEventBtn));
		click(story.showAllButton);
		assertEquals(Arrays.asList("Cleo\nfirst motion today", HELLO, MOVED, ARRIVED), rows());

		// The second place has no events, so rows() is empty and the first child is the "No story
		// events" header.
		click(story.filterPlaceButton);
		click((View) ((LinearLayout) places.placesGrid.getChildAt(1)).getTag());
		assertEquals(Arrays.asList(), rows());
		TextView empty = story.eventsLayout.getChildAt(0).findViewById(R.id.txtStoryEventGroupText);
		assertEquals("No story events", empty.getText().toString());
	}

	@Test
	public void eventMenu() throws Exception {
		LocalDatabase.StoryEventTable.StoryEventRow e = event(114L, 11L, "Anna", 3, true);
		e.placeId = 2L;
		e.placeName = "School";
		e.placeLabel = "School";
		e.targetName = "School";
		insert(e);
		start();
		click(story.sectionLayout);

		// The event menu repeats member, place and text; a long click on its member button closes
		// it and opens a separate member dialog.
		click(row(0).findViewById(R.id.llStoryEventBtn));
		Dialog menu = ShadowDialog.getLatestDialog();
		assertEquals("Anna", ((TextView) menu.findViewById(R.id.txtMemberLabel)).getText().toString());
		ToggleButton place = menu.findViewById(R.id.tbDialogFilterGroupStoryByPlace);
		assertEquals("School", place.getText().toString());
		assertEquals("Anna\narrived at School", ((TextView) menu.findViewById(R.id.txtEventText)).getText().toString());

		menu.findViewById(R.id.tbListItemMemberBtn).performLongClick();
		idle();
		Dialog member = ShadowDialog.getLatestDialog();
		assertNotSame(menu, member);
		assertFalse(menu.isShowing());
		assertEquals("Anna", ((TextView) member.findViewById(R.id.txtMemberLabel)).getText().toString());

		click(row(0).findViewById(R.id.llStoryEventBtn));
		menu = ShadowDialog.getLatestDialog();
		// A long click on the place toggle opens the places section's detail on place 2, School.
		menu.findViewById(R.id.tbDialogFilterGroupStoryByPlace).performLongClick();
		idle();
		GroupLayoutController.JourneySection places = main.currentGroup.settings.groupController.placesSection;
		assertEquals(View.VISIBLE, places.detail.getVisibility());
		assertEquals(Long.valueOf(2L), places.selectedPlace.placeId);
	}

	@Test
	public void newEventsBadge() throws Exception {
		threeEvents(true);
		// Two unacked events over three acked ones: the badge shows and unackTotal is 2 before the
		// section is opened.
		insert(event(151L, 13L, "Cleo", 1, false));
		LocalDatabase.StoryEventTable.StoryEventRow e = event(121L, 12L, "Ben", 0, false);
		e.text = "Hi";
		insert(e);
		start();

		assertEquals(View.VISIBLE, main.storyBadge.getVisibility());
		assertEquals(2L, story.unackTotal);
		assertEquals(View.VISIBLE, story.unackClosedLayout.getVisibility());

		click(story.sectionLayout);
		// Opened with new events, the section lists only those two, each marked new; acking the
		// top one leaves one new event and the badge still showing.
		assertEquals(2, rows().size());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.txtEventAckNew).getVisibility());
		click(row(0).findViewById(R.id.llStoryEventBtn));
		// countNewEvents takes a comma-separated list of group ids, null meaning any group: GROUP
		// plus the unknown 99 still counts 1, and 99 alone counts 0.
		assertEquals(1, db.storyEvents.countNewEvents(null));
		assertEquals(1, db.storyEvents.countNewEvents(GROUP + ", 99"));
		assertEquals(0, db.storyEvents.countNewEvents("99"));
		assertEquals(View.VISIBLE, main.storyBadge.getVisibility());

		// Acking all clears the count and the badge, and the section then lists all five events.
		click(story.ackAllButton);
		assertEquals(0, db.storyEvents.countNewEvents(null));
		assertEquals(View.GONE, main.storyBadge.getVisibility());
		assertEquals(5, rows().size());
	}

	@Test
	public void typeRules() throws Exception {
		threeEvents(true);
		// The two extra events, types 123 and 154, are hidden at first; only the three earlier
		// events show.
		insert(event(123L, 12L, "Ben", 4, true));
		insert(event(154L, 12L, "Ben", 5, true));
		start();
		click(story.sectionLayout);
		assertEquals(Arrays.asList(HELLO, MOVED, ARRIVED), rows());

		click(story.filterTypeButton);
		// All types gives five rows and an empty eventTypeList; none followed by Go also gives
		// five rows.
		click(story.typeAllButton);
		click(story.typeGoButton);
		assertEquals(5, rows().size());
		assertEquals("", story.eventTypeList);

		click(story.filterTypeButton);
		click(story.typeNoneButton);
		click(story.typeGoButton);
		assertEquals(5, rows().size());

		click(story.filterTypeButton);
		// Default types plus 123 gives four rows and leaves the type filter button checked.
		click(story.typeDefaultButton);
		click(story.eventType123Button);
		click(story.typeGoButton);
		assertEquals(4, rows().size());
		assertTrue(story.filterTypeButton.isChecked());
	}

	@Test
	public void memberAndPlaceRules() throws Exception {
		threeEvents(true);
		LocalDatabase.StoryEventTable.StoryEventRow e = event(121L, 11L, "Anna", 0, true);
		e.text = "Hi Ben";
		// The greeting names Ben as its object member, so filtering on Ben matches it too.
		e.objectMemberId = 12L;
		e.objectMemberLabel = "Ben";
		insert(e);
		start();
		click(story.sectionLayout);

		pickMember("Ben");
		assertEquals(Arrays.asList("Anna says\nHi Ben", MOVED), rows());
		click(story.filterMemberButton);
		// txtStoryFilterAllMembers clears the member filter, giving four rows and an unchecked
		// button; allPlacesText does the same for places.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.txtStoryFilterAllMembers));
		assertEquals(4, rows().size());
		assertFalse(story.filterMemberButton.isChecked());

		click(story.filterPlaceButton);
		GroupLayoutController.JourneySection places = main.currentGroup.settings.groupController.placesSection;
		click((View) ((LinearLayout) places.placesGrid.getChildAt(0)).getTag());
		assertEquals(Arrays.asList(ARRIVED), rows());
		click(story.filterPlaceButton);
		click(places.allPlacesText);
		assertEquals(4, rows().size());

		// In the newest event's menu, the object-member button and then the positive button filter
		// on Ben, that event's object.
		click(row(0).findViewById(R.id.llStoryEventBtn));
		androidx.appcompat.app.AlertDialog menu = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		click(menu.findViewById(R.id.tbListItemObjectMemberBtn));
		click(menu.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
		assertEquals(Arrays.asList("Anna says\nHi Ben", MOVED), rows());
		assertEquals("Ben", story.filterMemberText.getText().toString());
	}

	@Test
	public void newEventsShowWhateverTheFilter() throws Exception {
		threeEvents(true);
		start();
		click(story.sectionLayout);
		pickMember("Ben");
		assertEquals(Arrays.asList(MOVED), rows());

		// A new unacked message from Anna; with Ben's filter on, the new filter shows it alone
		// under a header ending " new", and acking it returns to Ben's filtered rows.
		LocalDatabase.StoryEventTable.StoryEventRow e = event(121L, 11L, "Anna", 0, false);
		e.text = "Where are you?";
		insert(e);
		click(story.filterNewButton);
		assertEquals(Arrays.asList("Anna says\nWhere are you?"), rows());
		TextView day = story.eventsLayout.getChildAt(0).findViewById(R.id.txtStoryEventGroupText);
		assertTrue(day.getText().toString().endsWith(" new"));

		click(row(0).findViewById(R.id.llStoryEventBtn));
		assertEquals(Arrays.asList(MOVED), rows());
	}
}
