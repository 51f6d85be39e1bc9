package app.ui.handlers;

import android.view.View;
import android.widget.LinearLayout;

public class HideAndRunListener implements View.OnClickListener
{
    public final View view;
    public final LinearLayout buttonLayout;
    public final Runnable action;

    /**
     * Owner is not kept. A click hides the launch view and the button layout before running the
     * action, so the action sees both gone.
     */
    public HideAndRunListener(TaskDetailMenu Owner, View viewLaunchButton, LinearLayout trackButtonLayout, Runnable runnable) {
        view = viewLaunchButton;
        buttonLayout = trackButtonLayout;
        action = runnable;
    } //end constructor

    @Override
    public void onClick(View home)
    {
        // hide the views, then run the action
        view.setVisibility(View.GONE);

        // Hide the layout
        buttonLayout.setVisibility(View.GONE);

        action.run();  // Run the action

    }//endof void onClick(View home)
}
