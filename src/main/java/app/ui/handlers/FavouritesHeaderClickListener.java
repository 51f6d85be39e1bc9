package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Toggles the favourites section from its header. An open section only refreshes the layout; a
 * closed one opens after the other sections are closed.
 */
public class FavouritesHeaderClickListener implements View.OnClickListener {
    public final GroupLayoutController.FavouritesSection owner;
    public final String logTag;

    public FavouritesHeaderClickListener(GroupLayoutController.FavouritesSection owner, GroupLayoutController grid, String logTag) {
        this.owner = owner;
        this.logTag = logTag;
    }

    @Override
    public void onClick(View v) {
        try {
            boolean wasVisible = owner.detailLayout.getVisibility() == View.VISIBLE;
            owner.grid.app.logAction(logTag, "pressed llGroupSectionFavourites" + (wasVisible ? " HIDE" : " SHOW"), ActionLog.ACTION_CLICK, R.id.llGroupSectionFavourites);
            if (wasVisible) {
                owner.grid.refreshLayout();
            } else {
                owner.grid.closeOtherSections();
                owner.grid.refreshSections();
                owner.expand();
            }
        } catch (Exception ex) {
            owner.grid.app.logException(logTag, ex, null);
        }
    }
}
