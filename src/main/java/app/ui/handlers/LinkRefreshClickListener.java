/*
 * Handles the group-links refresh toggle. It logs the press, closes the main activity's drawers
 * and unchecks the toggle. It then runs the main activity's refresh task immediately, clears the
 * button's hint and passes the button to watchRefreshButton.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class LinkRefreshClickListener
            implements View.OnClickListener
    {
        public final GroupLayoutController.GroupLinksSection holder;
        public final String screenName;

        public LinkRefreshClickListener(GroupLayoutController.GroupLinksSection msection, GroupLayoutController mpresenter, String screenNameIn)
        {
            this.holder = msection;
            this.screenName = screenNameIn;
        }

        @Override
        public void onClick(View v)
        {
            holder.grid.app.logViewAction(screenName, "pressed tbLinkRefresh", ActionLog.PRESSED, R.id.tbLinkRefresh);
            holder.grid.app.mainActivity.drawerLayout.closeDrawers();
            holder.refreshLinkButton.setChecked(false);
            String m = "MemberIconsGrid" + ".GroupSectionGroupLinks: tbLinkRefresh.onClick ";
            // A missing tmmId is only logged; the refresh still runs.
            if (holder.grid.app.myDevice.tmmId == null)
                holder.grid.logger.log(m + "LTA.MyDevice.TMM_ID == null");
            holder.grid.app.mainActivity.refreshTask.run();
            holder.refreshLinkButton.setHint(null);
            holder.grid.app.mainActivity.watchRefreshButton(holder.refreshLinkButton);
        }
    }
