/*
 * Handles the all-members view-mode toggle. It logs the press under the given screen name,
 * unchecks the toggle at once so it acts as a push button, and opens a ViewModeDialog on the
 * grid's controller inside the main activity.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class AllMembersViewModeClickListener
            implements View.OnClickListener
    {
        public final GroupLayoutController.AllMembersSection holder;
        public final String screenName;

        public AllMembersViewModeClickListener(GroupLayoutController.AllMembersSection msection, GroupLayoutController mpresenter, String screenNameIn)
        {
            this.holder = msection;
            this.screenName = screenNameIn;
        }

        @Override
        public void onClick(View v)
        {
            holder.grid.app.logViewAction(screenName, "pressed tbAllMembersViewMode", ActionLog.PRESSED, R.id.tbAllMembersViewMode);
            holder.viewModeToggle.setChecked(false);
            new ViewModeDialog(holder.grid.controller, null, null, null, holder.grid.app.mainActivity);
        }
    }
