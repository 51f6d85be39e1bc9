/*
 * Click handler that logs the press, unchecks the clicked toggle and opens an ActivityReportDialog
 * for the grid's current device. The dialog opens only when both the device and its member record
 * exist.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

import app.log.ActionLog;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class ActivityReportClickListener implements View.OnClickListener
{
    public final GroupLayoutController.MyDeviceSection reportPage;
    public final String label;

    public ActivityReportClickListener(GroupLayoutController.MyDeviceSection reportPage, GroupLayoutController controller, String contrlName) {
        this.reportPage = reportPage;
        label = contrlName;
    }

    @Override
    public void onClick(View view) {
        reportPage.grid.app.logUserAction(label, "pressed tbActivityReport",
                ActionLog.ACTION_CLICK, R.id.tbActivityReport);
        // reset the triggering button
        ((ToggleButton) view).setChecked(false);
        Lev_ThisApplication.LocatedDevice device = reportPage.grid.deviceInfo;
        // A missing device and a device without a member record log different messages, so the log
        // shows which one stopped the dialog from opening.
        if (device == null)
            reportPage.grid.logger.log(String.format("%s MyDevice == null", label));
        else if (device.memberRecord == null)
            reportPage.grid.logger.log(String.format("%s MyDevice.rc == null", label));
        else
            new ActivityReportDialog(reportPage.grid.controller, device);
    }

}
