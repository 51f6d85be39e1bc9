package app.ui.handlers;

import android.view.View;

/**
 * Click listener that does nothing, used by the group links section.
 */
public class EmptyClickListener2 implements View.OnClickListener
{
    /**
     * Both arguments are ignored, and clicks handled here have no effect.
     */
    public EmptyClickListener2(GroupLayoutController.GroupLinksSection Owner, GroupLayoutController ctrl) {
    } //end constructor

    @Override
    public void onClick(View view)
    {
    } //endof void onClick(View view)
}
