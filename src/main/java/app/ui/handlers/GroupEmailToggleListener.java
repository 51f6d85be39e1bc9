/*
 * On click, toggles the group email section and logs the press with HIDE or SHOW. The expanded
 * state is read from the detail layout's visibility. When expanded, only the grid's layout is
 * refreshed. Otherwise the other sections are closed and refreshed before this one expands.
 * Exceptions are logged under the tag, not thrown.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class GroupEmailToggleListener implements View.OnClickListener {

    public final String logTag;
    public final GroupLayoutController.EmailSection section;

    public GroupEmailToggleListener(GroupLayoutController.EmailSection section, GroupLayoutController page, String logTag) {
        this.section = section;
        this.logTag = logTag;
    }

    @Override
    public void onClick(View v) {
        try {
            // toggle the email section
            boolean isExpanded = section.detailLayout.getVisibility() == View.VISIBLE;
            section.grid.app.logClick(logTag,
                    "pressed llGroupSectionEmail" + (isExpanded ? " HIDE" : " SHOW"), ActionLog.NORMAL, R.id.llGroupSectionEmail);
            // Collapsing relies on refreshLayout; this listener never hides the detail layout
            // itself.
            if (isExpanded) {
                section.grid.refreshLayout();
            } else {
                section.grid.closeOtherSections();
                section.grid.refreshSections();
                section.expand();
            }
        }
        catch(Exception e) {
            section.grid.app.logException(logTag, e, null);
        }
    }
}
