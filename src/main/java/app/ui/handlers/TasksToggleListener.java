package app.ui.handlers;

import android.view.View;

import com.torrenia.mobility.trustedlocationaid.R;

import app.log.ActionLog;
import app.ui.handlers.GroupLayoutController.AppAccessSection;

public class TasksToggleListener implements View.OnClickListener {
public final AppAccessSection owner;

@Override
public void onClick(View v) {
    try {
        // While firstClickTasks is set, the first click clears it and stores false under
        // "FirstClickTasks" with a synchronous commit. It then acts as a long click on the header
        // instead of toggling.
        if (owner.grid.app.firstClickTasks) {
            owner.grid.app.firstClickTasks = false;
            owner.grid.app.prefs.edit().putBoolean("FirstClickTasks", owner.grid.app.firstClickTasks).commit();
            owner.sectionHeaderLayout.performLongClick();
        } else {
            boolean wasVisible = owner.sectionDetailLayout.getVisibility() == View.VISIBLE;
            owner.grid.app.recordClick(logTag, "pressed llGroupSectionTasks" + (wasVisible ? " HIDE" : " SHOW"), ActionLog.CATEGORY_CLICK, R.id.llGroupSectionTasks);
            // Visible: layout refresh only. Hidden: all sections collapse and refresh before this
            // one opens.
            if (wasVisible) {
                owner.grid.refreshLayout();
            } else {
                owner.grid.closeOtherSections();
                owner.grid.refreshSections();
                owner.openSection();
            }

        }
    } catch (Exception ex) {
        owner.grid.app.logException(logTag, ex, null);
    }

}

public final String logTag;

public TasksToggleListener(AppAccessSection owner, GroupLayoutController groupController, final String logTag) {
    this.owner = owner;
    this.logTag = logTag;
}

}
