/*
 * Long-press handler that unchecks the pressed toggle and looks up the member behind the story
 * event in the local member table. It filters by the group's id and the event's member id. When a
 * row matches, it builds located-device info for it, shows a MemberDetailDialog and dismisses the
 * story event menu. The long press is always consumed.
 */
package app.ui.handlers;

import android.database.Cursor;
import android.view.View;
import android.widget.ToggleButton;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;

    public class RegGroupLongClickListener implements View.OnLongClickListener
    {
        private final StoryEventMenuDialog page;
        public final String label;

        public RegGroupLongClickListener(StoryEventMenuDialog page, String label) {
            this.page = page;
            this.label = label;
        }

        @Override
        public boolean onLongClick(View view) {
            ((ToggleButton) view).setChecked(false);
            Cursor cursor = null;
            try {
                // The filter is built with the app locale and joined to the member condition. For
                // example, group 7 and member 12 give "RegGroupID=7 AND RegGroupMemberID=12".
                String qStmt = String.format(page.app.locale, "RegGroupID=%d", page.groupState.groupId.intValue());
                String memberStmt = String.format(page.app.locale, " AND RegGroupMemberID=%d", page.storyEvent.memberId.intValue());
                qStmt += memberStmt;
                cursor = page.app.localDatabase.memberTable.query(qStmt, null, null);
                cursor.moveToFirst();
                int ncolThisMember = cursor.getColumnCount();
                int nrowsThisMember = cursor.getCount();
                page.logger.log(String.format("%s rsThisMember: ncols=%d, nrows=%d",
                        label, ncolThisMember, nrowsThisMember));
                // Only the first row is read. When nothing matches, nothing opens and this menu
                // stays open.
                if (nrowsThisMember > 0) {
                    LocalDatabase.MemberTable.MemberRow member = page.app.localDatabase.memberTable.rowFromCursor(cursor);
                    Lev_ThisApplication.LocatedDevice memberInfo = page.groupPage.groupController.createGroupInfo(member);
                    MemberDetailDialog detailDialog =
                            new MemberDetailDialog(page.groupPage, memberInfo);
                    // The detail dialog is shown before this menu is dismissed.
                    detailDialog.showDialog(false);
                    // close this dialog
                    page.dialog.dismiss();
                }
            } catch (Exception exc) {
                page.app.logError(label, exc, null);
            } finally {
                // The cursor is closed on every path, including after an exception; a query that
                // throws before assigning it leaves it null and skips the close.
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Returning true consumes the long press, so a regular click does not follow on
            // release.
            return true;
        }

    }
