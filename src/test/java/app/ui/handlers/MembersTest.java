/*
 * Drives the group page of LevActivity_Main under Robolectric by clicking its views and dialogs.
 * It checks tiles, lists, started intents, the local database and the gateway store inherited from
 * GatewayTests. setUp gives the app device id 5001 and a local group 101, Family, with two
 * members: Me on this device as owner, and Ben. Tests that need the server register a group with
 * AppFixture.registeredGroup, add store members and devices through serverMember and memberDevice,
 * then wait with AppFixture.waitFor until the sync has drawn them. Dialogs are reached through
 * ShadowDialog.getLatestDialog, so each is read right after the click that opened it.
 */
package app.ui.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.LevService_Monitor;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.gateway.GatewayStore;
import testsupport.AppFixture;
import testsupport.GalleryImages;
import testsupport.QueryOnlyProvider;
import testsupport.GatewayTests;

/** Members, messages and the group's dialogs, opened from the group page's sections and menu. */
@RunWith(RobolectricTestRunner.class)
public class MembersTest extends GatewayTests {

	/**
	 * Local group id used by setUp, member() and link(); link rows name it as their registering,
	 * own and source group.
	 */
	static final long GROUP = 101L;

	Lev_ThisApplication app;
	LocalDatabase db;
	LevActivity_Main main;
	/**
	 * Controller of the page openMain lands on; tests that switch groups through groupMenu read it
	 * again, since its sections belong to the current group.
	 */
	GroupLayoutController grid;

	@Before
	public void setUp() {
		// Sends Robolectric's log to standard output; the tests that forbid error logs read
		// ShadowLog.getLogs.
		ShadowLog.stream = System.out;
		app = AppFixture.app();
		// Device id 5001 matches the Me member below, which is why tile 0 is this device and
		// offers no call button.
		AppFixture.asDevice(app, 5001L);
		db = app.localDatabase;
		LocalDatabase.GroupRegisterTable.GroupRow group = AppFixture.group(db, GROUP, "Family");
		group.myPrivacyConsentFlags = 0xFFL;
		AppFixture.insertLocal(db, group);
		member(11L, "Me", 5001L, "+447700900001");
		member(12L, "Ben", 5002L, "+447700900002");
	}

	/**
	 * Adds a local member with a phone of type 1 and a confirmed device. Only the one on device
	 * 5001 gets adminFlag 1, which lets this device edit the other members and the group.
	 */
	void member(long id, String name, long tmmId, String phone) {
		LocalDatabase.MemberTable.MemberRow m = AppFixture.member(db, GROUP, id, name, tmmId);
		m.phone = phone;
		m.phoneType = 1L;
		m.deviceConfirmed = "1";
		m.adminFlag = tmmId == 5001L ? 1L : 0L;
		db.memberTable.insert(m);
	}

	static void idle() {
		AppFixture.idle(20, 50);
	}

	/**
	 * grid is read after idling, so it belongs to the group page shown once launch work has run.
	 */
	void openMain() {
		main = AppFixture.launchMain();
		idle();
		grid = main.currentGroup.settings.groupController;
	}

	/**
	 * Tiles sit in the all-members grid in display order; long clicks on this icon view open the
	 * member editor.
	 */
	View tile(int i) {
		return grid.allMembersSection.membersGrid.getChildAt(i).findViewById(R.id.llSelectMemberIcon);
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static void type(Dialog dialog, int id, String value) {
		((EditText) dialog.findViewById(id)).setText(value);
	}

	String tileLabel(int i) {
		return ((TextView) grid.allMembersSection.membersGrid.getChildAt(i).findViewById(R.id.txtDeviceLabel)).getText().toString();
	}

	@Test
	public void sortChoiceOrdersTheMemberTiles() {
		// Tiles start with Me; sorting by name puts Ben first (B before M), and the descending
		// order puts Me first again, leaving only the descending toggle checked.
		openMain();
		assertEquals("Me", tileLabel(0));
		grid.contactsSection.sortToggle.performClick();
		Dialog sort = ShadowDialog.getLatestDialog();
		// Opened from the contacts section, the sort dialog hides its view-mode row.
		assertEquals(View.GONE, sort.findViewById(R.id.llViewMode).getVisibility());
		sort.findViewById(R.id.tbSortName).performClick();
		idle();
		assertEquals("Ben", tileLabel(0));
		sort.findViewById(R.id.tbSortNameDesc).performClick();
		idle();
		assertEquals("Me", tileLabel(0));
		assertTrue(((android.widget.ToggleButton) sort.findViewById(R.id.tbSortNameDesc)).isChecked());
		assertEquals(false, ((android.widget.ToggleButton) sort.findViewById(R.id.tbSortName)).isChecked());
	}

	@Test
	public void contactSectionsListTheMembersTheyAreFor() {
		// Clinic has no device id, so it is a contact; its phone puts it in the phones list, and
		// its email, web and favourite flag put it in those lists as well.
		LocalDatabase.MemberTable.MemberRow clinic = AppFixture.member(db, GROUP, 13L, "Clinic", null);
		clinic.phone = "+447700900031";
		clinic.email = "desk@clinic.example";
		clinic.web = "clinic.example";
		clinic.setFavourite(true);
		db.memberTable.insert(clinic);
		LocalDatabase.MemberTable.MemberRow dana = AppFixture.member(db, GROUP, 14L, "Dana", 5003L);
		// An unconfirmed device goes to the pending list.
		dana.deviceConfirmed = "0";
		db.memberTable.insert(dana);
		LocalDatabase.MemberTable.MemberRow eve = AppFixture.member(db, GROUP, 15L, "Eve", null);
		// A member with an invite key and no device shows in the invites list.
		eve.inviteKey = 123456L;
		db.memberTable.insert(eve);
		// Set false before launch; with it, one click on the contacts header shows the detail
		// layout.
		app.firstClickContacts = false;
		openMain();
		// Each label is followed by ';'; Me and Ben have phones from setUp and Clinic was given
		// one.
		assertEquals("Me;Ben;Clinic;", AppFixture.texts(grid.phonesSection.listGrid, R.id.txtDeviceLabel));
		assertEquals("Clinic;", AppFixture.texts(grid.emailSection.listGrid, R.id.txtDeviceLabel));
		assertEquals("Clinic;", AppFixture.texts(grid.webSection.listGrid, R.id.txtDeviceLabel));
		assertEquals("Clinic;", AppFixture.texts(grid.favouritesSection.membersGrid, R.id.txtDeviceLabel));
		assertEquals("Dana;", AppFixture.texts(grid.pendingSection.listGrid, R.id.txtDeviceLabel));
		assertEquals("Eve;", AppFixture.texts(grid.invitesSection.listGrid, R.id.txtDeviceLabel));
		grid.contactsSection.sectionLayout.performClick();
		idle();
		assertEquals(View.VISIBLE, grid.contactsSection.detailLayout.getVisibility());
		assertEquals("Clinic;", AppFixture.texts(grid.contactsSection.membersGrid, R.id.txtDeviceLabel));
		View contact = grid.contactsSection.membersGrid.getChildAt(0);
		// The telephone row is the member_tel string, a colon and a space, then the number.
		assertEquals(app.getString(R.string.member_tel) + ": +447700900031", ((TextView) contact.findViewById(R.id.txtMemberDetailTelephone)).getText().toString());
		assertEquals(View.VISIBLE, contact.findViewById(R.id.llEmail).getVisibility());
	}

	@Test
	public void memberDetailsOfferCallWithAPhoneAndTextWithSmsButNotOnMyOwnDevice() {
		member(13L, "Cara", 5003L, "+447700900003");
		LocalDatabase.MemberTable.MemberRow cara = db.memberTable.findDevice(GROUP, 5003L);
		// SMS flags (true, false) give Cara a text button, which Me and Ben lack.
		cara.setSmsFlags(true, false);
		db.memberTable.update(cara);
		openMain();
		android.view.ViewGroup phones = grid.phonesSection.listGrid;
		assertEquals("Me;Ben;Cara;", AppFixture.texts(phones, R.id.txtDeviceLabel));
		// Index 0 is this device, so it offers neither call nor text; Ben can only be called; Cara
		// can be called and texted.
		int[] calls = {View.GONE, View.VISIBLE, View.VISIBLE};
		int[] texts = {View.GONE, View.GONE, View.VISIBLE};
		for (int i = 0; i < 3; i++) {
			assertEquals(calls[i], phones.getChildAt(i).findViewById(R.id.tbPhoneCall).getVisibility());
			assertEquals(texts[i], phones.getChildAt(i).findViewById(R.id.tbPhoneTxt).getVisibility());
		}
		phones.getChildAt(1).findViewById(R.id.tbPhoneCall).performClick();
		android.content.Intent call = shadowOf(main).getNextStartedActivity();
		// Call starts ACTION_DIAL with a tel: URI holding Ben's number; text starts an smsto: URI
		// with Cara's.
		assertEquals(android.content.Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:+447700900002", call.getData().toString());
		phones.getChildAt(2).findViewById(R.id.tbPhoneTxt).performClick();
		assertEquals("smsto:+447700900003", shadowOf(main).getNextStartedActivity().getData().toString());
	}

	@Test
	public void deviceLabelIsSavedAndAnEmptyOneRefused() {
		openMain();
		// The device-label dialog is built directly, with a null argument, once the main activity
		// is up.
		EditMyDeviceLabelDialog label = new EditMyDeviceLabelDialog(null);
		label.editField.setText("");
		// An empty label is refused, and the dialog stays showing.
		label.dialog.positiveButton.performClick();
		assertTrue(label.dialog.dialog.isShowing());
		label.editField.setText("Kitchen tablet");
		label.dialog.positiveButton.performClick();
		idle();
		assertEquals(false, label.dialog.dialog.isShowing());
		assertEquals("Kitchen tablet", app.myDevice.deviceLabel);
		// A saved label goes both to the app's device record and to the MyDefaultDeviceLabel
		// preference.
		assertEquals("Kitchen tablet", app.prefs.getString("MyDefaultDeviceLabel", null));
	}

	@Test
	public void editMemberSavesThroughTheServerCheck() throws Exception {
		// The gallery photo and its picker must exist before the editor's gallery link is clicked.
		putPhotoInTheGallery();
		openMain();
		// A long press on Ben's tile opens the editor, kept in app.editMemberDialog, with Ben's
		// label filled in.
		tile(1).performLongClick();
		idle();
		EditMemberDialog edit = app.editMemberDialog;
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Ben", text(dialog, R.id.editMemberLabel));
		type(dialog, R.id.editMemberLabel, "Benny");
		type(dialog, R.id.editMemberName, "Ben Smith");
		type(dialog, R.id.editMemberPhone, "+447700900009");
		type(dialog, R.id.editMemberEmail, "ben@example.com");
		edit.memberIcon.performClick();
		idle();
		androidx.gridlayout.widget.GridLayout icons = ShadowDialog.getLatestDialog().findViewById(R.id.gridSelectIcon);
		View icon = icons.getChildAt(0).findViewById(R.id.imgThumbnail);
		// Picking icon 0 copies its tag to the member's thumbnailName and to the editor's icon
		// view.
		icon.performClick();
		assertEquals(icon.getTag(), edit.editedMember.thumbnailName);
		assertEquals(icon.getTag(), edit.memberIcon.getTag());
		edit.fromGalleryText.performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		// The picker's result is fed back by hand; the chosen image then gives memberPhoto a tag.
		shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(Uri.parse("content://media/external/images/media/7")));
		idle();
		assertNotNull(edit.memberPhoto.getTag());
		edit.editDialog.positiveButton.performClick();
		idle();
		// The edited copy holds the typed values and the photo tag. No group is registered on the
		// gateway here, so the save fails with btn_save plus toast_no_network and originalMember
		// keeps Ben.
		assertEquals("Benny", edit.editedMember.label);
		assertEquals("Ben Smith", edit.editedMember.name);
		assertEquals("+447700900009", edit.editedMember.phone);
		assertEquals("ben@example.com", edit.editedMember.email);
		assertEquals(edit.memberPhoto.getTag(), edit.editedMember.iconTag);
		assertEquals(View.VISIBLE, edit.errorText.getVisibility());
		assertEquals(app.getString(R.string.btn_save) + ": " + app.getString(R.string.toast_no_network), edit.errorText.getText().toString());
		assertEquals("Ben", edit.originalMember.label);
	}

	@Test
	public void closingTheEditorOfAMemberWithNoPhotoKeepsTheSharedBlankIcon() {
		openMain();
		tile(1).performLongClick();
		idle();
		// The neutral button closes the editor; Ben has no photo, so his tile used the app's
		// shared blank bitmap, which closing must leave unrecycled for the other tiles.
		app.editMemberDialog.editDialog.neutralButton.performClick();
		idle();
		assertTrue(!app.iconSet.blankBitmap.isRecycled());
	}

	@Test
	public void editGroupSavesItsNameAndIcon() {
		openMain();
		grid.groupMenuSection.editButton.performClick();
		idle();
		EditGroupDialog edit = app.editGroupDialog;
		assertEquals("Family", edit.nameEdit.getText().toString());
		edit.nameEdit.setText("Family 2");
		// The icon dialog's negative button is enabled, and picking icon 1 closes the dialog by
		// itself.
		edit.groupIcon.performClick();
		idle();
		Dialog iconDialog = ShadowDialog.getLatestDialog();
		assertTrue(((androidx.appcompat.app.AlertDialog) iconDialog).getButton(Dialog.BUTTON_NEGATIVE).isEnabled());
		androidx.gridlayout.widget.GridLayout icons = iconDialog.findViewById(R.id.gridSelectIcon);
		View icon = icons.getChildAt(1).findViewById(R.id.imgThumbnail);
		icon.performClick();
		idle();
		assertTrue(!iconDialog.isShowing());
		edit.colourText.performClick();
		idle();
		Dialog colours = ShadowDialog.getLatestDialog();
		// The colour dialog tries the server itself, so its error line shows the no-network text;
		// the group dialog's save below still renames the group locally.
		colours.findViewById(R.id.tb_olive).performClick();
		((androidx.appcompat.app.AlertDialog) colours).getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(app.getString(R.string.btn_save) + ": " + app.getString(R.string.toast_no_network), text(colours, R.id.txtError));
		edit.dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		// The new name reaches the current group, the drawer's first entry, the section label and
		// the database row.
		assertEquals("Family 2", main.currentGroup.groupName);
		assertEquals("Family 2", ((TextView) main.groupMenu.getChildAt(0)).getText().toString());
		assertEquals("Family 2", main.currentGroup.settings.groupController.groupMenuSection.groupNameLabel.getText().toString());
		assertEquals("Family 2", LevActivity_Main.findGroupRow(db, GROUP).groupName);
		// A fresh launch reads the chosen icon back as listener.groupId2.
		LevActivity_Main restarted = AppFixture.launchMain();
		idle();
		assertEquals(icon.getTag(), restarted.currentGroup.listener.groupId2);
	}

	@Test
	public void newMessageIsWrittenToTheStory() throws Exception {
		putPhotoInTheGallery();
		openMain();
		// The message toggle opens NewMessageDialog, with a text field and a gallery link.
		grid.myDeviceSection.messageToggle.performClick();
		idle();
		NewMessageDialog message = app.newMessageDialog;
		message.messageText.setText("Back at six");
		message.galleryText.performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		// The gallery link starts ACTION_PICK, which resolves through the ResolveInfo from
		// putPhotoInTheGallery.
		assertEquals(android.content.Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(Uri.parse("content://media/external/images/media/7")));
		idle();
		message.dialogHolder.positiveButton.performClick();
		idle();
		// The message is stored as story event type 121, with the typed text and the photo as
		// content.
		LocalDatabase.StoryEventTable.StoryEventRow sent = storyEvent(121L);
		assertEquals("Back at six", sent.text);
		assertNotNull(sent.content);
	}

	void putPhotoInTheGallery() throws Exception {
		// Writes a 16 by 16 image to the cache folder, grants storage permission and registers an
		// activity for ACTION_PICK on external images, so the pick intent has a target; the tests
		// then answer it with a content URI.
		GalleryImages.put(new java.io.File(app.getCacheDir(), "photo.jpg"), 16, 16);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		android.content.pm.ResolveInfo gallery = new android.content.pm.ResolveInfo();
		gallery.activityInfo = new android.content.pm.ActivityInfo();
		gallery.activityInfo.packageName = "gallery";
		gallery.activityInfo.name = "gallery.Pick";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new android.content.Intent(android.content.Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
	}

	LocalDatabase.StoryEventTable.StoryEventRow storyEvent(long type) {
		LocalDatabase.StoryEventTable events = db.storyEvents;
		// Reads the first story event of the given type; the assert fails if none was written.
		Cursor rs = events.query(events.eventTypeColumn.columnName + "=?", new String[]{String.valueOf(type)}, null, null);
		assertTrue(rs.moveToFirst());
		LocalDatabase.StoryEventTable.StoryEventRow row = events.rowFromCursor(rs);
		rs.close();
		return row;
	}

	@Test
	public void pickAMemberFromTheMapSection() {
		// Set false before launch; a click on the map header then opens the member picker.
		app.firstClickMap = false;
		openMain();
		grid.mapSection.header.performClick();
		idle();
		Dialog picker = ShadowDialog.getLatestDialog();
		android.widget.LinearLayout list = picker.findViewById(R.id.llListMember);
		// Three children: a leading row before the members, then Me and Ben, so child 2 is Ben.
		assertEquals(3, list.getChildCount());
		list.getChildAt(2).findViewById(R.id.tbListItemMemberBtn).performClick();
		android.content.Intent route = shadowOf(main).getNextStartedActivity();
		// Ben's row starts the map in Route mode for him and closes the picker.
		assertEquals("Route", route.getStringExtra("MapMode"));
		assertEquals("Ben", route.getStringExtra("DeviceName"));
		assertTrue(!picker.isShowing());
	}

	@Test
	public void mapPickerLabelsTheMemberWhoseConsentSharesNoLocation() {
		LocalDatabase.MemberTable.MemberRow ada = AppFixture.member(db, GROUP, 13L, "Ada", 5003L);
		// Ada carries 1535, the flags the other tests give sharing members, while Cy keeps the
		// fixture's default; only Cy's row shows the member_location notice.
		ada.flags = 1535L;
		db.memberTable.insert(ada);
		db.memberTable.insert(AppFixture.member(db, GROUP, 14L, "Cy", 5004L));
		app.firstClickMap = false;
		openMain();
		grid.mapSection.header.performClick();
		idle();
		android.view.ViewGroup list = ShadowDialog.getLatestDialog().findViewById(R.id.llListMember);
		String rows = "";
		for (int i = 1; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Each row adds its label, and the private-location text only when that view is shown.
			rows += text(row, R.id.txtMemberLabel) + (row.findViewById(R.id.txtLocationPrivate).isShown() ? " " + text(row, R.id.txtLocationPrivate) : "") + ";";
		}
		assertTrue(rows, rows.contains("Ada;") && rows.contains("Cy " + app.getString(R.string.member_location) + ";"));
	}

	/**
	 * Content provider for ContactsContract.AUTHORITY that answers two queries from two fixed
	 * people. A URI under Phone.CONTENT_URI is a phone lookup, returning a person's id and number
	 * when the selection ends with a space and that id. Any other URI is a name search, in which
	 * the first argument, with % signs removed, must occur in the display name. So %Anna% finds
	 * only Anna Jones, id 1, whose phone lookup then gives +447700900011.
	 */
	public static class PhoneContacts extends QueryOnlyProvider {
		static final String[][] PEOPLE = {{"1", "Anna Jones", "+447700900011"}, {"2", "Carl Brown", "+447700900012"}};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			boolean phones = uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString());
			MatrixCursor rows = phones
					? new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER})
					: new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
			for (String[] p : PEOPLE) {
				if (phones && selection.endsWith(" " + p[0]))
					rows.addRow(new Object[]{p[0], p[2]});
				else if (!phones && p[1].contains(args[0].replace("%", "")))
					rows.addRow(new Object[]{p[0], p[1]});
			}
			return rows;
		}
	}

	@Test
	public void addAMemberFromThePhonesContacts() throws Exception {
		// The registered group becomes the current page, so the new member is sent to that group
		// at the server.
		long anna = AppFixture.registeredGroup(gateway, app);
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		openMain();
		assertEquals(Long.valueOf(anna), main.currentGroup.groupId);
		grid.groupMenuSection.addMemberButton.performClick();
		idle();
		EditMemberDialog edit = app.editMemberDialog;
		assertEquals("", edit.labelEdit.getText().toString());
		// A new member opens the editor in mode 1, with an empty label and no delete button.
		assertEquals(1, edit.editMode);
		assertNull(edit.deleteButtonText);
		edit.searchPhoneText.performClick();
		idle();
		SearchContactsDialog search = app.searchContactsDialog;
		search.searchByNameEdit.setText("Anna");
		search.searchToggle.performClick();
		// Results arrive asynchronously, so the test waits for the rows.
		AppFixture.waitFor(() -> search.resultsLayout.getChildCount() > 0);
		assertEquals(1, search.resultsLayout.getChildCount());
		// Picking the contact fills the label and the phone from the provider.
		search.resultsLayout.getChildAt(0).findViewById(R.id.btnContact).performClick();
		idle();
		assertEquals("Anna Jones", edit.labelEdit.getText().toString());
		assertEquals("+447700900011", edit.phoneEdit.getText().toString());
		edit.editDialog.positiveButton.performClick();
		// On success okLayout shows and errorText stays hidden; the store then holds the member
		// with its label in details[0], and the invite key the server gave is copied to
		// originalMember.
		AppFixture.waitFor(() -> edit.okLayout.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, edit.errorText.getVisibility());
		GatewayStore.Member added = gateway.store.members.values().stream().filter(m -> "Anna Jones".equals(m.details[0])).findFirst().get();
		assertEquals(anna, added.groupId);
		assertEquals("Anna Jones", added.details[0]);
		assertEquals(Long.valueOf(added.inviteKey), edit.originalMember.inviteKey);
	}

	/**
	 * Clicks the keypad buttons named btn plus each digit, looked up by resource name, so "12"
	 * clicks btn1 then btn2.
	 */
	static void press(Dialog dialog, String digits) {
		for (char c : digits.toCharArray())
			dialog.findViewById(dialog.getContext().getResources().getIdentifier("btn" + c, "id", dialog.getContext().getPackageName())).performClick();
	}

	@Test
	public void joinAGroupAndSubscribeToALinkStopAtTheLicenceCheck() {
		openMain();
		// Drawer entry 1 follows the only group, Family, and opens the new group page.
		main.groupMenu.getChildAt(1).performClick();
		idle();
		main.newGroupPage.joinExistingGroupToggle.performClick();
		idle();
		Dialog join = ShadowDialog.getLatestDialog();
		press(join, "12");
		// Two digits are too few, so Enter stays disabled.
		assertTrue(!join.findViewById(R.id.btnEnter).isEnabled());
		join.findViewById(R.id.btnClear).performClick();
		assertEquals(app.getString(R.string.keypad_6_digit_key_required), text(join, R.id.txtKeypadPrompt));
		assertEquals("", text(join, R.id.txtKeypadValue));
		// The keypad takes six digits, so the seventh press is ignored and 123456 remains.
		press(join, "1234567");
		assertEquals("123456", text(join, R.id.txtKeypadValue));
		((androidx.appcompat.app.AlertDialog) join).getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		// The key is sent as the group id and the no-network error shows, while the keypad and the
		// positive button stay for another try.
		assertEquals(123456L, app.tabPageNewGroup.lastGroupId.longValue());
		assertEquals(View.VISIBLE, join.findViewById(R.id.txtError).getVisibility());
		assertTrue(text(join, R.id.txtError).endsWith(": " + app.getString(R.string.toast_no_network)));
		assertEquals(View.VISIBLE, join.findViewById(R.id.llNumericKeypad).getVisibility());
		assertEquals(View.VISIBLE, ((androidx.appcompat.app.AlertDialog) join).getButton(Dialog.BUTTON_POSITIVE).getVisibility());

		// Back on Family, the controller is fetched again for that page.
		main.groupMenu.getChildAt(0).performClick();
		idle();
		grid = main.currentGroup.settings.groupController;
		grid.groupLinksSection.privateLinkButton.performClick();
		idle();
		Dialog link = ShadowDialog.getLatestDialog();
		press(link, "654321");
		((androidx.appcompat.app.AlertDialog) link).getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		// The private link dialog sends 654321 as the group's subscription key and fails the same
		// way with no network.
		assertEquals(654321, main.selectedGroup.subscriptionKey);
		assertTrue(text(link, R.id.txtError).endsWith(": " + app.getString(R.string.toast_no_network)));
		assertEquals(View.VISIBLE, link.findViewById(R.id.llNumericKeypad).getVisibility());
		assertEquals(View.VISIBLE, ((androidx.appcompat.app.AlertDialog) link).getButton(Dialog.BUTTON_POSITIVE).getVisibility());
	}

	/** The key entered on the join keypad of the new group page, the drawer's entry n, and sent; the keypad. */
	Dialog join(int n, String key) {
		main.groupMenu.getChildAt(n).performClick();
		main.newGroupPage.joinExistingGroupToggle.performClick();
		Dialog join = ShadowDialog.getLatestDialog();
		press(join, key);
		((androidx.appcompat.app.AlertDialog) join).getButton(Dialog.BUTTON_POSITIVE).performClick();
		return join;
	}

	/** A member of a group on the server as the member editor sends it: label, no contacts, plain flags. */
	static GatewayStore.Member serverMember(long id, long groupId, String label) {
		GatewayStore.Member m = new GatewayStore.Member();
		m.memberId = id;
		m.groupId = groupId;
		m.details = new Object[] { label, label, "", "", "", "", "", "", "", 0L, 0L, 0L, 0L, "" };
		gateway.store.members.put(id, m);
		return m;
	}

	@Test
	public void joinedGroupAndEditedMemberShowTheServersMembers() throws Exception {
		// This device is registered at the server but belongs to no server group yet.
		GatewayStore.Device me = AppFixture.registered(app);
		GatewayStore.Group club = new GatewayStore.Group();
		club.groupId = 900L;
		club.name = "Club";
		// The club ends a day from now, and Guest's invitation expires with it.
		club.endTimeMs = System.currentTimeMillis() + AppFixture.DAY_MS;
		gateway.store.groups.put(club.groupId, club);
		serverMember(900L, club.groupId, "Coach");
		GatewayStore.Member invited = serverMember(901L, club.groupId, "Guest");
		invited.inviteKey = 246810;
		invited.inviteExpiresMs = club.endTimeMs;
		Robolectric.buildService(LevService_Monitor.class).create();
		openMain();
		// 135790 matches no invitation, so the dialog shows joinerror_invalid_key; 246810 matches
		// Guest's invitation and joins the club.
		Dialog join = join(1, "135790");
		AppFixture.waitFor(() -> text(join, R.id.txtError).equals(app.getString(R.string.joinerror_invalid_key)));
		join.findViewById(R.id.btnClear).performClick();
		press(join, "246810");
		((androidx.appcompat.app.AlertDialog) join).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// The joined Club adds a drawer entry, at index 1, ahead of the new group page.
		AppFixture.waitFor(() -> main.groupMenu.getChildCount() == 3);
		main.groupMenu.getChildAt(1).performClick();
		grid = main.currentGroup.settings.groupController;
		AppFixture.waitFor(() -> grid.allMembersSection.membersGrid.getChildCount() == 2);
		assertEquals("Coach", tileLabel(0));
		assertEquals("Guest", tileLabel(1));

		// Renaming Guest goes to the server; once okText shows, closing the editor redraws the
		// tile with the new label.
		tile(1).performLongClick();
		EditMemberDialog edit = app.editMemberDialog;
		edit.labelEdit.setText("Anna");
		edit.editDialog.positiveButton.performClick();
		AppFixture.waitFor(() -> edit.okText.getVisibility() == View.VISIBLE);
		edit.editDialog.neutralButton.performClick();
		AppFixture.waitFor(() -> "Anna".equals(tileLabel(1)));
	}

	@Test
	public void channelsSetInTheEditorShowOnTheTilesAndContactRows() throws Exception {
		long anna = AppFixture.registeredGroup(gateway, app);
		serverMember(920L, anna, "Shop");
		serverMember(921L, anna, "Cafe");
		openMain();
		AppFixture.waitFor(() -> grid.allMembersSection.membersGrid.getChildCount() == 3);
		// Tile 1 gets a phone ending 0051 and the Android toggle, tile 2 one ending 0052 and the
		// SMS toggle; each save waits for okText before the editor closes.
		for (int i = 1; i <= 2; i++) {
			tile(i).performLongClick();
			EditMemberDialog edit = app.editMemberDialog;
			edit.phoneEdit.setText("+44770090005" + i);
			(i == 1 ? edit.androidToggle : edit.smsToggle).performClick();
			edit.editDialog.positiveButton.performClick();
			AppFixture.waitFor(() -> edit.okText.getVisibility() == View.VISIBLE);
			edit.editDialog.neutralButton.performClick();
		}
		AppFixture.waitFor(() -> tile(2).findViewById(R.id.txtIcoTelSms).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, tile(1).findViewById(R.id.txtIcoTelAndroid).getVisibility());
		assertEquals(View.GONE, tile(1).findViewById(R.id.txtIcoTelSms).getVisibility());
		assertEquals(View.GONE, tile(2).findViewById(R.id.txtIcoTelAndroid).getVisibility());
		// In the contacts list the Android member's phone row uses phoneAndroid22 and the SMS
		// member's row the plain phone22.
		assertEquals(app.iconSet.phoneAndroid22, ((TextView) grid.contactsSection.membersGrid.getChildAt(0).findViewById(R.id.txtMemberDetailTelephone)).getCompoundDrawables()[0]);
		assertEquals(app.iconSet.phone22, ((TextView) grid.contactsSection.membersGrid.getChildAt(1).findViewById(R.id.txtMemberDetailTelephone)).getCompoundDrawables()[0]);
	}

	@Test
	public void membersSyncedFromTheServerAreDrawnWithTheirIconsAndNoError() throws Exception {
		long anna = AppFixture.registeredGroup(gateway, app);
		GatewayStore.Group family = new GatewayStore.Group();
		family.groupId = GROUP;
		// This device's id joins the server copy of Family, so the server's members of GROUP
		// include this device.
		int me = app.myDevice.tmmId.intValue();
		family.deviceTmmIds.add(me);
		gateway.store.groups.put(GROUP, family);
		// Shop, in the registered group, and Coach, in Family, both carry a phone in details[2].
		serverMember(930L, anna, "Shop").details[2] = "+447700900044";
		serverMember(931L, GROUP, "Anna").tmmId = me;
		db.memberTable.insert(AppFixture.member(db, GROUP, 931L, "Anna", (long) me));
		serverMember(932L, GROUP, "Coach").details[2] = "+447700900045";
		openMain();
		// The registered group's page shows Anna then Shop; Shop's phone lights the tel icon
		// without the Android one.
		AppFixture.waitFor(() -> "Anna;Shop;".equals(AppFixture.texts(grid.allMembersSection.membersGrid, R.id.txtDeviceLabel)));
		assertEquals(View.VISIBLE, tile(1).findViewById(R.id.txtIcoTel).getVisibility());
		assertEquals(View.GONE, tile(1).findViewById(R.id.txtIcoTelAndroid).getVisibility());
		assertEquals(View.VISIBLE, grid.myDeviceSection.privateNotice.getVisibility());
		main.groupMenu.getChildAt(1).performClick();
		grid = main.currentGroup.settings.groupController;
		AppFixture.waitFor(() -> AppFixture.texts(grid.allMembersSection.membersGrid, R.id.txtDeviceLabel).contains("Coach;"));
		// No log entry at ERROR or above may appear while members are synced and drawn.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertTrue(item.msg, item.type < android.util.Log.ERROR);
	}

	/** A member device of the group on the server: the privacy consent it saved there and a heartbeat at 35% battery. */
	static GatewayStore.Device memberDevice(int tmmId, long groupId, String label, int consent) {
		GatewayStore.Device device = new GatewayStore.Device();
		device.tmmId = tmmId;
		device.registered = true;
		device.consentFlags.put(groupId, consent);
		device.lastHeartbeatMs = System.currentTimeMillis();
		device.batteryLevel = 35L;
		device.networkState = "1";
		gateway.store.devices.put(tmmId, device);
		gateway.store.groups.get(groupId).deviceTmmIds.add(tmmId);
		serverMember(tmmId, groupId, label).tmmId = tmmId;
		return device;
	}

	/** A long press on tile i, then the editor's Delete answered with the confirm's button; the confirm's text. */
	String delete(int i, int button) {
		tile(i).performLongClick();
		app.editMemberDialog.editDialog.negativeButton.performClick();
		idle();
		Dialog confirm = ShadowDialog.getLatestDialog();
		String message = text(confirm, R.id.txtContent1);
		((androidx.appcompat.app.AlertDialog) confirm).getButton(button).performClick();
		ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
		return message;
	}

	/**
	 * labels lists each tile label followed by ';', in grid order.
	 */
	void waitForTiles(String labels) {
		AppFixture.waitFor(() -> labels.equals(AppFixture.texts(grid.allMembersSection.membersGrid, R.id.txtDeviceLabel)));
	}

	@Test
	public void deleteInTheEditorDeletesAMemberAContactAndAnInvitationAtTheServerAndHere() throws Exception {
		long anna = AppFixture.registeredGroup(gateway, app);
		// Ben is a sharing device, Cafe a plain contact, Guest an invitation with key 246811, and
		// Shop a contact kept to the end.
		memberDevice(7011, anna, "Ben", 1535).deviceName = "Ben's phone";
		serverMember(941L, anna, "Cafe");
		GatewayStore.Member guest = serverMember(942L, anna, "Guest");
		guest.inviteKey = 246811;
		guest.inviteExpiresMs = System.currentTimeMillis() + AppFixture.DAY_MS;
		serverMember(943L, anna, "Shop");
		openMain();
		waitForTiles("Anna;Ben;Cafe;Guest;Shop;");
		tile(1).performLongClick();
		EditMemberDialog edit = app.editMemberDialog;
		assertEquals(app.getString(R.string.editmember_title_edit) + "\nBen", edit.editDialog.titleView.getText().toString());
		// The id line ends with the tmm id 7011 and the group id, joined by dashes.
		assertEquals("011-7-7011-" + anna, edit.idText.getText().toString());
		edit.editDialog.dismiss();
		// For a device member the confirm names its deviceName, not its label.
		assertEquals("Delete member Ben's phone from the group Anna.", delete(1, Dialog.BUTTON_POSITIVE));
		waitForTiles("Anna;Cafe;Guest;Shop;");
		delete(1, Dialog.BUTTON_POSITIVE);
		waitForTiles("Anna;Guest;Shop;");
		// Before deletion, Guest's tile shows its invite key.
		assertEquals("246811", text(grid.allMembersSection.membersGrid.getChildAt(1), R.id.txtIcoKey));
		delete(1, Dialog.BUTTON_POSITIVE);
		waitForTiles("Anna;Shop;");
		// The neutral answer cancels, so Shop stays; Deli, added at the server afterwards, arrives
		// with the next refresh after Shop.
		delete(1, Dialog.BUTTON_NEUTRAL);
		serverMember(944L, anna, "Deli");
		main.refreshTask.run();
		waitForTiles("Anna;Shop;Deli;");
		// The server marks the three deleted members, keeps Shop and removes device 7011 from the
		// group.
		for (long gone : new long[] { 7011L, 941L, 942L })
			assertTrue(gateway.store.members.get(gone).deleted);
		assertNotNull(gateway.store.members.get(943L));
		assertTrue(!gateway.store.groups.get(anna).deviceTmmIds.contains(7011));
		// Drawer entry 2 is the new group page after the two groups, and the deleted invitation's
		// key is now refused.
		Dialog join = join(2, "246811");
		AppFixture.waitFor(() -> text(join, R.id.txtError).equals(app.getString(R.string.joinerror_invalid_key)));
	}

	@Test
	public void deletingMyOwnDeviceLeavesTheGroupAndTheNextGroupsSyncDropsIt() throws Exception {
		AppFixture.registeredGroup(gateway, app);
		int me = app.myDevice.tmmId.intValue();
		GatewayStore.Group club = new GatewayStore.Group();
		club.groupId = 960L;
		club.deviceTmmIds.add(me);
		gateway.store.groups.put(club.groupId, club);
		// This device is Club's only member, both at the server and locally.
		serverMember(961L, club.groupId, "Anna").tmmId = me;
		AppFixture.insertLocal(db, AppFixture.group(db, club.groupId, "Club"));
		db.memberTable.insert(AppFixture.member(db, club.groupId, 961L, "Anna", (long) me));
		// The service is kept for the syncStoryThreadRun call below.
		LevService_Monitor service = Robolectric.buildService(LevService_Monitor.class).create().get();
		openMain();
		main.groupMenu.getChildAt(1).performClick();
		grid = main.currentGroup.settings.groupController;
		waitForTiles("Anna;");
		// Deleting one's own device says "your device" with the device name, and removes it from
		// the group at the server.
		assertEquals("Delete your device Field phone from the group Club.", delete(0, Dialog.BUTTON_POSITIVE));
		AppFixture.waitFor(() -> !club.deviceTmmIds.contains(me));
		// the emptied page asks to sync first, so the groups prompt below is the latest dialog
		waitForTiles("");
		// A heartbeat, a licence for this device and a story sync bring up the groups prompt;
		// accepting it leaves Anna first and only two drawer entries.
		new DbOperations(app.config, app).sendHeartbeat();
		AppFixture.licensed(app, me);
		service.syncStoryThreadRun();
		idle();
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals("Anna", ((TextView) main.groupMenu.getChildAt(0)).getText().toString());
		assertEquals(2, main.groupMenu.getChildCount());
	}

	@Test
	public void aMemberDeletedAtTheServerByAnotherDeviceLeavesWithTheNextMembersSync() throws Exception {
		long anna = AppFixture.registeredGroup(gateway, app);
		memberDevice(7031, anna, "Ada", 1535);
		serverMember(971L, anna, "Cy");
		openMain();
		waitForTiles("Anna;Ada;Cy;");
		// what the owner's other device sends: Ada goes at the server, not here
		assertEquals(1, new DbOperations(app.config, app).deleteGroupMember(7031L, null).returnCode);
		main.refreshTask.run();
		waitForTiles("Anna;Cy;");
	}

	/**
	 * Tab-separated fix line: the current time, gps, the latitude and longitude -0.12, then 8.0,
	 * 0.0 and 0.
	 */
	static String fixAt(double latitude) {
		return System.currentTimeMillis() + "\tgps\t" + latitude + "\t-0.12\t8.0\t0.0\t0";
	}

	@Test
	public void eachMembersDistanceFromMyFixShowsOnItsTileAndInTheMapPicker() throws Exception {
		long anna = AppFixture.registeredGroup(gateway, app);
		// Ada is 0.0027° north of my fix, about 300 m, since one degree of latitude is about 111
		// km; Bo is 0.0225° north, about 2.5 km, shown as 2 km; Cy has no fix.
		memberDevice(7021, anna, "Ada", 1535).trackLog.add(fixAt(51.5027));
		memberDevice(7022, anna, "Bo", 1535).trackLog.add(fixAt(51.5225));
		memberDevice(7023, anna, "Cy", 1535);
		// This device's fix comes from the primary cache row, at 51.5, -0.12.
		app.primaryCache = app.logDatabase.locationTable.new LocationLogRow();
		app.primaryCache.latitude = 51.5;
		app.primaryCache.longitude = -0.12;
		openMain();
		waitForTiles("Anna;Ada;Bo;Cy;");
		// Tile 0 is this device and Cy has no position, so neither shows a distance.
		String[] distances = { "", "300 m", "2 km", "" };
		for (int i = 0; i < 4; i++) {
			TextView distance = grid.allMembersSection.membersGrid.getChildAt(i).findViewById(R.id.txtDeviceDistanceFromMe);
			assertEquals(distances[i], distance.getVisibility() == View.VISIBLE ? distance.getText().toString() : "");
		}
		app.firstClickMap = false;
		grid.mapSection.header.performClick();
		idle();
		android.widget.LinearLayout list = ShadowDialog.getLatestDialog().findViewById(R.id.llListMember);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView distance = list.getChildAt(i).findViewById(R.id.txtDeviceDistanceFromMe);
			shown.append(distance.getVisibility() == View.VISIBLE ? distance.getText() : "").append(';');
		}
		// The picker repeats the tiles' distances after its leading row, which shows none.
		assertEquals(";;300 m;2 km;;", shown.toString());
	}

	@Test
	public void tilesShowWhatEachMembersConsentSharesAndMyNoticeFollowsMine() throws Exception {
		long anna = AppFixture.registeredGroup(gateway, app);
		memberDevice(7001, anna, "Ada", 1535);
		// 1535 & ~8 & ~64 = 1463, so Bea lacks two consent bits Ada has, and her tile then shows
		// the place-private notice and no battery.
		memberDevice(7002, anna, "Bea", 1535 & ~8 & ~64);
		serverMember(7009L, anna, "Shop");
		openMain();
		AppFixture.waitFor(() -> "Anna;Ada;Bea;Shop;".equals(AppFixture.texts(grid.allMembersSection.membersGrid, R.id.txtDeviceLabel)));
		// The notice on Me shows member_private while this device has saved no consent for the
		// group.
		assertTrue(grid.myDeviceSection.privateNotice.isShown());
		assertEquals(app.getString(R.string.member_private), grid.myDeviceSection.privateNotice.getText().toString());
		app.firstClickMembers = false;
		// With firstClickMembers cleared, a click on the members header shows each tile's
		// member-name line; for this device it is the device name.
		grid.allMembersSection.header.performClick();
		idle();
		String[] names = { "Field phone", "Ada", "Bea", "Shop" };
		for (int i = 0; i < 4; i++) {
			assertTrue(tile(i).findViewById(R.id.txtIcoMemberName).isShown());
			assertEquals(names[i], text(tile(i), R.id.txtIcoMemberName));
		}
		assertTrue(tile(0).findViewById(R.id.txtDeviceIsOwnerOrMe).isShown());
		assertEquals("Me, Owner", text(tile(0), R.id.txtDeviceIsOwnerOrMe));
		View ada = tile(1), bea = tile(2), shop = tile(3);
		assertTrue(!ada.findViewById(R.id.txtPlacePrivate).isShown());
		assertTrue(text(ada, R.id.txtIcoBatInfo).startsWith("35%"));
		assertTrue(bea.findViewById(R.id.txtPlacePrivate).isShown());
		assertEquals(app.getString(R.string.member_place_private), text(bea, R.id.txtPlacePrivate));
		assertEquals("", text(bea, R.id.txtIcoBatInfo));
		// Shop has no device, so its tile uses the non-device layout in place of the normal one.
		assertTrue(shop.findViewById(R.id.rlIcoNonDevice).isShown() && !shop.findViewById(R.id.rlIcoNormal).isShown());
		// Location consent and permission are set before the privacy dialog is used.
		app.setLastLocationConsent("MembersTest", true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		grid.myDeviceSection.sharingToggle2.performClick();
		idle();
		Dialog privacy = ShadowDialog.getLatestDialog();
		// Clicking the seven privacy toggles and saving sends this device's consent. The dialog's
		// error line ends with btn_ok once the server accepts it, and after refreshTask the
		// private notice is gone.
		for (int id : new int[] { R.id.tbPrivacyLocation, R.id.tbPrivacyWifi, R.id.tbPrivacyApp, R.id.tbPrivacyBattery,
				R.id.tbPrivacyMotion, R.id.tbPrivacyDisplay, R.id.tbPrivacySOS })
			privacy.findViewById(id).performClick();
		((androidx.appcompat.app.AlertDialog) privacy).getButton(Dialog.BUTTON_POSITIVE).performClick();
		AppFixture.waitFor(() -> text(privacy, R.id.txtError).endsWith(app.getString(R.string.btn_ok)));
		main.refreshTask.run();
		AppFixture.waitFor(() -> grid.myDeviceSection.privateNotice.getVisibility() == View.GONE);
	}

	@Test
	public void aMembersHeartbeatAndPositionReachItsTileAndContactsWithAPhoneDrawWithNoError() throws Exception {
		long anna = AppFixture.registeredGroup(gateway, app);
		// Home is centred on 51.5, -0.12 with a 100 m radius.
		GatewayStore.Place home = new GatewayStore.Place();
		home.placeId = 950L;
		home.groupId = anna;
		home.label = "Home";
		home.latitude = 51.5;
		home.longitude = -0.12;
		home.midRadius = 100.0;
		gateway.store.places.put(home.placeId, home);
		GatewayStore.Device kim = memberDevice(7003, anna, "Kim", 1535);
		kim.sosFlag = "SOS_ON";
		// Kim's fix is 0.0004° north and 0.0001° west of Home, about 45 m away and inside the
		// radius, so the tile shows the entry icon and Home.
		kim.trackLog.add(System.currentTimeMillis() + "\tgps\t51.5004\t-0.1201\t8.0\t0.0\t" + anna);
		serverMember(951L, anna, "Shop");
		openMain();
		AppFixture.waitFor(() -> "Anna;Kim;Shop;".equals(AppFixture.texts(grid.allMembersSection.membersGrid, R.id.txtDeviceLabel)));
		// Shop gets a phone through the editor; waiting for its tel icon lets the tile list
		// settle.
		tile(2).performLongClick();
		EditMemberDialog edit = app.editMemberDialog;
		edit.phoneEdit.setText("+447700900061");
		edit.editDialog.positiveButton.performClick();
		AppFixture.waitFor(() -> edit.okText.getVisibility() == View.VISIBLE);
		edit.editDialog.neutralButton.performClick();
		AppFixture.waitFor(() -> tile(2).findViewById(R.id.txtIcoTel).getVisibility() == View.VISIBLE);
		View tile = grid.allMembersSection.membersGrid.getChildAt(1);
		// The heartbeat's battery of 35 starts the battery text, and SOS_ON shows the SOS view on
		// Kim's tile.
		assertTrue(text(tile, R.id.txtIcoBatInfo).startsWith("35%"));
		assertEquals(View.VISIBLE, tile.findViewById(R.id.txtSOS).getVisibility());
		assertEquals(View.VISIBLE, tile.findViewById(R.id.txtEntryIcon).getVisibility());
		assertTrue(text(tile, R.id.txtEntryInfo).startsWith("Home"));
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertTrue(item.msg, item.type < android.util.Log.ERROR);
	}

	@Test
	public void contactWebAndPatientListsKeepTheirRowsWhenSectionsCloseAndReopen() {
		LocalDatabase.MemberTable.MemberRow lee = AppFixture.member(db, GROUP, 13L, "Dr Lee", null);
		// Dr Lee, with a web address and info1 visible, belongs in the contacts, web and patients
		// lists.
		lee.web = "lee.example";
		lee.setInfo1Visible(true);
		db.memberTable.insert(lee);
		app.firstClickContacts = false;
		openMain();
		// Carl is added after launch, and only the contacts list, rebuilt on opening, shows him.
		db.memberTable.insert(AppFixture.member(db, GROUP, 14L, "Carl", null));
		View[] headers = { grid.contactsSection.sectionLayout, grid.webSection.header, grid.patientsSection.sectionLayout };
		android.view.ViewGroup[] lists = { grid.contactsSection.membersGrid, grid.webSection.listGrid, grid.patientsSection.membersGrid };
		String[] rows = { "Dr Lee;Carl;", "Dr Lee;", "Dr Lee;" };
		// Each section is opened, checked and closed again, so the next header starts from a
		// closed page.
		for (int i = 0; i < 3; i++) {
			headers[i].performClick();
			idle();
			assertEquals(rows[i], AppFixture.texts(lists[i], R.id.txtDeviceLabel));
			headers[i].performClick();
			idle();
		}
	}

	/**
	 * Runs in landscape; the dialogs reached from the device section and the group menu must all
	 * open there.
	 */
	@Test
	@Config(qualifiers = "land")
	public void deviceAndGroupMenusOpenReportEmojiPrivacyColourAndCostDialogs() {
		openMain();
		GroupLayoutController.MyDeviceSection me = grid.myDeviceSection;
		me.activityReportToggle.performClick();
		idle();
		Dialog report = ShadowDialog.getLatestDialog();
		report.findViewById(R.id.txtMotionReport).performClick();
		String waiting = app.getString(R.string.story_event_activity_report) + " ...";
		// The report text first reads the activity-report string plus " ...", so the test waits
		// until it changes.
		AppFixture.waitFor(() -> !text(report, R.id.txtDeviceDetailMotionMore).equals(waiting));
		report.dismiss();

		// The first emoji toggle shows a prompt whose positive button opens category choices;
		// picking art stores emojiPrefix plus prefixArt in EmojiCategories.
		me.emojiToggle.performClick();
		idle();
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.tbCategoryEmojiArt).performClick();
		assertEquals(app.iconSet.emojiPrefix + app.iconSet.prefixArt, app.prefs.getString("EmojiCategories", null));
		ShadowDialog.getLatestDialog().dismiss();

		// The second toggle goes to the emoji grid; tile 2's tag is the emoji that, once
		// confirmed, is written as story event type 120 and closes the picker.
		me.emojiToggle.performClick();
		idle();
		Dialog picker = ShadowDialog.getLatestDialog();
		androidx.gridlayout.widget.GridLayout emojis = picker.findViewById(R.id.gridSelectIcon);
		View tile = emojis.getChildAt(2);
		String emoji = (String) tile.findViewById(R.id.imgEmoji).getTag();
		tile.findViewById(R.id.imgEmojiTile).performClick();
		idle();
		Dialog confirm = ShadowDialog.getLatestDialog();
		((androidx.appcompat.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
		idle();
		assertEquals(emoji, storyEvent(120L).content);
		assertTrue(!picker.isShowing());

		me.sharingToggle2.performClick();
		idle();
		Dialog privacy = ShadowDialog.getLatestDialog();
		privacy.findViewById(R.id.tbPrivacyWifi).performClick();
		// Changing one privacy toggle shows the positive button.
		assertEquals(View.VISIBLE, ((androidx.appcompat.app.AlertDialog) privacy).getButton(Dialog.BUTTON_POSITIVE).getVisibility());
		privacy.dismiss();

		grid.groupMenuSection.themeButton.performClick();
		idle();
		Dialog theme = ShadowDialog.getLatestDialog();
		// The theme button opens the group colour dialog, whose olive toggle becomes checked on
		// click.
		assertEquals(app.getString(R.string.dialog_colour_select_group_colour), ((TextView) theme.findViewById(R.id.alertTitle)).getText().toString());
		theme.findViewById(R.id.tb_olive).performClick();
		assertTrue(((android.widget.ToggleButton) theme.findViewById(R.id.tb_olive)).isChecked());
		theme.dismiss();

		// The credit button starts the shop activity, which is built from that intent; its cost
		// editor's title ends with a newline and the group name, Family.
		grid.groupMenuSection.creditButton.performClick();
		idle();
		android.content.Intent shop = shadowOf(main).getNextStartedActivity();
		com.torrenia.mobility.levmobility.LevActivityFrag_Iab iab = Robolectric.buildActivity(com.torrenia.mobility.levmobility.LevActivityFrag_Iab.class, shop).setup().get();
		idle();
		iab.groupCostEditButton.performClick();
		idle();
		Dialog cost = ShadowDialog.getLatestDialog();
		assertTrue(cost.isShowing());
		assertTrue(((TextView) cost.findViewById(R.id.alertTitle)).getText().toString().endsWith("\nFamily"));
	}

	@Test
	public void onlyTheOwnerOrTheMemberEditsAndEmptyNamesOrMessagesAreRefused() {
		LocalDatabase.MemberTable.MemberRow me = db.memberTable.findDevice(GROUP, 5001L);
		// Without the admin flag this device may edit only its own member.
		me.adminFlag = 0L;
		db.memberTable.update(me);
		openMain();
		tile(1).performLongClick();
		idle();
		// No editor is created for another member, nor for the group.
		assertNull(app.editMemberDialog);
		grid.groupMenuSection.editButton.performClick();
		idle();
		assertNull(app.editGroupDialog);

		tile(0).performLongClick();
		idle();
		EditMemberDialog edit = app.editMemberDialog;
		assertEquals("Me", edit.labelEdit.getText().toString());
		// An empty label hides the save button; a click anyway shows editmember_please_enter_name,
		// keeps the label Me and leaves the edit layout open.
		edit.labelEdit.setText("");
		assertEquals(View.GONE, edit.editDialog.positiveButton.getVisibility());
		edit.editDialog.positiveButton.performClick();
		idle();
		assertTrue(edit.errorText.getText().toString().startsWith(app.getString(R.string.editmember_please_enter_name)));
		assertEquals("Me", edit.editedMember.label);
		assertEquals(View.VISIBLE, edit.editLayout.getVisibility());
		edit.editDialog.dismiss();

		grid.myDeviceSection.messageToggle.performClick();
		idle();
		NewMessageDialog message = app.newMessageDialog;
		// Sending with neither text nor photo shows the message error and keeps the dialog.
		message.dialogHolder.positiveButton.performClick();
		idle();
		assertEquals(app.getString(R.string.message_please_enter_message_or_photo), message.errorText.getText().toString());
		assertNotNull(message.dialogHolder);
	}

	/**
	 * Adds a link row of GROUP that expires in one hour with an SMS-capable phone; a target id
	 * puts it in the subscribers list and a key in the subscription keys list.
	 */
	void link(long id, String name, Long targetId, Long key) {
		LocalDatabase.GroupLinkTable links = db.groupLinkTable;
		LocalDatabase.GroupLinkTable.LocatedGroupLink l = links.new LocatedGroupLink();
		l.linkId = id;
		l.linkName = name;
		l.regGroupId = GROUP;
		l.myGroupId = GROUP;
		l.sourceId = GROUP;
		l.targetId = targetId;
		l.subscriptionKey = key;
		l.expiryTime = System.currentTimeMillis() + 3600000L;
		l.phone = "+447700900021";
		l.smsCapable = 1L;
		links.insertValues(links.toContentValues(l));
	}

	LocalDatabase.GroupLinkTable.LocatedGroupLink readLink(long id) {
		LocalDatabase.GroupLinkTable links = db.groupLinkTable;
		Cursor rs = links.query(links.linkIdColumn.columnName + "=?", new String[]{String.valueOf(id)}, null, null);
		// Returns null once the row is deleted.
		LocalDatabase.GroupLinkTable.LocatedGroupLink row = rs.moveToFirst() ? links.rowFromCursor(rs) : null;
		rs.close();
		return row;
	}

	Dialog openLink(android.widget.LinearLayout list) {
		grid = main.currentGroup.settings.groupController;
		// The links section is opened only if hidden or its list is empty, so a later call does
		// not close it again.
		if (grid.groupLinksSection.linksDetail.getVisibility() != View.VISIBLE || list.getChildCount() == 0)
			grid.groupLinksSection.linksGrid.performClick();
		AppFixture.waitFor(() -> list.getChildCount() > 0);
		// A click on the first row opens the link detail dialog.
		list.getChildAt(0).performClick();
		idle();
		return ShadowDialog.getLatestDialog();
	}

	void confirm(Dialog detail, int button) {
		// Presses an action in the detail dialog, then the positive button of the confirm that
		// follows, and runs the looper so the change is saved.
		detail.findViewById(button).performClick();
		idle();
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
		idle();
	}

	@Test
	public void groupLinkDetailBlocksUnblocksDeletesAndSendsTheKey() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		app.useGroupLinks = true;
		link(31L, "Clinic", 202L, null);
		link(32L, "Visitors", null, 123456L);
		openMain();
		Dialog detail = openLink(grid.groupLinksSection.subscribersList);
		// The id joins link 31, group 101 and target 202.
		assertEquals("LinkID: 31-101-202", text(detail, R.id.txtGroupLinkID));
		assertEquals(View.GONE, detail.findViewById(R.id.tbLinkUnblock).getVisibility());
		confirm(detail, R.id.tbLinkBlock);
		// Blocking stores this group as blockedByGroupId, unblocking clears it and deleting
		// removes the row; the links section stays open after each.
		assertEquals(Long.valueOf(GROUP), readLink(31L).blockedByGroupId);
		assertEquals(View.VISIBLE, grid.groupLinksSection.linksDetail.getVisibility());

		detail = openLink(grid.groupLinksSection.subscribersList);
		assertEquals(View.GONE, detail.findViewById(R.id.tbLinkBlock).getVisibility());
		confirm(detail, R.id.tbLinkUnblock);
		assertNull(readLink(31L).blockedByGroupId);
		assertEquals(View.VISIBLE, grid.groupLinksSection.linksDetail.getVisibility());

		detail = openLink(grid.groupLinksSection.subscribersList);
		confirm(detail, R.id.tbLinkDelete);
		assertNull(readLink(31L));
		assertEquals(View.VISIBLE, grid.groupLinksSection.linksDetail.getVisibility());

		detail = openLink(grid.groupLinksSection.subscriptionKeysList);
		// The key link sends 123456 by SMS to the link's phone and by ACTION_SENDTO e-mail.
		detail.findViewById(R.id.tbLinkPublishSMS).performClick();
		android.content.Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals("smsto:+447700900021", sms.getData().toString());
		assertTrue(sms.getStringExtra("sms_body").contains("123456"));
		detail.findViewById(R.id.tbLinkPublishEmail).performClick();
		android.content.Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getStringExtra(android.content.Intent.EXTRA_TEXT).contains("123456"));
		confirm(detail, R.id.tbLinkDelete);
		assertNull(readLink(32L));
		assertEquals(View.VISIBLE, grid.groupLinksSection.linksDetail.getVisibility());
	}

	@Test
	public void linkInviteMakesANewSubscriptionKeyOnTheServer() throws Exception {
		long anna = AppFixture.registeredGroup(gateway, app);
		app.useGroupLinks = true;
		openMain();
		grid.groupLinksSection.linksGrid.performClick();
		idle();
		grid.groupLinksSection.inviteLinkButton.performClick();
		// The invite is made at the server, so the test waits for the key list to fill.
		AppFixture.waitFor(() -> grid.groupLinksSection.subscriptionKeysList.getChildCount() > 0);
		assertEquals(View.VISIBLE, grid.groupLinksSection.linksDetail.getVisibility());
		LocalDatabase.GroupLinkTable links = db.groupLinkTable;
		Cursor rs = links.query(links.regGroupIdColumn.columnName + "=?", new String[]{String.valueOf(anna)}, null, null);
		assertTrue(rs.moveToFirst());
		LocalDatabase.GroupLinkTable.LocatedGroupLink key = links.rowFromCursor(rs);
		rs.close();
		// The local key row matches the server group's subscriptionKey and expires later than now.
		assertEquals(Long.valueOf(gateway.store.groups.get(anna).subscriptionKey), key.subscriptionKey);
		assertTrue(key.expiryTime > System.currentTimeMillis());
	}

	@Test
	public void linkBlockedByAnotherGroupOrWithAnExpiredKeyOffersNoActions() {
		app.useGroupLinks = true;
		link(33L, "Pharmacy", 203L, null);
		LocalDatabase.GroupLinkTable.LocatedGroupLink blocked = readLink(33L);
		// Blocked by group 999, not by this one, so the detail offers no block, unblock or delete.
		blocked.blockedByGroupId = 999L;
		db.groupLinkTable.updateValues(db.groupLinkTable.toContentValues(blocked), blocked.rowId);
		link(34L, "Old key", null, 654321L);
		LocalDatabase.GroupLinkTable.LocatedGroupLink expired = readLink(34L);
		// Expired a minute ago, the key can still be deleted but not published.
		expired.expiryTime = System.currentTimeMillis() - 60000L;
		db.groupLinkTable.updateValues(db.groupLinkTable.toContentValues(expired), expired.rowId);
		openMain();
		Dialog detail = openLink(grid.groupLinksSection.subscribersList);
		assertEquals(View.GONE, detail.findViewById(R.id.tbLinkBlock).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.tbLinkUnblock).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.tbLinkDelete).getVisibility());
		detail.dismiss();

		detail = openLink(grid.groupLinksSection.subscriptionKeysList);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.tbLinkDelete).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.tbLinkPublishSMS).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.tbLinkPublishEmail).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.llPublishInstructions).getVisibility());
	}
}
