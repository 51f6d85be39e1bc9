package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Click handler for the back toggle of the group links section.
 */
public class GroupLinksBackListener implements View.OnClickListener
{
    public final GroupLayoutController.GroupLinksSection section;
    public final String logTag;

    public GroupLinksBackListener(GroupLayoutController.GroupLinksSection Owner, GroupLayoutController ctrl, String logTag) {
        section = Owner;
        this.logTag = logTag;
    }// end constructor

    @Override
    public void onClick(View tbBack)
    {
        section.grid.app.logAction(logTag,
                "pressed tbGroupLinksBack", ActionLog.buttonPress, R.id.tbGroupLinksBack);
        // The toggle is unchecked so it never stays on. The layout is refreshed only while the
        // section is expanded; otherwise the click only logs.
        section.backButton.setChecked(false);

        // refresh layout
        if (section.expanded)
            section.grid.refreshLayout();

    }// end void onClick(View tbBack)
}
