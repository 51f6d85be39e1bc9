/*
 * Refreshes the four task section headers of a TaskDetailMenu from the rows already in their
 * layouts. For each of the due, scheduled, ended and not-scheduled layouts it clears the tag,
 * counts the child views, writes the header as the section label followed by the count in
 * brackets, shows the layout if it has any rows and redraws it. simpleLabels picks the short label
 * set over the longer one. Any exception is logged with the given tag rather than thrown.
 */
package app.ui.handlers;

import android.view.View;

import com.torrenia.mobility.trustedlocationaid.R;

public class TaskCountRunnable implements Runnable {
    public final TaskDetailMenu dialogOwner;
    public final String tag;
    /**
     * Number of task templates, used only in the log lines.
     */
    public final int templateCount;

    public TaskCountRunnable(TaskDetailMenu taskDetailMenu, String tag, int templateCount) {
        this.dialogOwner = taskDetailMenu;
        this.tag = tag;
        this.templateCount = templateCount;
    }

    @Override
    public void run() {
        try {
            dialogOwner.dueLayout.setTag(null);
            int n = dialogOwner.dueLayout.getChildCount();
            // E.g. three due rows with simpleLabels on give the tasks_now text followed by (3).
            dialogOwner.dueText.setText(String.format("%s (%d)", dialogOwner.app.simpleLabels ? dialogOwner.resources.getString(R.string.tasks_now) : dialogOwner.resources.getString(R.string.tasks_my_tasks_due), n));
            // A layout is made visible when it has rows but is never hidden here, so an empty
            // section keeps whatever visibility it already had.
            if (n > 0)  dialogOwner.dueLayout.setVisibility(View.VISIBLE);
            dialogOwner.dueLayout.invalidate();
            dialogOwner.logger.log(String.format("%s NoOfTaskTemplates=%d llMyTasksDue.getChildCount()=%d", tag, templateCount, dialogOwner.dueLayout.getChildCount()));

            dialogOwner.scheduledLayout.setTag(null);
            n = dialogOwner.scheduledLayout.getChildCount();
            dialogOwner.scheduledText.setText(String.format("%s (%d)", dialogOwner.app.simpleLabels ? dialogOwner.resources.getString(R.string.tasks_later) : dialogOwner.resources.getString(R.string.tasks_my_tasks_scheduled), n));
            if (n > 0)
                dialogOwner.scheduledLayout.setVisibility(View.VISIBLE);
            dialogOwner.scheduledLayout.invalidate();
            dialogOwner.logger.log(String.format("%s NoOfTaskTemplates=%d llMyTasksScheduled.getChildCount()=%d", tag, templateCount, dialogOwner.scheduledLayout.getChildCount()));

            dialogOwner.endedLayout.setTag(null);
            n = dialogOwner.endedLayout.getChildCount();
            dialogOwner.endedText.setText(String.format("%s (%d)", dialogOwner.app.simpleLabels ? dialogOwner.resources.getString(R.string.tasks_done) : dialogOwner.resources.getString(R.string.tasks_my_tasks_ended), n));
            if (n > 0)
                dialogOwner.endedLayout.setVisibility(View.VISIBLE);
            dialogOwner.endedLayout.invalidate();
            dialogOwner.logger.log(String.format("%s NoOfTaskTemplates=%d llMyTasksEnded.getChildCount()=%d", tag, templateCount, dialogOwner.endedLayout.getChildCount()));


            dialogOwner.notScheduledLayout.setTag(null);
            n = dialogOwner.notScheduledLayout.getChildCount();
            dialogOwner.notScheduledText.setText(String.format("%s (%d)", dialogOwner.app.simpleLabels ? dialogOwner.resources.getString(R.string.tasks_not_today) : dialogOwner.resources.getString(R.string.tasks_my_tasks_not_scheduled), n));
            if (n > 0)
                dialogOwner.notScheduledLayout.setVisibility(View.VISIBLE);
            dialogOwner.notScheduledLayout.invalidate();
            dialogOwner.logger.log(String.format("%s NoOfTaskTemplates=%d llMyTasksNotScheduled.getChildCount()=%d", tag, templateCount, dialogOwner.notScheduledLayout.getChildCount()));
            // The parent container is redrawn once all four sections are updated.
            dialogOwner.memberTasksLayout.invalidate();
        } catch(Exception ex) {
            dialogOwner.app.logError(tag, ex, null);
        }
    }
}
