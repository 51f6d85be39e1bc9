/*
 * Rebuilds a JourneyDialog's place list as radio buttons, one per cursor row, styled by copying
 * the dialog's template rbPlace. It reads at most count rows through the GroupPlacesTable row
 * mapper and tags each button with its row. The button whose placeId equals the dialog's journeyId
 * is recorded as the selected place. Clicking a button copies that row into the dialog's place
 * fields, hides the list and re-renders the journey fields. Any exception is passed to the
 * application's error logger under logTag.
 */
package app.ui.handlers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

public class JourneyListPopulator implements Runnable {
    public final JourneyDialog host;
    public final int count;
    public final Cursor cursor;
    public final LocalDatabase.GroupPlacesTable source;
    public final String logTag;
    public void run() {
        try {
            Typeface typeface = host.rbPlace.getTypeface();
            int textColor = host.rbPlace.getCurrentTextColor();
            // getTextSize returns pixels, while setTextSize(float) takes scaled units. For
            // example, 42 px at scaled density 3 gives 14.
            float textSize = host.rbPlace.getTextSize() / host.app.displayMetrics.scaledDensity;
            // This one LayoutParams object is passed to every new button.
            ViewGroup.LayoutParams lp = host.rbPlace.getLayoutParams();
            int paddingLeft = host.rbPlace.getPaddingLeft();
            int paddingRight = host.rbPlace.getPaddingRight();
            int paddingTop = host.rbPlace.getPaddingTop();
            int paddingBottom = host.rbPlace.getPaddingBottom();
            int NoOfGroupPlaces = count;
            // New buttons are created with the dialog content view's context so they pick up that
            // context's theme.
            final Context skinnedContext = host.dialogView.contentView.getContext();
            // Old buttons are removed before the cursor is checked, so an empty cursor leaves the
            // list empty and skips the final render.
            host.llJourneyList.removeAllViewsInLayout();
            if (cursor.moveToFirst()) {
                // The loop ends at whichever runs out first, count or cursor rows. For example,
                // count 5 with 3 rows builds 3 buttons and breaks when moveToNext returns false.
                for (int r = 0; r < NoOfGroupPlaces; r++) {
                    LocalDatabase.GroupPlacesTable.PlaceRow rc = source.rowFromCursor(cursor);
                    if (rc == null) {
                        host.helper.log(String.format("%s r=%d, rc == null", logTag, r));
                        // Ends the whole run, leaving the list partly built, with neither
                        // invalidate nor renderJourneyFields called.
                        return;
                    } else {
                        rc.index = r;
                    }
                    RadioButton rbPlace = new RadioButton(skinnedContext);
                    rbPlace.setTypeface(typeface);
                    rbPlace.setTextColor(textColor);
                    rbPlace.setTextSize(textSize);
                    rbPlace.setLayoutParams(lp);
                    rbPlace.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                    rbPlace.setText(rc.placeName);
                    // A match stores this button and rbGotoPlace as the dialog's selections, while
                    // other buttons are set unchecked. If journeyId or placeId is null, longValue
                    // throws and the catch below ends the run.
                    if (host.journeyId.longValue() == rc.placeId.longValue()) {
                        host.selectedRadio = host.rbGotoPlace;
                        host.selectedPlaceRadio = rbPlace;
                        host.helper.log(String.format("%s Match PlaceID == %d", logTag, rc.placeId));
                    } else {
                        rbPlace.setChecked(false);
                    }
                    rbPlace.setTag(rc);
                    rbPlace.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            RadioButton rb = (RadioButton) view;
                            // The row is read back from the tag instead of the loop variable, so
                            // each button acts on its own row.
                            LocalDatabase.GroupPlacesTable.PlaceRow rc = (LocalDatabase.GroupPlacesTable.PlaceRow) rb.getTag();
                            host.journeyId = rc.placeId;
                            host.placeName = rc.placeName;
                            host.placeAddress = rc.address;
                            host.placeCode = rc.code;
                            host.placeExtra = rc.extra;
                            host.nextPlaceEdit.setVisibility(View.GONE);
                            host.selectedRadio = host.rbGotoPlace;
                            host.selectedPlaceRadio = rb;
                            host.fromPlaceText.performClick();
                            host.llJourneyList.setVisibility(View.GONE);
                            host.renderJourneyFields();
                        }
                    });

                    host.llJourneyList.addView(rbPlace);
                    if (cursor.moveToNext() == false) break;
                }
                host.llJourneyList.invalidate();
                host.helper.log(String.format("%s NoOfGroupPlaces=%d llJourneyList.getChildCount()=%d", logTag, NoOfGroupPlaces, host.llJourneyList.getChildCount()));
                host.renderJourneyFields();
            }
        } catch (Exception ex) {
            host.app.logError(logTag, ex, null);
        }
    }
    public JourneyListPopulator(JourneyDialog hostArg, int NoOfGroupPlaces, Cursor cursorArg, LocalDatabase.GroupPlacesTable sourceArg, String logTagArg) {
        this.host = hostArg;
        this.count = NoOfGroupPlaces;
        this.cursor = cursorArg;
        this.source = sourceArg;
        this.logTag = logTagArg;
    }
}
