/*
 * Public holder of layouts, settings and section references for a grid screen; it has no logic, so
 * callers set and read its fields directly.
 */
package app.ui.handlers;


public class MemberIconsGrid {
	public LinearLayout headerLayout2;
	public LinearLayout contentLayout2;
	public LinearLayout blankPanel;
	public GridLayout gridPanel;
	public RelativeLayout headerLayout;
	public Lev_ThisApplication.AppSettings deviceInfo;
	/**
	 * Starts null until assigned, so readers must check it first.
	 */
	public OverviewSection overviewSection = null;
	public DetailsSection detailsSection = null;
	public GroupPage controller;
	public Lev_ThisApplication app;
	public Resources resources;
	public DateTimeHelper logger;

	/**
	 * Non-static, so each instance needs an enclosing MemberIconsGrid.
	 */
	public class SectionBase {
		public LevActivity_Main.MobilityGroup host;
		public boolean expanded = false;
		public String title = "";
		public Drawable icon = null;
		public boolean selected = false;
		public boolean enabled = false;
	}

}
