/*
 * Public, mutable state with no behaviour: grid sizing integers, layout references and one field
 * per section type, which callers fill in and read directly. Two non-static inner classes model
 * sections: SectionBase carries three boolean flags, and MyDeviceSection adds view references on
 * top of them.
 */
package app.ui.handlers;


public class MemberIconsGrid
{


    public ScrollHelper iconLoader;
    public int gridColumns = 4,
            iconSize 		= 87,
            iconHeight 		= 102,
            iconSizeSmall 	= 156;

    public LinearLayout blankPanel, headerLayout2, contentLayout2;

    /**
     * Every section reference starts null and nothing here assigns one, so callers must set each
     * before use or check for null.
     */
    public TrackingSection statusSection		= null;
    public AlertSection heartbeatSection		= null;
    public EmailSection deviceRow				= null;
    public JourneySection alertSection			= null;
    public AlertsSection alertsSection			= null;
    public MeSectionGroups heartbeatPrivacySection	= null;
    public EmojiSection emojiSection			= null;
    public FavouritesSection favouritesSection	= null;
    public MembersSection patientsSection		= null;
    public ContactsSection appSection			= null;
    public BleScanSection batterySection		= null;
    public AllMembersSection	memberSection	= null;
    public MyDeviceSection		myDeviceSection	= null;
    public AppPrivacySection	appPinSection	= null;
    public ActivityReportSection historySection= null;

    /**
     * Being non-static, an instance needs an enclosing grid, for example grid.new
     * MyDeviceSection(), and it inherits SectionBase's three flags.
     */
    public class MyDeviceSection extends SectionBase
    {
        public ViewGroup container;
        public LinearLayout myDeviceLayout;
        public TextView closedTitle = null, openTitle = null, displayText, appText, locationText, placeText, wifiText, appPinText, sosText,
                motionText, batteryText, heartbeatText, privacySettingsText, privateNotice;
        public ToggleButton journeyToggle, messageToggle, gotoPlaceToggle;
        public ImageView memberIcon, memberPhoto, emojiTileIcon;
        public RelativeLayout closedHeaderLayout;

    }
    /**
     * All three flags start false, so a new section is collapsed, unselected and disabled until a
     * caller changes them.
     */
    public class SectionBase
    {
        public boolean expanded = false;
        public boolean selected = false,
                enabled = false;
    }

}
