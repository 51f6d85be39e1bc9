package app.ui.handlers;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.gridlayout.widget.GridLayout;

import app.log.BaseApplication;
import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.LevActivityFrag_Help;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

// Grid of icons to select actions
//   Not a page per se, but does use R.layout.group_page_layout as the displayable layout

public class MemberIconsGrid {

    public class SectionBase {
        public String title = "";
        public Drawable icon = null;
        public LevActivity_Main.MobilityGroup host;
        public boolean selected = false, enabled = false, expanded = false;
    }

    public Lev_ThisApplication.LocatedDevice deviceInfo;

    public DateTimeHelper logger;
    public GroupPage controller;
    public Context context;
    public RelativeLayout headerLayout;
    public LinearLayout contentLayout;
    public LogoVersionView iconLoader;
    public LinearLayout blankPanel;
    public GridLayout gridLayout, gridPanel;
    public ToggleButton editToggle;
    public View rootView;
    public Resources resources;
    public Lev_ThisApplication app;
    public LinearLayout headerLayout2, contentLayout2;

    public int gridColumns = 4;  // how many columns?
    public int sectionHeight = 87;
    public int iconSizeSmall = 156;
    public int iconHeight = 102;
    public int iconSize = 87;

    public MemberIconsGrid(GroupPage ctrl, String orientation, LinearLayout layout, Runnable postInit) {
        String LOGTAG = "MemberIconsGrid" + ".MemberIconsGrid ";
        this.context =  LocaleHelper.appContext;
        this.app = (Lev_ThisApplication) context.getApplicationContext();
        this.logger = app.logHelper;

        LayoutInflater inflater = LayoutInflater.from(context);

        int dpWidth = app.getMinScreenDimensionDp();
        int dpHeight = app.getShortSideDp();

        // Picks the most columns whose width stays at least 139 dp, trying 4, then 3, then 2. E.g.
        // dpWidth 411: 411/4 = 102 and 411/3 = 137 are too narrow, so 2 columns of 205 and
        // sectionHeight = dpHeight/7. Below 278 dp the icon takes the full width, but gridColumns
        // stays 2.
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
                        iconSizeSmall = dpWidth;

                    }
                }

            }
            if (sectionHeight < 87)  // at least
                sectionHeight = 87;

        } else {

            // Same 4/3/2 cascade and 139 dp threshold as the landscape branch, so a change to one
            // usually belongs in both.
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
            if (sectionHeight < 87)  // at least
                sectionHeight = 87;
        }

        // smaller icons for me page
        iconHeight = (gridColumns > 2) ? iconSizeSmall : 2*(iconSizeSmall-4)/3 + 2;

        // About three quarters of the section height, floored at 87. E.g. sectionHeight 87 gives
        // 3*83/4 + 2 = 64, raised to 87; sectionHeight 160 gives 3*156/4 + 2 = 119.
        iconSize = 3*(sectionHeight-4)/4 + 2 ;
        if (iconSize < 87) {
            iconSize = 87;
        }

        logger.log(String.format(app.locale, "%s  scaledDensity = %f, SectionWidth = %d, SectionHeight = %d",
                LOGTAG, app.displayMetrics.scaledDensity, iconSizeSmall, sectionHeight));
        logger.log(String.format(app.locale, "%s  scaledDensity = %f, MeSectionWidth = %d, MeSectionHeight = %d",
                LOGTAG, app.displayMetrics.scaledDensity, iconHeight, iconSize));

        controller = ctrl;

        resources = context.getResources();
        boolean landscape_mode = orientation.equals("vertical");
        app.mainActivity.showGroupPage(controller, null);
        View rootLayout = inflater.inflate(R.layout.group_page_layout, null);
        controller.retryCount = app.mainActivity.activeMode;
        rootLayout.setVisibility(View.VISIBLE);
        contentLayout = rootLayout.findViewById(R.id.llGroupPageLayout);

         headerLayout2 = rootLayout.findViewById(R.id.llGetHelp);
        headerLayout2.setVisibility(View.GONE);
        // The tag records the starting visibility, GONE, alongside the view.
        headerLayout2.setTag(headerLayout2.getVisibility());

        contentLayout2         = rootLayout.findViewById(R.id.llFreeTester);
        contentLayout2.setVisibility(View.GONE);
        contentLayout2.setTag(contentLayout2.getVisibility());

        blankPanel      = rootLayout.findViewById(R.id.llMenus);
        gridLayout      = rootLayout.findViewById(R.id.gridSections);
        gridLayout.setVisibility(View.VISIBLE);
        gridPanel       = rootLayout.findViewById(R.id.gridMeSections);
        gridPanel.setVisibility(View.VISIBLE);

        headerLayout = rootLayout.findViewById(R.id.rlIco);
        headerLayout.setOnClickListener(new ClearNoticeClickListener(this));

        iconLoader =  new LogoVersionView(app.mainActivity, headerLayout, false, false);

        if (controller.myGroup == null) logger.log(LOGTAG + "MyGroupPage.MyGroup == null");
        if (app.myDevice.tmmId == null) logger.log(LOGTAG + "LTA.MyDevice.TMM_ID == null");

        editToggle = rootLayout.findViewById(R.id.tbGroupExpiry);  // hide this
         editToggle.setVisibility(View.GONE);
        editToggle.setOnClickListener(
                new GroupExpiryClickListener(this, LOGTAG));

        RelativeLayout privacyHeaderLayout = rootLayout.findViewById(R.id.rlIcoPrivacy);
        TextView privacyView = rootLayout.findViewById(R.id.txtDevicePrivacy);

         LevActivity_Main.MobilityGroup myGroup = controller.myGroup;


        // first create all sections
        boolean showAll = myGroup.isOwner;
        // Every section must exist before refreshLayout, refreshSections and the setColumnCount
        // calls below, which all reach into them.
        heartbeatSection = new AlertSection(blankPanel, myGroup);
        membersSection = new GotoPlaceSection(blankPanel, myGroup);
        memberSection = new AllMembersSection(gridLayout, myGroup);
        statusSection = new DetailSection(gridLayout, myGroup);
        patientsSection = new MembersSection(gridLayout, myGroup);
        appSection = new ContactsSection(gridLayout, myGroup);
        batterySection = new BleScanSection(gridLayout, myGroup);
        locationSection = new MessageSection(gridLayout, myGroup);
        deviceRow = new EmailSection(gridLayout, myGroup);
        alertSection = new JourneySection(gridLayout, myGroup);
        alertsSection = new AlertsSection(gridLayout, myGroup);
        activityReportSection = new BatterySection(gridLayout, myGroup);
        favouritesSection = new FavouritesSection(gridLayout, myGroup);
        devicesSection = new AppAccessSection(gridLayout, myGroup);
        appPinSection = new AppPrivacySection(gridLayout, myGroup);
        historySection = new ActivityReportSection(gridLayout, myGroup);
        mapSection = new GroupLinksSection(gridLayout, myGroup);

        heartbeatPrivacySection = new MeSectionGroups(gridPanel, myGroup);
        myDeviceSection = new MyDeviceSection(gridPanel, myGroup);
        emojiSection = new EmojiSection(gridPanel, myGroup);

        refreshLayout();

        refreshSections();

        // columns for various types if available horizontal space
        int sLwidth = dpWidth/312;
        int contentColumns =
                (controller.showTasks) ?
                        sLwidth :
                        controller.loadedFlag ?
                            dpWidth/156 :
                            dpWidth/116;
        int scrollLongColumns = dpWidth/116;
        int otherColumns = dpWidth/156;

        gridLayout.setColumnCount(gridColumns);

        // The me panel always has 3 columns whatever the screen width.
        gridPanel.setColumnCount(3);

        heartbeatSection.menuGrid.setColumnCount(sLwidth);
        membersSection.menuGrid.setColumnCount(sLwidth);
        locationSection.sectionGrid.setColumnCount(sLwidth);
        deviceRow.sectionGrid.setColumnCount(sLwidth);
        activityReportSection.sectionGrid.setColumnCount(otherColumns);
        alertSection.sectionGrid.setColumnCount(gridColumns);
        favouritesSection.sectionGrid.setColumnCount(sLwidth);
        patientsSection.sectionGrid.setColumnCount(scrollLongColumns);
        appSection.sectionGrid.setColumnCount(scrollLongColumns);
        batterySection.sectionGrid.setColumnCount(scrollLongColumns);
        memberSection.sectionGrid.setColumnCount(contentColumns);

        rootView = contentLayout;
        controller.memberGridScroll.setVisibility(View.VISIBLE);
        // The inflated layout carries a reference back to this grid.
        rootLayout.setTag(this);
        // Replaces whatever the host layout held with this grid; addView then requests the layout
        // pass.
        layout.removeAllViewsInLayout();
        layout.addView(rootLayout);
    }

    // true when no section is expanded
    public boolean allSectionsInactive() {
        // Must list the same twenty sections as findActiveSection, so this is true exactly when
        // that returns null. A new section goes into both.
        return
                !statusSection.expanded
                        && !devicesSection.expanded
                        && !heartbeatPrivacySection.expanded
                        && !membersSection.expanded
                        && !heartbeatSection.expanded
                        && !locationSection.expanded
                        && !deviceRow.expanded
                        && !activityReportSection.expanded
                        && !alertSection.expanded
                        && !alertsSection.expanded
                        && !emojiSection.expanded
                        && !favouritesSection.expanded
                        && !patientsSection.expanded
                        && !appSection.expanded
                        && !batterySection.expanded
                        && !memberSection.expanded
                        && !myDeviceSection.expanded
                        && !historySection.expanded
                        && !mapSection.expanded
                        && !appPinSection.expanded
                ;
    }



    /**
     * Field initializers run before the constructor body whatever their position in the file, so
     * these nulls never overwrite the sections the constructor builds. Until it finishes, though,
     * allSectionsInactive and findActiveSection would throw on them.
     */
    public DetailSection statusSection = null;
    public AppAccessSection devicesSection = null;
    public AlertSection heartbeatSection = null;
    public GotoPlaceSection membersSection = null;
    public MessageSection locationSection = null;
    public GroupLinksSection mapSection = null;

    public MeSectionGroups heartbeatPrivacySection = null;
    public EmailSection deviceRow = null;
    public BatterySection activityReportSection = null;
    public JourneySection alertSection = null;
    public AlertsSection alertsSection = null;
    public FavouritesSection favouritesSection = null;
    public MyDeviceSection myDeviceSection = null;
    public EmojiSection emojiSection = null;

    public MembersSection patientsSection = null;
    public AllMembersSection memberSection = null;
    public ContactsSection appSection = null;
    public BleScanSection batterySection = null;
    public ActivityReportSection historySection = null;
    public AppPrivacySection appPinSection = null;


    public static Lev_ThisApplication getApp(MemberIconsGrid page) {
        return page.app;
    }

    public static DateTimeHelper getLogger(MemberIconsGrid page) {
        return page.logger;
    }

    public static Context getContext(MemberIconsGrid page) {
        return page.context;
    }

    public static Resources getResources(MemberIconsGrid page) { return page.resources;}

    public void showSectionHelp(String helpTitle, String helpText){
        String LOGTAG = "MemberIconsGrid" + ".ShowSectionHelp ";
        // Help URL is help_url/language_code/app/helpText. The values are kept on the app as well
        // as passed as extras to the help activity.
        app.statusText = String.format(app.locale, "%s/%s/app/%s"
                , resources.getString(R.string.help_url)
                , resources.getString(R.string.language_code)
                , helpText );

        app.userEmail = String.format("%s",  resources.getString(R.string.help_title));
        app.userToken = helpTitle;

        if (null == app.statusText) app.statusText = "";
        if (null == app.userEmail) app.userEmail = "";
        // A null title sends an empty subtitle rather than null.
        if (null == helpTitle) app.userToken = "";

        Intent activity = new Intent(context, LevActivityFrag_Help.class);
        activity.putExtra("HelpURL", app.statusText);
        activity.putExtra("HelpTitle", app.userEmail);
        activity.putExtra("HelpSubTitle", app.userToken);

        logger.log(String.format("%s startActivity LevActivityFrag_Help HelpURL = %s HelpTitle = %s HelpSubTitle = %s"
                , LOGTAG, app.statusText, app.userEmail, app.userToken ));
        app.mainActivity.startActivity(activity);
    }

    public Drawable phoneIconFor(Long gpsTime){
        int iconId = R.drawable.phonegrey;
        // No fix time gives the grey icon, the same as a very old fix.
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

        return ResourcesCompat.getDrawable(resources, iconId, null);
    }

    // format summary status text
    public String formatSummary(BaseApplication.DeviceInfo.EventColorMapper event, boolean firstLine){
        String result = "";
        // Despite its name this is the percentage, truncated toward zero. The first line ends it
        // with a space, otherwise with a newline.
        int minutes = ((int) event.percent);
        result += firstLine? String.format("%d%% ", minutes) : String.format("%d%%\n", minutes);

        // Tenths of a degree Celsius. E.g. 215 gives 21.5, shown as 22 in Celsius or
        // round(21.5*1.8 + 32) = 71 in Fahrenheit, chosen by alertsEnabled.
        double t = (float) event.temperatureTenths / 10.0;
        result += (app.alertsEnabled)?
                String.format("%d%s",
                        (int) Math.round(t * 1.8 + 32.0)
                        , resources.getString(R.string.units_temp_fahrenheit))
                :
                String.format("%d%s",
                        (int) Math.round(t)
                        , resources.getString(R.string.units_temp_celsius));

        // Event codes 0 to 2 add no text; higher codes add their text on a new line.
        if (event.eventCode > 2) {
            String alert = event.getEventText(event.eventCode);
            result += String.format("\n%s", alert);

        }
        return result;
    }

    /**
     * When several sections are expanded, the first in this fixed order wins, which differs from
     * the order in allSectionsInactive. Returns null when none is expanded.
     */
    public SectionBase findActiveSection() {
        if (statusSection.expanded)
            return statusSection;
        if (devicesSection.expanded)
            return devicesSection;
        if (heartbeatPrivacySection.expanded)
            return heartbeatPrivacySection;
        if (locationSection.expanded)
            return locationSection;
        if (deviceRow.expanded)
            return deviceRow;
        if (activityReportSection.expanded)
            return activityReportSection;
        if (alertSection.expanded)
            return alertSection;
        if (alertsSection.expanded)
            return alertsSection;
        if (emojiSection.expanded)
            return emojiSection;
        if (favouritesSection.expanded)
            return favouritesSection;
        if (patientsSection.expanded)
            return patientsSection;
        if (appSection.expanded)
            return appSection;
        if (batterySection.expanded)
            return batterySection;
        if (memberSection.expanded)
            return memberSection;
        if (myDeviceSection.expanded)
            return myDeviceSection;
        if (historySection.expanded)
            return historySection;
        if (mapSection.expanded)
            return mapSection;
        if (membersSection.expanded)
            return membersSection;
        if (heartbeatSection.expanded)
            return heartbeatSection;
        if (appPinSection.expanded)
            return appPinSection;

        return null;
    }

    /**
     * Returns v2 when v1 is null, so the result is null only when both are.
     */
    public Object firstNonNull(Object v1, Object v2){
        return (v1==null ? v2 : v1);
    }

    public Lev_ThisApplication.LocatedDevice createGroupInfo(LocalDatabase.MemberTable.MemberRow device) {
        // LocatedDevice is an inner class of the application, so it needs the app instance to be
        // created.
        Lev_ThisApplication.LocatedDevice d = app.new LocatedDevice();
        d.initFrom(controller, device);
        return d;

    }



}
