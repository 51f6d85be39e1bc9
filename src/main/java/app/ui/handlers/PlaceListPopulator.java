/*
 * Fills the place list of a SelectGotoPlaceDialog with one radio button per cursor row. Each
 * button copies the font, colour, text size, layout parameters and padding of the dialog's
 * template place radio. Clicking a row copies that place's id, label, address, note and tag into
 * the dialog, hides the free-text field and the list, clicks fromPlaceText and re-renders the
 * fields. It changes views, so it must run on the UI thread; errors are logged, not thrown.
 */
package app.ui.handlers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

public class PlaceListPopulator implements Runnable {
public void run() {
    try {

        Typeface font = owner.placeRadio.getTypeface();
        int colour = owner.placeRadio.getCurrentTextColor();

        float sizeInPx = owner.placeRadio.getTextSize();
        // getTextSize returns pixels while setTextSize(float) takes sp, so the size is divided by
        // scaled density: 42 px at scaled density 3.0 gives 14.
        float size = sizeInPx / owner.app.displayMetrics.scaledDensity;
        ViewGroup.LayoutParams layoutParams = owner.placeRadio.getLayoutParams();

        int paddingLeft = owner.placeRadio.getPaddingLeft();
        int paddingRight = owner.placeRadio.getPaddingRight();
        int paddingTop = owner.placeRadio.getPaddingTop();
        int paddingBottom = owner.placeRadio.getPaddingBottom();

        int places = count;

        Context context = owner.dialog.dialog.getContext();
        // Old rows are removed first; with an empty cursor the list stays empty and renderFields
        // is not called.
        owner.placeListLayout.removeAllViewsInLayout();
        if (cursor.moveToFirst()) {
            // At most count rows are added, and the loop ends early when the cursor runs out. A
            // count of 0 adds nothing but still re-renders.
            for (int r = 0; r < count; r++) {
                LocalDatabase.GroupPlacesTable.PlaceRow rc = adapter.rowFromCursor(cursor);
                // A null row stops the whole run: rows already added stay, and neither invalidate
                // nor renderFields runs.
                if (rc == null) {
                    owner.logger.log(String.format("%s r=%d, rc == null", logTag, r));
                    return;
                }
                rc.index = r;
                RadioButton button = new RadioButton(context);
                button.setTypeface(font);
                button.setTextColor(colour);
                button.setTextSize(size);
                button.setLayoutParams(layoutParams);
                button.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                button.setText(rc.label);
                // Both ids are unboxed, so a null one throws and lands in the catch. The matching
                // row becomes selectedPlaceRadio, with the goto radio as selectedRadio; every
                // other row is set unchecked.
                if (owner.gotoPlaceId.longValue() == rc.placeId.longValue()) {
                    owner.selectedRadio = owner.gotoPlaceRadio;
                    owner.selectedPlaceRadio = button;
                    owner.logger.log(String.format("%s Match PlaceID == %d", logTag, rc.placeId));
                } else {
                    button.setChecked(false);
                }
                button.setTag(rc);
                // The click reads its place back from the button tag set above.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RadioButton row = (RadioButton) v;

                        LocalDatabase.GroupPlacesTable.PlaceRow rc = (LocalDatabase.GroupPlacesTable.PlaceRow) row.getTag();
                        owner.gotoPlaceId = rc.placeId;
                        owner.gotoPlaceLabel = rc.label;
                        owner.gotoPlaceAddress = rc.address;
                        owner.gotoPlaceNote = rc.placeNote;
                        owner.gotoPlaceTag = rc.placeTag;
                        owner.freeTextEditText.setVisibility(View.GONE);
                        owner.selectedRadio = owner.gotoPlaceRadio;
                        owner.selectedPlaceRadio = row;
                        owner.fromPlaceText.performClick();
                        owner.placeListLayout.setVisibility(View.GONE);
                        owner.renderFields();
                    }
                });
                owner.placeListLayout.addView(button);
                if (!cursor.moveToNext()) break;
            }
            owner.placeListLayout.invalidate();
            // The log shows the requested count next to the children actually added; the two
            // differ when the cursor is shorter.
            owner.logger.log(String.format("%s NoOfGroupPlaces=%d llSelectGotoPlaceList.getChildCount()=%d", logTag, places, owner.placeListLayout.getChildCount()));
            owner.renderFields();
        }
    } catch (Exception ex) {
        owner.app.logException(logTag, ex, null);
    }

}

public final SelectGotoPlaceDialog owner;
public final int count;
/**
 * run positions this cursor at its first row, and it is not closed here.
 */
public final Cursor cursor;
public final LocalDatabase.GroupPlacesTable adapter;
public final String logTag;

public PlaceListPopulator(SelectGotoPlaceDialog owner, int count, Cursor cursor, LocalDatabase.GroupPlacesTable adapter, String LOG_TAG) {

    this.owner = owner;
    this.count = count;
    this.cursor = cursor;
    this.adapter = adapter;
    logTag = LOG_TAG;
}

}
