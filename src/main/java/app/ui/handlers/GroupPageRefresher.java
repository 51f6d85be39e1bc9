package app.ui.handlers;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Posted by bindCursor with the group's member rows: it draws one member icon per row in the all
 * members section, keeps this device's own row as the grid's device, and then redraws the page.
 */
public class GroupPageRefresher implements Runnable
{
    public final GroupLayoutController grid;
    public final String tag;
    public final int rowCount;
    public final Cursor rows;
    public final LocalDatabase.MemberTable table;

    public GroupPageRefresher(GroupLayoutController grid, String tag, int rowCount, Cursor rows, LocalDatabase.MemberTable table)
    {
        this.grid = grid;
        this.tag = tag;
        this.rowCount = rowCount;
        this.rows = rows;
        this.table = table;
    }

    @Override
    public void run()
    {
        try
        {
            grid.logger.log(String.format(grid.app.locale, "%s rsGroupDevices: nrows=%d", tag, rowCount));
            LayoutInflater inflater = LayoutInflater.from(grid.context);
            grid.memberSection.membersGrid.removeAllViewsInLayout();
            grid.memberSection.count = 0;
            if (!rows.moveToFirst()) return;
            for (int r = 0; r < rowCount; r++)
            {
                LocalDatabase.MemberTable.MemberRow rc = table.readRow(rows);
                if (rc != null)
                {
                    Lev_ThisApplication.LocatedDevice device = grid.createGroupInfo(rc);
                    // This device's own row is the one the my device section shows.
                    if (rc.tmmId != null && rc.tmmId.equals(grid.app.myDevice.tmmId))
                    {
                        grid.deviceInfo = device;
                        grid.controller.groupStateReady = "1".equals(rc.deviceConfirmed);
                    }
                    LinearLayout tile = (LinearLayout) inflater.inflate(R.layout.group_member_icon, null);
                    grid.renderMemberIcon(false, true, false, tile, device);
                    grid.memberSection.membersGrid.addView(tile);
                    grid.memberSection.count++;
                }
                if (!rows.moveToNext()) break;
            }
            grid.memberSection.membersGrid.invalidate();
            grid.myDeviceSection.render();
            // the page leaves its loading state once my device is a confirmed member
            if (grid.controller.groupStateReady && grid.memberSection.header.getVisibility() != View.VISIBLE && grid.allSectionsInactive())
            {
                grid.refreshLayout();
                run();
                return;
            }
            grid.controller.redrawThisGroupPage(false);
        }
        catch (Exception e)
        {
            grid.app.logException(tag.concat("vroot.post.run: "), e, null);
        }
    }
}
