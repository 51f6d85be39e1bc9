package app.ui.handlers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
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
    // since when my device is active in the group (ms), 0 while it is not
    public long activeSince = 0L;
    public boolean groupStateChanged = false;
    public boolean hasStories = false;
    public boolean hasTasks = false;
    public boolean showAllFlag = false;
    // the order of the member tiles chosen in the sort dialog (see memberSortOrder)
    public int sortStyle = 0;
    public int errorCount = 0;
    public int retryCount = 0;
    public long lastFullRefresh = 0L;

    // view mode: 0 short super wide (devices and tasks), 1 short (devices), 2 wide, 3 normal
    public boolean loadedFlag = false;
    public boolean showDevices = false;
    public boolean showTasks = false;

    public HashMap<String, Drawable> drawableCache = new HashMap<>();
    public HashMap<String, Drawable> memberImageCache = new HashMap<>();
    // the round member icons (by icon name) and decoded member photos (by photo) of story events
    public HashMap<String, RoundedBitmapDrawable> roundedIconCache = new HashMap<>();
    public HashMap<String, PhotoCacheItem> photoCache = new HashMap<>();

    // the refresh button of the page (the pending section's, which loads the page again);
    // groupToggleOn is the same button, checked while the sections are refreshed
    public ToggleButton refreshToggle;
    public ToggleButton groupToggleOn;
    // this page under the names linkedPage and account; account.contact is my member row
    public GroupPage linkedPage = this;
    public GroupPage account = this;
    public LocalDatabase.MemberTable.MemberRow contact;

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
            smsFlag = myGroup.localGroup.gotoEnableSms != null ? myGroup.localGroup.gotoEnableSms : 0L;
            nearPlaceSmsFlag = myGroup.localGroup.gotoSendNearPlaceSms != null ? myGroup.localGroup.gotoSendNearPlaceSms : 0L;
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

    // Shows the page from the local database, then fetches the group's members, the story and the
    // tasks from the server (behind the licence check) on a background thread, stores them and
    // shows the page again.
    public void syncAndRedrawThisGroupPage(final boolean members, final boolean stories, final boolean tasks) {
        redrawThisGroupPageFromLocal(members, stories, tasks);
        startBackgroundTask(new Runnable() {
            @Override
            public void run() {
                String tag = TAG + ".syncAndRedrawThisGroupPage.run: ";
                DbOperations db = new DbOperations(app.config, app);
                try {
                    boolean synced = members && db.syncGroupDevices(groupId);
                    synced |= stories && db.syncStoryEvents();
                    synced |= tasks && db.syncTaskTemplates() && db.syncTasks();
                    if (synced) {
                        rootView.post(new Runnable() {
                            @Override
                            public void run() {
                                redrawThisGroupPageFromLocal(members, stories, tasks);
                            }
                        });
                    }
                } catch (Exception e) {
                    app.logException(tag, e, null);
                } finally {
                    db.closeConnection(tag);
                }
            }
        });
    }

    // Loads the members, the story, the tasks and the places of the group from the local database
    // into the sections and redraws their headers.
    public void redrawThisGroupPageFromLocal(boolean members, boolean stories, boolean tasks) {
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
            // the members are read again, as a closed section left the member grids empty
            requestReloadDevices(false);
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
        // the group menu carries the group's name
        if (groupController != null) {
            groupController.groupMenuSection.groupNameLabel.setText(groupName);
        }
    }

    // Reads the group's members into the member grid.
    public void requestReloadDevices(boolean scrollToTop) {
        String tag = TAG + ".PopulateMyMembers_FromLocal: ";
        try {
            LocalDatabase.MemberTable members = app.localDatabase.memberTable;
            Cursor rs = members.query(members.regGroupIdColumn.columnName + "=?", new String[]{String.valueOf(groupId)}, memberSortOrder(), null);
            myGroup.memberCount = rs.getCount();
            groupController.bindCursor(rs);
            if (scrollToTop) {
                memberGridScroll.scrollTo(0, 0);
            }
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
    }

    // The sort choice: 1 by name, 2 by label, 3 by last seen; ten more gives the reverse order, and
    // 0 the order the rows were stored in.
    public String memberSortOrder() {
        LocalDatabase.MemberTable members = app.localDatabase.memberTable;
        LocalDatabase.TableBase.ColumnInfo[] keys = {null, members.memberNameColumn, members.memberLabelColumn, members.lastSeenMsColumn};
        LocalDatabase.TableBase.ColumnInfo key = keys[sortStyle % 10];
        return key == null ? null : key.columnName + (sortStyle > 10 ? " DESC" : " ASC");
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
        if (count <= 0) {
            page.rootView.post(new EmptyStoryRunnable(page, tag));
            page.rootView.post(new NoRowsResetTask(page, tag));
        } else {
            page.rootView.post(new StoryUpdateTask(page, tag, count, rc, page.app.localDatabase.storyEvents, markNew));
        }
    }

    public static void populateTasksFromLocal(GroupPage page) {
        String tag = TAG + ".PopulateTasks_FromLocal: ";
        LocalDatabase.TaskTemplateTable tasks = page.app.localDatabase.taskTemplates;
        Cursor rc = tasks.query(tasks.regGroupIdColumn.columnName + "=?", new String[]{String.valueOf(page.groupId)}, null, null);
        page.hasTasks = rc.getCount() > 0;
        // queued behind the member refresher, which finds my device for the tasks header
        page.groupController.rootView.post(new TaskSummaryUpdater(page, tag, rc.getCount(), rc));
    }

    public static void populateGroupPlacesFromLocal(GroupPage page) {
        String tag = TAG + ".PopulateGroupPlaces_FromLocal: ";
        LocalDatabase.GroupPlacesTable places = page.app.localDatabase.groupPlaces;
        Cursor rc = places.query(places.regGroupIdColumn.columnName + "=? AND " + places.placeDisabledColumn.columnName + "=0", new String[]{String.valueOf(page.groupId)}, null, null);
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
        refreshToggle = groupController.pendingSection.refreshToggle;
        groupToggleOn = refreshToggle;
        myGroup.toolbar.bind(groupController);
        contact = app.localDatabase.memberTable.findMember(myGroup.MyGroupMemberID);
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

    // The member the member editor selected (groupIdFilter, or with none the invitation blockId)
    // is deleted from the group at the server in the background, then here; my own device leaves
    // the group. Then the members are read again.
    public void startReloadTask() {
        final Long memberId = groupIdFilter;
        final Long inviteKey = blockId;
        reset();
        startBackgroundTask(new Runnable() {
            @Override
            public void run() {
                String tag = TAG + ".startReloadTask: ";
                DbOperations server = new DbOperations(app.config, app);
                try {
                    DbOperations.DbResult result = server.deleteGroupMember(memberId, inviteKey);
                    if (result != null && result.returnCode > 0) {
                        LocalDatabase.MemberTable members = app.localDatabase.memberTable;
                        LocalDatabase.TableBase.ColumnInfo key = memberId != null ? members.regGroupMemberIdColumn : members.inviteKeyColumn;
                        app.localDatabase.db.delete(members.tableName, key.columnName + "=? AND " + members.regGroupIdColumn.columnName + "=?",
                                new String[]{String.valueOf(memberId != null ? memberId : inviteKey), String.valueOf(groupId)});
                    }
                } catch (Exception e) {
                    app.logException(tag, e, null);
                } finally {
                    server.closeConnection(tag);
                }
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        requestReloadDevices(false);
                    }
                });
            }
        });
    }

    public void startLoadMemberTask() { startReloadTask(); }

    // The story loader calls this from its own thread: the header is redrawn on the UI thread.
    public void redrawStoryHeader() {
        app.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                groupController.storySection.updateSectionVisibility();
            }
        });
    }

    public void redrawTasksHeader() {
        groupController.tasksSection.updateSectionVisibility();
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
                app.localDatabase.groupRegisterLocal.update(localRow);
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

    // The confirmed delete of the group: it is deleted on the server, then here with its local
    // row and members, and the drawer lists the groups left.
    public void runPendingUpdate() {
        app.mainActivity.insertOrDeleteGroup(groupId, null);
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
            LocalDatabase.StoryEventTable.StoryEventRow event = newStoryEvent(actionId);
            event.isAutoGenerated = true;
            event.taskId = task.taskId;
            event.title = task.name;
            event.details = task.name;
            // the event's text, which the task renderer shows (its step has its own icon)
            event.text = task.name;
            app.localDatabase.storyEvents.insert(event, true);
            loadMyStoryEvents();
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
    }

    // The group's privacy flags or colour changed: the page shows the group again.
    public void update(LevActivity_Main.MobilityGroup forGroup, boolean scrollToTop) {
        refreshGroupHeader();
        redrawThisGroupPage(scrollToTop);
    }

    public void refresh(LevActivity_Main.MobilityGroup forGroup, boolean scrollToTop) { update(forGroup, scrollToTop); }

    public void setIconDrawable(ToggleButton toggle, Drawable icon) { setLeftDrawable(toggle, icon); }

    // true when the member id is my member in this group
    public boolean isCurrentMember(Long memberId) {
        return memberId != null && memberId.equals(myGroup.MyGroupMemberID);
    }

    //region cost options

    public String formatCurrentExpiry(LevActivity_Main.MobilityGroup.CostOptions costs) {
        if (costs.expiry == null) {
            return resources.getString(R.string.iab_expiry);
        }
        return String.format("%s: %s", resources.getString(R.string.iab_expiry), logger.formatMillis(costs.expiry, logger.formatWeekOrDate(costs.expiry)));
    }

    public String formatCurrentOptions(LevActivity_Main.MobilityGroup.CostOptions costs) {
        return formatOptions(costs.minuteLimit, costs.userLimit, costs.count, costs);
    }

    public String formatGroupSummary(LevActivity_Main.MobilityGroup.CostOptions costs) {
        return formatOptions(costs.marginTop, costs.marginRight, costs.firstLimit, costs);
    }

    public String formatOptions(int maxMembers, int maxPlaces, int minutes, LevActivity_Main.MobilityGroup.CostOptions costs) {
        return String.format(app.locale, "%s: %d\n%s: %d\n%d min",
                String.format(resources.getString(R.string.iabopt_max_members_in_use), costs.fourthLimit), maxMembers,
                String.format(resources.getString(R.string.iabopt_max_places_in_use), costs.fifthLimit), maxPlaces, minutes);
    }

    public String formatGroupCosts(LevActivity_Main.MobilityGroup.CostOptions costs) {
        String newExpiry = costs.expiryDate == null ? "" : logger.formatTimestamp(costs.expiryDate, "yyyy MMM dd");
        return String.format(app.locale, "%s: %d\n%s %s", resources.getString(R.string.iabopt_daily_tokens), costs.tokensPerDay,
                resources.getString(R.string.iab_new_expiry), newExpiry);
    }

    /**
     * The new cost options become the group's, all but the expiry, which only a purchase extends:
     * the shop opens for the group.
     */
    public Runnable saveConfirmed = new Runnable() {
        @Override
        public void run() {
            LevActivity_Main.MobilityGroup.CostOptions edited = myGroup.costClass;
            LevActivity_Main.MobilityGroup.CostOptions costs = myGroup.copy(edited);
            costs.count = edited.firstLimit;
            costs.minuteLimit = edited.marginTop;
            costs.userLimit = edited.marginRight;
            costs.tokensPerDay = edited.tokensPerDay;
            costs.expiry = myGroup.costItem.expiry;
            costs.expiryMillis = myGroup.costItem.expiryMillis;
            costs.expiryDate = myGroup.costItem.expiryDate;
            myGroup.costItem = costs;
            myGroup.expiryRecord = costs;
            myGroup.startPurchase(app.mainActivity);
        }
    };

    // The edited cost options are dropped.
    public Runnable saveCancelled = new Runnable() {
        @Override
        public void run() {
            myGroup.costClass = myGroup.copy(myGroup.costItem);
        }
    };

    //endregion

    //region story events

    // A story event of this group by my member, at the time now.
    public LocalDatabase.StoryEventTable.StoryEventRow newStoryEvent(long code) {
        LocalDatabase.StoryEventTable.StoryEventRow event = app.localDatabase.storyEvents.new StoryEventRow();
        long nowMs = logger.nowUtcMillis();
        event.isAutoGenerated = false;
        event.eventType = code;
        event.code = code;
        event.regGroupId = groupId;
        event.ownId = groupId;
        event.memberId = myGroup.MyGroupMemberID;
        if (app.myDevice.tmmId != null) {
            event.fromTmmId = app.myDevice.tmmId;
            event.actorName = app.localDatabase.groupRegister.getMemberLabel(groupId, app.myDevice.tmmId);
        }
        event.authorName = event.actorName;
        event.timestamp = new Timestamp(nowMs);
        event.sortTime = event.timestamp;
        event.createdTime = nowMs;
        event.updateTime = nowMs;
        return event;
    }

    public void insertStoryEvent(String tag, LocalDatabase.StoryEventTable.StoryEventRow event) {
        try {
            event.description = app.getReformedStoryEventText(event);
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
        app.localDatabase.storyEvents.insert(event, true);
    }

    // A message: its text, photo and drawing; sent into a linked group when toGroupId is set.
    public void insertMessageStoryEvent(String messageText, String photo, String paint, String language, String translatedText, Long fromGroupId, Long toGroupId) {
        String tag = TAG + ".insertMessageStoryEvent: ";
        try {
            LocalDatabase.StoryEventTable.StoryEventRow event = newStoryEvent(121L);
            event.text = messageText;
            event.content = photo;
            event.extraContent = paint;
            event.extraInfo = language;
            event.extraText = translatedText;
            event.linkedGroupId = toGroupId;
            event.sourceId = fromGroupId;
            insertStoryEvent(tag, event);
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
    }

    // A message about a member (by its row and device), shown with that member's icon.
    public void insertObjectMemberInfoMessageStoryEvent(Long memberRowId, Long deviceId, String messageText, String photo, String paint, String language, String translatedText, Long fromGroupId, Long toGroupId) {
        String tag = TAG + ".insertObjectMemberInfoMessageStoryEvent: ";
        try {
            LocalDatabase.StoryEventTable.StoryEventRow event = newStoryEvent(191L);
            LocalDatabase.MemberTable members = app.localDatabase.memberTable;
            Cursor rs = members.query(members.idColumn.columnName + "=?", new String[]{String.valueOf(memberRowId)}, null, "1");
            if (rs.moveToFirst()) {
                LocalDatabase.MemberTable.MemberRow member = members.rowFromCursor(rs);
                event.objectMemberId = member.regGroupMemberId;
                event.objectMemberLabel = member.label;
                event.objectIconName = member.iconName;
                event.targetMemberKey = member.iconKey;
            }
            rs.close();
            event.toTmmId = deviceId;
            event.text = messageText;
            event.content = photo;
            event.extraContent = paint;
            event.extraInfo = language;
            event.extraText = translatedText;
            event.linkedGroupId = toGroupId;
            event.sourceId = fromGroupId;
            insertStoryEvent(tag, event);
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
    }

    // My activity report; reportMs is its time (null for now).
    public void insertActivityReportStoryEvent(Long reportMs, String reportText) {
        String tag = TAG + ".insertActivityReportStoryEvent: ";
        try {
            LocalDatabase.StoryEventTable.StoryEventRow event = newStoryEvent(154L);
            if (reportMs != null) {
                event.timestamp = new Timestamp(reportMs);
                event.sortTime = event.timestamp;
            }
            event.text = reportText;
            insertStoryEvent(tag, event);
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
    }

    // My status emoji.
    public void insertEmojiStoryEvent(String emojiName) {
        String tag = TAG + ".insertEmojiStoryEvent: ";
        try {
            LocalDatabase.StoryEventTable.StoryEventRow event = newStoryEvent(120L);
            event.content = emojiName;
            insertStoryEvent(tag, event);
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
    }

    public RoundedBitmapDrawable getCachedRoundedIcon(String iconName, String alphanumName) {
        String key = iconName == null ? alphanumName : iconName;
        RoundedBitmapDrawable icon = roundedIconCache.get(key);
        if (icon == null) {
            icon = app.iconSet.roundedThumbnail(key, alphanumName);
            roundedIconCache.put(key, icon);
        }
        return icon;
    }

    public RoundedBitmapDrawable getCachedRoundedMemberIcon(LocalDatabase.StoryEventTable.StoryEventRow event, String alphanumName) {
        return getCachedRoundedIcon(event.memberIconName, alphanumName);
    }

    public RoundedBitmapDrawable getCachedRoundedObjectMemberIcon(LocalDatabase.StoryEventTable.StoryEventRow event, String alphanumName) {
        return getCachedRoundedIcon(event.objectIconName, alphanumName);
    }

    public PhotoCacheItem getCachedPhoto(String photo) {
        PhotoCacheItem item = photoCache.get(photo);
        if (item == null) {
            item = new PhotoCacheItem(app.iconSet.decodeImage(photo));
            photoCache.put(photo, item);
        }
        return item;
    }

    public PhotoCacheItem getCachedRoundedMemberPhoto(LocalDatabase.StoryEventTable.StoryEventRow event) {
        return getCachedPhoto(event.memberIcon);
    }

    public PhotoCacheItem getCachedRoundedObjectMemberPhoto(LocalDatabase.StoryEventTable.StoryEventRow event) {
        return getCachedPhoto(event.objectIcon);
    }

    public void setVisible(View row, int id, boolean visible) {
        View view = row.findViewById(id);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setImage(View row, int id, Bitmap bitmap) {
        ImageView view = row.findViewById(id);
        if (view != null) {
            view.setImageBitmap(bitmap);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills a story row the way the app's notification fills its rows: the time, the group image
     * and arrow of a linked group, the member icon or photo, a message picture, the event text
     * and its emoji or task tile. The event menu passes its own view: the row goes into its story
     * item. Returns whether the member is shown.
     */
    public boolean renderStoryEvent(View row, LocalDatabase.StoryEventTable.StoryEventRow event, int iconPx) {
        String tag = TAG + ".renderStoryEvent: ";
        boolean showMemberImage = true;
        try {
            LinearLayout storyItem = row.findViewById(R.id.llThisStoryItem);
            if (storyItem != null) {
                storyItem.removeAllViews();
                row = LayoutInflater.from(context).inflate(R.layout.story_event_acked, storyItem, false);
                storyItem.addView(row);
                setVisible(row, R.id.txtEventAckNew, false);
            }
            Long eventMs = event.eventMillis != null ? event.eventMillis : event.createTimestampMs;
            TextView timeText = row.findViewById(R.id.txtEventTime);
            timeText.setText(eventMs == null ? "" : logger.formatMillis(eventMs, "HH:mm\nEEE"));

            if (event.linkedGroupId != null && event.sourceId != null) {
                boolean fromOther = !event.sourceId.equals(event.ownId);
                setImage(row, R.id.imgGroupImage, app.iconSet.getGroupBitmap(event, iconPx, R.drawable.blank24));
                setVisible(row, R.id.rlGroupImage, true);
                setVisible(row, R.id.txtGroupArrowTo, !fromOther);
                setVisible(row, R.id.txtGroupArrowFrom, fromOther);
                showMemberImage = !fromOther;
            } else {
                setVisible(row, R.id.rlGroupImage, false);
                setVisible(row, R.id.txtGroupArrowTo, false);
                setVisible(row, R.id.txtGroupArrowFrom, false);
            }

            long typeCode = event.typeCode == null ? 0L : event.typeCode;
            setVisible(row, R.id.imgMember, false);
            setVisible(row, R.id.imgMemberPhoto, false);
            if (showMemberImage) {
                ImageView memberImage;
                if (event.memberPhoto == null) {
                    String iconName;
                    if (typeCode == 191L) {
                        iconName = event.targetMemberKey != null ? app.iconSet.iconNameFor(event.targetMemberKey) : "user_32";
                    } else if (event.memberKey != null) {
                        iconName = app.iconSet.iconNameFor(event.memberKey);
                    } else if (typeCode >= 200L && typeCode <= 299L) {
                        iconName = "group32";
                    } else if (typeCode == 121L) {
                        iconName = app.iconSet.defaultEventIcon;
                    } else {
                        iconName = "user_32";
                    }
                    memberImage = row.findViewById(R.id.imgMember);
                    memberImage.setImageDrawable(app.iconSet.getMemberIcon(event, iconName));
                } else {
                    memberImage = row.findViewById(R.id.imgMemberPhoto);
                    memberImage.setImageDrawable(app.iconSet.getMemberPhoto(event));
                }
                memberImage.setLayoutParams(new LinearLayout.LayoutParams(iconPx, iconPx));
                memberImage.setVisibility(View.VISIBLE);
            }

            setVisible(row, R.id.txtEventType, false);
            // a long content holds an encoded picture
            String content = typeCode == 251L ? event.extraContent : event.content;
            if ((typeCode == 121L || typeCode == 251L || typeCode == 191L) && content != null && content.length() > 100) {
                setImage(row, R.id.imgMessagePhoto, app.iconSet.decodeImage(content));
            } else {
                setVisible(row, R.id.imgMessagePhoto, false);
            }

            TextView eventText = row.findViewById(R.id.txtEventText);
            eventText.setText(event.code == null ? event.description : app.getReformedStoryEventText(event));
            setVisible(row, R.id.txtEventExtraInfo, false);

            setVisible(row, R.id.imgEmojiTile, false);
            setVisible(row, R.id.imgEmoji, false);
            setVisible(row, R.id.imgEventTextR, false);
            if (event.typeCode != null) {
                int textDrawableId = app.getEventDrawableId(event);
                if (typeCode == 120L) {
                    if (textDrawableId > 0) {
                        setImage(row, R.id.imgEmojiTile, BitmapFactory.decodeResource(resources, app.iconSet.getEmojiTileId(event.content)));
                        setImage(row, R.id.imgEmoji, BitmapFactory.decodeResource(resources, textDrawableId));
                    }
                } else {
                    if (textDrawableId > 0) {
                        setImage(row, R.id.imgEventTextR, BitmapFactory.decodeResource(resources, textDrawableId));
                    }
                    int emojiIconId = typeCode >= 200L && typeCode <= 299L ? app.iconSet.getDrawableEmojiIconID(event.content) : 0;
                    if (emojiIconId > 0) {
                        setImage(row, R.id.imgEmojiTile, BitmapFactory.decodeResource(resources, app.iconSet.getEmojiTileId(event.content)));
                        setImage(row, R.id.imgEmoji, BitmapFactory.decodeResource(resources, emojiIconId));
                    }
                }
            }
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
        return showMemberImage;
    }

    //endregion

    /**
     * Adds a task's row to the layout: its name, actor, object and next time; a press opens the
     * task's menu at timestampMs. True when the row was added.
     */
    public boolean renderTask(LinearLayout layout, LocalDatabase.TaskTemplateTable.TaskRecord task, Long timestampMs) {
        String tag = TAG + ".renderTask: ";
        if (task == null) {
            return false;
        }
        try {
            final LocalDatabase.TaskTemplateTable.TaskRecord thisTask = task;
            final Long thisTimestampMs = timestampMs;
            LinearLayout item = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.list_item_task, layout, false);
            ((TextView) item.findViewById(R.id.txtTaskTextTopLeft)).setText(task.name);
            ((TextView) item.findViewById(R.id.txtTaskActorMemberLabel)).setText(task.actorMemberLabel);
            ((TextView) item.findViewById(R.id.txtTaskObjectMemberLabel)).setText(task.objectMemberLabel);
            setVisible(item, R.id.llTaskObjectMember, task.objectMemberLabel != null);
            ((TextView) item.findViewById(R.id.txtTaskExtraInfo)).setText(task.nextscheduled_ms == null ? ""
                    : logger.formatMillis(task.nextscheduled_ms, logger.formatWeekOrDate(task.nextscheduled_ms)));
            setVisible(item, R.id.llListTaskInfo, false);
            setVisible(item, R.id.llListTaskButtons, false);
            setVisible(item, R.id.llListTaskActions, false);
            item.findViewById(R.id.llListItemTaskTemplateBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new TaskDetailMenu(myGroup, app.mainActivity, thisTask, thisTimestampMs, null, null);
                }
            });
            layout.addView(item);
            return true;
        } catch (Exception e) {
            app.logException(tag, e, null);
            return false;
        }
    }

    //region group links and invitations

    /**
     * Adds a link's row to the layout: the linked group's image and the link's name (and with
     * showContact its phone and email), dimmed when the link is blocked. A given listener handles
     * presses on the row.
     */
    public void renderGroupLink(LinearLayout layout, LocalDatabase.GroupLinkTable.LocatedGroupLink link, View.OnClickListener onClick, boolean showContact) {
        String tag = TAG + ".renderGroupLink: ";
        try {
            int iconPx = (int) (app.displayMetrics.density * 32f);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            ImageView image = new ImageView(context);
            if (link.imageString64 != null) {
                image.setImageDrawable(app.iconSet.roundedBitmap(app.iconSet.decodeImage(link.imageString64)));
            } else {
                image.setImageDrawable(app.iconSet.roundedThumbnail(app.iconSet.alphanumIconName(link.linkName), "group32"));
            }
            row.addView(image, new LinearLayout.LayoutParams(iconPx, iconPx));
            TextView name = new TextView(context);
            StringBuilder text = new StringBuilder(link.linkName == null ? "" : link.linkName);
            // a blocked link is dimmed
            row.setAlpha(link.blockedByGroupId != null ? .6f : 1.0f);
            if (showContact) {
                if (link.phone != null) text.append("\n").append(link.phone);
                if (link.email != null) text.append("\n").append(link.email);
            }
            name.setText(text.toString());
            row.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (onClick != null) {
                row.setOnClickListener(onClick);
            }
            layout.addView(row);
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
    }

    // Sends a text: through the phone's messaging app, or from this app in the background.
    public void sendSms(String phone, String text, boolean useMessagingApp) {
        if (useMessagingApp) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (phone == null ? "" : phone)));
            intent.putExtra("sms_body", text);
            app.mainActivity.startActivity(intent);
        } else {
            app.runInBackground(app.new SendSmsRunnable(phone, text));
        }
    }

    // Sends the subscription instructions of a link by SMS.
    public void publishGroupLinkBySms(LocalDatabase.GroupLinkTable.LocatedGroupLink link, boolean useMessagingApp) {
        String tag = TAG + ".PublishGroupLinkBySMS: ";
        try {
            if (link.subscriptionKey != null) {
                String text = String.format(resources.getString(R.string.linkgroup_susbscribe_instructions),
                        myGroup.groupName, link.subscriptionKey, dateHelper.formatUtc(link.expiryTime.longValue(), "HH:mm z"));
                sendSms(link.phone, text, useMessagingApp);
            }
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
    }

    // The instructions to install the app and join the group with the member's invitation key.
    public String inviteText(LocalDatabase.MemberTable.MemberRow member) {
        return String.format("%s\n%s\n%s",
                String.format(resources.getString(R.string.member_install_and_join_instructions), member.label),
                String.format(resources.getString(R.string.member_install_and_join_instructions1), resources.getString(R.string.app_name)),
                member.inviteKey == null ? resources.getString(R.string.member_install_and_join_instructions2b)
                        : String.format(app.locale, resources.getString(R.string.member_install_and_join_instructions2), member.inviteKey));
    }

    public void inviteMemberBySms(LocalDatabase.MemberTable.MemberRow member, boolean useMessagingApp) {
        String tag = TAG + ".inviteMemberBySms: ";
        try {
            sendSms(member.phone, inviteText(member), useMessagingApp);
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
    }

    public void inviteMemberByEmail(LocalDatabase.MemberTable.MemberRow member) {
        String tag = TAG + ".inviteMemberByEmail: ";
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:" + (member.email == null ? "" : member.email)));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s: %s", resources.getString(R.string.app_name), myGroup.groupName));
            emailIntent.putExtra(Intent.EXTRA_TEXT, inviteText(member));
            app.mainActivity.startActivity(emailIntent);
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
    }

    // the page, for the runnables that open the links section again once a link task is done
    public class MainScreenHolder {
        public GroupPage page = GroupPage.this;
    }

    public class MemberIconsHolder {
        public GroupPage page = GroupPage.this;
    }

    /**
     * Changes the selected link (groupImage) in the local database in the background, then opens
     * the links section again. Blocking marks the link blocked by this group.
     */
    public class GroupLinkBlockTask extends AsyncTask<String, String, String> {
        public GroupPage page = GroupPage.this;
        public LocalDatabase.GroupLinkTable.LocatedGroupLink link = groupImage;

        @Override
        protected String doInBackground(String... params) {
            setLinkBlockedBy(link, groupId);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            rootView.post(new GridPostRunnable(this, TAG + ".GroupLinkBlockTask: "));
        }
    }

    public class GroupLinkUnblockTask extends AsyncTask<String, String, String> {
        public GroupPage outer = GroupPage.this;
        public LocalDatabase.GroupLinkTable.LocatedGroupLink link = groupImage;

        @Override
        protected String doInBackground(String... params) {
            setLinkBlockedBy(link, null);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            rootView.post(new PostPerformClickRunnable(this, TAG + ".GroupLinkUnblockTask: "));
        }
    }

    public class DeleteLinkTask extends AsyncTask<String, String, String> {
        public LocalDatabase.GroupLinkTable.LocatedGroupLink link = groupImage;

        @Override
        protected String doInBackground(String... params) {
            String tag = TAG + ".DeleteLinkTask: ";
            try {
                LocalDatabase.GroupLinkTable links = app.localDatabase.groupLinkTable;
                app.localDatabase.db.delete(links.tableName, links.idColumn.columnName + "=?", new String[]{String.valueOf(link.rowId)});
            } catch (Exception e) {
                app.logException(tag, e, null);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            rootView.post(new PostClickRunnable(new MainScreenHolder(), TAG + ".DeleteLinkTask: "));
        }
    }

    // Selects the given link, or without one (the invite) stores a new subscription key that
    // the server makes for the group as a link with no subscriber; the links section opens again.
    public class LinkLoadTask extends AsyncTask<String, String, String> {
        public LocalDatabase.GroupLinkTable.LocatedGroupLink link;

        public LinkLoadTask(LocalDatabase.GroupLinkTable.LocatedGroupLink selected) {
            link = selected;
        }

        @Override
        protected String doInBackground(String... params) {
            String tag = TAG + ".LinkLoadTask: ";
            if (link == null) {
                DbOperations server = new DbOperations(app.config, app);
                DbOperations.DbResult result = server.groupLinkInvite(myGroup);
                server.closeConnection(tag);
                if (result != null && result.returnCode > 0 && result.dataTable != null) {
                    LocalDatabase.GroupLinkTable links = app.localDatabase.groupLinkTable;
                    link = links.new LocatedGroupLink();
                    link.linkId = result.newId;
                    link.regGroupId = groupId;
                    link.myGroupId = groupId;
                    link.sourceId = groupId;
                    link.linkName = groupName;
                    link.subscriptionKey = result.dataTable.getLongByName("SubscriptionKey");
                    link.expiryTime = result.dataTable.getLongByName("Expiry_ms");
                    link.rowId = links.insertValues(links.toContentValues(link));
                }
            }
            groupImage = link;
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            rootView.post(new MemberIconsGridPostRunnable(new MemberIconsHolder(), TAG + ".LinkLoadTask: "));
        }
    }

    public void setLinkBlockedBy(LocalDatabase.GroupLinkTable.LocatedGroupLink link, Long blockedBy) {
        String tag = TAG + ".setLinkBlockedBy: ";
        try {
            LocalDatabase.GroupLinkTable links = app.localDatabase.groupLinkTable;
            link.blockedByGroupId = blockedBy;
            links.updateValues(links.toContentValues(link), link.rowId);
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
    }

    //endregion

    public static Lev_ThisApplication getApp(GroupPage page) { return page.app; }
    public static DateTimeHelper getLogger(GroupPage page) { return page.logger; }
    public static Resources getResources(GroupPage page) { return page.resources; }
    public Resources getResources() { return resources; }
    public static Context getAppContext(GroupPage page) { return page.context; }
    public static void refreshPage(GroupPage page) { page.redrawThisGroupPage(false); }
}
