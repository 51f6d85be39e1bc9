/*
 * Refreshes notifications for the active privacy groups. It fetches the privacy-group rows from
 * the application instance. Each non-null row whose syncFlag is 0 goes to updateGroupNotification,
 * and other rows are skipped.
 */
package app.ui.handlers;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;

import java.util.ArrayList;

import app.ui.handlers.LocalDatabase.GroupRegisterTable;

public class PrivacyGroupsRunnable implements Runnable {
    public final Lev_ThisApplication app;
    public final String logTag;

    public PrivacyGroupsRunnable(Lev_ThisApplication app, String logTag) {
        this.app = app;
        this.logTag = logTag;
    }
    @Override
    public void run() {
        app.dateTimeHelper.log(logTag + ".run()");

        ArrayList<GroupRegisterTable.GroupRow> mgList = app.appInstance.getMyActiveGroupRegisterPrivacyGroups(logTag, true);
        // A null list means the fetch failed: it is logged and nothing else runs. An empty list
        // simply runs the loop zero times.
        if (mgList == null)  {
            app.dateTimeHelper.log(logTag + "MyServiceGroupRegister == null, getMyActiveGroupRegisterPrivacyGroups FAILED");
            return;
        }

        int count = mgList.size();
        try {
            app.dateTimeHelper.log(logTag + "Start");

            for (int i = 0; i < count; i++) {
                GroupRegisterTable.GroupRow row = mgList.get(i);

                if (row != null) {
                    if (row.syncFlag == 0L) {
                        app.updateGroupNotification(row);
                    }
                }
            }

        } catch (Exception x) {
            // An exception on any row ends the whole loop, so the rows after it are not updated;
            // the exception is logged with the tag.
            app.appInstance.logError(logTag, x, null);
        }
    }
}
