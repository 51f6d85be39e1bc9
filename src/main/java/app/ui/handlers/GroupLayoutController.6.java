/*
 * Holds publicly mutable layout state for a group page: grid and icon dimensions, section
 * references, and the views and helpers they use.
 */
package app.ui.handlers;


public class GroupLayoutController {

	public int gridColumns = 4;
	public int iconSizeSmall = 156;
	public int iconHeight = 102;
	public int iconSize = 87;

	/**
	 * These five section references start null and must be assigned before use.
	 */
	public MemberSection memberSection = null;
	public AppAccessSection appSection = null;
	public JourneySection placesSection = null;
	public AlertSection alertSection = null;
	public AddMemberSection addMemberSection = null;

	public GroupPage controller;
	public Lev_ThisApplication app;
	public DateTimeHelper logger;
	public Resources resources;

	public LinearLayout contentLayout;
	public RelativeLayout headerLayout;
	public LinearLayout headerLayout2;
	public LinearLayout contentLayout2;

	public GridLayout gridLayout;

	/**
	 * Being a non-static inner class, each SectionBase needs an enclosing GroupLayoutController
	 * instance; sections start collapsed, unselected and disabled.
	 */
	public class SectionBase {
		public LevActivity_Main.GroupRecord host;
		public boolean expanded = false;
		public String title = "";
		public Drawable icon = null;
		public boolean selected = false;
		public boolean enabled = false;
	}
}
