/*
 * Holds a TabPageGroup controller and an inner section type with three flags.
 */
package app.ui.handlers;

import b.h.d.b.h;

public class MemberIconsGrid
{
    public TabPageGroup controller;






    /**
     * Non-static, so each instance needs an enclosing grid instance.
     */
    public class SectionBase
    {
        public boolean expanded = false;
        public boolean selected = false;
        public boolean enabled = false;

    }

}
