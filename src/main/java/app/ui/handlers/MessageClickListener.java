/*
 * Opens a new-message dialog for the current device when the message toggle is pressed, after
 * logging the press and unchecking the toggle. If the device info or its member record is missing
 * it only logs the label and returns.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import app.ui.handlers.GroupLayoutController.MyDeviceSection;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class MessageClickListener implements View.OnClickListener {
    public final String label;
    public final MyDeviceSection host;

    public MessageClickListener(final MyDeviceSection host, GroupLayoutController parent, String label) {
        this.host = host;
        this.label = label;
    }

    @Override
    public void onClick(View view) {
        host.grid.app.logUserAction( label, "pressed tbMessage", ActionLog.BUTTON_PRESS, R.id.tbMessage);
        host.messageToggle.setChecked(false); // message
        Lev_ThisApplication.LocatedDevice rc = host.grid.deviceInfo;
        // Both checks come before the dialog, so the dialog is opened only for a device that has a
        // member record; either failure still leaves the toggle unchecked.
        if (null == rc) {
            host.grid.logger.log(String.format("%s MyDevice == null", label));
            return;
        }
        if (null == rc.memberRecord) {
            host.grid.logger.log(String.format("%s MyDevice.rc == null", label));
            return;
        }
        new NewMessageDialog(host.grid.controller, rc, null, null);
    }
}
