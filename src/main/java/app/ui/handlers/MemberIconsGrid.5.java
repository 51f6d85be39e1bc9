/*
 * Holds public, mutable state with no behaviour: two section references that start null, plus
 * shared references that start unset.
 */
package app.ui.handlers;


public class MemberIconsGrid {

    public DetailSection storySection = null;
    public IconsSection iconsSection = null;
	public Lev_ThisApplication app;
	public DateTimeHelper logger;
    /** the controller */
	public Resources resources;
    public LinearLayout headerLayout;



	/**
	 * As a non-static inner class, each instance needs an enclosing grid instance.
	 */
	public class SectionBase {
		/**
		 * Every flag starts false.
		 */
		public boolean expanded = false;
		public LevActivity_Main.MobilityGroup host;
		public String title = "";
		public Drawable icon = null;
		public boolean selected = false;
		public boolean enabled = false;
	}





}
