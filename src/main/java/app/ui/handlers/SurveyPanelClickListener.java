/*
 * On a tap, asks the main activity whether action 2 is allowed for the panel's member, runs that
 * member's action only if it is, and dismisses the panel dialog in both cases.
 */
package app.ui.handlers;

import android.view.View;

public class SurveyPanelClickListener implements View.OnClickListener {
    public final ViewModeDialog panel;

    public SurveyPanelClickListener(ViewModeDialog panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View v) {
        if (panel.app.mainActivity.isActionAllowed(this.panel.member, 2)) {
            this.panel.member.performAction();
        }
        this.panel.dialog.dismiss();
    }
}
