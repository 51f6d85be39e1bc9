/*
 * Handles a long press on the story section header. It logs the press and shows the section help,
 * titled with the section_story string, under the key "story". It then performs a normal click on
 * the section layout.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;
import app.ui.handlers.GroupLayoutController.DetailSection;

public class StorySectionLongClickListener implements View.OnLongClickListener {
    public final DetailSection owner;
    public final String logTag;

    public StorySectionLongClickListener(DetailSection owner, GroupLayoutController grid, String logTag) {
        this.owner = owner;
        this.logTag = logTag;
    }
    @Override
    public boolean onLongClick(View view) {

        owner.grid.app.logAction(logTag, "pressed(long) llGroupSectionStory",
                ActionLog.EVENT_CLICK, R.id.llGroupSectionStory);

        owner.grid.showSectionHelp(owner.grid.resources.getString(R.string.section_story), "story");
        owner.sectionLayout.performClick();
        // Returning true consumes the long press, so no separate click follows from the same
        // touch.
        return true;
    }
}
