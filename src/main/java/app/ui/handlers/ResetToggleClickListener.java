/*
 * Click handler that unchecks the detail section's typeNoneButton, then calls
 * setAllEventTypes(false) on that section.
 */
package app.ui.handlers;

import android.view.View;

public class ResetToggleClickListener
    implements View.OnClickListener
{
    public final GroupLayoutController.DetailSection section;

    public ResetToggleClickListener(GroupLayoutController.DetailSection mySection, GroupLayoutController myController)
    {
        section = mySection;
    }

    @Override
    public void onClick(View v)
    {
        section.typeNoneButton.setChecked(false);
        section.setAllEventTypes(false);
    }
}
