/*
 * Handles the battery section's web-back toggle. It logs the press, unchecks the toggle, and
 * refreshes the grid's layout only while the section is expanded; when collapsed, a click only
 * logs and resets the toggle.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class WebBackClickListener
            implements View.OnClickListener
    {
        public final GroupLayoutController.BatterySection holder;
        public final String screenName;

        public WebBackClickListener(GroupLayoutController.BatterySection msection, GroupLayoutController mpresenter, String screenNameIn)
        {
            this.holder = msection;
            this.screenName = screenNameIn;
        }

        @Override
        public void onClick(View v)
        {
            holder.grid.app.logViewAction(screenName, "pressed tbWebBack", ActionLog.PRESSED, R.id.tbWebBack);
            holder.backButton.setChecked(false);
            if (holder.expanded)
                holder.grid.refreshLayout();
        }
    }
