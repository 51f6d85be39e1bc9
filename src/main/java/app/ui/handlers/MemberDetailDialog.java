/*
 * Shows one located member in a styled alert dialog. The constructor captures the application,
 * resources, logger, group page and device, restarts the main activity's refresh timer when there
 * is one, and picks the dialog colour. showDialog builds the dialog and shows it, then fills in
 * the member's icon and label. It starts MotionMoreThread2, which gets this instance and the
 * motion label, either at once or whenever the report label is tapped. buildMotionLog joins the
 * device's motion strings into one text.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

import app.log.ActionLog;
import app.log.ActionLog.MotionMonitor;
import app.log.DateTimeHelper;

/**
 * Detail dialog for one member of a group page: the member's icon and label, and its motion log,
 * which is built on a separate thread (MotionMoreThread2).
 */
public class MemberDetailDialog {

    /**
     * Prefix of every report name used in logging, e.g. "Dialog_MemberDetail.showDialog: ".
     */
    public static final String STR_MemberDetailDialog = "Dialog_MemberDetail";

    public Lev_ThisApplication app;
    public Context context;
    public Resources resources;
    public DateTimeHelper logger;

    public StyledAlertDialog dialog;
    public View rootView;
    public TextView txtMotionReport, txtDeviceDetailMotionMore;

    public GroupPage groupPage;
    public Lev_ThisApplication.LocatedDevice device;
    /**
     * Boxed so it can be null when the group page has no colour; showDialog then passes null to
     * applyStyle.
     */
    public Long pageId;

    public MemberDetailDialog(GroupPage myGroupPage, Lev_ThisApplication.LocatedDevice myDevice) {
        context = AppContextHolder.appContext;
        resources = context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        logger = app.dateTimeHelper;
        groupPage = myGroupPage;
        device = myDevice;
        // The application may have no main activity yet, so the timer restart is skipped then.
        if (app.mainActivity != null) {
            app.mainActivity.restartRefreshTimer();
        }
        // the dialog takes the colour of the group page, or the default hue without one
        if (groupPage != null) {
            pageId = groupPage.groupColour;
        } else {
            pageId = (long) app.iconSet.defaultHue;
        }
    }

    /**
     * Builds the dialog and shows it. With showMotionLog the motion log is filled at once,
     * otherwise when txtMotionReport is tapped.
     */
    public void showDialog(boolean showMotionLog) {
        String sReportName = STR_MemberDetailDialog.concat(".showDialog: ");
        try {
            // Context and resources are read again at each call, so a later showDialog on the same
            // object uses the current app context.
            context = AppContextHolder.appContext;
            resources = context.getResources();

            dialog = new StyledAlertDialog(app.mainActivity, R.layout.dialog_member_detail);
            View layout = dialog.contentView;
            AlertDialog.Builder builder = dialog.builder;
            builder.setTitle(device.label);
            builder.setView(layout);
            builder.setNeutralButton(resources.getString(R.string.btn_close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    String sReportName = STR_MemberDetailDialog.concat(".CloseClick: ");
                    app.logAction(sReportName, "action CloseClick", ActionLog.actionCategory);
                    dialog.dismiss();
                }
            });
            // The created dialog is stored in the wrapper before show(), because the wrapper shows
            // that dialog.
            dialog.dialog = builder.create();
            dialog.show();

            // MotionMoreThread2 posts the log to the label through rootView.
            rootView = layout.findViewById(R.id.llMemberDetail);
            // Styling comes after show(), so the dialog's views, such as neutralButton, exist when
            // they are coloured.
            dialog.applyStyle(pageId == null ? null : pageId.intValue());
            app.setLeftDrawable(dialog.neutralButton, app.iconSet.leftRound32);

            ImageView imgMember = (ImageView) layout.findViewById(R.id.imgMember);
            LocalDatabase.MemberTable.MemberRow mem = device.memberRecord;
            // With no member record the image view keeps its layout default.
            if (mem != null) {
                String iconName = app.iconSet.alphanumIconName(mem.memberLabel);
                // A stored custom bitmap string is decoded at 64 by 64 and rounded. Without one,
                // the rounded thumbnail uses iconKey, or the icon name built from the member label
                // when iconKey is null.
                if (mem.customBitmap == null) {
                    imgMember.setImageDrawable(app.iconSet.roundedThumbnail(mem.iconKey == null ? iconName : mem.iconKey, iconName));
                } else {
                    imgMember.setImageDrawable(app.iconSet.roundedBitmap(app.iconSet.bitmapFromString(mem.customBitmap, 64, 64, app.iconSet.crossBitmap)));
                }
            }
            ((TextView) layout.findViewById(R.id.txtMemberLabel)).setText(device.label);

            txtDeviceDetailMotionMore = (TextView) layout.findViewById(R.id.txtDeviceDetailMotionMore);
            txtMotionReport = (TextView) layout.findViewById(R.id.txtMotionReport);
            // Each tap starts a new thread, so repeated taps run several threads writing to the
            // same label.
            txtMotionReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new MotionMoreThread2(MemberDetailDialog.this, txtDeviceDetailMotionMore).start();
                }
            });
            if (showMotionLog) {
                new MotionMoreThread2(this, txtDeviceDetailMotionMore).start();
            }
        } catch (Exception ex) {
            // Any failure is only logged, so a dialog already shown stays open with whatever was
            // filled in so far.
            app.logException(sReportName, ex, null);
        }
    }

    /**
     * The member's last motion state, summary and chart, one to a line; lines without a value
     * are left out.
     */
    public String buildMotionLog() {
        StringBuilder output = new StringBuilder("");
        MotionMonitor.DeviceStatus motion = device.motionInfo;
        // The order is fixed: state, then summary, then chart.
        for (String line : new String[]{motion.motionStateStr, motion.motionSummary, motion.motionChart}) {
            // Null and empty strings are skipped, and the newline goes only between kept lines.
            // For example, state "Walking", summary null and chart "" give just "Walking"; with
            // all three empty the result is "".
            if (line != null && line.length() > 0) {
                if (output.length() > 0) {
                    output.append("\n");
                }
                output.append(line);
            }
        }
        return output.toString();
    }
}
