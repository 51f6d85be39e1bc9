/*
 * Starts loading the group's invite link. It logs the press, closes the drawers and unchecks the
 * link button. Then it runs a LinkLoadTask on the current group page and resets the button's hint
 * and hint drawable.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class LinkInviteClickListener implements View.OnClickListener {
    public final GroupLayoutController.GroupLinksSection owner;
    public final String logTag;

    public LinkInviteClickListener(GroupLayoutController.GroupLinksSection LinksSectionIn, GroupLayoutController group, String logTagIn) {
        this.owner = LinksSectionIn;
        this.logTag = logTagIn;
    }

    @Override
    public void onClick(View v) {
        this.owner.grid.app.logAction(logTag, "pressed tbLinkInvite", ActionLog.UI_ACTION, R.id.tbLinkInvite);

        this.owner.grid.app.mainActivity.drawerLayout.closeDrawers();
        this.owner.inviteLinkButton.setChecked(false);

        GroupPage tabPageLocal = this.owner.grid.controller.myGroup.groupPage;
        // The task is an inner instance bound to this group page. It is started with a null
        // constructor argument and a single empty-string parameter.
        tabPageLocal.new LinkLoadTask(null).execute("");
        // The hint is cleared first so that setButtonHintDrawable redraws the button in its
        // no-hint state.
        this.owner.inviteLinkButton.setHint(null);
        this.owner.grid.app.mainActivity.setButtonHintDrawable(this.owner.inviteLinkButton);
    }
}
