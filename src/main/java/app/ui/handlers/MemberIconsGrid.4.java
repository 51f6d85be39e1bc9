/*
 * Groups public layout, callback and section references with a nested holder for one section's
 * icon and state flags.
 */
package app.ui.handlers;


public class MemberIconsGrid {

    public LinearLayout headerLayout2, contentLayout2, contentLayout;

    public Lev_ThisApplication.AppCallbacks deviceInfo = null;

    public TrackingSection statusSection = null;
    public LinksSection memberSection = null;

    /**
     * A non-static inner class, so each instance is created through an enclosing MemberIconsGrid
     * object.
     */
    public class SectionBase {
        public boolean expanded = false;                   //Icon is Technically Expanded
        public Drawable icon =  null;
        public boolean selected = false;
        public boolean enabled = false;
    }
}
