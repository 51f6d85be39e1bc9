package app.ui.handlers;

import android.view.View;

import com.torrenia.mobility.trustedlocationaid.R;

import app.log.ActionLog;
import app.ui.handlers.GroupLayoutController.TasksSection;

public class TasksToggleListener implements View.OnClickListener {
public final TasksSection owner;

@Override
public void onClick(View v) {
    try {
        // While batterySaver is set, the first click clears it and stores false under
        // "FirstClickTasks" with a synchronous commit. It then acts as a long click on the header
        // instead of toggling.
        if (owner.groupController.app.batterySaver) {
            owner.groupController.app.batterySaver = false;
            owner.groupController.app.prefs.edit().putBoolean("FirstClickTasks", owner.groupController.app.batterySaver).commit();
            owner.sectionHeaderLayout.performLongClick();
        } else {
            boolean wasVisible = owner.sectionDetailLayout.getVisibility() == View.VISIBLE;
            owner.groupController.app.recordClick(logTag, "pressed llGroupSectionTasks" + (wasVisible ? " HIDE" : " SHOW"), ActionLog.CATEGORY_CLICK, R.id.llGroupSectionTasks);
            // Visible: layout refresh only. Hidden: all sections collapse and refresh before this
            // one opens.
            if (wasVisible) {
                owner.groupController.refreshLayout();
            } else {
                owner.groupController.collapseSections();
                owner.groupController.refreshSections();
                owner.openSection();
            }

        }
    } catch (Exception ex) {
        owner.groupController.app.logException(logTag, ex, null);
    }

}

public final String logTag;

public TasksToggleListener(TasksSection owner, GroupLayoutController groupController, final String logTag) {
    this.owner = owner;
    this.logTag = logTag;
}

}
