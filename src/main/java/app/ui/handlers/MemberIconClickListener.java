/*
 * Opens the member detail dialog for the member stored as the tag of the clicked icon's layout,
 * but only when the listener was built with enabled set to false. If that member has a last
 * location and update time and is shown on the map, the group page is synced and redrawn before
 * the dialog opens.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.LinearLayout;

import app.log.ActionLog;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class MemberIconClickListener implements View.OnClickListener {

    public final boolean enabled;
    public final String label;
    public final GroupLayoutController owner;
    public final LinearLayout layout;

    public MemberIconClickListener(GroupLayoutController owner, boolean enabled, String label, LinearLayout layout) {
        this.owner = owner;
        this.enabled = enabled;
        this.label = label;
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        if (!enabled) {
            owner.app.logViewEvent(label, "pressed llSelectMemberIcon",
                    ActionLog.PRESS_EVENT, R.id.llSelectMemberIcon);
            // The layout's tag must hold a LocatedDevice; any other object makes this cast throw.
            Lev_ThisApplication.LocatedDevice TV_MEM = (Lev_ThisApplication.LocatedDevice) layout.getTag();
            if (TV_MEM.lastLocation != null && TV_MEM.lastUpdate != null && TV_MEM.shownOnMap) {
                owner.controller.syncAndRedrawThisGroupPage(true, true, false);
            }
            new MemberDetailDialog(owner.controller, TV_MEM).showDialog(false);
        }
    }
}
