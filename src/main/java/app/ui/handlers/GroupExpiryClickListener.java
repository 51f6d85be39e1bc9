/*
 * Handles a press on the group expiry toggle. It unchecks the controller's editToggle and logs the
 * press, then lets only the group owner go on to the controller's pending update; anyone else gets
 * a long toast saying that only the group owner can extend the expiry.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.Toast;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class GroupExpiryClickListener implements View.OnClickListener {

    public final GroupLayoutController owner;
    public final String tag;

    public GroupExpiryClickListener(GroupLayoutController owner, String tag) {
        this.owner = owner;
        this.tag = tag;
    }

    @Override
    public void onClick(View v) {
        owner.editToggle.setChecked(false);
        owner.app.logViewEvent(tag, "pressed tbGroupExpiry",
                ActionLog.PRESS_EVENT, R.id.tbGroupExpiry);
        String iMTag = "MemberIconsGrid" + ".MemberIconsGrid: tbGroupExpiry.onClick ";
        // A missing device id is only logged; the click goes on regardless.
        if (owner.app.myDevice.tmmId == null) {
            owner.logger.log(iMTag.concat(
                    "LTA.MyDevice.TMM_ID == null"));
        }
        if (owner.controller.myGroup.isOwner) {
            owner.controller.pendingUpdate.run();
        } else {
            CharSequence text = owner.resources.getString(
                    R.string.toast_only_group_owner_can_extend_expiry);
            Toast toast = Toast.makeText(owner.context, text, Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
