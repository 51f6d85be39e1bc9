package app.ui.handlers;

import android.view.View;

/**
 * Click handler that forwards the click to the action target.
 */
public class ActionClickListener2 implements View.OnClickListener
{
    public final GroupLayoutController.DetailSection action;

    public ActionClickListener2(GroupLayoutController.DetailSection Owner, GroupLayoutController ctrl) {
        action = Owner;
    } //end constructor

    /**
     * The clicked view is ignored, and every click makes the target collect its filter event
     * types.
     */
    @Override
    public void onClick(View clicked_button)
    {
        action.collectFilterEventTypes();

    }//endof void onClick(View clicked_button)
}
