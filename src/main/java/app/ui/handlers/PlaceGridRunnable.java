/*
 * Rebuilds the select-place dialog's grid from a database cursor. It inflates one toggle row per
 * place and wires each toggle to record the chosen place and close the dialog. The caller supplies
 * the cursor, the expected place count and the table that reads rows from it. Reading starts from
 * the cursor's first row. The main activity must exist, and failures are logged rather than
 * thrown.
 */
package app.ui.handlers;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torrenia.mobility.trustedlocationaid.R;

public class PlaceGridRunnable implements Runnable {
    public final SelectPlaceDialog host;
    public final String logTag;
    /**
     * Number of places the caller expects. It caps the build loop and sets how many grid children
     * are invalidated afterward.
     */
    public final int count;
    public final Cursor cursor;
    public final LocalDatabase.GroupPlacesTable places;

    public PlaceGridRunnable(SelectPlaceDialog hostIn, String logTagIn
            , int countIn
            , Cursor cursorIn
            , LocalDatabase.GroupPlacesTable placesIn) {
        this.host = hostIn;
        this.logTag = logTagIn;
        this.count = countIn;
        this.cursor = cursorIn;
        this.places = placesIn;
    }

    @Override
    public void run() {
        // Without the main activity the grid is left untouched.
        if (host.app.mainActivity == null) {
            host.logger.log(logTag + "myActivityMain == null");
            return;
        }
        try {
            // The column count is read from the grid, then replaced by the group controller's
            // gridColumns when group info is present.
            int nCols = host.placeGrid.getColumnCount();

            if (host.groupInfo != null) {
                host.groupInfo.groupController.getClass();
                host.groupInfo.groupController.getClass();
                nCols = host.groupInfo.groupController.gridColumns;
            }

            float scale = host.app.displayMetrics.scaledDensity;

            int NoOfGroupPlaces = this.count;
            LayoutInflater is = LayoutInflater.from(host.context);
            ToggleButton tb = null;
            // Old children are removed first so that running this again does not append a second
            // copy of every place.
            host.placeGrid.removeAllViewsInLayout();

            LinearLayout llPlace;
            LinearLayout llPlaceRow;
            TextView txtPlaceColour;
            // On an empty cursor, moveToFirst returns false and the whole build is skipped. The
            // grid is then left empty with its visibility unchanged.
            boolean hasRow = cursor.moveToFirst();
            if (hasRow) {
                LocalDatabase.GroupPlacesTable.PlaceRow rc;
                int row = 0;
                // The loop stops after count rows or when the cursor runs out, whichever comes
                // first. For example, with count 5 and 3 rows, three rows are built and the loop
                // breaks after the third moveToNext.
                while (row < this.count) {
                    rc = places.readRow(cursor);
                    // An unreadable row aborts the rest of the run. Rows already added stay in the
                    // grid, and the grid is not made visible.
                    if (rc == null) {
                        host.logger.log(String.format(host.app.locale, "%s r=%d, rc == null", logTag, row));
                        return;
                    }
                    // rowIndex records the place's position in the grid, starting at 0.
                    rc.rowIndex = row;
                    llPlace = (LinearLayout) is.inflate(R.layout.list_item_place, null);
                    host.placeGrid.addView(llPlace);
                    llPlaceRow = (LinearLayout) llPlace.findViewById(R.id.llPlace);
                    llPlaceRow.setVisibility(View.VISIBLE);
                    txtPlaceColour = (TextView) llPlace.findViewById(R.id.txtPlaceColour);

                    // Out-of-range colours fall back to drawable 0. For example, with 8 colour
                    // drawables, null, -3 and 8 all become 0, while 2 stays 2.
                    int placeColourZ = rc.colour != null ? rc.colour.intValue() : 0;
                    if (placeColourZ < 0) placeColourZ = 0;
                    if (placeColourZ >= host.app.iconSet.colourDrawables.length) placeColourZ = 0;
                    host.app.setViewBackground(
                            txtPlaceColour,
                            host.app.iconSet.colourDrawables[placeColourZ]
                    );

                    tb = (ToggleButton) llPlace.findViewById(R.id.tbPlace);
                    host.app.setPlaceLeftDrawable(tb, rc.iconId);
                    tb.setText(rc.placeLabel);
                    tb.setTextOn(rc.placeLabel);
                    tb.setTextOff(rc.placeLabel);
                    // The tags form a chain: row layout to toggle, toggle to PlaceRow. The click
                    // handler reads the PlaceRow back from the toggle's tag.
                    tb.setTag(rc);
                    llPlaceRow.setTag(tb);

                    tb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LocalDatabase.GroupPlacesTable.PlaceRow rc = (LocalDatabase.GroupPlacesTable.PlaceRow) ((ToggleButton) v).getTag();

                            host.logger.log(String.format(host.app.locale
                                    , "%s rc.PlaceID=%d rc.PlaceLabel=%s rc.PlaceName=%s"
                                    , logTag
                                    , rc.placeId
                                    , rc.placeLabel
                                    , rc.placeName
                            ));
                            // When a completion callback exists, the positive button is disabled,
                            // the chosen place is stored on the edit-task dialog, and onDone is
                            // posted 150 ms later. It therefore runs after the close below.
                            if (host.onDone != null) {
                                host.dialog.positiveButton.setEnabled(false);
                                host.app.editTaskDialog.selectedPlace = rc;
                                host.view.invalidate();
                                host.view.postDelayed(host.onDone, 150);
                            }
                            host.getClass();
                            // The dialog closes on every place tap, whether or not a callback was
                            // set.
                            host.dialog.close();
                        }
                    });
                    // The break comes before row++, so row stays the index of the last row built.
                    hasRow = cursor.moveToNext();
                    if (!hasRow) {
                        break;
                    }

                    row++;
                }
                host.placeGrid.setTag(null);

                row = 0;
                // Invalidates the first NoOfGroupPlaces children one by one, which expects that
                // many rows to have been added.
                while (row < NoOfGroupPlaces) {
                    host.placeGrid.getChildAt(row).invalidate();
                    row++;
                }
                host.placeGrid.setVisibility(View.VISIBLE);
                host.placeGrid.invalidate();
                host.logger.log(String.format(host.app.locale
                        , "%s NoOfGroupPlaces=%d gridSelectPlace.getChildCount()=%d"
                        , logTag
                        , NoOfGroupPlaces
                        , host.placeGrid.getChildCount()
                ));

            }

        } catch (Exception ex) {
            // Logging is wrapped again so that a failure while logging is reported under the
            // shorter tag.
            try {
                host.app.logException(logTag + "vroot.post.run inner: ", ex, null);

            } catch (Exception ex2) {
                host.app.logException(logTag + "vroot.post.run: ", ex2, null);
            }
        }
    }
}
