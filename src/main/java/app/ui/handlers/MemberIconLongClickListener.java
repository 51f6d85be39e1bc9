/*
 * On a long press of a member icon, logs the press and passes the device given at construction to
 * the page controller's selectMemberDevice.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class MemberIconLongClickListener implements View.OnLongClickListener {

    public final GroupLayoutController page;
    public final String logTag;
    public final Lev_ThisApplication.LocatedDevice device;

    public MemberIconLongClickListener(GroupLayoutController page, String logTag, Lev_ThisApplication.LocatedDevice device) {
        this.page = page;
        this.logTag = logTag;
        this.device = device;
    }

    @Override
    public boolean onLongClick(View v) {
        page.app.logClick(logTag,
                "long pressed llSelectMemberIcon", ActionLog.NORMAL, R.id.llSelectMemberIcon);

        page.controller.selectMemberDevice(device);
        // True consumes the long press, so no click follows when the finger lifts.
        return true;
    }
}
