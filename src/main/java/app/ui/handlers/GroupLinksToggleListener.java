/*
 * Toggles the group links section open or closed. Whether the links detail view is visible decides
 * both the logged HIDE or SHOW suffix and the branch taken. Any exception in logging or refreshing
 * is logged under the tag and does not reach the click dispatch.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Listener for the group links toggle button.
 */
public class GroupLinksToggleListener implements View.OnClickListener {

    public final GroupLayoutController.GroupLinksSection holder;
    public final String logTag;

    public GroupLinksToggleListener(GroupLayoutController.GroupLinksSection holder,
                                    GroupLayoutController controller,
                                    String tag) {
        this.holder = holder;
        this.logTag = tag;
    }

    @Override
    public void onClick(View v) {
        try {
            // Only VISIBLE counts as expanded, so INVISIBLE and GONE both lead to the show branch.
            boolean isExpanded = holder.linksDetail.getVisibility() == View.VISIBLE;
            holder.grid.app.logButtonPress(logTag,
                    "pressed llGroupLinksGrid" +
                            (isExpanded ? " HIDE" : " SHOW"),
                    ActionLog.BUTTON_PRESS, R.id.llGroupLinksGrid);

            // An expanded section collapses through a full layout refresh. A collapsed one is
            // opened by closing the other sections, refreshing them and then refreshing this one.
            if (isExpanded) {
                holder.grid.refreshLayout();
            } else {
                holder.grid.closeOtherSections();
                holder.grid.refreshSections();
                holder.refresh();
            }
        } catch (Exception e) {
            holder.grid.app.logException(logTag, e, null);
        }
    }
}
