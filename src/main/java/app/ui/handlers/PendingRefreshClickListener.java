package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Logs the press, resets the toggle and has the controller sync and redraw the current group page.
 */
public class PendingRefreshClickListener
            implements View.OnClickListener
    {
        public final GroupLayoutController.PendingSection holder;
        public final String screenName;

        public PendingRefreshClickListener(GroupLayoutController.PendingSection msection, GroupLayoutController mpresenter, String screenNameIn)
        {
            this.holder = msection;
            this.screenName = screenNameIn;
        }

        @Override
        public void onClick(View v)
        {
            holder.layoutController.app.logViewAction(screenName, "pressed tbPendingRefresh", ActionLog.PRESSED, R.id.tbPendingRefresh);
            holder.refreshToggle.setChecked(false);
            holder.layoutController.controller.syncAndRedrawThisGroupPage(true, true, false);
        }
    }
