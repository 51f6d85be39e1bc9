/*
 * Click listener whose onClick does nothing; it keeps the detail dialog only as a field, and
 * attaching it makes a view clickable without any action.
 */
package app.ui.handlers;

import android.view.View;

public class NoOpClickListener5 implements View.OnClickListener {
    public final GroupLinkDetailDialog owner;

    public NoOpClickListener5(final GroupLinkDetailDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final View v) {
        // NoOp
    }
}
