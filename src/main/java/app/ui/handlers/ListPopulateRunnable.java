/*
 * Fills a SelectMemberDialog's member list from a database cursor when run as a Runnable. It
 * empties the list and adds a leading blank entry unless the dialog shows its task list. It then
 * binds up to rowCount cursor rows into LocatedDevice objects and renders each one with its row
 * index. At the end it invalidates the children and logs the counts. Any exception is logged under
 * logTag.
 */
package app.ui.handlers;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;

public class ListPopulateRunnable implements Runnable {
    public final Cursor cursor;
    public final String logTag;
    public final int rowCount;

    public final SelectMemberDialog owner;
    public final LocalDatabase.MemberTable rowBinder;

    public ListPopulateRunnable(SelectMemberDialog owner, int rowCount, Cursor cursor, LocalDatabase.MemberTable rowBinder, String logTag) {
        this.owner = owner;
        this.rowCount = rowCount;
        this.cursor = cursor;
        this.rowBinder = rowBinder;
        this.logTag = logTag;
    }

    @Override
    public void run() {
        try {
            int locatedMembers = rowCount;
            owner.inflater = LayoutInflater.from(owner.context);
            owner.memberList.removeAllViewsInLayout();
            if (!owner.showTaskList)
                owner.renderMember(null, null);
            // With an empty cursor, binding, invalidation and the count log are all skipped. The
            // list stays cleared apart from any leading entry.
            if (cursor.moveToFirst()) {
                int r = 0;
                LocalDatabase.MemberTable.MemberRow rc;
                Lev_ThisApplication.LocatedDevice ld;
                // The loop stops at whichever comes first: rowCount rows rendered, or the cursor
                // running out. Example: with rowCount 5 and 3 rows, indices 0 to 2 are rendered
                // and moveToNext then fails.
                while (r < rowCount) {
                    rc = rowBinder.rowFromCursor(cursor);
                    ld = owner.app.new LocatedDevice();
                    ld.setFromRecord(owner.myDevice, rc);
                    if (rc == null) {
                        owner.logger.log(String.format("%s r=%d, rc == null", logTag, r));
                        // A row the binder cannot read stops the whole fill. The rows rendered so
                        // far remain, and the invalidation and the count log are skipped.
                        return;
                    }
                    rc.index = r;
                    owner.renderMember(ld, rc);
                    if (!cursor.moveToNext())
                        break;
                    r++;
                }
                owner.memberList.setTag(null);
                for (int i = 0; i < rowCount; i++) {
                    View v = owner.memberList.getChildAt(i);
                    v.invalidate();
                }
                owner.memberList.invalidate();
                owner.logger.log(String.format("%s NoOfMapMembers=%d llListMember.getChildCount()=%d",
                        logTag, locatedMembers, owner.memberList.getChildCount()));
            }
        } catch (Exception ex) {
            owner.app.logError(logTag, ex, null);
        }
    }
}
