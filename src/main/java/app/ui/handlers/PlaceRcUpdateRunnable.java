/*
 * Applies the dialog's current PlaceRow to its place checkbox. It sets the row index to 0, logs
 * the place twice, and labels and checks the checkbox with the place label. It then links the tags
 * and re-renders the go-to-place fields.
 */
package app.ui.handlers;

public class PlaceRcUpdateRunnable implements Runnable {
    public final GotoPlaceDialog host;
    public final String logTag;

    public PlaceRcUpdateRunnable(GotoPlaceDialog hostIn, String logTagIn) {
        this.host = hostIn;
        this.logTag = logTagIn;
    }

    @Override
    public void run() {
        // rc is read outside the try. If PlaceRC is null, the first field access throws inside the
        // try, and the exception is logged with nothing updated.
        LocalDatabase.GroupPlacesTable.PlaceRow rc = host.PlaceRC;
        try {
            int row = 0;
            rc.rowIndex = row;
            host.PlaceRC = rc;
            host.logger.log(String.format("%s r=%d, rc.PlaceID == %d, rc.PlaceLabel == %s",
                    this.logTag, row, rc.placeId, rc.placeLabel));
            host.logger.log(String.format("%s r=%d, MyPlaceRC.PlaceID == %d, MyPlaceRC.PlaceLabel == %s",
                    this.logTag, row, host.PlaceRC.placeId, host.PlaceRC.placeLabel));

            // The same label is used for plain, on and off text, so checking the box never changes
            // its caption.
            host.cbPlace.setText(rc.placeLabel);
            host.cbPlace.setTextOn(rc.placeLabel);
            host.cbPlace.setTextOff(rc.placeLabel);
            host.cbPlace.setChecked(true);
            // The tag chain runs from the place layout to the checkbox, and from the checkbox to
            // the PlaceRow.
            host.cbPlace.setTag(rc);
            host.llPlace.setTag(host.cbPlace);
            // Rendering runs last so the fields see the checked box and the updated row.
            host.renderSelectGotoPlaceFields();

        } catch (Exception ex) {
            host.app.logException(logTag, ex, null);
        }
    }
}
