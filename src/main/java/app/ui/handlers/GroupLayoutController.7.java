/*
 * Keeps two public layout references and an inner section type whose instances start collapsed,
 * untitled, unselected and disabled.
 */
package app.ui.handlers;


public class GroupLayoutController {

    public LinearLayout contentLayout2;
    public LinearLayout headerLayout2;

    /**
     * Non-static inner class, so each section can only be created through a GroupLayoutController
     * instance.
     */
    public class SectionBase {
        // Properties common to all sections.
        public LevActivity_Main.GroupRecord host;

        public boolean expanded;
        public String title;
        public Drawable icon;
        public boolean selected;
        public boolean enabled;

        /**
         * Leaves host null, so callers must assign it themselves.
         */
        SectionBase() {
            // Minimum default values.
            this.expanded = false;
            this.title = "";
            this.icon = null;
            this.selected = false;
            this.enabled = false;
        }
    }
}
