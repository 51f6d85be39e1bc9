/*
 * Handles the second story back button of a detail section: logs the tap under the tag, unchecks
 * the button and asks the section to try collapsing.
 */
package app.ui.handlers;

import android.view.View;

import com.torrenia.mobility.trustedlocationaid.R;

import app.log.ActionLog;

public class StoryBackListener implements View.OnClickListener {

    public final GroupLayoutController.DetailSection holder;
    public final String tag;

    /**
     * The controller argument is not kept.
     */
    public StoryBackListener (GroupLayoutController.DetailSection h, GroupLayoutController c, String t){
        holder = h;
        tag = t;
    }

    @Override
    public void onClick(View view) {
        holder.grid.app.logEvent(tag, "pressed " + "tbStoryBack2", ActionLog.TAP_ACTION, R.id.tbStoryBack2);
        holder.backButton2.setChecked(false);
        holder.tryCollapse();
    }
}
