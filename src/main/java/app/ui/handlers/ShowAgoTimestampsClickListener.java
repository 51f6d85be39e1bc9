/*
 * Switches the member view to relative ("ago") timestamps. It closes the drawers and clears the
 * absolute-timestamp setting. It then syncs the dialog, all-members and menu toggles to the view's
 * hasStories flag, triggers the view's refresh toggle and closes the dialog.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class ShowAgoTimestampsClickListener implements View.OnClickListener {
    public final SortStyleDialog owner;
    public final String logTag;

    public ShowAgoTimestampsClickListener(SortStyleDialog SortStyleIn, String logTagIn) {
        this.owner = SortStyleIn;
        this.logTag = logTagIn;
    }

    @Override
    public void onClick(View v) {
        owner.app.logAction(this.logTag, "pressed tbShowAgoTimestamps", ActionLog.UI_ACTION, R.id.tbShowAgoTimestamps);

        owner.app.mainActivity.drawerLayout.closeDrawers();
        owner.mainView.setShowAbsTimestamps(Boolean.FALSE);
        // The ago toggle takes the opposite state of hasStories. The three absolute-timestamp
        // toggles take hasStories itself, which keeps them in agreement.
        owner.showAgoToggle.setChecked(!owner.mainView.hasStories);
        owner.showAbsToggle.setChecked(owner.mainView.hasStories);
        owner.mainView.groupController.allMembersSection.showAbsTimestampsToggle.setChecked(owner.mainView.hasStories);
        owner.mainView.groupController.groupMenuSection.absTimestampsButton.setChecked(owner.mainView.hasStories);
        // performClick runs the refresh toggle's own handler, so the view redraws with the new
        // setting before the dialog closes.
        owner.mainView.refreshToggle.performClick();
        owner.showAgoToggle.setHint(null);
        owner.dialog.close();
    }
}
