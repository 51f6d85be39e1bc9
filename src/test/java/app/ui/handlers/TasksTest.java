/*
 * Robolectric tests of a group's tasks: the tasks section, the template picker, the task editor
 * held in app.editTaskDialog and the detail menu held in app.taskDetailMenu. setUp marks this
 * device registered under ME with a licence that ended an hour ago and stores one group with
 * member "Me" on this device; tests add templates with task() and their actions with action().
 * Saves in tests without AppFixture.registered or registeredGroup stop at the expired licence,
 * which assertSaveStopsAtTheLicence checks through the log; the others reach the gateway store,
 * and saved() waits for the editor to close. Rows are found by label text that AppFixture.texts
 * joins with ';'.
 */
package app.ui.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrenia.mobility.levmobility.LevActivityFrag_EditImage;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Timestamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import testsupport.AppFixture;
import testsupport.GalleryImages;
import testsupport.GatewayTests;
import standin.gateway.GatewayStore;

/** The tasks of a group: its section, new tasks, the task editor, the task detail menu and templates. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest extends GatewayTests {

	static final long GROUP = 41L;
	/**
	 * One hour in milliseconds, used for schedule times and the licence expiry.
	 */
	static final long HOUR = 3600000L;
	static final int ME = 1001;

	/**
	 * Static, so ids keep rising across tests in one JVM; the first task gets 501.
	 */
	static long lastTaskId = 500L;

	Lev_ThisApplication app;
	LevActivity_Main main;
	GroupPage page;

	@Before
	public void setUp() {
		app = AppFixture.app();
		// Registered with a licence expiry one hour in the past; loadState runs after the commit
		// so the event queue sees these values.
		app.prefs.edit().putBoolean("IsRegistered", true).putInt("TMM_ID", ME).putString("RegDeviceID", String.valueOf(ME))
				.putLong("LicenseExpires_ms", System.currentTimeMillis() - HOUR).commit();
		app.eventQueue.loadState();
		AppFixture.asDevice(app, ME);
		LocalDatabase db = app.localDatabase;
		AppFixture.insertLocal(db, AppFixture.group(db, GROUP, "Family"));
		LocalDatabase.MemberTable.MemberRow me = AppFixture.member(db, GROUP, 7L, "Me", app.myDevice.tmmId);
		me.androidPhone = 1L;
		db.memberTable.insert(me);
	}

	LocalDatabase.TaskTemplateTable.TaskRecord task(String name, Long next, Long ended) {
		LocalDatabase.TaskTemplateTable t = app.localDatabase.taskTemplates;
		LocalDatabase.TaskTemplateTable.TaskRecord task = t.new TaskRecord();
		task.regGroupId = GROUP;
		// Takes the next static id; next and ended may be null, and
		// tasksSectionListsTheGroupsTasks shows which list each combination lands in.
		task.taskId = ++lastTaskId;
		task.iconName = "emoji_task_task_709_list_48";
		task.presetId = 224;
		task.name = name;
		task.nextscheduled_ms = next;
		task.endedtimestamp_ms = ended;
		task.enabled = 1L;
		task.flags = 0L;
		task.actionFlags = 0L;
		task.createdAt = new Timestamp(System.currentTimeMillis());
		task.updatedAt = task.createdAt;
		t.insert(task);
		return task;
	}

	void openMain() {
		main = AppFixture.launchMain();
		ShadowLooper.idleMainLooper();
		page = main.currentGroup.settings;
		assertNotNull(page);
	}

	void idle() {
		AppFixture.idle(10, 30);
	}

	@Test
	public void tasksSectionListsTheGroupsTasks() {
		// One task for each list: due an hour ago, scheduled five hours ahead, no time, and ended
		// an hour ago after starting two hours ago.
		long now = System.currentTimeMillis();
		task("Due", now - HOUR, null);
		task("Later", now + 5 * HOUR, null);
		task("Someday", null, null);
		task("Finished", now - 2 * HOUR, now - HOUR);
		openMain();
		idle();
		GroupLayoutController.AppAccessSection tasks = page.groupController.tasksSection;
		assertEquals("Me", tasks.memberLabelText.getText().toString());
		tasks.sectionHeaderLayout.performClick();
		idle();
		assertEquals(View.VISIBLE, tasks.sectionDetailLayout.getVisibility());
		assertEquals("Due;", AppFixture.texts(tasks.myTasksDueLayout, R.id.txtTaskTextTopLeft));
		assertEquals("Later;", AppFixture.texts(tasks.myTasksScheduledLayout, R.id.txtTaskTextTopLeft));
		assertEquals("Someday;", AppFixture.texts(tasks.myTasksNotScheduledLayout, R.id.txtTaskTextTopLeft));
		assertEquals("Finished;", AppFixture.texts(tasks.myTasksEndedLayout, R.id.txtTaskTextTopLeft));
		// The due heading ends with its count, (1); notScheduledCount is 4 as asserted.
		assertTrue(tasks.myTasksDueText.getText().toString().endsWith("(1)"));
		assertEquals(4, tasks.notScheduledCount);
		// Checked by hand first, so the click toggles it back off.
		tasks.filterTasksButton.setChecked(true);
		tasks.filterTasksButton.performClick();
		assertEquals(false, tasks.filterTasksButton.isChecked());
		tasks.backButton.performClick();
		idle();
		assertEquals(View.GONE, tasks.sectionDetailLayout.getVisibility());
	}

	GroupLayoutController.AppAccessSection openTasks() {
		openMain();
		GroupLayoutController.AppAccessSection tasks = page.groupController.tasksSection;
		tasks.sectionHeaderLayout.performClick();
		idle();
		return tasks;
	}

	/**
	 * Scans every captured log message for text; messages may be null.
	 */
	static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.msg != null && item.msg.contains(text))
				return true;
		return false;
	}

	void assertSaveStopsAtTheLicence(EditTaskDialog edit) {
		// The licence from setUp has expired, so the save logs it and the editor's error shows the
		// save label joined to the no-network text.
		edit.layoutDialog.positiveButton.performClick();
		idle();
		assertTrue(logged("License Expired"));
		assertEquals(app.getString(R.string.btn_save) + ": " + app.getString(R.string.toast_no_network), edit.errorText.getText().toString());
	}

	@Test
	public void newTaskFromATemplateButtonPreviewsThenSaves() {
		GroupLayoutController.AppAccessSection tasks = openTasks();
		tasks.editTasksButton.performClick();
		android.app.Dialog picker = ShadowDialog.getLatestDialog();
		// Custom1 opens the editor with its preset name, the page's group and the start action on;
		// the stopped save adds no row.
		picker.findViewById(R.id.tbTasksAddTaskCustom1).performClick();
		EditTaskDialog edit = app.editTaskDialog;
		assertTrue(edit.layoutDialog.dialog.isShowing());
		assertEquals(app.getString(R.string.edittask_preset_custom1), edit.taskNameEdit.getText().toString());
		assertEquals(Long.valueOf(GROUP), edit.taskRecord.regGroupId);
		assertTrue(edit.actionStartToggle.isChecked());
		assertSaveStopsAtTheLicence(edit);
		assertEquals(0, tasks.myTasksNotScheduledLayout.getChildCount());
	}

	@Test
	public void presetTileOpensItsTaskInTheEditor() {
		// With both flags set the general template grid is hidden, and the first tile of
		// gridSelectTaskTemplate24 opens the medicine preset.
		app.taskPresetsEnabled = true;
		app.isTrustedWellbeing = true;
		openTasks().editTasksButton.performClick();
		android.app.Dialog picker = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, picker.findViewById(R.id.gridSelectTaskTemplate).getVisibility());
		android.view.ViewGroup tiles = picker.findViewById(R.id.gridSelectTaskTemplate24);
		tiles.getChildAt(0).findViewById(R.id.llListItemTaskPresetBtn).performClick();
		EditTaskDialog edit = app.editTaskDialog;
		assertTrue(edit.layoutDialog.dialog.isShowing());
		assertEquals(app.getString(R.string.edittask_preset_24_medicine), edit.taskNameEdit.getText().toString());
	}

	@Test
	public void templatePickerShowsNoMemberBlockAndMyTasksMenuShowsMyRow() {
		GroupLayoutController.AppAccessSection tasks = openTasks();
		tasks.editTasksButton.performClick();
		android.app.Dialog picker = ShadowDialog.getLatestDialog();
		// The picker shows the custom button but no member row; the member filter button opens the
		// detail menu with Me's row and a label of the tasks section title plus " : Me".
		assertTrue(picker.findViewById(R.id.tbTasksAddTaskCustom1).isShown());
		assertTrue(!picker.findViewById(R.id.llListItemMember).isShown());
		picker.dismiss();
		tasks.filterByMemberButton.performClick();
		idle();
		assertTrue(app.taskDetailMenu.memberItemLayout.isShown());
		assertEquals(app.getString(R.string.section_tasks) + " : Me", app.taskDetailMenu.memberLabelText.getText().toString());
	}

	@Test
	public void copyATaskAndSaveItAsANewTemplate() throws Exception {
		// Registers at the gateway, binds Me to this device and seeds the gateway with a template
		// under the local task's id.
		GatewayStore.Device device = AppFixture.registered(app);
		meIsThisDevice();
		gateway.store.templates.clear();
		LocalDatabase.TaskTemplateTable.TaskRecord walk = task("Walk dog", System.currentTimeMillis() + 3 * HOUR, null);
		GatewayStore.Template original = new GatewayStore.Template();
		original.templateId = walk.taskId;
		original.ownerTmmId = device.tmmId;
		original.name = "Walk dog";
		gateway.store.templates.put(walk.taskId, original);
		GroupLayoutController.AppAccessSection tasks = openTasks();
		TaskDetailMenu menu = openTask(tasks, tasks.myTasksScheduledLayout);
		// The detail menu's negative button opens a copy in the editor with flag bit 2 set; saving
		// under a new name adds a second gateway template and leaves the seeded template's name
		// alone.
		menu.selectDialog.negativeButton.performClick();
		EditTaskDialog copy = app.editTaskDialog;
		assertEquals("Walk dog", copy.taskNameEdit.getText().toString());
		assertTrue((copy.taskRecord.flags & 2L) != 0);
		copy.taskNameEdit.setText("Walk dog (copy)");
		copy.layoutDialog.positiveButton.performClick();
		AppFixture.waitFor(() -> gateway.store.templates.size() == 2);
		assertEquals("Walk dog", original.name);
		assertTrue(gateway.store.templates.values().stream().anyMatch(t -> t != original && "Walk dog (copy)".equals(t.name)));
	}

	LocalDatabase.TaskTable.TaskAction action(LocalDatabase.TaskTemplateTable.TaskRecord task) {
		LocalDatabase.TaskTable t = app.localDatabase.taskTable;
		LocalDatabase.TaskTable.TaskAction action = t.new TaskAction();
		action.regGroupId = GROUP;
		action.fromTemplateId = task.taskId;
		// The action belongs to this device; its slot and creation time are the template's next
		// scheduled time, null when it has none.
		action.actormember_id = app.myDevice.deviceId;
		action.eventslot_ms = task.nextscheduled_ms;
		action.created_ms = task.nextscheduled_ms;
		t.insert(action);
		return action;
	}

	TaskDetailMenu openTask(GroupLayoutController.AppAccessSection tasks, LinearLayout list) {
		// Clicks the first row of list, so callers must pass a list that has one.
		list.getChildAt(0).findViewById(R.id.llListItemTaskTemplateBtn).performClick();
		idle();
		assertNotNull(app.taskDetailMenu);
		return app.taskDetailMenu;
	}

	@Test
	public void editATask() {
		LocalDatabase.TaskTemplateTable.TaskRecord walk = task("Walk dog", System.currentTimeMillis() + 3 * HOUR, null);
		GroupLayoutController.AppAccessSection tasks = openTasks();
		TaskDetailMenu menu = openTask(tasks, tasks.myTasksScheduledLayout);
		// Positive opens the editor on the task; an empty name hides the save button, and clicking
		// it anyway shows the enter-name error.
		menu.selectDialog.positiveButton.performClick();
		EditTaskDialog edit = app.editTaskDialog;
		assertEquals("Walk dog", edit.taskNameEdit.getText().toString());
		edit.taskNameEdit.setText("");
		assertEquals(View.GONE, edit.layoutDialog.positiveButton.getVisibility());
		edit.layoutDialog.positiveButton.performClick();
		assertEquals(View.VISIBLE, edit.errorText.getVisibility());
		assertEquals(app.getString(R.string.editmember_please_enter_name), edit.errorText.getText().toString());

		// SMS and contacts permissions are granted before the toggles and the contact search that
		// use them.
		shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
		edit.addTaskAlarmClockToggle.performClick();
		edit.taskNameEdit.setText("Walk the dog");
		edit.autoEtaToggle.performClick();
		edit.plusDateButton.performClick();
		edit.allowSnooze.performClick();
		edit.actionStartToggle.performClick();
		edit.enableSmsToggle.performClick();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		edit.fromContactsText.performClick();
		assertTrue(ShadowDialog.getLatestDialog() != edit.layoutDialog.dialog);
		assertNotNull(app.searchContactsDialog);
		// IME done on the number field stores it as contactPhone.
		edit.gotoToInput.setText("07700900123");
		edit.gotoToInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The save stops at the licence, yet the editor's record already holds the new name, flags
		// 0x80000, 0x1000 and 0x40 and a start time.
		assertSaveStopsAtTheLicence(edit);
		assertEquals("Walk the dog", edit.taskRecord.name);
		assertTrue((edit.taskRecord.flags & 0x80000L) != 0);
		assertTrue((edit.taskRecord.flags & 0x1000L) != 0);
		assertTrue((edit.taskRecord.flags & 0x40L) != 0);
		assertNotNull(edit.taskRecord.startMillis);
		assertTrue(edit.gotoSmsEnabled);
		assertEquals("07700900123", edit.contactPhone);
	}

	/** Stores a place of the group, as the sync from the server does. */
	void place(long id, String name) {
		LocalDatabase.GroupPlacesTable places = app.localDatabase.groupPlaces;
		LocalDatabase.GroupPlacesTable.PlaceRow place = places.new PlaceRow();
		place.placeId = id;
		place.regGroupId = GROUP;
		place.placeLabel = place.placeName = name;
		place.latitude = 51.6;
		place.longitude = -0.2;
		place.placeDisabled = 0L;
		places.insertPlace_FromDb(place);
	}

	/** Presses the editor's place toggle and picks the n-th place (by label) of the picker. */
	void pickPlace(View toggle, int n) {
		// 200 ms of looper time pass after the pick so the editor holds the chosen place before
		// the caller reads it.
		toggle.performClick();
		idle();
		android.view.ViewGroup grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridSelectPlace);
		grid.getChildAt(n).findViewById(R.id.tbPlace).performClick();
		ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	@Test
	public void taskPlacePickerHandsTheChosenPlaceToTheTask() {
		place(31L, "Gym");
		openTasks().editTasksButton.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tbTasksAddTaskCustom1).performClick();
		EditTaskDialog edit = app.editTaskDialog;
		pickPlace(edit.fromPlaceToggle, 0);
		assertEquals("Gym", edit.taskRecord.fromPlaceName);
		assertEquals(51.6, edit.taskRecord.fromLatitude, 1e-9);
	}

	void press(TaskDetailMenu menu, int button, boolean confirm) {
		// Action buttons and the confirm row live in the menu's content view; with confirm set,
		// Yes is pressed after the action button.
		View row = menu.selectDialog.contentView;
		row.findViewById(button).performClick();
		if (confirm)
			row.findViewById(R.id.btnActionConfirmYes).performClick();
		idle();
	}

	@Test
	public void recordStepsOfADueTask() throws Exception {
		long now = System.currentTimeMillis();
		LocalDatabase.TaskTemplateTable.TaskRecord due = task("Medicine", now - HOUR, null);
		// Flags are set and saved before the action row is inserted and the screen opens.
		due.flags = 0x1000L | 0x8000L | 0x40000L | 0x800L | 0x80000L | 0x8000000L;
		app.localDatabase.taskTemplates.update(due);
		action(due);
		GroupLayoutController.AppAccessSection tasks = openTasks();
		TaskDetailMenu menu = openTask(tasks, tasks.myTasksDueLayout);
		press(menu, R.id.btnActionStart, true);
		press(menu, R.id.btnActionProgress1, true);
		// Two plus presses move the estimated completion to todayMs + 600,000 ms, ten minutes on,
		// which the prompt's last line shows as HH:mm.
		press(menu, R.id.btnEstCompleteAdjustPlus, false);
		press(menu, R.id.btnEstCompleteAdjustPlus, false);
		String[] prompt = menu.estCompletePromptText.getText().toString().split("\n");
		assertEquals(menu.logger.formatMillis(menu.todayMs + 600000L, "HH:mm"), prompt[prompt.length - 1]);
		press(menu, R.id.btnActionEstComplete, false);

		// The camera intent's output URI names a file; a 40 × 30 JPEG is written there before the
		// result with request code 105 is delivered, so the photo step has an image.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		press(menu, R.id.btnTakePhoto, false);
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		main.onActivityResult(105, Activity.RESULT_OK, null);
		press(menu, R.id.btnActionPhoto, false);

		// Cancel first shows a yes/no row; No hides it, the task is completed instead, and
		// cancelledMs stays null.
		press(menu, R.id.btnActionCancel, false);
		View confirm = menu.selectDialog.contentView.findViewById(R.id.llActionConfirmYesNo);
		assertEquals(View.VISIBLE, confirm.getVisibility());
		menu.selectDialog.contentView.findViewById(R.id.btnActionConfirmNo).performClick();
		assertEquals(View.GONE, confirm.getVisibility());
		press(menu, R.id.btnActionComplete, true);

		// Every step is recorded on the action except cancel, and status() is 4 as asserted.
		LocalDatabase.TaskTemplateTable.TaskRecord stored = app.localDatabase.taskTemplates.findById(due.taskId.intValue());
		LocalDatabase.TaskTable.TaskAction steps = app.localDatabase.taskTable.findAction(stored);
		assertNotNull(steps.startMs);
		assertNotNull(steps.progress1Ms);
		assertEquals(Long.valueOf(menu.todayMs + 600000L), steps.estCompleteMs);
		assertNotNull(steps.photoMs);
		assertNotNull(steps.photoString);
		assertNull(steps.cancelledMs);
		assertNotNull(steps.completedMs);
		assertEquals(4, stored.status());
	}

	@Test
	public void stepsOfDueTasksAreStoryRowsAndCompleteOrCancelEndsThem() {
		long now = System.currentTimeMillis();
		// Walk is due two hours ago and Visit one hour ago; the first due row opened is Walk,
		// whose menu hides the general presets row.
		LocalDatabase.TaskTemplateTable.TaskRecord walk = task("Walk dog", now - 2 * HOUR, null);
		walk.flags = 0x1000L | 0x8000L | 0x40000L;
		app.localDatabase.taskTemplates.update(walk);
		action(walk);
		LocalDatabase.TaskTemplateTable.TaskRecord visit = task("Visit", now - HOUR, null);
		visit.flags = 0x800L;
		app.localDatabase.taskTemplates.update(visit);
		action(visit);
		GroupLayoutController.AppAccessSection tasks = openTasks();
		TaskDetailMenu menu = openTask(tasks, tasks.myTasksDueLayout);
		assertEquals(View.GONE, menu.selectDialog.contentView.findViewById(R.id.llTaskPresetsGeneral).getVisibility());
		press(menu, R.id.btnActionStart, true);
		press(menu, R.id.btnActionProgress1, true);
		press(menu, R.id.btnActionComplete, true);
		// Clicking the header refreshes the lists read below: Walk is ended, and after the next
		// due task (Visit) is cancelled both are.
		tasks.sectionHeaderLayout.performClick();
		idle();
		assertEquals("Walk dog;", AppFixture.texts(tasks.myTasksEndedLayout, R.id.txtTaskTextTopLeft));
		press(openTask(tasks, tasks.myTasksDueLayout), R.id.btnActionCancel, true);
		tasks.sectionHeaderLayout.performClick();
		idle();
		assertEquals("Walk dog;Visit;", AppFixture.texts(tasks.myTasksEndedLayout, R.id.txtTaskTextTopLeft));

		GroupLayoutController.DetailSection story = page.groupController.storySection;
		app.firstClickStory = false;
		story.sectionLayout.performClick();
		idle();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < story.eventsLayout.getChildCount(); i++) {
			TextView text = story.eventsLayout.getChildAt(i).findViewById(R.id.txtEventText);
			if (text != null)
				rows.append(text.getText()).append(';');
		}
		// Newest first: one row for Visit's cancel and three Walk rows matching its three steps.
		assertEquals("Visit;Walk dog;Walk dog;Walk dog;", rows.toString());
	}

	@Test
	public void sectionSortsTasksByActorAndEnabledAndCloses() {
		task("Mine", null, null);
		LocalDatabase.TaskTemplateTable.TaskRecord other = task("Theirs", null, null);
		LocalDatabase.TaskTemplateTable.TaskRecord off = task("Off", null, null);
		// Theirs and Off belong to actor 99 and Off is also disabled, so only Mine lands in my
		// not-scheduled list.
		other.actormember_id = 99L;
		off.actormember_id = 99L;
		off.enabled = 0L;
		app.localDatabase.taskTemplates.update(other);
		app.localDatabase.taskTemplates.update(off);
		GroupLayoutController.AppAccessSection tasks = openTasks();
		assertEquals("Mine;", AppFixture.texts(tasks.myTasksNotScheduledLayout, R.id.txtTaskTextTopLeft));
		assertEquals("Theirs;", AppFixture.texts(tasks.otherTasksLayout, R.id.txtTaskTextTopLeft));
		assertEquals("Off;", AppFixture.texts(tasks.disabledTasksLayout, R.id.txtTaskTextTopLeft));
		assertEquals(2, tasks.scheduledCount);
		assertEquals(View.GONE, tasks.myTasksDueLayout.getVisibility());
		// openTasks already opened the section, so this click closes it.
		tasks.sectionHeaderLayout.performClick();
		idle();
		assertEquals(View.GONE, tasks.sectionDetailLayout.getVisibility());
	}

	@Test
	public void editorFlagsTimesAndClosing() {
		task("Walk dog", System.currentTimeMillis() + 3 * HOUR, null);
		GroupLayoutController.AppAccessSection tasks = openTasks();
		openTask(tasks, tasks.myTasksScheduledLayout).selectDialog.positiveButton.performClick();
		EditTaskDialog edit = app.editTaskDialog;
		// Unscheduled sets both bits of 0x22; the disabled toggle then clears them again, and
		// endMillis equals start plus duration.
		edit.taskUnscheduledToggle.performClick();
		assertTrue(edit.taskUnscheduledToggle.isChecked());
		assertEquals(0x22L, edit.taskRecord.flags & 0x22L);
		edit.taskDisabledToggle.performClick();
		assertEquals(0L, edit.taskRecord.flags & 0x22L);
		assertEquals(Long.valueOf(edit.taskRecord.startMillis + edit.taskRecord.durationMillis), edit.taskRecord.endMillis);
		edit.autoSmsToggle.performClick();
		// applyFields copies the auto-SMS choice into autoNotifyMode and hasRestrictions, both 1.
		edit.applyFields();
		assertEquals(Long.valueOf(1L), edit.taskRecord.autoNotifyMode);
		assertEquals(Long.valueOf(1L), edit.taskRecord.hasRestrictions);

		// Neutral opens a question dialog on top while the editor stays open.
		edit.layoutDialog.neutralButton.performClick();
		android.app.Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertTrue(edit.layoutDialog.dialog.isShowing());
	}

	/** The page's member "Me" is this device, as registered. */
	void meIsThisDevice() {
		LocalDatabase.MemberTable.MemberRow me = app.localDatabase.memberTable.findMember(7L);
		// Gives member 7 ("Me") the device id the event queue holds after registration.
		me.tmmId = (long) app.eventQueue.tmmId;
		app.localDatabase.memberTable.update(me);
	}

	/** Opens the editor's member picker with opener and picks the row labelled name. */
	void pick(View opener, String name) {
		opener.performClick();
		idle();
		android.view.ViewGroup list = ShadowDialog.getLatestDialog().findViewById(R.id.llListMember);
		// Finds the row by label text; name must be listed, or getChildAt(-1) returns null and the
		// click throws.
		int row = java.util.Arrays.asList(AppFixture.texts(list, R.id.txtMemberLabel).split(";")).indexOf(name);
		list.getChildAt(row).findViewById(R.id.tbListItemMemberBtn).performClick();
	}

	@Test
	public void pickTheTasksActorAndObject() {
		AppFixture.registered(app);
		meIsThisDevice();
		LocalDatabase db = app.localDatabase;
		db.memberTable.insert(AppFixture.member(db, GROUP, 8L, "Anna", 1002L));
		db.memberTable.insert(AppFixture.member(db, GROUP, 9L, "Ben", null));
		task("Walk dog", System.currentTimeMillis() + 3 * HOUR, null);
		GroupLayoutController.AppAccessSection tasks = openTasks();
		openTask(tasks, tasks.myTasksScheduledLayout).selectDialog.positiveButton.performClick();
		EditTaskDialog edit = app.editTaskDialog;
		// Picking Anna as actor fills the object label with her too; after any member as actor and
		// Ben as object, the saved row has no actor label and Ben's id 9 and label.
		pick(edit.actorMemberLayout, "Anna");
		assertEquals("Anna", edit.actorLabelView.getText().toString());
		assertEquals("Anna", edit.objectLabelView.getText().toString());
		String any = app.getString(R.string.task_actor_any_member);
		pick(edit.actorMemberLayout, any);
		pick(edit.bottomPanel2, "Ben");
		assertEquals(any, edit.actorLabelView.getText().toString());
		assertEquals("Ben", edit.objectLabelView.getText().toString());
		LocalDatabase.TaskTemplateTable.TaskRecord saved = saved(edit);
		assertNull(saved.actorMemberLabel);
		assertEquals(Long.valueOf(9L), saved.objectRegGroupMemberId);
		assertEquals("Ben", saved.objectMemberLabel);
	}

	/** Saves the editor's task and returns it as the sync after the save stored it. */
	LocalDatabase.TaskTemplateTable.TaskRecord saved(EditTaskDialog edit) {
		edit.layoutDialog.positiveButton.performClick();
		// Waits for the editor to close, then reads the task back by id.
		AppFixture.waitFor(() -> !edit.layoutDialog.dialog.isShowing());
		return app.localDatabase.taskTemplates.findById(edit.taskRecord.taskId.intValue());
	}

	/**
	 * Runs in landscape: a 200 × 100 task photo is cropped in the edit-image activity the editor
	 * starts, giving a square image narrower than 100 pixels whose new Base64 text is saved.
	 */
	@Test
	@Config(qualifiers = "land")
	public void cropTheTasksInfoImage() {
		AppFixture.registered(app);
		meIsThisDevice();
		LocalDatabase.TaskTemplateTable.TaskRecord walk = task("Walk dog", System.currentTimeMillis() + 3 * HOUR, null);
		walk.photo = app.iconSet.bitmapToBase64(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		app.localDatabase.taskTemplates.update(walk);
		GroupLayoutController.AppAccessSection tasks = openTasks();
		openTask(tasks, tasks.myTasksScheduledLayout).selectDialog.positiveButton.performClick();
		EditTaskDialog edit = app.editTaskDialog;
		edit.cropText.performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		// Built from the intent the editor started; it stays open until done is pressed.
		LevActivityFrag_EditImage crop = Robolectric.buildActivity(LevActivityFrag_EditImage.class, opened).setup().get();
		idle();
		assertTrue(!crop.isFinishing());
		crop.cropText.performClick();
		crop.doneText.performClick();
		idle();
		assertTrue(crop.isFinishing());
		assertEquals(edit.imageBitmap.getWidth(), edit.imageBitmap.getHeight());
		assertTrue(edit.imageBitmap.getWidth() < 100);
		String cropped = (String) edit.taskPhotoImage.getTag();
		assertTrue(!walk.photo.equals(cropped));
		assertEquals(cropped, saved(edit).photo);
	}

	/** Shows the n-th group's page of the main menu and opens its tasks section. */
	GroupLayoutController.AppAccessSection tasksOfPage(int n) {
		// Clicks the n-th group menu child to switch the page, then opens that page's tasks.
		main.groupMenu.getChildAt(n).performClick();
		return shownTasks();
	}

	/** Opens the tasks section of the page the main screen shows. */
	GroupLayoutController.AppAccessSection shownTasks() {
		GroupLayoutController.AppAccessSection tasks = main.currentGroup.settings.groupController.tasksSection;
		tasks.sectionHeaderLayout.performClick();
		idle();
		return tasks;
	}

	@Test
	public void newTemplateIsListedInTheGroupWhosePageMadeIt() throws Exception {
		// The test expects a template made on page 1 to keep page 1 showing through save and
		// rename, to be listed there, and to be absent from page 0.
		AppFixture.registeredGroup(gateway, app);
		GatewayStore.Group family = new GatewayStore.Group();
		family.groupId = GROUP;
		family.deviceTmmIds.add(app.eventQueue.tmmId);
		gateway.store.groups.put(GROUP, family);
		gateway.store.templates.clear();
		meIsThisDevice();
		openMain();
		tasksOfPage(1).editTasksButton.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tbTasksAddTaskPill).performClick();
		EditTaskDialog edit = app.editTaskDialog;
		assertShowsPage(1);
		edit.taskNameEdit.setText("Shopping");
		saved(edit);
		assertShowsPage(1);
		GroupLayoutController.AppAccessSection tasks = shownTasks();
		assertEquals("Shopping;", listed(tasks));
		// A new task starts an hour ahead, so by time of day it is either scheduled or due; the
		// non-empty list is used.
		openTask(tasks, tasks.myTasksScheduledLayout.getChildCount() > 0 ? tasks.myTasksScheduledLayout : tasks.myTasksDueLayout)
				.selectDialog.positiveButton.performClick();
		assertShowsPage(1);
		app.editTaskDialog.taskNameEdit.setText("Shopping list");
		saved(app.editTaskDialog);
		assertEquals("Shopping list;", listed(shownTasks()));
		assertEquals("", listed(tasksOfPage(0)));
	}

	/** The main screen shows the page of the n-th group. */
	void assertShowsPage(int n) {
		// Checks both the page index and that the shown layout's first child is that page's root
		// view.
		assertEquals(n, main.currentPage);
		assertSame(main.groupList.get(n).settings.rootView, main.pageLayout.getChildAt(0));
	}

	@Test
	public void twoSyncsOfTheSameTemplateAtOnceStoreItOnce() throws Exception {
		AppFixture.registeredGroup(gateway, app);
		GatewayStore.Template shopping = new GatewayStore.Template();
		shopping.templateId = 900L;
		shopping.ownerTmmId = app.eventQueue.tmmId;
		shopping.name = "Shopping";
		shopping.lastUpdateMs = System.currentTimeMillis();
		gateway.store.templates.put(900L, shopping);
		// Twenty rounds: each clears local templates and the sync time so both syncs fetch, runs
		// two at once, and expects exactly one row.
		for (int n = 0; n < 20; n++) {
			app.localDatabase.db.delete("L2TaskTemplates", null, null);
			app.prefs.edit().putLong("TaskTemplatesSync_ms", 0L).commit();
			Thread page = new Thread(() -> new DbOperations(app.config, app).syncTaskTemplates());
			page.start();
			new DbOperations(app.config, app).syncTaskTemplates();
			page.join();
			assertEquals(1L, android.database.DatabaseUtils.queryNumEntries(app.localDatabase.db, "L2TaskTemplates"));
		}
	}

	/** My due and scheduled tasks of a page: a new task starts an hour from now, so it is due only near midnight. */
	String listed(GroupLayoutController.AppAccessSection tasks) {
		return AppFixture.texts(tasks.myTasksDueLayout, R.id.txtTaskTextTopLeft)
				+ AppFixture.texts(tasks.myTasksScheduledLayout, R.id.txtTaskTextTopLeft);
	}

	/** Picks the n-th icon of the editor's task icon picker and confirms it; the icon's name. */
	String pickIcon(EditTaskDialog edit, int n) {
		edit.contentPanel.performClick();
		idle();
		View tile = ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.gridSelectIcon)).getChildAt(n);
		// The tile's imgEmoji tag holds the icon's name; the confirm dialog's positive button is
		// pressed and 600 ms of looper time pass before the name is returned.
		tile.findViewById(R.id.imgEmojiTile).performClick();
		idle();
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
		return (String) tile.findViewById(R.id.imgEmoji).getTag();
	}

	/**
	 * Shows the group's page again, opens the detail menu of my task named name and presses Edit. A new task starts
	 * at a time of today, so it is listed as scheduled or as due, and a due one as ended once its menu has shown no
	 * step to offer.
	 */
	EditTaskDialog editAgain(String name) {
		GroupLayoutController.AppAccessSection tasks = tasksOfPage(0);
		// Searches the due, scheduled and ended lists and clicks each row named name; the detail
		// menu's positive button then opens the editor.
		for (LinearLayout list : new LinearLayout[] { tasks.myTasksDueLayout, tasks.myTasksScheduledLayout, tasks.myTasksEndedLayout }) {
			int row = java.util.Arrays.asList(AppFixture.texts(list, R.id.txtTaskTextTopLeft).split(";")).indexOf(name);
			if (row >= 0)
				list.getChildAt(row).findViewById(R.id.llListItemTaskTemplateBtn).performClick();
		}
		idle();
		app.taskDetailMenu.selectDialog.positiveButton.performClick();
		return app.editTaskDialog;
	}

	/** The editor shows icon, the to-place named place (null: none) and the start and first progress prompts. */
	void assertShows(EditTaskDialog edit, String icon, String place, String start, String progress1) {
		// Compares the resource id the editor's icon drawable was created from with emojiIconId
		// for icon at index 0; with no place, the toggle is unchecked and shows btn_select.
		assertEquals(app.iconSet.emojiIconId(icon, 0), shadowOf(edit.emojiBlankIcon.getDrawable()).getCreatedFromResId());
		assertEquals(place != null, edit.toPlaceToggle.isChecked());
		assertEquals(place != null ? place : app.getString(R.string.btn_select), edit.toPlaceToggle.getText().toString());
		assertEquals(start, edit.actionStartPromptEdit.getText().toString());
		assertEquals(progress1, edit.actionProgress1PromptEdit.getText().toString());
	}

	/** Opens the task editor on a new custom task named name from the group page's task picker. */
	EditTaskDialog newTask(String name) {
		tasksOfPage(0).editTasksButton.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tbTasksAddTaskCustom1).performClick();
		app.editTaskDialog.taskNameEdit.setText(name);
		return app.editTaskDialog;
	}

	@Test
	public void savedTemplatesOpenAgainWithTheirIconPlaceAndPrompts() {
		AppFixture.registered(app);
		meIsThisDevice();
		// Places are picked by position: Gym at 0 and Shop at 1.
		place(31L, "Gym");
		place(32L, "Shop");
		openMain();
		EditTaskDialog edit = newTask("Homework");
		String homework = pickIcon(edit, 3);
		pickPlace(edit.toPlaceToggle, 0);
		edit.actionStartPromptEdit.setText("Books out");
		edit.actionProgress1PromptEdit.setText("Half done");
		saved(edit);
		edit = editAgain("Homework");
		assertShows(edit, homework, "Gym", "Books out", "Half done");

		edit.actionProgress1PromptEdit.setText("Maths done");
		edit.toPlaceToggle.performClick(); // clears Gym
		pickPlace(edit.toPlaceToggle, 1);
		saved(edit);
		// A second task with only an icon reopens with no place and empty prompts, while reopening
		// Homework shows its changed place and prompt.
		edit = newTask("Swim");
		String swim = pickIcon(edit, 5);
		saved(edit);
		assertShows(editAgain("Homework"), homework, "Shop", "Books out", "Maths done");
		assertShows(editAgain("Swim"), swim, null, "", "");
	}

	@Test
	public void aNameTypedBeforeTheGroupsFirstPlaceIsPickedIsSavedAndEditShowsThePlace() throws Exception {
		// The place is stored through DbOperations, read back and synced into the local table,
		// making it the first place in the picker.
		long anna = AppFixture.registeredGroup(gateway, app);
		// the group's first place, saved and read back as the place editor does
		LocalDatabase.GroupPlacesTable.PlaceRow home = app.localDatabase.groupPlaces.new PlaceRow();
		home.regGroupId = anna;
		home.name = "Home";
		DbOperations server = new DbOperations(app.config, app);
		server.insertOrUpdateGroupPlace(null, "Home", home);
		server.selectL2GroupPlaces(anna);
		app.syncGroupPlacesFromDb(server.groupPlacesData);
		openMain();
		EditTaskDialog edit = newTask("Swim");
		pickPlace(edit.toPlaceToggle, 0);
		// The typed name survives the place pick, both locally and at the gateway, and editing
		// again shows Home.
		LocalDatabase.TaskTemplateTable.TaskRecord saved = saved(edit);
		assertEquals("Swim", saved.name);
		assertEquals("Swim", gateway.store.templates.get(saved.taskId).name);
		assertEquals("Home", editAgain("Swim").toPlaceToggle.getText().toString());
	}

	@Test
	public void cancelledStepEndsTheTaskAndALaterTaskOffersNoSteps() throws Exception {
		long now = System.currentTimeMillis();
		LocalDatabase.TaskTemplateTable.TaskRecord due = task("Visit", now - HOUR, null);
		// Visit is due an hour ago and Later five hours ahead; both get actions.
		due.flags = 0x1000L | 0x800L | 0x80000L | 0x8000000L;
		app.localDatabase.taskTemplates.update(due);
		action(due);
		LocalDatabase.TaskTemplateTable.TaskRecord later = task("Later", now + 5 * HOUR, null);
		later.flags = 0x1000L | 0x800L;
		app.localDatabase.taskTemplates.update(later);
		action(later);
		GroupLayoutController.AppAccessSection tasks = openTasks();
		TaskDetailMenu menu = openTask(tasks, tasks.myTasksDueLayout);
		// Minus at the start leaves the estimate tag at 0.
		press(menu, R.id.btnEstCompleteAdjustMinus, false);
		assertEquals(Long.valueOf(0L), menu.estCompleteButton.getTag());
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A resolver entry for the pick intent lets the gallery button start it; a 30 × 40 image
		// file is then supplied and the result with code 155 sets the photo step's string.
		Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "gallery";
		gallery.activityInfo.name = "Gallery";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick, gallery);
		press(menu, R.id.btnFromGallery, false);
		assertEquals(Intent.ACTION_PICK, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
		GalleryImages.put(new File(app.getFilesDir(), "picked.jpg"), 30, 40);
		main.onActivityResult(155, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		assertNotNull(menu.photoAction.photoString);

		// Confirmed cancel closes the menu and stores one cancel time on both action and template;
		// the ended task's menu hides Start and its status is 4.
		press(menu, R.id.btnActionCancel, true);
		assertNull(menu.selectDialog);
		LocalDatabase.TaskTemplateTable.TaskRecord stored = app.localDatabase.taskTemplates.findById(due.taskId.intValue());
		assertNotNull(app.localDatabase.taskTable.findAction(stored).cancelledMs);
		assertEquals(stored.canceltimestamp_ms, app.localDatabase.taskTable.findAction(stored).cancelledMs);
		tasks.sectionHeaderLayout.performClick();
		idle();
		menu = openTask(tasks, tasks.myTasksEndedLayout);
		assertEquals(View.GONE, menu.selectDialog.contentView.findViewById(R.id.btnActionStart).getVisibility());
		assertEquals(4, app.localDatabase.taskTemplates.findById(due.taskId.intValue()).status());

		// The later task's menu hides the step buttons.
		menu = openTask(tasks, tasks.myTasksScheduledLayout);
		assertEquals(View.GONE, menu.selectDialog.contentView.findViewById(R.id.llTaskButtons).getVisibility());
	}
}
