/*
 * Robolectric tests that drive the main activity through its views and check what it shows. Each
 * test seeds groups and members into the application's local database through the helpers below,
 * launches the activity, then clicks views and idles the main looper before asserting. Seeding has
 * to happen before launchMain, because rows added later only appear after the refresh timer or
 * refresh button redraws the page. Tests that touch the server use the gateway inherited from
 * GatewayTests and check its store once the activity's calls have finished.
 */
package com.torrenia.mobility.levmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.ui.handlers.EditGroupDialog;
import app.ui.handlers.GroupLayoutController;
import app.ui.handlers.GroupPage;
import app.ui.handlers.LocalDatabase;
import com.torrenia.mobility.trustedlocationaid.R;

import testsupport.AppFixture;
import testsupport.GatewayTests;

/** The main screen: the drawer, the groups' pages and their sections, the new group page, refresh and exit. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends GatewayTests {

	/**
	 * Reassigned in setUp before every test, so no test sees another's application or database.
	 */
	Lev_ThisApplication app;
	LocalDatabase db;

	@Before
	public void setUp() {
		// Members seeded with app.myDevice.tmmId stand for the device set up here, which is why
		// their tiles count as the user's own device.
		app = AppFixture.app();
		AppFixture.asDevice(app, 7L);
		db = app.localDatabase;
	}

	/**
	 * The default end time is 30 days ahead, so the group is never expired; the expired-group test
	 * passes a past end time instead.
	 */
	void group(long id, String name) {
		group(id, name, System.currentTimeMillis() + 30L * AppFixture.DAY_MS);
	}

	/**
	 * Overwrites endTimeMs on the fixture row before the single insert, so the row reaches the
	 * database with the chosen expiry.
	 */
	void group(long id, String name, long endTimeMs) {
		LocalDatabase.GroupRegisterTable.GroupRow row = AppFixture.group(db, id, name);
		row.endTimeMs = endTimeMs;
		db.groupRegister.insert(row);
	}

	void member(long groupId, long memberId, String label, Long tmmId) {
		member(groupId, memberId, label, tmmId, null);
	}

	/**
	 * deviceConfirmed becomes "1" when inviteKey is null and "0" otherwise; a non-null key is how
	 * a test seeds a member whose device is still unconfirmed.
	 */
	void member(long groupId, long memberId, String label, Long tmmId, Long inviteKey) {
		LocalDatabase.MemberTable.MemberRow m = AppFixture.member(db, groupId, memberId, label, tmmId);
		m.inviteKey = inviteKey;
		m.deviceConfirmed = inviteKey == null ? "1" : "0";
		db.memberTable.insert(m);
	}

	/**
	 * Seeds Family (id 11) with Me and Anna, giving two tiles, and Work (id 12) with only Me,
	 * giving one tile. Family is inserted first and is the current group after launch.
	 */
	LevActivity_Main familyAndWork() {
		group(11L, "Family");
		member(11L, 101L, "Me", app.myDevice.tmmId);
		member(11L, 102L, "Anna", null);
		group(12L, "Work");
		member(12L, 201L, "Me", app.myDevice.tmmId);
		LevActivity_Main main = AppFixture.launchMain();
		idle();
		return main;
	}

	/**
	 * Called after every click or launch so that posted work has run before the next assertion.
	 */
	static void idle() {
		AppFixture.idle(10, 30);
	}

	/**
	 * Appends each child's text followed by ';', so two groups plus the add entry give
	 * "Family;Work;<add label>;". Every child is cast to TextView, so a child of another type
	 * throws ClassCastException.
	 */
	static String texts(ViewGroup layout) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < layout.getChildCount(); i++)
			out.append(((TextView) layout.getChildAt(i)).getText()).append(';');
		return out.toString();
	}

	@Test
	public void mainScreenShowsTheDrawerAndTheGroupsPages() {
		LevActivity_Main main = familyAndWork();
		assertEquals(2, main.groupList.size());
		// The drawer lists the groups followed by the add-new-group entry as its last item.
		assertEquals("Family;Work;" + main.getString(R.string.lbl_tbAddNewGroup) + ";", texts(main.groupMenu));
		GroupLayoutController grid = main.currentGroup.settings.groupController;
		assertEquals("Family", main.currentGroup.groupName);
		assertEquals("Family", grid.groupMenuSection.groupNameLabel.getText().toString());
		assertSame(main.currentGroup.settings.rootView, main.pageLayout.getChildAt(0));
		assertEquals(View.VISIBLE, grid.allMembersSection.header.getVisibility());
		assertEquals(2, grid.allMembersSection.membersGrid.getChildCount());
		assertEquals(View.VISIBLE, grid.allMembersSection.membersGrid.getChildAt(1).findViewById(R.id.llIcoObject).getVisibility());

		// DrawerLayout settles its opening through draw passes. The loop therefore idles 50 ms and
		// draws the decor view into a 320x480 bitmap twenty times, about one second, before
		// isDrawerOpen is checked.
		grid.groupMenuSection.mainMenuButton.performClick();
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			main.getWindow().getDecorView().draw(canvas);
		}
		assertTrue(main.drawerLayout.isDrawerOpen(GravityCompat.START));
	}

	@Test
	public void choosingAGroupShowsItsPageAndSections() {
		LevActivity_Main main = familyAndWork();
		GroupPage family = main.currentGroup.settings;
		// Child 1 of the menu is Work; selecting it swaps Work's root view into pageLayout and
		// sets currentPage to its index, 1.
		main.groupMenu.getChildAt(1).performClick();
		idle();
		GroupPage work = main.groupList.get(1).settings;
		assertSame(work, main.currentGroup.settings);
		assertSame(work.rootView, main.pageLayout.getChildAt(0));
		assertEquals(1, main.currentPage);
		assertEquals("Work", work.groupController.groupMenuSection.groupNameLabel.getText().toString());
		assertEquals(1, work.groupController.allMembersSection.membersGrid.getChildCount());
		assertEquals(View.VISIBLE, work.groupController.myDeviceSection.myDeviceLayout.getVisibility());

		// Going back reuses the same Family GroupPage object, which assertSame on its root view
		// confirms, and its two tiles are still there.
		main.groupMenu.getChildAt(0).performClick();
		idle();
		assertSame(family.rootView, main.pageLayout.getChildAt(0));
		assertEquals(2, family.groupController.allMembersSection.membersGrid.getChildCount());
	}

	@Test
	public void expiredGroupKeepsItsSectionsClosedAndAnUnconfirmedDeviceSeesOnlyPending() {
		// 86400000 ms is one day, so Family's end time lies in the past and the group is expired.
		group(11L, "Family", System.currentTimeMillis() - 86400000L);
		member(11L, 101L, "Me", app.myDevice.tmmId);
		group(12L, "Work");
		// The invite key makes Me's device unconfirmed in Work, so the page is not ready and only
		// the pending header shows.
		member(12L, 201L, "Me", app.myDevice.tmmId, 123456L);
		LevActivity_Main main = AppFixture.launchMain();
		idle();
		GroupLayoutController family = main.currentGroup.settings.groupController;
		assertEquals(View.VISIBLE, family.groupMenuSection.freeTesterPanel.getVisibility());
		// On the expired group the members header click leaves the detail GONE, and every section
		// stays inactive.
		family.allMembersSection.header.performClick();
		idle();
		assertEquals(View.GONE, family.allMembersSection.detailLayout.getVisibility());
		assertTrue(family.allSectionsInactive());

		main.groupMenu.getChildAt(1).performClick();
		idle();
		GroupLayoutController work = main.currentGroup.settings.groupController;
		assertFalse(main.currentGroup.settings.groupStateReady);
		assertEquals(View.VISIBLE, work.pendingSection.header.getVisibility());
		assertEquals(View.GONE, work.allMembersSection.header.getVisibility());
		assertEquals(View.GONE, work.myDeviceSection.myDeviceLayout.getVisibility());
	}

	@Test
	public void newGroupPageIsTheEmptyStateAndItsEditorSavesNoGroup() {
		// No group is seeded, so the new group page fills pageLayout as the empty state and its
		// restart toggle stays hidden.
		LevActivity_Main main = AppFixture.launchMain();
		idle();
		assertEquals(0, main.groupList.size());
		assertSame(main.newGroupPage.rootView, main.pageLayout.getChildAt(0));
		assertEquals(View.VISIBLE, main.newGroupPage.addNewGroupToggle.getVisibility());
		assertEquals(View.VISIBLE, main.newGroupPage.joinExistingGroupToggle.getVisibility());
		assertEquals(View.GONE, main.newGroupPage.restartToggle.getVisibility());
		assertEquals(main.getString(R.string.app_name), ((TextView) main.newGroupPage.rootView.findViewById(R.id.txtLogoApplicationName)).getText().toString());

		main.newGroupPage.addNewGroupToggle.performClick();
		idle();
		EditGroupDialog editor = app.editGroupDialog;
		assertTrue(editor.dialog.isShowing());
		assertEquals("", editor.nameEdit.getText().toString());
		assertEquals(View.GONE, editor.colourText.getVisibility());
		editor.nameEdit.setText("Team");
		// Unlike the next test, no registeredGroup is set up here. Confirming "Team" closes the
		// editor and clears app.editGroupDialog, and the query with all-null arguments still
		// counts zero group rows.
		editor.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(editor.dialog.isShowing());
		assertEquals(null, app.editGroupDialog);
		assertEquals(0, db.groupRegister.query(null, null, null, null).getCount());
	}

	@Test
	public void newGroupIsMadeOnTheServerAndListedInTheDrawer() throws Exception {
		// Seeds one group shared by the gateway and the app, listed as "Anna", so child 1 of the
		// menu is the add entry that opens the new group page.
		AppFixture.registeredGroup(gateway, app);
		LevActivity_Main main = AppFixture.launchMain();
		idle();
		main.groupMenu.getChildAt(1).performClick();
		idle();
		main.newGroupPage.addNewGroupToggle.performClick();
		idle();
		EditGroupDialog editor = app.editGroupDialog;
		editor.nameEdit.setText("Team");
		editor.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Creation goes through the gateway off the main looper, so the test polls until the list
		// reaches two groups instead of idling.
		AppFixture.waitFor(() -> main.groupList.size() >= 2);
		assertEquals("Anna;Team;" + main.getString(R.string.lbl_tbAddNewGroup) + ";", texts(main.groupMenu));
		assertEquals(0, main.currentPage);
		// Team sits at index 1 after Anna. Its row carries adminFlag 1, and the gateway store
		// holds the name under the same groupId.
		LocalDatabase.GroupRegisterTable.GroupRow team = main.groupList.get(1).listener;
		assertEquals("Team", gateway.store.groups.get(team.groupId).name);
		assertEquals(Long.valueOf(1L), team.adminFlag);
	}

	@Test
	public void deleteGroupDeletesItOnTheServerAndHere() throws Exception {
		// anna is the id returned for the server group; Abbey (id 11) exists only locally and
		// lists first, so child 1 is the Anna group.
		long anna = AppFixture.registeredGroup(gateway, app);
		group(11L, "Abbey");
		LevActivity_Main main = AppFixture.launchMain();
		idle();
		main.groupMenu.getChildAt(1).performClick();
		idle();
		main.currentGroup.settings.groupController.groupMenuSection.deleteButton.performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the confirmation the clock is moved 600 ms and the list polled until only Abbey
		// remains. Abbey's page then fills pageLayout, and the id is gone from both the local
		// register and the gateway store.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		AppFixture.waitFor(() -> main.groupList.size() == 1);
		assertEquals("Abbey;" + main.getString(R.string.lbl_tbAddNewGroup) + ";", texts(main.groupMenu));
		assertEquals(0, main.currentPage);
		assertSame(main.groupList.get(0).settings.rootView, main.pageLayout.getChildAt(0));
		assertEquals(null, LevActivity_Main.findGroupRow(db, anna));
		assertFalse(gateway.store.groups.containsKey(anna));
	}

	@Test
	public void membersSectionShowsItsTilesAfterAnotherSectionClosed() {
		LevActivity_Main main = familyAndWork();
		GroupLayoutController grid = main.currentGroup.settings.groupController;
		// Opening and then closing My Device before opening Members checks that the members grid
		// still holds its two tiles after another section has closed.
		grid.myDeviceSection.myDeviceLayout.performClick();
		idle();
		grid.myDeviceSection.myDeviceLayout.performClick();
		idle();
		grid.allMembersSection.header.performClick();
		idle();
		assertEquals(View.VISIBLE, grid.allMembersSection.detailLayout.getVisibility());
		assertEquals(2, grid.allMembersSection.membersGrid.getChildCount());
	}

	@Test
	public void sectionHeadersOpenOneSectionAndCloseTheOthers() {
		// Both flags are cleared so the story and map headers start no help activity during the
		// loop.
		app.firstClickStory = app.firstClickMap = false;
		LevActivity_Main main = familyAndWork();
		GroupLayoutController grid = main.currentGroup.settings.groupController;
		// Each pair is a section's clickable header followed by the detail view that its click
		// shows.
		View[][] opening = {
				{grid.myDeviceSection.myDeviceLayout, grid.myDeviceSection.myDeviceDetailLayout},
				{grid.allMembersSection.header, grid.allMembersSection.detailLayout},
				{grid.contactsSection.sectionLayout, grid.contactsSection.detailLayout},
				{grid.favouritesSection.sectionLayout, grid.favouritesSection.detailLayout},
				{grid.phonesSection.header, grid.phonesSection.detailLayout},
				{grid.webSection.header, grid.webSection.detailLayout},
				{grid.emailSection.header, grid.emailSection.detailLayout},
				{grid.pendingSection.header, grid.pendingSection.detailLayout},
				{grid.invitesSection.header, grid.invitesSection.detailLayout},
				{grid.patientsSection.sectionLayout, grid.patientsSection.detailLayout},
				{grid.placesSection.header, grid.placesSection.detail},
				{grid.storySection.sectionLayout, grid.storySection.detailLayout},
				{grid.tasksSection.sectionHeaderLayout, grid.tasksSection.sectionDetailLayout},
				{grid.sensorsSection.headerLayout, grid.sensorsSection.detailLayout},
		};
		for (View[] section : opening) {
			section[0].performClick();
			idle();
			assertEquals(View.VISIBLE, section[1].getVisibility());
			assertFalse(grid.allSectionsInactive());
			// Opening a section hides the other headers. The header checked is Members, except
			// when Members is the section under test, in which case My Device is checked. Closing
			// the section makes every section inactive and shows that header again.
			View other = section[0] == grid.allMembersSection.header ? grid.myDeviceSection.myDeviceLayout : grid.allMembersSection.header;
			assertEquals(View.GONE, other.getVisibility());
			section[0].performClick();
			idle();
			assertTrue(grid.allSectionsInactive());
			assertEquals(View.VISIBLE, other.getVisibility());
		}
		// These three headers open a dialog rather than a detail view, and the sections stay
		// inactive. Each dialog is dismissed so that the next getLatestDialog returns the new one.
		View[] pickers = {grid.emojiSection.sectionLayout, grid.messageSection.header, grid.mapSection.header};
		for (View header : pickers) {
			header.performClick();
			idle();
			Dialog picker = ShadowDialog.getLatestDialog();
			assertTrue(picker.isShowing());
			assertTrue(grid.allSectionsInactive());
			picker.dismiss();
		}
	}

	@Test
	public void firstPressOnTasksAndMembersShowsTheirHelpOnce() {
		// Setting both flags to true reproduces a first run for these two sections.
		app.firstClickTasks = app.firstClickMembers = true;
		LevActivity_Main main = familyAndWork();
		GroupLayoutController grid = main.currentGroup.settings.groupController;
		View[][] sections = {{grid.tasksSection.sectionHeaderLayout, grid.tasksSection.sectionDetailLayout},
				{grid.allMembersSection.header, grid.allMembersSection.detailLayout}};
		String[] helps = {"/app/tasks", "/app/members"};
		// The first press starts the help screen with a URL ending in that section's path and also
		// opens the detail. A close and reopen then starts nothing more, and the detail is visible
		// again.
		for (int i = 0; i < 2; i++) {
			sections[i][0].performClick();
			idle();
			Intent help = shadowOf(main).getNextStartedActivity();
			assertEquals(LevActivityFrag_Help.class.getName(), help.getComponent().getClassName());
			assertTrue(help.getStringExtra("HelpURL").endsWith(helps[i]));
			assertEquals(View.VISIBLE, sections[i][1].getVisibility());
			sections[i][0].performClick();
			idle();
			sections[i][0].performClick();
			idle();
			assertEquals(View.VISIBLE, sections[i][1].getVisibility());
			assertEquals(null, shadowOf(main).getNextStartedActivity());
		}
		// Both keys default to true here, so the check fails if either flag was never stored as
		// false.
		assertFalse(app.prefs.getBoolean("FirstClickTasks", true) || app.prefs.getBoolean("FirstClickMembers", true));
	}

	@Test
	public void firstPressOnStoryAndMapShowsTheirHelpOnceOnANewInstall() {
		// No first-click flags are set here, so the defaults of a new install apply to story and
		// map.
		LevActivity_Main main = familyAndWork();
		GroupLayoutController grid = main.currentGroup.settings.groupController;
		View story = grid.storySection.sectionLayout, map = grid.mapSection.header;
		// story: help and open, close, open; map: help and its member picker, the picker again
		for (View header : new View[] {story, story, story, map, map}) {
			header.performClick();
			idle();
		}
		assertEquals(View.VISIBLE, grid.storySection.detailLayout.getVisibility());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Started intents come back most recent first, so the map help is read before the story
		// help even though story was pressed first; a third read finds none.
		assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("HelpURL").endsWith("/app/map"));
		assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("HelpURL").endsWith("/app/story"));
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void groupMenuSetsTheThemeColourAndTheViewMode() {
		LevActivity_Main main = familyAndWork();
		GroupPage page = main.currentGroup.settings;
		GroupLayoutController grid = page.groupController;
		// The value is kept so the test can check it is unchanged after the colour dialog.
		String colour = page.lastError;
		grid.groupMenuSection.menuGrid.performClick();
		idle();
		assertTrue(grid.groupMenuSection.expanded);

		grid.groupMenuSection.themeButton.performClick();
		idle();
		Dialog colours = ShadowDialog.getLatestDialog();
		ToggleButton blueberry = colours.findViewById(R.id.tb_blueberry);
		blueberry.performClick();
		assertTrue(blueberry.isChecked());
		((AlertDialog) colours).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(View.VISIBLE, colours.findViewById(R.id.txtError).getVisibility());
		assertEquals(colour, page.lastError);
		assertEquals(null, LevActivity_Main.findGroupRow(db, 11L).colourKey);

		grid.groupMenuSection.viewModeButton.performClick();
		idle();
		// Choosing this view mode sets activeMode to 0 and turns on tasks and devices. It also
		// rebuilds the page's controller, so grid now refers to the old one.
		ShadowDialog.getLatestDialog().findViewById(R.id.tbIcoSelectShortSuperWide).performClick();
		idle();
		assertEquals(0, main.activeMode);
		assertTrue(page.showTasks);
		assertTrue(page.showDevices);
		assertNotSame(grid, page.groupController);
		assertEquals(2, page.groupController.allMembersSection.membersGrid.getChildCount());
	}

	@Test
	public void refreshTimerAndButtonRedrawThePageFromTheLocalDatabase() {
		LevActivity_Main main = familyAndWork();
		GroupLayoutController grid = main.currentGroup.settings.groupController;
		member(11L, 103L, "Ben", null);
		// With the timer 1000 ms short of REFRESH_INTERVAL_MS, Ben is not yet drawn and two tiles
		// remain. The next 2000 ms pass the interval, and the redraw shows three tiles.
		ShadowLooper.idleMainLooper(LevActivity_Main.REFRESH_INTERVAL_MS - 1000, TimeUnit.MILLISECONDS);
		idle();
		assertEquals(2, grid.allMembersSection.membersGrid.getChildCount());
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		idle();
		assertEquals(3, grid.allMembersSection.membersGrid.getChildCount());

		member(11L, 104L, "Cleo", null);
		// Cleo is added with the pending section open, and the refresh toggle redraws at once to
		// four tiles on the same controller, without waiting for the timer.
		grid.pendingSection.header.performClick();
		idle();
		main.currentGroup.settings.refreshToggle.performClick();
		idle();
		assertEquals(4, grid.allMembersSection.membersGrid.getChildCount());
	}

	@Test
	public void exitDialogClosesTheScreensThroughTheCloseBroadcast() {
		LevActivity_Main main = familyAndWork();
		// The long click starts the help screen, which is then built from that intent so the exit
		// can be checked to close it as well.
		main.currentGroup.settings.groupController.allMembersSection.header.performLongClick();
		Intent helpIntent = shadowOf(main).getNextStartedActivity();
		LevActivityFrag_Help help = Robolectric.buildActivity(LevActivityFrag_Help.class, helpIntent).setup().get();
		// Back opens the exit dialog. After it is confirmed and the clock moves 600 ms, both the
		// main and help activities are finishing.
		main.onBackPressed();
		idle();
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		idle();
		assertTrue(main.isFinishing());
		assertTrue(help.isFinishing());
	}
}
