/*
 * Expands or collapses the my-device section of the group layout. A visible detail layout means
 * the click collapses it by refreshing the whole layout. Otherwise the other sections are closed
 * and refreshed before this one expands. Any exception is logged instead of reaching the click
 * dispatcher.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import app.ui.handlers.GroupLayoutController.MyDeviceSection;
import com.torrenia.mobility.trustedlocationaid.R;

public class GroupSectionToggleListener implements View.OnClickListener {

    public final MyDeviceSection host;

    public final String logTag;

    public GroupSectionToggleListener(MyDeviceSection host,
                             GroupLayoutController grid, String logKey) {
        this.host = host;
        this.logTag = logKey;
    }

    @Override
    public void onClick(View view) {
        boolean isExpanded = false;
        try {
            // The expanded state is read from the detail layout's visibility rather than a stored
            // flag, so it matches whatever last changed the view.
            isExpanded = host.myDeviceDetailLayout.getVisibility() ==  View.VISIBLE;
            GroupLayoutController grid = host.grid;
            grid.app.logClick(logTag,
                    "pressed llGroupSectionMyDevice" + (isExpanded ? " HIDE" : " SHOW"),
                    ActionLog.CLICK, R.id.llGroupSectionMyDevice);
            if (isExpanded) {
                grid.refreshLayout();
            } else {
                grid.closeOtherSections();
                grid.refreshSections();
                host.expand();
            }
        } catch (Exception ex) {
            host.grid.app.logError(logTag, ex, null);
        }
    }
}
