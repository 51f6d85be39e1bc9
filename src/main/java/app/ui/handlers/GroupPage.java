package app.ui.handlers;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.widget.NestedScrollView;

import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

import java.sql.Timestamp;
import java.util.HashMap;

/**
 * The page of one group on the main screen: a scrolling view holding the grid of the group's
 * sections (GroupLayoutController), the view flags the sections read, and the loaders that fill
 * the sections from the local database.
 */
public class GroupPage {
    public static final String TAG = "GroupPage";

    public Context context;
    public Lev_ThisApplication app;
    public DateTimeHelper logger;
    public DateTimeHelper logHelper;
    public DateTimeHelper dateHelper;
    public Resources resources;

    // the group of this page; callers also name it group, groupRecord and currentGroup
    public LevActivity_Main.MobilityGroup myGroup;
    public LevActivity_Main.MobilityGroup group;
    public LevActivity_Main.MobilityGroup groupRecord;
    public LevActivity_Main.MobilityGroup currentGroup;
    public Long groupId;
    public String groupName;

    // colour of the group page; lastError holds the colour tag (also read as themeName)
    public Long groupColour;
    public String lastError;
    public String themeName;

    // selections made on the page by the member dialogs
    public Long lastGroupId;
    public Long groupIdFilter;
    public Long blockId;
    public LocalDatabase.GroupLinkTable.LocatedGroupLink groupImage;

    public NestedScrollView memberGridScroll;
    public LinearLayout pageLayout;
    public LinearLayout gridHolder;
    public ProgressBar waitSpinner;
    public View rootView;
    // the grid of the sections; callers also name it mainScreen
    public GroupLayoutController groupController;
    public GroupLayoutController mainScreen;

    // state of the group read by the sections
    public boolean groupStateReady = false;
    public boolean groupStateChanged = false;
    public boolean hasStories = false;
    public boolean hasTasks = false;
    public boolean showAllFlag = false;
    public int errorCount = 0;
    public int retryCount = 0;
    public long lastFullRefresh = 0L;

    // view mode: 0 short super wide (devices and tasks), 1 short (devices), 2 wide, 3 normal
    public boolean loadedFlag = false;
    public boolean showDevices = false;
    public boolean showTasks = false;

    public HashMap<String, Drawable> drawableCache = new HashMap<>();
    public HashMap<String, Drawable> memberImageCache = new HashMap<>();

    // the group's task and SMS defaults, read by the task dialogs through MobilityGroup.settings
    public Long placeId;
    public String customer;
    public String project;
    public String noteText;
    public String note;
    public String timeText;
    public Long etaMillis;
    public String title;
    public String contactName;
    public String contactPhone;
    public String smsText;
    public Long distance;
    public Long defaultGoto;
    public String repeatSource;
    public Long repeatInterval;
    public Long repeatFlag = 0L;
    public Long smsFlag = 0L;
    public Long startSmsFlag = 0L;
    public Long nearPlaceSmsFlag = 0L;
    public Long customSmsFlag = 0L;
    public Long colour;

    public GroupPage(LevActivity_Main.MobilityGroup forGroup) {
        String tag = TAG + ".GroupPage NEW: ";
        context = AppContextHolder.appContext;
        app = (Lev_ThisApplication) context.getApplicationContext();
        logger = app.dateTimeHelper;
        logHelper = logger;
        dateHelper = logger;
        resources = context.getResources();
        myGroup = forGroup;
        group = forGroup;
        groupRecord = forGroup;
        currentGroup = forGroup;
        groupId = forGroup.groupId;
        groupName = forGroup.groupName;
        forGroup.setPage(this);
        loadGroupColour();
        loadGroupSettings();
        try {
            memberGridScroll = new NestedScrollView(context);
            pageLayout = new LinearLayout(context);
            pageLayout.setOrientation(LinearLayout.VERTICAL);
            waitSpinner = new ProgressBar(context);
            waitSpinner.setVisibility(View.GONE);
            pageLayout.addView(waitSpinner);
            gridHolder = new LinearLayout(context);
            pageLayout.addView(gridHolder);
            memberGridScroll.addView(pageLayout);
            rootView = memberGridScroll;
            renderGroupColour(this);
            // a new page starts in the view mode chosen last
            app.mainActivity.needsRedraw(this, app.mainActivity.activeMode);
            // the grid shows this page on the main screen while it builds its sections
            switchViewMode();
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
    }

    // The colour of the group: its colour tag from the group register, or the default one.
    public void loadGroupColour() {
        String tag = TAG + ".loadGroupColour: ";
        try {
            lastError = myGroup.listener.colourKey != null ? myGroup.listener.colourKey : app.iconSet.defaultColorKey;
            groupColour = app.iconSet.colorIdFor(lastError);
            if (groupColour == null) {
                groupColour = Long.valueOf(app.iconSet.defaultHue);
            }
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
    }

    // The goto place and SMS settings of the group kept on this device.
    public void loadGroupSettings() {
        if (myGroup.localGroup != null) {
            placeId = myGroup.localGroup.gotoPlaceId;
            etaMillis = myGroup.localGroup.gotoEtaMillis;
            contactPhone = myGroup.localGroup.gotoPhoneNumberForSms;
            smsText = myGroup.localGroup.gotoTextNearPlaceSms;
            distance = myGroup.localGroup.gotoNearPlaceMeters;
            smsFlag = myGroup.localGroup.gotoEnableSms;
            nearPlaceSmsFlag = myGroup.localGroup.gotoSendNearPlaceSms;
        }
    }

    public void refreshPage(boolean members, boolean stories, boolean tasks) {
        syncAndRedrawThisGroupPage(members, stories, tasks);
    }

    // true when the id is the id of this page's group
    public boolean isMyGroup(Long regGroupId) {
        return regGroupId != null && regGroupId.equals(groupId);
    }

    public void showWaitSpinner(final boolean show) {
        if (waitSpinner != null) {
            waitSpinner.post(new Runnable() {
                @Override
                public void run() {
                    waitSpinner.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    public void renderGroupColour(GroupPage page) {
        page.themeName = page.lastError;
        page.colour = page.groupColour;
        if (page.rootView != null && page.groupColour != null) {
            page.rootView.setBackgroundColor(page.groupColour.intValue());
        }
    }

    // Loads the members, the story, the tasks and the places of the group from the local database
    // into the sections and redraws their headers.
    public void syncAndRedrawThisGroupPage(boolean members, boolean stories, boolean tasks) {
        String tag = TAG + ".syncAndRedrawThisGroupPage: ";
        try {
            if (members) {
                requestReloadDevices(false);
            }
            if (stories) {
                loadMyStoryEvents();
            }
            if (tasks) {
                loadMyTasks();
            }
            startBackgroundTask(new RootCheckRunnable(this, TAG + ".loadMyPlaces: "));
            lastFullRefresh = logger.nowUtcMillis();
            redrawThisGroupPage(true);
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
    }

    public void syncAndRedrawThisGroupPageIfStale() {
        // 43,200,000 ms is 12 hours, the gap after which the story renders without asking.
        if (logger.millisSince(lastFullRefresh) > 43200000L) {
            syncAndRedrawThisGroupPage(true, true, true);
        } else {
            redrawThisGroupPage(false);
        }
    }

    public void redrawThisGroupPage(boolean scrollToTop) {
        if (groupController == null) {
            return;
        }
        groupController.refreshSections();
        if (scrollToTop) {
            memberGridScroll.scrollTo(0, 0);
        }
    }

    public void refreshSections() {
        redrawThisGroupPage(false);
    }

    public void refreshGroupHeader() {
        groupName = myGroup.groupName;
        renderGroupColour(this);
    }

    // Reads the group's members into the member grid.
    public void requestReloadDevices(boolean scrollToTop) {
        String tag = TAG + ".PopulateMyMembers_FromLocal: ";
        try {
            LocalDatabase.MemberTable members = app.consentHelper.memberTable;
            Cursor rs = members.query(members.regGroupIdColumn.columnName + "=?", new String[]{String.valueOf(groupId)}, null, null);
            myGroup.memberCount = rs.getCount();
            groupController.bindCursor(rs);
            if (scrollToTop) {
                memberGridScroll.scrollTo(0, 0);
            }
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
    }

    public void loadMyStoryEvents() {
        startBackgroundTask(new SyncRunnable(this, TAG + ".loadMyStoryEvents: "));
    }

    public void loadMyTasks() {
        startBackgroundTask(new RefreshRunnable(this, TAG + ".loadMyTasks: "));
    }

    public void startBackgroundTask(Runnable task) {
        new Thread(task).start();
    }

    public static void populateStoryEventsFromLocal(GroupPage page, Cursor rc, boolean markNew) {
        String tag = TAG + ".PopulateStoryEvents_FromLocal: ";
        int count = rc.getCount();
        page.hasStories = count > 0;
        if (count <= 0) {
            page.rootView.post(new EmptyStoryRunnable(page, tag));
            page.rootView.post(new NoRowsResetTask(page, tag));
        } else {
            page.rootView.post(new StoryUpdateTask(page, tag, count, rc, page.app.consentHelper.storyEvents, markNew));
        }
    }

    public static void populateTasksFromLocal(GroupPage page) {
        String tag = TAG + ".PopulateTasks_FromLocal: ";
        LocalDatabase.TaskTemplateTable tasks = page.app.consentHelper.taskTemplates;
        Cursor rc = tasks.query(tasks.regGroupIdColumn.columnName + "=?", new String[]{String.valueOf(page.groupId)}, null, null);
        page.hasTasks = rc.getCount() > 0;
        page.rootView.post(new TaskSummaryUpdater(page, tag, rc.getCount(), rc));
    }

    public static void populateGroupPlacesFromLocal(GroupPage page) {
        String tag = TAG + ".PopulateGroupPlaces_FromLocal: ";
        LocalDatabase.GroupPlacesTable places = page.app.consentHelper.groupPlaces;
        Cursor rc = places.query(places.regGroupIdColumn.columnName + "=?", new String[]{String.valueOf(page.groupId)}, null, null);
        page.rootView.post(new RenderGroupPlacesRunnable(page, tag, rc.getCount(), rc, places));
    }

    public void setShowAllMembers(Boolean showAll) {
        showAllFlag = showAll;
    }

    public void setLeftDrawable(TextView view, Drawable left) {
        Drawable[] drawables = view.getCompoundDrawables();
        view.setCompoundDrawablesWithIntrinsicBounds(left, drawables[1], drawables[2], drawables[3]);
    }

    // The header of a section shows whether it is open; a given drawable takes the place of both.
    public void setExpandedDrawable(TextView header, boolean expanded, Drawable drawable) {
        setLeftDrawable(header, drawable != null ? drawable : expanded ? app.iconSet.checkedDrawable : app.iconSet.uncheckedDrawable);
    }

    public void styleToggle(ToggleButton toggle, int style) {
        toggle.setTextAppearance(style);
    }

    // Builds the grid again, e.g. in a new view mode, and fills it from the local database.
    public void switchViewMode() {
        groupController = new GroupLayoutController(this, app.isLandscapeMode() ? "vertical" : "horizontal", gridHolder, null);
        mainScreen = groupController;
        syncAndRedrawThisGroupPage(true, true, true);
    }

    public void redraw() { switchViewMode(); }
    public void refresh() { switchViewMode(); }
    public void open() { switchViewMode(); }
    public void performAction() { switchViewMode(); }
    public void pollPositions() { switchViewMode(); }
    public void applyChanges() { switchViewMode(); }
    public void refreshView() { switchViewMode(); }
    public void apply() { switchViewMode(); }
    public void activate() { switchViewMode(); }
    public void applySelection() { switchViewMode(); }

    // hasStories is the switch for absolute timestamps on the member tiles
    public void setShowAbsTimestamps(boolean showAbsolute) {
        hasStories = showAbsolute;
        requestReloadDevices(false);
    }

    public void setShowAll(boolean showAll) { setShowAllMembers(showAll); }
    public void refreshMembers(boolean scrollToTop) { requestReloadDevices(scrollToTop); }
    public void startReloadTask() { requestReloadDevices(false); }
    public void startLoadMemberTask() { requestReloadDevices(false); }

    public void redrawStoryHeader() {
        groupController.statusSection.updateSectionVisibility();
    }

    public void redrawTasksHeader() {
        groupController.devicesSection.updateSectionVisibility();
    }

    // run when the group has no members: the story is loaded again
    public Runnable pendingStoryRender = new Runnable() {
        @Override
        public void run() {
            loadMyStoryEvents();
        }
    };

    // A long press on a member's tile opens the member for editing.
    public void selectMemberDevice(Lev_ThisApplication.LocatedDevice device) {
        new EditMemberDialog(this, device, 0);
    }

    public void refreshInvites() { requestReloadDevices(false); }

    // The goto place saved on the server becomes the group's goto place on this device.
    public void selectPlace(Long newPlaceId, String placeLabel, Long etaMs) {
        String tag = TAG + ".selectPlace: ";
        try {
            placeId = newPlaceId;
            etaMillis = etaMs;
            LocalDatabase.GroupRegisterLocalTable.GroupRegisterLocalRow localRow = myGroup.localGroup;
            if (localRow != null) {
                localRow.gotoPlaceId = newPlaceId;
                localRow.gotoPlaceName = placeLabel;
                localRow.gotoEtaMillis = etaMs;
                app.consentHelper.groupRegisterLocal.update(localRow);
            }
            reloadPlaces();
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
    }

    // set while a section of the page is open
    public boolean sectionOpen = false;

    public void setSectionOpen(boolean open) {
        sectionOpen = open;
    }

    // An opened section is laid out at the top of the page.
    public void onSectionOpened() {
        memberGridScroll.scrollTo(0, 0);
    }

    // The story has been seen: the badge for new events goes.
    public void markStoryOpened() {
        if (app.mainActivity != null) {
            app.mainActivity.updateStoryBadge(false);
        }
    }

    // Reloads the page from the local database.
    public void runPendingUpdate() {
        syncAndRedrawThisGroupPage(true, true, true);
    }

    // Favourites are members with the favourite flag: the members are read again.
    public void refreshFavourites() {
        requestReloadDevices(false);
    }

    public void reloadPlaces() {
        startBackgroundTask(new RootCheckRunnable(this, TAG + ".reloadPlaces: "));
    }

    // Clears the member and invite selections made on the page.
    public void reset() {
        lastGroupId = null;
        groupIdFilter = null;
        blockId = null;
    }

    // Extending the group's expiry opens the purchase screen for the group.
    public Runnable pendingUpdate = new Runnable() {
        @Override
        public void run() {
            myGroup.startPurchase(app.mainActivity);
        }
    };

    // Adds a story event for an action taken on a task of this group, then reloads the story.
    public void insertTaskActionStoryEvent(int actionId, LocalDatabase.TaskTemplateTable.TaskRecord task, LocalDatabase.TaskTable.TaskAction action) {
        String tag = TAG + ".insertTaskActionStoryEvent: ";
        try {
            LocalDatabase.StoryEventTable.StoryEventRow event = app.consentHelper.storyEvents.new StoryEventRow();
            long nowMs = logger.nowUtcMillis();
            event.isAutoGenerated = true;
            event.eventType = (long) actionId;
            event.regGroupId = groupId;
            event.taskId = task.taskId;
            event.title = task.name;
            event.details = task.name;
            event.timestamp = new Timestamp(nowMs);
            event.sortTime = event.timestamp;
            event.createdTime = nowMs;
            event.updateTime = nowMs;
            app.consentHelper.storyEvents.insert(event, true);
            loadMyStoryEvents();
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
    }

    public static Lev_ThisApplication getApp(GroupPage page) { return page.app; }
    public static DateTimeHelper getLogger(GroupPage page) { return page.logger; }
    public static Resources getResources(GroupPage page) { return page.resources; }
    public static Context getAppContext(GroupPage page) { return page.context; }
    public static void refreshPage(GroupPage page) { page.redrawThisGroupPage(false); }
}
