/*
 * Draws a group's places into the journey section's places grid. It reads up to placeCount rows
 * from the cursor through the places table, inflates one cell per row with a colour swatch and a
 * toggle button, and stores the PlaceRow in the button's tag for PlaceClickListener and the
 * long-press handler. After filling the grid it invalidates the cells, refreshes the selection and
 * reapplies the map home place; the cursor is never closed in this class.
 */
package app.ui.handlers;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.ui.handlers.GroupLayoutController.JourneySection;
import app.ui.handlers.LocalDatabase.GroupPlacesTable;
import app.ui.handlers.LocalDatabase.GroupPlacesTable.PlaceRow;
import com.torrenia.mobility.trustedlocationaid.R;

public class RenderGroupPlacesRunnable implements Runnable {
    public final String tag;
    public final int placeCount;
    public final Cursor cursor;
    public final GroupPlacesTable placesTable;
    public final GroupPage parent;

    public RenderGroupPlacesRunnable(GroupPage parent, String tag, int placeCount, Cursor cursor, GroupPlacesTable placesTable) {
        this.parent = parent;
        this.tag = tag;
        this.placeCount = placeCount;
        this.cursor = cursor;
        this.placesTable = placesTable;
    }

    @Override
    public void run() {
        // Without a main activity nothing is drawn and the grid keeps its previous cells.
        if ( null == parent.app.mainActivity ) {
            parent.logger.log( tag + "myActivityMain == null");
            return;
        }
        try {
            final JourneySection target = parent.groupController.placesSection;
            // The section's host is set to this page's group before any cell is built.
            target.host = parent.myGroup;
            try {
                // Compute fixed pixel width for this cell.
                int numberOfColumns = target.placesGrid.getColumnCount();
                int cellWidthDp;
                parent.groupController.getClass();
                parent.groupController.getClass();
                // The small icon size times the column count, less 10, is split across the columns
                // and 4 more is taken off each cell; e.g. iconSizeSmall 64 with 3 columns gives
                // (192 - 10) / 3 - 4 = 56.67, truncated to 56 dp.
                cellWidthDp = (int) ((parent.groupController.iconSizeSmall * numberOfColumns - 10.0F)/ numberOfColumns - 4.0F);
                // Converted with the scaled density, so at 2.0 a 56 dp cell becomes 112 px.
                int cellWidthPx = (int) (cellWidthDp * parent.app.displayMetrics.scaledDensity);
                target.menuGrid.setVisibility(View.VISIBLE);
                int nogp = placeCount;
                LayoutInflater inflater = LayoutInflater.from( parent.context );
                // Clearing the grid first means a rerun replaces the cells instead of appending to
                // them.
                target.placesGrid.removeAllViewsInLayout();
                // An empty cursor skips drawing, invalidation, selection refresh and home-place
                // reapplying, leaving the grid empty.
                if (cursor.moveToFirst()) {
                    for (int r = 0; r < placeCount; r++) {
                        PlaceRow rc = placesTable.rowFromCursor(cursor); // Read the place at the cursor and display it in a cell.
                        // A null row returns at once: cells already added stay, but the
                        // invalidate, selection and home-place steps below are skipped.
                        if (null == rc) {
                            parent.logger.log(String.format(parent.app.locale, "%s r=%d, rc == null", tag, r));
                            return;
                        }
                        rc.rowNumber = r; // Set the row number.
                        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.list_item_place, null);
                        target.placesGrid.addView(layout);
                        LinearLayout lpl = layout.findViewById(R.id.llPlace);
                        lpl.setVisibility(View.VISIBLE);
                        TextView colourView = layout.findViewById(R.id.txtPlaceColour);
                        // A null, negative or out-of-range colour index falls back to colour 0,
                        // e.g. index 9 with 8 place colours uses colour 0.
                        int pc = ((rc.colourIndex != null) ? rc.colourIndex.intValue() : 0);
                        if (pc < 0) pc = 0;
                        if (pc >= parent.app.iconSet.placeColours.length) pc = 0;
                        parent.app.setViewBackground(colourView, parent.app.iconSet.placeColours[pc]);
                        ToggleButton button = layout.findViewById(R.id.tbPlace);
                        parent.app.setPlaceLeftDrawable(button, rc.iconKey);
                        button.setText(rc.placeLabel);
                        button.setTextOn(rc.placeLabel);
                        button.setTextOff(rc.placeLabel);
                        button.setTag(rc); // Retrieve this in the OnClickListener code.
                        lpl.setTag(button);
                        button.setOnClickListener(new PlaceClickListener(this, target));
                        // A long press makes the pressed place the map home place; the button is
                        // unchecked and then checked again, and returning true keeps the normal
                        // click listener from also running.
                        button.setOnLongClickListener( new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                final ToggleButton button = (ToggleButton) view;
                                button.setChecked(false);
                                PlaceRow rc = (PlaceRow) button.getTag();
                                if (null != rc) {
                                    if( null != rc.placeId )
                                        target.setMapHomePlace( rc.placeId );
                                }
                                button.setChecked(true);
                                return true; // Consume the long press.
                            }
                        });
                        // A cell starts checked only for the current map home place; a null
                        // placeId or mapHomePlaceId throws here into the inner handler.
                        button.setChecked( rc.placeId.longValue() == target.mapHomePlaceId.longValue() );
                        parent.groupController.setViewWidth( button, cellWidthPx );
                        // Ends the loop early when the cursor has fewer rows than placeCount.
                        if (!cursor.moveToNext()) break;
                    }
                    target.placesGrid.setTag(null);
                    for (int r = 0; r < placeCount; r++) {
                        target.placesGrid.getChildAt(r).invalidate();
                    }
                    target.placesGrid.invalidate();
                    parent.logger.log(String.format(parent.app.locale, "%s NoOfGroupPlaces=%d gridGroupSectionPlaces.getChildCount()=%d", tag, nogp, target.placesGrid.getChildCount()));
                    // The selection is refreshed and the home place reapplied only after every
                    // cell exists, so both can reach the new buttons.
                    target.refreshSelection();
                    target.setMapHomePlace( target.mapHomePlaceId );
                }
            } catch( Exception e ) {
                // Failures while building the grid are logged with an inner suffix, apart from
                // failures reaching the section.
                parent.app.logException(tag + "vroot.post.run inner: ", e, null);
            }
        } catch( Exception e ) {
            parent.app.logException(tag + "vroot.post.run: ", e, null);
        }
    }
}
