/*
 * Holds public, mutable references to an application object, helper objects, many section objects
 * and layout widgets, plus default icon and grid sizing numbers; it has no methods. Every object
 * reference starts null, so other code must assign these fields before use. The inner SectionBase
 * gives sections shared state flags.
 */
package app.ui.handlers;


public class GroupLayoutController {

	public Lev_ThisApplication.LocatedDevice device;

	public Lev_ThisApplication app = null;
	public DateTimeHelper logger = null;

	public GroupPage controller = null;

	public ScrollHelper iconLoader = null;
	/**
	 * These sizes are plain ints with no bounds checks, and iconSizeSmall (156) is larger than
	 * iconSize (87). No code here ties them to each other or to gridColumns.
	 */
	public int 	iconHeight = 102;
	public int 	iconSize = 87;
	public int 	iconSizeSmall = 156;
	public int 	gridColumns = 4;

	public Resources	resources = null;

	public MembersSection 	patientsSection = null;
	public DetailSection	statusSection = null;
	public AllMembersSection		memberSection = null;
	public MeSectionGroups heartbeatPrivacySection = null;
	public AlertsSection 	alertsSection = null;
	public JourneySection		alertSection = null;
	public BatterySection		activityReportSection = null;
	public MessageSection	locationSection = null;
	public EmailSection 		deviceRow = null;
	public ContactsSection		appSection = null;
	public FavouritesSection	favouritesSection = null;
	public GotoPlaceSection		membersSection = null;
	public EmojiSection			emojiSection = null;
	public ActivityReportSection				historySection = null;
	public AlertSection			heartbeatSection = null;
	public BleScanSection batterySection = null;

	public MyDeviceSection         myDeviceSection = null;

    /**
     * One declaration creates three LinearLayout fields, and each starts null.
     */
    public LinearLayout 	contentLayout = null,
							headerLayout2 = null,
	contentLayout2 = null;
	public LinearLayout	blankPanel	= null;
	public GridLayout		gridPanel = null;
	public GridLayout		gridLayout = null;
	public RelativeLayout	headerLayout = null;
	public ToggleButton editToggle = null;

	/**
	 * SectionBase is a non-static inner class, so each instance belongs to an enclosing
	 * GroupLayoutController and is created through one, as in outer.new SectionBase(). Its flags
	 * start false and its title starts non-null.
	 */
	public class SectionBase {
		public LevActivity_Main.MobilityGroup	host = null;
		public boolean	expanded = false;
		public String	title = "";
		public Drawable icon = null;
		public boolean selected = false;
		public boolean enabled = false;
		public SectionBase(
		) {
		}

	}
		/**
		 * the_device is separate from device above. Nothing here keeps the two in step.
		 */
		public Lev_ThisApplication.LocatedDevice the_device = null;
}
