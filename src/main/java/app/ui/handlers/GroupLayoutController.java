package app.ui.handlers;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import androidx.core.widget.NestedScrollView;
import androidx.gridlayout.widget.GridLayout;
import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.levmobility.Lev_ThisApplication.AppSettings;

/**
 * Keeps every section of the group page in step across reset, hide, rebuild and header refresh.
 * All section fields start null and are dereferenced here without checks, so each must be assigned
 * before any method runs.
 */
public class GroupLayoutController {
    /**
     * Static, so one value is shared by all instances. The settings field below is per instance.
     */
    public static AppSettings sharedSettings;
    public AppSettings settings;
    public int gridColumns = 4;
    /**
     * resetSections pairs iconSizeSmall with sectionHeight (156 and 87) for most sections. It
     * pairs iconHeight with iconSize (102 and 87) for heartbeatPrivacySection, emojiSection and
     * myDeviceSection.
     */
    public int sectionHeight = 87;
    public int iconSizeSmall = 156;
    public int iconHeight = 102;
    public int iconSize = 87;
    public DetailSection statusSection = null;
    public AppAccessSection devicesSection = null;
    public AlertSection heartbeatSection = null;
    public GotoPlaceSection membersSection = null;
    public MessageSection locationSection = null;
    public EmailSection deviceRow = null;
    public BatterySection activityReportSection = null;
    public JourneySection alertSection = null;
    public AlertsSection alertsSection = null;
    public MeSectionGroups heartbeatPrivacySection = null;
    public EmojiSection emojiSection = null;
    public FavouritesSection favouritesSection = null;
    public MembersSection patientsSection = null;
    public ContactsSection appSection = null;
    public BleScanSection batterySection = null;
    public AllMembersSection memberSection = null;
    public MyDeviceSection myDeviceSection = null;
    public AppPrivacySection appPinSection = null;
    public ActivityReportSection historySection = null;
    public GroupLinksSection mapSection = null;
    public Context context;
    public Lev_ThisApplication app;
    public DateTimeHelper logger;
    public MyGroupPage controller;
    public Resources resources;
    public LinearLayout groupPanel;
    public LinearLayout contentLayout;
    public LinearLayout footerPanel;
    public LinearLayout blankPanel;
    public GridLayout gridLayout;
    public GridLayout gridPanel;
    public RelativeLayout groupHeader;
    public IconGridHelper iconGridHelper;
    public ToggleButton expandToggle;
    public View rootView;

    // True when every section view is hidden.
    public boolean allSectionsInactive() {
        // Only GONE counts as hidden, so a section that is INVISIBLE makes this false. Every
        // section field must be non-null, or this throws NullPointerException.
        if (
                statusSection.sectionLayout.getVisibility() == View.GONE &&
                        devicesSection.sectionHeaderLayout.getVisibility() == View.GONE &&
                        membersSection.sectionLayout.getVisibility() == View.GONE &&
                        heartbeatSection.headerLayout.getVisibility() == View.GONE &&
                        locationSection.messageLayout.getVisibility() == View.GONE &&
                        deviceRow.emailLayout.getVisibility() == View.GONE &&
                        activityReportSection.header.getVisibility() == View.GONE &&
                        alertSection.headerLayout.getVisibility() == View.GONE &&
                        alertsSection.header.getVisibility() == View.GONE &&
                        emojiSection.sectionLayout.getVisibility() == View.GONE &&
                        heartbeatPrivacySection.header.getVisibility() == View.GONE &&
                        favouritesSection.sectionLayout.getVisibility() == View.GONE &&
                        patientsSection.sectionLayout.getVisibility() == View.GONE &&
                        appSection.sectionLayout.getVisibility() == View.GONE &&
                        batterySection.headerLayout.getVisibility() == View.GONE &&
                        memberSection.sectionLayout.getVisibility() == View.GONE &&
                        myDeviceSection.myDeviceLayout.getVisibility() == View.GONE &&
                        historySection.menuGrid.getVisibility() == View.GONE &&
                        mapSection.linksGrid.getVisibility() == View.GONE &&
                        appPinSection.blankSectionView.getVisibility() == View.GONE)
            return true;
        return false;
    }

    // Reads the group's device rows, then posts the grid refresh to the UI thread.
    public void bindCursor(Cursor rsGroupDevices) {
        String tag = "MemberIconsGrid" + ".PopulateMyMembers_FromLocal: ";
        try {
            // These flags are set before any early return. A null root view, a missing member
            // table or a null row therefore leaves groupStateReady false and no refresh posted.
            logger.log(tag+ "MyGroupPage.IsMyDeviceConfirmedMember = false;");
            controller.groupStateReady = false;
            // groupStateChanged starts true and stays true only if every row with a device record
            // is confirmed.
            controller.groupStateChanged = true;
            if (rootView == null) {
                logger.log(tag+"vroot == null");
                return;
            }
            LocalDatabase.MemberTable gTable = app.consentHelper.memberTable;
            if (gTable == null) {
                logger.log(tag+"LTA.LD.GroupDevices == null");
                return;
            }
            // The result of this call is ignored. The row count is taken either way, and an empty
            // cursor is handled by the nr <= 0 check below.
            rsGroupDevices.moveToFirst();
            int nc = rsGroupDevices.getColumnCount();
            int nr = rsGroupDevices.getCount();
            logger.log(String.format(app.logFormat, "%s rsGroupDevices: ncols=%d, nrows=%d", tag, nc, nr));
            // An empty result posts a reset task instead of the refresher and reads no rows.
            // View.post runs the task on the UI thread.
            if (nr <= 0) {
                rootView.post( new GroupRowsResetTask(this, tag, nr));
                return;
            }

            if (!rsGroupDevices.moveToFirst()) {
                return;
            }

            for (int r=0; r<nr; r++) {
                // A null row aborts the whole bind. Any clearing of groupStateChanged from earlier
                // rows stays, but nothing is posted.
                LocalDatabase.MemberTable.MemberRow rc = gTable.readRow(rsGroupDevices);
                if (rc == null) {
                    logger.log(String.format(app.logFormat, "%s r=%d, rc == null", tag, r));
                    return;
                }
                if (rc.deviceRecord != null) {
                    // A missing confirmed value counts as "0", and only the exact string "1"
                    // counts as confirmed. Rows without a deviceRecord are skipped. For example,
                    // rows "1", null, "1" clear groupStateChanged, because the null becomes "0".
                    String ic = rc.deviceConfirmed != null ?
                            rc.deviceConfirmed : "0";
                    if (!ic.equals("1")) {
                        controller.groupStateChanged = false;
                    }
                }

                // Stops early if the cursor runs out before nr rows have been read.
                if (!rsGroupDevices.moveToNext()) break;
            }


            // The loop leaves the cursor at its last row. It is rewound so that the posted
            // GroupPageRefresher receives the same cursor positioned at the first row.
            if (!rsGroupDevices.moveToFirst()) return;
            rootView.post(new GroupPageRefresher(this, tag, nr, rsGroupDevices, gTable));
            // This is only a request to the VM to collect garbage.
            Runtime.getRuntime().gc();

        }
        catch (Exception ex) {
            // Exceptions, including one from a null cursor, are logged and not rethrown. The flags
            // set above keep their values.
            app.logException(tag, ex, null);
        }
    }

    // Rebuilds both grids from the visible sections.
    public void refreshAll() {
        // Both grids are emptied first, and addView appends, so the order of the checks in each
        // branch is the order the sections appear. Moving a check moves that tile. membersSection
        // and heartbeatSection are never re-added here.
        gridLayout.removeAllViews();
        gridPanel.removeAllViews();
        // Both modes add mostly the same sections in a different order. When connected, mute swaps
        // battery for activityReport. When disconnected, mute swaps battery for alertsSection, and
        // activityReport is always added.
        if (app.isConnected) {
            if (patientsSection.sectionLayout.getVisibility() == View.VISIBLE) {
                patientsSection.container.addView(patientsSection.sectionLayout);
            }
            if (statusSection.sectionLayout.getVisibility() == View.VISIBLE) {
                statusSection.parentView.addView(statusSection.sectionLayout);
            }
            if (memberSection.sectionLayout.getVisibility() == View.VISIBLE) {
                memberSection.parentView.addView(memberSection.sectionLayout);
            }
            if (devicesSection.sectionHeaderLayout.getVisibility() == View.VISIBLE) {
                devicesSection.parentView.addView(devicesSection.sectionHeaderLayout);
            }
            if (appSection.sectionLayout.getVisibility() == View.VISIBLE) {
                appSection.container.addView(appSection.sectionLayout);
            }
            if (locationSection.messageLayout.getVisibility() == View.VISIBLE) {
                locationSection.parentView.addView(locationSection.messageLayout);
            }
            if (deviceRow.emailLayout.getVisibility() == View.VISIBLE) {
                deviceRow.parentView.addView(deviceRow.emailLayout);
            }
            if (favouritesSection.sectionLayout.getVisibility() == View.VISIBLE) {
                favouritesSection.container.addView(favouritesSection.sectionLayout);
            }
            if (app.isMuted) {
                if (batterySection.headerLayout.getVisibility() == View.VISIBLE) {
                    batterySection.container.addView(batterySection.headerLayout);
                }
            } else {
                if (activityReportSection.header.getVisibility() == View.VISIBLE) {
                    activityReportSection.root.addView(activityReportSection.header);
                }
            }
            if (alertSection.headerLayout.getVisibility() == View.VISIBLE) {
                alertSection.parent.addView(alertSection.headerLayout);
            }
            // When connected, the pin tile is added only in a 3-column grid. This matches
            // resetSections, which hides it otherwise. The check reads the grid's own column
            // count, not gridColumns.
            if (gridLayout.getColumnCount() == 3) {
                if (appPinSection.blankSectionView.getVisibility() == View.VISIBLE) {
                    appPinSection.parentView.addView(appPinSection.blankSectionView);
                }
            }
            if (historySection.menuGrid.getVisibility() == View.VISIBLE) {
                historySection.parentView.addView(historySection.menuGrid);
            }
            if (mapSection.linksGrid.getVisibility() == View.VISIBLE) {
                mapSection.parentView.addView(mapSection.linksGrid);
            }
        } else {
            if (memberSection.sectionLayout.getVisibility() == View.VISIBLE) {
                memberSection.parentView.addView(memberSection.sectionLayout);
            }
            if (statusSection.sectionLayout.getVisibility() == View.VISIBLE) {
                statusSection.parentView.addView(statusSection.sectionLayout);
            }
            if (app.isMuted) {
                if (batterySection.headerLayout.getVisibility() == View.VISIBLE) {
                    batterySection.container.addView(batterySection.headerLayout);
                }
            } else {
                if (alertsSection.header.getVisibility() == View.VISIBLE) {
                    alertsSection.parent.addView(alertsSection.header);
                }
            }
            if (alertSection.headerLayout.getVisibility() == View.VISIBLE) {
                alertSection.parent.addView(alertSection.headerLayout);
            }
            if (appSection.sectionLayout.getVisibility() == View.VISIBLE) {
                appSection.container.addView(appSection.sectionLayout);
            }
            if (locationSection.messageLayout.getVisibility() == View.VISIBLE) {
                locationSection.parentView.addView(locationSection.messageLayout);
            }
            if (deviceRow.emailLayout.getVisibility() == View.VISIBLE) {
                deviceRow.parentView.addView(deviceRow.emailLayout);
            }

            if (activityReportSection.header.getVisibility() == View.VISIBLE) {
                activityReportSection.root.addView(activityReportSection.header);
            }

            if (favouritesSection.sectionLayout.getVisibility() == View.VISIBLE) {
                favouritesSection.container.addView(favouritesSection.sectionLayout);
            }
            if (devicesSection.sectionHeaderLayout.getVisibility() == View.VISIBLE) {
                devicesSection.parentView.addView(devicesSection.sectionHeaderLayout);
            }

            // When disconnected, the pin tile is added whenever it is visible, whatever the column
            // count.
            if (appPinSection.blankSectionView.getVisibility() == View.VISIBLE) {
                appPinSection.parentView.addView(appPinSection.blankSectionView);
            }
            if (historySection.menuGrid.getVisibility() == View.VISIBLE) {
                historySection.parentView.addView(historySection.menuGrid);
            }
            if (mapSection.linksGrid.getVisibility() == View.VISIBLE) {
                mapSection.parentView.addView(mapSection.linksGrid);
            }
        }
        // These three are appended last in both modes.
        if (heartbeatPrivacySection.header.getVisibility() == View.VISIBLE) {
            heartbeatPrivacySection.parent.addView(heartbeatPrivacySection.header);
        }
        if (myDeviceSection.myDeviceLayout.getVisibility() == View.VISIBLE) {
            myDeviceSection.container.addView(myDeviceSection.myDeviceLayout);
        }
        if (emojiSection.sectionLayout.getVisibility() == View.VISIBLE) {
            emojiSection.container.addView(emojiSection.sectionLayout);
        }
        gridLayout.invalidate();
        gridPanel.invalidate();
    }

    // Puts every section back into its collapsed default state.
    public void resetSections() {
        // Most sections return to a visible header tile, a GONE detail, expanded false and cleared
        // items. After that their header refresh runs. Keep each refresh call after its expanded =
        // false so it runs against the collapsed state.
        membersSection.reset();
        heartbeatSection.headerLayout.setVisibility(View.VISIBLE);
        heartbeatSection.detailLayout.setVisibility(View.GONE);
        setViewWidth(heartbeatSection.headerLayout, -1);
        heartbeatSection.expanded = false;
        heartbeatSection.syncHeader();
        statusSection.sectionLayout.setVisibility(View.VISIBLE);
        statusSection.detailLayout.setVisibility(View.GONE);
        setViewSizeDp(statusSection.sectionLayout, iconSizeSmall, sectionHeight);
        setHeight(statusSection.closedHeader, -1);
        setHeight(statusSection.closedTitle, -1);
        setHeight(statusSection.closedCount, -1);
        statusSection.expanded = false;
        // removeAllViewsInLayout does not request a layout pass, so the invalidate after it is
        // what asks for a redraw.
        statusSection.itemsLayout.removeAllViewsInLayout();
        statusSection.itemsLayout.invalidate();
        statusSection.updateSectionVisibility();
        devicesSection.sectionHeaderLayout.setVisibility(View.VISIBLE);
        devicesSection.sectionDetailLayout.setVisibility(View.GONE);
        setViewSizeDp(devicesSection.sectionHeaderLayout, iconSizeSmall, sectionHeight);
        setHeight(devicesSection.headerClosedLayout, -1);
        setHeight(devicesSection.appAlertClosedLayout, -1);
        setHeight(devicesSection.unackClosedLayout, -1);
        devicesSection.expanded = false;
        devicesSection.myTasksDueLayout.removeAllViewsInLayout();
        devicesSection.myTasksDueLayout.invalidate();
        devicesSection.myTasksEndedLayout.removeAllViewsInLayout();
        devicesSection.myTasksEndedLayout.invalidate();
        devicesSection.myTasksScheduledLayout.removeAllViewsInLayout();
        devicesSection.myTasksScheduledLayout.invalidate();
        devicesSection.myTasksNotScheduledLayout.removeAllViewsInLayout();
        devicesSection.myTasksNotScheduledLayout.invalidate();
        devicesSection.otherTasksLayout.removeAllViewsInLayout();
        devicesSection.otherTasksLayout.invalidate();
        devicesSection.disabledTasksLayout.removeAllViewsInLayout();
        devicesSection.disabledTasksLayout.invalidate();
        devicesSection.sectionDetailLayout.invalidate();
        devicesSection.updateSectionVisibility();
        heartbeatPrivacySection.header.setVisibility(View.VISIBLE);
        heartbeatPrivacySection.detail.setVisibility(View.GONE);
        setViewSizeDp(heartbeatPrivacySection.header, iconHeight, iconSize);
        setHeight(heartbeatPrivacySection.closedHeader, -1);
        heartbeatPrivacySection.expanded = false;
        heartbeatPrivacySection.updateHeader();
        // The message, email and favourites sections reset to GONE rather than to a visible tile.
        locationSection.messageLayout.setVisibility(View.GONE);
        locationSection.expanded = false;
        deviceRow.emailLayout.setVisibility(View.GONE);
        deviceRow.expanded = false;
        activityReportSection.header.setVisibility(View.VISIBLE);
        activityReportSection.detail.setVisibility(View.GONE);
        setViewSizeDp(activityReportSection.header, iconSizeSmall, sectionHeight);
        setHeight(activityReportSection.closedHeader, -1);
        activityReportSection.expanded = false;
        activityReportSection.itemsLayout.removeAllViewsInLayout();
        activityReportSection.refreshHeader();
        alertSection.headerLayout.setVisibility(View.VISIBLE);
        alertSection.detailLayout.setVisibility(View.GONE);
        setViewSizeDp(alertSection.headerLayout, iconSizeSmall, sectionHeight);
        setHeight(alertSection.closedHeaderLayout, -1);
        // Both loaded flags are cleared along with the collapse.
        alertSection.alertsLoaded = false;
        alertSection.alarmsLoaded = false;
        alertSection.expanded = false;
        alertSection.updateHeader();
        alertsSection.header.setVisibility(View.VISIBLE);
        alertsSection.detail.setVisibility(View.GONE);
        setViewSizeDp(alertsSection.header, iconSizeSmall, sectionHeight);
        setHeight(alertsSection.closedHeader, -1);
        alertsSection.expanded = false;
        alertsSection.updateHeader();
        emojiSection.sectionLayout.setVisibility(View.VISIBLE);
        emojiSection.detailLayout.setVisibility(View.GONE);
        setViewSizeDp(emojiSection.sectionLayout, iconHeight, iconSize);
        setHeight(emojiSection.closedHeader, -1);
        setHeight(emojiSection.closedTitle, -1);
        emojiSection.expanded = false;
        emojiSection.toggleHeader();
        favouritesSection.sectionLayout.setVisibility(View.GONE);
        favouritesSection.expanded = false;
        patientsSection.sectionLayout.setVisibility(View.VISIBLE);
        patientsSection.detailLayout.setVisibility(View.GONE);
        setViewSizeDp(patientsSection.sectionLayout, iconSizeSmall, sectionHeight);
        setHeight(patientsSection.closedHeader, -1);
        patientsSection.expanded = false;
        patientsSection.itemsLayout.removeAllViewsInLayout();
        patientsSection.refreshHeader();
        appSection.sectionLayout.setVisibility(View.VISIBLE);
        appSection.detailLayout.setVisibility(View.GONE);
        setViewSizeDp(appSection.sectionLayout, iconSizeSmall, sectionHeight);
        setHeight(appSection.closedHeader, -1);
        appSection.expanded = false;
        appSection.itemsLayout.removeAllViewsInLayout();
        appSection.refreshHeader();
        batterySection.headerLayout.setVisibility(View.VISIBLE);
        batterySection.detailLayout.setVisibility(View.GONE);
        setViewSizeDp(batterySection.headerLayout, iconSizeSmall, sectionHeight);
        setHeight(batterySection.closedHeader, -1);
        batterySection.expanded = false;
        batterySection.itemsLayout.removeAllViewsInLayout();
        batterySection.toggleDetail();
        memberSection.sectionLayout.setVisibility(View.VISIBLE);
        memberSection.detailLayout.setVisibility(View.GONE);
        setViewSizeDp(memberSection.sectionLayout, iconSizeSmall, sectionHeight);
        setHeight(memberSection.closedHeader, -1);
        memberSection.expanded = false;
        memberSection.itemsLayout.removeAllViewsInLayout();
        memberSection.toggleSection();
        // The detail is hidden and the tile resized before the tile is made visible.
        myDeviceSection.myDeviceDetailLayout.setVisibility(View.GONE);
        setViewSizeDp(myDeviceSection.myDeviceLayout, iconHeight, iconSize);
        setHeight(myDeviceSection.closedHeaderLayout, -1);
        setHeight(myDeviceSection.closedTitle, -1);
        myDeviceSection.myDeviceLayout.setVisibility(View.VISIBLE);
        myDeviceSection.expanded = false;
        myDeviceSection.myDeviceGrid.removeAllViewsInLayout();
        myDeviceSection.refreshVisibility();
        // After reset, exactly one of the history and links tiles is visible, chosen by
        // useGroupLinks.
        if (app.useGroupLinks) {
            historySection.menuGrid.setVisibility(View.GONE);
            historySection.expanded = false;
            mapSection.linksGrid.setVisibility(View.VISIBLE);
            mapSection.detail.setVisibility(View.GONE);
            setViewSizeDp(mapSection.linksGrid, iconSizeSmall, sectionHeight);
            setHeight(mapSection.closedHeader, -1);
            mapSection.expanded = false;
            mapSection.updateVisibility();
        } else {
            historySection.menuGrid.setVisibility(View.VISIBLE);
            historySection.detail.setVisibility(View.GONE);
            setViewSizeDp(historySection.menuGrid, iconSizeSmall, sectionHeight);
            setHeight(historySection.closedHeader, -1);
            historySection.expanded = false;
            historySection.updateVisibility();
            mapSection.linksGrid.setVisibility(View.GONE);
            mapSection.expanded = false;
        }
        // The pin tile is visible only in a 3-column grid, matching the connected branch of
        // refreshAll.
        if (gridLayout.getColumnCount() == 3) {
            appPinSection.blankSectionView.setVisibility(View.VISIBLE);
            appPinSection.detail.setVisibility(View.GONE);
            setViewSizeDp(appPinSection.blankSectionView, iconSizeSmall, sectionHeight);
            setHeight(appPinSection.closedHeader, -1);
            appPinSection.expanded = false;
            appPinSection.updateVisibility();
        } else {
            appPinSection.blankSectionView.setVisibility(View.GONE);
            appPinSection.expanded = false;
        }
        // These two collapse only when they have no rows. Otherwise membersSection.reset() and the
        // header steps above are their whole reset.
        if (membersSection.rowCount <= 0) {
            membersSection.collapse();
        }
        if (heartbeatSection.rowCount <= 0) {
            heartbeatSection.collapse();
        }
        NestedScrollView scrollView = controller.memberGridScroll;
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    // Hides every section layout and collapses the expand state.
    public void hideAllSections() {
        // Only hides tiles and clears expanded. Sizes and item lists are left as they are, and
        // membersSection and heartbeatSection are collapsed instead of hidden.
        statusSection.sectionLayout.setVisibility(View.GONE);
        statusSection.expanded = false;
        devicesSection.sectionHeaderLayout.setVisibility(View.GONE);
        devicesSection.expanded = false;
        membersSection.collapse();
        heartbeatSection.collapse();

        locationSection.messageLayout.setVisibility(View.GONE);
        locationSection.expanded = false;
        deviceRow.emailLayout.setVisibility(View.GONE);
        deviceRow.expanded = false;
        activityReportSection.header.setVisibility(View.GONE);
        activityReportSection.expanded = false;
        alertSection.headerLayout.setVisibility(View.GONE);
        alertSection.expanded = false;
        alertsSection.header.setVisibility(View.GONE);
        alertsSection.expanded = false;
        emojiSection.sectionLayout.setVisibility(View.GONE);
        emojiSection.expanded = false;
        heartbeatPrivacySection.header.setVisibility(View.GONE);
        heartbeatPrivacySection.expanded = false;
        favouritesSection.sectionLayout.setVisibility(View.GONE);
        favouritesSection.expanded = false;
        patientsSection.sectionLayout.setVisibility(View.GONE);
        patientsSection.expanded = false;
        appSection.sectionLayout.setVisibility(View.GONE);
        appSection.expanded = false;
        batterySection.headerLayout.setVisibility(View.GONE);
        batterySection.expanded = false;
        memberSection.sectionLayout.setVisibility(View.GONE);
        memberSection.expanded = false;
        myDeviceSection.myDeviceLayout.setVisibility(View.GONE);
        myDeviceSection.expanded = false;
        appPinSection.blankSectionView.setVisibility(View.GONE);
        appPinSection.expanded = false;
        historySection.menuGrid.setVisibility(View.GONE);
        historySection.expanded = false;
        mapSection.linksGrid.setVisibility(View.GONE);
        mapSection.expanded = false;
        controller.memberGridScroll.scrollTo(0, 0);
    }

    /**
     * Refreshes every section header, then the controller's group header last. An exception from
     * any call is logged and skips every call after it, including refreshGroupHeader.
     */
    public void renderGroupHeaders() {
        String tag = "MemberIconsGrid" + ".renderGroupHeaders: ";
        try {
            // The blank panel is shown before any section refresh runs.
            blankPanel.setVisibility(View.VISIBLE);
            historySection.updateVisibility();
            mapSection.updateVisibility();
            myDeviceSection.refreshVisibility();
            statusSection.updateSectionVisibility();
            devicesSection.updateSectionVisibility();
            heartbeatPrivacySection.updateHeader();
            membersSection.syncHeader();
            heartbeatSection.syncHeader();
            locationSection.refreshHeader();
            deviceRow.refreshHeader();
            activityReportSection.refreshHeader();
            alertSection.updateHeader();
            alertsSection.updateHeader();
            emojiSection.toggleHeader();
            favouritesSection.refreshHeader();
            patientsSection.refreshHeader();
            appSection.refreshHeader();
            batterySection.toggleDetail();
            memberSection.toggleSection();
            appPinSection.updateVisibility();
            controller.refreshGroupHeader();
        }
        catch (Exception ex) {
            app.logException(tag, ex, null);
        }
    }

}
