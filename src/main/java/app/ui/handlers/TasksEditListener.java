package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Click handler for the tasks section's edit toggle: opens the template selection dialog.
 */
public class TasksEditListener implements View.OnClickListener
{
    public final GroupLayoutController.AppAccessSection section;
    public final String logTag;

    public TasksEditListener(GroupLayoutController.AppAccessSection Owner, GroupLayoutController ctrl, String logTag) {
        section = Owner;
        this.logTag = logTag;
    } //end constructor

    /**
     * The clicked view is cast, so this listener must only be attached to a ToggleButton. It is
     * unchecked before the template dialog opens.
     */
    @Override
    public void onClick(View clicked_button)
    {
        section.grid.app.logAction(logTag,
                "pressed tbTasksEditTasks", ActionLog.buttonPress, R.id.tbTasksEditTasks);
        ((ToggleButton) clicked_button).setChecked(false);

        // show the edit dialog
        new SelectTaskTemplateDialog(section.host, section.grid.app.mainActivity);

    } //endof void onClick(View clicked_button)
}
