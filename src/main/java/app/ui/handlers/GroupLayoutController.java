/*
 * Builds and runs the group page: a grid of section tiles that open and close, plus the code that
 * draws member tiles into them. The constructor sizes tiles from the screen's dp measures and
 * inflates group_page_layout. It builds each section against the main grid, the smaller me grid or
 * the menus panel, runs a first refresh and attaches the result to the caller's layout. Each
 * section keeps its own header and detail views and an expanded flag. refreshLayout,
 * resetSections, closeOtherSections and refreshAll collapse, hide and re-add the tiles in a fixed
 * order.
 */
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
import android.content.Intent;
import android.widget.ImageView;
import android.view.ViewGroup;
import android.graphics.Bitmap;
import android.net.Uri;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Build;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.widget.TableRow;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import app.bluetooth.AdvertisementData;
import app.bluetooth.device.BlueMaestroDevice;
import app.bluetooth.device.DeviceRegistry;
import app.log.ActionLog;
import app.log.RepeatTimer;
import com.torrenia.mobility.levmobility.LevActivityFrag_Help;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.trustedlocationaid.R;
import androidx.core.content.res.ResourcesCompat;
import android.graphics.drawable.Drawable;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Grid of icons to select actions
//   Not a page per se, but does use R.layout.group_page_layout as the displayable layout

public class GroupLayoutController {
    /**
     * Column count of the main section grid. The constructor replaces this default with 4, 3 or 2,
     * depending on how wide a tile would be. resetSections and refreshAll show the blank section
     * only when the grid ends up with exactly 3 columns.
     */
    public int gridColumns = 4;
    /**
     * resetSections pairs iconSizeSmall with sectionHeight (156 and 87) for most sections. It
     * pairs iconHeight with iconSize (102 and 87) for messageSection, emojiSection and
     * myDeviceSection.
     */
    public int sectionHeight = 87;
    /**
     * Tile width in dp for main-grid sections. It is the screen width divided by the chosen column
     * count, or the full width when even two columns would give less than 139 dp. setViewSizeDp
     * turns it into pixels.
     */
    public int iconSizeSmall = 156;
    /**
     * Width in dp of the me-grid tiles (message, emoji, my device). It equals iconSizeSmall when
     * there are more than two columns, otherwise about two thirds of it. With 2 columns of 180 dp
     * it becomes 2*(180-4)/3+2 = 119.
     */
    public int iconHeight = 102;
    /**
     * Height in dp of the me-grid tiles: three quarters of sectionHeight plus 2, never below 87. A
     * sectionHeight of 120 gives 3*116/4+2 = 89. The floor height 87 gives 64, which is raised
     * back to 87.
     */
    public int iconSize = 87;
    /**
     * Section fields; several names differ from the class they hold, so go by the type. All are
     * null until the constructor builds them. Every method below reads them without a null check,
     * so none of those methods may run before construction has finished.
     */
    public DetailSection storySection = null;
    public AppAccessSection tasksSection = null;
    public AlertSection invitesSection = null;
    public GotoPlaceSection pendingSection = null;
    public MessageSection phonesSection = null;
    public EmailSection emailSection = null;
    public BatterySection webSection = null;
    public JourneySection placesSection = null;
    public AlertsSection mapSection = null;
    public MeSectionGroups messageSection = null;
    public EmojiSection emojiSection = null;
    public FavouritesSection favouritesSection = null;
    public MembersSection patientsSection = null;
    public ContactsSection contactsSection = null;
    public BleScanSection sensorsSection = null;
    public AllMembersSection allMembersSection = null;
    public MyDeviceSection myDeviceSection = null;
    public AppPrivacySection blankSection = null;
    public ActivityReportSection groupMenuSection = null;
    public GroupLinksSection groupLinksSection = null;
    /**
     * Application context taken from AppContextHolder, not from the ctrl argument. The app field
     * is its application object, cast to Lev_ThisApplication, and is the source of shared
     * settings, icons, locale and the local database.
     */
    public Context context;
    public Lev_ThisApplication app;
    public DateTimeHelper logger;
    /**
     * The GroupPage that owns this grid. Sections and renderers read flags such as showTasks,
     * showDevices, loadedFlag and hasStories from it, and write groupStateReady, groupStateChanged
     * and errorCount back to it.
     */
    public GroupPage controller;
    public Resources resources;
    public LinearLayout groupPanel;
    public LinearLayout contentLayout;
    public LinearLayout footerPanel;
    /**
     * blankPanel holds the invites and pending sections, gridLayout the main tiles and gridPanel
     * the three me-grid tiles. refreshAll empties and refills the two grids but never touches
     * blankPanel.
     */
    public LinearLayout blankPanel;
    public GridLayout gridLayout;
    public GridLayout gridPanel;
    public RelativeLayout groupHeader;
    public ToggleButton expandToggle;
    /**
     * Set to contentLayout at the very end of the constructor. bindCursor returns early while it
     * is null, and it posts its UI work through this view.
     */
    public View rootView;
    /**
     * The LocatedDevice whose deviceId matches app.myDevice, stored by renderMemberIcon.
     * MyDeviceSection.render and EmojiSection.renderMyEmoji read it back through
     * host.settings.groupController.
     */
    public Lev_ThisApplication.LocatedDevice deviceInfo;
    public RelativeLayout headerLayout;
    public LogoVersionView logoVersionView;
    /**
     * The expiry toggle is hidden as soon as the constructor finds it, but it keeps its click
     * listener.
     */
    public ToggleButton editToggle;
    /**
     * Help and free-tester panels from the layout. Both start hidden, and each stores that first
     * visibility, View.GONE, as its tag.
     */
    public LinearLayout headerLayout2, contentLayout2;

    /**
     * State shared by every section. expanded is the flag that allSectionsInactive,
     * findActiveSection and the reset methods test and clear, and each subclass keeps it in step
     * with its own detail layout. Each constructor normally replaces icon and title with the
     * drawable and text of the section's open header.
     */
    public class SectionBase {
        public String title = "";
        public Drawable icon = null;
        /**
         * The group this section belongs to. Open methods call host.settings to redraw, and
         * compare host.listener.validUntil with the clock to decide whether the section may open
         * at all.
         */
        public LevActivity_Main.MobilityGroup host;
        public boolean selected = false, enabled = false, expanded = false;
        // the grid this section belongs to
        public GroupLayoutController grid = GroupLayoutController.this;
    }


    /**
     * Runs in a fixed order: tile sizes, inflation, view lookup, building each section, first
     * refresh, column counts, and last, attaching the root to layout. ctrl.myGroup must be set,
     * because the sections are built from it and its listener and isOwner are read while they are
     * built.
     */
    public GroupLayoutController(GroupPage ctrl, String orientation, LinearLayout layout, Runnable postInit) {
        // Prefix for every log line written by the constructor.
        String LOGTAG = "MemberIconsGrid" + ".MemberIconsGrid ";
        this.context =  AppContextHolder.appContext;
        this.app = (Lev_ThisApplication) context.getApplicationContext();
        this.logger = app.dateTimeHelper;

        LayoutInflater inflater = LayoutInflater.from(context);

        // The width drives the column choice and the short side drives the section height. Both
        // come from the application in dp, so every threshold below is a dp value.
        int dpWidth = app.getMinScreenDimensionDp();
        int dpHeight = app.getShortSideDp();

        // Both orientation branches run the same steps: each step tries one column fewer until a
        // tile is at least 139 dp wide. A 360 dp width gives 90, then 120, then 180, so the grid
        // ends with 2 columns of 180 dp and sectionHeight = short side / 7.
        if (app.isLandscapeMode()) {

            gridColumns = 4;
            iconSizeSmall = dpWidth/4;
            sectionHeight = dpHeight/5;
            if (iconSizeSmall < 139) {
                gridColumns = 3;
                iconSizeSmall = dpWidth/3;
                sectionHeight = dpHeight/6;
                if (iconSizeSmall < 139) {
                    gridColumns = 2;
                    iconSizeSmall = dpWidth/2;
                    sectionHeight = dpHeight/7;
                    if (iconSizeSmall < 139) {
                        // Even two columns are narrower than 139 dp, so a tile takes the full
                        // width while gridColumns stays 2.
                        iconSizeSmall = dpWidth;

                    }
                }

            }
            // Floor for the section height. A 360 dp short side divided by 7 gives 51, which is
            // raised to 87.
            if (sectionHeight < 87)  // at least
                sectionHeight = 87;

        } else {

            // Same steps as the landscape branch. A 600 dp width keeps 4 columns of 150 dp, and
            // sectionHeight = short side / 5, which is 120 for a 600 dp short side.
            gridColumns = 4;
            iconSizeSmall = dpWidth/4;
            sectionHeight = dpHeight/5;
            if (iconSizeSmall < 139) {
                gridColumns = 3;
                iconSizeSmall = dpWidth/3;
                sectionHeight = dpHeight/6;
                if (iconSizeSmall < 139) {
                    gridColumns = 2;
                    iconSizeSmall = dpWidth/2;
                    sectionHeight = dpHeight/7;
                    if (iconSizeSmall < 139) {
                        iconSizeSmall = dpWidth;

                    }
                }

            }
            // Same 87 dp floor as in the landscape branch, so every screen size ends with at least
            // 87 dp tiles.
            if (sectionHeight < 87)  // at least
                sectionHeight = 87;
        }

        // smaller icons for me page
        iconHeight = (gridColumns > 2) ? iconSizeSmall : 2*(iconSizeSmall-4)/3 + 2;

        // Me-grid tile height derived from sectionHeight: 3*(120-4)/4+2 = 89. With the 87 floor
        // the formula gives 64, and the check below lifts it back to 87.
        iconSize = 3*(sectionHeight-4)/4 + 2 ;
        if (iconSize < 87) {
            iconSize = 87;
        }

        // These two log lines record the final tile sizes, for use when tiles look wrong on an
        // unfamiliar screen.
        logger.log(String.format(app.locale, "%s  scaledDensity = %f, SectionWidth = %d, SectionHeight = %d",
                LOGTAG, app.displayMetrics.scaledDensity, iconSizeSmall, sectionHeight));
        logger.log(String.format(app.locale, "%s  scaledDensity = %f, MeSectionWidth = %d, MeSectionHeight = %d",
                LOGTAG, app.displayMetrics.scaledDensity, iconHeight, iconSize));

        // controller has to be assigned before showGroupPage and before the section constructors,
        // which read controller.myGroup and its flags.
        controller = ctrl;

        resources = context.getResources();
        boolean landscape_mode = orientation.equals("vertical");
        // The main activity shows this group's page before the layout is inflated.
        app.mainActivity.showGroupPage(controller, null);
        // Inflated without a parent, so the root only gets layout params when it is added to the
        // caller's layout at the end.
        View rootLayout = inflater.inflate(R.layout.group_page_layout, null);
        controller.retryCount = app.mainActivity.activeMode;
        rootLayout.setVisibility(View.VISIBLE);
        // contentLayout later becomes rootView, the view that bindCursor posts its refresh work
        // through.
        contentLayout = rootLayout.findViewById(R.id.llGroupPageLayout);

         // Help and free-tester panels start hidden, and each records that visibility as its tag.
         headerLayout2 = rootLayout.findViewById(R.id.llGetHelp);
        headerLayout2.setVisibility(View.GONE);
        headerLayout2.setTag(headerLayout2.getVisibility());

        contentLayout2         = rootLayout.findViewById(R.id.llFreeTester);
        contentLayout2.setVisibility(View.GONE);
        contentLayout2.setTag(contentLayout2.getVisibility());

        // Menus panel holding the invites and pending sections; the two grids below are forced
        // visible.
        blankPanel      = rootLayout.findViewById(R.id.llMenus);
        gridLayout      = rootLayout.findViewById(R.id.gridSections);
        gridLayout.setVisibility(View.VISIBLE);
        gridPanel       = rootLayout.findViewById(R.id.gridMeSections);
        gridPanel.setVisibility(View.VISIBLE);

        // Tapping the logo header goes to ClearNoticeClickListener with this grid.
        headerLayout = rootLayout.findViewById(R.id.rlIco);
        headerLayout.setOnClickListener(new ClearNoticeClickListener(this));

        // LogoVersionView builds its views inside headerLayout. refreshLayout later hides its
        // revisedVersionView on every pass.
        logoVersionView =  new LogoVersionView(app.mainActivity, headerLayout, false, false);

        // These two checks only write diagnostics. Execution goes on either way.
        if (controller.myGroup == null) logger.log(LOGTAG + "MyGroupPage.MyGroup == null");
        if (app.myDevice.tmmId == null) logger.log(LOGTAG + "LTA.MyDevice.TMM_ID == null");

        // The expiry toggle is hidden at once and still receives its listener.
        editToggle = rootLayout.findViewById(R.id.tbGroupExpiry);  // hide this
         editToggle.setVisibility(View.GONE);
        editToggle.setOnClickListener(
                new GroupExpiryClickListener(this, LOGTAG));

        RelativeLayout privacyHeaderLayout = rootLayout.findViewById(R.id.rlIcoPrivacy);
        TextView privacyView = rootLayout.findViewById(R.id.txtDevicePrivacy);

         // Every section is built against this group. Its isOwner flag decides which owner-only
         // buttons several sections show.
         LevActivity_Main.MobilityGroup myGroup = controller.myGroup;


        // first create all sections
        boolean showAll = myGroup.isOwner;
        // Invites and pending are built against blankPanel, fifteen sections against gridLayout
        // and three against gridPanel. Constructors only find views and attach listeners, so this
        // order does not decide the tile order; refreshAll does that.
        invitesSection = new AlertSection(blankPanel, myGroup);
        pendingSection = new GotoPlaceSection(blankPanel, myGroup);
        // allMembersSection exists before any AlertSection.expand can run, and that method reads
        // its expanded flag.
        allMembersSection = new AllMembersSection(gridLayout, myGroup);
        storySection = new DetailSection(gridLayout, myGroup);
        patientsSection = new MembersSection(gridLayout, myGroup);
        contactsSection = new ContactsSection(gridLayout, myGroup);
        sensorsSection = new BleScanSection(gridLayout, myGroup);
        phonesSection = new MessageSection(gridLayout, myGroup);
        emailSection = new EmailSection(gridLayout, myGroup);
        placesSection = new JourneySection(gridLayout, myGroup);
        mapSection = new AlertsSection(gridLayout, myGroup);
        webSection = new BatterySection(gridLayout, myGroup);
        favouritesSection = new FavouritesSection(gridLayout, myGroup);
        tasksSection = new AppAccessSection(gridLayout, myGroup);
        blankSection = new AppPrivacySection(gridLayout, myGroup);
        groupMenuSection = new ActivityReportSection(gridLayout, myGroup);
        groupLinksSection = new GroupLinksSection(gridLayout, myGroup);

        // The message, my-device and emoji tiles live in the me grid, which gets 3 columns below.
        messageSection = new MeSectionGroups(gridPanel, myGroup);
        myDeviceSection = new MyDeviceSection(gridPanel, myGroup);
        emojiSection = new EmojiSection(gridPanel, myGroup);

        // First layout pass. It closes or resets sections according to controller.groupStateReady,
        // then refills both grids.
        refreshLayout();

        // Brings each header into line with its detail view, then refreshes the group header.
        // Exceptions are logged and not thrown.
        refreshSections();

        // columns for various types if available horizontal space
        int sLwidth = dpWidth/312;
        // All-members column count: dpWidth/312 when tasks are shown, dpWidth/156 when loadedFlag
        // is set, otherwise dpWidth/116. On a 360 dp width these give 1, 2 and 3.
        int contentColumns =
                (controller.showTasks) ?
                        sLwidth :
                        controller.loadedFlag ?
                            dpWidth/156 :
                            dpWidth/116;
        // Long scrolling lists (patients, contacts, sensors) use 116 dp cells, so a 360 dp width
        // gives 3 columns.
        int scrollLongColumns = dpWidth/116;
        // Other lists use 156 dp cells, so a 360 dp width gives 2 columns.
        int otherColumns = dpWidth/156;

        // The main grid takes the column count chosen above, and the me grid always gets 3.
        gridLayout.setColumnCount(gridColumns);

        gridPanel.setColumnCount(3);

        // These counts replace the defaults each section constructor set: 1 for most list grids,
        // and 2 for the places grid, which now follows gridColumns.
        invitesSection.menuGrid.setColumnCount(sLwidth);
        pendingSection.menuGrid.setColumnCount(sLwidth);
        phonesSection.listGrid.setColumnCount(sLwidth);
        emailSection.listGrid.setColumnCount(sLwidth);
        webSection.listGrid.setColumnCount(otherColumns);
        placesSection.placesGrid.setColumnCount(gridColumns);
        favouritesSection.membersGrid.setColumnCount(sLwidth);
        patientsSection.membersGrid.setColumnCount(scrollLongColumns);
        contactsSection.membersGrid.setColumnCount(scrollLongColumns);
        sensorsSection.deviceGrid.setColumnCount(scrollLongColumns);
        allMembersSection.membersGrid.setColumnCount(contentColumns);

        // rootView is set last, so bindCursor calls made before this line return without work.
        rootView = contentLayout;
        controller.memberGridScroll.setVisibility(View.VISIBLE);
        rootLayout.setTag(this);
        // Whatever the caller's layout held is removed without a layout pass, then the inflated
        // root is added.
        layout.removeAllViewsInLayout();
        layout.addView(rootLayout);
    }

    // true when no section is expanded
    public boolean allSectionsInactive() {
        // Reads only the twenty expanded flags, not view visibility, so a section counts as active
        // while its flag is true.
        return
                !storySection.expanded
                        && !tasksSection.expanded
                        && !messageSection.expanded
                        && !pendingSection.expanded
                        && !invitesSection.expanded
                        && !phonesSection.expanded
                        && !emailSection.expanded
                        && !webSection.expanded
                        && !placesSection.expanded
                        && !mapSection.expanded
                        && !emojiSection.expanded
                        && !favouritesSection.expanded
                        && !patientsSection.expanded
                        && !contactsSection.expanded
                        && !sensorsSection.expanded
                        && !allMembersSection.expanded
                        && !myDeviceSection.expanded
                        && !groupMenuSection.expanded
                        && !groupLinksSection.expanded
                        && !blankSection.expanded
                ;
    }



    /**
     * Static accessors for the enclosing grid's fields. The posted runnable in
     * MyDeviceSection.render reaches app, logger and resources through them.
     */
    public static Lev_ThisApplication getApp(GroupLayoutController page) {
        return page.app;
    }

    public static DateTimeHelper getLogger(GroupLayoutController page) {
        return page.logger;
    }

    public static Context getContext(GroupLayoutController page) {
        return page.context;
    }

    /**
     * Same pattern for resources, used for string lookups inside posted work.
     */
    public static Resources getResources(GroupLayoutController page) { return page.resources;}

    /**
     * Opens the help activity for one topic. The URL is help_url, language_code, the literal app
     * and helpText joined by slashes. The three strings are first written into app.statusText,
     * app.userEmail and app.userToken, which overwrites their earlier values, and are then copied
     * into the intent extras.
     */
    public void showSectionHelp(String helpTitle, String helpText){
        String LOGTAG = "MemberIconsGrid" + ".ShowSectionHelp ";
        app.statusText = String.format(app.locale, "%s/%s/app/%s"
                , resources.getString(R.string.help_url)
                , resources.getString(R.string.language_code)
                , helpText );

        app.userEmail = String.format("%s",  resources.getString(R.string.help_title));
        app.userToken = helpTitle;

        // String.format never returns null, so only the helpTitle check can change anything: a
        // null title becomes an empty subtitle.
        if (null == app.statusText) app.statusText = "";
        if (null == app.userEmail) app.userEmail = "";
        if (null == helpTitle) app.userToken = "";

        // Built against the application context but started through mainActivity.
        Intent activity = new Intent(context, LevActivityFrag_Help.class);
        activity.putExtra("HelpURL", app.statusText);
        activity.putExtra("HelpTitle", app.userEmail);
        activity.putExtra("HelpSubTitle", app.userToken);

        logger.log(String.format("%s startActivity LevActivityFrag_Help HelpURL = %s HelpTitle = %s HelpSubTitle = %s"
                , LOGTAG, app.statusText, app.userEmail, app.userToken ));
        app.mainActivity.startActivity(activity);
    }

    /**
     * Picks the phone tile background by the age of the last contact; a null time gives grey.
     * millisSince divided by 1000 is seconds, whatever the local's name. Examples: 200 s gives
     * blue, 600 s green, 1800 s orange, one day red, and anything over 172800 s (two days) stays
     * grey.
     */
    public Drawable phoneIconFor(Long gpsTime){
        int iconId = R.drawable.phonegrey;
        if (gpsTime == null) return ResourcesCompat.getDrawable(resources, iconId, null);
        // seconds since the given time
        long minutes = logger.millisSince(gpsTime)/1000;

        if (minutes <= 300L) { // 300 seconds, 5 minutes
            iconId = R.drawable.phoneblue;
        } else {
            if (minutes <= 900L) { // 900 seconds, 15 minutes,
                iconId = R.drawable.phonegreen;
            } else {
                if (minutes <= 3600L) { // 1 hour
                    iconId = R.drawable.phoneorange;
                } else {
                    if (minutes <= 172800L) { // 2 days
                        iconId = R.drawable.phonered;
                    }
                }
            }
        }

        // The drawable is loaded from resources on every call, with no theme.
        return ResourcesCompat.getDrawable(resources, iconId, null);
    }

    // format summary status text
    public String formatSummary(ActionLog.DeviceInfo.EventColorMapper event, boolean firstLine){
        // The result is the percent, then the temperature, then an optional alert line. firstLine
        // puts a space after the percent, otherwise a newline; the local named minutes holds
        // event.percent.
        String result = "";
        int minutes = event.percent;
        result += firstLine? String.format("%d%% ", minutes) : String.format("%d%%\n", minutes);

        // temperatureTenths is read as tenths of a Celsius degree; with alertsEnabled it is shown
        // in Fahrenheit. For 215, t = 21.5: Celsius rounds to 22, and Fahrenheit 21.5*1.8+32 =
        // 70.7 rounds to 71.
        double t = (float) event.temperatureTenths / 10.0;
        result += (app.alertsEnabled)?
                String.format("%d%s",
                        (int) Math.round(t * 1.8 + 32.0)
                        , resources.getString(R.string.units_temp_fahrenheit))
                :
                String.format("%d%s",
                        (int) Math.round(t)
                        , resources.getString(R.string.units_temp_celsius));

        // Codes of 2 or less add nothing. Higher codes append the text from getEventText on a new
        // line.
        if (event.eventCode > 2) {
            String alert = event.getEventText(event.eventCode);
            result += String.format("\n%s", alert);

        }
        return result;
    }

    /**
     * Returns the first expanded section in this fixed order, or null. If several flags are set,
     * the earlier one in the list wins.
     */
    public SectionBase findActiveSection() {
        if (storySection.expanded)
            return storySection;
        if (tasksSection.expanded)
            return tasksSection;
        if (messageSection.expanded)
            return messageSection;
        if (phonesSection.expanded)
            return phonesSection;
        if (emailSection.expanded)
            return emailSection;
        if (webSection.expanded)
            return webSection;
        if (placesSection.expanded)
            return placesSection;
        if (mapSection.expanded)
            return mapSection;
        if (emojiSection.expanded)
            return emojiSection;
        if (favouritesSection.expanded)
            return favouritesSection;
        if (patientsSection.expanded)
            return patientsSection;
        if (contactsSection.expanded)
            return contactsSection;
        if (sensorsSection.expanded)
            return sensorsSection;
        if (allMembersSection.expanded)
            return allMembersSection;
        if (myDeviceSection.expanded)
            return myDeviceSection;
        if (groupMenuSection.expanded)
            return groupMenuSection;
        if (groupLinksSection.expanded)
            return groupLinksSection;
        if (pendingSection.expanded)
            return pendingSection;
        if (invitesSection.expanded)
            return invitesSection;
        if (blankSection.expanded)
            return blankSection;

        return null;
    }

    /**
     * Null-coalescing helper that returns Object, so callers cast. firstNonNull(null, "") gives
     * "", which lets .trim() or .equals run on fields that may be null.
     */
    public Object firstNonNull(Object v1, Object v2){
        return (v1==null ? v2 : v1);
    }

    /**
     * Wraps a member row in a new LocatedDevice created from the application object; setFromRecord
     * fills it using the controller.
     */
    public Lev_ThisApplication.LocatedDevice createGroupInfo(LocalDatabase.MemberTable.MemberRow device) {
        Lev_ThisApplication.LocatedDevice d = app.new LocatedDevice();
        d.setFromRecord(controller, device);
        return d;

    }




    // True when every section view is hidden.
    public boolean allSectionsHidden() {
        // A section counts as hidden only when its tile view is GONE; INVISIBLE counts as shown.
        // The view checked differs per class (sectionLayout, header, headerLayout, menuGrid and so
        // on), so a new section must be added with its own tile view.
        if (
                storySection.sectionLayout.getVisibility() == View.GONE &&
                        tasksSection.sectionHeaderLayout.getVisibility() == View.GONE &&
                        pendingSection.header.getVisibility() == View.GONE &&
                        invitesSection.header.getVisibility() == View.GONE &&
                        phonesSection.header.getVisibility() == View.GONE &&
                        emailSection.header.getVisibility() == View.GONE &&
                        webSection.header.getVisibility() == View.GONE &&
                        placesSection.header.getVisibility() == View.GONE &&
                        mapSection.header.getVisibility() == View.GONE &&
                        emojiSection.sectionLayout.getVisibility() == View.GONE &&
                        messageSection.header.getVisibility() == View.GONE &&
                        favouritesSection.sectionLayout.getVisibility() == View.GONE &&
                        patientsSection.sectionLayout.getVisibility() == View.GONE &&
                        contactsSection.sectionLayout.getVisibility() == View.GONE &&
                        sensorsSection.headerLayout.getVisibility() == View.GONE &&
                        allMembersSection.header.getVisibility() == View.GONE &&
                        myDeviceSection.myDeviceLayout.getVisibility() == View.GONE &&
                        groupMenuSection.menuGrid.getVisibility() == View.GONE &&
                        groupLinksSection.linksGrid.getVisibility() == View.GONE &&
                        blankSection.blankSectionView.getVisibility() == View.GONE)
            return true;
        return false;
    }

    // Reads the group's device rows, then posts the grid refresh to the UI thread.
    public void bindCursor(Cursor rsGroupDevices) {
        String tag = "MemberIconsGrid" + ".PopulateMyMembers_FromLocal: ";
        // Both flags are set before any check, so even an early return leaves groupStateReady
        // false and groupStateChanged true.
        try {
            logger.log(tag+ "MyGroupPage.IsMyDeviceConfirmedMember = false;");
            controller.groupStateReady = false;
            controller.groupStateChanged = true;
            // Before the constructor finishes, rootView is null and the cursor is ignored.
            if (rootView == null) {
                logger.log(tag+"vroot == null");
                return;
            }
            LocalDatabase.MemberTable gTable = app.localDatabase.memberTable;
            if (gTable == null) {
                logger.log(tag+"LTA.LD.GroupDevices == null");
                return;
            }
            // This first positioning is only for the counts. The cursor is not closed here,
            // because the posted refresher reads it later.
            rsGroupDevices.moveToFirst();
            int nc = rsGroupDevices.getColumnCount();
            int nr = rsGroupDevices.getCount();
            logger.log(String.format(app.locale, "%s rsGroupDevices: ncols=%d, nrows=%d", tag, nc, nr));
            // An empty result posts a reset task with nr in place of the refresher, and stops.
            if (nr <= 0) {
                rootView.post( new GroupRowsResetTask(this, tag, nr));
                return;
            }

            // moveToFirst returns false only for an empty cursor, which was handled above; this
            // guards the start of the loop.
            if (!rsGroupDevices.moveToFirst()) {
                return;
            }

            // Reads every row once just to decide groupStateChanged. It stays true only when each
            // row with a deviceRecord has deviceConfirmed "1"; a null confirmation counts as "0"
            // and clears it. A null row from readRow ends the method without posting anything.
            for (int r=0; r<nr; r++) {
                LocalDatabase.MemberTable.MemberRow rc = gTable.readRow(rsGroupDevices);
                if (rc == null) {
                    logger.log(String.format(app.locale, "%s r=%d, rc == null", tag, r));
                    return;
                }
                if (rc.deviceRecord != null) {
                    String ic = rc.deviceConfirmed != null ?
                            rc.deviceConfirmed : "0";
                    if (!ic.equals("1")) {
                        controller.groupStateChanged = false;
                    }
                }

                // Stops early if the cursor gives fewer rows than getCount reported.
                if (!rsGroupDevices.moveToNext()) break;
            }


            // Rewinds so the posted GroupPageRefresher reads from the first row on the UI thread.
            if (!rsGroupDevices.moveToFirst()) return;
            rootView.post(new GroupPageRefresher(this, tag, nr, rsGroupDevices, gTable));
            // Asks for a garbage collection after the read loop. The runtime treats this as a hint
            // only.
            Runtime.getRuntime().gc();

        }
        catch (Exception ex) {
            // Any exception is logged. The page stays as it was, but the flags changed above stay
            // changed.
            app.logException(tag, ex, null);
        }
    }

    // Rebuilds both grids from the visible sections.
    public void refreshAll() {
        // Both grids are emptied first, and addView appends, so the order of the checks in each
        // branch is the order the sections appear. Moving a check moves that tile. pendingSection
        // and invitesSection are never re-added here.
        gridLayout.removeAllViews();
        gridPanel.removeAllViews();
        // Both modes add mostly the same sections in a different order. When connected, mute swaps
        // battery for activityReport. When disconnected, mute swaps battery for mapSection, and
        // activityReport is always added.
        if (app.isConnected) {
            // Connected order: patients, story, all members, tasks, contacts, phones, email,
            // favourites, sensors or web, places, blank (3 columns only), group menu, group links.
            if (patientsSection.sectionLayout.getVisibility() == View.VISIBLE) {
                patientsSection.container.addView(patientsSection.sectionLayout);
            }
            if (storySection.sectionLayout.getVisibility() == View.VISIBLE) {
                storySection.parentView.addView(storySection.sectionLayout);
            }
            if (allMembersSection.header.getVisibility() == View.VISIBLE) {
                allMembersSection.parentView.addView(allMembersSection.header);
            }
            if (tasksSection.sectionHeaderLayout.getVisibility() == View.VISIBLE) {
                tasksSection.parentView.addView(tasksSection.sectionHeaderLayout);
            }
            if (contactsSection.sectionLayout.getVisibility() == View.VISIBLE) {
                contactsSection.container.addView(contactsSection.sectionLayout);
            }
            if (phonesSection.header.getVisibility() == View.VISIBLE) {
                phonesSection.root.addView(phonesSection.header);
            }
            if (emailSection.header.getVisibility() == View.VISIBLE) {
                emailSection.root.addView(emailSection.header);
            }
            if (favouritesSection.sectionLayout.getVisibility() == View.VISIBLE) {
                favouritesSection.container.addView(favouritesSection.sectionLayout);
            }
            // Muted shows the sensors tile (BleScanSection) in place of webSection, which holds a
            // BatterySection.
            if (app.isMuted) {
                if (sensorsSection.headerLayout.getVisibility() == View.VISIBLE) {
                    sensorsSection.container.addView(sensorsSection.headerLayout);
                }
            } else {
                if (webSection.header.getVisibility() == View.VISIBLE) {
                    webSection.root.addView(webSection.header);
                }
            }
            if (placesSection.header.getVisibility() == View.VISIBLE) {
                placesSection.parent.addView(placesSection.header);
            }
            // In the connected branch the blank tile is added only to a 3-column grid. The
            // disconnected branch adds it whenever it is visible.
            if (gridLayout.getColumnCount() == 3) {
                if (blankSection.blankSectionView.getVisibility() == View.VISIBLE) {
                    blankSection.parentView.addView(blankSection.blankSectionView);
                }
            }
            if (groupMenuSection.menuGrid.getVisibility() == View.VISIBLE) {
                groupMenuSection.parentView.addView(groupMenuSection.menuGrid);
            }
            if (groupLinksSection.linksGrid.getVisibility() == View.VISIBLE) {
                groupLinksSection.parentView.addView(groupLinksSection.linksGrid);
            }
        } else {
            // Disconnected order: all members, story, sensors or map, places, contacts, phones,
            // email, web, favourites, tasks, blank, group menu, group links.
            if (allMembersSection.header.getVisibility() == View.VISIBLE) {
                allMembersSection.parentView.addView(allMembersSection.header);
            }
            if (storySection.sectionLayout.getVisibility() == View.VISIBLE) {
                storySection.parentView.addView(storySection.sectionLayout);
            }
            // Muted shows sensors in place of mapSection, an AlertsSection. webSection is added
            // further down this branch regardless of mute.
            if (app.isMuted) {
                if (sensorsSection.headerLayout.getVisibility() == View.VISIBLE) {
                    sensorsSection.container.addView(sensorsSection.headerLayout);
                }
            } else {
                if (mapSection.header.getVisibility() == View.VISIBLE) {
                    mapSection.parent.addView(mapSection.header);
                }
            }
            if (placesSection.header.getVisibility() == View.VISIBLE) {
                placesSection.parent.addView(placesSection.header);
            }
            if (contactsSection.sectionLayout.getVisibility() == View.VISIBLE) {
                contactsSection.container.addView(contactsSection.sectionLayout);
            }
            if (phonesSection.header.getVisibility() == View.VISIBLE) {
                phonesSection.root.addView(phonesSection.header);
            }
            if (emailSection.header.getVisibility() == View.VISIBLE) {
                emailSection.root.addView(emailSection.header);
            }

            if (webSection.header.getVisibility() == View.VISIBLE) {
                webSection.root.addView(webSection.header);
            }

            if (favouritesSection.sectionLayout.getVisibility() == View.VISIBLE) {
                favouritesSection.container.addView(favouritesSection.sectionLayout);
            }
            if (tasksSection.sectionHeaderLayout.getVisibility() == View.VISIBLE) {
                tasksSection.parentView.addView(tasksSection.sectionHeaderLayout);
            }

            if (blankSection.blankSectionView.getVisibility() == View.VISIBLE) {
                blankSection.parentView.addView(blankSection.blankSectionView);
            }
            if (groupMenuSection.menuGrid.getVisibility() == View.VISIBLE) {
                groupMenuSection.parentView.addView(groupMenuSection.menuGrid);
            }
            if (groupLinksSection.linksGrid.getVisibility() == View.VISIBLE) {
                groupLinksSection.parentView.addView(groupLinksSection.linksGrid);
            }
        }
        // The three me-grid tiles are added in both modes, in this order: message, my device,
        // emoji.
        if (messageSection.header.getVisibility() == View.VISIBLE) {
            messageSection.parent.addView(messageSection.header);
        }
        if (myDeviceSection.myDeviceLayout.getVisibility() == View.VISIBLE) {
            myDeviceSection.container.addView(myDeviceSection.myDeviceLayout);
        }
        if (emojiSection.sectionLayout.getVisibility() == View.VISIBLE) {
            emojiSection.container.addView(emojiSection.sectionLayout);
        }
        // invalidate only schedules a redraw; the addView calls above already requested layout.
        gridLayout.invalidate();
        gridPanel.invalidate();
    }

    // Puts every section back into its collapsed default state.
    public void resetSections() {
        // pendingSection.expand shows its header with the detail hidden and expanded false, so
        // here it acts as a reset and does not open the section.
        pendingSection.expand();
        // Invites: header visible, detail hidden, width -1 (MATCH_PARENT). syncHeader then picks
        // the closed drawable.
        invitesSection.header.setVisibility(View.VISIBLE);
        invitesSection.detailLayout.setVisibility(View.GONE);
        setViewWidth(invitesSection.header, -1);
        invitesSection.expanded = false;
        invitesSection.syncHeader();
        // Each main-grid tile goes back to iconSizeSmall by sectionHeight dp. Its closed header
        // parts get height -1, which is MATCH_PARENT, so they fill that tile.
        storySection.sectionLayout.setVisibility(View.VISIBLE);
        storySection.detailLayout.setVisibility(View.GONE);
        setViewSizeDp(storySection.sectionLayout, iconSizeSmall, sectionHeight);
        setHeight(storySection.headerClosedLayout, -1);
        setHeight(storySection.headerClosedText, -1);
        setHeight(storySection.unackClosedLayout, -1);
        storySection.expanded = false;
        // Story events and the task lists are emptied here; their openSection methods load them
        // again.
        storySection.eventsLayout.removeAllViewsInLayout();
        storySection.eventsLayout.invalidate();
        storySection.updateSectionVisibility();
        tasksSection.sectionHeaderLayout.setVisibility(View.VISIBLE);
        tasksSection.sectionDetailLayout.setVisibility(View.GONE);
        setViewSizeDp(tasksSection.sectionHeaderLayout, iconSizeSmall, sectionHeight);
        setHeight(tasksSection.headerClosedLayout, -1);
        setHeight(tasksSection.unackAlertClosedLayout, -1);
        setHeight(tasksSection.unackClosedLayout, -1);
        tasksSection.expanded = false;
        tasksSection.myTasksDueLayout.removeAllViewsInLayout();
        tasksSection.myTasksDueLayout.invalidate();
        tasksSection.myTasksEndedLayout.removeAllViewsInLayout();
        tasksSection.myTasksEndedLayout.invalidate();
        tasksSection.myTasksScheduledLayout.removeAllViewsInLayout();
        tasksSection.myTasksScheduledLayout.invalidate();
        tasksSection.myTasksNotScheduledLayout.removeAllViewsInLayout();
        tasksSection.myTasksNotScheduledLayout.invalidate();
        tasksSection.otherTasksLayout.removeAllViewsInLayout();
        tasksSection.otherTasksLayout.invalidate();
        tasksSection.disabledTasksLayout.removeAllViewsInLayout();
        tasksSection.disabledTasksLayout.invalidate();
        tasksSection.sectionDetailLayout.invalidate();
        tasksSection.updateSectionVisibility();
        // Me-grid tiles use iconHeight by iconSize instead, for example 119 by 87 dp on a 2-column
        // phone.
        messageSection.header.setVisibility(View.VISIBLE);
        messageSection.detail.setVisibility(View.GONE);
        setViewSizeDp(messageSection.header, iconHeight, iconSize);
        setHeight(messageSection.closedHeader, -1);
        messageSection.expanded = false;
        messageSection.updateHeader();
        // Phones and email are only hidden and marked collapsed; their sizes and lists stay as
        // they are.
        phonesSection.header.setVisibility(View.GONE);
        phonesSection.expanded = false;
        emailSection.header.setVisibility(View.GONE);
        emailSection.expanded = false;
        webSection.header.setVisibility(View.VISIBLE);
        webSection.detailLayout.setVisibility(View.GONE);
        setViewSizeDp(webSection.header, iconSizeSmall, sectionHeight);
        setHeight(webSection.headerClosed, -1);
        webSection.expanded = false;
        webSection.listGrid.removeAllViewsInLayout();
        webSection.refreshHeader();
        placesSection.header.setVisibility(View.VISIBLE);
        placesSection.detail.setVisibility(View.GONE);
        setViewSizeDp(placesSection.header, iconSizeSmall, sectionHeight);
        setHeight(placesSection.closedHeader, -1);
        // Both modes (goto and story) are cleared along with the collapse.
        placesSection.isGotoMode = false;
        placesSection.isStoryMode = false;
        placesSection.expanded = false;
        placesSection.updateHeader();
        mapSection.header.setVisibility(View.VISIBLE);
        mapSection.detail.setVisibility(View.GONE);
        setViewSizeDp(mapSection.header, iconSizeSmall, sectionHeight);
        setHeight(mapSection.closedHeader, -1);
        mapSection.expanded = false;
        mapSection.updateHeader();
        emojiSection.sectionLayout.setVisibility(View.VISIBLE);
        emojiSection.detailLayout.setVisibility(View.GONE);
        setViewSizeDp(emojiSection.sectionLayout, iconHeight, iconSize);
        setHeight(emojiSection.headerClosed, -1);
        setHeight(emojiSection.closedLabel, -1);
        emojiSection.expanded = false;
        emojiSection.toggleHeader();
        // Favourites is only hidden. It appears again only after something else makes it visible.
        favouritesSection.sectionLayout.setVisibility(View.GONE);
        favouritesSection.expanded = false;
        patientsSection.sectionLayout.setVisibility(View.VISIBLE);
        patientsSection.detailLayout.setVisibility(View.GONE);
        setViewSizeDp(patientsSection.sectionLayout, iconSizeSmall, sectionHeight);
        setHeight(patientsSection.headerClosed, -1);
        patientsSection.expanded = false;
        patientsSection.membersGrid.removeAllViewsInLayout();
        patientsSection.refreshHeader();
        contactsSection.sectionLayout.setVisibility(View.VISIBLE);
        contactsSection.detailLayout.setVisibility(View.GONE);
        setViewSizeDp(contactsSection.sectionLayout, iconSizeSmall, sectionHeight);
        setHeight(contactsSection.headerClosed, -1);
        contactsSection.expanded = false;
        contactsSection.membersGrid.removeAllViewsInLayout();
        contactsSection.refreshHeader();
        sensorsSection.headerLayout.setVisibility(View.VISIBLE);
        sensorsSection.detailLayout.setVisibility(View.GONE);
        setViewSizeDp(sensorsSection.headerLayout, iconSizeSmall, sectionHeight);
        setHeight(sensorsSection.headerClosed, -1);
        sensorsSection.expanded = false;
        sensorsSection.deviceGrid.removeAllViewsInLayout();
        sensorsSection.toggleDetail();
        allMembersSection.header.setVisibility(View.VISIBLE);
        allMembersSection.detailLayout.setVisibility(View.GONE);
        setViewSizeDp(allMembersSection.header, iconSizeSmall, sectionHeight);
        setHeight(allMembersSection.headerClosedLayout, -1);
        allMembersSection.expanded = false;
        allMembersSection.membersGrid.removeAllViewsInLayout();
        allMembersSection.toggleSection();
        // My device hides its detail, resizes the tile, and only then makes the tile visible: the
        // reverse order of the other sections, with the same end state.
        myDeviceSection.myDeviceDetailLayout.setVisibility(View.GONE);
        setViewSizeDp(myDeviceSection.myDeviceLayout, iconHeight, iconSize);
        setHeight(myDeviceSection.closedHeaderLayout, -1);
        setHeight(myDeviceSection.closedTitle, -1);
        myDeviceSection.myDeviceLayout.setVisibility(View.VISIBLE);
        myDeviceSection.expanded = false;
        myDeviceSection.myDeviceGrid.removeAllViewsInLayout();
        myDeviceSection.refreshVisibility();
        // useGroupLinks chooses which of the two menu-like tiles shows. The other one is hidden
        // and marked collapsed.
        if (app.useGroupLinks) {
            groupMenuSection.menuGrid.setVisibility(View.GONE);
            groupMenuSection.expanded = false;
            groupLinksSection.linksGrid.setVisibility(View.VISIBLE);
            groupLinksSection.linksDetail.setVisibility(View.GONE);
            setViewSizeDp(groupLinksSection.linksGrid, iconSizeSmall, sectionHeight);
            setHeight(groupLinksSection.closedHeader, -1);
            groupLinksSection.expanded = false;
            groupLinksSection.updateVisibility();
        } else {
            groupMenuSection.menuGrid.setVisibility(View.VISIBLE);
            groupMenuSection.menuDetail.setVisibility(View.GONE);
            setViewSizeDp(groupMenuSection.menuGrid, iconSizeSmall, sectionHeight);
            setHeight(groupMenuSection.closedHeader, -1);
            groupMenuSection.expanded = false;
            groupMenuSection.updateVisibility();
            groupLinksSection.linksGrid.setVisibility(View.GONE);
            groupLinksSection.expanded = false;
        }
        // The blank tile is sized and shown only in a 3-column grid, matching the check in
        // refreshAll.
        if (gridLayout.getColumnCount() == 3) {
            blankSection.blankSectionView.setVisibility(View.VISIBLE);
            blankSection.blankDetail.setVisibility(View.GONE);
            setViewSizeDp(blankSection.blankSectionView, iconSizeSmall, sectionHeight);
            setHeight(blankSection.closedHeader, -1);
            blankSection.expanded = false;
            blankSection.updateVisibility();
        } else {
            blankSection.blankSectionView.setVisibility(View.GONE);
            blankSection.expanded = false;
        }
        // These two collapse only when they have no rows. Otherwise pendingSection.expand() and the
        // header steps above are their whole reset.
        if (pendingSection.count <= 0) {
            pendingSection.collapse();
        }
        if (invitesSection.count <= 0) {
            invitesSection.collapse();
        }
        // Scrolls the member grid back to the top when the controller has one.
        NestedScrollView scrollView = controller.memberGridScroll;
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    // Hides every section layout and collapses the expand state.
    public void closeOtherSections() {
        // Only hides tiles and clears expanded. Sizes and item lists are left as they are, and
        // pendingSection and invitesSection are collapsed instead of hidden.
        storySection.sectionLayout.setVisibility(View.GONE);
        storySection.expanded = false;
        tasksSection.sectionHeaderLayout.setVisibility(View.GONE);
        tasksSection.expanded = false;
        // collapse hides these two headers and clears expanded; their detail layouts keep whatever
        // visibility they had.
        pendingSection.collapse();
        invitesSection.collapse();

        phonesSection.header.setVisibility(View.GONE);
        phonesSection.expanded = false;
        emailSection.header.setVisibility(View.GONE);
        emailSection.expanded = false;
        webSection.header.setVisibility(View.GONE);
        webSection.expanded = false;
        placesSection.header.setVisibility(View.GONE);
        placesSection.expanded = false;
        mapSection.header.setVisibility(View.GONE);
        mapSection.expanded = false;
        emojiSection.sectionLayout.setVisibility(View.GONE);
        emojiSection.expanded = false;
        messageSection.header.setVisibility(View.GONE);
        messageSection.expanded = false;
        favouritesSection.sectionLayout.setVisibility(View.GONE);
        favouritesSection.expanded = false;
        patientsSection.sectionLayout.setVisibility(View.GONE);
        patientsSection.expanded = false;
        contactsSection.sectionLayout.setVisibility(View.GONE);
        contactsSection.expanded = false;
        sensorsSection.headerLayout.setVisibility(View.GONE);
        sensorsSection.expanded = false;
        allMembersSection.header.setVisibility(View.GONE);
        allMembersSection.expanded = false;
        myDeviceSection.myDeviceLayout.setVisibility(View.GONE);
        myDeviceSection.expanded = false;
        blankSection.blankSectionView.setVisibility(View.GONE);
        blankSection.expanded = false;
        groupMenuSection.menuGrid.setVisibility(View.GONE);
        groupMenuSection.expanded = false;
        groupLinksSection.linksGrid.setVisibility(View.GONE);
        groupLinksSection.expanded = false;
        // Scrolls the member grid back to the top.
        controller.memberGridScroll.scrollTo(0, 0);
    }

    /**
     * Makes each section's header match its detail visibility, then refreshes the group header. An
     * exception in one call skips all the calls after it, including refreshGroupHeader, and is
     * only logged.
     */
    public void refreshSections() {
        String tag = "MemberIconsGrid" + ".renderGroupHeaders: ";
        try {
            // blankPanel is forced visible on every header refresh.
            blankPanel.setVisibility(View.VISIBLE);
            groupMenuSection.updateVisibility();
            groupLinksSection.updateVisibility();
            myDeviceSection.refreshVisibility();
            storySection.updateSectionVisibility();
            tasksSection.updateSectionVisibility();
            messageSection.updateHeader();
            pendingSection.syncHeader();
            invitesSection.syncHeader();
            phonesSection.refreshHeader();
            emailSection.refreshHeader();
            webSection.refreshHeader();
            placesSection.updateHeader();
            mapSection.updateHeader();
            emojiSection.toggleHeader();
            favouritesSection.refreshHeader();
            patientsSection.refreshHeader();
            contactsSection.refreshHeader();
            sensorsSection.toggleDetail();
            allMembersSection.toggleSection();
            blankSection.updateVisibility();
            controller.refreshGroupHeader();
        }
        catch (Exception ex) {
            app.logException(tag, ex, null);
        }
    }


	public void refreshLayout() {
		// The revised-version view under the logo is hidden on every layout pass.
		logoVersionView.revisedVersionView.setVisibility(View.GONE);
		// The loading state opens the pending section. It shows detail when it already
		// has items and otherwise just expands it. Both branches then fall through to the full
		// refresh and header refresh.
		if(controller.groupStateReady == false) {
			closeOtherSections();
			if(pendingSection.count > 0) {
				pendingSection.showDetail();
			} else {
				pendingSection.expand();
			}
		} else {
			resetSections();
		}
		// refreshAll must come after the state changes above, because it adds only the tiles whose
		// views are VISIBLE at that moment.
		refreshAll();
		controller.refreshGroupHeader();
	}

	/**
	 * Writes the height into the view's existing layout params and sets them again so a layout
	 * pass is requested. The view must already have layout params. -1 is MATCH_PARENT and -2
	 * WRAP_CONTENT.
	 */
	public void setHeight(
			View	v,
			int		h
	) {
		ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
		layoutParams.height = h;
		v.setLayoutParams(layoutParams);
	}

	/**
	 * Same as setHeight, for the width; resetSections passes -1 (MATCH_PARENT) for the invites
	 * header.
	 */
	public void setViewWidth(
			View	v,
			int		w
	) {
		ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
		layoutParams.width = w;
		v.setLayoutParams(layoutParams);
	}

	/**
	 * Converts dp to pixels with scaledDensity, which also carries the user's font scale. 156 dp
	 * at scaledDensity 2.0 gives 312 px; at 2.3 it gives (int) 358.8 = 358.
	 */
	public void setViewSizeDp(
			View	v,
			int		w,
			int		h
	) {
		ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
		layoutParams.width = (int) (app.displayMetrics.scaledDensity * w);
		layoutParams.height = (int) (app.displayMetrics.scaledDensity * h);
		v.setLayoutParams(layoutParams);
	}

// Fills in one member's tile in the group grid: binds the icon, photo, status, location and
// accuracy views from the member record.

    public View renderMemberIcon(boolean namesAreDimmed, boolean withCaption, boolean showHintTap, LinearLayout rootView, Lev_ThisApplication.LocatedDevice device) {
        // Log prefix. All the work below runs in one try, so an exception part way leaves the tile
        // half bound, is logged, and rootView is still returned.
        String logString = String.format("%s.renderMyMemberIcon_FromLocal: ", "MemberIconsGrid");
        try {
            // True when the controller has no stories. In this method it selects relative time-ago
            // texts, while false selects clock times and dates.
            boolean showHelpOverlay = (!controller.hasStories);
            String distanceString = app.formatDistance(resources, device.member.distance);
            String labelString = device.label;
            // Every view is looked up in rootView. Views that only some branches show are hidden
            // first, so a reused tile drops what it showed for its previous member.
            LinearLayout ll_ico_private = rootView.findViewById(R.id.llIcoPrivate);
            ll_ico_private.setVisibility(View.GONE);
            ToggleButton tb_device_privacy1 = rootView.findViewById(R.id.tbDevicePrivacy1);
            TextView txt_device_privacy1 = rootView.findViewById(R.id.txtDevicePrivacy1);
            TextView txt_device_privacy2 = rootView.findViewById(R.id.txtDevicePrivacy2);
            TextView txt_device_private = rootView.findViewById(R.id.txtDevicePrivate);
            txt_device_private.setVisibility(View.GONE);
            LinearLayout ll_ico_object = rootView.findViewById(R.id.llIcoObject);
            ll_ico_object.setVisibility(View.GONE);
            LinearLayout ll_ico_invite = rootView.findViewById(R.id.llIcoInvite);
            ll_ico_invite.setVisibility(View.GONE);
            LinearLayout ll_ico_join_wait = rootView.findViewById(R.id.llIcoJoinWait);
            ll_ico_join_wait.setVisibility(View.GONE);
            TextView txt_ico_key_label = rootView.findViewById(R.id.txtIcoKeyLabel);
            txt_ico_key_label.setVisibility(View.GONE);
            TextView txt_ico_key = rootView.findViewById(R.id.txtIcoKey);
            TextView txt_invite_instructions = rootView.findViewById(R.id.txtInviteInstructions);
            TextView txt_invite_key = rootView.findViewById(R.id.txtInviteKey);
            TextView txt_ico_key_not_entered = rootView.findViewById(R.id.txtIcoKeyNotEntered);
            TextView txt_ico_expires = rootView.findViewById(R.id.txtIcoKeyExpires);
            TextView txt_ico_key_entered = rootView.findViewById(R.id.txtIcoKeyEntered);
            TextView txt_ico_join_confirm = rootView.findViewById(R.id.txtIcoJoinConfirm);
            //bitmap-----------------------------------------------------------------------------------------------
            if (withCaption || showHintTap) {
                // Photo and icon are bound only with a caption or tap hint. A null name becomes
                // "no name" and a null photoVersion becomes 0, both written back into the member
                // record.
                ImageView img_member = rootView.findViewById(R.id.imgMember);
                ImageView img_member_photo = rootView.findViewById(R.id.imgMemberPhoto);
                if (device.member.name == null) {
                    device.member.name = "no name";
                }
                if (device.member.photoVersion == null) {
                    device.member.photoVersion = 0L;
                }
                // no photo: show the alphanumeric icon; with photo: show the photo, plus the icon when captioned
                if (device.member.photoData == null) {
                    // alphanumIconName gives an icon derived from the name. A missing icon, or the
                    // generic alphanum_az09_32 one, is replaced by it, and the change stays on the
                    // record.
                    String alphaNum = app.iconSet.alphanumIconName(device.member.name);
                    if (device.member.iconName == null) {
                        device.member.iconName = alphaNum;
                    }
                    if (device.member.iconName.equals("alphanum_az09_32")) {
                        device.member.iconName = alphaNum;
                    }
                    img_member.setImageDrawable( app.iconSet.roundedThumbnail( device.member.iconName, alphaNum ) );
                    img_member.setVisibility(View.VISIBLE);
                    img_member_photo.setVisibility(View.GONE);
                } else {
                    // With a photo, a captioned tile shows both the icon and the photo; an
                    // uncaptioned one shows only the photo.
                    if(withCaption){
                        String alphaNum = app.iconSet.alphanumIconName(device.member.name);
                        img_member.setImageDrawable( app.iconSet.roundedThumbnail( device.member.iconName, alphaNum ) );
                        img_member.setVisibility(View.VISIBLE);
                    }
                    else{
                        img_member.setVisibility(View.GONE);
                    }
                    img_member_photo.setVisibility(View.VISIBLE);
                    // The photo is held as a string and decoded again on every render.
                    img_member_photo.setImageDrawable(app.iconSet.roundedBitmap(app.iconSet.decodeBitmapFromString(device.member.photoData)));
                }
            }
            ImageView img_emoji_tile = rootView.findViewById(R.id.imgEmojiTile);
            ImageView img_emoji = rootView.findViewById(R.id.imgEmoji);
            // A null emojiVersion is set to 0 on the record.
            if (device.member.emojiVersion == null) {
                device.member.emojiVersion = 0L;
            }
            // Two drawables come from the same emoji code: the tile behind the emoji and the emoji
            // itself.
            Drawable ico_grp_member_icon_emoji = app.iconSet.emojiTileIcon(device.member.emojiCode);
            img_emoji_tile.setImageDrawable(ico_grp_member_icon_emoji);
            Drawable ico_grp_member_icon_emoji2 = app.iconSet.emojiUnknownDrawable(device.member.emojiCode);
            img_emoji.setImageDrawable(ico_grp_member_icon_emoji2);
            int flagEmoji;
            TextView txt_sos = rootView.findViewById(R.id.txtSOS);
            // The SOS text replaces the emoji only when sosState trims to SOS_ON and the privacy
            // flags have all of 1024. Otherwise the emoji shows and the SOS text is hidden.
            if (((String) firstNonNull(device.member.sosState, "")).trim().equals("SOS_ON")) {
                if (Lev_ThisApplication.allBitsSet(device.member.privacyFlags.intValue(), 1024)) {
                    txt_sos.setVisibility(View.VISIBLE);
                    flagEmoji = View.GONE;
                    img_emoji_tile.setVisibility(View.GONE);
                } else {
                    txt_sos.setVisibility(View.GONE);
                    flagEmoji = View.VISIBLE;
                    img_emoji_tile.setVisibility(View.VISIBLE);
                }
            } else {
                txt_sos.setVisibility(View.GONE);
                flagEmoji = View.VISIBLE;
                img_emoji_tile.setVisibility(View.VISIBLE);
            }
            img_emoji.setVisibility(flagEmoji);
            TextView txt_icon_screen = rootView.findViewById(R.id.txtIconScreen);
            TextView txt_security = rootView.findViewById(R.id.txtSecurity);
            // The security badge shows when a key exists and securityDisabled is not "1"; a null
            // value counts as "0".
            if ((device.member.securityKey != null) && !firstNonNull(device.member.securityDisabled, "0").equals("1")) {
                txt_security.setVisibility(View.VISIBLE);
            } else {
                txt_security.setVisibility(View.GONE);
            }
            String memberName = device.member.displayName;
            TextView txt_ico_member_name = rootView.findViewById(R.id.txtIcoMemberName);
            // With no display name, owners and this device's own tile see the click-to-edit hint;
            // other members' tiles get an empty name.
            if (memberName == null) {
                if (controller.myGroup.isOwner || device.isThisDevice) {
                    memberName = resources.getString(R.string.member_click_to_edit);
                } else {
                    memberName = "";
                }
            }
            txt_ico_member_name.setText(memberName);
            TextView txt_device_label = rootView.findViewById(R.id.txtDeviceLabel);
            txt_device_label.setText(labelString);
            TextView txt_alert_br = rootView.findViewById(R.id.txtAlertBR);
            Timestamp alertTime = device.alertTime;
            txt_alert_br.setVisibility(View.GONE);
            TextView txt_device_is_owner_or_me = rootView.findViewById(R.id.txtDeviceIsOwnerOrMe);
            TextView txt_device_distance_from_me = rootView.findViewById(R.id.txtDeviceDistanceFromMe);
            TextView txt_location_private = rootView.findViewById(R.id.txtLocationPrivate);
            txt_location_private.setVisibility(View.GONE);
            // This device's own tile writes back into shared state. The page counts as ready only
            // when no invite key is pending, and the group's owner and active flags are copied
            // from the tile.
            if (device.isThisDevice) {
                controller.groupStateReady = (device.inviteKey == null);
                controller.myGroup.isOwner = device.isOwner;
                controller.myGroup.setActive(device.isActive);
                logger.log( controller.groupStateReady
                        ? logString + "MyGroupPage.IsMyDeviceConfirmedMember == true"
                        : logString + "MyGroupPage.IsMyDeviceConfirmedMember == false" );
            }
            // The role line joins the non-empty parts with ", ": me, then owner, then driver
            // (trusted transport) or basic (otherwise) when active. Another member who is owner
            // and active gets owner then driver; this device, not owner and inactive, gets only
            // the me string.
            String strOwner = resources.getString(R.string.member_owner);
            String strDriver = resources.getString(R.string.member_driver);
            String strBasic = resources.getString(R.string.member_basic);
            String strMe = resources.getString(R.string.member_me);
            strMe = device.isThisDevice ? strMe : "";
            strOwner = device.isOwner ? (strMe.length() > 0 ? ", " : "") + strOwner : "";
            String strMeOwner = strMe + strOwner;
            String stateString;
            if (app.isTrustedTransport) {
                strDriver = device.isActive ? (strMeOwner.length() > 0 ? ", " : "") + strDriver : "";
                stateString = strMeOwner + strDriver;
            } else {
                strBasic = device.isActive ? (strMeOwner.length() > 0 ? ", " : "") + strBasic : "";
                stateString = strMeOwner + strBasic;
            }
            txt_device_is_owner_or_me.setVisibility(stateString.length() > 0 ? View.VISIBLE : View.GONE);
            txt_device_is_owner_or_me.setText(stateString);
            // Distance is hidden on this device's tile and when formatDistance returned an empty
            // string. Otherwise it is coloured by the age of location.fixTime.
            if (device.isThisDevice || distanceString.length() <= 0) {
                txt_device_distance_from_me.setVisibility(View.GONE);
            } else {
                txt_device_distance_from_me.setVisibility(View.VISIBLE);
                txt_device_distance_from_me.setText(distanceString);
                txt_device_distance_from_me.setTextColor(app.getProximityCode(device.location.fixTime));
            }
            // A missing IMEI is replaced with the text No IMEI on the record, so later logs and
            // renders see that text.
            if (device.imei == null) {
                logger.log(logString + "MyGroupDevice.DeviceIMEI == null, setting to 'No IMEI'");
                device.imei = "No IMEI";
            }
            // The member record becomes the outer tile's tag, and the LocatedDevice becomes the
            // inner clickable tile's tag.
            RelativeLayout rl_selMemberIco = rootView.findViewById(R.id.rlSelectMemberIcon);
            rl_selMemberIco.setTag(device.member);
            LinearLayout ll_selMemberIco = rootView.findViewById(R.id.llSelectMemberIcon);
            ll_selMemberIco.setOnClickListener(new MemberIconClickListener(this, namesAreDimmed, logString, ll_selMemberIco));
            // Long-press editing is attached only while the group listener is valid at the
            // adjusted current time and the device is editable.
            if ((controller.myGroup.listener.validUntil > logger.nowAdjusted().getTime()) && device.isEditable) {
                ll_selMemberIco.setOnLongClickListener(new MemberIconLongClickListener(this, logString, device));
            }
            ll_selMemberIco.setTag(device);
            RelativeLayout rl_ico_non_device = rootView.findViewById(R.id.rlIcoNonDevice);
            rl_ico_non_device.setVisibility(View.GONE);
            RelativeLayout rl_ico_normal = rootView.findViewById(R.id.rlIcoNormal);
            LinearLayout ll_ico_normal2 = rootView.findViewById(R.id.llIcoNormal2);
            LinearLayout ll_heartbeat = rootView.findViewById(R.id.llHeartbeat);
            RelativeLayout ll_gps = rootView.findViewById(R.id.llGPS);
            LinearLayout ll_loc = rootView.findViewById(R.id.llLOC);
            LinearLayout ll_place_in_out = rootView.findViewById(R.id.llPlaceInOut);
            // The orientations of the location column and place row are set in code on every
            // render.
            ll_loc.setOrientation(LinearLayout.VERTICAL);
            ll_place_in_out.setOrientation(LinearLayout.HORIZONTAL);
            TextView txt_ico_last_comms = rootView.findViewById(R.id.txtIcoLastComms);
            TextView txt_ico_heartbeat = rootView.findViewById(R.id.txtIcoHeartbeat);
            TextView txt_ico_bat_info = rootView.findViewById(R.id.txtIcoBatInfo);
            TextView txt_ico_net_info = rootView.findViewById(R.id.txtIcoNetInfo);
            TextView txt_ico_wifi_info = rootView.findViewById(R.id.txtIcoWifiInfo);
            TextView txt_ico_motion_info = rootView.findViewById(R.id.txtIcoMotionInfo);
            TextView txt_ico_bat_info2 = rootView.findViewById(R.id.txtIcoBatInfo2);
            TextView txt_ico_screen_on = rootView.findViewById(R.id.txtIcoScreenOn);
            TextView txt_ico_screen_off = rootView.findViewById(R.id.txtIcoScreenOff);
            txt_ico_screen_on.setVisibility(View.GONE);
            txt_ico_screen_off.setVisibility(View.GONE);
            TextView txt_ico_net_info2 = rootView.findViewById(R.id.txtIcoNetInfo2);
            TextView txt_ico_wifi_info2 = rootView.findViewById(R.id.txtIcoWifiInfo2);
            TextView txt_ico_motion_info2 = rootView.findViewById(R.id.txtIcoMotionInfo2);
            TextView txt_ico_motion_info_unknown = rootView.findViewById(R.id.txtIcoMotionInfoUnknown);
            TextView txt_ico_motion_info_still = rootView.findViewById(R.id.txtIcoMotionInfoStill);
            TextView txt_ico_motion_info_moving = rootView.findViewById(R.id.txtIcoMotionInfoMoving);
            // Four tile kinds: a memberId with an invite key (join waiting for acceptance), a
            // memberId without a key (a normal device), no memberId but a key (an unused invite),
            // and neither (a contact-like object).
            if (device.memberId != null)
            {
                if(device.inviteKey != null) {
                    // member is waiting for the join to be accepted
                    app.setViewBackground(rl_selMemberIco, ResourcesCompat.getDrawable(resources, R.drawable.phonepink, null));
                    // The screen label is hidden in task view unless the tile is captioned.
                    txt_icon_screen.setVisibility(controller.showTasks && !withCaption ? View.GONE : View.VISIBLE);
                    txt_ico_member_name.setVisibility(View.GONE);
                    img_emoji_tile.setVisibility(View.GONE);
                    img_emoji.setVisibility(View.GONE);
                    ll_ico_private.setVisibility(View.GONE);
                    rl_ico_normal.setVisibility(View.GONE);
                    ll_ico_invite.setVisibility(View.VISIBLE);
                    ll_ico_join_wait.setVisibility(View.VISIBLE);
                    //Hide the invite key information in confirm state as won't show after this point.
                    txt_ico_expires.setVisibility(View.GONE);
                    txt_invite_instructions.setVisibility(View.GONE);
                    txt_invite_key.setVisibility(View.GONE);
                    txt_ico_key_not_entered.setVisibility(View.GONE);
                    // controller.errorCount is set to 10 whenever an invite tile is rendered, in
                    // this branch and in the unused-invite branch.
                    controller.errorCount = 10;
                    resources.getString(app.isUserView ? R.string.member_new_user : R.string.member_new_member);
                    if (device.label.length() > 0) {
                        device.label.equals("Invite");
                    }
                    String strAll;
                    // The owner sees the waiting-on-you text on the confirm line; other members
                    // see the waiting-on-group text on the key-entered line.
                    if (controller.myGroup.isOwner) {
                        strAll = resources.getString(R.string.member_waiting_on_you_to_accept);
                        txt_ico_key_label.setVisibility(View.GONE);
                        txt_ico_key.setVisibility(View.GONE);
                        txt_ico_key_entered.setVisibility(View.GONE);
                        txt_ico_join_confirm.setText(strAll);
                        txt_ico_join_confirm.setVisibility(View.VISIBLE);
                    } else {
                        strAll = resources.getString(R.string.member_waiting_on_group_to_accept);
                        txt_ico_key_label.setVisibility(View.GONE);
                        txt_ico_key.setVisibility(View.GONE);
                        txt_ico_key_entered.setText(strAll);
                        txt_ico_key_entered.setVisibility(View.VISIBLE);
                        txt_ico_join_confirm.setVisibility(View.GONE);
                    }
                    // The key is zero-padded to six digits (4217 gives 004217), although both key
                    // views were hidden above.
                    txt_ico_key.setText(String.format("%06d", device.inviteKey));
                } else {//Normal device ready
                    txt_device_private.setVisibility(View.GONE);
                    // The background follows the age of the last contact through phoneIconFor.
                    // Without lastCommsTime, the background and the last-comms text keep whatever
                    // they held before.
                    if (device.lastCommsTime != null) {
                        Drawable drw_phone = phoneIconFor(device.lastCommsTime);
                        app.setViewBackground(rl_selMemberIco, drw_phone);
                        // Last-comms text: with showHelpOverlay, a long time-ago when neither
                        // loadedFlag nor a caption is set, otherwise the compact form. Without
                        // showHelpOverlay, a short recent time with ????? as the fallback text.
                        txt_ico_last_comms.setText(showHelpOverlay
                                ? !controller.loadedFlag && !withCaption ? String.format("%s", logger.formatTimeAgo( device.lastCommsTime ))
                                : String.format("%s", logger.formatAgoCompact( device.lastCommsTime ))
                                : String.format("%s", logger.formatRecentShort( device.lastCommsTime, "?????" )));
                    }
                    // Every status field below needs a heartbeat. Without one, the else branch
                    // hides them.
                    if (device.heartbeatTime != null) {
                        // A colour derived from the heartbeat age, reused for every status text in
                        // this block.
                        int codeReturned = app.getProximityCode(device.heartbeatTime);
                        txt_ico_heartbeat.setText(showHelpOverlay
                                ? !controller.showDevices && !withCaption ? String.format("%s", logger.formatTimeAgo( device.heartbeatTime ))
                                : String.format("%s", logger.formatAgoCompact( device.heartbeatTime ))
                                : String.format("%s", logger.formatRecent( device.heartbeatTime, "??:??", "HH:mm", "MMM dd" )));
                        // Task view without a caption blanks the battery summary. Otherwise
                        // formatSummary runs, with firstLine set for device view or captions.
                        if (controller.showTasks && !withCaption) {
                            txt_ico_bat_info.setText("");
                        } else {
                            txt_ico_bat_info.setText(formatSummary(device.battery, controller.showDevices || withCaption));
                        }
                        // battery.level indexes batteryDrawables22 directly, so it must stay
                        // inside that array's bounds.
                        Drawable drwIcon = app.iconSet.batteryDrawables22[device.battery.level];
                        txt_ico_bat_info.setCompoundDrawablesWithIntrinsicBounds( drwIcon, null, null, null );
                        txt_ico_bat_info2.setCompoundDrawablesWithIntrinsicBounds( drwIcon, null, null, null );
                        // The operator name is trimmed and loses one leading and one trailing
                        // double quote, so a name stored in quotes shows bare.
                        String strNetInfo = device.network.operatorName.trim();
                        // strip surrounding quotes from the operator or network name
                        if (strNetInfo.startsWith("\"")) {
                            strNetInfo = strNetInfo.replaceFirst("\"", "");
                        }
                        if (strNetInfo.endsWith("\"")) {
                            strNetInfo = strNetInfo.substring(0, strNetInfo.length() - 1);
                        }
                        ActionLog.DeviceInfo.NetworkInfo networkInfo = device.network;
                        int networkType = networkInfo.type;
                        // Type 1 goes to the Wi-Fi views. The long form adds typeNames[1]; the
                        // short form shows the name with any literal null replaced by WIFI.
                        if (networkType == 1) {
                            if (!controller.showDevices && !withCaption)
                                txt_ico_wifi_info.setText(String.format("%s %s", strNetInfo, networkInfo.typeNames[networkType]));
                            else
                                txt_ico_wifi_info.setText(String.format("%s", strNetInfo.replace("null", "WIFI")));
                            txt_ico_wifi_info.setVisibility(View.VISIBLE);
                            txt_ico_net_info.setVisibility(View.GONE);
                            txt_ico_wifi_info2.setVisibility(View.VISIBLE);
                            txt_ico_net_info2.setVisibility(View.GONE);
                        } else {
                            if (!controller.showDevices && !withCaption)
                                txt_ico_net_info.setText(String.format("%s %s", strNetInfo, networkInfo.typeName));
                            else
                                txt_ico_net_info.setText(String.format("%s", networkInfo.typeName));
                            txt_ico_net_info.setVisibility(View.VISIBLE);
                            txt_ico_wifi_info.setVisibility(View.GONE);
                            txt_ico_net_info2.setVisibility(View.VISIBLE);
                            txt_ico_wifi_info2.setVisibility(View.GONE);
                        }
                        // Screen state from the suffix of the last screen event. ON shows the on
                        // view. OFF shows the off view, except on this device's own tile, which
                        // shows on. Anything else hides both.
                        String screenEvent = ((String) firstNonNull(device.member.screenEvent, "")).trim();
                        boolean screen_on = (screenEvent.endsWith("ON"));
                        boolean screen_off = (screenEvent.endsWith("OFF"));
                        if (screen_on) {
                            txt_ico_screen_on.setVisibility(View.VISIBLE);
                            txt_ico_screen_off.setVisibility(View.GONE);
                        } else if (screen_off) {
                            if (device.isThisDevice) {
                                txt_ico_screen_on.setVisibility(View.VISIBLE);
                                txt_ico_screen_off.setVisibility(View.GONE);
                            } else {
                                txt_ico_screen_on.setVisibility(View.GONE);
                                txt_ico_screen_off.setVisibility(View.VISIBLE);
                            }
                        } else {
                            txt_ico_screen_on.setVisibility(View.GONE);
                            txt_ico_screen_off.setVisibility(View.GONE);
                        }
                        // Three motion states, each building its own text coloured by the
                        // heartbeat age.
                        ActionLog.MotionMonitor.DeviceStatus deviceStatus = device.motion;
                        if (deviceStatus.isUnknown) {
                            // Unknown text is blank in task view and full in the long view. In
                            // device or caption view, the " motion\n" part is replaced by a space.
                            txt_ico_motion_info_unknown.setText(controller.showTasks && !withCaption ? "" : !controller.showDevices && !withCaption ? deviceStatus.unknownText : deviceStatus.unknownText.replace(" motion\n", " "));
                            txt_ico_motion_info_unknown.setTextColor(codeReturned);
                            txt_ico_motion_info_unknown.setVisibility(View.VISIBLE);
                            txt_ico_motion_info_moving.setVisibility(View.GONE);
                            txt_ico_motion_info_still.setVisibility(View.GONE);
                            txt_ico_motion_info.setVisibility(View.GONE);
                        } else if (deviceStatus.isStill) {
                            // Still and moving build the same text: the label, then either the
                            // time from stateSince to the heartbeat (approximate or single-unit)
                            // or, without the overlay, the clock time of stateSince. The long view
                            // adds stateDetail on a second line. Task view without a caption
                            // leaves it empty.
                            StringBuilder sbDuration = new StringBuilder();
                            if (!controller.showTasks || withCaption) {
                                if (!controller.showDevices && !withCaption) {
                                    sbDuration.append(device.motion.stateLabel).append(" ");
                                }
                                if (showHelpOverlay) {
                                    sbDuration.append(!controller.showDevices && !withCaption
                                            ? logger.formatApproxBetween(device.motion.stateSince, device.heartbeatTime)
                                            : logger.formatSingleUnitBetween(device.motion.stateSince, device.heartbeatTime));
                                } else if (device.motion.stateSince != null) {
                                    sbDuration.append(logger.formatRecentAt(new Timestamp(device.motion.stateSince.longValue()), "??:??", "HH:mm", "MMM dd"));
                                }
                                if (!controller.showDevices && !withCaption) {
                                    sbDuration.append("\n").append(device.motion.stateDetail);
                                }
                            }
                            txt_ico_motion_info_still.setText(sbDuration.toString());
                            txt_ico_motion_info_still.setTextColor(codeReturned);
                            txt_ico_motion_info_still.setVisibility(View.VISIBLE);
                            txt_ico_motion_info_moving.setVisibility(View.GONE);
                            txt_ico_motion_info_unknown.setVisibility(View.GONE);
                        } else {
                            StringBuilder sbDuration = new StringBuilder();
                            if (!controller.showTasks || withCaption) {
                                if (!controller.showDevices && !withCaption) {
                                    sbDuration.append(device.motion.stateLabel).append(" ");
                                }
                                if (showHelpOverlay) {
                                    sbDuration.append(!controller.showDevices && !withCaption
                                            ? logger.formatApproxBetween(device.motion.stateSince, device.heartbeatTime)
                                            : logger.formatSingleUnitBetween(device.motion.stateSince, device.heartbeatTime));
                                } else if (device.motion.stateSince != null) {
                                    sbDuration.append(logger.formatRecentAt(new Timestamp(device.motion.stateSince.longValue()), "??:??", "HH:mm", "MMM dd"));
                                }
                                if (!controller.showDevices && !withCaption) {
                                    sbDuration.append("\n").append(device.motion.stateDetail);
                                }
                            }
                            txt_ico_motion_info_moving.setText(sbDuration.toString());
                            txt_ico_motion_info_moving.setTextColor(codeReturned);
                            txt_ico_motion_info_moving.setVisibility(View.VISIBLE);
                            txt_ico_motion_info_still.setVisibility(View.GONE);
                            txt_ico_motion_info_unknown.setVisibility(View.GONE);
                        }
                        // After the three state texts are filled, all three are hidden again here,
                        // so the combined motion text set below is what shows when isShown is
                        // true.
                        txt_ico_motion_info.setVisibility(device.motion.isShown ? View.VISIBLE : View.GONE);
                        txt_ico_motion_info2.setVisibility(device.motion.isShown ? View.VISIBLE : View.GONE);
                        txt_ico_motion_info_still.setVisibility(View.GONE);
                        txt_ico_motion_info_moving.setVisibility(View.GONE);
                        txt_ico_motion_info_unknown.setVisibility(View.GONE);
                        txt_ico_motion_info.setTextColor(codeReturned);
                        StringBuilder sbMotion = new StringBuilder();
                        // Combined text: the activity label, a newline, then the age of
                        // activityTime. activity also indexes signalDrawables for the icon, so it
                        // must stay within that array.
                        sbMotion.append(device.activityNames.labelFor(device.motion.activity)).append("\n");
                        if (showHelpOverlay)
                            sbMotion.append(logger.formatTimeAgo(device.motion.activityTime));
                        else
                            sbMotion.append(logger.formatRecentShort(device.motion.activityTime, ""));
                        txt_ico_motion_info.setText(sbMotion.toString());
                        Drawable icon_level2 = app.iconSet.signalDrawables[device.motion.activity];
                        txt_ico_motion_info.setCompoundDrawablesWithIntrinsicBounds( icon_level2, null, null, null );
                        txt_ico_motion_info2.setCompoundDrawablesWithIntrinsicBounds( icon_level2, null, null, null );

                        txt_ico_heartbeat.setTextColor(codeReturned);
                        txt_ico_bat_info.setTextColor(codeReturned);
                        txt_ico_net_info.setTextColor(codeReturned);
                        txt_ico_wifi_info.setTextColor(codeReturned);
                        // Task view without a caption clears the second-row texts and shows that
                        // row. Registered users get the heartbeat line; others get the place row.
                        if (controller.showTasks && (!withCaption)) {
                            txt_ico_bat_info2.setText("");
                            txt_ico_motion_info2.setText("");
                            txt_ico_net_info2.setText("");
                            txt_ico_wifi_info2.setText("");
                            ll_ico_normal2.setVisibility(View.VISIBLE);
                            if (app.isRegistered) {
                                ll_place_in_out.setVisibility(View.GONE);
                                txt_device_distance_from_me.setVisibility(View.GONE);
                                ll_heartbeat.setVisibility(View.VISIBLE);
                                txt_ico_bat_info.setVisibility(View.GONE);
                                txt_ico_motion_info.setVisibility(device.motion.isShown ? View.VISIBLE : View.GONE);
                                txt_ico_net_info.setVisibility(View.GONE);
                                txt_ico_wifi_info.setVisibility(View.GONE);
                            } else {
                                ll_place_in_out.setVisibility(View.VISIBLE);
                                ll_heartbeat.setVisibility(View.GONE);
                            }
                        } else {
                            // Full view: the second row is hidden, battery shows only when it is
                            // known, and motion only when isShown.
                            ll_ico_normal2.setVisibility(View.GONE);
                            ll_place_in_out.setVisibility(View.VISIBLE);
                            ll_heartbeat.setVisibility(View.VISIBLE);
                            txt_ico_bat_info.setVisibility(device.battery.isKnown ? View.VISIBLE : View.GONE);
                            txt_ico_motion_info.setVisibility(device.motion.isShown ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        txt_ico_heartbeat.setVisibility(View.GONE);
                        txt_ico_bat_info.setVisibility(View.GONE);
                        txt_ico_motion_info.setVisibility(View.GONE);
                        txt_ico_net_info.setVisibility(View.GONE);
                        txt_ico_wifi_info.setVisibility(View.GONE);
                        ll_ico_normal2.setVisibility(View.GONE);
                    }
                    // The normal tile body is shown, and the emoji follows the SOS decision made
                    // earlier.
                    rl_ico_normal.setVisibility(View.VISIBLE);
                    ll_ico_private.setVisibility(View.GONE);
                    int flag = (txt_sos.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE;
                    img_emoji_tile.setVisibility(flag);
                    img_emoji.setVisibility(flag);
                    txt_ico_member_name.setVisibility(View.VISIBLE);
                }
            } else if (device.inviteKey != null) {
                // invite waiting for a new member to enter the key
                app.setViewBackground(rl_selMemberIco, ResourcesCompat.getDrawable(resources, R.drawable.panelalphamidr14, null));
                // Of these two calls the second wins, so the screen label is always hidden on
                // unused invite tiles.
                txt_icon_screen.setVisibility(controller.showTasks && !withCaption ? View.GONE : View.VISIBLE);
                txt_icon_screen.setVisibility(View.GONE);
                txt_ico_member_name.setVisibility(View.GONE);
                img_emoji_tile.setVisibility(View.GONE);
                img_emoji.setVisibility(View.GONE);
                ll_ico_private.setVisibility(View.GONE);
                rl_ico_normal.setVisibility(View.GONE);
                ll_ico_invite.setVisibility(View.VISIBLE);
                ll_ico_object.setVisibility(View.GONE);
                rl_ico_non_device.setVisibility(View.VISIBLE);
                ll_ico_join_wait.setVisibility(View.GONE);
                String strAll;
                // An expired invite shows only the expired text. A live one shows instructions
                // naming the invitee type, the six-digit key, and the expiry as time-ago with the
                // overlay or as a slash date without it.
                if (device.inviteExpires < logger.nowUtcMillis()) {
                    txt_invite_instructions.setVisibility(View.GONE);
                    txt_invite_key.setVisibility(View.GONE);
                    txt_ico_key_not_entered.setVisibility(View.GONE);
                    strAll = resources.getString(R.string.member_invite_expired);
                } else {
                    String strTypeMember = resources.getString(app.isUserView ? R.string.member_new_user : R.string.member_new_member);
                    // A custom label other than Invite names the invitee type; otherwise the
                    // new-user or new-member string is used.
                    String strType = (device.label.length() > 0) && !device.label.equals("Invite") ? device.label : strTypeMember;
                    String strExplain = resources.getString(R.string.member_waiting_invite_new_member_instructions);
                    // The " %06d" placeholder is cut from the instruction resource before
                    // formatting, so only the type goes in; the key has its own view.
                    String instructionExplain = String.format(app.locale, strExplain.replace(" %06d", ""), strType);
                    txt_invite_instructions.setText(instructionExplain);
                    String viewText = String.format(app.locale, "%06d", device.inviteKey);
                    txt_invite_key.setText(viewText);
                    txt_invite_instructions.setVisibility(View.VISIBLE);
                    txt_invite_key.setVisibility(View.VISIBLE);
                    txt_ico_key_not_entered.setVisibility(View.GONE);
                    String strAlready = resources.getString(R.string.yesno_expires);
                    strAll = showHelpOverlay ? String.format("%s %s", strAlready, logger.formatTimeAgo(device.inviteExpires)) : String.format("%s %s", strAlready, logger.formatRecentSlash(new Timestamp(device.inviteExpires.longValue()), ""));
                }
                txt_ico_expires.setText(strAll);
                txt_ico_expires.setVisibility(View.VISIBLE);
                controller.errorCount = 10;
                txt_ico_key_entered.setVisibility(View.GONE);
                txt_ico_join_confirm.setVisibility(View.GONE);
                txt_ico_key_label.setVisibility(View.GONE);
                txt_ico_key.setVisibility(View.GONE);
                txt_ico_key.setText(String.format("%06d", device.inviteKey));
            } else {//Not Me and no key i.e. a business object
                TextView txt_ico_tel = rootView.findViewById(R.id.txtIcoTel);
                TextView txt_ico_tel_sms = rootView.findViewById(R.id.txtIcoTelSms);
                TextView txt_ico_tel_android = rootView.findViewById(R.id.txtIcoTelAndroid);
                TextView txt_ico_email = rootView.findViewById(R.id.txtIcoEmail);
                TextView txt_ico_web = rootView.findViewById(R.id.txtIcoWeb);
                // Contact icons: the Android phone bit wins over the SMS bit, and the plain phone
                // icon shows only when neither is set. Any of them shows only when a phone number
                // exists. Email and web icons follow non-empty fields.
                boolean flagAndroidPhone = (device.member.androidFlags & 1L) != 0;
                boolean flagSms = !flagAndroidPhone && (device.member.smsFlags & 1L) != 0;
                boolean flagTel = !flagAndroidPhone && !flagSms;
                boolean flagTel2 = ((String) firstNonNull(device.member.phone, "")).length() > 0;
                boolean flagEmail = ((String) firstNonNull(device.member.email, "")).length() > 0;
                boolean flagWeb = ((String) firstNonNull(device.member.website, "")).length() > 0;
                txt_ico_tel.setVisibility(flagTel2 && flagTel ? View.VISIBLE : View.GONE);
                txt_ico_tel_sms.setVisibility(flagTel2 && flagSms ? View.VISIBLE : View.GONE);
                txt_ico_tel_android.setVisibility(flagTel2 && flagAndroidPhone ? View.VISIBLE : View.GONE);
                txt_ico_email.setVisibility(flagEmail ? View.VISIBLE : View.GONE);
                txt_ico_web.setVisibility(flagWeb ? View.VISIBLE : View.GONE);
                app.setViewBackground(rl_selMemberIco, ResourcesCompat.getDrawable(resources, R.drawable.panelalphamidr14, null));
                txt_icon_screen.setVisibility(controller.showTasks && !withCaption ? View.GONE : View.VISIBLE);
                txt_ico_member_name.setVisibility(View.VISIBLE);
                int flag = (txt_sos.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE;
                img_emoji_tile.setVisibility(flag);
                img_emoji.setVisibility(flag);
                ll_ico_private.setVisibility(View.GONE);
                rl_ico_normal.setVisibility(View.GONE);
                ll_ico_invite.setVisibility(View.GONE);
                ll_ico_object.setVisibility(View.VISIBLE);
                rl_ico_non_device.setVisibility(View.VISIBLE);
                ll_ico_join_wait.setVisibility(View.GONE);
                txt_invite_instructions.setVisibility( View.GONE);
                txt_invite_key.setVisibility( View.GONE);
                txt_ico_key_not_entered.setVisibility( View.GONE);
                txt_ico_expires.setVisibility(View.GONE);
                txt_ico_key_entered.setVisibility(View.GONE);
                txt_ico_join_confirm.setVisibility(View.GONE);
                txt_ico_key_label.setVisibility(View.GONE);
                txt_ico_key.setVisibility(View.GONE);
            }
            TextView txt_loc_info_age = rootView.findViewById(R.id.txtLocInfoAge);
            String accuracyText = "";
            // clear the status fields that the member keeps private
            if (Lev_ThisApplication.noBitsInCommon(device.member.privacyFlags.intValue(), 64)) {
                // Privacy masks: for each bit noBitsInCommon finds absent, the related texts are
                // blanked and given a hidden icon. 64 covers battery, 128 motion, 16 network and
                // 256 screen.
                TextView[] arr_txt_comms_status = new TextView[]{txt_ico_bat_info, txt_ico_bat_info2};
                for(TextView txt : arr_txt_comms_status){
                    app.setLeftDrawable(txt, app.iconSet.batteryHiddenIcon);
                    txt.setText("");
                }
            }
            if (Lev_ThisApplication.noBitsInCommon(device.member.privacyFlags.intValue(), 128)) {
                TextView[] arr_txt_comms_status = new TextView[]{txt_ico_motion_info, txt_ico_motion_info2};
                for(TextView txt : arr_txt_comms_status){
                    app.setLeftDrawable(txt, app.iconSet.motionHiddenIcon);
                    txt.setText("");
                }
            }
            if (Lev_ThisApplication.noBitsInCommon(device.member.privacyFlags.intValue(), 16)) {
                TextView[] arr_txt_comms_status = new TextView[]{txt_ico_net_info, txt_ico_wifi_info, txt_ico_net_info2, txt_ico_wifi_info2};
                for(TextView txt : arr_txt_comms_status){
                    app.setLeftDrawable(txt, app.iconSet.networkHiddenIcon);
                    txt.setText("");
                }
            }
            if (Lev_ThisApplication.noBitsInCommon(device.member.privacyFlags.intValue(), 256)) {
                TextView[] arr_txt_comms_status = new TextView[]{txt_ico_screen_on, txt_ico_screen_off};
                for(TextView txt : arr_txt_comms_status){
                    app.setLeftDrawable(txt, app.iconSet.screenHiddenIcon);
                    txt.setText("");
                }
            }
            ActionLog.DeviceInfo.NetworkInfo googleNetworkInfo = device.network;
            // An operator name starting with ***** hides location the same way an absent bit 4
            // does, but with the consent-denied message.
            boolean googleLocationDenied = (googleNetworkInfo != null) && (googleNetworkInfo.operatorName != null) && (googleNetworkInfo.operatorName.trim().startsWith( "*****" ));
            if (Lev_ThisApplication.noBitsInCommon(device.member.privacyFlags.intValue(), 4) || (googleLocationDenied)) {
                txt_location_private.setVisibility(View.VISIBLE);
                if (device.heartbeatTime != null) {
                    txt_location_private.setTextColor(app.getProximityCode(device.heartbeatTime));
                }
                txt_location_private.setText((googleLocationDenied) ? resources.getString(R.string.group_menu_location_consent_denied) : resources.getString(R.string.member_location));
                txt_device_distance_from_me.setVisibility(View.GONE);
                txt_loc_info_age.setVisibility(View.GONE);
                // INVISIBLE keeps the space of the GPS and place rows, so the tile keeps its size.
                ll_gps.setVisibility(View.INVISIBLE);
                ll_place_in_out.setVisibility(View.INVISIBLE);
            } else {
                txt_location_private.setVisibility(View.GONE);
                TextView txt_loc_info_net = rootView.findViewById(R.id.txtLocInfoNet);
                TextView txt_loc_info_gps = rootView.findViewById(R.id.txtLocInfoGps);
                // formatShort output starting with Invalid is replaced by the no-track-data
                // string.
                String loc_age_label = device.location.formatShort(showHelpOverlay, controller.showDevices || withCaption );
                if(loc_age_label.startsWith("Invalid")){
                    loc_age_label = resources.getString(R.string.map_no_track_data);
                }
                txt_loc_info_net.setVisibility(View.GONE);
                txt_loc_info_gps.setVisibility(View.GONE);
                txt_loc_info_age.setText(loc_age_label);
                txt_loc_info_age.setTextColor(app.getProximityCode(device.location.fixTime));
                TextView txt_loc_info_accuracy_high = rootView.findViewById(R.id.txtLocAccuracyBest);
                TextView txt_loc_info_accuracy_medium = rootView.findViewById(R.id.txtLocAccuracyOk);
                TextView txt_loc_info_accuracy_low = rootView.findViewById(R.id.txtLocAccuracyPoor);
                TextView txt_loc_info_accuracy_none = rootView.findViewById(R.id.txtLocAccuracyNone);
                // With no accuracy the value stays 999999, so the none view shows with empty text.
                int iAccuracy = 999999;
                Double dblAccuracy = device.location.accuracy;
                if (dblAccuracy != null) {
                    iAccuracy = dblAccuracy.intValue();
                    accuracyText = (!controller.showDevices && !withCaption) ? app.formatDistanceFormat(resources, "+/-\n%d%s", iAccuracy) : app.formatDistanceFormat(resources, "%d%s", iAccuracy);
                }
                // Buckets: below 18 is best, below 43 ok, below 83 poor, anything else none. An
                // accuracy of 30.7 truncates to 30 and lands in the ok view.
                if (iAccuracy < 18) {
                    txt_loc_info_accuracy_high.setText(accuracyText);
                    txt_loc_info_accuracy_high.setTextColor(app.getProximityCode(device.location.fixTime));
                    txt_loc_info_accuracy_high.setVisibility(View.VISIBLE);
                    txt_loc_info_accuracy_medium.setVisibility(View.GONE);
                    txt_loc_info_accuracy_low.setVisibility(View.GONE);
                    txt_loc_info_accuracy_none.setVisibility(View.GONE);
                } else {
                    if (iAccuracy < 43) {
                        txt_loc_info_accuracy_medium.setText(accuracyText);
                        txt_loc_info_accuracy_medium.setTextColor(app.getProximityCode(device.location.fixTime));
                        txt_loc_info_accuracy_high.setVisibility(View.GONE);
                        txt_loc_info_accuracy_medium.setVisibility(View.VISIBLE);
                        txt_loc_info_accuracy_low.setVisibility(View.GONE);
                        txt_loc_info_accuracy_none.setVisibility(View.GONE);
                    } else {
                        if (iAccuracy < 83) {
                            txt_loc_info_accuracy_low.setText(accuracyText);
                            txt_loc_info_accuracy_low.setTextColor(app.getProximityCode(device.location.fixTime));
                            txt_loc_info_accuracy_high.setVisibility(View.GONE);
                            txt_loc_info_accuracy_medium.setVisibility(View.GONE);
                            txt_loc_info_accuracy_low.setVisibility(View.VISIBLE);
                            txt_loc_info_accuracy_none.setVisibility(View.GONE);
                        } else {
                            txt_loc_info_accuracy_none.setText(accuracyText);
                            txt_loc_info_accuracy_none.setTextColor(app.getProximityCode(device.location.fixTime));
                            txt_loc_info_accuracy_high.setVisibility(View.GONE);
                            txt_loc_info_accuracy_medium.setVisibility(View.GONE);
                            txt_loc_info_accuracy_low.setVisibility(View.GONE);
                            txt_loc_info_accuracy_none.setVisibility(View.VISIBLE);
                        }
                    }
                }
                TextView txt_speed_info = rootView.findViewById(R.id.txtSpeedInfo);
                TextView txt_parked_info = rootView.findViewById(R.id.txtParkedInfo);
                // isParked null hides both views; false shows the speed when one is known; true
                // shows how long the device has been parked.
                Boolean flagPassive = device.location.isParked;
                if (flagPassive == null) {
                    txt_speed_info.setVisibility(View.GONE);
                    txt_parked_info.setVisibility(View.GONE);
                } else {
                    if (!flagPassive) {
                        if (device.location.speed == null) {
                            txt_speed_info.setVisibility(View.GONE);
                            txt_parked_info.setVisibility(View.GONE);
                        } else {
                            txt_speed_info.setVisibility(View.VISIBLE);
                            txt_parked_info.setVisibility(View.GONE);
                            // speed is in m/s: 3.6 gives km/h, 2.23694 gives mph
                            txt_speed_info.setText(app.batteryOptimised ? (!controller.showDevices && !withCaption) ? String.format("%d\n%s", Double.valueOf(device.location.speed * 3.6D).intValue(), resources.getString(R.string.units_speed_kmph)) : String.format("%d%s", Double.valueOf(device.location.speed * 3.6D).intValue(), resources.getString(R.string.units_speed_kmph)) : (!controller.showDevices && !withCaption) ? String.format("%d\n%s", Double.valueOf(device.location.speed * 2.23694D).intValue(), resources.getString(R.string.units_speed_mph)) : String.format("%d%s", Double.valueOf(device.location.speed * 2.23694D).intValue(), resources.getString(R.string.units_speed_mph)));
                            txt_speed_info.setTextColor(app.getProximityCode(device.location.fixTime));
                        }
                    } else {
                        txt_speed_info.setVisibility(View.GONE);
                        txt_parked_info.setVisibility(View.VISIBLE);
                        txt_parked_info.setTextColor(app.getProximityCode(device.location.fixTime));
                        String strInfo;
                        // Parked text: with the overlay, the time from parkedSince to
                        // location.fixTime; without it, the clock time of parkedSince, with month
                        // and day on two lines in the long view.
                        if (showHelpOverlay) {
                            if (!controller.showDevices && !withCaption) {
                                strInfo = String.format("%s", logger.formatApproxBetween( device.location.parkedSince, device.location.fixTime ) );
                            } else {
                                strInfo = String.format("%s", logger.formatSingleUnitBetween( device.location.parkedSince, device.location.fixTime ) );
                            }
                        } else {
                            strInfo = (!controller.showDevices && !withCaption)
                                    ? String.format("%s", logger.formatRecentAt( new Timestamp(device.location.parkedSince.longValue()), "??:??", "HH:mm", "MMM\ndd"))
                                    : String.format("%s", logger.formatRecentAt( new Timestamp(device.location.parkedSince.longValue()), "??:??", "HH:mm", "MMM dd"));
                        }
                        txt_parked_info.setText(strInfo);
                    }
                }
                TextView txt_place_private = rootView.findViewById(R.id.txtPlacePrivate);
                TextView txt_place_enter_icon = rootView.findViewById(R.id.txtEntryIcon);
                TextView txt_place_exit_icon = rootView.findViewById(R.id.txtExitIcon);
                TextView txt_place_goto_icon = rootView.findViewById(R.id.txtGotoIcon);
                TextView txt_place_enter_info = rootView.findViewById(R.id.txtEntryInfo);
                // The entry, exit and goto texts are all filled before choosing which one to show.
                txt_place_enter_info.setText(device.lastPlaceEntry.formatShort(showHelpOverlay, controller.showDevices || withCaption));
                txt_place_enter_info.setTextColor(app.getProximityCode(device.location.fixTime));
                TextView txt_place_exit_info = rootView.findViewById(R.id.txtExitInfo);
                txt_place_exit_info.setText(device.lastPlaceExit.formatShort(showHelpOverlay, controller.showDevices || withCaption));
                txt_place_exit_info.setTextColor(app.getProximityCode(device.location.fixTime));
                TextView txt_place_goto_info = rootView.findViewById(R.id.txtGotoInfo);
                txt_place_goto_info.setText(device.gotoPlaceInfo.toStringShort(showHelpOverlay, controller.showDevices || withCaption, resources));
                txt_place_goto_info.setTextColor(app.getProximityCode(device.location.fixTime));
                // An absent bit 8 hides place info behind the private text. Otherwise placeState 2
                // shows goto, 1 entry, 0 exit, and any other value keeps the exit icon's space
                // empty.
                if (Lev_ThisApplication.noBitsInCommon(device.member.privacyFlags.intValue(), 8)) {
                    txt_place_private.setVisibility(View.VISIBLE);
                    txt_place_enter_icon.setVisibility(View.GONE);
                    txt_place_exit_icon.setVisibility(View.GONE);
                    txt_place_goto_icon.setVisibility(View.GONE);
                    txt_place_enter_info.setVisibility(View.GONE);
                    txt_place_exit_info.setVisibility(View.GONE);
                    txt_place_goto_info.setVisibility(View.GONE);
                } else {
                    if (device.member.placeState == 2L) {
                        txt_place_private.setVisibility(View.GONE);
                        txt_place_enter_icon.setVisibility(View.GONE);
                        txt_place_exit_icon.setVisibility(View.GONE);
                        txt_place_goto_icon.setVisibility(View.VISIBLE);
                        txt_place_enter_info.setVisibility(View.GONE);
                        txt_place_exit_info.setVisibility(View.GONE);
                        txt_place_goto_info.setVisibility(View.VISIBLE);
                    } else {
                        if (device.member.placeState == 1L) {
                            txt_place_private.setVisibility(View.GONE);
                            txt_place_enter_icon.setVisibility(View.VISIBLE);
                            txt_place_exit_icon.setVisibility(View.GONE);
                            txt_place_goto_icon.setVisibility(View.GONE);
                            txt_place_enter_info.setVisibility(View.VISIBLE);
                            txt_place_exit_info.setVisibility(View.GONE);
                        } else {
                            if (device.member.placeState == 0L) {
                                txt_place_private.setVisibility(View.GONE);
                                txt_place_enter_icon.setVisibility(View.GONE);
                                txt_place_exit_icon.setVisibility(View.VISIBLE);
                                txt_place_goto_icon.setVisibility(View.GONE);
                                txt_place_enter_info.setVisibility(View.GONE);
                                txt_place_exit_info.setVisibility(View.VISIBLE);
                            } else {
                                txt_place_private.setVisibility(View.GONE);
                                txt_place_enter_icon.setVisibility(View.GONE);
                                txt_place_exit_icon.setVisibility(View.INVISIBLE);
                                txt_place_goto_icon.setVisibility(View.GONE);
                                txt_place_enter_info.setVisibility(View.GONE);
                                txt_place_exit_info.setVisibility(View.GONE);
                            }
                        }
                        txt_place_goto_info.setVisibility(View.GONE);
                    }
                }
            }
            //set instance variable for current device
            if (app.myDevice.deviceId.equals(device.deviceId)) {
                // This device's tile copies its status times and name into app.myDevice and
                // becomes deviceInfo. firstDevice is static, shared by every grid, and set only
                // while it is still null.
                app.myDevice.sentTime = device.sentTime;
                app.myDevice.heardTime = device.heardTime;
                app.myDevice.statusCode = device.statusCode;
                app.myDevice.deviceName = device.deviceName;
                app.myDevice.statusTime = device.statusTime;
                if(firstDevice  == null){
                    firstDevice = device;
                }
                deviceInfo = device;
            }
            logger.log(String.format(app.locale, "%s LTA.MyDevice.TMM_ID = %d, MyGroupDevice.TMM_ID = %d, DeviceName=%s, DevicePhone=%s, DeviceIMEI=%s", logString, app.myDevice.memberId, device.memberId, device.deviceName, device.devicePhone, device.imei));
        } catch (Exception e) {
            app.logException( logString, e);
        }
        return rootView;
    }


    /**
     * Binds one member into a contact-like item: icon or photo, phone, email and web rows with
     * their action buttons, the security badge and the role line. The flags choose image sizes and
     * which rows show. readOnly only blocks the handlers that open dialogs. Rendering this
     * device's own item writes into controller and app state.
     */
    public View renderMember(final boolean readOnly, boolean forceEdit, LinearLayout itemLayout, Lev_ThisApplication.LocatedDevice deviceInfo, boolean showPhone, boolean showEmail, boolean showWeb, boolean allowIconEdit, boolean showIconInfo)
    {
        final String logTag = String.format("%s.renderMemberContactIcon_FromLocal: ", "MemberIconsGrid");
        try
        {
            // The opposite of hasStories; it selects time-ago formats below, as showHelpOverlay
            // does in renderMemberIcon.
            boolean isLTA = this.controller.hasStories ? false : true;
            String name = deviceInfo.deviceLabel;

            final RelativeLayout panel = (RelativeLayout) itemLayout.findViewById(R.id.rlSelectMemberIcon);
            // The outer panel is tagged with the member record. settingsIcon is tagged with the
            // LocatedDevice further down, and its click handler reads that tag back.
            panel.setTag(deviceInfo.memberRecord);
            final LinearLayout settingsIcon = (LinearLayout)itemLayout.findViewById(R.id.llSelectMemberIcon);
            settingsIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (!readOnly)
                    {
                        app.logEvent(logTag, "pressed llSelectMemberIcon", ((ActionLog)null).screenName, R.id.llSelectMemberIcon);

                        // The tag is read when the click happens, so it holds the device set at
                        // the end of this method.
                        Lev_ThisApplication.LocatedDevice deviceInfo2 = (Lev_ThisApplication.LocatedDevice)settingsIcon.getTag();

                        new MemberDetailDialog(controller, deviceInfo2).showDialog(false);
                    }
                }
            });
            final LinearLayout addDetailsLayout = (LinearLayout)itemLayout.findViewById(R.id.llAddDetails);
            final LinearLayout webAddressLayout = (LinearLayout)itemLayout.findViewById(R.id.llWeb);
            webAddressLayout.setVisibility(View.GONE);
            final ImageView imgMember = (ImageView)itemLayout.findViewById(R.id.imgMember);
            final ImageView imgMemberPhoto = (ImageView)itemLayout.findViewById(R.id.imgMemberPhoto);
            // Images are bound only when one of these modes is on; otherwise the item keeps
            // whatever images it had.
            if(!controller.showTasks && !forceEdit && !showIconInfo && !allowIconEdit && !showWeb)
            {
            }
            else
            {
                // A null lastSeenMs is stored back as 0.
                if (deviceInfo.memberRecord.lastSeenMs == null)
                {
                    deviceInfo.memberRecord.lastSeenMs = (long) 0;
                }
                RoundedBitmapDrawable bitmap = null;
                if(deviceInfo.memberRecord.photoName == null)
                {
                    String iconName = app.iconSet.alphanumIconName(deviceInfo.memberRecord.displayName);

                    if ((deviceInfo.memberRecord.iconName == null))
                    {
                        deviceInfo.memberRecord.iconName = iconName;
                    }
                    // The generic placeholder icon is replaced by the member's own letter icon
                    if ((deviceInfo.memberRecord.iconName.equals("alphanum_az09_32")))
                    {
                        deviceInfo.memberRecord.iconName = iconName;
                    }
                    String iconName2 = deviceInfo.memberRecord.iconName;

                    // Icon size: huge when web is shown, normal in plain lists, large in edit or
                    // info modes.
                    if(!allowIconEdit && !showIconInfo)
                    {
                        if (showWeb)
                        {
                            bitmap = app.iconSet.iconDrawableSized(iconName2, iconName, app.iconSet.hugeWidth, app.iconSet.hugeHeight, app.iconSet.hugeScale);
                        }
                        else
                        {
                            bitmap = app.iconSet.iconDrawable(iconName2, iconName);
                        }
                    }
                    else
                    {
                        bitmap = app.iconSet.iconDrawableSized(iconName2, iconName, app.iconSet.largeWidth, app.iconSet.largeHeight, app.iconSet.largeScale);
                    }
                    imgMember.setImageDrawable(bitmap);
                    imgMember.setVisibility(View.VISIBLE);
                    imgMemberPhoto.setVisibility(View.GONE);
                    webAddressLayout.setVisibility(View.GONE);
                }
                else
                {
                    webAddressLayout.setVisibility(View.GONE);
                    imgMember.setVisibility(View.GONE);
                    imgMemberPhoto.setVisibility(View.VISIBLE);

                    String uniqueId = deviceInfo.memberRecord.photoName;
                    imgMemberPhoto.setTag(uniqueId);

                    // Photo: web mode uses a 136 px scaled copy, with blankBitmap as the fallback.
                    // Edit and info modes set a large photo and then replace it with a 96 px edit
                    // drawable, so the edit drawable is what stays.
                    if(!allowIconEdit && !showIconInfo)
                    {
                        if (showWeb)
                        {
                            Bitmap bitmapSmall = app.iconSet.loadPhotoScaled(uniqueId, 136, 136, app.iconSet.blankBitmap);
                            bitmap = app.iconSet.webPhotoDrawable(bitmapSmall);
                        }
                        else
                        {
                            Bitmap bitmap2 = app.iconSet.loadPhoto(uniqueId);
                            bitmap = app.iconSet.photoDrawable(bitmap2);
                        }
                    }
                    else
                    {
                        Bitmap bitmap2 = app.iconSet.loadPhoto(uniqueId);
                        bitmap = app.iconSet.photoDrawableSized(bitmap2, true, app.iconSet.largeWidth, app.iconSet.largeHeight, app.iconSet.largeScale);
                        imgMemberPhoto.setImageDrawable(bitmap);

                        Bitmap bitmapSmall = app.iconSet.loadPhotoScaled(uniqueId, 96, 96, app.iconSet.blankBitmap);
                        bitmap = app.iconSet.editPhotoDrawable(bitmapSmall);
                    }
                    imgMemberPhoto.setImageDrawable(bitmap);
                }
            }

            ToggleButton tbEditPhone = (ToggleButton) itemLayout.findViewById(R.id.tbEditPhone);
            tbEditPhone.setVisibility(View.GONE);
            ToggleButton tbEditEmail = (ToggleButton) itemLayout.findViewById(R.id.tbEditEmail);
            tbEditEmail.setVisibility(View.GONE);
            ToggleButton tbEditWeb = (ToggleButton) itemLayout.findViewById(R.id.tbEditWeb);
            tbEditWeb.setVisibility(View.GONE);

            LinearLayout phoneLayout = (LinearLayout)itemLayout.findViewById(R.id.llPhone);
            phoneLayout.setVisibility(View.GONE);
            final TextView memberPhone = (TextView) itemLayout.findViewById(R.id.txtMemberDetailTelephone);
            final ToggleButton tbMemberCall = (ToggleButton) itemLayout.findViewById(R.id.tbPhoneCall);
            final ToggleButton tbMemberTxt = (ToggleButton) itemLayout.findViewById(R.id.tbPhoneTxt);
            // A null number is treated as empty; "+" marks a placeholder only when icons may be
            // edited.
            String phone = (String) firstNonNull(deviceInfo.memberRecord.phoneNumber, "");
            // "+" marks a field that still has to be filled in
            boolean isPhoneEdit = phone.equals("+") && allowIconEdit;
            if (isPhoneEdit)
            {
                tbEditPhone.setVisibility(View.VISIBLE);
                tbEditPhone.setTag(deviceInfo);
                // For a placeholder number, owners open EditMemberDialog in mode 2 when
                // allowIconEdit, else mode 4; other members get a dialog asking for the number
                // with only a close button.
                tbEditPhone.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Unchecked at once, so the toggle never stays pressed after a tap.
                        tbEditPhone.setChecked(false);
                        if (controller.myGroup.isOwner)
                        {
                            if (!readOnly)
                            {
                                app.logEvent(logTag, "pressed tbEditPhone", ((ActionLog)null).screenName, R.id.tbEditPhone);
                                Lev_ThisApplication.LocatedDevice deviceInfo2 = (Lev_ThisApplication.LocatedDevice) tbEditPhone.getTag();
                                if(allowIconEdit) {
                                    new EditMemberDialog(controller, deviceInfo2, 2);
                                }
                                else {
                                    new EditMemberDialog(controller, deviceInfo2, 4);
                                }
                            }
                        }
                        else
                        {
                            String verb = resources.getString(R.string.yesno_phone_number_ask);
                            String title = resources.getString(R.string.yesno_phone_number);
                            new YesNoDialog(title, null, verb, null,
                                    null, null, resources.getString(R.string.btn_close), null,
                                    null, null, app.mainActivity, null);
                        }
                    }
                });
            }
            else
            {
                tbEditPhone.setVisibility(View.GONE);
            }
            // With showPhone, a real number shows with an icon chosen by the flags. Call and text
            // buttons appear only for other members and while app.eventQueue.sharingEnabled is
            // true.
            if(showPhone) {
                if (phone.length() > 0 && !isPhoneEdit)
                {
                    Drawable icon = app.iconSet.telephone22;
                    // The Android bit takes precedence over the SMS bit when choosing the icon.
                    // telephone22 is used only when both are 0.
                    if ((deviceInfo.memberRecord.androidFlags & 1L) != 0)
                        icon = app.iconSet.phoneAndroid22;
                    else if ((deviceInfo.memberRecord.smsFlags & 1L) != 0)
                        icon = app.iconSet.phone22;
                    memberPhone.setText(String.format("%s: %s", resources.getString(R.string.member_tel), phone));
                    memberPhone.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                    memberPhone.setVisibility(View.VISIBLE);
                    phoneLayout.setVisibility(View.VISIBLE);
                    if (!deviceInfo.isMine && app.eventQueue.sharingEnabled)
                    {
                        tbMemberCall.setVisibility(View.VISIBLE);
                        tbMemberCall.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                tbMemberCall.setChecked(false);
                                try
                                {
                                    Intent intent = new Intent(Intent.ACTION_DIAL);
                                    // A tel: URI with the stored number; ACTION_DIAL opens the
                                    // dialer without placing the call.
                                    intent.setData(Uri.parse("tel:".concat(deviceInfo.memberRecord.phoneNumber)));
                                    app.mainActivity.startActivity(intent);
                                }
                                catch(Exception e)
                                {
                                    app.logErrorDetail(logTag, e, null);
                                }
                            }
                        });
                    }
                    else
                    {
                        tbMemberCall.setVisibility(View.GONE);
                    }
                    // The text button also needs the SMS bit.
                    if ((deviceInfo.memberRecord.smsFlags & 1L) != 0 && !deviceInfo.isMine && app.eventQueue.sharingEnabled)
                    {
                        tbMemberTxt.setVisibility(View.VISIBLE);
                        tbMemberTxt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tbMemberTxt.setChecked(false);
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // An smsto: URI opens a messaging app addressed to the number.
                                    intent.setData(Uri.parse("smsto:".concat(deviceInfo.memberRecord.phoneNumber)));
                                    app.mainActivity.startActivity(intent);
                                }
                                catch(Exception e)
                                {
                                    app.logErrorDetail(logTag, e, null);
                                }
                            }
                        });
                    }
                    else
                    {
                        tbMemberTxt.setVisibility(View.GONE);
                    }
                }
                else
                {
                    memberPhone.setVisibility(View.GONE);
                    tbMemberCall.setVisibility(View.GONE);
                    tbMemberTxt.setVisibility(View.GONE);
                    phoneLayout.setVisibility(View.GONE);

                }
                // phoneLayout is made visible again after both branches, so with showPhone the row
                // always shows.
                phoneLayout.setVisibility(View.VISIBLE);
            }

            LinearLayout emailLayout = (LinearLayout)itemLayout.findViewById(R.id.llEmail);
            emailLayout.setVisibility(View.GONE);
            final TextView memberEmail = (TextView)itemLayout.findViewById(R.id.txtMemberDetailEmail);
            final ToggleButton tbMemberEmail = (ToggleButton)itemLayout.findViewById(R.id.tbSendEmail);

            String email = (String) firstNonNull(deviceInfo.memberRecord.emailAddress, "");
            // Same placeholder rule for email: "+" with allowIconEdit shows the edit button in
            // place of the address.
            boolean isEmailEdit = email.equals("+") && allowIconEdit;
            if (isEmailEdit)
            {
                tbEditEmail.setVisibility(View.VISIBLE);
                tbEditEmail.setTag(deviceInfo);
                tbEditEmail.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        tbEditEmail.setChecked(false);
                        if (controller.myGroup.isOwner)
                        {
                            if (!readOnly)
                            {
                                app.logEvent(logTag, "pressed tbEditEmail", ((ActionLog)null).screenName, R.id.tbEditEmail);
                                Lev_ThisApplication.LocatedDevice deviceInfo2 = (Lev_ThisApplication.LocatedDevice) tbEditEmail.getTag();

                                if(allowIconEdit)
                                {
                                    new EditMemberDialog(controller, deviceInfo2, 2);
                                }
                                else
                                {
                                    new EditMemberDialog(controller, deviceInfo2, 4);
                                }
                            }
                        }
                        else
                        {
                            String verb = resources.getString(R.string.yesno_email_address_ask);
                            String title = resources.getString(R.string.yesno_email_address);
                            new YesNoDialog(title, null, verb, null,
                                    null, null, resources.getString(R.string.btn_close), null,
                                    null, null, app.mainActivity, null);
                        }
                    }
                });
            }
            else
            {
                tbEditEmail.setVisibility(View.GONE);
            }
            if(showEmail)
            {
                if (email.length() > 0 && !isEmailEdit)
                {
                    memberEmail.setText(String.format("%s: %s", resources.getString(R.string.member_email), email));
                    memberEmail.setVisibility(View.VISIBLE);
                    emailLayout.setVisibility(View.VISIBLE);
                    tbMemberEmail.setVisibility(View.VISIBLE);
                    tbMemberEmail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            tbMemberEmail.setChecked(false);
                            try
                            {
                                // ACTION_SENDTO with a bare mailto: URI is meant for email apps.
                                // The address goes in EXTRA_EMAIL as a one-element array.
                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                intent.setData(Uri.parse("mailto:"));
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{deviceInfo.memberRecord.emailAddress});
                                app.mainActivity.startActivity(intent);
                            }
                            catch(Exception e)
                            {
                                app.logErrorDetail(logTag, e, null);
                            }
                        }
                    });

                }
                else
                {
                    memberEmail.setVisibility(View.GONE);
                    tbMemberEmail.setVisibility(View.GONE);
                    emailLayout.setVisibility(View.GONE);
                }
                // As with the phone row, emailLayout ends up visible whenever showEmail is set.
                emailLayout.setVisibility(View.VISIBLE);
            }

            final TextView memberWeb = (TextView)itemLayout.findViewById(R.id.txtMemberDetailWeb);
            final ToggleButton tbMemberWeb = (ToggleButton)itemLayout.findViewById(R.id.tbBrowseWeb);

            String web = (String) firstNonNull(deviceInfo.memberRecord.webAddress, "");
            // The web placeholder depends on showWeb rather than allowIconEdit, and owners get
            // EditMemberDialog mode 3.
            boolean isWebEdit = web.equals("+") && showWeb;
            if (isWebEdit)
            {
                tbEditWeb.setVisibility(View.VISIBLE);
                tbEditWeb.setTag(deviceInfo);
                tbEditWeb.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        tbEditWeb.setChecked(false);
                        if (controller.myGroup.isOwner)
                        {
                            if (!readOnly)
                            {
                                app.logEvent(logTag, "pressed tbEditWeb", ((ActionLog)null).screenName, R.id.tbEditWeb);
                                Lev_ThisApplication.LocatedDevice deviceInfo2 = (Lev_ThisApplication.LocatedDevice) tbEditWeb.getTag();
                                new EditMemberDialog(controller, deviceInfo2, 3);
                            }
                        }
                        else
                        {
                            String verb = resources.getString(R.string.yesno_web_address_ask);
                            String title = resources.getString(R.string.yesno_web_address);
                            new YesNoDialog(title, null, verb, null,
                                    null, null, resources.getString(R.string.btn_close), null,
                                    null, null, app.mainActivity, null);
                        }
                    }
                });
            }
            else
            {
                tbEditWeb.setVisibility(View.GONE);
            }
            if(showWeb)
            {
                if (web.length() > 0 && !isWebEdit)
                {
                    memberWeb.setText(String.format("%s", web));
                    memberWeb.setVisibility(View.VISIBLE);
                    tbMemberWeb.setVisibility(View.VISIBLE);
                    tbMemberWeb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tbMemberWeb.setChecked(false);
                            try {
                                String web = deviceInfo.memberRecord.webAddress;
                                Uri uriData = Uri.parse(!web.contains("://") ? "http://".concat(web) : web);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uriData);
                                app.mainActivity.startActivity(intent);
                            }
                            catch(Exception e)
                            {
                                app.logErrorDetail(logTag, e, null);
                            }
                        }
                    });
                    final LinearLayout webLayout = webAddressLayout;
                    final LinearLayout mainLayout = settingsIcon;
                    // Tapping the image opens the details when the web row is showing, otherwise
                    // the site. Long-press shows or hides the web row and returns true, so no
                    // click follows.
                    imgMember.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (webLayout.getVisibility() == View.VISIBLE)
                                mainLayout.performClick();
                            else
                                tbMemberWeb.performClick();
                        }
                    });
                    imgMemberPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (webLayout.getVisibility() == View.VISIBLE)
                                mainLayout.performClick();
                            else
                                tbMemberWeb.performClick();
                        }
                    });
                    // A long press on either image shows or hides the web row.
                    imgMember.setOnLongClickListener(new View.OnLongClickListener()
                    {
                        @Override
                        public boolean onLongClick(View v)
                        {
                            boolean show = webLayout.getVisibility() == View.VISIBLE ? false : true;
                            webLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                            return true;
                        }
                    });
                    imgMemberPhoto.setOnLongClickListener(new View.OnLongClickListener()
                    {
                        @Override
                        public boolean onLongClick(View v)
                        {
                            boolean show = webLayout.getVisibility() == View.VISIBLE ? false : true;
                            webLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                            return true;
                        }
                    });
                }
                else
                {
                    memberWeb.setVisibility(View.GONE);
                    tbMemberWeb.setVisibility(View.GONE);
                    webAddressLayout.setVisibility(View.GONE);
                }
            }
            final TextView memberSecurity = (TextView)itemLayout.findViewById(R.id.txtSecurity);
            // The security badge appears only in the plain list mode, when a key exists and
            // securityEnabled is not "1"; null counts as "0".
            if(!showIconInfo && !allowIconEdit && !showWeb)
            {
                if (deviceInfo.memberRecord.securityKey != null)
                {
                    String enabled = (String) firstNonNull(deviceInfo.memberRecord.securityEnabled, "0");
                    if(!enabled.equals("1"))
                        memberSecurity.setVisibility(View.VISIBLE);
                    else
                        memberSecurity.setVisibility(View.GONE);
                }
                else
                    memberSecurity.setVisibility(View.GONE);
            }
            else
            {
                memberSecurity.setVisibility(View.GONE);
            }

            TextView deviceTitle = (TextView) itemLayout.findViewById(R.id.txtDeviceLabel);
            deviceTitle.setText(name);

            TextView deviceTitle2 = (TextView) itemLayout.findViewById(R.id.txtDeviceIsOwnerOrMe);
            // This device's own item writes back: the page counts as ready only without a
            // sharingGroup, and the owner and active flags are copied.
            if(deviceInfo.isMine)
            {
                controller.groupStateReady = deviceInfo.sharingGroup == null;
                controller.myGroup.isOwner = deviceInfo.isOwner;
                controller.myGroup.setActive(deviceInfo.isActive);
                if(controller.groupStateReady)
                    logger.log(logTag + "MyGroupPage.IsMyDeviceConfirmedMember == true");
                else
                    logger.log(logTag + "MyGroupPage.IsMyDeviceConfirmedMember == false");
            }
            // Same role-line rules as renderMemberIcon: parts joined with ", " in the order me,
            // owner, then driver or basic.
            String owner = resources.getString(R.string.member_owner);
            String trustee = resources.getString(R.string.member_driver);
            String basic = resources.getString(R.string.member_basic);
            String me = resources.getString(R.string.member_me);
            if(!deviceInfo.isMine) {me = "";}
            String suff1 = "";
            String suff2 = "";
            if(deviceInfo.isOwner)
            {
                suff1 = (me.length() > 0 ? ", " : "") + owner;
            }
            String title2 = me + suff1;

            if(app.isTrustedTransport)
            {
                if(deviceInfo.isActive)
                {
                    suff2 = (title2.length() > 0 ? ", " : "") + trustee;
                }
                title2 = title2 + suff2;

            }
            else
            {
                if(deviceInfo.isActive)
                {
                    suff2 = (title2.length() > 0 ? ", " : "") + basic;
                }
                title2 = title2 + suff2;
            }
            deviceTitle2.setVisibility(title2.length() > 0 ? View.VISIBLE : View.GONE);
            deviceTitle2.setText(title2);

            if (deviceInfo.imei == null)
            {
                logger.log(logTag + "MyGroupDevice.DeviceIMEI == null, setting to 'No IMEI'");
                deviceInfo.imei = "No IMEI";
            }
            settingsIcon.setTag(deviceInfo);
            Drawable selectIconBackground = null;
            boolean phoneExists = false;
            boolean smsReady = false;
            boolean emailExists = false;
            boolean webExists = false;

            // Background: a device in a sharing group gets pink, a device without one gets plain.
            // No device but a sharing group gets plain and sets errorCount to 10. Neither gets
            // plain, with the contact fields read into locals.
            if(deviceInfo.deviceId != null)
            {
                if(deviceInfo.sharingGroup == null)
                {
                    selectIconBackground = ResourcesCompat.getDrawable(resources, R.drawable.panelalphamidr14, null);
                    app.setViewBackground(panel, selectIconBackground);
                    if(deviceInfo.locationTime != null)
                    {
                        // The cleaned name and last-seen text are built but not displayed
                        name = deviceInfo.network.operatorName.trim();
                        if (name.startsWith("\""))
                        {
                            name = name.replaceFirst("\"", "");
                        }
                        if (name.endsWith("\""))
                        {
                            name = name.substring(0, name.length() - 1);
                        }
                        String nameValue = logger.formatIso(deviceInfo.lastLocation.locTimestamp) + "\n" + (isLTA ? logger.formatTimeAgo(deviceInfo.lastLocation.locTimeMs) : logger.formatRecentShort(deviceInfo.lastLocation.locTimeMs, ""));
                    }
                }
                else
                {
                    selectIconBackground = ResourcesCompat.getDrawable(resources, R.drawable.phonepink, null);
                    app.setViewBackground(panel, selectIconBackground);
                }
            }
            else if(deviceInfo.sharingGroup != null)
            {
                selectIconBackground = ResourcesCompat.getDrawable(resources, R.drawable.panelalphamidr14, null);
                app.setViewBackground(panel, selectIconBackground);
                controller.errorCount = 10;
            }
            else
            {
                phoneExists = (deviceInfo.memberRecord.androidFlags & 1L) != 0 ? true : false;
                smsReady = (deviceInfo.memberRecord.smsFlags & 1L) != 0;
                phone = (String) firstNonNull(deviceInfo.memberRecord.phoneNumber, "");
                email = (String) firstNonNull(deviceInfo.memberRecord.emailAddress, "");
                web = (String) firstNonNull(deviceInfo.memberRecord.webAddress, "");
                phoneExists = phone.length() > 0;
                emailExists = email.length() > 0;
                webExists = web.length() > 0;
                selectIconBackground = ResourcesCompat.getDrawable(resources, R.drawable.panelalphamidr14, null);
                app.setViewBackground(panel, selectIconBackground);

            }

            // locationInfo is recomputed with the relative-time flag and the compact flag before
            // its accuracy is read.
            deviceInfo.locationInfo.update(isLTA, controller.loadedFlag || forceEdit);
            Double accuracyMeters = deviceInfo.locationInfo.accuracyMeters;
            if (accuracyMeters != null)
            {
                int accuracy = accuracyMeters.intValue();
                // The accuracy label is formatted but not displayed
                if (controller.loadedFlag || forceEdit)
                {
                    String.format("%dm", accuracy);
                }
                else
                {
                    String.format("+/-\n%dm", accuracy);
                }
            }

            // This device's own item copies battery, signal, type, name and status into
            // app.myDeviceInfo, and sets the static firstDevice if it is still null.
            if(deviceInfo.isMine)
            {
                app.myDeviceInfo.batteryLevel = deviceInfo.batteryLevel;
                app.myDeviceInfo.signalStrength = deviceInfo.signalStrength;
                app.myDeviceInfo.deviceType = deviceInfo.deviceType;
                app.myDeviceInfo.deviceName = deviceInfo.deviceName;
                app.myDeviceInfo.status = deviceInfo.status;
                if(firstDevice == null)
                    firstDevice = deviceInfo;
            }
            ActionLog baseApp = app;
            logger.log(String.format(baseApp.locale, "%s LTA.MyDevice.TMM_ID = %d, MyGroupDevice.TMM_ID = %d, DeviceName=%s, DevicePhone=%s, DeviceIMEI=%s", logTag, baseApp.myDeviceInfo.deviceId, deviceInfo.deviceId, deviceInfo.deviceName, deviceInfo.devicePhone, deviceInfo.imei));

        }
        catch(Exception e)
        {
            app.logError(logTag, e);

        }
        return itemLayout;

    }
    /**
     * Static, so it is shared by every instance and outlives this grid. The first own-device
     * render that finds it null sets it.
     */
    public static Lev_ThisApplication.LocatedDevice firstDevice;

	/**
	 * My-device tile in the me grid. It shows this device's icon or photo, a privacy notice and a
	 * menu of toggles whose listeners depend on the group's validUntil. Its detail shows privacy
	 * texts shaded by the bits of host.status.
	 */
	public class MyDeviceSection extends SectionBase {
		public LinearLayout myDeviceLayout;
		public LinearLayout myDeviceDetailLayout;
		public GridLayout	myDeviceGrid;
		public GridLayout	myDeviceMenuGrid;
		public RelativeLayout closedHeaderLayout;
		public ViewGroup container;
		public TextView closedTitle = null;
		public TextView openTitle = null;
		public ImageView memberIcon;
		public ImageView memberPhoto;
		public TextView privateNotice;
		public ToggleButton meBackToggle;
		//	Emoji/status
		public ToggleButton emojiToggle;
		public ImageView emojiTileIcon;
		public ImageView emojiIcon;
		//	Sharing
		public ToggleButton trackingToggle;
		public ToggleButton messageToggle;
		public ToggleButton sharingToggle;
		public ToggleButton sharingToggle2;
		public ToggleButton gotoPlaceToggle;
		public ToggleButton activityReportToggle;
		public ToggleButton journeyToggle;

		//	Privacy texts
		public TextView privacySettingsText, heartbeatText, locationText, placeText, wifiText, appText, batteryText, motionText, displayText, appPinText, sosText;

        /**
         * Read from host.settings.groupController.deviceInfo on each render; null leaves the
         * default icon.
         */
        public Lev_ThisApplication.LocatedDevice section = null;

		public MyDeviceSection(
				final ViewGroup cv,
				LevActivity_Main.MobilityGroup	cp
		) {
			final String logKey = String.format("%s.GroupSectionMyDevice: ", "MemberIconsGrid");
			title = resources.getString(R.string.section_me);
			host = cp;
			container = cv;
			// Menu columns are the smaller screen dimension divided by 104 dp, so 360 dp gives 3.
			final int myScreenMinDimensionDp = app.getMinScreenDimensionDp();
			myDeviceLayout = cv.findViewById(R.id.llGroupSectionMyDevice);
			myDeviceLayout.setVisibility(View.VISIBLE);
			// The detail layout gets its own click listener, which also makes it clickable, so
			// taps inside it are handled there and do not reach the tile.
			myDeviceLayout.setOnClickListener(new GroupSectionToggleListener(this, GroupLayoutController.this, logKey));
			myDeviceDetailLayout = cv.findViewById(R.id.llGroupSectionMyDeviceDetail);
			myDeviceDetailLayout.setOnClickListener(new MeNoOpClickListener(this, GroupLayoutController.this));
			myDeviceDetailLayout.setVisibility(View.GONE);
			myDeviceGrid = cv.findViewById(R.id.gridGroupSectionMyDevice);
			myDeviceGrid.removeAllViewsInLayout();
			myDeviceGrid.setColumnCount(1);
			myDeviceGrid.setVisibility(View.VISIBLE);
			myDeviceMenuGrid = cv.findViewById(R.id.gridGroupSectionMyDeviceMenu);
			myDeviceMenuGrid.setColumnCount(myScreenMinDimensionDp / 104);
			myDeviceMenuGrid.setVisibility(View.VISIBLE);
			closedHeaderLayout = cv.findViewById(R.id.rlGroupSectionMyDeviceHeaderClosed);
			closedHeaderLayout.setVisibility(View.VISIBLE);
			memberIcon = cv.findViewById(R.id.imgMember);
			memberPhoto = cv.findViewById(R.id.imgMemberPhoto);
			memberPhoto.setImageDrawable(app.iconSet.drawable(R.drawable.blank32));
			privateNotice = cv.findViewById(R.id.txtDevicePrivate);
			privateNotice.setVisibility(View.GONE);
			// render runs before closedTitle and openTitle are assigned, but it only posts a
			// runnable. setHeader inside that runnable runs later on the UI thread, when both are
			// set.
			render();
			closedTitle = cv.findViewById(R.id.txtGroupSectionMyDeviceHeaderClosed);
			closedTitle.setVisibility(View.VISIBLE);	//	CLOSED is visible
			openTitle = cv.findViewById(R.id.txtGroupSectionMyDeviceHeaderOpen);
			openTitle.setVisibility(View.GONE);
			// icon and title are taken from the open header and replace the section_me title set
			// above.
			icon = openTitle.getCompoundDrawables()[0];
			title = openTitle.getText().toString();
			myDeviceGrid.invalidate();
			meBackToggle = cv.findViewById(R.id.tbMeBack);
			meBackToggle.setVisibility(View.GONE);
			meBackToggle.setOnClickListener(new MeBackClickListener(this, GroupLayoutController.this, logKey));
			emojiToggle = cv.findViewById(R.id.tbEmoji);
			emojiTileIcon = cv.findViewById(R.id.imgEmojiTileTB);
			emojiIcon = cv.findViewById(R.id.imgEmojiTB);
			trackingToggle = cv.findViewById(R.id.tbTracking);
			messageToggle = cv.findViewById(R.id.tbMessage);
			sharingToggle = cv.findViewById(R.id.tbSharing);
			sharingToggle.setVisibility(View.GONE);
			sharingToggle2 = cv.findViewById(R.id.tbSharing2);
			gotoPlaceToggle = cv.findViewById(R.id.tbGotoPlace);

			activityReportToggle = cv.findViewById(R.id.tbActivityReport);
			journeyToggle = cv.findViewById(R.id.tbJourney);
			//	once the membership has expired, these items are dimmed and get the locked listener
			if(controller.myGroup.listener.validUntil >= logger.nowUtcMillis() ) {
				journeyToggle.setOnClickListener(new JourneyClickListener(this, GroupLayoutController.this, logKey));
			} else {
				journeyToggle.setAlpha(0.4F);
				journeyToggle.setOnClickListener(new UncheckClickListener3(this, GroupLayoutController.this));
			}
			// The journey toggle is visible only when app.isCancelled is true.
			journeyToggle.setVisibility(app.isCancelled?View.VISIBLE:View.GONE);
			// The validity check is made once, at construction, so a group that expires while the
			// page is open keeps the listeners chosen here.
			if(controller.myGroup.listener.validUntil >= logger.nowUtcMillis() ) {
				gotoPlaceToggle.setOnClickListener(new GotoPlaceClickListener3(this, GroupLayoutController.this, logKey));
			} else {
				gotoPlaceToggle.setAlpha(0.4F);
				gotoPlaceToggle.setOnClickListener(new UncheckClickListener4(this, GroupLayoutController.this));
			}
			// The activity report toggle shows only when app.featureFlags.enabled is true.
			activityReportToggle.setVisibility(app.featureFlags.enabled?View.VISIBLE:View.GONE);
			if(controller.myGroup.listener.validUntil >= logger.nowUtcMillis() ) {
				activityReportToggle.setOnClickListener(new ActivityReportClickListener(this, GroupLayoutController.this, logKey));
			} else {
				activityReportToggle.setAlpha(0.4F);
				activityReportToggle.setOnClickListener(new ToggleResetListener3(this, GroupLayoutController.this));
			}
			// The emoji toggle shows the status string when connected and the emoji string
			// otherwise, in both states.
			String text = app.isConnected ? resources.getString(R.string.group_menu_status) : resources.getString(R.string.group_menu_emoji);
			emojiToggle.setTextOn(text);
			emojiToggle.setTextOff(text);
			emojiToggle.setText(text);
			if(controller.myGroup.listener.validUntil >= logger.nowUtcMillis() ) {
				emojiToggle.setOnClickListener(new EmojiClick(this, GroupLayoutController.this, logKey));
			} else {
				emojiToggle.setAlpha(0.4F);
				emojiToggle.setOnClickListener(new ToggleUncheckListener(this, GroupLayoutController.this));
			}
			// Tracking and both sharing toggles always get their working listeners, without the
			// validity check.
			trackingToggle.setOnClickListener(new TrackingToggleListener(this, GroupLayoutController.this, logKey));
			if(controller.myGroup.listener.validUntil >= logger.nowUtcMillis() ) {
				messageToggle.setOnClickListener(new MessageClickListener(this, GroupLayoutController.this, logKey));
			} else {
				messageToggle.setAlpha(0.4F);
				messageToggle.setOnClickListener(new ToggleUncheckListener2(this, GroupLayoutController.this));
			}
			sharingToggle.setOnClickListener(new SharingToggleListener(this, GroupLayoutController.this, logKey));
			sharingToggle2.setOnClickListener(new SharingToggleClickListener(this, GroupLayoutController.this, logKey));
			privacySettingsText = cv.findViewById(R.id.txtPrivacyTheseSettings);
			heartbeatText = cv.findViewById(R.id.txtPrivacyHeartbeat);
			locationText = cv.findViewById(R.id.txtPrivacyLocation);
			placeText = cv.findViewById(R.id.txtPrivacyPlace);
			wifiText = cv.findViewById(R.id.txtPrivacyWifi);
			appText = cv.findViewById(R.id.txtPrivacyApp);
			batteryText = cv.findViewById(R.id.txtPrivacyBattery);
			motionText = cv.findViewById(R.id.txtPrivacyMotion);
			displayText = cv.findViewById(R.id.txtPrivacyDisplay);
			appPinText = cv.findViewById(R.id.txtPrivacyAppAccessPIN);
			sosText = cv.findViewById(R.id.txtPrivacySOS);
		}

		/**
		 * Opens the tile at full width and redraws the page through host.settings, then sets the
		 * emoji images from section.status. section must be non-null here, so render must already
		 * have found deviceInfo.
		 */
		public void expand() {
			setViewWidth(myDeviceLayout, ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(myDeviceLayout, ViewGroup.LayoutParams.WRAP_CONTENT);
			myDeviceDetailLayout.setVisibility(View.VISIBLE);
			myDeviceLayout.setVisibility(View.VISIBLE);
			expanded = true;
			host.settings.redrawThisGroupPage(true);
			host.settings.refreshGroupHeader();
			this.refreshVisibility();
			emojiTileIcon.setImageDrawable(app.iconSet.drawableSmall(section.status.emoji));
			emojiIcon.setImageDrawable(app.iconSet.drawableLarge(section.status.emoji));
			host.settings.syncAndRedrawThisGroupPageIfStale();
		}

		/**
		 * When the detail shows, all three header parts hide; when it is closed, the closed title
		 * and closed header show. openTitle is hidden in both cases.
		 */
		public void refreshVisibility() {
			boolean b = myDeviceDetailLayout.getVisibility() == View.VISIBLE;
			if(b) {
				closedHeaderLayout.setVisibility(View.GONE);
				closedTitle.setVisibility(View.GONE);
				openTitle.setVisibility(View.GONE);
			} else {
				openTitle.setVisibility(View.GONE);
				closedTitle.setVisibility(View.VISIBLE);
				closedHeaderLayout.setVisibility(View.VISIBLE);
			}
		}

        /**
         * Reads deviceInfo now but binds the views later in a runnable posted to container. The
         * runnable reads the section field when it runs, so a later render changes what an earlier
         * post draws.
         */
        public void render()
        {
            final String prefix = String.format("%s.renderMyDevice: ", "MemberIconsGrid");
            section = null;
            if (host != null && host.settings != null && host.settings.groupController != null)
                section = host.settings.groupController.deviceInfo;

            container.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // While mainActivity is null nothing is drawn; only a log line is written.
                    if (getApp(GroupLayoutController.this).mainActivity == null)
                    {
                        getLogger(GroupLayoutController.this).log(prefix + "myActivityMain == null");
                    }
                    else
                    {
                        try
                        {
                            if (section == null)
                            {
                                memberIcon.setImageDrawable(getApp(GroupLayoutController.this).iconSet.defaultIcon);
                                memberIcon.setVisibility(View.VISIBLE);
                                memberPhoto.setVisibility(View.GONE);
                            }
                            else
                            {
                                // host.description2 takes the member id of this device.
                                host.description2 = section.memberRecord.memberId;

                                String closedText = getResources(GroupLayoutController.this).getString(R.string.section_me);
                                setHeader(getResources(GroupLayoutController.this).getString(R.string.section_me), closedText);

                                // Setting a background can replace a view's padding, so the
                                // padding is saved here and restored after the background changes.
                                int p1 = gotoPlaceToggle.getPaddingLeft();
                                int p2 = gotoPlaceToggle.getPaddingTop();
                                int p3 = gotoPlaceToggle.getPaddingRight();
                                int p4 = gotoPlaceToggle.getPaddingBottom();

                                // A null gotoPlaceId is stored back as 0 on the group. Any
                                // positive id selects the goto-on background.
                                if (host.localGroup.gotoPlaceId == null)
                                {
                                    getLogger(GroupLayoutController.this).log(prefix + "gp.rcl.GotoPlaceID == null, set GotoPlaceID = 0");
                                    host.localGroup.gotoPlaceId = (long) 0;
                                }
                                gotoPlaceToggle.setBackgroundDrawable(host.localGroup.gotoPlaceId > 0 ? getApp(GroupLayoutController.this).iconSet.gotoPlaceOn : getApp(GroupLayoutController.this).iconSet.gotoPlaceOff);
                                gotoPlaceToggle.setPadding(p1, p2, p3, p4);

                                // 1535 is 1024 plus 1+2+...+256: every status bit used below
                                // except 512. The private notice shows when notAllBitsSet reports
                                // any of them absent.
                                if (Lev_ThisApplication.notAllBitsSet(section.memberRecord.flags.intValue(), 1535))
                                    privateNotice.setVisibility(View.VISIBLE);
                                else
                                    privateNotice.setVisibility(View.GONE);

                                if (section.memberRecord.lastSeenMs == null)
                                    section.memberRecord.lastSeenMs = 0L;

                                // Without a photo key an icon is used, with the same generic-icon
                                // replacement as in renderMemberIcon; with one, the photo view
                                // shows the icon for that key.
                                if (section.memberRecord.photoKey == null)
                                {
                                    String iconKey = getApp(GroupLayoutController.this).iconSet.iconKeyForMember(section.memberRecord.memberId);
                                    if (section.memberRecord.iconKey == null)
                                        section.memberRecord.iconKey = iconKey;
                                    if (section.memberRecord.iconKey.equals("alphanum_az09_32"))
                                        section.memberRecord.iconKey = iconKey;
                                    memberIcon.setImageDrawable(getApp(GroupLayoutController.this).iconSet.roundedIconFor(section.memberRecord.iconKey, iconKey));
                                    memberIcon.setVisibility(View.VISIBLE);
                                    memberPhoto.setVisibility(View.GONE);
                                }
                                else
                                {
                                    memberIcon.setVisibility(View.GONE);
                                    memberPhoto.setVisibility(View.VISIBLE);
                                    memberPhoto.setTag(section.memberRecord.photoKey);
                                    memberPhoto.setImageDrawable(getApp(GroupLayoutController.this).iconSet.iconDrawable(getApp(GroupLayoutController.this).iconSet.iconKeyFor(section.memberRecord.photoKey)));
                                }


                                // Each privacy text is dimmed to 0.6 when its bit is absent from
                                // host.status; location, place and Wi-Fi also dim when location
                                // permission is denied. Status 7 keeps the first three at full
                                // alpha and dims the rest.
                                int status = host.status;
                                boolean unknownLocation = getApp(GroupLayoutController.this).isLocationPermissionDenied();
                                privacySettingsText.setAlpha(Lev_ThisApplication.notAllBitsSet(status, 1) ? .6f : 1.0f);
                                heartbeatText.setAlpha(Lev_ThisApplication.notAllBitsSet(status, 2) ? .6f : 1.0f);
                                locationText.setAlpha(unknownLocation || Lev_ThisApplication.notAllBitsSet(status, 4) ? .6f : 1.0f);
                                placeText.setAlpha(unknownLocation || Lev_ThisApplication.notAllBitsSet(status, 8) ? .6f : 1.0f);
                                wifiText.setAlpha(unknownLocation || Lev_ThisApplication.notAllBitsSet(status, 16) ? .6f : 1.0f);
                                appText.setAlpha(Lev_ThisApplication.notAllBitsSet(status, 32) ? .6f : 1.0f);
                                batteryText.setAlpha(Lev_ThisApplication.notAllBitsSet(status, 64) ? .6f : 1.0f);
                                motionText.setAlpha(Lev_ThisApplication.notAllBitsSet(status, 128) ? .6f : 1.0f);
                                displayText.setAlpha(Lev_ThisApplication.notAllBitsSet(status, 256) ? .6f : 1.0f);
                                appPinText.setAlpha(Lev_ThisApplication.notAllBitsSet(status, 512) ? .6f : 1.0f);
                                sosText.setAlpha(Lev_ThisApplication.notAllBitsSet(status, 1024) ? .6f : 1.0f);

                                // API 16 and above use setBackground, older levels
                                // setBackgroundDrawable. Location, place and Wi-Fi take their
                                // Clear drawable when dimmed and Set otherwise; the other texts
                                // take Set when their bit is absent.
                                if (Build.VERSION.SDK_INT >= 16)
                                {
                                    privacySettingsText.setBackground(Lev_ThisApplication.notAllBitsSet(status, 1) ? getApp(GroupLayoutController.this).iconSet.flag1Set : getApp(GroupLayoutController.this).iconSet.flag1Clear);
                                    heartbeatText.setBackground(Lev_ThisApplication.notAllBitsSet(status, 2) ? getApp(GroupLayoutController.this).iconSet.flag2Set : getApp(GroupLayoutController.this).iconSet.flag2Clear);
                                    locationText.setBackground(unknownLocation || Lev_ThisApplication.notAllBitsSet(status, 4) ? getApp(GroupLayoutController.this).iconSet.flag4Clear : getApp(GroupLayoutController.this).iconSet.flag4Set);
                                    placeText.setBackground(unknownLocation || Lev_ThisApplication.notAllBitsSet(status, 8) ? getApp(GroupLayoutController.this).iconSet.flag8Clear : getApp(GroupLayoutController.this).iconSet.flag8Set);
                                    wifiText.setBackground(unknownLocation || Lev_ThisApplication.notAllBitsSet(status, 16) ? getApp(GroupLayoutController.this).iconSet.flag16Clear : getApp(GroupLayoutController.this).iconSet.flag16Set);
                                    appText.setBackground(Lev_ThisApplication.notAllBitsSet(status, 32) ? getApp(GroupLayoutController.this).iconSet.flag32Set : getApp(GroupLayoutController.this).iconSet.flag32Clear);
                                    batteryText.setBackground(Lev_ThisApplication.notAllBitsSet(status, 64) ? getApp(GroupLayoutController.this).iconSet.flag64Set : getApp(GroupLayoutController.this).iconSet.flag64Clear);
                                    motionText.setBackground(Lev_ThisApplication.notAllBitsSet(status, 128) ? getApp(GroupLayoutController.this).iconSet.flag128Set : getApp(GroupLayoutController.this).iconSet.flag128Clear);
                                    displayText.setBackground(Lev_ThisApplication.notAllBitsSet(status, 256) ? getApp(GroupLayoutController.this).iconSet.flag256Set : getApp(GroupLayoutController.this).iconSet.flag256Clear);
                                    appPinText.setBackground(Lev_ThisApplication.notAllBitsSet(status, 512) ? getApp(GroupLayoutController.this).iconSet.flag512Set : getApp(GroupLayoutController.this).iconSet.flag512Clear);
                                    sosText.setBackground(Lev_ThisApplication.notAllBitsSet(status, 1024) ? getApp(GroupLayoutController.this).iconSet.flag1024Set : getApp(GroupLayoutController.this).iconSet.flag1024Clear);
                                }
                                else
                                {
                                    privacySettingsText.setBackgroundDrawable(Lev_ThisApplication.notAllBitsSet(status, 1) ? getApp(GroupLayoutController.this).iconSet.flag1Set : getApp(GroupLayoutController.this).iconSet.flag1Clear);
                                    heartbeatText.setBackgroundDrawable(Lev_ThisApplication.notAllBitsSet(status, 2) ? getApp(GroupLayoutController.this).iconSet.flag2Set : getApp(GroupLayoutController.this).iconSet.flag2Clear);
                                    locationText.setBackgroundDrawable(unknownLocation || Lev_ThisApplication.notAllBitsSet(status, 4) ? getApp(GroupLayoutController.this).iconSet.flag4Clear : getApp(GroupLayoutController.this).iconSet.flag4Set);
                                    placeText.setBackgroundDrawable(unknownLocation || Lev_ThisApplication.notAllBitsSet(status, 8) ? getApp(GroupLayoutController.this).iconSet.flag8Clear : getApp(GroupLayoutController.this).iconSet.flag8Set);
                                    wifiText.setBackgroundDrawable(unknownLocation || Lev_ThisApplication.notAllBitsSet(status, 16) ? getApp(GroupLayoutController.this).iconSet.flag16Clear : getApp(GroupLayoutController.this).iconSet.flag16Set);
                                    appText.setBackgroundDrawable(Lev_ThisApplication.notAllBitsSet(status, 32) ? getApp(GroupLayoutController.this).iconSet.flag32Set : getApp(GroupLayoutController.this).iconSet.flag32Clear);
                                    batteryText.setBackgroundDrawable(Lev_ThisApplication.notAllBitsSet(status, 64) ? getApp(GroupLayoutController.this).iconSet.flag64Set : getApp(GroupLayoutController.this).iconSet.flag64Clear);
                                    motionText.setBackgroundDrawable(Lev_ThisApplication.notAllBitsSet(status, 128) ? getApp(GroupLayoutController.this).iconSet.flag128Set : getApp(GroupLayoutController.this).iconSet.flag128Clear);
                                    displayText.setBackgroundDrawable(Lev_ThisApplication.notAllBitsSet(status, 256) ? getApp(GroupLayoutController.this).iconSet.flag256Set : getApp(GroupLayoutController.this).iconSet.flag256Clear);
                                    appPinText.setBackgroundDrawable(Lev_ThisApplication.notAllBitsSet(status, 512) ? getApp(GroupLayoutController.this).iconSet.flag512Set : getApp(GroupLayoutController.this).iconSet.flag512Clear);
                                    sosText.setBackgroundDrawable(Lev_ThisApplication.notAllBitsSet(status, 1024) ? getApp(GroupLayoutController.this).iconSet.flag1024Set : getApp(GroupLayoutController.this).iconSet.flag1024Clear);
                                }

                            }
                        }
                        catch (Exception ex)
                        {
                            getApp(GroupLayoutController.this).logError(prefix + "ParentView.post.run: ", ex);
                        }
                    }
                }
            });
        }

        /**
         * closedTitle gets title1 and openTitle gets title2; title follows the open text.
         */
        public void setHeader(String title1, String title2)
        {
            openTitle.setText(title2);
            closedTitle.setText(title1);

            title = title2;
        }
	}

    /**
     * All-members tile and detail with its member grid, plus a menu row of toggles built once in
     * the constructor from whichever toggles are visible at that moment.
     */
    public class AllMembersSection extends SectionBase
    {
        public GridLayout membersGrid, menuGrid;

        public RelativeLayout headerClosedLayout;
        public TextView closedTitle, openTitle, instructions;
        public LinearLayout header, detailLayout;

        public ToggleButton	inviteToggle, addMemberToggle, backToggle,
                showAllToggle, showAbsTimestampsToggle, viewModeToggle, viewStyleToggle;

        public ViewGroup parentView;
        public int count;

        public AllMembersSection(ViewGroup parent, LevActivity_Main.MobilityGroup owner)
        {
            final String prefix = String.format("%s.GroupSectionAllMembers: ", "MemberIconsGrid");
            title = resources.getString( (app.isUserView ? R.string.section_users : R.string.section_members));
            this.host = owner;
            parentView = parent;
            // Smaller screen dimension in dp; the menu below gets size/104 columns.
            int size = app.getMinScreenDimensionDp();
            header = (LinearLayout) parentView.findViewById(R.id.llGroupSectionAllMembers);
            header.setVisibility(View.GONE);
            header.setOnClickListener(new AllMembersSectionListener(this, GroupLayoutController.this, prefix));
            header.setOnLongClickListener(new AllMembersLongClickListener(this, GroupLayoutController.this, prefix));
            detailLayout = (LinearLayout) parentView.findViewById(R.id.llGroupSectionAllMembersDetail);
            detailLayout.setOnClickListener(new EmptyMemberClickListener(this, GroupLayoutController.this));
            detailLayout.setVisibility(View.GONE);
            membersGrid = (GridLayout) parentView.findViewById(R.id.gridGroupSectionAllMembers);
            membersGrid.setColumnCount(1);
            membersGrid.removeAllViewsInLayout();
            membersGrid.setVisibility(View.VISIBLE);
            menuGrid = (GridLayout) parentView.findViewById(R.id.gridGroupSectionAllMembersMenu);
            menuGrid.setColumnCount(size / 104);
            menuGrid.setVisibility(View.VISIBLE);
            headerClosedLayout = (RelativeLayout) parentView.findViewById(R.id.rlGroupSectionAllMembersHeaderClosed);
            headerClosedLayout.setVisibility(View.VISIBLE);
            closedTitle = (TextView) parentView.findViewById(R.id.txtGroupSectionAllMembersHeaderClosed);
            closedTitle.setVisibility(View.VISIBLE);
            openTitle = (TextView) parentView.findViewById(R.id.txtGroupSectionAllMembersHeaderOpen);
            openTitle.setVisibility(View.GONE);
            icon = openTitle.getCompoundDrawables()[0];
            title = openTitle.getText().toString();

            membersGrid.invalidate();

            viewStyleToggle = (ToggleButton) parent.findViewById(R.id.tbAllMembersViewStyle);
            viewStyleToggle.setOnClickListener(new ViewStyleClickListener(this, GroupLayoutController.this, prefix));
            viewModeToggle = (ToggleButton) parent.findViewById(R.id.tbAllMembersViewMode);
            viewModeToggle.setOnClickListener(new AllMembersViewModeClickListener(this, GroupLayoutController.this, prefix));
            showAbsTimestampsToggle = (ToggleButton) parent.findViewById(R.id.tbAllMembersShowAbsTimestamps);
            showAbsTimestampsToggle.setOnClickListener(new AllMembersTimestampClick(this, GroupLayoutController.this, prefix));
            // The timestamp and show-all toggles start from hasStories and hasTasks. When
            // connected without member options, show-all is hidden and forced off through
            // setShowAllMembers(FALSE).
            showAbsTimestampsToggle.setChecked(controller.hasStories);
            showAllToggle = (ToggleButton) parent.findViewById(R.id.tbAllMembersShowAll);
            showAllToggle.setOnClickListener(new ShowAllClickListener(this, GroupLayoutController.this, prefix));
            showAllToggle.setChecked(controller.hasTasks);
            if ( app.isConnected && ! app.memberOptions.allowed )
            {
                showAllToggle.setVisibility(View.GONE);
                controller.setShowAllMembers(Boolean.FALSE);
                showAllToggle.setChecked(false);
            }
            backToggle = (ToggleButton) parent.findViewById(R.id.tbAllmembersBack);
            backToggle.setVisibility(View.GONE);
            backToggle.setOnClickListener(new AllMembersBackListener(this, GroupLayoutController.this, prefix));
            addMemberToggle = (ToggleButton) parent.findViewById(R.id.tbAllMembersAddMember);
            // Visibility is first set from isCancelled and then hidden outright, so the add-member
            // toggle never enters the menu.
            addMemberToggle.setVisibility( app.isCancelled ? View.GONE : View.VISIBLE);
            addMemberToggle.setOnClickListener(new AddMemberClickListener2(this, GroupLayoutController.this, prefix));
            addMemberToggle.setVisibility(View.GONE);
            inviteToggle = (ToggleButton) parent.findViewById(R.id.tbAllMembersInvite);
            inviteToggle.setOnClickListener(new AllMembersInviteListener(this, GroupLayoutController.this, prefix));
            String menuName = resources.getString(app.isUserView ? R.string.menu_adduser : R.string.menu_addmember );
            inviteToggle.setTextOff(menuName);
            inviteToggle.setTextOn(menuName);
            inviteToggle.setText(menuName);
            instructions = (TextView) parent.findViewById(R.id.txtGroupSectionAllMembersInstructions);
            // The invite toggle shows only for owners and only while app.isCancelled is false.
            if (owner.isOwner && ! app.isCancelled)
                inviteToggle.setVisibility(View.VISIBLE);
            else
                inviteToggle.setVisibility(View.GONE);

            instructions.setVisibility(View.GONE);
            // The menu is rebuilt in this order from the visible toggles only. Later visibility
            // changes do not add or remove toggles.
            menuGrid.removeAllViews();
            if (backToggle.getVisibility() == View.VISIBLE)
                menuGrid.addView(backToggle);
            if (addMemberToggle.getVisibility() == View.VISIBLE)
                menuGrid.addView(addMemberToggle);
            if (inviteToggle.getVisibility() == View.VISIBLE)
                menuGrid.addView(inviteToggle);
            if (viewStyleToggle.getVisibility() == View.VISIBLE)
                menuGrid.addView(viewStyleToggle);
            if (viewModeToggle.getVisibility() == View.VISIBLE)
                menuGrid.addView(viewModeToggle);
            if (showAbsTimestampsToggle.getVisibility() == View.VISIBLE)
                menuGrid.addView(showAbsTimestampsToggle);
            if (showAllToggle.getVisibility() == View.VISIBLE)
                menuGrid.addView(showAllToggle);
        }

        /**
         * Opens at full width, starts an extra heartbeat, resyncs the two toggles from
         * host.settings and lets host.settings redraw, then redraws again only if the page is
         * stale.
         */
        public void openSection()
        {
            // The section opens only while host.listener.validUntil is still ahead of the
            // current UTC time. Otherwise refreshLayout() is called instead.
            if (host.listener.validUntil < logger.nowUtcMillis())
            {
                refreshLayout();
            }
            else
            {
                final String prefix = String.format("%s.GroupSectionAllMembers.openSection: ", "MemberIconsGrid");
                if (app.monitorService != null)
                {
                    logger.log(prefix + "extra HeartbeatStart");
                    app.monitorService.heartbeatStart(true);
                }

                header.setVisibility(View.VISIBLE);
                detailLayout.setVisibility(View.VISIBLE);
                setViewWidth(header, ViewGroup.LayoutParams.MATCH_PARENT);
                setHeight(header, ViewGroup.LayoutParams.WRAP_CONTENT);
                expanded = true;
                showAbsTimestampsToggle.setChecked(host.settings.hasStories);
                showAllToggle.setChecked(host.settings.hasTasks);
                host.settings.redrawThisGroupPage(true);
                host.settings.refreshGroupHeader();
                toggleSection();
                host.settings.syncAndRedrawThisGroupPageIfStale();
            }
        }

        /**
         * Returns whether the section was open. Closing goes through refreshLayout, which
         * collapses or resets every section, not just this one.
         */
        public boolean closeIfOpen()
        {
            boolean result = expanded;
            if (expanded) refreshLayout();
            return result;
        }

        /**
         * Does not change the detail; it only syncs the header parts with the detail's current
         * visibility.
         */
        public void toggleSection()
        {
            boolean visible = detailLayout.getVisibility() == View.VISIBLE;
            if (visible)
            {
                closedTitle.setVisibility(View.GONE);
                headerClosedLayout.setVisibility(View.GONE);
                openTitle.setVisibility(View.GONE);
            }
            else
            {
                openTitle.setVisibility(View.GONE);
                closedTitle.setVisibility(View.VISIBLE);
                headerClosedLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Keeps both header texts and the title field on the same text.
         */
        public void setTitle(String title)
        {
            openTitle.setText(title);
            closedTitle.setText(title);
            this.title = title;
        }


    }

/**
 * Builds and toggles the collapsible group sections. The sections are inner classes, so they read
 * app, resources, controller, logger and allMembersSection from this enclosing grid. Those fields must
 * be set before any section is built or opened.
 */
    //-------------------------------------------------------
    public class AlertSection extends SectionBase {
        /**
         * Invites section held in invitesSection, shown in blankPanel. Its header starts hidden,
         * and it opens or collapses instead of resizing.
         */
        public ViewGroup root;
        public LinearLayout header;
        public LinearLayout detailLayout;
        public GridLayout menuGrid;
        public GridLayout listGrid;
        public TextView headerText = null;

        /**
         * Number of invite rows, set outside this class. resetSections collapses the section when
         * it is zero or less.
         */
        public int count;
        public ToggleButton inviteToggle;
        public ToggleButton backToggle;

        public LinearLayout instructionsLayout;
        public TextView instructions0;
        public TextView instructions1;
        public TextView instructions2;

        /**
         * Builds the invites panel. The three instruction texts are filled once here from
         * resources, using user or member wording.
         */
        public AlertSection(ViewGroup root, LevActivity_Main.MobilityGroup group)
        {
            super();
            String TAG = String.format("%s.GroupSectionInvites: ", "MemberIconsGrid");

            this.title =             resources.getString(R.string.section_invites);
            this.host = group;
            this.root = root;
            int screenWidth_dp = app.getMinScreenDimensionDp();

            this.header = (LinearLayout)root.findViewById(R.id.llGroupSectionInvites);
            header.setVisibility(View.GONE);
            header.setOnClickListener(new GroupInvitesToggleClick(this, GroupLayoutController.this, TAG));
            this.detailLayout = (LinearLayout)root.findViewById(R.id.llGroupSectionInvitesDetail);
            detailLayout.setOnClickListener(new PlaceholderClickListener(this, GroupLayoutController.this));
            detailLayout.setVisibility(View.GONE);

            listGrid = (GridLayout)root.findViewById(R.id.gridGroupSectionInvites);
            listGrid.setColumnCount(1);
            listGrid.removeAllViewsInLayout();
            listGrid.setVisibility(View.VISIBLE);

            menuGrid = (GridLayout)root.findViewById(R.id.gridGroupSectionInvitesMenu);
            // Menu columns are the smaller screen dimension / 104, so 3 at 360 dp.
            menuGrid.setColumnCount((screenWidth_dp/104));
            menuGrid.setVisibility(View.VISIBLE);

            backToggle = root.findViewById(R.id.tbInvitesBack);
            backToggle.setVisibility(View.GONE);
            backToggle.setOnClickListener(new InvitesBackListener(this, GroupLayoutController.this, TAG));

            inviteToggle = root.findViewById(R.id.tbInvitesInvite);
            inviteToggle.setVisibility(View.GONE);
            inviteToggle.setOnClickListener(new InviteClickListener2(this, GroupLayoutController.this, TAG));
            String addString = resources.getString(app.isUserView?
                    R.string.menu_adduser :
                    R.string.menu_addmember);
            inviteToggle.setTextOff(addString);
            inviteToggle.setTextOn(addString);
            inviteToggle.setText(addString);

            instructionsLayout = root.findViewById(R.id.llInviteInstructions);
            instructionsLayout.setVisibility(View.VISIBLE);

            instructions0 = root.findViewById(R.id.txtInviteInstructions0);
            instructions1 = root.findViewById(R.id.txtInviteInstructions1);
            instructions2 = root.findViewById(R.id.txtInviteInstructions2);

            String instr0Next = resources.getString(R.string.member_install_and_join_instructions);
            // The first instruction resource takes the invitee type as its argument; the second
            // takes the app name.
            String instr10 = String.format(instr0Next,
                                    app.isUserView?
                                            resources.getString(R.string.member_new_user):
                                            resources.getString(R.string.member_new_member));
            instructions0.setText(instr10);
            String instr11Next = resources.getString(R.string.member_install_and_join_instructions1);
            String instr11 = String.format(instr11Next,
                    resources.getString(R.string.app_name));
            instructions1.setText(instr11);
            String instr12 = resources.getString(R.string.member_install_and_join_instructions2b);
            instructions2.setText(instr12);
            //-------end INSTRUCTIONS ---------

            this.headerText = (TextView)root.findViewById(R.id.txtGroupSectionInvitesHeader);
            headerText.setVisibility(View.VISIBLE);

            this.icon = headerText.getCompoundDrawables()[0];
            this.title = headerText.getText().toString();
            listGrid.invalidate();

        }
        /**
         * The header drawable shows whether the detail is visible; the controller's
         * setExpandedDrawable applies it.
         */
        public void syncHeader() {
            boolean invitesVisible = detailLayout.getVisibility() == View.VISIBLE;
            controller.setExpandedDrawable(headerText, invitesVisible, null);
        }
        /**
         * Hides only the header. The detail's visibility and the count are left alone.
         */
        public void collapse() {
            header.setVisibility(View.GONE);
            expanded = false;
        }

        /**
         * Opens the invites panel, has host.settings refresh every header, resyncs this header and
         * reports the open.
         */
        public void expand() {
            header.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
            setViewWidth(header, LinearLayout.LayoutParams.MATCH_PARENT);
            expanded = true;

            // Reads allMembersSection.expanded from the outer grid, so allMembersSection must be assigned
            // before this runs. It starts as null and would throw here.
            menuGrid.setVisibility(allMembersSection.expanded?View.GONE:View.VISIBLE);
            host.settings.refreshSections();
            syncHeader();
            host.settings.onSectionOpened();
        }

        public void setTitle(String text) {
            headerText.setText(text);
            title = text;
        }
    }
    //-------------------------------------------------------
    public class BatterySection extends SectionBase {
        /**
         * Web-list section held in webSection: a header, a detail, a one-column list grid and a
         * menu of back, add and sort buttons.
         */
        public ViewGroup root;
        public LinearLayout header;
        public LinearLayout detailLayout;
        public GridLayout menuGrid;
        public GridLayout listGrid;
        public RelativeLayout headerClosed = null;
        public TextView headerClosedText = null;
        public TextView headerOpenText = null;

        public ToggleButton sortButton;
        public ToggleButton addButton;
        public ToggleButton backButton;

        public int count;

        public BatterySection(ViewGroup root, LevActivity_Main.MobilityGroup group)
        {
            super();
            String TAG = String.format("%s.GroupSectionWeb: ", "MemberIconsGrid");
            this.title =             resources.getString(R.string.section_web);
            this.host = group;
            this.root = root;
            int screenWidth_dp = app.getMinScreenDimensionDp();

            this.header = (LinearLayout)root.findViewById(R.id.llGroupSectionWeb);
            header.setVisibility(View.GONE);
            header.setOnClickListener(new GroupSectionWebClickListener(this, GroupLayoutController.this, TAG));

            this.detailLayout = (LinearLayout)root.findViewById(R.id.llGroupSectionWebDetail);
            detailLayout.setOnClickListener(new EmptyWebClickListener(this, GroupLayoutController.this));
            detailLayout.setVisibility(View.GONE);

            listGrid = (GridLayout)root.findViewById(R.id.gridGroupSectionWeb);
            listGrid.setColumnCount(1);
            listGrid.removeAllViewsInLayout();
            listGrid.setVisibility(View.VISIBLE);

            menuGrid = (GridLayout)root.findViewById(R.id.gridGroupSectionWebMenu);
            menuGrid.setColumnCount((screenWidth_dp/104));
            menuGrid.setVisibility(View.VISIBLE);

            this.headerClosed = root.findViewById(R.id.rlGroupSectionWebHeaderClosed);
            headerClosed.setVisibility(View.VISIBLE);
            this.headerClosedText = root.findViewById(R.id.txtGroupSectionWebHeaderClosed);
            headerClosedText.setVisibility(View.VISIBLE);

            this.headerOpenText = root.findViewById(R.id.txtGroupSectionWebHeaderOpen);
            headerOpenText.setVisibility(View.GONE);
            this.icon = headerOpenText.getCompoundDrawables()[0];
            this.title = headerOpenText.getText().toString();
            listGrid.invalidate();

            backButton = root.findViewById(R.id.tbWebBack);
            backButton.setVisibility(View.GONE);
            backButton.setOnClickListener(new WebBackClickListener(this, GroupLayoutController.this, TAG));

            addButton = root.findViewById(R.id.tbWebAddMember);
            // The add button shows only for owners while app.isCancelled is false.
            addButton.setVisibility(host.isOwner && !app.isCancelled?View.VISIBLE:View.GONE);
            addButton.setOnClickListener(new WebAddMemberClick(this, GroupLayoutController.this, TAG));

            sortButton = root.findViewById(R.id.tbWebSort);
            sortButton.setOnClickListener(new WebSortClickListener(this, GroupLayoutController.this, TAG));

            // The menu is built once from the visible buttons, in back, add, sort order.
            menuGrid.removeAllViews();
            if (backButton.getVisibility() == View.VISIBLE) { menuGrid.addView(backButton); }
            if (addButton.getVisibility() == View.VISIBLE) { menuGrid.addView(addButton); }
            if (sortButton.getVisibility() == View.VISIBLE) { menuGrid.addView(sortButton); }
        }
        /**
         * An expired group refreshes the whole layout instead. Otherwise the tile goes full width,
         * host.settings marks a section open and refreshes, and the page is redrawn only if stale.
         */
        public void expand() {
            if (host.listener.validUntil < logger.nowUtcMillis()) {
                refreshLayout();
                return;
            }
            this.header.setVisibility(View.VISIBLE);
            this.detailLayout.setVisibility(View.VISIBLE);
            setViewWidth(header, LinearLayout.LayoutParams.MATCH_PARENT);
            setHeight(header, LinearLayout.LayoutParams.WRAP_CONTENT);
            this.expanded = true;
            host.settings.setSectionOpen(true);
            host.settings.refreshSections();
            refreshHeader();
            host.settings.syncAndRedrawThisGroupPageIfStale();
        }
        /**
         * When the detail shows, all header parts hide. When it is closed, the closed text and
         * closed header show.
         */
        public void refreshHeader() {
            boolean isExpanded = detailLayout.getVisibility() == View.VISIBLE;
            if(isExpanded) {
                headerClosedText.setVisibility(View.GONE);
                headerClosed.setVisibility(View.GONE);
                headerOpenText.setVisibility(View.GONE);
            }
            else {
                headerOpenText.setVisibility(View.GONE);
                headerClosedText.setVisibility(View.VISIBLE);
                headerClosed.setVisibility(View.VISIBLE);
            }
        }
        public void setTitle(String text) {
            headerOpenText.setText(text);
            headerClosedText.setText(text);
            title = text;
        }
    }
    //-------------------------------------------------------
    public class EmailSection extends SectionBase {
        /**
         * Email list section: built like the web section, but its menu stays hidden and opening
         * skips the redraw-if-stale step.
         */
        public ViewGroup root;
        public LinearLayout header;
        public LinearLayout detailLayout;
        public GridLayout menuGrid;
        public GridLayout listGrid;
        public RelativeLayout headerClosed = null;
        public TextView headerClosedText = null;
        public TextView headerOpenText = null;


        public int count;

        public EmailSection(ViewGroup root, LevActivity_Main.MobilityGroup group)
        {
            super();
            String TAG = String.format("%s.GroupSectionEmail: ", "MemberIconsGrid");
            this.title =             resources.getString(R.string.section_email);
            this.host = group;
            this.root = root;
            int screenWidth_dp = app.getMinScreenDimensionDp();

            this.header = (LinearLayout)root.findViewById(R.id.llGroupSectionEmail);
            header.setVisibility(View.GONE);
            header.setOnClickListener(new GroupEmailToggleListener(this, GroupLayoutController.this, TAG));

            this.detailLayout = (LinearLayout)root.findViewById(R.id.llGroupSectionEmailDetail);
            detailLayout.setOnClickListener(new NoOpClickListener(this, GroupLayoutController.this));
            detailLayout.setVisibility(View.GONE);

            listGrid = (GridLayout)root.findViewById(R.id.gridGroupSectionEmail);
            listGrid.setColumnCount(1);
            listGrid.removeAllViewsInLayout();
            listGrid.setVisibility(View.VISIBLE);

            menuGrid = (GridLayout)root.findViewById(R.id.gridGroupSectionEmailMenu);
            menuGrid.setColumnCount((screenWidth_dp/104));
            menuGrid.setVisibility(View.GONE);

            this.headerClosed = root.findViewById(R.id.rlGroupSectionEmailHeaderClosed);
            headerClosed.setVisibility(View.VISIBLE);
            this.headerClosedText = root.findViewById(R.id.txtGroupSectionEmailHeaderClosed);
            headerClosedText.setVisibility(View.VISIBLE);

            this.headerOpenText = root.findViewById(R.id.txtGroupSectionEmailHeaderOpen);
            headerOpenText.setVisibility(View.GONE);
            this.icon = headerOpenText.getCompoundDrawables()[0];
            this.title = headerOpenText.getText().toString();
            listGrid.invalidate();

        }
        /**
         * Same expiry rule as the other sections: an expired group refreshes the layout and the
         * section stays closed.
         */
        public void expand() {
            if (host.listener.validUntil < logger.nowUtcMillis()) {
                refreshLayout();
                return;
            }
            this.header.setVisibility(View.VISIBLE);
            this.detailLayout.setVisibility(View.VISIBLE);
            setViewWidth(header, LinearLayout.LayoutParams.MATCH_PARENT);
            setHeight(header, LinearLayout.LayoutParams.WRAP_CONTENT);
            this.expanded = true;
            host.settings.setSectionOpen(true);
            host.settings.refreshSections();
            refreshHeader();
        }
        public void refreshHeader() {
            boolean isExpanded = detailLayout.getVisibility() == View.VISIBLE;
            if(isExpanded) {
                headerClosedText.setVisibility(View.GONE);
                headerClosed.setVisibility(View.GONE);
                headerOpenText.setVisibility(View.GONE);
            }
            else {
                headerOpenText.setVisibility(View.GONE);
                headerClosedText.setVisibility(View.VISIBLE);
                headerClosed.setVisibility(View.VISIBLE);
            }
        }
        public void setTitle(String text) {
            headerOpenText.setText(text);
            headerClosedText.setText(text);
            title = text;
        }
    }
    //-------------------------------------------------------
    public class MessageSection extends SectionBase {
        /**
         * Phones list section held in phonesSection, built like the email section.
         */
        public ViewGroup root;
        public LinearLayout header;
        public LinearLayout detailLayout;
        public GridLayout menuGrid;
        public GridLayout listGrid;
        public RelativeLayout headerClosed = null;
        public TextView headerClosedText = null;
        public TextView headerOpenText = null;


        public int count;

        public MessageSection(ViewGroup root, LevActivity_Main.MobilityGroup group)
        {
            super();
            String TAG = String.format("%s.GroupSectionPhones: ", "MemberIconsGrid");
            this.title =             resources.getString(R.string.section_phones);
            this.host = group;
            this.root = root;
            int screenWidth_dp = app.getMinScreenDimensionDp();

            this.header = (LinearLayout)root.findViewById(R.id.llGroupSectionPhones);
            header.setVisibility(View.GONE);
            header.setOnClickListener(new GroupPhonesToggleClick(this, GroupLayoutController.this, TAG));

            this.detailLayout = (LinearLayout)root.findViewById(R.id.llGroupSectionPhonesDetail);
            detailLayout.setOnClickListener(new IdleClickListener(this, GroupLayoutController.this));
            detailLayout.setVisibility(View.GONE);

            listGrid = (GridLayout)root.findViewById(R.id.gridGroupSectionPhones);
            listGrid.setColumnCount(1);
            listGrid.removeAllViewsInLayout();
            listGrid.setVisibility(View.VISIBLE);

            menuGrid = (GridLayout)root.findViewById(R.id.gridGroupSectionPhonesMenu);
            menuGrid.setColumnCount((screenWidth_dp/104));
            menuGrid.setVisibility(View.GONE);

            this.headerClosed = root.findViewById(R.id.rlGroupSectionPhonesHeaderClosed);
            headerClosed.setVisibility(View.VISIBLE);
            this.headerClosedText = root.findViewById(R.id.txtGroupSectionPhonesHeaderClosed);
            headerClosedText.setVisibility(View.VISIBLE);

            this.headerOpenText = root.findViewById(R.id.txtGroupSectionPhonesHeaderOpen);
            headerOpenText.setVisibility(View.GONE);
            this.icon = headerOpenText.getCompoundDrawables()[0];
            this.title = headerOpenText.getText().toString();
            listGrid.invalidate();

        }
        public void expand() {
            if (host.listener.validUntil < logger.nowUtcMillis()) {
                refreshLayout();
                return;
            }
            this.header.setVisibility(View.VISIBLE);
            this.detailLayout.setVisibility(View.VISIBLE);
            setViewWidth(header, LinearLayout.LayoutParams.MATCH_PARENT);
            setHeight(header, LinearLayout.LayoutParams.WRAP_CONTENT);
            this.expanded = true;
            host.settings.setSectionOpen(true);
            host.settings.refreshSections();
            refreshHeader();
        }
        public void refreshHeader() {
            boolean isExpanded = detailLayout.getVisibility() == View.VISIBLE;
            if(isExpanded) {
                headerClosedText.setVisibility(View.GONE);
                headerClosed.setVisibility(View.GONE);
                headerOpenText.setVisibility(View.GONE);
            }
            else {
                headerOpenText.setVisibility(View.GONE);
                headerClosedText.setVisibility(View.VISIBLE);
                headerClosed.setVisibility(View.VISIBLE);
            }
        }
        public void setTitle(String text) {
            headerOpenText.setText(text);
            headerClosedText.setText(text);
            title = text;
        }
    }
    //----------------------------------------------------
    public class GotoPlaceSection extends SectionBase {
        /**
         * Pending section held in pendingSection, shown in blankPanel. expand only shows the
         * header; showDetail is what opens it.
         */
        public ViewGroup root;
        public LinearLayout header;
        public LinearLayout detailLayout;
        public GridLayout menuGrid;
        public GridLayout listGrid;
        public TextView headerText = null;

        public int count;

        public ToggleButton promptToggle;
        public ToggleButton backToggle;
        public ToggleButton refreshToggle;

        public GotoPlaceSection(ViewGroup root, LevActivity_Main.MobilityGroup group)
        {
            super();
            String TAG = String.format("%s.GroupSectionPending: ", "MemberIconsGrid");
            this.title =             resources.getString(R.string.section_pending);
            this.host = group;
            this.root = root;
            int screenWidth_dp = app.getMinScreenDimensionDp();

            this.header = (LinearLayout)root.findViewById(R.id.llGroupSectionPending);
            header.setVisibility(View.GONE);
            header.setOnClickListener(new PendingSectionListener(this, GroupLayoutController.this, TAG));

            this.detailLayout = (LinearLayout)root.findViewById(R.id.llGroupSectionPendingDetail);
            detailLayout.setOnClickListener(new EmptyClickListener3(this, GroupLayoutController.this));
            detailLayout.setVisibility(View.GONE);

            listGrid = (GridLayout)root.findViewById(R.id.gridGroupSectionPending);
            listGrid.setColumnCount(1);
            listGrid.removeAllViewsInLayout();
            listGrid.setVisibility(View.VISIBLE);

            menuGrid = (GridLayout)root.findViewById(R.id.gridGroupSectionPendingMenu);
            menuGrid.setColumnCount((screenWidth_dp/104));
            menuGrid.setVisibility(View.VISIBLE);

            this.headerText = (TextView)root.findViewById(R.id.txtGroupSectionPendingHeader);
            headerText.setVisibility(View.VISIBLE);

            backToggle = root.findViewById(R.id.tbPendingBack);
            backToggle.setOnClickListener(new PendingBackClickListener(this, GroupLayoutController.this, TAG));
            backToggle.setVisibility(View.GONE);

            promptToggle = root.findViewById(R.id.tbPendingPrompt);
            // The prompt, back and refresh toggles all start hidden.
            promptToggle.setOnClickListener(new PendingCancelClickListener(this, GroupLayoutController.this));
            promptToggle.setVisibility(View.GONE);

            refreshToggle = root.findViewById(R.id.tbPendingRefresh);
            refreshToggle.setOnClickListener(new PendingRefreshClickListener(this, GroupLayoutController.this, TAG));
            refreshToggle.setVisibility(View.GONE);

            this.icon = headerText.getCompoundDrawables()[0];
            this.title = headerText.getText().toString();
            listGrid.invalidate();
        }
        public void syncHeader() {
            boolean detailVisible = detailLayout.getVisibility() == View.VISIBLE;
            controller.setExpandedDrawable(headerText, detailVisible, null);
        }

        /**
         * Shows the header with the detail hidden and expanded false. refreshLayout uses this as
         * the loading state when there are no pending rows.
         */
        public void expand() {
            header.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.GONE);
            setViewWidth(header, LinearLayout.LayoutParams.MATCH_PARENT);
            expanded = false;
            syncHeader();
        }

        public void collapse() {
            header.setVisibility(View.GONE);
            expanded = false;
        }

        /**
         * Actually opens the section: detail visible, expanded true, all headers refreshed, and
         * the open reported.
         */
        public void showDetail() {
            header.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
            setViewWidth(header, LinearLayout.LayoutParams.MATCH_PARENT);
            expanded = true;
            host.settings.refreshSections();
            syncHeader();
            host.settings.onSectionOpened();
        }
        public void setTitle(String text) {
            headerText.setText(text);
            title = text;
        }

    }

/**
 * Holds the sections of a group, among them the story section with its event filters.
 */
    public class DetailSection extends SectionBase {
        /**
         * Story section held in storySection. Its filter fields and views are declared after the
         * methods, but Java runs every field initialiser before the constructor body, so
         * whereClause and eventTypeList are already empty strings when the constructor reads them.
         */
        public LinearLayout detailLayout;

		public ToggleButton filterNewButton;
		public ToggleButton showAllButton;
		public ToggleButton ackAllButton;

		/**
		 * Finds the views, attaches a listener to each event-type button, checks the default types
		 * and builds the first filter.
		 */
		public DetailSection(ViewGroup parent, LevActivity_Main.MobilityGroup group) {
            String TAG = String.format("%s.GroupSectionStory: ", "MemberIconsGrid");
            DetailSection detail = this;

			title = resources.getString(R.string.section_story);

			this.host=group;
			this.parentView=parent;

			sectionLayout = (LinearLayout)parent.findViewById(R.id.llGroupSectionStory);
			sectionLayout.setVisibility(View.VISIBLE);
			sectionLayout.setOnClickListener(new GroupSectionStoryClickListener(detail,GroupLayoutController.this,TAG));
			sectionLayout.setOnLongClickListener(new StorySectionLongClickListener(detail,GroupLayoutController.this,TAG));

			detailLayout = (LinearLayout)parent.findViewById(R.id.llGroupSectionStoryDetail);
			detailLayout.setOnClickListener(new EmptyClickListener4(detail,GroupLayoutController.this));
			detailLayout.setVisibility(View.GONE);

			menuLayout = (LinearLayout)parent.findViewById(R.id.llGroupSectionStoryMenu);
			menuLayout.setVisibility(View.GONE);

			headerClosedLayout = (RelativeLayout)parent.findViewById(R.id.rlGroupSectionStoryHeaderClosed);
			headerClosedLayout.setVisibility(View.VISIBLE);

			headerClosedText = (TextView)parent.findViewById(R.id.txtGroupSectionStoryHeaderClosed);
			headerClosedText.setVisibility(View.VISIBLE);

			headerOpenText = (TextView)parent.findViewById(R.id.txtGroupSectionStoryHeaderOpen);
			headerOpenText.setVisibility(View.VISIBLE);

			unackAlertClosedLayout = (RelativeLayout)parent.findViewById(R.id.rlGroupSectionStoryHeaderUnackAlertClosed);
			unackAlertClosedLayout.setVisibility(View.GONE);
			unackClosedLayout = (RelativeLayout)parent.findViewById(R.id.rlGroupSectionStoryHeaderUnackClosed);
			unackClosedLayout.setVisibility(View.GONE);
			unackAlertClosedText = (TextView)parent.findViewById(R.id.txtGroupSectionStoryHeaderUnackAlertClosed);
			unackAlertClosedText.setVisibility(View.GONE);
			unackClosedText = (TextView)parent.findViewById(R.id.txtGroupSectionStoryHeaderUnackClosed);
			unackClosedText.setVisibility(View.GONE);
			unackOpenText = (TextView)parent.findViewById(R.id.txtGroupSectionStoryHeaderUnackOpen);
			unackOpenText.setVisibility(View.GONE);


			Drawable[] drws = headerOpenText.getCompoundDrawables();
			icon = drws[0];
			title = headerOpenText.getText().toString();

			filterNewButton = (ToggleButton)parent.findViewById(R.id.tbFilterNewGroupStory);
			filterNewButton.setVisibility(View.GONE);
			filterNewButton.setChecked(false);
			filterNewButton.setOnClickListener(new ToggleRefreshListener(detail,GroupLayoutController.this));
			showAllButton = (ToggleButton)parent.findViewById(R.id.tbShowAllGroupStory);
			showAllButton.setVisibility(View.GONE);
			showAllButton.setChecked(true);
			showAllButton.setOnClickListener(new ToggleRefreshListener2(detail,GroupLayoutController.this));
			ackAllButton = (ToggleButton)parent.findViewById(R.id.tbAckAllGroupStory);
			ackAllButton.setOnClickListener(new ResetClickListener3(detail,GroupLayoutController.this));

			filtersRow = (TableRow)parent.findViewById(R.id.trGroupSectionStoryFilters);
			filtersRow.setVisibility(View.GONE);

			filterMemberText = (TextView)parent.findViewById(R.id.txtFilterGroupStoryByMember);
			filterMemberText.setText("");
			filterMemberText.setVisibility(View.GONE);
			filterOffButton = (ToggleButton)parent.findViewById(R.id.tbFilterGroupStoryOff);
			filterOffButton.setChecked(false);
			filterOffButton.setVisibility(View.GONE);
			filterOffButton.setOnClickListener(new EditModeClickListener(detail,GroupLayoutController.this));

			backButton = (ToggleButton)parent.findViewById(R.id.tbStoryBack);
			backButton.setVisibility(View.GONE);
			backButton.setOnClickListener(new StoryBackClickListener(detail,GroupLayoutController.this,TAG));
			backButton2 = (ToggleButton)parent.findViewById(R.id.tbStoryBack2);
			backButton2.setVisibility(View.GONE);
			backButton2.setOnClickListener(new StoryBackListener(detail,GroupLayoutController.this,TAG));
			filterMemberButton =  (ToggleButton)parent.findViewById(R.id.tbFilterGroupStoryByMember);
			String txt = app.isUserView ? resources.getString(R.string.story_filter_user) : resources.getString(R.string.story_filter_member);

			filterMemberButton.setTextOff(txt);
			filterMemberButton.setTextOn(txt);
			filterMemberButton.setText(txt);
			filterMemberButton.setChecked(false);
			filterMemberButton.setOnClickListener(new ShowPanelClickListener(detail,GroupLayoutController.this));
			filterPlaceText = (TextView)parent.findViewById(R.id.txtFilterGroupStoryByPlace);
			filterPlaceText.setText("");
			filterPlaceText.setVisibility(View.GONE);
			filterPlaceButton =  (ToggleButton)parent.findViewById(R.id.tbFilterGroupStoryByPlace);
			filterPlaceButton.setChecked(false);
			filterPlaceButton.setOnClickListener(new StoryOpenClickListener(detail,GroupLayoutController.this));
			filterTypeText =  (TextView)parent.findViewById(R.id.txtFilterGroupStoryByType);
			filterTypeText.setVisibility(View.GONE);
			filterTypeButton =  (ToggleButton)parent.findViewById(R.id.tbFilterGroupStoryByType);
			filterTypeButton.setChecked(false);
			filterTypeButton.setOnClickListener(new FilterToggleListener(detail,GroupLayoutController.this));

			filtersLayout = (LinearLayout)parent.findViewById(R.id.llGroupSectionStoryFilters);
			filtersLayout.setVisibility(View.GONE);


			filterButton = (ToggleButton)parent.findViewById(R.id.tbFilterGroupStory);
			filterButton.setOnClickListener(new ToggleSectionListener(detail,GroupLayoutController.this));
			filterGroupLayout = (LinearLayout)parent.findViewById(R.id.llFilterGroupStory);
			filterGroupLayout.setVisibility(View.VISIBLE);
			filterByLayout = (LinearLayout)parent.findViewById(R.id.llFilterGroupStoryBy);
			filterByLayout.setVisibility(View.GONE);
			typeGrid = (GridLayout)parent.findViewById(R.id.gridFilterGroupStoryByType);
			typeGrid.setVisibility(View.VISIBLE);
			typeLayout = (LinearLayout)parent.findViewById(R.id.llFilterGroupStoryByType);
			typeLayout.setVisibility(View.GONE);

			// Each event-type button carries its type code as a String tag, which
			// collectFilterEventTypes reads.
			eventType200Button=(ToggleButton)parent.findViewById(R.id.tbEventType200);
			eventType200Button.setOnClickListener(new ActionClickListener2(detail,GroupLayoutController.this));
			eventType151Button=(ToggleButton)parent.findViewById(R.id.tbEventType151);
			eventType151Button.setOnClickListener(new DelegateClickListener(detail,GroupLayoutController.this));
			eventType115Button=(ToggleButton)parent.findViewById(R.id.tbEventType115);
			eventType115Button.setOnClickListener(new ForwardingClickListener(detail,GroupLayoutController.this));
			eventType116Button=(ToggleButton)parent.findViewById(R.id.tbEventType116);
			eventType116Button.setOnClickListener(new ActionClickListener2(detail,GroupLayoutController.this));
			eventType118Button=(ToggleButton)parent.findViewById(R.id.tbEventType118);
			eventType118Button.setOnClickListener(new DismissClickListener(detail,GroupLayoutController.this));
			eventType152Button=(ToggleButton)parent.findViewById(R.id.tbEventType152);
			eventType152Button.setOnClickListener(new DismissClickListener2(detail,GroupLayoutController.this));
			eventType120Button=(ToggleButton)parent.findViewById(R.id.tbEventType120);
			eventType120Button.setOnClickListener(new DeviceRefreshClickListener(detail,GroupLayoutController.this));
			eventType121Button=(ToggleButton)parent.findViewById(R.id.tbEventType121);
			eventType121Button.setOnClickListener(new ActionClickListener4(detail,GroupLayoutController.this));
			eventType123Button=(ToggleButton)parent.findViewById(R.id.tbEventType123);
			eventType123Button.setOnClickListener(new RefreshClick(detail,GroupLayoutController.this));
			eventType125Button=(ToggleButton)parent.findViewById(R.id.tbEventType125);
			eventType125Button.setOnClickListener(new ActionClickListener5(detail,GroupLayoutController.this));
			eventType129Button=(ToggleButton)parent.findViewById(R.id.tbEventType129);
			eventType129Button.setOnClickListener(new ButtonClickListener(detail,GroupLayoutController.this));
			eventType131Button=(ToggleButton)parent.findViewById(R.id.tbEventType131);
			eventType131Button.setOnClickListener(new RefreshClickListener(detail,GroupLayoutController.this));

			typeDefaultButton=(ToggleButton)parent.findViewById(R.id.tbFilterGroupStoryByTypeDefault);
			typeDefaultButton.setChecked(false);
			typeDefaultButton.setOnClickListener(new ResetClickListener(detail,GroupLayoutController.this));
			typeAllButton=(ToggleButton)parent.findViewById(R.id.tbFilterGroupStoryByTypeAll);
			typeAllButton.setChecked(false);
			typeAllButton.setOnClickListener(new GroupToggleListener(detail,GroupLayoutController.this));
			typeNoneButton=(ToggleButton)parent.findViewById(R.id.tbFilterGroupStoryByTypeNone);
			typeNoneButton.setChecked(false);
			typeNoneButton.setOnClickListener(new ResetToggleClickListener(detail,GroupLayoutController.this));
			typeGoButton=(ToggleButton)parent.findViewById(R.id.tbFilterGroupStoryByTypeGo);
			typeGoButton.setVisibility(View.VISIBLE);
			typeGoButton.setChecked(false);
			typeGoButton.setOnClickListener(new ResetClickListener2(detail,GroupLayoutController.this));
			filterPromptText = (TextView)parent.findViewById(R.id.txtFilterGroupStoryPrompt);
			filterPromptText.setVisibility(View.GONE);

			filterWhereText=(TextView)parent.findViewById(R.id.txtFilterGroupStoryWhere);
			filterWhereText.setText(whereClause);
			filterWhereText.setVisibility(View.GONE);
			filterText=(TextView)parent.findViewById(R.id.txtFilterGroupStory);
			filterText.setText(whereClause);
			filterText.setVisibility(View.GONE);

			eventsLayout=(LinearLayout)parent.findViewById(R.id.llStoryEvents);
			eventsLayout.removeAllViewsInLayout();
			eventsLayout.setVisibility(View.VISIBLE);
			eventsLayout.invalidate();

			// Defaults come first, so eventTypeList is set before prepareStoryEventFilters builds
			// the where clause from it.
			selectDefaultEventTypes();
			prepareStoryEventFilters();

			logger.log(TAG + "AndFilterEventTypeList=" + eventTypeList);
			logger.log(TAG + "AndFilterWhere=" + whereClause);

		}

		/**
		 * Acknowledges every story event of this group up to now. Only when ackEvents returns true
		 * are the group's notifications disabled and refreshed; the story events reload either
		 * way.
		 */
		public void ackAllEvents() {
			String TAG = "MemberIconsGrid" + ".AckAllGroupEvents: ";
			boolean consentAll = app.localDatabase.storyEvents.ackEvents(null, host.groupId, logger.nowUtcMillis(), null);
			if (consentAll) {
				app.disableNotificationGroup(host.groupId);

				app.refreshNotifications(TAG);
			}

			controller.loadMyStoryEvents();
		}


		/**
		 * Current story filters: a member, a place and the event-type list.
		 * prepareStoryEventFilters turns them into whereClause.
		 */
		public Long memberId=null;
		public String memberName="";
		public Long placeId=null;
		public String placeName="";
		public String placeIconKey="";
		public String eventTypeList="";
		public String whereClause="";

		/**
		 * Builds an SQL fragment, starting with AND, for each active filter, plus a readable
		 * summary. Member 42 gives " AND ( RegGroupMemberID = 42 OR ObjectRegGroupMemberID = 42)";
		 * place 7 then appends " AND PlaceID = 7". With no filters, whereClause is empty.
		 */
		public void prepareStoryEventFilters() {
			String TAG = String.format("%s.GroupSectionStory.PrepareStoryEventFilters: ", "MemberIconsGrid");

			StringBuilder boxWhere = new StringBuilder(); //where part of the list query
			StringBuilder boxFilter = new StringBuilder(); //textual part of the query for display

			filtersRow.setVisibility(View.GONE);

			if (memberId!=null) {
				// Ids are formatted as numbers with app.sqlFormat; the event list is inserted as
				// it stands, so it must contain only the comma-joined button tags.
				boxWhere.append(String.format(app.sqlFormat, " AND ( RegGroupMemberID = %d OR ObjectRegGroupMemberID = %d)", memberId, memberId));
				boxFilter.append(String.format("member=%s", memberName ));
				filterMemberText.setText(memberName);
				filterMemberText.setVisibility(View.VISIBLE);
				filtersRow.setVisibility(View.VISIBLE);
				filterMemberButton.setChecked(true);
			}
			else {
				filterMemberText.setText("");
				filterMemberText.setVisibility(View.GONE);
			}
			if (placeId!=null) {
				boxWhere.append(String.format(app.sqlFormat, " AND PlaceID = %d", placeId ));
				if (boxFilter.length() > 0) {
					boxFilter.append(" AND ");
				}
				boxFilter.append(String.format("place=%s", placeName ));
				filterPlaceText.setText(placeName);
				// A null icon key falls back to map_geofence_32 and is stored.
				if (placeIconKey == null) {
					placeIconKey = "map_geofence_32";
                }
				controller.setLeftDrawable(filterPlaceText, app.iconSet.getIcon(placeIconKey));
				filterPlaceText.setVisibility(View.VISIBLE);
				filtersRow.setVisibility(View.VISIBLE);
				filterPlaceButton.setChecked(true);
			}
			else {
				filterPlaceText.setText("");
				filterPlaceText.setVisibility(View.GONE);
			}
			logger.log(TAG + "AndFilterEventTypeList=" + eventTypeList);
			if (eventTypeList.length()>0) {
				boxWhere.append(String.format( " AND EventType IN (%s)", eventTypeList) );
				if (boxFilter.length() > 0) {
					boxFilter.append(" AND ");
				}
				boxFilter.append(String.format("EventType IN (%s)", eventTypeList));
				filterTypeText.setVisibility(View.VISIBLE);
				filtersRow.setVisibility(View.VISIBLE);
				filterTypeButton.setChecked(true);
			}
			else {
				filterTypeText.setVisibility(View.GONE);
			}

			// The fragment becomes whereClause and the hidden where text; the summary goes to the
			// hidden filter text.
			String andwhere = boxWhere.toString();
			logger.log(String.format("%s andwhere = %s", TAG, andwhere));
			String andfilter = boxFilter.toString();
			logger.log(String.format("%s andfilter = %s", TAG, andfilter));

			whereClause=andwhere;
			filterWhereText.setText(andwhere);
			filterWhereText.setVisibility(View.GONE);
			filterText.setText(andfilter);
			filterText.setVisibility(View.GONE);

			filterPromptText.setVisibility(View.GONE);
		}

		/** Builds the event type list from the checked type buttons; an empty list means all types. */
		public void collectFilterEventTypes() {
			String TAG = String.format("%s.GroupSectionStory.getFilterEventTypes: ", "MemberIconsGrid");
			// Each checked button appends a comma and its tag, and any unchecked one clears
			// allTypes. With the defaults (123 and 125 off) the list holds the other ten tags;
			// with all twelve on it is empty, meaning no type filter.
			StringBuilder box = new StringBuilder();

			boolean allTypes = true;

			if (eventType200Button.isChecked()) {
				box.append(",");
				box.append((String)eventType200Button.getTag());
			} else {
				allTypes = false;
			}
			if (eventType151Button.isChecked()) {
				box.append(",");
				box.append((String)eventType151Button.getTag());
			} else {
				allTypes = false;
			}
			if (eventType115Button.isChecked()) {
				box.append(",");
				box.append((String)eventType115Button.getTag());
			} else {
				allTypes = false;
			}
			if (eventType116Button.isChecked()) {
				box.append(",");
				box.append((String)eventType116Button.getTag());
			} else {
				allTypes = false;
			}
			if (eventType118Button.isChecked()) {
				box.append(",");
				box.append((String)eventType118Button.getTag());
			} else {
				allTypes = false;
			}
			if (eventType152Button.isChecked()) {
				box.append(",");
				box.append((String)eventType152Button.getTag());
			} else {
				allTypes = false;
			}
			if (eventType120Button.isChecked()) {
				box.append(",");
				box.append((String)eventType120Button.getTag());
			} else {
				allTypes = false;
			}
			if (eventType121Button.isChecked()) {
				box.append(",");
				box.append((String)eventType121Button.getTag());
			} else {
				allTypes = false;
			}
			if (eventType123Button.isChecked()) {
				box.append(",");
				box.append((String)eventType123Button.getTag());
			} else {
				allTypes = false;
			}
			if (eventType125Button.isChecked()) {
				box.append(",");
				box.append((String)eventType125Button.getTag());
			} else {
				allTypes = false;
			}
			if (eventType129Button.isChecked()) {
				box.append(",");
				box.append((String)eventType129Button.getTag());
			} else {
				allTypes = false;
			}
			if (eventType131Button.isChecked()) {
				box.append(",");
				box.append((String)eventType131Button.getTag());
			} else {
				allTypes = false;
			}
			if (allTypes) {
				eventTypeList = "";
			} else {
				eventTypeList = box.toString();
				// The leading comma from the first append is removed. If no button is checked the
				// list is empty too, so none and all both mean no filter.
				if (eventTypeList.startsWith(",")) {
					eventTypeList = eventTypeList.replaceFirst(",", "");
				}
			}

			logger.log(TAG + "AndFilterEventTypeList=" + eventTypeList);
			logger.log(TAG + "AndFilterWhere=" + whereClause);
			// The filter buttons are resynced with the new list.
			this.syncFilterToggles();
		}

		/**
		 * An expired group acknowledges every event and refreshes the layout instead of opening.
		 */
		public void openSection() {

			if (host.listener.validUntil < logger.nowUtcMillis()) {
				ackAllEvents();
				refreshLayout();
				return;
			}

			String TAG = String.format("%s.GroupSectionStory.openSection: ", "MemberIconsGrid");

			if (app.monitorService!=null) {
				logger.log(TAG + "extra HeartbeatStart");
                app.monitorService.heartbeatStart(true);
			}

			sectionLayout.setVisibility(View.VISIBLE);
			detailLayout.setVisibility(View.VISIBLE);
			setViewWidth(sectionLayout, ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(sectionLayout, ViewGroup.LayoutParams.WRAP_CONTENT);
			expanded = true;

			controller.loadMyStoryEvents();

			host.settings.markStoryOpened();

			updateSectionVisibility();
		}

		/**
		 * Returns true after collapsing through refreshLayout when open, false otherwise.
		 */
		public boolean tryCollapse() {
			if (expanded) {
				refreshLayout();
				return true;
			}
			return false;
		}

		/**
		 * The off button is checked only when no member, place or type filter is active.
		 */
		public void syncFilterToggles() {
			filterMemberButton.setChecked(memberId!=null);
			filterPlaceButton.setChecked(placeId!=null);
			filterTypeButton.setChecked(eventTypeList.length()>0);
			filterOffButton.setChecked(memberId==null && placeId==null && eventTypeList.length()==0);
		}

		/**
		 * Closed header: no unacknowledged events shows the plain header; with some,
		 * oldestUnackTime > 0 shows the alert layout, and otherwise the plain unack layout, with
		 * an early return so the last line does not hide it again. Open: every header part is
		 * hidden.
		 */
		public void updateSectionVisibility() {
			boolean expanded = detailLayout.getVisibility() == View.VISIBLE;
			if (expanded) {
				headerClosedText.setVisibility(View.GONE);
				headerClosedLayout.setVisibility(View.GONE);
				unackAlertClosedText.setVisibility(View.GONE);
				unackClosedText.setVisibility(View.GONE);
				unackAlertClosedLayout.setVisibility(View.GONE);
				unackClosedLayout.setVisibility(View.GONE);
				headerOpenText.setVisibility(View.GONE);
				long total = unackTotal;
				int unackSign = total < 0L ? -1 : total == 0L ? 0 : 1;
				unackOpenText.setVisibility(View.GONE);
			}
			else {
				headerOpenText.setVisibility(View.GONE);
				unackOpenText.setVisibility(View.GONE);
				headerClosedText.setVisibility(View.VISIBLE);
				headerClosedLayout.setVisibility(View.VISIBLE);
				if (unackTotal > 0) {
					if (oldestUnackTime > 0) {
						unackAlertClosedText.setVisibility(View.VISIBLE);
						unackClosedText.setVisibility(View.GONE);
						unackAlertClosedLayout.setVisibility(View.VISIBLE);
					}
					else {
						unackAlertClosedText.setVisibility(View.GONE);
						unackClosedText.setVisibility(View.VISIBLE);
						unackAlertClosedLayout.setVisibility(View.GONE);
						unackClosedLayout.setVisibility(View.VISIBLE);
						return;
					}
				}
				else {
					unackAlertClosedText.setVisibility(View.GONE);
					unackClosedText.setVisibility(View.GONE);
					unackAlertClosedLayout.setVisibility(View.GONE);
				}
				unackClosedLayout.setVisibility(View.GONE);
			}
		}




        /**
         * Checks or unchecks all twelve and rebuilds the list. false gives an empty list, the same
         * result as true.
         */
        public void setAllEventTypes(boolean selected) {
            eventType200Button.setChecked(selected);
            eventType151Button.setChecked(selected);
            eventType115Button.setChecked(selected);
            eventType116Button.setChecked(selected);
            eventType118Button.setChecked(selected);
            eventType152Button.setChecked(selected);
            eventType120Button.setChecked(selected);
            eventType121Button.setChecked(selected);
            eventType123Button.setChecked(selected);
            eventType125Button.setChecked(selected);
            eventType129Button.setChecked(selected);
            eventType131Button.setChecked(selected);

            collectFilterEventTypes();
        }
        /**
         * All types except 123 and 125 are checked by default, so a fresh story has a type filter.
         */
        public void selectDefaultEventTypes() {
            eventType200Button.setChecked(true);
            eventType151Button.setChecked(true);
            eventType115Button.setChecked(true);
            eventType116Button.setChecked(true);
            eventType118Button.setChecked(true);
            eventType152Button.setChecked(true);
            eventType120Button.setChecked(true);
            eventType121Button.setChecked(true);
            eventType123Button.setChecked(false);
            eventType125Button.setChecked(false);
            eventType129Button.setChecked(true);
            eventType131Button.setChecked(true);
            collectFilterEventTypes();
        }

        /**
         * Counts and times for the story header; updateSectionVisibility reads unackTotal and
         * oldestUnackTime.
         */
        public long unackAlertCount=0;
        public long unackCount=0;

        public long lastSeenTime=0;
        public long lastAckTime=0;
        public long unackTotal=0;
        public long alertTime=0;
        public long oldestUnackTime=0;

        public LinearLayout sectionLayout;
        public RelativeLayout headerClosedLayout = null;
        public RelativeLayout unackAlertClosedLayout = null;
        public RelativeLayout unackClosedLayout = null;
        public LinearLayout menuLayout;

        public TextView headerClosedText = null;
        public TextView headerOpenText = null;
        public ViewGroup parentView;
        public TextView unackAlertClosedText = null;
        public TextView unackClosedText = null;
        public TextView unackOpenText = null;
        public LinearLayout filtersLayout;
        public LinearLayout filterGroupLayout;
        public LinearLayout filterByLayout;
        public TextView filterPromptText = null;
        public TextView filterText = null;
        public TextView filterWhereText = null;
        public TextView filterMemberText;
        public TextView filterPlaceText;
        public TextView filterTypeText;
        public TableRow filtersRow;
        public LinearLayout eventsLayout;

        public LinearLayout typeLayout;

        public GridLayout typeGrid;

        public ToggleButton filterButton;
        public ToggleButton filterOffButton;

        public ToggleButton filterMemberButton;
        public ToggleButton filterPlaceButton;
        public ToggleButton filterTypeButton;

        public ToggleButton typeDefaultButton;
        public ToggleButton typeGoButton;
        public ToggleButton typeNoneButton;
        public ToggleButton typeAllButton;

        public ToggleButton eventType200Button;
        public ToggleButton eventType151Button;
        public ToggleButton eventType115Button;
        public ToggleButton eventType116Button;
        public ToggleButton eventType118Button;
        public ToggleButton eventType152Button;
        public ToggleButton eventType120Button;
        public ToggleButton eventType121Button;
        public ToggleButton eventType123Button;
        public ToggleButton eventType125Button;
        public ToggleButton eventType129Button;
        public ToggleButton eventType131Button;

        public ToggleButton backButton;

        public ToggleButton backButton2;
    }

	/**
	 * Blank section that fills out a 3-column grid. title starts empty and is then taken from the
	 * open header text.
	 */
	public class AppPrivacySection extends SectionBase {
		public LinearLayout blankSectionView;
		public LinearLayout blankDetail;
		public RelativeLayout closedHeader = null;
		public TextView closedTitle = null;
		
		public TextView openTitle = null;
		public ViewGroup parentView;
		public AppPrivacySection(ViewGroup parent_View, LevActivity_Main.MobilityGroup group) {
			super();
			String logTag = String.format("%s.GroupSectionBlank: ", "MemberIconsGrid");
			title = "";
			host = group;
			parentView = parent_View ;

			blankSectionView = (LinearLayout) parentView.findViewById(R.id.llGroupSectionBlank);
			blankSectionView.setVisibility(LinearLayout.GONE);
			blankSectionView.setOnClickListener(new ToggleVisibleClickListener(this, GroupLayoutController.this, logTag));
			blankSectionView.setOnLongClickListener(new HolderLongClickListener(this, GroupLayoutController.this));
			blankDetail = (LinearLayout) parentView.findViewById(R.id.llGroupSectionBlankDetail);
			blankDetail.setOnClickListener(new NoopClickListener2(this, GroupLayoutController.this));
			blankDetail.setVisibility(LinearLayout.GONE);
			closedHeader = (RelativeLayout) parentView.findViewById(R.id.rlGroupSectionBlankHeaderClosed);
			closedHeader.setVisibility(RelativeLayout.VISIBLE);
			closedTitle = (TextView) parentView.findViewById(R.id.txtGroupSectionBlankHeaderClosed);
			closedTitle.setVisibility(TextView.VISIBLE);
			
			openTitle = (TextView) parentView.findViewById(R.id.txtGroupSectionBlankHeaderOpen);
			openTitle.setVisibility(TextView.GONE);
			Drawable[] drawables = openTitle.getCompoundDrawables();
			icon = drawables[0];
			title = openTitle.getText().toString();
		}
		/**
		 * Header sync: all parts hidden while the detail shows, closed title and header otherwise.
		 */
		public void updateVisibility() {
			boolean visible =   (blankDetail.getVisibility()==View.VISIBLE);
			if (visible) {
				closedTitle.setVisibility(TextView.GONE);
				closedHeader.setVisibility(RelativeLayout.GONE);
				openTitle.setVisibility(TextView.GONE);
			} else {
				openTitle.setVisibility(TextView.GONE);
				closedTitle.setVisibility(TextView.VISIBLE);
				closedHeader.setVisibility(RelativeLayout.VISIBLE);
			}
		}
	}

	/**
	 * Group links tile: the subscriptions, subscription keys and subscribers lists, plus link
	 * buttons that only owners see.
	 */
	public class GroupLinksSection extends SectionBase {
		public RelativeLayout closedHeader = null;
		public TextView closedTitle = null;
		public TextView openTitle = null;
		/**
		 * Timestamp field that starts at 0.
		 */
		public long lastUpdate = 0;
		public ViewGroup parentView;
		public LinearLayout linksGrid;
		public GridLayout linksGridSmall;
		public LinearLayout linksDetail;
		public ToggleButton backButton;
		public ToggleButton publicLinkButton;
		public ToggleButton privateLinkButton;
		public ToggleButton inviteLinkButton;
		public ToggleButton refreshLinkButton;
		public TextView myLinksLabel;
		public TextView subscriptionsLabel;
		public TextView subscriptionKeysLabel;
		public TextView subscribersLabel;

		public LinearLayout subscriptionsList;
		public LinearLayout subscriptionKeysList;
		public LinearLayout subscribersList;

		public GroupLinksSection(ViewGroup parent_View, LevActivity_Main.MobilityGroup group) {
			super();
			final String logTag = String.format("%s.GroupSectionGroupLinks: ", "MemberIconsGrid");
			title = resources.getString(R.string.section_group_links);
			host = group;
			parentView = parent_View ;

			linksGrid = (LinearLayout) parentView.findViewById(R.id.llGroupLinksGrid);
			linksGrid.setVisibility(LinearLayout.VISIBLE);
			linksGrid.setOnClickListener(new GroupLinksToggleListener(this, GroupLayoutController.this, logTag));

			int screenWidth = app.getMinScreenDimensionDp();
			linksDetail = (LinearLayout) parentView.findViewById(R.id.llGroupLinksGridDetailSmall);
			linksDetail.setOnClickListener(new EmptyClickListener2(this,GroupLayoutController.this));
			linksDetail.setVisibility(LinearLayout.VISIBLE);
			linksGridSmall = (GridLayout) parentView.findViewById(R.id.gridGroupLinksGridSmall);
			int blockWidth = 104;
			// Column width is 104 dp for every language here, so 360 dp gives 3 columns.
			if (app.prefLanguage.equals("ru") || app.prefLanguage.equals("ja")) blockWidth = 104;
			linksGridSmall.setColumnCount(screenWidth / blockWidth);
			linksGridSmall.setVisibility(GridLayout.VISIBLE);
			closedHeader = (RelativeLayout) parentView.findViewById(R.id.rlGroupLinksGridHeaderSmallClosed);
			closedHeader.setVisibility(RelativeLayout.VISIBLE);
			closedTitle = (TextView) parentView.findViewById(R.id.txtGroupLinksGridHeaderSmallClosed);
			closedTitle.setVisibility(TextView.VISIBLE);
			closedTitle.setText(title);
			openTitle = (TextView) parentView.findViewById(R.id.txtGroupLinksGridHeaderSmallOpen);
			openTitle.setText(title);
			openTitle.setVisibility(TextView.GONE);
			Drawable[] drawables = openTitle.getCompoundDrawables();
			icon = drawables[0];
			title = openTitle.getText().toString();

			LinearLayout menuPanel = (LinearLayout) parentView.findViewById(R.id.llMenu);
			backButton = (ToggleButton) parentView.findViewById(R.id.tbGroupLinksBack);
			backButton.setVisibility(ToggleButton.GONE);
			backButton.setOnClickListener(new GroupLinksBackListener(this, GroupLayoutController.this, logTag));

			publicLinkButton = (ToggleButton) parentView.findViewById(R.id.tbLinkToPublic);
			privateLinkButton = (ToggleButton) parentView.findViewById(R.id.tbLinkToPrivate);
			inviteLinkButton = (ToggleButton) parentView.findViewById(R.id.tbLinkInvite);
			refreshLinkButton = (ToggleButton) parentView.findViewById(R.id.tbLinkRefresh);
			publicLinkButton.setVisibility(app.isCancelled ? ToggleButton.GONE : ToggleButton.VISIBLE);
			privateLinkButton.setVisibility(app.isCancelled ? ToggleButton.GONE : ToggleButton.VISIBLE);
			inviteLinkButton.setVisibility(app.isCancelled ? ToggleButton.GONE : ToggleButton.VISIBLE);
			refreshLinkButton.setVisibility(app.isCancelled ? ToggleButton.GONE : ToggleButton.VISIBLE);
			publicLinkButton.setOnClickListener(new PublicLinkClickListener(this, GroupLayoutController.this, logTag));
			privateLinkButton.setOnClickListener(new LinkToPrivateClickListener(this, GroupLayoutController.this, logTag));
			inviteLinkButton.setOnClickListener(new LinkInviteClickListener(this, GroupLayoutController.this, logTag));
			refreshLinkButton.setOnClickListener(new LinkRefreshClickListener(this, GroupLayoutController.this, logTag));

			myLinksLabel = (TextView) parentView.findViewById(R.id.txtMyGroupLinks);
			myLinksLabel.setVisibility(TextView.GONE);
			subscriptionsLabel = (TextView) parentView.findViewById(R.id.tvGroupLinkSubscriptions);
			subscriptionKeysLabel = (TextView) parentView.findViewById(R.id.tvGroupLinkSubscriptionKeys);
			subscribersLabel = (TextView) parentView.findViewById(R.id.tvGroupLinkSubscribers);

			subscriptionsLabel.setVisibility(TextView.VISIBLE);
			subscriptionKeysLabel.setVisibility(TextView.VISIBLE);
			subscribersLabel.setVisibility(TextView.VISIBLE);

			myLinksLabel.setVisibility(View.GONE);
			subscriptionsLabel.setText(resources.getString(R.string.linkgroup_subscriptions));
			subscriptionKeysLabel.setText(resources.getString(R.string.linkgroup_subscription_keys));
			subscribersLabel.setText(resources.getString(R.string.linkgroup_subscribers));

			subscriptionsList = (LinearLayout) parentView.findViewById(R.id.llGroupLinkSubscriptions);
			subscriptionsList.removeAllViewsInLayout();
			subscriptionsList.setVisibility(LinearLayout.VISIBLE);
			subscriptionsList.invalidate();
			subscriptionKeysList = (LinearLayout) parentView.findViewById(R.id.llGroupLinkSubscriptionKeys);
			subscriptionKeysList.removeAllViewsInLayout();
			subscriptionKeysList.setVisibility(LinearLayout.VISIBLE);
			subscriptionKeysList.invalidate();
			subscribersList = (LinearLayout) parentView.findViewById(R.id.llGroupLinkSubscribers);
			subscribersList.removeAllViewsInLayout();
			subscribersList.setVisibility(LinearLayout.VISIBLE);
			subscribersList.invalidate();

			// The link buttons were first set from isCancelled. Non-owners then have public,
			// private and invite hidden; refresh keeps its earlier setting.
			if(host.isOwner) {
				publicLinkButton.setVisibility(app.isCancelled?ToggleButton.GONE:ToggleButton.VISIBLE);
				privateLinkButton.setVisibility(app.isCancelled?ToggleButton.GONE:ToggleButton.VISIBLE);
				inviteLinkButton.setVisibility(app.isCancelled?ToggleButton.GONE:ToggleButton.VISIBLE);
			}
			else {
				publicLinkButton.setVisibility(ToggleButton.GONE);
				privateLinkButton.setVisibility(ToggleButton.GONE);
				inviteLinkButton.setVisibility(ToggleButton.GONE);
			}
		}
		/**
		 * An expired group refreshes the layout instead. Otherwise the tile opens at width -1
		 * (MATCH_PARENT) and height -2 (WRAP_CONTENT), and the links load on a background thread,
		 * so the lists fill later.
		 */
		public void refresh() {
			if(host.listener.validUntil < logger.nowUtcMillis()) {
				refreshLayout();
				return;
			}
			linksGrid.setVisibility(LinearLayout.VISIBLE);
			linksDetail.setVisibility(LinearLayout.VISIBLE);
			setViewWidth(linksGrid, -1);
			setHeight(linksGrid, -2);
			expanded =true;
			// load the group's links in the background
			String linksLogTag = String.format("%s.GetMyGroupLinks: ", "TabPageGroup");
			// A new plain thread starts on each refresh, so repeated opens start repeated loads.
			new Thread(new MyGroupLinksLoader(controller, linksLogTag)).start();
			host.settings.onSectionOpened();
			updateVisibility();
		}
		public void updateVisibility() {
			boolean visible = (linksDetail.getVisibility() == View.VISIBLE);
			if (visible) {
				closedTitle.setVisibility(TextView.GONE);
				closedHeader.setVisibility(RelativeLayout.GONE);
				openTitle.setVisibility(TextView.GONE);
			} else {
				openTitle.setVisibility(TextView.GONE);
				closedTitle.setVisibility(TextView.VISIBLE);
				closedHeader.setVisibility(RelativeLayout.VISIBLE);
			}
		}

	}


	/**
	 * Group menu tile held in groupMenuSection: the help and free-tester panels and a grid of
	 * group action buttons.
	 */
	public class ActivityReportSection extends SectionBase {
		public RelativeLayout closedHeader = null;
		public TextView closedTitle = null;
		public TextView openTitle = null;
		public ViewGroup parentView;
		public LinearLayout menuGrid;
		public GridLayout menuGridSmall;
		public LinearLayout menuDetail;

		public LinearLayout helpPanel;
		public LinearLayout freeTesterPanel;
		public LinearLayout purchasePanel;
		public ToggleButton sendEmailButton;
		public ToggleButton declineButton;
		public ToggleButton buyFreeButton;
		public ToggleButton buyFreeDeclineButton;

		public TextView helpImproveLabel;
		public TextView groupNameLabel;

		public ToggleButton menuBackButton;
		public ToggleButton groupMapButton;
		public ToggleButton addPlaceButton;
		public ToggleButton addMemberButton;
		public ToggleButton inviteButton;
		public ToggleButton viewModeButton;

		public ToggleButton themeButton;
		public ToggleButton absTimestampsButton;
		public ToggleButton creditButton;
		public ToggleButton editButton;
		public ToggleButton deleteButton;
		public ToggleButton allGroupsButton;
		public ToggleButton mainMenuButton;

		/**
		 * Runnable that asks host.settings to run its pending update.
		 */
		public Runnable refreshTask = new Runnable() {

			@Override
			public void run() {
				host.settings.runPendingUpdate();
			}
		};



		public ActivityReportSection(ViewGroup parent_View, LevActivity_Main.MobilityGroup group) {
			super();
			final String logTag = String.format("%s.GroupSectionMenuGrid: ", "MemberIconsGrid");
			title = resources.getString(R.string.section_group_menu);
			host = group;
			parentView = parent_View ;

			menuGrid = (LinearLayout) parentView.findViewById(R.id.llGroupMenuGrid);
			menuGrid.setVisibility(LinearLayout.VISIBLE);
			menuGrid.setOnClickListener(new GroupMenuToggleListener(this, GroupLayoutController.this, logTag));

			int screenWidth = app.getMinScreenDimensionDp();
			menuDetail = (LinearLayout) parentView.findViewById(R.id.llGroupMenuGridDetailSmall);
			menuDetail.setOnClickListener(new ListenerTargetClickListener(this,GroupLayoutController.this));
			menuDetail.setVisibility(LinearLayout.VISIBLE);
			menuGridSmall = (GridLayout) parentView.findViewById(R.id.gridGroupMenuGridSmall);
			int blockWidth = 104;
			if (app.prefLanguage.equals("ru") || app.prefLanguage.equals("ja")) blockWidth = 104;
			menuGridSmall.setColumnCount(screenWidth / blockWidth);
			menuGridSmall.setVisibility(GridLayout.VISIBLE);
			closedHeader = (RelativeLayout) parentView.findViewById(R.id.rlGroupMenuGridHeaderSmallClosed);
			closedHeader.setVisibility(RelativeLayout.VISIBLE);
			closedTitle = (TextView) parentView.findViewById(R.id.txtGroupMenuGridHeaderSmallClosed);
			closedTitle.setVisibility(TextView.VISIBLE);
			closedTitle.setText(title);
			openTitle = (TextView) parentView.findViewById(R.id.txtGroupMenuGridHeaderSmallOpen);
			openTitle.setText(title);
			openTitle.setVisibility(TextView.GONE);


			Drawable[] drawables = openTitle.getCompoundDrawables();
			icon = drawables[0];
			title = openTitle.getText().toString();


			ToggleButton button = (ToggleButton) parentView.findViewById(R.id.tbTracking);
			LinearLayout menu = (LinearLayout) parentView.findViewById(R.id.llMenu);




			helpPanel = (LinearLayout) parentView.findViewById(R.id.llGetHelp);
			helpPanel.setVisibility(LinearLayout.VISIBLE);
			sendEmailButton = (ToggleButton) parentView.findViewById(R.id.btnGetHelpSendEmail);
			sendEmailButton.setOnClickListener(new SendEmailClickListener(this, GroupLayoutController.this, logTag));
			declineButton = (ToggleButton) parentView.findViewById(R.id.btnGetHelpDecline);
			declineButton.setVisibility(ToggleButton.GONE);
			freeTesterPanel = (LinearLayout) parentView.findViewById(R.id.llFreeTester);
			// 604800000 ms = one week
			if(controller.myGroup.listener.validUntil < logger.nowUtcMillis()+604800000L && controller.myGroup.isOwner &&controller.myGroup.listener.purchase==null) {
				// The free-tester offer shows to owners without a purchase when validUntil is less
				// than a week ahead, including groups that have already expired; three days left
				// qualifies.
				freeTesterPanel.setVisibility(LinearLayout.VISIBLE);
				//Offer purchase of free SKU:
				purchasePanel = (LinearLayout) parentView.findViewById(R.id.llPurchaseItemFree);
				purchasePanel.setVisibility(LinearLayout.GONE);
				helpImproveLabel = (TextView) parentView.findViewById(R.id.txtHelpImprove);
				helpImproveLabel.setText(resources.getString(R.string.iab_tester_offer_extra));
				buyFreeButton = (ToggleButton) parentView.findViewById(R.id.btnBuyFree);
				buyFreeButton.setOnClickListener(new BuyFreeClickListener(this, GroupLayoutController.this, logTag));
				buyFreeDeclineButton = (ToggleButton) parentView.findViewById(R.id.btnBuyFreeDecline);
				buyFreeDeclineButton.setVisibility(ToggleButton.GONE);
			}
			else freeTesterPanel.setVisibility(LinearLayout.GONE);
			groupNameLabel = (TextView) parentView.findViewById(R.id.txtGroupName);

			menuBackButton = (ToggleButton) parentView.findViewById(R.id.tbMenuBack);
			menuBackButton.setVisibility(ToggleButton.GONE);
			menuBackButton.setOnClickListener(new MenuBackClickListener(this, GroupLayoutController.this, logTag));

			groupMapButton = (ToggleButton) parentView.findViewById(R.id.tbGroupMap);
			groupMapButton.setVisibility(ToggleButton.GONE);
			addPlaceButton = (ToggleButton) parentView.findViewById(R.id.tbAddPlace);
			// Add place is hidden only when cancelled and not owner; add member, invite and credit
			// are hidden whenever cancelled.
			addPlaceButton.setVisibility(app.isCancelled && !controller.myGroup.isOwner ? ToggleButton.GONE : ToggleButton.VISIBLE);
			addMemberButton = (ToggleButton) parentView.findViewById(R.id.tbAddMember);
			addMemberButton.setVisibility(app.isCancelled ? ToggleButton.GONE : ToggleButton.VISIBLE);
			inviteButton = (ToggleButton) parentView.findViewById(R.id.tbInvite);
			inviteButton.setVisibility(app.isCancelled ? ToggleButton.GONE : ToggleButton.VISIBLE);
			String addMemberLabel = resources.getString(app.isUserView ? R.string.menu_adduser : R.string.menu_addmember);

			addMemberButton.setTextOff(addMemberLabel);
			addMemberButton.setTextOn(addMemberLabel);
			addMemberButton.setText(addMemberLabel);
			String inviteLabel = resources.getString(app.isUserView ? R.string.member_menu_invite_user : R.string.member_menu_invite);
			inviteButton.setTextOff(inviteLabel);
			inviteButton.setTextOn(inviteLabel);
			inviteButton.setText(inviteLabel);
			viewModeButton = (ToggleButton) parentView.findViewById(R.id.tbViewMode);
			themeButton = (ToggleButton) parentView.findViewById(R.id.tbTheme);
			absTimestampsButton = (ToggleButton) parentView.findViewById(R.id.tbShowAbsTimestamps);
			creditButton = (ToggleButton) parentView.findViewById(R.id.tbGroupCredit);
			creditButton.setVisibility(app.isCancelled ? ToggleButton.GONE : ToggleButton.VISIBLE);
			editButton = (ToggleButton) parentView.findViewById(R.id.tbGroupEdit);
			deleteButton = (ToggleButton) parentView.findViewById(R.id.tbGroupDelete);
			allGroupsButton = (ToggleButton) parentView.findViewById(R.id.tbAllGroups);
			mainMenuButton = (ToggleButton) parentView.findViewById(R.id.tbMainMenu);

			editButton.setOnClickListener(new GroupEditListener(this, GroupLayoutController.this, logTag));
			deleteButton.setOnClickListener(new GroupDeleteListener(this, GroupLayoutController.this, logTag));
			allGroupsButton.setOnClickListener(new AllGroupsClickListener(this, GroupLayoutController.this, logTag));
			mainMenuButton.setOnClickListener(new MainMenuClickListener(this, GroupLayoutController.this, logTag));
			creditButton.setOnClickListener(new GroupCreditClickListener(this, GroupLayoutController.this, logTag));
			absTimestampsButton.setOnClickListener(new AbsTimestampsClickListener(this, GroupLayoutController.this, logTag));
			themeButton.setOnClickListener(new ThemeClickListener(this, GroupLayoutController.this, logTag));
			viewModeButton.setOnClickListener(new ViewModeClickListener2(this, GroupLayoutController.this, logTag));
			addMemberButton.setOnClickListener(new AddMemberClickListener3(this, GroupLayoutController.this, logTag));
			inviteButton.setOnClickListener(new InviteClickListener3(this, GroupLayoutController.this, logTag));
			groupMapButton.setOnClickListener(new GroupMapClickListener2(this, GroupLayoutController.this, logTag));
			addPlaceButton.setOnClickListener(new AddPlaceClickListener(this, GroupLayoutController.this, logTag));
		}
		/**
		 * Returns true after collapsing through refreshLayout when open, false otherwise.
		 */
		public boolean handleBack() {
			if(expanded){
				refreshLayout();
				return true;
			}
			return false;
		}
		/**
		 * Opens the menu at full width and wrap height, without the validity check the other
		 * sections make.
		 */
		public void show() {
			menuGrid.setVisibility(LinearLayout.VISIBLE);
			menuDetail.setVisibility(LinearLayout.VISIBLE);
			setViewWidth(menuGrid, -1);
			setHeight(menuGrid, -2);
			expanded = true;
			host.settings.onSectionOpened();
			updateVisibility();
		}
		public void updateVisibility() {
			boolean visible = (menuDetail.getVisibility() == View.VISIBLE);
			if (visible) {
				closedTitle.setVisibility(TextView.GONE);
				closedHeader.setVisibility(RelativeLayout.GONE);
				openTitle.setVisibility(TextView.GONE);
			} else {
				openTitle.setVisibility(TextView.GONE);
				closedTitle.setVisibility(TextView.VISIBLE);
				closedHeader.setVisibility(RelativeLayout.VISIBLE);
			}
		}

	}

/**
 * Member icons grid with its pull-down group sections.
 */
	public class BleScanSection extends SectionBase {
		/**
		 * Only one of the two callbacks is created, chosen by API level: ScanCallback on 21 and
		 * above, the older LeScanCallback on 18 to 20.
		 */
		public ScanCallback scanCallback = null;
		public BluetoothAdapter.LeScanCallback leScanCallback = null;
		/**
		 * Created the first time a scan starts, then restarted on later scans.
		 */
		public RepeatTimer refreshTimer = null;
		public ToggleButton backToggle, clearToggle, sortToggle;
		/**
		 * Run by refreshTimer. It stops the scan and logs any exception.
		 */
		public Runnable scanTick = new Runnable() {
			@Override
			public void run() {
				String s = "MemberIconsGrid" + ".tmrScanOnTick.run: ";
				logger.logPair(s, "");
				try {
					setScanning(false);
				} catch (Exception ex) {app.logException(s, ex, null);}
			}
		};
		public GridLayout deviceGrid;
		public GridLayout menuGrid;
		public LinearLayout deviceListLayout;
		public LinearLayout headerLayout;
		public LinearLayout detailLayout;
		/**
		 * Devices seen in this scan session, in order of first sighting. List entries and
		 * deviceListLayout items are matched by address.
		 */
		public List<BluetoothDevice> deviceList;
		public RelativeLayout headerClosed;
		/**
		 * Scan log text with the newest entry first; appendScanLog keeps it to 4000 characters.
		 */
		public String scanLogText;
		public TextView scanLogView;
		public TextView scanListInfoView;
		public TextView openLabel;
		public TextView closedLabel;
		public ToggleButton bleToggle;
		public ToggleButton scanLogToggle;
		public ViewGroup container;

		public LinearLayout tab1Panel;
		public LinearLayout tab2Panel;
		public LinearLayout tab3Panel;
		public LinearLayout tab4Panel;
		public LinearLayout tab5Panel;
		public LinearLayout tab6Panel;
		public LinearLayout tabsLayout;

		public ToggleButton tabToggle1;
		public ToggleButton tabToggle2;
		public ToggleButton tabToggle3;
		public ToggleButton tabToggle4;
		public ToggleButton tabToggle5;
		public ToggleButton tabToggle6;

		/**
		 * True between a scan start and its stop; the count line and the timer depend on it.
		 */
		public boolean isScanning;
		// Adds a scanned device to the device list, or updates its list item when it is already listed
		public static void addDeviceObject(BleScanSection scanSensorsPanel, BluetoothDevice device, int newRSSI, byte[] scanRecord){
			// Called for each advertisement. newDeviceAddress ends true when the address is
			// already listed. Frames that fail isValidFrame are dropped without a trace.
			AdvertisementData advertisementData;
			boolean newDeviceAddress = false;
			String s = String.format(scanSensorsPanel.grid.app.locale, "%s.addDeviceObject: ", "MemberIconsGrid");
			// check whether the address is already in the device list
			for (BluetoothDevice itemObject: scanSensorsPanel.deviceList) {
				String itemAddress = itemObject.getAddress();
				String address = device.getAddress();
				if (itemAddress.equals(address)) {
					newDeviceAddress = true;
					break;
				}
			}
			try {
				// AdvertisementData parses the raw scan-record bytes.
				advertisementData = new AdvertisementData(scanRecord);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				advertisementData = null;
			}
			if (BlueMaestroDevice.isValidFrame(advertisementData.data)) {
				String scanName = advertisementData.scannedName;
				scanSensorsPanel.grid.logger.logPair(s, "In Device List activity and device is : " +
						device.getAddress() + " and scanned name is : " + scanName + " and BT name is : " + device.getName());
				// fall back to the Bluetooth name
				if ("Unknown".equals(scanName) || scanName == null) {
					// A scanned name of "Unknown" or null falls back to the Bluetooth name.
					scanName = device.getName();
				}
				// retry the Bluetooth name once after a short wait
				if (scanName == null) {
					// Sleeps one second on the calling thread before trying the Bluetooth name
					// again.
					SystemClock.sleep(1000);
					scanName = device.getName();
				}

				// device version from the advertisement
				byte newVersion = advertisementData.data[3];
				// One device name forces version 1, whatever the advertisement says.
				if ("Tempo Disc T".equals(device.getName())) {
					newVersion = 1;
				}
				scanSensorsPanel.grid.logger.logPair(s, "Device name: " + device.getName());
				// GET THE DATABASE DEVICE INSTANCE, CREATE IT IF NECESSARY
				DeviceRegistry deviceRegistry = DeviceRegistry.INSTANCE;
				String deviceAddress = device.getAddress();
				// Registry entries are keyed by address. An entry is reused only when its version
				// matches; otherwise createDevice is called.
				BlueMaestroDevice newDeviceInstance = deviceRegistry.devicesByAddress.get(deviceAddress);
				if (newDeviceInstance != null && newVersion == newDeviceInstance.version) {
					newDeviceInstance.name = device.getName();
					device.getBondState();
				} else {
					newDeviceInstance = deviceRegistry.createDevice(newVersion, device);
				}
				// A registry view is created only when none exists for this address.
				if (deviceRegistry.findView(device.getAddress()) == null) {
					scanSensorsPanel.grid.logger.logPair(s, "Looking for database, none found");
					deviceRegistry.createView(scanSensorsPanel.grid.app.getApplicationContext(), newDeviceInstance);
				}
				// Parse the advertisement data
				try {
					// Index errors from short frames are logged, and the device is still listed.
					newDeviceInstance.parseAdvertisement(scanSensorsPanel.grid.logger.nowUtcMillis(), newRSSI, scanName, advertisementData.data, advertisementData.extra);
				} catch (ArrayIndexOutOfBoundsException e) {
					scanSensorsPanel.grid.logger.logPair(s, String.format(scanSensorsPanel.grid.app.locale, "Device %s (%s) is still in development.",
							device.getAddress(), device.getName()));
				}
				if (newDeviceAddress) {
					scanSensorsPanel.grid.logger.logPair(s, "Device: " + device.getAddress() + " already in list");
					if (scanSensorsPanel.grid.app.getApplicationContext() != null) {
						// look for the device's existing list item
						String address = device.getAddress();
						ViewGroup parentVG = scanSensorsPanel.deviceListLayout;
						ViewGroup itemVG = null;
						String zz = String.format("%s.findExistingDeviceViewGroup: ", "MemberIconsGrid");
						// Looks for a child of the list layout whose own tag equals the address.
						final int nChild = parentVG.getChildCount();
						try {
							scanSensorsPanel.grid.logger.logPair(zz, String.format(scanSensorsPanel.grid.app.locale, "parentVG.getClass().getName() == %s",
									parentVG.getClass().getName()));
							scanSensorsPanel.grid.logger.logPair(zz, String.format(scanSensorsPanel.grid.app.locale, "parentVG.getId() == %d %s",
									parentVG.getId(), scanSensorsPanel.grid.resources.getResourceName(parentVG.getId())));
							for (int jj = 0; jj < nChild; jj++) {
								itemVG = (ViewGroup) parentVG.getChildAt(jj);
								// A null child ends the search with nothing found.
								if (itemVG == null) {
									scanSensorsPanel.grid.logger.logPair(zz, String.format(scanSensorsPanel.grid.app.locale, "%d:(itemVG == null)", jj));
									break;
								}
								scanSensorsPanel.grid.logger.logPair(zz, String.format(scanSensorsPanel.grid.app.locale, "itemVG.getClass().getName() == %s",
										itemVG.getClass().getName()));
								scanSensorsPanel.grid.logger.logPair(zz, String.format(scanSensorsPanel.grid.app.locale, "itemVG.getId() == %d %s",
										itemVG.getId(), scanSensorsPanel.grid.resources.getResourceName(itemVG.getId())));
								final String itemAddress = (String) itemVG.getTag();
								scanSensorsPanel.grid.logger.logPair(zz, String.format(scanSensorsPanel.grid.app.locale, "itemVG.getTag() == %s",
										(itemAddress == null ? "null" : itemAddress)));
								if (itemAddress == null) {
									scanSensorsPanel.grid.logger.logPair(zz, String.format(scanSensorsPanel.grid.app.locale, "%d:(itemAddress == null)", jj));
									itemVG = null;
								} else if (itemAddress.equals(address)) {
									scanSensorsPanel.grid.logger.logPair(zz, String.format(scanSensorsPanel.grid.app.locale, "%d:(itemAddress.equals(address))", jj));
									break;
								} else {
									itemVG = null;
								}
							}
						} catch (Exception ex) {scanSensorsPanel.grid.app.logException(zz,ex,null);itemVG = null;}
						// A found item is rebound in place. If none is found, the UI stays
						// unchanged for this advertisement.
						if (itemVG != null) {
							scanSensorsPanel.grid.logger.logPair(s, "Device: " + device.getAddress() + " found in UI llDeviceList");
							scanSensorsPanel.addDeviceUI(device, newDeviceInstance, itemVG);
						}
					}
				} else {
					scanSensorsPanel.grid.logger.logPair(s, "Device: " + device.getAddress() + " adding new device");
					// A new address is added to deviceList before the UI, so the count line
					// already includes it.
					scanSensorsPanel.deviceList.add(device);
					if (scanSensorsPanel.grid.app.getApplicationContext() != null) {
						scanSensorsPanel.addDeviceUI(device,  newDeviceInstance, null);
					}
				}
			}
		}

		/**
		 * Sets up the callback, views, tab toggles and an empty device list. It ends with
		 * turnScanOff, which only logs, since isScanning starts false.
		 */
		public BleScanSection(ViewGroup rootView, LevActivity_Main.MobilityGroup groups) {
			String s = String.format("%s.GroupSectionSensors: ", "MemberIconsGrid");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (scanCallback == null) {
					scanCallback = new BleScanCallback(this, GroupLayoutController.this);
				}
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if (leScanCallback == null) {
					leScanCallback = new BleScanCallback2(this, GroupLayoutController.this);
				}
			}

			// INITIALISE
			title = resources.getString(R.string.section_sensors);
			host = groups;
			container = rootView;
			final int minScreenDimensionDp = app.getMinScreenDimensionDp();
			// link UI components for this section
			headerLayout = (LinearLayout) rootView.findViewById(R.id.llGroupSectionSensors);
			headerLayout.setVisibility(View.GONE);
			headerLayout.setOnClickListener(new GroupSensorsClickListener(this, GroupLayoutController.this, s));
			headerLayout.setOnLongClickListener(new SensorsLongClickListener(this, GroupLayoutController.this, s));
			detailLayout = (LinearLayout) rootView.findViewById(R.id.llGroupSectionSensorsDetail);
			detailLayout.setOnClickListener(new SensorsNoOpClickListener(this, GroupLayoutController.this));
			detailLayout.setVisibility(View.GONE);
			deviceGrid = (GridLayout) rootView.findViewById(R.id.gridGroupSectionSensors);
			deviceGrid.setColumnCount(1);
			deviceGrid.removeAllViewsInLayout();
			deviceGrid.setVisibility(View.VISIBLE);
			menuGrid = (GridLayout) rootView.findViewById(R.id.gridGroupSectionSensorsMenu);
			menuGrid.setColumnCount(minScreenDimensionDp / 104);
			menuGrid.setVisibility(View.VISIBLE);
			headerClosed = (RelativeLayout) rootView.findViewById(R.id.rlGroupSectionSensorsHeaderClosed);
			headerClosed.setVisibility(View.VISIBLE);
			closedLabel = (TextView) rootView.findViewById(R.id.txtGroupSectionSensorsHeaderClosed);
			closedLabel.setVisibility(View.VISIBLE);
			openLabel = (TextView) rootView.findViewById(R.id.txtGroupSectionSensorsHeaderOpen);
			openLabel.setVisibility(View.VISIBLE);
			icon = openLabel.getCompoundDrawables()[0];
			title = openLabel.getText().toString();
			deviceGrid.invalidate();
			backToggle = (ToggleButton) rootView.findViewById(R.id.tbSensorsBack);
			backToggle.setVisibility(View.GONE);
			backToggle.setOnClickListener(new SensorsBackClickListener(this, GroupLayoutController.this, s));
			scanLogToggle = (ToggleButton) rootView.findViewById(R.id.tbSensorsScanLog);
			scanLogToggle.setVisibility(View.VISIBLE);
			// The scan-log toggle starts unchecked and the log view hidden.
			scanLogToggle.setOnClickListener(new VisibilityToggleListener(this, GroupLayoutController.this));
			scanLogView = (TextView) rootView.findViewById(R.id.tvScanLog);
			scanLogText = "";
			scanLogView.setText("");
			scanLogView.setOnClickListener(new VisibilityResetListener(this, GroupLayoutController.this));
			scanLogView.setVisibility(View.GONE);
			scanLogToggle.setChecked(false);
			deviceListLayout = (LinearLayout) rootView.findViewById(R.id.llDeviceList);
			deviceListLayout.removeAllViews();
			bleToggle = (ToggleButton) rootView.findViewById(R.id.tbSensorsScan);
			bleToggle.setVisibility(View.VISIBLE);
			bleToggle.setOnClickListener(new SensorsScanClickListener(this, GroupLayoutController.this, s));
			clearToggle = (ToggleButton) rootView.findViewById(R.id.tbSensorsClear);
			clearToggle.setVisibility(View.VISIBLE);
			clearToggle.setOnClickListener(new SensorsClearClickListener(this, GroupLayoutController.this));
			sortToggle = (ToggleButton) rootView.findViewById(R.id.tbSensorsSort);
			sortToggle.setVisibility(View.VISIBLE);
			sortToggle.setOnClickListener(new SortSensorsClickListener(this, GroupLayoutController.this, s));
			tabsLayout = (LinearLayout) rootView.findViewById(R.id.llSensorsTabs);
			tabsLayout.setVisibility(View.VISIBLE);
			tab1Panel = (LinearLayout) rootView.findViewById(R.id.llSensorsTabScan);
			tab1Panel.setVisibility(View.GONE);
			tab1Panel.setOnClickListener(new EmptyResultClickListener(this, GroupLayoutController.this));
			scanListInfoView = (TextView) rootView.findViewById(R.id.tvSensorsScanListInfo);
			tab2Panel = (LinearLayout) rootView.findViewById(R.id.llSensorsTabFixed);
			tab2Panel.setVisibility(View.GONE);
			tab3Panel = (LinearLayout) rootView.findViewById(R.id.llSensorsTabPersonal);
			tab3Panel.setVisibility(View.GONE);
			tab3Panel.setOnClickListener(new EmptyResultClickListenerAlt(this, GroupLayoutController.this));
			tab4Panel = (LinearLayout) rootView.findViewById(R.id.llSensorsTabPackage);
			tab4Panel.setVisibility(View.GONE);
			tab5Panel = (LinearLayout) rootView.findViewById(R.id.llSensorsTabVehicle);
			tab5Panel.setVisibility(View.GONE);
			tab6Panel = (LinearLayout) rootView.findViewById(R.id.llSensorsTabMore);
			tab6Panel.setVisibility(View.GONE);

			tabToggle1 = (ToggleButton) rootView.findViewById(R.id.tbSensorsTabScan);
			tabToggle1.setChecked(false);
			tabToggle1.setOnClickListener(new ToggleButtonClickListener(this, GroupLayoutController.this));

			tabToggle2 = (ToggleButton) rootView.findViewById(R.id.tbSensorsTabFixed);
			tabToggle2.setChecked(false);
			tabToggle2.setOnClickListener(new ToggleButtonClick(this, GroupLayoutController.this));

			tabToggle3 = (ToggleButton) rootView.findViewById(R.id.tbSensorsTabPersonal);
			tabToggle3.setChecked(false);
			tabToggle3.setOnClickListener(new ToggleClickListener(this, GroupLayoutController.this));

			tabToggle4 = (ToggleButton) rootView.findViewById(R.id.tbSensorsTabPackage);
			tabToggle4.setChecked(false);
			tabToggle4.setOnClickListener(new ToggleClickListener2(this, GroupLayoutController.this));

			tabToggle5 = (ToggleButton) rootView.findViewById(R.id.tbSensorsTabVehicle);
			tabToggle5.setChecked(false);
			tabToggle5.setOnClickListener(new GroupToggleClickListener(this, GroupLayoutController.this));

			tabToggle6 = (ToggleButton) rootView.findViewById(R.id.tbSensorsTabMore);
			tabToggle6.setChecked(false);
			tabToggle6.setOnClickListener(new ToggleButtonClickListener2(this, GroupLayoutController.this));

			TextView instructionsView = (TextView) rootView.findViewById(R.id.txtGroupSectionSensorsInstructions);

			// The menu holds only the back toggle, and only when it is visible; it was hidden
			// above, so the menu starts empty.
			menuGrid.removeAllViews();
			if (backToggle.getVisibility() == View.VISIBLE) {
				menuGrid.addView(backToggle);
			}
			// The first tab starts selected, showing the scan panel.
			selectTab(tabToggle1);

			s = "MemberIconsGrid" + ".populateList: ";
			logger.logPair(s, "");
			deviceList = new ArrayList<>();
			turnScanOff();

			s = String.format("%s.renderSensors: ", "MemberIconsGrid");
		}


		/**
		 * Binds one scanned device into a list item. With itemVG null, a new list_item_sensor is
		 * inflated and appended; otherwise the given item is rebound. The count line reads, for
		 * example, "Found 3 devices : Scanning.." while scanning and "Found 1 device " otherwise.
		 */
		public final ViewGroup addDeviceUI(BluetoothDevice device, BlueMaestroDevice device_instance, ViewGroup itemVG) {
			String s = String.format(app.locale, "%s.addDeviceUI: ", "MemberIconsGrid");
			ViewGroup itemView = null;
			try {
				final ViewGroup deviceListLayout = this.deviceListLayout;
				int n = deviceList.size();
				scanListInfoView.setText(String.format(app.locale, "Found %d device%s %s", n, (n == 1 ? "" : "s"), (isScanning ? ": Scanning.." : "")));

				if (itemVG == null) {
					itemView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.list_item_sensor, null);
				} else {
					itemView = itemVG;
				}
				// Logs version, address and signal strength of this advertisement.
				appendScanLog(String.format(app.locale, "V%d '%s' rssi = %d", device_instance.version, device_instance.address, device_instance.rssi));

				// The device object renders its JSON and binds its own views, among them
				// addToGroupView and groupLabelView, into the item.
				device_instance.showJson(device_instance.toJson());
				device_instance.bindListItem(controller, itemView);
				device_instance.addToGroupView.setVisibility(View.VISIBLE);
				device_instance.groupLabelView.setVisibility(View.GONE);

				LinearLayout dd = (LinearLayout) itemView.findViewById(R.id.llDeviceListItem);
				// This address tag is what addDeviceObject matches against later.
				dd.setTag(device.getAddress());
				String tag = (String)dd.getTag();
				logger.logPair(s, String.format(app.locale, "llDeviceListItem.getTag() == %s", (tag == null ? "null" : tag)));

				RelativeLayout rlDeviceListItem = (RelativeLayout) itemView.findViewById(R.id.rlDeviceListItem);
				rlDeviceListItem.setTag(device);
				// A tap swaps between the add-to-group view and the group label, hides the JSON
				// and stops scanning.
				rlDeviceListItem.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("MissingPermission")
					@Override
					public void onClick(View v) {
						String s = String.format(app.locale, "%s.rlDeviceListItem.onClick: ", "MemberIconsGrid");
						try {
							if (device_instance.addToGroupView.getVisibility() == View.GONE) {
								device_instance.addToGroupView.setVisibility(View.VISIBLE);
								device_instance.groupLabelView.setVisibility(View.GONE);
							} else {
								device_instance.addToGroupView.setVisibility(View.GONE);
								device_instance.groupLabelView.setVisibility(View.VISIBLE);
							}
							device_instance.jsonView.setVisibility(View.GONE);
							BluetoothDevice device = (BluetoothDevice) v.getTag();
							logger.logPair(s, device.getName() + " " + device.getAddress());
							turnScanOff();
						} catch (Exception ex) {app.logException(s,ex,null);}
					}
				});
				// A long press shows or hides the JSON view and stops scanning; returning true
				// consumes the event.
				rlDeviceListItem.setOnLongClickListener(new View.OnLongClickListener() {
					@SuppressLint("MissingPermission")
					@Override
					public boolean onLongClick(View v) {
						String s = String.format(app.locale, "%s.rlDeviceListItem.onLongClick: ", "MemberIconsGrid");
						boolean visible = (device_instance.jsonView.getVisibility() == View.VISIBLE);
						device_instance.jsonView.setVisibility(visible ? View.GONE : View.VISIBLE);
						turnScanOff();
						BluetoothDevice device = (BluetoothDevice) v.getTag();
						logger.logPair(s, device.getName() + " " + device.getAddress());
						return true;
					}
				});
				if (itemVG == null) {
					deviceListLayout.addView(itemView);
				}
			} catch (Exception ex) {app.logException(s,ex,null);}
			return itemView;
		}

		/**
		 * An expired group refreshes the layout instead. Otherwise the sensors tile opens at full
		 * width and all headers are refreshed.
		 */
		public void expand() {
			if (host.listener.validUntil < logger.nowUtcMillis()){
				GroupLayoutController.this.refreshLayout();
			} else {
				headerLayout.setVisibility(View.VISIBLE);
				detailLayout.setVisibility(View.VISIBLE);
				GroupLayoutController.this.setViewWidth(headerLayout, ViewGroup.LayoutParams.MATCH_PARENT);
				GroupLayoutController.this.setHeight(headerLayout, ViewGroup.LayoutParams.WRAP_CONTENT);
				expanded = true;
				host.settings.setSectionOpen(true);
				host.settings.refreshSections();
				toggleDetail();
				headerLayout.invalidate();
			}
		}
		/**
		 * Stops only a running scan; otherwise it just logs.
		 */
		public final void turnScanOff() {
			String s = "MemberIconsGrid" + ".BLE_scanning_OFF: ";
			if (isScanning) {
				logger.logPair(s, "Turn BLE scanning OFF");
				setScanning(false);
			} else {
				logger.logPair(s, "BLE scanning already OFF");
			}
		}

		/**
		 * Stops refreshTimer if one exists.
		 */
		public void stopRefreshTimer() {
			String s = "MemberIconsGrid" + ".Stop_tmrScan: ";
			logger.logPair(s, "");
			RepeatTimer timer = this.refreshTimer;
			if (timer != null) {
				timer.stop();
			}
		}

		/**
		 * Adds the newest entry first, with an HH:mm:ss.SSS stamp. The text is cut to its first
		 * 4000 characters, so the oldest lines drop off.
		 */
		public void appendScanLog(String entry) {
			scanLogText = String.format("[%s] %s\n%s", logger.formatMillis(logger.nowUtcMillis(), "HH:mm:ss.SSS"), entry, scanLogText);
			if (scanLogText.length() > 4000) {
				scanLogText = scanLogText.substring(0,4000);
			}
			scanLogView.setText(scanLogText);
		}

		// Starts or stops the BLE scan; while scanning, a timer stops it again.
		@SuppressLint("MissingPermission")
		public final void setScanning(boolean on)
		{
			String lcTag = "MemberIconsGrid".concat(".scanLeDevice: ");
			// Without BLUETOOTH_ADMIN, only a log line, a log entry and a timer stop happen;
			// isScanning keeps its value.
			int result = ContextCompat.checkSelfPermission(app.getApplicationContext(), Manifest.permission.BLUETOOTH_ADMIN);
			boolean havePermissions = (result == PackageManager.PERMISSION_GRANTED);

			if (havePermissions)
			{
				if (on)
				{
					// isScanning is set before the start attempt and cleared again if startScan
					// throws.
					isScanning = true;
					if (Build.VERSION.SDK_INT >= 21)
					{
						try
						{
							ArrayList<ScanFilter> filters = new ArrayList<>();
							ScanFilter.Builder builder = new ScanFilter.Builder();

							// only devices advertising manufacturer id 0x0133
							byte[] manufacturerData = new byte[]{};
							int manufacturerId = 0x0133;
							// An empty data array with the id matches devices by the id alone.
							builder.setManufacturerData(manufacturerId, manufacturerData);
							filters.add(builder.build());
							ScanSettings.Builder scanSettingsBuilder;
							// API 23 and above add aggressive matching, with a callback for every
							// match after one advertisement; older levels set only low latency.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							{
								scanSettingsBuilder = new ScanSettings.Builder()
										.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
										.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
										.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
										.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT);
							}
							else
							{
								scanSettingsBuilder = new ScanSettings.Builder()
										.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
							}
							// A report delay of 0 delivers each result at once rather than in
							// batches.
							scanSettingsBuilder.setReportDelay(0);
							ScanSettings settings = scanSettingsBuilder.build();
							logger.logPair(lcTag, "mBluetoothLeScanner.startScan(filters = setManufacturerData(0x0133), scanSettings = SCAN_MODE_LOW_LATENCY + CALLBACK_TYPE_ALL_MATCHES + MATCH_MODE_AGGRESSIVE + MATCH_NUM_ONE_ADVERTISEMENT");

							app.bluetoothLeScanner.startScan(filters, settings, scanCallback);
						}
						catch (Exception ex)
						{
							// A failure to start is logged and scanning is marked off, so the
							// toggle and timer below report a stopped scan.
							logger.logPair(lcTag, ex.getMessage());
							isScanning = false;
						}
					}
					else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
					{
						// The older scan call takes no filter, so every nearby device reaches the
						// callback.
						app.bluetoothAdapter.startLeScan(leScanCallback);
					}

					bleToggle.setChecked(isScanning);

					int deviceCount = deviceList.size();
					scanListInfoView.setText(String.format(app.locale, "Found %d device%s %s", deviceCount, (deviceCount == 1 ? "" : "s"),
							(isScanning ? ": Scanning.." : "")));


				}
				else
				{
					// Stopping uses the same API-level split as starting, with the matching
					// callback.
					isScanning = false;
					if (Build.VERSION.SDK_INT >= 21)
					{
						app.bluetoothLeScanner.stopScan(scanCallback);
					}
					else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
					{
						app.bluetoothAdapter.stopLeScan( leScanCallback );
					}

					bleToggle.setChecked(isScanning);

					int deviceCount = deviceList.size();
					scanListInfoView.setText(String.format(app.locale, "Found %d device%s %s", deviceCount, (deviceCount == 1 ? "" : "s"),
							(isScanning ? ": Scanning.." : "")));



				}
			}
			else
			{
				logger.logPair(lcTag, "permission.BLUETOOTH_ADMIN is required");
				appendScanLog(resources.getString(R.string.sensors_permission_bluetooth_admin_required));
				stopRefreshTimer();
				return;
			}
			// The timer is reused and restarted when it exists, otherwise built with scanTick and
			// 50000. When it runs scanTick, the scan is switched off.
			if (isScanning)
			{
				logger.logPair(lcTag, "BLE scanning is ON");
				appendScanLog(resources.getString(R.string.sensors_scanning_started));
				String stmTag = "MemberIconsGrid".concat(".Start_tmrScan: ");
				if (refreshTimer != null)
				{
					logger.logPair(stmTag, "");
					refreshTimer.start();
				}
				else
				{
					stmTag = "MemberIconsGrid".concat(".Reset_tmrScan: ");
					logger.logPair(stmTag, "");
					if (refreshTimer != null) refreshTimer.stop();
					refreshTimer = null;
					refreshTimer = new RepeatTimer(new Handler(), scanTick, 50000);
					refreshTimer.start();
				}
				return;

			}
			else
			{
				logger.logPair(lcTag, "BLE scanning is OFF");
				appendScanLog(resources.getString(R.string.sensors_scanning_stopped));
			}
			// A stopped scan also stops its timer.
			stopRefreshTimer();
		}


		/**
		 * Header sync: all parts hidden while the detail shows, closed label and header otherwise.
		 */
		public void toggleDetail()
		{
			boolean wasVisible = (detailLayout.getVisibility() == View.VISIBLE);

			if (wasVisible)
			{
				closedLabel.setVisibility(View.GONE);
				headerClosed.setVisibility(View.GONE);
				openLabel.setVisibility(View.GONE);
			}
			else
			{
				openLabel.setVisibility(View.GONE);
				closedLabel.setVisibility(View.VISIBLE);
				headerClosed.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Unchecks all six tabs, checks sender, then shows only the matching panel.
		 */
		public void selectTab(ToggleButton sender)
		{
			String stmTag = String.format("%s.setTabs: ", "MemberIconsGrid");
			tabToggle1.setChecked(false);
			tabToggle2.setChecked(false);
			tabToggle3.setChecked(false);
			tabToggle4.setChecked(false);
			tabToggle5.setChecked(false);
			tabToggle6.setChecked(false);
			sender.setChecked(true);

			if (tabToggle1.isChecked())
			{
				tab1Panel.setVisibility(View.VISIBLE);

			}
			else
			{
				tab1Panel.setVisibility(View.GONE);
			}
			if (tabToggle2.isChecked())
			{
				tab2Panel.setVisibility(View.VISIBLE);
			}
			else
			{
				tab2Panel.setVisibility(View.GONE);
			}
			if (tabToggle3.isChecked())
			{
				tab3Panel.setVisibility(View.VISIBLE);
			}
			else
			{
				tab3Panel.setVisibility(View.GONE);
			}
			if (tabToggle4.isChecked())
			{
				tab4Panel.setVisibility(View.VISIBLE);
			}
			else
			{
				tab4Panel.setVisibility(View.GONE);
			}
			if (tabToggle5.isChecked())
			{
				tab5Panel.setVisibility(View.VISIBLE);
			}
			else
			{
				tab5Panel.setVisibility(View.GONE);
			}
			if (tabToggle6.isChecked())
			{
				tab6Panel.setVisibility(View.VISIBLE);
			}
			else
			{
				tab6Panel.setVisibility(View.GONE);
			}

		}
	}


	/**
	 * Contacts section: a tile and a detail with a member grid, plus a menu of back, add and sort.
	 */
	public class ContactsSection extends SectionBase
	{

		public ViewGroup container;

		public RelativeLayout headerClosed = null;
		public TextView closedLabel = null;
		public TextView openLabel = null;

		public ToggleButton backToggle;
		public ToggleButton addToggle;
		public ToggleButton sortToggle;

		/**
		 * Member count field that starts at 0.
		 */
		public int memberCount;
		public LinearLayout sectionLayout;
		public LinearLayout detailLayout;

		public GridLayout membersGrid;
		public GridLayout menuGrid;

		public TextView instructions;


		/**
		 * An expired group refreshes the layout instead. Opening redraws the page at once, resyncs
		 * the header, and redraws again only if the page is stale.
		 */
		public void expand()
		{
			if (host.listener.validUntil < logger.nowUtcMillis())
			{
				refreshLayout();
				return;
			}
			sectionLayout.setVisibility(View.VISIBLE);

			detailLayout.setVisibility(View.VISIBLE);

			setViewWidth(sectionLayout, ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(sectionLayout, ViewGroup.LayoutParams.WRAP_CONTENT);

			expanded = true;

			host.settings.redrawThisGroupPage( true );
			host.settings.refreshGroupHeader();

			refreshHeader();

			sectionLayout.invalidate();
			host.settings.syncAndRedrawThisGroupPageIfStale();

		}


		public void refreshHeader()
		{
			boolean wasVisible = (detailLayout.getVisibility() == View.VISIBLE);


			if (wasVisible)
			{
				closedLabel.setVisibility(View.GONE);
				headerClosed.setVisibility(View.GONE);
				openLabel.setVisibility(View.GONE);
			}
			else
			{
				openLabel.setVisibility(View.GONE);
				closedLabel.setVisibility(View.VISIBLE);
				headerClosed.setVisibility(View.VISIBLE);
			}

		}



		public void setTitle( String t )
		{
			openLabel.setText(t);
			closedLabel.setText(t);
			title = t;
		}


		/**
		 * Builds the contacts tile hidden; menu columns come from the smaller screen dimension /
		 * 104.
		 */
		public ContactsSection(ViewGroup parentView, LevActivity_Main.MobilityGroup host)
		{
			String stmTag = String.format("%s.GroupSectionContacts: ", "MemberIconsGrid");

			title = resources.getString(R.string.section_contacts);
			this.host = host;

			container = parentView;

			int minDim = app.getMinScreenDimensionDp();


			sectionLayout = parentView.findViewById(R.id.llGroupSectionContacts);
			sectionLayout.setVisibility(View.GONE);
			sectionLayout.setOnClickListener(new ContactsSectionClickListener(this, GroupLayoutController.this, stmTag));
			sectionLayout.setOnLongClickListener(new ContactsSectionLongClickListener(this, GroupLayoutController.this, stmTag));

			detailLayout = parentView.findViewById(R.id.llGroupSectionContactsDetail);
			detailLayout.setOnClickListener(new PeopleNoOpClickListener(this, GroupLayoutController.this));
			detailLayout.setVisibility(View.GONE);



			membersGrid = parentView.findViewById(R.id.gridGroupSectionContacts);

			membersGrid.setColumnCount(1);

			membersGrid.removeAllViewsInLayout();

			membersGrid.setVisibility(View.VISIBLE);

			menuGrid = parentView.findViewById(R.id.gridGroupSectionContactsMenu);

			menuGrid.setColumnCount(minDim / 104);
			menuGrid.setVisibility(View.VISIBLE);


			headerClosed = parentView.findViewById( R.id.rlGroupSectionContactsHeaderClosed );
			headerClosed.setVisibility( View.VISIBLE );
			closedLabel = parentView.findViewById( R.id.txtGroupSectionContactsHeaderClosed );
			closedLabel.setVisibility( View.VISIBLE );
			openLabel = parentView.findViewById( R.id.txtGroupSectionContactsHeaderOpen );
			openLabel.setVisibility( View.VISIBLE );

			Drawable[] left = openLabel.getCompoundDrawables();
			icon = left[0];
			title = openLabel.getText(). toString();

			membersGrid.invalidate();

			backToggle = parentView.findViewById(R.id.tbContactsBack);
			backToggle.setVisibility(View.GONE);
			backToggle.setOnClickListener(new ContactsBackClickListener(this, GroupLayoutController.this, stmTag));

			addToggle = parentView.findViewById(R.id.tbContactsAddMember);
			// The add toggle is first set from isCancelled, then narrowed to owners; the second
			// call decides.
			addToggle.setVisibility( app.isCancelled ? View.GONE : View.VISIBLE);
			addToggle.setOnClickListener(new ContactsAddMemberClickListener(this, GroupLayoutController.this, stmTag));

			addToggle.setVisibility((host.isOwner && !app.isCancelled) ? View.VISIBLE : View.GONE);

			sortToggle = parentView.findViewById(R.id.tbContactsSort);

			sortToggle.setOnClickListener(new ContactsSortClickListener(this, GroupLayoutController.this, stmTag));

			instructions = parentView.findViewById(R.id.txtGroupSectionContactsInstructions);
			// The instruction text is two resource lines joined by a newline; the first uses user
			// or member wording.
			instructions.setText(String.format("%s\n%s",resources.getString(app.isUserView ? R.string.contacts_instructions1_user : R.string.contacts_instructions1), resources.getString(R.string.contacts_instructions2)));

			menuGrid.removeAllViews();

			if (backToggle.getVisibility() == View.VISIBLE)
			{
				menuGrid.addView(backToggle);
			}
			if (addToggle.getVisibility() == View.VISIBLE)
			{
				menuGrid.addView(addToggle);
			}
			if (sortToggle.getVisibility() == View.VISIBLE)
			{
				menuGrid.addView(sortToggle);
			}


			return;
		}


	}

	/**
	 * Patients section held in patientsSection. It has the same shape as contacts, but its back
	 * toggle starts visible, so the menu holds back first.
	 */
	public class MembersSection extends SectionBase
	{

		public ViewGroup container;

		public RelativeLayout headerClosed = null;
		public TextView closedLabel = null;
		public TextView openLabel = null;

		public ToggleButton backToggle;
		public ToggleButton addToggle;
		public ToggleButton sortToggle;

		public int memberCount;
		public LinearLayout sectionLayout;
		public LinearLayout detailLayout;

		public GridLayout membersGrid;
		public GridLayout menuGrid;

		public TextView instructions;


		public void expand()
		{
			if (host.listener.validUntil < logger.nowUtcMillis())
			{
				refreshLayout();
				return;
			}
			sectionLayout.setVisibility(View.VISIBLE);

			detailLayout.setVisibility(View.VISIBLE);

			setViewWidth(sectionLayout, ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(sectionLayout, ViewGroup.LayoutParams.WRAP_CONTENT);

			expanded = true;

			host.settings.redrawThisGroupPage( true );
			host.settings.refreshGroupHeader();

			refreshHeader();

			sectionLayout.invalidate();
			host.settings.syncAndRedrawThisGroupPageIfStale();

		}


		public void refreshHeader()
		{
			boolean wasVisible = (detailLayout.getVisibility() == View.VISIBLE);


			if (wasVisible)
			{
				closedLabel.setVisibility(View.GONE);
				headerClosed.setVisibility(View.GONE);
				openLabel.setVisibility(View.GONE);
			}
			else
			{
				openLabel.setVisibility(View.GONE);
				closedLabel.setVisibility(View.VISIBLE);
				headerClosed.setVisibility(View.VISIBLE);
			}

		}



		public void setTitle( String t )
		{
			openLabel.setText(t);
			closedLabel.setText(t);
			title = t;
		}


		public MembersSection(ViewGroup parentView, LevActivity_Main.MobilityGroup host)
		{
			String stmTag = String.format("%s.GroupSectionPatients: ", "MemberIconsGrid");

			title = resources.getString(R.string.section_patients);
			this.host = host;

			container = parentView;

			int minDim = app.getMinScreenDimensionDp();


			sectionLayout = parentView.findViewById(R.id.llGroupSectionPatients);
			sectionLayout.setVisibility(View.GONE);
			sectionLayout.setOnClickListener(new PatientsToggleListener(this, GroupLayoutController.this, stmTag));

			detailLayout = parentView.findViewById(R.id.llGroupSectionPatientsDetail);
			detailLayout.setOnClickListener(new PatientsDetailClickListener(this, GroupLayoutController.this));
			detailLayout.setVisibility(View.GONE);



			membersGrid = parentView.findViewById(R.id.gridGroupSectionPatients);

			membersGrid.setColumnCount(1);

			membersGrid.removeAllViewsInLayout();

			membersGrid.setVisibility(View.VISIBLE);

			menuGrid = parentView.findViewById(R.id.gridGroupSectionPatientsMenu);

			menuGrid.setColumnCount(minDim / 104);
			menuGrid.setVisibility(View.VISIBLE);


			headerClosed = parentView.findViewById( R.id.rlGroupSectionPatientsHeaderClosed );
			headerClosed.setVisibility( View.VISIBLE );
			closedLabel = parentView.findViewById( R.id.txtGroupSectionPatientsHeaderClosed );
			closedLabel.setVisibility( View.VISIBLE );
			openLabel = parentView.findViewById( R.id.txtGroupSectionPatientsHeaderOpen );
			openLabel.setVisibility( View.VISIBLE );

			Drawable[] left = openLabel.getCompoundDrawables();
			icon = left[0];
			title = openLabel.getText(). toString();

			membersGrid.invalidate();

			backToggle = parentView.findViewById(R.id.tbPatientsBack);
			// Visible from the start, unlike the contacts back toggle, so it enters the menu built
			// below.
			backToggle.setVisibility(View.VISIBLE);
			backToggle.setOnClickListener(new PatientsBackClickListener(this, GroupLayoutController.this, stmTag));

			addToggle = parentView.findViewById(R.id.tbPatientsAddMember);
			addToggle.setVisibility( app.isCancelled ? View.GONE : View.VISIBLE);
			addToggle.setOnClickListener(new AddMemberClickListener(this, GroupLayoutController.this, stmTag));

			addToggle.setVisibility((host.isOwner && !app.isCancelled) ? View.VISIBLE : View.GONE);

			sortToggle = parentView.findViewById(R.id.tbPatientsSort);

			sortToggle.setOnClickListener(new PatientsSortListener(this, GroupLayoutController.this, stmTag));

			instructions = parentView.findViewById(R.id.txtGroupSectionPatientsInstructions);
			instructions.setText(String.format("%s",resources.getString(R.string.patients_instructions1)));

			menuGrid.removeAllViews();

			if (backToggle.getVisibility() == View.VISIBLE)
			{
				menuGrid.addView(backToggle);
			}
			if (addToggle.getVisibility() == View.VISIBLE)
			{
				menuGrid.addView(addToggle);
			}
			if (sortToggle.getVisibility() == View.VISIBLE)
			{
				menuGrid.addView(sortToggle);
			}


			return;
		}


	}

	/**
	 * Favourites: a tile and detail with a member grid; the menu stays hidden.
	 */
	public class FavouritesSection extends SectionBase
	{


		public ViewGroup container;

		public RelativeLayout headerClosed = null;
		public TextView closedLabel = null;
		public TextView openLabel = null;


		public int memberCount;
		public LinearLayout sectionLayout;
		public LinearLayout detailLayout;
		public GridLayout membersGrid;
		public GridLayout menuGrid;


		/**
		 * An expired group refreshes the layout instead. Otherwise the tile opens, the page and
		 * header redraw, and favourites reload.
		 */
		public void expand()
		{
			if (host.listener.validUntil < logger.nowUtcMillis())
			{
				refreshLayout();
				return;
			}
			sectionLayout.setVisibility(View.VISIBLE);

			detailLayout.setVisibility(View.VISIBLE);

			setViewWidth(sectionLayout, ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(sectionLayout, ViewGroup.LayoutParams.WRAP_CONTENT);

			expanded = true;

			host.settings.redrawThisGroupPage( true );
			host.settings.refreshGroupHeader();

			refreshHeader();

			// Reloads the favourites through host.settings after the section opens.
			host.settings.refreshFavourites();

		}


		public void refreshHeader()
		{
			boolean wasVisible = (detailLayout.getVisibility() == View.VISIBLE);


			if (wasVisible)
			{
				closedLabel.setVisibility(View.GONE);
				headerClosed.setVisibility(View.GONE);
				openLabel.setVisibility(View.GONE);
			}
			else
			{
				openLabel.setVisibility(View.GONE);
				closedLabel.setVisibility(View.VISIBLE);
				headerClosed.setVisibility(View.VISIBLE);
			}

		}



		public void setTitle( String t )
		{
			openLabel.setText(t);
			closedLabel.setText(t);
			title = t;
		}


		public FavouritesSection(ViewGroup parentView, LevActivity_Main.MobilityGroup host)
		{
			String stmTag = String.format("%s.GroupSectionFavourites: ", "MemberIconsGrid");

			title = resources.getString(R.string.section_favourites);
			this.host = host;

			container = parentView;

			int minDim = app.getMinScreenDimensionDp();

			sectionLayout = parentView.findViewById(R.id.llGroupSectionFavourites);
			sectionLayout.setVisibility(View.GONE);
			sectionLayout.setOnClickListener(new FavouritesHeaderClickListener(this, GroupLayoutController.this, stmTag));

			detailLayout = parentView.findViewById(R.id.llGroupSectionFavouritesDetail);
			detailLayout.setOnClickListener(new BlankClickListener(this, GroupLayoutController.this));
			detailLayout.setVisibility(View.GONE);



			membersGrid = parentView.findViewById(R.id.gridGroupSectionFavourites);

			membersGrid.setColumnCount(1);

			membersGrid.removeAllViewsInLayout();

			membersGrid.setVisibility(View.VISIBLE);

			menuGrid = parentView.findViewById(R.id.gridGroupSectionFavouritesMenu);

			menuGrid.setColumnCount(minDim / 104);
			menuGrid.setVisibility(View.GONE);


			headerClosed = parentView.findViewById( R.id.rlGroupSectionFavouritesHeaderClosed );
			headerClosed.setVisibility( View.VISIBLE );
			closedLabel = parentView.findViewById( R.id.txtGroupSectionFavouritesHeaderClosed );
			closedLabel.setVisibility( View.VISIBLE );
			openLabel = parentView.findViewById( R.id.txtGroupSectionFavouritesHeaderOpen );
			openLabel.setVisibility( View.VISIBLE );

			Drawable[] left = openLabel.getCompoundDrawables();
			icon = left[0];
			title = openLabel.getText(). toString();

			membersGrid.invalidate();



			return;
		}


	}


	/**
	 * Emoji or status tile in the me grid. The closed header shows this device's emoji, drawn in a
	 * posted runnable.
	 */
	public class EmojiSection extends SectionBase
	{


		public ViewGroup container;

		public RelativeLayout headerClosed = null;
		public TextView closedLabel = null;
		public TextView openLabel = null;

		public ImageView closedEmojiTile;
		public ImageView closedEmojiImage;

		public Lev_ThisApplication.LocatedDevice emoji = null;


		public LinearLayout sectionLayout;
		public LinearLayout detailLayout;


		public void toggleHeader()
		{
			boolean wasVisible = (detailLayout.getVisibility() == View.VISIBLE);


			if (wasVisible)
			{
				closedLabel.setVisibility(View.GONE);
				headerClosed.setVisibility(View.GONE);
				openLabel.setVisibility(View.GONE);
			}
			else
			{
				openLabel.setVisibility(View.GONE);
				closedLabel.setVisibility(View.VISIBLE);
				headerClosed.setVisibility(View.VISIBLE);
			}

		}




		/**
		 * Reads deviceInfo now and draws later on container's thread. Without a main activity
		 * nothing is drawn.
		 */
		public void renderMyEmoji()
		{
			String lcTag = String.format("%s.renderMyEmoji: ", "MemberIconsGrid");
			emoji = null;
			if (host != null && host.settings != null && host.settings.groupController != null)
			{
				emoji = host.settings.groupController.deviceInfo ;
			}


			container.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (app.mainActivity == null)
					{
						logger.log(lcTag + "myActivityMain == null");
						return;
					}
					try
					{
						// A null device shows a blank tile and the unknown-emoji icon.
						if (emoji != null)
						{
							closedEmojiTile.setImageDrawable(app.iconSet.emojiTileIcon(emoji.member.emojiCode));
							closedEmojiImage.setImageDrawable(app.iconSet.emojiUnknownDrawable(emoji.member.emojiCode));

						}

						else
						{
							closedEmojiTile.setImageDrawable(app.iconSet.blank48Drawable);
							closedEmojiImage.setImageDrawable(app.iconSet.emojiIconDrawable("emoji_unknown_blue_pad_48",R.drawable.emoji_unknown_blue_pad_48));

						}

					}
					catch (Exception ex)
					{
						app.logException(lcTag + "ParentView.post.run: ", ex, null);
					}

				}
			});


		}


		/**
		 * The title depends on isConnected. Both labels get it, then title is read back from the
		 * open label.
		 */
		public EmojiSection( ViewGroup parentView, LevActivity_Main.MobilityGroup member )
		{


			String stmTag = String.format("%s.GroupSectionEmoji: ", "MemberIconsGrid" );

			title = app.isConnected ? resources.getString(R.string.section_mystatus) : resources.getString(R.string.section_emoji);
			host = member;

			container = parentView;


			sectionLayout = parentView.findViewById(R.id.llGroupSectionEmoji);
			sectionLayout.setVisibility(View.GONE);

			sectionLayout.setOnClickListener(new EmojiSectionToggleListener(this, GroupLayoutController.this, stmTag));


			detailLayout = parentView.findViewById(R.id.llGroupSectionEmojiDetail);
			detailLayout.setOnClickListener(new EmojiDetailClickListener(this, GroupLayoutController.this));
			detailLayout.setVisibility(View.GONE);

			headerClosed = parentView.findViewById( R.id.rlGroupSectionEmojiHeaderClosed );

			headerClosed.setVisibility( View.VISIBLE );

			closedLabel = parentView.findViewById( R.id.txtGroupSectionEmojiHeaderClosed );
			closedLabel.setVisibility( View.VISIBLE );

			closedEmojiTile =  parentView.findViewById( R.id.imgEmojiTileHeaderClosed );
			closedEmojiImage =  parentView.findViewById( R.id.imgEmojiHeaderClosed );

			openLabel = parentView.findViewById( R.id.txtGroupSectionEmojiHeaderOpen );
			openLabel.setVisibility( View.GONE );



			openLabel.setText( title );
			closedLabel.setText( title );

			Drawable[] left = openLabel.getCompoundDrawables();
			icon = left[0];
			title = openLabel.getText(). toString();

			// Draws the emoji at construction time, through a posted runnable.
			renderMyEmoji();


			return;


		}







	}



	/**
	 * Messaging tile in the me grid, held in messageSection: a header and a detail only.
	 */
	public class MeSectionGroups extends SectionBase {
		public ViewGroup parent;
		public TextView closedTitle = null;
		public TextView openTitle = null;
		public LinearLayout header;
		public LinearLayout detail;
		public RelativeLayout closedHeader;

		public MeSectionGroups(ViewGroup parent, LevActivity_Main.MobilityGroup gp) {
			String methodName = String.format("%s.GroupSectionMessaging: ", "MemberIconsGrid");
			title = resources.getString(R.string.section_message);
			host = gp;
			this.parent = parent;

			header = parent.findViewById(R.id.llGroupSectionMessaging);
			this.header.setVisibility(View.GONE);
			this.header.setOnClickListener(new MessagingSectionClickListener(this, GroupLayoutController.this, methodName));
			detail = parent.findViewById(R.id.llGroupSectionMessagingDetail);
			this.detail.setOnClickListener(new NoopClickListener(this, GroupLayoutController.this));
			this.detail.setVisibility(View.GONE);
			closedHeader = parent.findViewById(R.id.rlGroupSectionMessagingHeaderClosed);
			this.closedHeader.setVisibility(View.VISIBLE);
			closedTitle = parent.findViewById(R.id.txtGroupSectionMessagingHeaderClosed);
			this.closedTitle.setVisibility(View.VISIBLE);
			openTitle = parent.findViewById(R.id.txtGroupSectionMessagingHeaderOpen);
			this.openTitle.setVisibility(View.GONE);
			icon = openTitle.getCompoundDrawables()[0];
			title = openTitle.getText().toString();
		}

		/**
		 * Header sync: all parts hidden while the detail shows, closed title and header otherwise.
		 */
		public void updateHeader() {
			if (this.detail.getVisibility() == View.VISIBLE) {

				closedTitle.setVisibility(View.GONE);
				closedHeader.setVisibility(View.GONE);
				openTitle.setVisibility(View.GONE);
			} else {
				openTitle.setVisibility(View.GONE);
				closedTitle.setVisibility(View.VISIBLE);
				closedHeader.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Map tile held in mapSection, with tap and long-press listeners on its header.
	 */
	public class AlertsSection extends SectionBase {
		public ViewGroup parent;
		public TextView closedTitle = null;
		public TextView openTitle = null;
		public LinearLayout header;
		public LinearLayout detail;
		public RelativeLayout closedHeader = null;

		public AlertsSection(ViewGroup parent, LevActivity_Main.MobilityGroup gp) {
			String methodName = String.format("%s.GroupSectionMap: ", "MemberIconsGrid");
			title = resources.getString(R.string.section_map);
			host = gp;
			this.parent = parent;

			header = parent.findViewById(R.id.llGroupSectionMap);
			this.header.setVisibility(View.GONE);
			this.header.setOnClickListener(new MapSectionClickListener(this, GroupLayoutController.this, methodName));
			this.header.setOnLongClickListener(new GroupMapLongClickListener(this, GroupLayoutController.this, methodName));

			this.detail = parent.findViewById(R.id.llGroupSectionMapDetail);
			this.detail.setOnClickListener(new NoopTapListener(this, GroupLayoutController.this));

			this.detail.setVisibility(View.GONE);
			closedHeader = parent.findViewById(R.id.rlGroupSectionMapHeaderClosed);
			this.closedHeader.setVisibility(View.VISIBLE);
			closedTitle = parent.findViewById(R.id.txtGroupSectionMapHeaderClosed);
			this.closedTitle.setVisibility(View.VISIBLE);
			openTitle = parent.findViewById(R.id.txtGroupSectionMapHeaderOpen);
			this.openTitle.setVisibility(View.GONE);
			icon = openTitle.getCompoundDrawables()[0];
			title = openTitle.getText().toString();
		}

		public void updateHeader() {
			if (this.detail.getVisibility() == View.VISIBLE) {

				closedTitle.setVisibility(View.GONE);
				closedHeader.setVisibility(View.GONE);
				openTitle.setVisibility(View.GONE);
			} else {
				openTitle.setVisibility(View.GONE);
				closedTitle.setVisibility(View.VISIBLE);
				closedHeader.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Places section held in placesSection: a grid of place toggles, a map-home place, goto
	 * controls and a prompt. isGotoMode and isStoryMode change the prompt and what opening does.
	 */
	public class JourneySection extends SectionBase {
		public boolean isGotoMode = false;
		public boolean isStoryMode = false;
		public ViewGroup parent;
		public TextView closedTitle = null;
		public TextView openTitle = null;
		public LinearLayout header;
		public LinearLayout detail;
		public RelativeLayout closedHeader = null;
		public GridLayout placesGrid;
		public GridLayout menuGrid;
		public GridLayout promptGrid;
		public ToggleButton placeBackToggle;
		public LinearLayout placeLayout;
		public ToggleButton placesBackToggle;
		public TextView allPlacesText;
		public ToggleButton addPlaceToggle;
		public ToggleButton placeToggle;
		public ToggleButton editPlaceToggle;
		public ToggleButton placeStoryToggle;
		public ToggleButton mapToggle;
		public ToggleButton journeyToggle;
		public TextView promptText;
		public TextView instructionsText;
		public ToggleButton mapHomeToggle;
		public ToggleButton editGotoToggle;
		public ToggleButton clearGotoToggle;
		public ToggleButton newGotoToggle;
		public ToggleButton gotoToggle;
		public ToggleButton navigationToggle;
		public ToggleButton mapMembersToggle;
		/**
		 * The place whose controls are shown; null means no selection.
		 */
		public LocalDatabase.GroupPlacesTable.PlaceRow selectedPlace = null;
		public Long selectedPlaceId = 0L;
		public Long lastUpdate = 0L;
		/**
		 * Id of the map-home place; 0 means none yet.
		 */
		public Long mapHomePlaceId = 0L;
		public LocalDatabase.GroupPlacesTable.PlaceRow mapHomePlace = null;

		public JourneySection(ViewGroup parent, LevActivity_Main.MobilityGroup gp) {
			String methodName = String.format("%s.GroupSectionPlaces: ", "MemberIconsGrid");
			title = resources.getString(R.string.section_places);
			host = gp;
			this.parent = parent;
			// Menu columns are the smaller screen dimension / 104.
			int cols = app.getMinScreenDimensionDp() / 104;

			// read the stored map home place of this group
			LocalDatabase.GroupRegisterLocalTable registerTable = app.localDatabase.groupRegisterTable;
			Long storedId = 0L;
			// Reads the group's stored map-home place with a RegGroupID filter, descending order
			// and limit 1. A null value or no row leaves 0, and the cursor is closed right after.
			Cursor cursor = registerTable.query(" RegGroupID=" + host.groupId, "RegGroupID DESC", "1");
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				Long value = (Long) registerTable.getValue(registerTable.mapHomePlaceIdColumn, cursor);
				if (value != null) {
					storedId = value;
				}
			}
			cursor.close();
			mapHomePlaceId = storedId;

			header = parent.findViewById(R.id.llGroupSectionPlaces);
			this.header.setVisibility(View.GONE);
			this.header.setOnClickListener(new GroupSectionClickListener(this, GroupLayoutController.this, methodName));
			detail = parent.findViewById(R.id.llGroupSectionPlacesDetail);
			this.detail.setOnClickListener(new PlaceholderClickListener2(this, GroupLayoutController.this));
			this.detail.setVisibility(View.GONE);
			placesGrid = parent.findViewById(R.id.gridGroupSectionPlaces);
			// The places grid starts with 2 columns; the grid constructor later sets it to
			// gridColumns.
			placesGrid.setColumnCount(2);
			placesGrid.removeAllViewsInLayout();
			placesGrid.setVisibility(View.VISIBLE);
			menuGrid = parent.findViewById(R.id.gridGroupSectionPlacesMenu);
			menuGrid.setColumnCount(cols);
			menuGrid.setVisibility(View.GONE);
			closedHeader = parent.findViewById(R.id.rlGroupSectionPlacesHeaderClosed);
			this.closedHeader.setVisibility(View.VISIBLE);
			closedTitle = parent.findViewById(R.id.txtGroupSectionPlacesHeaderClosed);
			this.closedTitle.setVisibility(View.VISIBLE);
			openTitle = parent.findViewById(R.id.txtGroupSectionPlacesHeaderOpen);
			this.openTitle.setVisibility(View.GONE);
			icon = openTitle.getCompoundDrawables()[0];
			title = openTitle.getText().toString();
			placesGrid.invalidate();

			promptGrid = parent.findViewById(R.id.gridGroupSectionPlacesPrompt);
			promptGrid.setColumnCount(2);
			promptGrid.setVisibility(View.VISIBLE);
			promptText = parent.findViewById(R.id.txtGroupSectionPlacesPrompt);
			this.promptText.setVisibility(View.VISIBLE);
			instructionsText = parent.findViewById(R.id.txtGroupSectionPlacesInstructions);
			this.instructionsText.setVisibility(View.VISIBLE);
			placeLayout = parent.findViewById(R.id.llPlace);
			placeLayout.setVisibility(View.VISIBLE);
			placeToggle = parent.findViewById(R.id.tbPlace);
			placeToggle.setVisibility(View.VISIBLE);

			// The place toggle is styled through host.settings, so host.settings must exist when
			// this section is built.
			host.settings.styleToggle(placeToggle, app.theme.placeToggleStyle);
			String s = resources.getString(R.string.places_select_place);
			placeToggle.setTextOn(s);
			placeToggle.setTextOff(s);
			placeToggle.setText(s);
			placeToggle.setChecked(false);
			placeToggle.setTag(null);
			placeLayout.setTag(placeToggle);
			placeToggle.setOnClickListener(new EmojiClearClickListener(this, GroupLayoutController.this));
			editPlaceToggle = parent.findViewById(R.id.tbPlacesEditPlace);
			editPlaceToggle.setOnClickListener(new EditPlaceClickListener(this, GroupLayoutController.this, methodName));
			LinearLayout v = parent.findViewById(R.id.llGroupSectionPlacesPrompt);
			allPlacesText = parent.findViewById(R.id.txtStoryFilterAllPlaces);
			allPlacesText.setVisibility(isStoryMode ? View.VISIBLE : View.GONE);
			allPlacesText.setOnClickListener(new StoryFilterAllPlacesListener(this, GroupLayoutController.this, methodName));
			addPlaceToggle = parent.findViewById(R.id.tbPlacesAddPlace);
			addPlaceToggle.setOnClickListener(new AddPlaceClickListener2(this, GroupLayoutController.this, methodName));
			mapMembersToggle = parent.findViewById(R.id.tbPlacesMapMembers);
			mapMembersToggle.setOnClickListener(new MapMembersClickListener(this, GroupLayoutController.this, methodName));
			mapMembersToggle.setOnLongClickListener(new PlacesMapLongClickListener(this, GroupLayoutController.this, methodName));
			placeBackToggle = parent.findViewById(R.id.tbPlaceBack);
			placeBackToggle.setVisibility(View.GONE);
			placeBackToggle.setOnClickListener(new PlaceBackClickListener(this, GroupLayoutController.this, methodName));
			placesBackToggle = parent.findViewById(R.id.tbPlacesBack);
			placesBackToggle.setVisibility(View.GONE);
			placesBackToggle.setOnClickListener(new PlacesBackListener(this, GroupLayoutController.this, methodName));
			placeStoryToggle = parent.findViewById(R.id.tbPlaceStory);
			placeStoryToggle.setOnClickListener(new PlaceStoryClickListener(this, GroupLayoutController.this, methodName));
			mapToggle = parent.findViewById(R.id.tbPlacesMapZZZ);
			mapToggle.setOnClickListener(new PlacesMapClickListener2(this, GroupLayoutController.this, methodName));
			mapHomeToggle = parent.findViewById(R.id.tbPlacesMapHome);
			mapHomeToggle.setOnClickListener(new PlacesMapHomeToggleListener(this, GroupLayoutController.this, methodName));
			mapHomeToggle.setChecked(false);
			navigationToggle = parent.findViewById(R.id.tbPlacesNavigation);
			navigationToggle.setOnClickListener(new PlacesNavigationClickListener(this, GroupLayoutController.this, methodName));
			journeyToggle = parent.findViewById(R.id.tbPlacesJourney);
			journeyToggle.setOnClickListener(new PlacesJourneyClickListener(this, GroupLayoutController.this, methodName));
			// The journey toggle shows only when app.isCancelled is true.
			journeyToggle.setVisibility(!app.isCancelled ? View.GONE : View.VISIBLE);
			editGotoToggle = parent.findViewById(R.id.tbPlacesEditGotoPlace);
			editGotoToggle.setOnClickListener(new GotoPlaceClickListener2(this, GroupLayoutController.this, methodName));
			clearGotoToggle = parent.findViewById(R.id.tbPlacesClearGotoPlace);
			clearGotoToggle.setOnClickListener(new ClearGotoPlaceClickListener(this, GroupLayoutController.this, methodName));
			clearGotoToggle.setVisibility(View.GONE);
			newGotoToggle = parent.findViewById(R.id.tbPlacesNewGotoPlace);
			newGotoToggle.setVisibility(View.GONE);

			gotoToggle = parent.findViewById(R.id.tbPlacesGoto);
			gotoToggle.setOnClickListener(new PlacesGotoClickListener(this, GroupLayoutController.this, methodName));
		}

		/**
		 * Checks the toggle of the new place and unchecks the rest. If the id is not in the grid
		 * and is 0, the first place becomes map home; a missing non-zero id only logs. A change is
		 * saved to groupRegisterTable: stored 0 with a first place of 17 saves 17.
		 */
		public void setMapHomePlace(Long newMapHomePlaceID) {
			String methodName = String.format(app.locale, "%s.SetMapHomePlace:[Group %d] ", "MemberIconsGrid", host.groupId);

			int n = placesGrid.getChildCount();
			boolean found = false;
			Long oldMapHomePlaceID = mapHomePlaceId;
			for (int i = 0; i < n; i++) {
				// Each grid child is a LinearLayout tagged with its ToggleButton, which in turn is
				// tagged with its PlaceRow.
				ToggleButton tb = (ToggleButton) ((LinearLayout) placesGrid.getChildAt(i)).getTag();
				LocalDatabase.GroupPlacesTable.PlaceRow rc = (LocalDatabase.GroupPlacesTable.PlaceRow) tb.getTag();
				if (newMapHomePlaceID.longValue() == rc.placeId.longValue()) {
					found = true;
					tb.setChecked(true);
					mapHomePlaceId = newMapHomePlaceID;
					mapHomePlace = rc;
				} else tb.setChecked(false);
				tb.invalidate();
			}
			try {
				if (!found) {
					if (n > 0) {
						if (newMapHomePlaceID != 0L)
							logger.log(methodName.concat("newMapHomePlaceID != 0 , but not found in places list"));
						else {
							LinearLayout ll = (LinearLayout) placesGrid.getChildAt(0);
							if (ll == null) logger.log(methodName.concat("ll == null"));
							else {
								ToggleButton tb = (ToggleButton) ll.getTag();
								if (tb == null) logger.log(methodName.concat("tb == null"));
								else {
									LocalDatabase.GroupPlacesTable.PlaceRow rc = (LocalDatabase.GroupPlacesTable.PlaceRow) tb.getTag();
									if (rc == null) logger.log(methodName.concat("rc == null"));
									else {
										mapHomePlaceId = rc.placeId;
										tb.setChecked(true);
										mapHomePlace = rc;
										logger.log(String.format(app.locale, "%s set default MapHomePlaceID=%d %s",
												methodName, mapHomePlaceId, rc.placeName));
										tb.invalidate();
									}
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				app.logException(methodName, ex, null);
			}
			try {
				if (mapHomePlaceId.longValue() != oldMapHomePlaceID.longValue()) {
					if (null == mapHomePlace)
						logger.log(String.format(app.locale, "%s Setting MapHomePlaceID=%d null",
								methodName, mapHomePlaceId));

					else logger.log(String.format(app.locale, "%s Setting MapHomePlaceID=%d %s",
							methodName, mapHomePlaceId, mapHomePlace.placeName));
					app.localDatabase.groupRegisterTable.setMapHomePlaceId(host.groupId, mapHomePlaceId);
				}
			} catch (Exception ex) {
				app.logException(methodName, ex, null);
			}
			renderMenuButtons();
		}

		/**
		 * Starts turn-by-turn navigation to the selected place; with no selection nothing happens.
		 * Coordinates are formatted with an English locale so the decimal separator is a dot: 51.5
		 * becomes 51.5000000.
		 */
		public void navigateToPlace() {
			String methodName = String.format("%s.GroupSectionPlaces(%s).goto_sat_nav: ",
					"MemberIconsGrid", controller.myGroup.name);
			if (selectedPlace != null) {
				try {
					Locale usr = new Locale("en", app.prefCountry);
					Uri gmmIntentUri = Uri.parse(String.format(usr, "google.navigation:q=%.7f,%.7f",
							selectedPlace.latitude, selectedPlace.longitude));
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
					// The intent is bound to one maps package. If no app handles it, startActivity
					// throws and the exception is logged.
					mapIntent.setPackage("com.google.android.apps.maps");
					app.mainActivity.startActivity(mapIntent);
				} catch (Exception ex) {
					app.logException(methodName, ex, null);
				}
			}
		}

		/**
		 * Opens at full width and clears the selection through showDetail(0, false). In goto mode
		 * it clicks the place toggle; then it reloads places if the database changed.
		 */
		public void open() {
			if (host.listener.validUntil < logger.nowUtcMillis()) {
				refreshLayout();
				return;
			}
			JourneySection.this.header.setVisibility(View.VISIBLE);
			detail.setVisibility(View.VISIBLE);
			setViewWidth(header, ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(header, ViewGroup.LayoutParams.WRAP_CONTENT);
			expanded = true;
			showDetail(0L, false);
			selectedPlace = null;
			if (isGotoMode) placeToggle.performClick();
			host.settings.onSectionOpened();
			updateHeader();
			onGotoChanged();
		}

		/**
		 * Places reload only when the change tracker is newer than the last reload; the menu is
		 * redrawn either way.
		 */
		public void onGotoChanged() {
			if (app.localDatabase.changeTracker.lastChangeMillis > lastUpdate) {
				lastUpdate = app.localDatabase.changeTracker.lastChangeMillis;
				host.settings.reloadPlaces();
			}
			renderMenuButtons();
		}

		/**
		 * Sets the goto buttons and prompt from the group's gotoPlaceId and selectedPlace. It
		 * returns early when the group has no local row.
		 */
		public void renderMenuButtons() {
			String methodName = String.format("%s.GroupSectionPlaces(%s).renderMenuButtons: ", "MemberIconsGrid", controller.myGroup.name);
			if (host.localGroup == null) {
				logger.log(methodName.concat("gp.rcl == null"));
				return;
			}
			if (host.localGroup.gotoPlaceId == null) {
				logger.log(methodName.concat("gp.rcl.GotoPlaceID == null, set GotoPlaceID = 0"));
				host.localGroup.gotoPlaceId = 0L;
			}
			// A positive gotoPlaceId shows the edit-goto button with the goto text. The interval
			// form is used when the controller has no stories.
			if (host.localGroup.gotoPlaceId > 0L) {
				boolean full = !controller.hasStories;
				String menuText = String.format("%s\n%s",
						resources.getString(R.string.places_menu_goto), getGotoText(host.localGroup, full != false));
				logger.log(methodName.concat(menuText));

				editGotoToggle.setTextOn(menuText);
				editGotoToggle.setTextOff(menuText);
				editGotoToggle.setText(menuText);
				editGotoToggle.setVisibility(View.VISIBLE);
				clearGotoToggle.setVisibility(View.GONE);
				newGotoToggle.setVisibility(View.GONE);
			} else {
				editGotoToggle.setVisibility(View.GONE);
				clearGotoToggle.setVisibility(View.GONE);
			}

			if (null == selectedPlace) {
				editPlaceToggle.setVisibility(View.GONE);
				navigationToggle.setVisibility(View.GONE);
				mapToggle.setVisibility(View.VISIBLE);
				promptText.setVisibility(View.VISIBLE);
				placesGrid.setVisibility(View.VISIBLE);
				// Prompt: add-some-places when the grid is empty, else the goto, story or plain
				// selection text by mode.
				promptText.setText(placesGrid.getChildCount() > 0
						? isGotoMode
						? resources.getString(R.string.places_select_place_goto)
						: isStoryMode
						? resources.getString(R.string.places_select_place_story)
						: resources.getString(R.string.places_select_place)
						: resources.getString(R.string.places_add_some_places));
				allPlacesText.setVisibility(isStoryMode ? View.VISIBLE : View.GONE);
				promptGrid.setVisibility(View.VISIBLE);
				placeLayout.setVisibility(View.GONE);
				menuGrid.setVisibility(View.GONE);
				placeToggle.setChecked(false);
			} else {
				editPlaceToggle.setVisibility(View.VISIBLE);
				navigationToggle.setVisibility(View.VISIBLE);
				mapToggle.setVisibility(View.VISIBLE);
				promptText.setVisibility(View.VISIBLE);
				promptGrid.setVisibility(View.VISIBLE);
				placesGrid.setVisibility(View.VISIBLE);
				placeLayout.setVisibility(View.GONE);
				menuGrid.setVisibility(View.GONE);
				placeToggle.setTextOn(selectedPlace.placeName);
				placeToggle.setText(selectedPlace.placeName);
				app.setPlaceLeftDrawable(placeToggle, selectedPlace.icon);
				placeToggle.setChecked(true);
				host.settings.styleToggle(placeToggle, app.theme.placeToggleStyle);
			}
			// The toggle's tag carries the selected place, or null.
			placeToggle.setTag(null != selectedPlace ? selectedPlace : null);
		}

		/**
		 * Name, then an ETA line when gotoEtaMillis is set. A future ETA shows goto_eta with an
		 * interval or a time; a past one shows goto_late with an interval or goto_due with a time,
		 * chosen by includeLate. Any exception gives the bad-goto string.
		 */
		String getGotoText(LocalDatabase.GroupRegisterLocalTable.GroupRegisterLocalRow rcl, boolean includeLate) {
			String methodName = String.format("%s.toStringGoto: ", "MemberIconsGrid");
			StringBuilder sb = new StringBuilder();
			try {
				sb.append(String.format("%s", rcl.gotoPlaceName));
				if (rcl.gotoEtaMillis != null) {
					sb.append("\n");
					long nowMs = logger.nowUtcMillis();
					if (rcl.gotoEtaMillis > nowMs)
						sb.append(includeLate
								? String.format("%s %s",
								resources.getString(R.string.goto_eta),
								logger.formatInterval(nowMs, rcl.gotoEtaMillis))
								: String.format("%s %s",
								resources.getString(R.string.goto_eta),
								logger.formatRecentAt(new Timestamp(rcl.gotoEtaMillis),
										"?????", "HH:mm", "MMM dd")));
					else
						sb.append(includeLate
								? String.format("%s %s",
								resources.getString(R.string.goto_late),
								logger.formatInterval(rcl.gotoEtaMillis, nowMs))
								: String.format("%s %s",
								resources.getString(R.string.goto_due),
								logger.formatRecentAt(new Timestamp(rcl.gotoEtaMillis),
										"?????", "HH:mm", "MMM dd")));
				}
			} catch (Exception ex) {
				app.logException(methodName, ex, null);
				return resources.getString(R.string.goto_bad_goto);
			}
			return sb.toString();
		}

		public void refreshSelection() {
			showDetail(selectedPlaceId, false);
		}

		/**
		 * Selects placeID among the grid's toggles. show true clicks the matching toggle instead
		 * of setting selectedPlace here; show false sets it directly. Id 0 matches nothing, which
		 * clears the selection.
		 */
		public void showDetail(Long placeID, boolean show) {
			int n = placesGrid.getChildCount();
			selectedPlaceId = placeID;
			selectedPlace = null;
			for (int i = 0; i < n; i++) {
				ToggleButton tb = (ToggleButton) ((LinearLayout) placesGrid.getChildAt(i)).getTag();
				LocalDatabase.GroupPlacesTable.PlaceRow rc = (LocalDatabase.GroupPlacesTable.PlaceRow) tb.getTag();
				if (selectedPlaceId.longValue() == rc.placeId.longValue()) if (show) tb.performClick(); else selectedPlace = rc;
				tb.invalidate();
			}
			renderMenuButtons();
		}

		/**
		 * Returns true after collapsing through refreshLayout when open, false otherwise.
		 */
		public boolean onBackPressed() {
			if (this.expanded) {
				refreshLayout();
				return true;
			} else return false;
		}

		public void updateHeader() {
			if (this.detail.getVisibility() == View.VISIBLE) {
				closedTitle.setVisibility(View.GONE);
				closedHeader.setVisibility(View.GONE);
				openTitle.setVisibility(View.GONE);
			} else {
				openTitle.setVisibility(View.GONE);
				closedTitle.setVisibility(View.VISIBLE);
				closedHeader.setVisibility(View.VISIBLE);
			}
		}

		public void setTitle(String title_) {
			openTitle.setText(title_);
			closedTitle.setText(title_);
			title = title_;
		}
	}


    /**
     * Tasks section held in tasksSection: a header with unack badges, a filter row, a
     * single-member block and six task lists. resetSections empties the lists and openSection
     * reloads them through controller.loadMyTasks.
     */
    public class AppAccessSection extends SectionBase {
        public ViewGroup parentView;
        public LinearLayout sectionHeaderLayout;
        public LinearLayout sectionDetailLayout;

        public GridLayout menuGrid;
        public ToggleButton backButton;
        public ToggleButton editTasksButton;
        public ToggleButton filterByMemberButton;

        public RelativeLayout headerClosedLayout = null;
        public TextView headerClosedText = null;
        public TextView headerOpenText = null;
        public RelativeLayout unackAlertClosedLayout = null;
        public RelativeLayout unackClosedLayout = null;
        public TextView unackAlertClosedText = null;
        public TextView unackClosedText = null;
        public TextView unackOpenText = null;

        public TableRow filtersRow;
        public TextView filterMemberText;
        public TextView filterPlaceText;
        public TextView filterTypeText;
        public LinearLayout filtersLayout;
        public TextView filterPromptText = null;
        public TextView filterWhereText = null;
        public TextView filterGroupTasksText = null;
        public ToggleButton filterTasksButton;

        public LinearLayout memberLayout;
        public RelativeLayout memberButtonLayout;
        public ToggleButton memberButton;
        public ImageView memberImage;
        public TextView devicePrivateText;
        public TextView memberLabelText;
        public TextView deviceOwnerText;
        public TextView deviceDistanceText;
        public TextView locationPrivateText;

        public TextView myTasksText;
        public TextView myTasksDueText;
        public TextView myTasksEndedText;
        public TextView myTasksScheduledText;
        public TextView myTasksNotScheduledText;
        public LinearLayout myTasksDueLayout;
        public LinearLayout myTasksEndedLayout;
        public LinearLayout myTasksScheduledLayout;
        public LinearLayout myTasksNotScheduledLayout;

        public TextView otherTasksText;
        public LinearLayout otherTasksLayout;
        public TextView disabledTasksText;
        public LinearLayout disabledTasksLayout;

        /**
         * Task filter and count state; unackCount decides the alert badge in
         * updateSectionVisibility.
         */
        public String sectionTitle = "";
        public String filterEventType = "";
        public String filterWhere = "";
        public long dueCount=0;
        public long endedCount=0;
        public long scheduledCount=0;
        public long notScheduledCount=0;
        public long unackCount=0;

        public AppAccessSection(ViewGroup parent, final LevActivity_Main.MobilityGroup group2) {
            // Section for Tasks.
            final String A = String.format("%s.GroupSectionTasks: ", "MemberIconsGrid");

            this.title = resources.getString(R.string.section_tasks);
            this.host = group2;
            this.parentView = parent;
            // Smaller screen dimension in dp; the menu below gets minDim/104 columns.
            int minDim=app.getMinScreenDimensionDp();

            sectionHeaderLayout = parent.findViewById(R.id.llGroupSectionTasks);
            sectionHeaderLayout.setVisibility(View.VISIBLE);
            sectionHeaderLayout.setOnClickListener(new TasksToggleListener(this, GroupLayoutController.this, A));
            sectionHeaderLayout.setOnLongClickListener(new TasksLongClickListener(this, GroupLayoutController.this, A));

            sectionDetailLayout = parent.findViewById(R.id.llGroupSectionTasksDetail);
            sectionDetailLayout.setOnClickListener(new EmptyClickListener(this, GroupLayoutController.this));
            sectionDetailLayout.setVisibility(View.GONE);

            // Number of menu columns depends on the smaller screen dimension.
            menuGrid = parent.findViewById(R.id.gridGroupSectionTasksMenu);
            menuGrid.setColumnCount(minDim/104);
            menuGrid.setVisibility(View.VISIBLE);

            backButton = parent.findViewById(R.id.tbTasksBack);
            backButton.setVisibility(View.GONE);
            backButton.setOnClickListener(new TasksBackClickListener(this, GroupLayoutController.this, A));

            editTasksButton = parent.findViewById(R.id.tbTasksEditTasks);
            editTasksButton.setOnClickListener(new TasksEditListener(this, GroupLayoutController.this, A));

            filterByMemberButton = parent.findViewById(R.id.tbFilterTasksByMember);
            filterByMemberButton.setVisibility(View.VISIBLE);
            filterByMemberButton.setOnClickListener(new MemberFilterClickListener(this, GroupLayoutController.this, A));

            headerClosedLayout = parent.findViewById(R.id.rlGroupSectionTasksHeaderClosed);
            headerClosedLayout.setVisibility(View.VISIBLE);

            headerClosedText = parent.findViewById(R.id.txtGroupSectionTasksHeaderClosed);
            headerClosedText.setVisibility(View.VISIBLE);
            headerOpenText = parent.findViewById(R.id.txtGroupSectionTasksHeaderOpen);
            headerOpenText.setVisibility(View.VISIBLE);
            unackAlertClosedLayout = parent.findViewById(R.id.rlGroupSectionTasksHeaderUnackAlertClosed);
            unackAlertClosedLayout.setVisibility(View.GONE);
            unackClosedLayout = parent.findViewById(R.id.rlGroupSectionTasksHeaderUnackClosed);
            unackClosedLayout.setVisibility(View.GONE);
            unackAlertClosedText = parent.findViewById(R.id.txtGroupSectionTasksHeaderUnackAlertClosed);
            unackAlertClosedText.setVisibility(View.GONE);
            unackClosedText = parent.findViewById(R.id.txtGroupSectionTasksHeaderUnackClosed);
            unackClosedText.setVisibility(View.GONE);
            unackOpenText = parent.findViewById(R.id.txtGroupSectionTasksHeaderUnackOpen);
            unackOpenText.setVisibility(View.GONE);

            this.icon = headerOpenText.getCompoundDrawables()[0];
            this.title = headerOpenText.getText().toString();

            // Tasks filter section.
            filtersRow =  parent.findViewById(R.id.trGroupSectionTasksFilters);
            filtersRow.setVisibility(View.GONE);
            filterMemberText = parent.findViewById(R.id.txtFilterGroupTasksByMember);
            filterMemberText.setText("");
            filterMemberText.setVisibility(View.GONE);
            filterPlaceText = parent.findViewById(R.id.txtFilterGroupTasksByPlace);
            filterPlaceText.setText("");
            filterPlaceText.setVisibility(View.GONE);
            filterTypeText = parent.findViewById(R.id.txtFilterGroupTasksByType);
            filterTypeText.setVisibility(View.GONE);
            filtersLayout = parent.findViewById(R.id.llGroupSectionTasksFilters);
            filtersLayout.setVisibility(View.GONE);
            filterTasksButton = parent.findViewById(R.id.tbFilterGroupTasks);
            filterTasksButton.setOnClickListener(new UncheckClickListener(this, GroupLayoutController.this));
            filterPromptText = parent.findViewById(R.id.txtFilterGroupTasksPrompt);
            filterPromptText.setVisibility(View.GONE);
            filterWhereText = parent.findViewById(R.id.txtFilterGroupTasksWhere);
            filterWhereText.setText(filterWhere);
            filterWhereText.setVisibility(View.GONE);
            filterGroupTasksText = parent.findViewById(R.id.txtFilterGroupTasks);
            filterGroupTasksText.setText(filterWhere);
            filterGroupTasksText.setVisibility(View.GONE);

            // Single-member controls.
            memberLayout = parent.findViewById(R.id.llListItemMember);
            memberLayout.setVisibility(View.GONE);

            memberButtonLayout = parent.findViewById(R.id.rlListItemMemberBtn);

            memberButton = parent.findViewById(R.id.tbListItemMemberBtn);

            memberImage = parent.findViewById(R.id.imgMember);

            devicePrivateText = parent.findViewById(R.id.txtDevicePrivate);

            memberLabelText = parent.findViewById(R.id.txtMemberLabel);

            deviceOwnerText = parent.findViewById(R.id.txtDeviceIsOwnerOrMe);

            deviceDistanceText = parent.findViewById(R.id.txtDeviceDistanceFromMe);

            locationPrivateText = parent.findViewById(R.id.txtLocationPrivate);

            // Layout for Tasks section.
            myTasksText = parent.findViewById(R.id.txtMyTasks);
            myTasksText.setVisibility(View.GONE);
            myTasksDueText = parent.findViewById(R.id.txtMyTasksDue);
            myTasksDueText.setVisibility(View.VISIBLE);
            myTasksEndedText = parent.findViewById(R.id.txtMyTasksEnded);
            myTasksEndedText.setVisibility(View.VISIBLE);
            myTasksScheduledText = parent.findViewById(R.id.txtMyTasksScheduled);
            myTasksScheduledText.setVisibility(View.VISIBLE);
            myTasksNotScheduledText = parent.findViewById(R.id.txtMyTasksNotScheduled);
            myTasksNotScheduledText.setVisibility(View.VISIBLE);
            // simpleLabels selects the short now, later, done and not-today headings and shows the
            // overall heading.
            if (app.simpleLabels) {
                myTasksText.setVisibility(View.VISIBLE);
                myTasksDueText.setText(resources.getString(R.string.tasks_now));
                myTasksScheduledText.setText(resources.getString(R.string.tasks_later));
                myTasksEndedText.setText(resources.getString(R.string.tasks_done));
                myTasksNotScheduledText.setText(resources.getString(R.string.tasks_not_today));
            }
            else {
                myTasksText.setVisibility(View.GONE);
                myTasksDueText.setText(resources.getString(R.string.tasks_my_tasks_due));
                myTasksScheduledText.setText(resources.getString(R.string.tasks_my_tasks_scheduled));
                myTasksEndedText.setText(resources.getString(R.string.tasks_my_tasks_ended));
                myTasksNotScheduledText.setText(resources.getString(R.string.tasks_my_tasks_not_scheduled));
            }
            myTasksDueLayout = parent.findViewById(R.id.llMyTasksDue);
            myTasksDueLayout.removeAllViewsInLayout();
            myTasksDueLayout.setVisibility(View.VISIBLE);
            myTasksDueLayout.invalidate();
            myTasksEndedLayout = parent.findViewById(R.id.llMyTasksEnded);
            myTasksEndedLayout.removeAllViewsInLayout();
            myTasksEndedLayout.setVisibility(View.VISIBLE);
            myTasksEndedLayout.invalidate();
            myTasksScheduledLayout = parent.findViewById(R.id.llMyTasksScheduled);
            myTasksScheduledLayout.removeAllViewsInLayout();
            myTasksScheduledLayout.setVisibility(View.VISIBLE);
            myTasksScheduledLayout.invalidate();
            myTasksNotScheduledLayout = parent.findViewById(R.id.llMyTasksNotScheduled);
            myTasksNotScheduledLayout.removeAllViewsInLayout();
            myTasksNotScheduledLayout.setVisibility(View.VISIBLE);
            myTasksNotScheduledLayout.invalidate();

            otherTasksText = parent.findViewById(R.id.txtOtherTasks);
            otherTasksText.setVisibility(View.VISIBLE);
            otherTasksText.setText(resources.getString(R.string.tasks_other_tasks));
            otherTasksLayout = parent.findViewById(R.id.llOtherTasks);
            otherTasksLayout.removeAllViewsInLayout();
            otherTasksLayout.setVisibility(View.VISIBLE);
            otherTasksLayout.invalidate();
            disabledTasksText = parent.findViewById(R.id.txtDisabledTasks);
            disabledTasksText.setVisibility(View.VISIBLE);
            disabledTasksText.setText(resources.getString(R.string.tasks_disabled_tasks));
            disabledTasksLayout = parent.findViewById(R.id.llDisabledTasks);
            disabledTasksLayout.removeAllViewsInLayout();
            disabledTasksLayout.setVisibility(View.VISIBLE);
            disabledTasksLayout.invalidate();

            sectionDetailLayout.invalidate();

            filterEventType = "";
            clearTaskFilters();
            logger.log(A+"AndFilterEventTypeList="+filterEventType);
            logger.log(A+"AndFilterWhere="+filterWhere);
        }
        /**
         * Only hides the filter row and empties filterWhere; no filter is built.
         */
        public void clearTaskFilters() {
            String A = String.format("%s.GroupSectionTasks.PrepareTasksTaskFilters: ", "MemberIconsGrid");
            filtersRow.setVisibility(View.GONE);
            filterWhere="";
            logger.log(A+"Skipped.");
        }
        /**
         * An expired group refreshes the layout instead. Otherwise the tile opens, starts an extra
         * heartbeat and loads the tasks.
         */
        public void openSection() {
            if (host.listener.validUntil < logger.nowUtcMillis()) {
                refreshLayout();
                return;
            }
            String A = String.format("%s.GroupSectionTasks.openSection: ", "MemberIconsGrid");

            if (app.monitorService !=null) {
                logger.log(A + "extra HeartbeatStart");
                app.monitorService.heartbeatStart(true);
            }
            sectionHeaderLayout.setVisibility(View.VISIBLE);
            sectionDetailLayout.setVisibility(View.VISIBLE);
            setViewWidth(sectionHeaderLayout, ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(sectionHeaderLayout, ViewGroup.LayoutParams.WRAP_CONTENT);
            expanded = true;
            controller.loadMyTasks();
            host.settings.onSectionOpened();
            updateSectionVisibility();
        }
        /**
         * Unlike the story header, any unacknowledged task shows the alert layout; this method
         * never shows the plain unack layout.
         */
        public void updateSectionVisibility() {
            if (sectionDetailLayout.getVisibility()==View.VISIBLE) {
                // If the section is open:
                headerClosedText.setVisibility(View.GONE);
                headerClosedLayout.setVisibility(View.GONE);
                unackAlertClosedText.setVisibility(View.GONE);
                unackClosedText.setVisibility(View.GONE);
                unackAlertClosedLayout.setVisibility(View.GONE);
                unackClosedLayout.setVisibility(View.GONE);
                headerOpenText.setVisibility(View.GONE);
                unackOpenText.setVisibility(View.GONE);
            } else {
                // If the section is closed:
                headerOpenText.setVisibility(View.GONE);
                unackOpenText.setVisibility(View.GONE);
                headerClosedText.setVisibility(View.VISIBLE);
                headerClosedLayout.setVisibility(View.VISIBLE);
                if (unackCount > 0) {
                    // One or more unack tasks ("Alert").
                    unackAlertClosedText.setVisibility(View.VISIBLE);
                    unackClosedText.setVisibility(View.GONE);
                    unackAlertClosedLayout.setVisibility(View.VISIBLE);
                } else {
                    // No unack tasks.
                    unackAlertClosedText.setVisibility(View.GONE);
                    unackClosedText.setVisibility(View.GONE);
                    unackAlertClosedLayout.setVisibility(View.GONE);
                }
                unackClosedLayout.setVisibility(View.GONE);
            }
        }
    }

}
