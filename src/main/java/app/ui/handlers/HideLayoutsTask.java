/*
 * Runnable that hides the start activity's web, slideshow and policies-welcome panels, then clicks
 * its start button.
 */
package app.ui.handlers;

import android.view.View;

import com.torrenia.mobility.levmobility.LevActivity_Start;

public class HideLayoutsTask implements Runnable
{
    private final LevActivity_Start activity;

    public HideLayoutsTask(LevActivity_Start activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.webPanel != null)
            activity.webPanel.setVisibility(View.GONE);
        if (activity.slideShowLayout != null)
            activity.slideShowLayout.setVisibility(View.GONE);
        if (activity.slideShowPanel != null)
            activity.slideShowPanel.setVisibility(View.GONE);
        if (activity.policiesWelcomePanel != null)
            activity.policiesWelcomePanel.setVisibility(View.GONE);

        // Each view is null-checked on its own, so a missing panel is simply skipped. The start
        // button is clicked only after all the hides have been applied.
        if (activity.startButton != null)
            activity.startButton.performClick();
    }

}
