package app.ui.handlers;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ToggleButton;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Handles the send email button of the get help panel: it opens the mail apps with the help
 * title as the subject.
 */
public class SendEmailClickListener implements View.OnClickListener {
    public final GroupLayoutController.ActivityReportSection section;
    public final String tag;

    public SendEmailClickListener(GroupLayoutController.ActivityReportSection section, GroupLayoutController grid, String tag) {
        this.section = section;
        this.tag = tag;
    }

    @Override
    public void onClick(View view) {
        try {
            section.grid.app.logAction(tag, "pressed btnGetHelpSendEmail", ActionLog.ACTION_CLICK, R.id.btnGetHelpSendEmail);
            ((ToggleButton) view).setChecked(false);
            // ACTION_SENDTO with a bare "mailto:" keeps the chooser to mail apps.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_SUBJECT, section.grid.resources.getString(R.string.help_title));
            section.grid.app.mainActivity.startActivity(intent);
        } catch (Exception e) {
            section.grid.app.logException(tag, e, null);
        }
    }
}
