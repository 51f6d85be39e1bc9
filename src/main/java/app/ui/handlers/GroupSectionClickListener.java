/*
 * Toggles the journey section's detail panel. If the detail is visible, the press is logged as
 * HIDE and the whole layout is refreshed. Otherwise the other sections are closed and refreshed,
 * and this one is opened.
 */
package app.ui.handlers;

import android.view.View;

import com.torrenia.mobility.trustedlocationaid.R;

import app.log.ActionLog;

public class GroupSectionClickListener implements View.OnClickListener {
    public final GroupLayoutController.JourneySection holder;
    public final String tag;

    @Override
    public void onClick(View v) {
        boolean isClose = false;
        try {
            // Visibility is read once, before any refresh, and decides both the logged label and
            // the branch taken.
            isClose = holder.detail.getVisibility()==View.VISIBLE;
            holder.grid.app.logEvent( tag, "pressed llGroupSectionPlaces" + (isClose ? " HIDE":" SHOW"), ActionLog.BUTTON_PRESS, R.id.llGroupSectionPlaces);
            if( isClose ){
                holder.grid.refreshLayout();
            } else {
                holder.grid.closeOtherSections();
                holder.grid.refreshSections();
                holder.open();
            }
        } catch( Exception ex ){
            // Exceptions from any step are logged with the tag and not passed on to the view's
            // click handling.
            holder.grid.app.logError(tag, ex,null );
        }
    }

    public GroupSectionClickListener(GroupLayoutController.JourneySection holder, GroupLayoutController controller, String tag) {
        this.holder = holder;
        this.tag = tag;
    }
}
