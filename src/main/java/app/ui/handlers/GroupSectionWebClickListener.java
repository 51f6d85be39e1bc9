/*
 * Toggles the group's battery detail section. A visible detail collapses it through a grid layout
 * refresh. Otherwise the other sections are closed, all are refreshed, and this one is expanded.
 * The press is logged with HIDE or SHOW, and exceptions are logged rather than thrown.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class GroupSectionWebClickListener implements View.OnClickListener {
    public final GroupLayoutController.BatterySection owner;
    public final String logTag;

    public GroupSectionWebClickListener(GroupLayoutController.BatterySection BatterySectionIn, GroupLayoutController group, String logTagIn) {
        this.owner = BatterySectionIn;
        this.logTag = logTagIn;
    }

    @Override
    public void onClick(View v) {
        try {
            boolean hide = this.owner.detailLayout.getVisibility() == View.VISIBLE;

            this.owner.grid.app.logAction(this.logTag, "pressed llGroupSectionWeb" + (hide ? " HIDE" : " SHOW")
            , ActionLog.UI_ACTION
            , R.id.llGroupSectionWeb);
            if (hide) {
                this.owner.grid.refreshLayout();

            } else {
                // The section is closed and refreshed before expand is called so that it ends up
                // as the only open section.
                this.owner.grid.closeOtherSections();
                this.owner.grid.refreshSections();
                this.owner.expand();
            }

        } catch (Exception ex) {
            this.owner.grid.app.logException(this.logTag, ex, null);
        }
    }

}
