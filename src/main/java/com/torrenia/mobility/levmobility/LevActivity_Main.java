package com.torrenia.mobility.levmobility;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.log.RepeatTimer;
import app.ui.handlers.AppContextHolder;
import app.ui.handlers.DbOperations;
import app.ui.handlers.DialogContext;
import app.ui.handlers.ExitAskDialog;
import app.ui.handlers.GroupLayoutController;
import app.ui.handlers.GroupPage;
import app.ui.handlers.HelpDialog;
import app.ui.handlers.LocalDatabase;
import app.ui.handlers.SettingsDialog;
import app.ui.handlers.TabPageNewGroup;
import app.ui.handlers.TipMenuState;
import app.ui.handlers.YesNoDialog;
import com.torrenia.mobility.trustedlocationaid.R;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: one page per group of the user, read from the local database, and the new
 * group page after them (the only page while there are no groups). The drawer holds the main menu
 * on the left and the right menu on the right.
 */
public class LevActivity_Main extends DialogContext {
    public static final String TAG = "LevActivity_Main";

    // request codes of the dialogs that take a photo (camera) or pick one (gallery)
    public static final int RC_MEMBER_CAMERA = 101, RC_MEMBER_GALLERY = 151;
    public static final int RC_MESSAGE_CAMERA = 104, RC_MESSAGE_GALLERY = 154;
    public static final int RC_TASK_DETAIL_CAMERA = 105, RC_TASK_DETAIL_GALLERY = 155;
    public static final int RC_EDIT_TASK_CAMERA = 106, RC_EDIT_TASK_GALLERY = 156;
    // permission requests made by the dialogs against this activity
    public static final int RC_LOCATION = 120, RC_SEND_SMS = 130, RC_STORAGE = 140, RC_CONTACTS = 150, RC_PHONE_STATE = 160;

    // the page is redrawn from the local database once a minute while nothing is touched
    public static final int REFRESH_INTERVAL_MS = 60000;

    /**
     * The state of one group of the user: its rows in the local database and its page.
     */
    public static class MobilityGroup {
        /**
         * A group's cost options: the update interval, the most members and places, three extra
         * options and the daily token rates. The shop reads them as count (minutes), minuteLimit
         * (members) and userLimit (places), the cost options dialog as firstLimit, marginTop and
         * marginRight; copy and GroupPage.saveConfirmed keep both names equal.
         */
        public static class CostOptions {
            public Long expiry; // the group's expiry, ms
            public long expiryMillis;
            public Timestamp expiryDate;
            public int tokensPerDay;
            public int count, firstLimit; // minutes between updates
            public int minuteLimit, marginTop; // most members
            public int userLimit, marginRight; // most places
            public int fourthLimit; // members in use
            public int fifthLimit; // places in use
            public int offsetX, offsetY, flags; // options 1 to 3 on (1) or off (0)
            public int maxHeight, padding, height; // daily tokens of options 1 to 3
            public int maxX; // basic daily tokens
            public int columns; // daily tokens per member and place
            public int gravity; // daily tokens per member
            public int colorIndex; // daily tokens per place
            public int minWidth; // tokens per currency unit
        }

        /**
         * The buttons of the group menu and of my device section under the names the tip menu's
         * listeners use; bind fills them from the page's grid each time it is built.
         */
        public static class MenuButtons {
            public ToggleButton gotoPlaceToggle; // my device: goto place
            public ToggleButton journeyToggle; // my device: journey
            public ToggleButton trackingToggle; // my device: tracking
            public ToggleButton groupMapButton; // group menu: group map
            public ToggleButton inviteButton; // group menu: invite
            public ToggleButton editGroupButton; // group menu: edit group
            public ToggleButton addPlaceButton; // group menu: add place
            public ToggleButton addMemberToggle; // group menu: add member
            public ToggleButton viewModeButton; // group menu: view mode
            public ToggleButton creditButton; // group menu: group credit

            public void bind(GroupLayoutController grid) {
                gotoPlaceToggle = grid.myDeviceSection.gotoPlaceToggle;
                journeyToggle = grid.myDeviceSection.journeyToggle;
                trackingToggle = grid.myDeviceSection.trackingToggle;
                groupMapButton = grid.groupMenuSection.groupMapButton;
                inviteButton = grid.groupMenuSection.inviteButton;
                editGroupButton = grid.groupMenuSection.editButton;
                addPlaceButton = grid.groupMenuSection.addPlaceButton;
                addMemberToggle = grid.groupMenuSection.addMemberButton;
                viewModeButton = grid.groupMenuSection.viewModeButton;
                creditButton = grid.groupMenuSection.creditButton;
            }
        }

        // the group's row in the group register; callers also name it group, subscription and
        // groupInfo
        public LocalDatabase.GroupRegisterTable.GroupRow listener;
        public LocalDatabase.GroupRegisterTable.GroupRow group;
        public LocalDatabase.GroupRegisterTable.GroupRow subscription;
        public LocalDatabase.GroupRegisterTable.GroupRow groupInfo;
        // the settings of the group kept on this device only
        public LocalDatabase.GroupRegisterLocalTable.GroupRegisterLocalRow localGroup;
        // the group's page; callers also name it page, groupPage, myGroupPage, tabPage, owner,
        // themeButton and content
        public GroupPage settings;
        public GroupPage page;
        public GroupPage groupPage;
        public GroupPage myGroupPage;
        public GroupPage tabPage;
        public GroupPage owner;
        public GroupPage themeButton;
        public GroupPage content;
        public Long groupId;
        public Long groupKey;
        public Long gid;
        public String groupName;
        public String name;
        public String groupLabel;
        public String description;
        // the group's label on the tip menu's buttons
        public String openLabel;
        // set to the shown member: its id (my device section) or its description (emoji chosen)
        public Object description2;
        public boolean isOwner;
        public boolean isAdmin;
        public boolean isActive;
        public int status;
        public int memberCount;
        public Long MyGroupMemberID;
        // my RegGroupMemberID in the group (= MyGroupMemberID)
        public Long memberId;
        // the key entered to subscribe to another group's link
        public int subscriptionKey;
        // groups here have no parent group id
        public Long parentId;
        // the cost options in force and the copy the cost options dialog edits; expiryRecord is
        // the one in force
        public CostOptions costItem = new CostOptions();
        public CostOptions expiryRecord = costItem;
        public CostOptions costClass = copy(costItem);
        // the group menu and my device buttons; the tip menu's listeners name them several ways
        public MenuButtons toolbar = new MenuButtons();
        public MenuButtons drawerMenu = toolbar;
        public MenuButtons placesBar = toolbar;
        public MenuButtons addMemberSection = toolbar;
        public MenuButtons devicesSection = toolbar;
        public MenuButtons tipLayout = toolbar;
        public MenuButtons filterPanel = toolbar;
        // the group's page under further names: members (reset), member and device (update),
        // summaryPanel and detailPanel (refresh), parentGroup (its colour)
        public GroupPage members;
        public GroupPage member;
        public GroupPage device;
        public GroupPage summaryPanel;
        public GroupPage detailPanel;
        public GroupPage parentGroup;

        public MobilityGroup(LocalDatabase.GroupRegisterTable.GroupRow row, LocalDatabase.GroupRegisterLocalTable.GroupRegisterLocalRow localRow) {
            setRow(row);
            localGroup = localRow;
            groupId = row.groupId;
            groupKey = row.groupId;
            gid = row.groupId;
            groupName = row.groupName;
            name = row.groupName;
            groupLabel = row.groupName;
            description = row.groupName;
            openLabel = row.groupName;
            isOwner = row.adminFlag != null && row.adminFlag.longValue() == 1L;
            isAdmin = isOwner;
            status = row.myPrivacyConsentFlags != null ? row.myPrivacyConsentFlags.intValue() : 0;
            setExpiry(row.endTimeMs);
            loadMemberId();
        }

        // The expiry in force, from the group register.
        public void setExpiry(Long expiryMs) {
            costItem.expiry = expiryMs;
            costItem.expiryMillis = expiryMs == null ? 0L : expiryMs;
            costItem.expiryDate = expiryMs == null ? null : new Timestamp(expiryMs);
        }

        // My member id in the group, from the group's devices.
        public void loadMemberId() {
            Lev_ThisApplication app = (Lev_ThisApplication) AppContextHolder.appContext.getApplicationContext();
            if (app.myDevice != null && app.myDevice.tmmId != null) {
                MyGroupMemberID = app.localDatabase.groupRegister.getMemberId(groupId, app.myDevice.tmmId);
                memberId = MyGroupMemberID;
            }
        }

        /**
         * A copy of cost options for the cost options dialog, with the dialog's names set from the
         * shop's.
         */
        public CostOptions copy(CostOptions from) {
            CostOptions result = new CostOptions();
            result.expiry = from.expiry;
            result.expiryMillis = from.expiryMillis;
            result.expiryDate = from.expiryDate;
            result.tokensPerDay = from.tokensPerDay;
            result.count = from.count;
            result.firstLimit = from.count;
            result.minuteLimit = from.minuteLimit;
            result.marginTop = from.minuteLimit;
            result.userLimit = from.userLimit;
            result.marginRight = from.userLimit;
            result.fourthLimit = from.fourthLimit;
            result.fifthLimit = from.fifthLimit;
            result.offsetX = from.offsetX;
            result.offsetY = from.offsetY;
            result.flags = from.flags;
            result.maxHeight = from.maxHeight;
            result.padding = from.padding;
            result.height = from.height;
            result.maxX = from.maxX;
            result.columns = from.columns;
            result.gravity = from.gravity;
            result.colorIndex = from.colorIndex;
            result.minWidth = from.minWidth;
            return result;
        }

        /**
         * The free tester offer of the shop. Nothing is bought and the expiry is not changed: the
         * shop closes and the group's page shows again.
         */
        public void buyFree(LevActivityFrag_Iab shop) {
            Lev_ThisApplication app = (Lev_ThisApplication) AppContextHolder.appContext.getApplicationContext();
            app.dateTimeHelper.log(String.format(app.locale, "%s.buyFree: group %d", TAG, groupId));
            if (app.mainActivity != null && settings != null) {
                app.mainActivity.showGroupPage(settings, null);
            }
        }

        public void setRow(LocalDatabase.GroupRegisterTable.GroupRow row) {
            listener = row;
            group = row;
            subscription = row;
            groupInfo = row;
        }

        public void setPage(GroupPage groupPage) {
            settings = groupPage;
            page = groupPage;
            this.groupPage = groupPage;
            myGroupPage = groupPage;
            tabPage = groupPage;
            owner = groupPage;
            themeButton = groupPage;
            content = groupPage;
            members = groupPage;
            member = groupPage;
            device = groupPage;
            summaryPanel = groupPage;
            detailPanel = groupPage;
            parentGroup = groupPage;
        }

        // my device is active in the group
        public void setActive(boolean active) {
            isActive = active;
            if (settings != null) {
                settings.activeSince = !active ? 0L : settings.activeSince > 0L ? settings.activeSince : System.currentTimeMillis();
            }
        }

        // Reads the group's rows again from the local database.
        public void loadGroupRecords() {
            LocalDatabase db = ((Lev_ThisApplication) AppContextHolder.appContext.getApplicationContext()).localDatabase;
            LocalDatabase.GroupRegisterTable.GroupRow row = findGroupRow(db, groupId);
            if (row != null) {
                setRow(row);
                groupName = row.groupName;
            }
            localGroup = findLocalRow(db, groupId);
            if (row != null) {
                setExpiry(row.endTimeMs);
            }
        }

        public void describe() { loadGroupRecords(); }

        public void refresh() {
            loadGroupRecords();
            if (settings != null) {
                settings.redrawThisGroupPage(false);
            }
        }

        // The purchase screen extends the selected group.
        public void startPurchase(LevActivity_Main main) {
            main.selectedGroup = this;
            main.selectedPlaceId = this;
            main.startActivity(new Intent(main, LevActivityFrag_Iab.class));
        }
    }

    public Lev_ThisApplication application;
    public Resources resources;
    public View rootView;
    public View contentView;
    // the drawer; callers also name it drawer and inviteMode
    public DrawerLayout drawerLayout;
    public DrawerLayout drawer;
    public DrawerLayout inviteMode;
    // the main menu drawer; callers also name it navView, navigationView and drawerView
    public LinearLayout mainMenu;
    public LinearLayout navView;
    public LinearLayout navigationView;
    public LinearLayout drawerView;
    public LinearLayout rightMenu;
    // the groups in the main menu
    public LinearLayout groupMenu;
    public LinearLayout pageLayout;
    public FloatingActionButton alertFab;
    public Button settingsButton, helpButton, exitButton;
    public ImageView storyBadge;

    public List<MobilityGroup> groupList = new ArrayList<>();
    public MobilityGroup selectedGroup;
    public MobilityGroup currentGroup;
    public MobilityGroup selectedPlaceId;
    public TabPageNewGroup newGroupPage;
    public int currentPage = 0;
    public int firstPage = 0;
    public int lastPage = 0;
    // the view mode chosen last (see needsRedraw); new pages start in it
    public int activeMode = 3;

    public RepeatTimer refreshTimer;

    /**
     * The user's standing: valid while the app's subscription is not cancelled.
     */
    public static class UserToken {
        public boolean isValid = false;
    }

    public UserToken userToken = new UserToken();

    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (currentGroup != null && currentGroup.settings != null) {
                currentGroup.settings.syncAndRedrawThisGroupPage(true, true, true);
            }
        }
    };

    public Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            String tag = TAG + ".restartRunnable: ";
            logger.log(tag);
            Intent intent = new Intent(LevActivity_Main.this, LevActivity_Start.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String tag = TAG + ".onCreate: ";
        try {
            application = app;
            resources = getResources();
            app.setRequiredOrientation(tag, this);
            setContentView(R.layout.activity_main);
            drawerLayout = findViewById(R.id.dlMain);
            drawer = drawerLayout;
            inviteMode = drawerLayout;
            rootView = drawerLayout;
            contentView = findViewById(R.id.flMainContent);
            mainMenu = findViewById(R.id.llMainMenu);
            navView = mainMenu;
            navigationView = mainMenu;
            drawerView = mainMenu;
            rightMenu = findViewById(R.id.llRightMenu);
            groupMenu = findViewById(R.id.llMainMenuGroups);
            // the main menu opens the tip menu of the group shown
            Button tipMenuButton = new Button(this);
            tipMenuButton.setText(R.string.tip_menu_title);
            tipMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.closeDrawers();
                    showTipMenu();
                }
            });
            mainMenu.addView(tipMenuButton);
            // the main menu's settings, help and exit
            settingsButton = addMenuButton(R.string.main_menu_settings, new Runnable() {
                @Override
                public void run() {
                    new SettingsDialog(LevActivity_Main.this);
                }
            });
            helpButton = addMenuButton(R.string.help_title, new Runnable() {
                @Override
                public void run() {
                    new HelpDialog(LevActivity_Main.this);
                }
            });
            exitButton = addMenuButton(R.string.btn_exit, new Runnable() {
                @Override
                public void run() {
                    showExitDialog();
                }
            });
            pageLayout = findViewById(R.id.llMainPage);
            storyBadge = findViewById(R.id.ivStoryBadge);
            alertFab = findViewById(R.id.fabAlert);
            alertFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the alerts are in the story of the group
                    showHideAlertFab(false);
                    if (currentGroup != null && currentGroup.settings != null) {
                        currentGroup.settings.groupController.storySection.openSection();
                    }
                }
            });
            app.mainActivity = this;
            userToken.isValid = !app.isCancelled;
            refreshTimer = new RepeatTimer(new Handler(), refreshTask, REFRESH_INTERVAL_MS);
            // the group pages size their grids by the screen, also when this screen opens first
            app.updateDisplayMetrics(this);
            refreshGroups();
            // a notification's tap opens the story of its group
            Intent intent = getIntent();
            if (intent != null && app.activityAction != null && app.activityAction.equals(intent.getAction())) {
                openGroupStory(intent.getLongExtra("RegGroupID", 0));
            }
            restartRefreshTimer();
            // the tips show at the start until the user turns them off in the tip menu
            if (app.eventQueue.showTips) {
                showTipMenu();
            }
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
    }

    // A main menu entry: closes the drawer, then runs its action.
    public Button addMenuButton(int textId, final Runnable action) {
        Button button = new Button(this);
        button.setText(textId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                action.run();
            }
        });
        mainMenu.addView(button);
        return button;
    }

    // The tip menu of the group shown; there is none while no group is shown.
    public void showTipMenu() {
        if (currentGroup != null && currentGroup.settings != null) {
            new TipMenuState().show(currentGroup);
        }
    }

    @Override
    public void onDestroy() {
        stopRefreshTimer();
        if (app.mainActivity == this) {
            app.mainActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START) || drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawers();
        } else {
            showExitDialog();
        }
    }

    // Reads the user's groups from the local database and shows again the page of the group that was
    // showing, or the first page when none was or that group is gone.
    public void refreshGroups() {
        String tag = TAG + ".refreshGroups: ";
        try {
            LocalDatabase db = app.localDatabase;
            Long shownGroupId = currentPage < groupList.size() ? groupList.get(currentPage).groupId : null;
            groupList.clear();
            Cursor rs = db.groupRegister.query(null, null, db.groupRegister.groupNameColumn.columnName, null);
            while (rs.moveToNext()) {
                LocalDatabase.GroupRegisterTable.GroupRow row = db.groupRegister.rowFromCursor(rs);
                // a group new on this device gets its row of local settings
                if (findLocalRow(db, row.groupId) == null) {
                    db.groupRegisterLocal.insertLocalRow(row.groupId, row.rowId);
                }
                groupList.add(new MobilityGroup(row, findLocalRow(db, row.groupId)));
            }
            rs.close();
            logger.log(String.format(app.locale, "%s groups = %d", tag, groupList.size()));
            // the main menu lists the groups and the new group page; every group has its page,
            // as the dialogs that change all groups expect
            groupMenu.removeAllViews();
            for (int n = 0; n <= groupList.size(); n++) {
                addPageButton(n);
                if (n < groupList.size()) {
                    new GroupPage(groupList.get(n));
                }
            }
            // the new group page comes after the groups
            lastPage = groupList.size();
            int shown = shownGroupId != null ? pageOfGroup(shownGroupId) : -1;
            setPage(shown >= 0 ? shown : firstPage);
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
    }

    // the groups shown again, posted from a background thread
    public Runnable refreshGroupsTask = new Runnable() {
        @Override
        public void run() {
            refreshGroups();
        }
    };

    /**
     * In the background: makes a group named groupName on the server (null groupId) and stores the
     * row of the group register that it answers, or deletes the group groupId there and then here
     * with its local row and members; then the drawer and pages show the groups stored.
     */
    public void insertOrDeleteGroup(final Long groupId, final String groupName) {
        startBackgroundThread(groupId, groupName, true);
    }

    // A button of the main menu that shows page n: a group's page, or the new group page.
    public void addPageButton(final int n) {
        Button button = new Button(this);
        button.setText(n < groupList.size() ? groupList.get(n).groupName : resources.getString(R.string.lbl_tbAddNewGroup));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                setPage(n);
            }
        });
        groupMenu.addView(button);
    }

    public void refreshMobilityGroupAll() {
        refreshGroups();
    }

    public static LocalDatabase.GroupRegisterTable.GroupRow findGroupRow(LocalDatabase db, Long groupId) {
        LocalDatabase.GroupRegisterTable.GroupRow row = null;
        Cursor rs = db.groupRegister.query(db.groupRegister.regGroupIdColumn.columnName + "=?", new String[]{String.valueOf(groupId)}, null, "1");
        if (rs.moveToFirst()) {
            row = db.groupRegister.rowFromCursor(rs);
        }
        rs.close();
        return row;
    }

    public static LocalDatabase.GroupRegisterLocalTable.GroupRegisterLocalRow findLocalRow(LocalDatabase db, Long groupId) {
        LocalDatabase.GroupRegisterLocalTable.GroupRegisterLocalRow row = null;
        Cursor rs = db.groupRegisterLocal.query(db.groupRegisterLocal.regGroupIdColumn.columnName + "=?", new String[]{String.valueOf(groupId)}, null, "1");
        if (rs.moveToFirst()) {
            row = db.groupRegisterLocal.rowFromCursor(rs);
        }
        rs.close();
        return row;
    }

    // Shows page n: a group's page, or the new group page after the last group.
    public void setPage(int n) {
        if (n < firstPage || n > lastPage) {
            n = firstPage;
        }
        currentPage = n;
        if (n < groupList.size()) {
            MobilityGroup group = groupList.get(n);
            selectedGroup = group;
            currentGroup = group;
            selectedPlaceId = group;
            if (group.settings == null) {
                // the page shows itself through showGroupPage while its grid is built
                new GroupPage(group);
            } else {
                showGroupPage(group.settings, null);
            }
        } else {
            if (newGroupPage == null) {
                newGroupPage = new TabPageNewGroup();
            }
            showPageView(newGroupPage.rootView);
        }
    }

    public void showPage(int n) { setPage(n); }

    public void openGroupStory(long regGroupId) {
        int n = pageOfGroup(regGroupId);
        if (n >= 0) {
            setPage(n);
            groupList.get(n).settings.groupController.storySection.openSection();
        }
    }

    // The page of the group regGroupId, or -1 when no group of the list has that id.
    public int pageOfGroup(long regGroupId) {
        for (int n = 0; n < groupList.size(); n++) {
            if (groupList.get(n).groupId != null && groupList.get(n).groupId.longValue() == regGroupId) {
                return n;
            }
        }
        return -1;
    }

    public void showGroupPage(GroupPage page, Runnable onShown) {
        selectedGroup = page.myGroup;
        currentGroup = page.myGroup;
        selectedPlaceId = page.myGroup;
        int n = groupList.indexOf(page.myGroup);
        if (n >= 0) {
            currentPage = n;
        }
        showPageView(page.rootView);
        if (onShown != null) {
            onShown.run();
        }
    }

    public void showPageView(View view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        pageLayout.removeAllViews();
        pageLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    public boolean isReady() {
        return !isFinishing() && app.mainActivity == this;
    }

    public void dismissDialogs() {
        drawerLayout.closeDrawers();
    }

    public void restart() { restartRunnable.run(); }

    // True when a group is selected on a live screen, so a dialog for the group may open.
    public boolean checkRestartNeeded() {
        return isReady() && selectedGroup != null;
    }

    public void showToastLong(String message) {
        app.showToastLong(message);
    }

    // After joining a group: the group register is fetched from the server on a background
    // thread and stored by the monitor service, then the groups are shown again.
    public void startBackgroundThread() {
        startBackgroundThread(null, null, false);
    }

    // On a background thread: the group change of insertOrDeleteGroup when changeGroup is set
    // (nothing more when the server refuses it), else the fetch of startBackgroundThread(); then
    // the groups are shown again.
    public void startBackgroundThread(final Long groupId, final String groupName, final boolean changeGroup) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String tag = TAG + ".startBackgroundThread: ";
                try {
                    if (changeGroup) {
                        DbOperations server = new DbOperations(app.config, app);
                        DbOperations.DbResult result = server.insertOrDeleteGroup(groupId, groupName);
                        server.closeConnection(tag);
                        if (result == null || result.returnCode <= 0) {
                            return;
                        }
                        LocalDatabase db = app.localDatabase;
                        if (groupId == null) {
                            LocalDatabase.GroupRegisterTable.GroupRow row = db.groupRegister.new GroupRow();
                            row.load(db.groupRegister.new GroupColumns(result.dataTable), result.dataTable);
                            db.groupRegister.insert(row);
                        } else {
                            for (String table : new String[]{db.groupRegister.tableName, db.groupRegisterLocal.tableName, db.memberTable.tableName}) {
                                db.db.delete(table, db.groupRegister.regGroupIdColumn.columnName + "=?", new String[]{String.valueOf(groupId)});
                            }
                        }
                    } else if (app.monitorService != null) {
                        DbOperations db = new DbOperations(app.config, app);
                        if (db.refreshGroupRegister()) {
                            app.monitorService.syncGroupRegisterFromDb(db.groupRegisterData);
                        }
                    }
                    rootView.post(refreshGroupsTask);
                } catch (Exception e) {
                    app.logException(tag, e, null);
                }
            }
        }).start();
    }

    // A quick restart of this screen only, e.g. after a scanning setting changed.
    public void fastRestart() {
        recreate();
    }

    // The refresh timer starts again on every user action, so the page is not redrawn under it.
    public void restartRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.stop();
            refreshTimer.start();
        }
    }

    public void onDialogCreated() { restartRefreshTimer(); }

    // Redraws the page now and starts the timer again.
    public void resetRefreshTimer() {
        rootView.post(refreshTask);
        restartRefreshTimer();
    }

    public void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
    }

    // The refresh button stays off until the redraw it asked for has run.
    public void watchRefreshButton(final ToggleButton button) {
        button.setEnabled(false);
        rootView.post(new Runnable() {
            @Override
            public void run() {
                button.setEnabled(true);
                setButtonHintDrawable(button);
            }
        });
    }

    // A button with a hint set carries the tip marker on its right until the hint is cleared.
    public void setButtonHintDrawable(ToggleButton button) {
        Drawable[] drawables = button.getCompoundDrawables();
        Drawable tip = button.getHint() != null ? ContextCompat.getDrawable(this, R.drawable.speech_bubble_info_32) : null;
        button.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], tip, drawables[3]);
    }

    public void updateButton(ToggleButton button) { setButtonHintDrawable(button); }

    public void updateToggleButton(ToggleButton button) { setButtonHintDrawable(button); }

    /**
     * Sets the view mode of a page: 0 short super wide (devices and tasks), 1 short (devices),
     * 2 wide, 3 normal. True when the mode changed, so the page needs to be redrawn.
     */
    public boolean needsRedraw(GroupPage page, int mode) {
        boolean loaded = mode != 3;
        boolean devices = mode < 2;
        boolean tasks = mode == 0;
        boolean changed = page.loadedFlag != loaded || page.showDevices != devices || page.showTasks != tasks;
        page.loadedFlag = loaded;
        page.showDevices = devices;
        page.showTasks = tasks;
        activeMode = mode;
        return changed;
    }

    public boolean canOpen(GroupPage page, int mode) { return needsRedraw(page, mode); }
    public boolean canRunAction(GroupPage page, int mode) { return needsRedraw(page, mode); }
    public boolean canSelect(GroupPage page, int mode) { return needsRedraw(page, mode); }
    public boolean checkAccess(GroupPage page, int mode) { return needsRedraw(page, mode); }
    public boolean checkMember(GroupPage page, int mode) { return needsRedraw(page, mode); }
    public boolean checkMemberAccess(GroupPage page, int mode) { return needsRedraw(page, mode); }
    public boolean checkRequestFlag(GroupPage page, int mode) { return needsRedraw(page, mode); }
    public boolean hasAccess(GroupPage page, int mode) { return needsRedraw(page, mode); }
    public boolean isActionAllowed(GroupPage page, int mode) { return needsRedraw(page, mode); }
    public boolean isModeAllowed(GroupPage page, int mode) { return needsRedraw(page, mode); }
    public boolean needsRefresh(GroupPage page, int mode) { return needsRedraw(page, mode); }
    public boolean requestPositionsPoll(GroupPage page, int mode) { return needsRedraw(page, mode); }
    public boolean trySelect(GroupPage page, int mode) { return needsRedraw(page, mode); }

    public void showHideAlertFab(boolean show) {
        showHideAlertFab(show, 0, 0);
    }

    // The alert button shows while there are alerts; the badge while there are new events.
    // Called from the story loader's thread too: the views change on the UI thread.
    public void showHideAlertFab(final boolean show, final int newEvents, int alerts) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertFab.setVisibility(show ? View.VISIBLE : View.GONE);
                updateStoryBadge(newEvents > 0);
            }
        });
    }

    // The badge shows while the local database holds new (unacknowledged) story events.
    public void updateStoryBadge(boolean hasNew) {
        storyBadge.setVisibility(hasNew || app.localDatabase.storyEvents.countNewEvents(null) > 0 ? View.VISIBLE : View.GONE);
    }

    // Location consent or tracking changed: the page shows it again.
    public void refreshLocationStatus() {
        if (currentGroup != null && currentGroup.settings != null) {
            currentGroup.settings.redrawThisGroupPage(false);
        }
    }

    // The groups were changed on the server: asks whether to show them again (from any thread).
    public void reloadGroupsAsk(final String prompt) {
        rootView.post(new Runnable() {
            @Override
            public void run() {
                new YesNoDialog(resources.getString(R.string.app_name), null, prompt, null,
                        resources.getString(R.string.btn_yes), resources.getString(R.string.btn_no), null,
                        new Runnable() {
                            @Override
                            public void run() {
                                refreshGroups();
                            }
                        }, null, null, LevActivity_Main.this, null);
            }
        });
    }

    public void showExitDialog() {
        new ExitAskDialog(null, null, resources.getString(R.string.btn_exit), resources.getString(R.string.btn_cancel), null,
                exitRunnable, null, null, this);
    }

    // Closes every screen of the app through the close broadcast they listen for.
    public Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            stopRefreshTimer();
            LocalBroadcastManager.getInstance(LevActivity_Main.this).sendBroadcast(new Intent(app.closeAction));
            finish();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String tag = TAG + ".onActivityResult: ";
        logger.log(String.format(app.locale, "%s requestCode = %d, resultCode = %d", tag, requestCode, resultCode));
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        try {
            switch (requestCode) {
                case RC_MEMBER_CAMERA: app.editMemberDialog.processCapturedImage(data); break;
                case RC_MEMBER_GALLERY: app.editMemberDialog.processGalleryImage(data); break;
                case RC_MESSAGE_CAMERA: app.newMessageDialog.processCapturedImage(data); break;
                case RC_MESSAGE_GALLERY: app.newMessageDialog.processGalleryImage(data); break;
                case RC_TASK_DETAIL_CAMERA: app.taskDetailMenu.processCapturedImageFile(data); break;
                case RC_TASK_DETAIL_GALLERY: app.taskDetailMenu.processGalleryImageFile(data); break;
                case RC_EDIT_TASK_CAMERA: app.editTaskDialog.processCapturedImage(data); break;
                case RC_EDIT_TASK_GALLERY: app.editTaskDialog.processGalleryImage(data); break;
                default: break;
            }
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String tag = TAG + ".onRequestPermissionsResult: ";
        boolean granted = grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
        logger.log(String.format(app.locale, "%s requestCode = %d, granted = %b", tag, requestCode, granted));
        app.permissionState.refresh();
        try {
            switch (requestCode) {
                case RC_LOCATION:
                    refreshLocationStatus();
                    break;
                case RC_SEND_SMS:
                case RC_STORAGE:
                case RC_CONTACTS:
                case RC_PHONE_STATE:
                    // the member dialog that asked shows its fields again
                    if (app.editMemberDialog != null) {
                        app.editMemberDialog.refreshAction.run();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            app.logException(tag, e, null);
        }
    }
}
