/*
 * Handles the go-to-place section's pending-refresh toggle. It logs the press, unchecks the
 * toggle, then asks the grid's controller to sync and redraw this group page with the arguments
 * true, true, false.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class PendingRefreshClickListener
            implements View.OnClickListener
    {
        public final GroupLayoutController.GotoPlaceSection holder;
        public final String screenName;

        public PendingRefreshClickListener(GroupLayoutController.GotoPlaceSection msection, GroupLayoutController mpresenter, String screenNameIn)
        {
            this.holder = msection;
            this.screenName = screenNameIn;
        }

        @Override
        public void onClick(View v)
        {
            holder.grid.app.logViewAction(screenName, "pressed tbPendingRefresh", ActionLog.PRESSED, R.id.tbPendingRefresh);
            holder.refreshToggle.setChecked(false);
            holder.grid.controller.syncAndRedrawThisGroupPage(true, true, false);
        }
    }
