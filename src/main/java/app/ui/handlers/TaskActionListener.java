/*
 * Turns a click on one task action button into a preview task record and opens it in a new
 * EditTaskDialog. The action code given at construction picks a switch branch. Most branches
 * create a record through the task template table, fill in localized labels for the controls that
 * action uses (start, cancel, finish, photo, notes or number), and OR matching bits into its
 * flags. Code 999 and any code without a case hand the work to TaskHelper builders instead. The
 * page and group come from the host dialog, whose popup is dismissed and cleared once the edit
 * dialog exists.
 */
package app.ui.handlers;

import android.view.View;

import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Listener for the task action buttons of the task dialog.
 * Builds a preview task for the chosen action and opens it in a new edit dialog.
 */
public class TaskActionListener implements View.OnClickListener {
    /**
     * Supplies the page, group, app and popup used on click; its dialog must still be set when the
     * click arrives, because onClick dismisses it without checking for null.
     */
    public final SelectTaskTemplateDialog host;
    /**
     * Passed unchanged to whichever task builder the action code selects, except the default
     * builder, which does not receive them.
     */
    public final String taskId, taskType;
    /**
     * Chooses the switch branch in onClick and is also passed to newTask and buildTask as their
     * fourth argument.
     */
    public final int actionCode;

    /**
     * Only stores its arguments; nothing is looked up or built until the button is clicked.
     */
    public TaskActionListener(SelectTaskTemplateDialog host, String taskId, String taskType, int actionCode) {
        this.host = host;
        this.taskId = taskId;
        this.taskType = taskType;
        this.actionCode = actionCode;
    }

    @Override
    public void onClick(View v) {
        // The page the edit dialog is opened on; it is read before the host popup is dismissed.
        GroupPage groupPage = host.taskTemplate;

        // preview task
        LocalDatabase.TaskTemplateTable.TaskRecord previewTask = null;
        // The helper provides both the task table, through its app, and the Context that resolves
        // every string resource below.
        TaskHelper h = host.app.taskHelper;
        String taskId = this.taskId;
        String taskType = this.taskType;
        // The action code doubles as the fourth argument to newTask, so a record built for code
        // 203 receives 203 there.
        int taskResId = this.actionCode;
        LevActivity_Main.MobilityGroup group = host.groupAdded;
        // each flag bit enables the button or field whose label is set along with it
        switch (taskResId) {
            // Across the branches each label pairs with one bit: cancelLabel with 0x800,
            // startLabel with 0x1000, photoLabel with 0x8000000, notesLabel with 0x20000000,
            // numberLabel with 0x80000000 and finishLabel with 0x40000, which every newTask branch
            // sets; code 1 therefore carries only 0x40000.
            case 1:
                previewTask = h.app.localDatabase.taskTemplates.newTask(group, taskId, taskType, taskResId);
                previewTask.finishLabel = h.context.getString(R.string.edittask_label_action_complete);
                // Using |= keeps any bits that newTask already placed in flags.
                previewTask.flags |= 0x40000L;
                break;
            case 102:
                previewTask = h.app.localDatabase.taskTemplates.newTask(group, taskId, taskType, taskResId);
                previewTask.startLabel = h.context.getString(R.string.edittask_label_action_start);
                previewTask.cancelLabel = h.context.getString(R.string.edittask_label_action_cancel);
                previewTask.finishLabel = h.context.getString(R.string.edittask_label_action_complete);
                previewTask.photoLabel = h.context.getString(R.string.edittask_label_action_photo);
                previewTask.notesLabel = h.context.getString(R.string.edittask_label_action_notes_optional);
                // For code 102 the five bits combine to 0x28041800: 0x800 | 0x1000 gives 0x1800,
                // adding 0x40000 gives 0x41800, then 0x8000000 and 0x20000000 raise it to
                // 0x28041800.
                previewTask.flags |= 0x800L | 0x1000L | 0x8000000L | 0x20000000L | 0x40000L;
                break;
            case 301:
                previewTask = h.app.localDatabase.taskTemplates.newTask(group, taskId, taskType, taskResId);
                previewTask.startLabel = h.context.getString(R.string.edittask_label_action_start_monitor_temperature);
                previewTask.finishLabel = h.context.getString(R.string.edittask_label_action_end_monitor_temperature);
                previewTask.photoLabel = h.context.getString(R.string.edittask_label_action_photo_cargo);
                previewTask.notesLabel = h.context.getString(R.string.edittask_label_action_food_type_optional);
                previewTask.numberLabel = h.context.getString(R.string.edittask_label_action_long);
                // The L suffix on 0x80000000L matters: as an int literal it is negative and would
                // widen to 0xFFFFFFFF80000000L, setting every upper bit of the long as well.
                previewTask.flags |= 0x1000L | 0x8000000L | 0x20000000L | 0x80000000L | 0x40000L;
                break;
            case 999:
                // Code 999 skips the label and flag setup here; buildTask receives the same id,
                // type, code and group plus null, and whatever it returns is previewed as it is.
                previewTask = h.buildTask(taskId, taskType, taskResId, group, null);
                break;
            case 201:
                previewTask = h.app.localDatabase.taskTemplates.newTask(group, taskId, taskType, taskResId);
                previewTask.cancelLabel = h.context.getString(R.string.edittask_label_action_cancel);
                previewTask.finishLabel = h.context.getString(R.string.btn_confirm);
                previewTask.photoLabel = h.context.getString(R.string.edittask_label_action_photo);
                previewTask.flags |= 0x800L | 0x8000000L | 0x40000L;
                break;
            case 202:
                previewTask = h.app.localDatabase.taskTemplates.newTask(group, taskId, taskType, taskResId);
                previewTask.startLabel = h.context.getString(R.string.edittask_label_action_start);
                previewTask.cancelLabel = h.context.getString(R.string.edittask_label_action_cancel);
                previewTask.finishLabel = h.context.getString(R.string.btn_finish);
                previewTask.photoLabel = h.context.getString(R.string.edittask_label_action_photo);
                previewTask.flags |= 0x800L | 0x1000L | 0x8000000L | 0x40000L;
                break;
            case 203:
                previewTask = h.app.localDatabase.taskTemplates.newTask(group, taskId, taskType, taskResId);
                previewTask.cancelLabel = h.context.getString(R.string.edittask_label_action_cancel);
                previewTask.finishLabel = h.context.getString(R.string.btn_confirm);
                previewTask.numberLabel = h.context.getString(R.string.edittask_label_action_drink_long);
                previewTask.flags |= 0x800L | 0x80000000L | 0x40000L;
                break;
            case 204:
                previewTask = h.app.localDatabase.taskTemplates.newTask(group, taskId, taskType, taskResId);
                previewTask.cancelLabel = h.context.getString(R.string.edittask_label_action_cancel);
                previewTask.finishLabel = h.context.getString(R.string.btn_confirm);
                previewTask.photoLabel = h.context.getString(R.string.edittask_label_action_photo);
                previewTask.notesLabel = h.context.getString(R.string.edittask_label_action_notes_optional);
                previewTask.flags |= 0x800L | 0x8000000L | 0x20000000L | 0x40000L;
                break;
            case 205:
            // Codes 205 to 208 fall through to one branch, so their records differ only in the
            // code passed to newTask.
            case 206:
            case 207:
            case 208:
                previewTask = h.app.localDatabase.taskTemplates.newTask(group, taskId, taskType, taskResId);
                previewTask.cancelLabel = h.context.getString(R.string.edittask_label_action_cancel);
                previewTask.finishLabel = h.context.getString(R.string.btn_confirm);
                previewTask.flags |= 0x800L | 0x40000L;
                break;
            case 209:
                previewTask = h.app.localDatabase.taskTemplates.newTask(group, taskId, taskType, taskResId);
                previewTask.startLabel = h.context.getString(R.string.edittask_label_action_start);
                previewTask.cancelLabel = h.context.getString(R.string.edittask_label_action_cancel);
                previewTask.finishLabel = h.context.getString(R.string.btn_finish);
                previewTask.numberLabel = h.context.getString(R.string.edittask_label_action_distance_km_optional);
                previewTask.flags |= 0x800L | 0x1000L | 0x80000000L | 0x40000L;
                break;
            case 210:
                previewTask = h.app.localDatabase.taskTemplates.newTask(group, taskId, taskType, taskResId);
                previewTask.startLabel = h.context.getString(R.string.edittask_label_action_start);
                previewTask.cancelLabel = h.context.getString(R.string.edittask_label_action_cancel);
                previewTask.finishLabel = h.context.getString(R.string.btn_finish);
                previewTask.photoLabel = h.context.getString(R.string.edittask_label_action_photo);
                previewTask.flags |= 0x800L | 0x1000L | 0x8000000L | 0x40000L;
                break;
            case 211:
                previewTask = h.app.localDatabase.taskTemplates.newTask(group, taskId, taskType, taskResId);
                previewTask.startLabel = h.context.getString(R.string.edittask_label_action_start);
                previewTask.cancelLabel = h.context.getString(R.string.edittask_label_action_cancel);
                previewTask.finishLabel = h.context.getString(R.string.btn_finish);
                previewTask.notesLabel = h.context.getString(R.string.edittask_label_action_notes_optional);
                previewTask.flags |= 0x800L | 0x1000L | 0x20000000L | 0x40000L;
                break;
            case 212:
            case 213:
            case 214:
                previewTask = h.app.localDatabase.taskTemplates.newTask(group, taskId, taskType, taskResId);
                previewTask.startLabel = h.context.getString(R.string.edittask_label_action_start);
                previewTask.cancelLabel = h.context.getString(R.string.edittask_label_action_cancel);
                previewTask.finishLabel = h.context.getString(R.string.btn_finish);
                previewTask.photoLabel = h.context.getString(R.string.edittask_label_action_photo);
                previewTask.notesLabel = h.context.getString(R.string.edittask_label_action_notes_optional);
                previewTask.flags |= 0x800L | 0x1000L | 0x8000000L | 0x20000000L | 0x40000L;
                break;
            case 215:
            case 216:
                previewTask = h.app.localDatabase.taskTemplates.newTask(group, taskId, taskType, taskResId);
                previewTask.cancelLabel = h.context.getString(R.string.edittask_label_action_cancel);
                previewTask.finishLabel = h.context.getString(R.string.btn_confirm);
                previewTask.notesLabel = h.context.getString(R.string.edittask_label_action_notes_optional);
                previewTask.flags |= 0x800L | 0x20000000L | 0x40000L;
                break;
            case 217:
                previewTask = h.app.localDatabase.taskTemplates.newTask(group, taskId, taskType, taskResId);
                // Code 217 sets the same bits as 215 and 216 and differs only in labelling its
                // cancel and finish controls with the no and yes strings.
                previewTask.cancelLabel = h.context.getString(R.string.btn_no);
                previewTask.finishLabel = h.context.getString(R.string.btn_yes);
                previewTask.notesLabel = h.context.getString(R.string.edittask_label_action_notes_optional);
                previewTask.flags |= 0x800L | 0x20000000L | 0x40000L;
                break;
            case 218:
                previewTask = h.app.localDatabase.taskTemplates.newTask(group, taskId, taskType, taskResId);
                previewTask.cancelLabel = h.context.getString(R.string.edittask_label_action_cancel);
                previewTask.finishLabel = h.context.getString(R.string.btn_confirm);
                previewTask.photoLabel = h.context.getString(R.string.edittask_label_action_photo);
                previewTask.notesLabel = h.context.getString(R.string.edittask_label_action_string);
                previewTask.flags |= 0x800L | 0x8000000L | 0x20000000L | 0x40000L;
                break;
            case 219:
                previewTask = h.app.localDatabase.taskTemplates.newTask(group, taskId, taskType, taskResId);
                // String.format fills only the two %s slots; $p and $TE have no % before them, so
                // they stay in the text literally, giving the goto text, a space and $p, a line
                // break, then the ETA text, a space and $TE.
                previewTask.description = String.format("%s $p\n%s $TE", h.context.getString(R.string.story_event_goto), h.context.getString(R.string.story_event_eta));
                previewTask.startLabel = h.context.getString(R.string.edittask_label_action_start);
                previewTask.cancelLabel = h.context.getString(R.string.edittask_label_action_cancel);
                previewTask.finishLabel = String.format("%s $p", h.context.getString(R.string.edittask_label_action_arrive));
                previewTask.notesLabel = h.context.getString(R.string.edittask_label_action_notes_optional);
                previewTask.flags |= 0x800L | 0x1000L | 0x20000000L | 0x40000L;
                break;
            case 220:
                previewTask = h.app.localDatabase.taskTemplates.newTask(group, taskId, taskType, taskResId);
                // Three lines, each a localized prefix followed by its literal $ token; the start
                // and finish labels below repeat the first two lines.
                previewTask.description = String.format("%s $f\n%s $p\n%s $TE", h.context.getString(R.string.edittask_label_action_depart), h.context.getString(R.string.edittask_label_action_arrive), h.context.getString(R.string.story_event_eta));
                previewTask.startLabel = String.format("%s $f", h.context.getString(R.string.edittask_label_action_depart));
                previewTask.cancelLabel = h.context.getString(R.string.edittask_label_action_cancel);
                previewTask.finishLabel = String.format("%s $p", h.context.getString(R.string.edittask_label_action_arrive));
                previewTask.notesLabel = h.context.getString(R.string.edittask_label_action_notes_optional);
                previewTask.flags |= 0x800L | 0x1000L | 0x20000000L | 0x40000L;
                break;
            case 221:
                previewTask = h.app.localDatabase.taskTemplates.newTask(group, taskId, taskType, taskResId);
                previewTask.cancelLabel = h.context.getString(R.string.edittask_label_action_cancel);
                previewTask.finishLabel = h.context.getString(R.string.btn_ok);
                previewTask.flags |= 0x800L | 0x40000L;
                break;
            case 222:
            case 223:
            case 224:
                previewTask = h.app.localDatabase.taskTemplates.newTask(group, taskId, taskType, taskResId);
                previewTask.startLabel = h.context.getString(R.string.edittask_label_action_start);
                previewTask.cancelLabel = h.context.getString(R.string.edittask_label_action_cancel);
                previewTask.finishLabel = h.context.getString(R.string.btn_finish);
                previewTask.photoLabel = h.context.getString(R.string.edittask_label_action_photo);
                previewTask.notesLabel = h.context.getString(R.string.edittask_label_action_notes_optional);
                previewTask.flags |= 0x800L | 0x1000L | 0x8000000L | 0x20000000L | 0x40000L;
                break;
            default:
                // Any code without a case, including zero or negative values, gets the custom task
                // built from the group alone; taskId, taskType and the code are not passed to it.
                previewTask = h.buildCustom1Task(group, null);
                break;
        }

        // open the preview task in a new edit dialog
        new EditTaskDialog(groupPage, previewTask, true, false, false);
        host.dialog.dismiss(); // release the panel
        // Dismissing has to come first, since the host no longer holds the dialog after this
        // assignment.
        host.dialog = null;
    }
}
