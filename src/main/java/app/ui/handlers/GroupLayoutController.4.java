/*
 * Holds the shared state for a grouped layout screen: one static member shared by every instance,
 * per-instance grid and icon settings, a nullable slot for each section, and the views and helpers
 * those sections use, with no behaviour of its own.
 */
package app.ui.handlers;

import app.log.LogHelper;


public class GroupLayoutController {
	/**
	 * Static, so every instance shares this one value, unlike member below, which each instance
	 * holds separately.
	 */
	public static Lev_ThisApplication.Member currentMember;
	public Lev_ThisApplication.Member member;
	/**
	 * Default column count; the icon sizes below follow from largest to smallest: 156, 102, 87.
	 */
	public int gridColumns = 4;
	public int largeIconSize = 156;
	public int mediumIconSize = 102;
	public int smallIconSize = 87;
	/**
	 * Every section slot starts null, so callers must check for null until a section is assigned.
	 */
	public MembersSection membersSection = null;
	public PlacesSection placesSection = null;
	public JourneysSection journeysSection = null;
	public MessagesSection messagesSection = null;
	public AlertsSection alertsSection = null;
	public ContactsSection contactsSection = null;
	public SettingsSection settingsSection = null;
	public SharingSection sharingSection = null;
	public HistorySection historySection = null;
	public MapSection mapSection = null;
	public CheckInSection checkInSection = null;
	public ScheduleSection scheduleSection = null;
	public RoutesSection routesSection = null;
	public DevicesSection devicesSection = null;
	public BleScanSection bleScanSection = null;
	public NotesSection notesSection = null;
	public StatusSection statusSection = null;
	public HelpSection helpSection = null;
	public AboutSection aboutSection = null;
	public Context context;
	public Lev_ThisApplication app;
	public LogHelper logger;
	public PanelController controller;
	public Resources resources;
	public LinearLayout mainLayout;
	public LinearLayout topLayout;
	public LinearLayout bottomLayout;
	public LinearLayout contentLayout;
	public GridLayout iconsGrid;
	public GridLayout buttonsGrid;
	public RelativeLayout rootLayout;
	public IconsPanel iconsPanel;
	public ToggleButton menuToggle;

	/**
	 * Non-static inner class, so each SectionBase needs an enclosing GroupLayoutController
	 * instance to be created.
	 */
	public class SectionBase{
		/**
		 * All three flags start false, and host and icon start null.
		 */
		public boolean expanded = false;
		public String title = "";
		public LevActivity_Main.GroupRecord host;
		public Drawable icon = null;
		public boolean selected = false;
		public boolean enabled = false;
	}

}
