package app.ui.handlers;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.gridlayout.widget.GridLayout;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Posted by bindCursor with the group's member rows: it draws one member icon per row in the all
 * members section and lists the rows in the contact sections, keeps this device's own row as the
 * grid's device, and then redraws the page.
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
            grid.allMembersSection.membersGrid.removeAllViewsInLayout();
            grid.allMembersSection.count = 0;
            clearContactLists();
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
                    grid.allMembersSection.membersGrid.addView(tile);
                    grid.allMembersSection.count++;
                    addContacts(inflater, rc, device);
                }
                if (!rows.moveToNext()) break;
            }
            grid.allMembersSection.membersGrid.invalidate();
            grid.myDeviceSection.render();
            // the page leaves its loading state once my device is a confirmed member
            if (grid.controller.groupStateReady && grid.allMembersSection.header.getVisibility() != View.VISIBLE && grid.allSectionsInactive())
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

    public void clearContactLists()
    {
        GridLayout[] lists = {grid.contactsSection.membersGrid, grid.patientsSection.membersGrid, grid.favouritesSection.membersGrid,
                grid.phonesSection.listGrid, grid.emailSection.listGrid, grid.webSection.listGrid, grid.pendingSection.listGrid, grid.invitesSection.listGrid};
        for (GridLayout list : lists)
            list.removeAllViewsInLayout();
        grid.contactsSection.memberCount = grid.patientsSection.memberCount = grid.favouritesSection.memberCount = 0;
        grid.phonesSection.count = grid.emailSection.count = grid.webSection.count = grid.pendingSection.count = grid.invitesSection.count = 0;
    }

    /**
     * Lists a member in each contact section it belongs to: contacts (no device and no invite),
     * patients, favourites, phones, email and web (by what the member has), pending (a device not
     * yet confirmed) and invites (a key nobody has entered yet).
     */
    public void addContacts(LayoutInflater inflater, LocalDatabase.MemberTable.MemberRow rc, Lev_ThisApplication.LocatedDevice device)
    {
        grid.contactsSection.memberCount += addContact(inflater, grid.contactsSection.membersGrid, rc.tmmId == null && rc.inviteKey == null, device, true, true, false);
        grid.patientsSection.memberCount += addContact(inflater, grid.patientsSection.membersGrid, rc.isInfo1Visible(), device, true, false, false);
        grid.favouritesSection.memberCount += addContact(inflater, grid.favouritesSection.membersGrid, rc.isFavourite(), device, true, true, false);
        grid.phonesSection.count += addContact(inflater, grid.phonesSection.listGrid, has(rc.phone), device, true, false, false);
        grid.emailSection.count += addContact(inflater, grid.emailSection.listGrid, has(rc.email), device, false, true, false);
        grid.webSection.count += addContact(inflater, grid.webSection.listGrid, has(rc.web), device, false, false, true);
        grid.pendingSection.count += addContact(inflater, grid.pendingSection.listGrid, rc.tmmId != null && !"1".equals(rc.deviceConfirmed), device, false, false, false);
        grid.invitesSection.count += addContact(inflater, grid.invitesSection.listGrid, rc.tmmId == null && rc.inviteKey != null, device, false, false, false);
    }

    public static boolean has(String value)
    {
        return value != null && value.length() > 0;
    }

    // One row of a contact list, bound by renderMember in the list's mode; 1 when it was added.
    public int addContact(LayoutInflater inflater, GridLayout list, boolean listed, Lev_ThisApplication.LocatedDevice device, boolean showPhone, boolean showEmail, boolean showWeb)
    {
        if (!listed) return 0;
        LinearLayout item = (LinearLayout) inflater.inflate(R.layout.group_member_contact, null);
        grid.renderMember(false, false, item, device, showPhone, showEmail, showWeb, false, false);
        list.addView(item);
        return 1;
    }
}
