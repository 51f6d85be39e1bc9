/*
 * Click handler for the emoji section header that logs whether the press is hiding or showing the
 * section. If the detail layout is visible, it asks the grid to refresh its layout. Otherwise it
 * builds a GroupMemberRefresher for the current device's member record.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class EmojiSectionToggleListener implements View.OnClickListener
{
    public final String label;
    public final GroupLayoutController.EmojiSection sectionPage;

    public EmojiSectionToggleListener(GroupLayoutController.EmojiSection sectionPage, GroupLayoutController controller, String contrlName) {
        this.sectionPage = sectionPage;
        label = contrlName;
    }

    @Override
    public void onClick(View view) {
        try {
            // The detail layout's current visibility decides both the logged HIDE/SHOW suffix and
            // which branch runs.
            boolean vizEmoji = sectionPage.detailLayout.getVisibility() == View.VISIBLE;
            sectionPage.grid.app.logUserAction(label, "pressed llGroupSectionEmoji".concat(vizEmoji ? " HIDE" : " SHOW"),
                    ActionLog.ACTION_CLICK, R.id.llGroupSectionEmoji);
            if (vizEmoji) {
                sectionPage.grid.refreshLayout();
            } else {
                Lev_ThisApplication.LocatedDevice device = sectionPage.grid.deviceInfo;
                // A missing device or member record is only logged, so nothing is shown in that
                // case.
                if (device == null)
                    sectionPage.grid.logger.log(String.format("%s MyDevice == null", label));
                else {
                    LocalDatabase.MemberTable.MemberRow member = device.memberRecord;
                    if (member == null)
                        sectionPage.grid.logger.log(String.format("%s MyDevice.rc == null", label));
                    else
                        new GroupMemberRefresher(member, sectionPage.host, null);
                }
            }
        } catch (Exception exc) {
            sectionPage.grid.app.logError(label, exc, null);
        }
    }

}
