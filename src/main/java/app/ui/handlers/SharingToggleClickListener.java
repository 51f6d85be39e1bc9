/*
 * Click handler for the device section's sharing toggle. It logs the press and unchecks the toggle
 * so it does not stay checked. It then opens a PrivacySettingsDialog over the main activity for
 * the section's host.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class SharingToggleClickListener
    implements View.OnClickListener
{
    public final GroupLayoutController.MyDeviceSection section;
    public final String logTag;

    public SharingToggleClickListener(GroupLayoutController.MyDeviceSection myDeviceSection, GroupLayoutController myGroupLayoutController, String mlogTag)
    {
        section = myDeviceSection;
        logTag = mlogTag;
    }

    @Override
    public void onClick(View v)
    {
        section.grid.app.logUiAction(logTag, "pressed tbSharing2", ActionLog.sourceScreen, R.id.tbSharing2);

        section.sharingToggle2.setChecked(false);
        new PrivacySettingsDialog(section.grid.app.mainActivity, section.host);
    }

}
