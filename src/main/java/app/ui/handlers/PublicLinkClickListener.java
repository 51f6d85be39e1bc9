/*
 * Click handler for the public-link toggle in the group links section. It logs the press under
 * buttonName and unchecks the toggle, so a tap leaves it off and takes no further action here.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class PublicLinkClickListener implements View.OnClickListener {
    public final String buttonName;
    public final GroupLayoutController.GroupLinksSection owner;

    public PublicLinkClickListener(GroupLayoutController.GroupLinksSection owner, GroupLayoutController handler, String btName) {
        this.owner = owner;
        this.buttonName = btName;
    }

    @Override
    public void onClick(View v) {
        owner.grid.app.logAction(buttonName, "pressed tbLinkToPublic", ActionLog.BUTTON_PRESS, R.id.tbLinkToPublic);
        owner.publicLinkButton.setChecked(false);
    }
}
