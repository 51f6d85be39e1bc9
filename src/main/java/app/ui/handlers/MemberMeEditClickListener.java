/*
 * Click handler that logs the press, unchecks the member-me edit toggle, dismisses the tip dialog
 * and opens an EditMemberDialog for the group page's device. The dialog uses a transparent colour.
 */
package app.ui.handlers;

import android.graphics.Color;
import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class MemberMeEditClickListener implements View.OnClickListener
{
    public final String key;
    public final TipMenuState page;

    public MemberMeEditClickListener(TipMenuState page, String contrlName) {
        this.page = page;
        key = contrlName;
    }

    @Override
    public void onClick(View view) {
        page.app.logUserAction(key, "pressed tbMemberMeEdit",
                ActionLog.ACTION_CLICK, R.id.tbMemberMeEdit);
        // reset the triggering button
        page.memberMeEditToggle.setChecked(false);
        page.dialog.dismiss();

        GroupPage groupPage = page.filterTarget.groupPage;
        Lev_ThisApplication.LocatedDevice device = groupPage.groupController.deviceInfo;
        // With no device info nothing opens, although the tip dialog has already been dismissed.
        if (device != null)
            new EditMemberDialog(groupPage, device, Color.TRANSPARENT);
    }

}
