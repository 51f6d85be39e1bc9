/*
 * On a long press in a story event menu, looks up the event's member row in the local member table
 * by group id and member id. When a row exists, it builds the member's device info, shows its
 * detail dialog and dismisses the menu. The cursor is closed in finally on every path, and
 * exceptions are logged under the tag.
 */
package app.ui.handlers;

import android.database.Cursor;
import android.view.View;
import android.widget.ToggleButton;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;

public class MemberLongClickListener implements View.OnLongClickListener {

    public final StoryEventMenuDialog mainPage;
    public final String logTag;

    public MemberLongClickListener(StoryEventMenuDialog mainPage, String logTag) {
        this.mainPage = mainPage;
        this.logTag = logTag;
    }

    @Override
    public boolean onLongClick(View v) {
        ToggleButton forButton = (ToggleButton) v;
        // The toggle is unchecked because a long press should not leave it checked.
        forButton.setChecked(false); // this is a long-click, not a click
        Cursor rsThisMember = null;
        try {
            // The filter uses the app's locale and int ids: group 12 and member 5 give
            // "RegGroupID=12 AND RegGroupMemberID=5".
            String sqlText = String.format(mainPage.app.locale, "RegGroupID=%d",
                        mainPage.groupState.groupId.intValue());
            sqlText += String.format(mainPage.app.locale, " AND RegGroupMemberID=%d", mainPage.storyEvent.memberId.intValue());
            rsThisMember = mainPage.app.localDatabase.memberTable.query(sqlText, null, null);

            // moveToFirst places the cursor for rowFromCursor; with no rows it just returns false,
            // and the nrows check below guards the read.
            rsThisMember.moveToFirst();
            int ncols = rsThisMember.getColumnCount(),
                    nrows = rsThisMember.getCount();

            mainPage.logger.log(String.format("%s rsThisMember: ncols=%d, nrows=%d", logTag, ncols, nrows));
            if (nrows > 0) {
                LocalDatabase.MemberTable.MemberRow rowThisMember = mainPage.app.localDatabase.memberTable.rowFromCursor(rsThisMember);

                Lev_ThisApplication.LocatedDevice myMember = mainPage.groupPage.groupController.createGroupInfo(rowThisMember);
                MemberDetailDialog myDetailDialog = new MemberDetailDialog(mainPage.groupPage, myMember);
                myDetailDialog.showDialog(false);
                // The detail dialog is shown before the menu dialog is dismissed.
                mainPage.dialog.dismiss();
            }
        }
        catch (Exception e) {
            mainPage.app.logException(logTag, e, null);
        }
        finally {
            if (rsThisMember != null) {
                rsThisMember.close();
            }
        }
        // Returning true consumes the long press, so the view's click handling does not run on
        // release.
        return true;
    }
}
