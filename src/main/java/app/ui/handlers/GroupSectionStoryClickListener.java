/*
 * Toggles a group's story detail section. The very first tap is turned into a long click on the
 * section. Later taps either collapse the section by refreshing the grid layout, or expand it
 * after closing the other sections. Any exception is logged rather than thrown.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class GroupSectionStoryClickListener implements View.OnClickListener {
    public final GroupLayoutController.DetailSection owner;
    public final String logTag;

    public GroupSectionStoryClickListener(GroupLayoutController.DetailSection DetailSectionIn, GroupLayoutController group, String logTagIn) {
        this.owner = DetailSectionIn;
        this.logTag = logTagIn;
    }

    @Override
    public void onClick(View v) {
        try {
            boolean hide;
            // firstClickStory is a one-time flag. It is cleared and saved with commit, so the
            // long-click path runs only once and stays off after restart.
            if (this.owner.grid.app.firstClickStory) {
                this.owner.grid.app.firstClickStory = false;
                this.owner.grid.app.prefs.edit().putBoolean("FirstClickStory", this.owner.grid.app.firstClickStory).commit();
                this.owner.sectionLayout.performLongClick();

            } else {
                // Visible detail means this tap collapses the section. Any other visibility
                // expands it.
                hide = this.owner.detailLayout.getVisibility() == View.VISIBLE;

                this.owner.grid.app.logAction(
                      this.logTag
                    , "pressed llGroupSectionStory" + (hide ? " HIDE" : " SHOW")
                    , ActionLog.UI_ACTION
                    , R.id.llGroupSectionStory);

                if (hide) {
                    this.owner.grid.refreshLayout();

                } else {
                    // If either unacknowledged-closed layout is showing, the filter-new button is
                    // checked before the section opens, so the opened section starts on that
                    // filter.
                    if (this.owner.unackClosedLayout.getVisibility() == View.VISIBLE
                    ||  this.owner.unackAlertClosedLayout.getVisibility() == View.VISIBLE
                    ) {
                        this.owner.filterNewButton.setChecked(true);
                    }
                    // The order matters: other sections close first, then all sections are
                    // refreshed, and only then is this section opened, so the refresh cannot
                    // collapse it again.
                    this.owner.grid.closeOtherSections();
                    this.owner.grid.refreshSections();
                    this.owner.openSection();
                }
            }

        } catch (Exception ex) {
            this.owner.grid.app.logException(this.logTag, ex, null);
        }
    }
}
