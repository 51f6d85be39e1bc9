/*
 * Reloads a group page's story events from the local database and redraws the headers. It posts
 * RenderPlaceButtonsRunnable to the root view, shows the wait spinner and pauses when the story
 * section is expanded, and counts the group's unacknowledged events. The count decides whether the
 * section's filter is applied and whether unacknowledged events are queried first; the cursor, at
 * most 100 events newest first, goes to populateStoryEventsFromLocal with a flag saying it holds
 * only unacknowledged events.
 */
package app.ui.handlers;

import android.database.Cursor;

import app.ui.handlers.GroupLayoutController.DetailSection;

public class SyncRunnable implements Runnable {
    public final GroupPage parent; public final String tag;

    public SyncRunnable(GroupPage parent, String tag) {
        this.parent = parent;
        this.tag = tag;
    }

    @Override
    public void run() {
        if ( null == parent.app.mainActivity ) {
            parent.logger.log( tag + "myActivityMain == null");
            return;
        }
        try {
            parent.logger.log(tag + "Start");
            if (null == parent.rootView) {
                parent.logger.log(tag + "vroot == null");
            } else {
                DetailSection target = parent.myGroup.groupPage.groupController.storySection;
                parent.rootView.post( new RenderPlaceButtonsRunnable( this, target ));
                if( target.expanded ) {
                    parent.showWaitSpinner(true);
                    parent.logger.sleep(200);
                }
                target.unackAlertCount = parent.app.localDatabase.storyEvents.countUnacked( parent.myGroup.groupId );
                StringBuilder selection = new StringBuilder("");
                // e.g. groupId 12 gives " (RegGroupID=12)"; whereClause is appended directly after
                // it, so it has to carry its own leading AND or be empty.
                selection.append( String.format(" (RegGroupID=%d)", parent.myGroup.groupId ) );
                Cursor rc;
                boolean hasUnacks = false;
                // The event filter only applies when there are no unacknowledged events.
                if( 0 == target.unackAlertCount ) {
                    parent.logger.log( tag.concat("UnAckCountAll == 0, AndFilterWhere=").concat( target.whereClause ) );
                    selection.append( target.whereClause );
                } else {
                    parent.logger.log( String.format( parent.app.locale, "%s UnAckCountAll == %d, AndFilterWhere=%s IGNORED", tag, target.unackAlertCount, target.whereClause ));
                }
                String sel = selection.toString();
                parent.logger.log( String.format( parent.app.locale, "%s Select: %s", tag, sel ));
                // When the count is positive only unacknowledged events are queried; if that
                // returns no rows the cursor is closed and replaced by the plain group query, and
                // hasUnacks stays false.
                if( target.unackAlertCount > 0 ) {
                    rc = parent.app.localDatabase.storyEvents.query(sel + " AND (AckTimestamp_ms IS NULL)", "EventTimestamp_ms DESC", "100");
                    rc.moveToFirst();
                    hasUnacks = rc.getCount() > 0;
                    if(!hasUnacks ) {
                        rc.close();
                        rc = parent.app.localDatabase.storyEvents.query(sel, "EventTimestamp_ms DESC", "100");
                    }
                } else {
                    // With nothing unacknowledged, the selection already includes the section's
                    // filter.
                    rc = parent.app.localDatabase.storyEvents.query(sel, "EventTimestamp_ms DESC", "100");
                }
                GroupPage.populateStoryEventsFromLocal(parent, rc, hasUnacks);
                // The main activity is checked again here since it was last checked before the
                // reload.
                if (null != parent.app.mainActivity) {
                    parent.app.mainActivity.showHideAlertFab(false);
                    parent.redrawStoryHeader();
                    parent.redrawTasksHeader();
                } else {
                    parent.logger.log(tag + "myActivityMain == null");
                }
            }
        } catch( Exception e ) {
            parent.app.logException(tag, e, null);
        }
        // Reached after success or a caught exception, so the spinner is hidden either way; only
        // the early return skips it.
        parent.showWaitSpinner(false);
    }
}
