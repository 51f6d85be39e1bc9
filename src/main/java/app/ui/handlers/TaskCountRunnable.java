package app.ui.handlers;

import android.view.View;

import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Refreshes the headers of the four task sections with their row counts, e.g. a section with three
 * children shows "(3)". A section with zero rows keeps its current visibility, because nothing
 * here hides it.
 */
public class TaskCountRunnable implements Runnable {
    public final TaskDetailMenu dialogOwner;
    public final String tag;
    public final int templateCount;

    public TaskCountRunnable(TaskDetailMenu taskDetailMenu, String tag, int templateCount) {
        this.dialogOwner = taskDetailMenu;
        this.tag = tag;
        this.templateCount = templateCount;
    }

    @Override
    public void run() {
        try {
            dialogOwner.dueTasksLayout.setTag(null);
            int n = dialogOwner.dueTasksLayout.getChildCount();
            // n is the layout's child count, so every child view counts as one task. The label
            // text switches with useSimpleTaskLabels.
            dialogOwner.dueLabel.setText(String.format("%s (%d)", dialogOwner.app.useSimpleTaskLabels ? dialogOwner.resources.getString(R.string.tasks_now) : dialogOwner.resources.getString(R.string.tasks_my_tasks_due), n));
            if (n > 0)  dialogOwner.dueTasksLayout.setVisibility(View.VISIBLE);
            dialogOwner.dueTasksLayout.invalidate();
            // templateCount appears only in these log lines.
            dialogOwner.logger.log(String.format("%s NoOfTaskTemplates=%d llMyTasksDue.getChildCount()=%d", tag, templateCount, dialogOwner.dueTasksLayout.getChildCount()));

            dialogOwner.scheduledTasksLayout.setTag(null);
            n = dialogOwner.scheduledTasksLayout.getChildCount();
            dialogOwner.scheduledLabel.setText(String.format("%s (%d)", dialogOwner.app.useSimpleTaskLabels ? dialogOwner.resources.getString(R.string.tasks_later) : dialogOwner.resources.getString(R.string.tasks_my_tasks_scheduled), n));
            if (n > 0)
                dialogOwner.scheduledTasksLayout.setVisibility(View.VISIBLE);
            dialogOwner.scheduledTasksLayout.invalidate();
            dialogOwner.logger.log(String.format("%s NoOfTaskTemplates=%d llMyTasksScheduled.getChildCount()=%d", tag, templateCount, dialogOwner.scheduledTasksLayout.getChildCount()));

            dialogOwner.endedTasksLayout.setTag(null);
            n = dialogOwner.endedTasksLayout.getChildCount();
            dialogOwner.endedLabel.setText(String.format("%s (%d)", dialogOwner.app.useSimpleTaskLabels ? dialogOwner.resources.getString(R.string.tasks_done) : dialogOwner.resources.getString(R.string.tasks_my_tasks_ended), n));
            if (n > 0)
                dialogOwner.endedTasksLayout.setVisibility(View.VISIBLE);
            dialogOwner.endedTasksLayout.invalidate();
            dialogOwner.logger.log(String.format("%s NoOfTaskTemplates=%d llMyTasksEnded.getChildCount()=%d", tag, templateCount, dialogOwner.endedTasksLayout.getChildCount()));


            dialogOwner.notScheduledTasksLayout.setTag(null);
            n = dialogOwner.notScheduledTasksLayout.getChildCount();
            dialogOwner.notScheduledLabel.setText(String.format("%s (%d)", dialogOwner.app.useSimpleTaskLabels ? dialogOwner.resources.getString(R.string.tasks_not_today) : dialogOwner.resources.getString(R.string.tasks_my_tasks_not_scheduled), n));
            if (n > 0)
                dialogOwner.notScheduledTasksLayout.setVisibility(View.VISIBLE);
            dialogOwner.notScheduledTasksLayout.invalidate();
            dialogOwner.logger.log(String.format("%s NoOfTaskTemplates=%d llMyTasksNotScheduled.getChildCount()=%d", tag, templateCount, dialogOwner.notScheduledTasksLayout.getChildCount()));
            dialogOwner.memberTemplatesLayout.invalidate();
        } catch(Exception ex) {
            dialogOwner.app.logError(tag, ex, null);
        }
    }
}
