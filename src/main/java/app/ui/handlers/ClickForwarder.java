/*
 * Click listener that keeps a group link detail dialog in target.
 */
package app.ui.handlers;

import android.view.View;

public class ClickForwarder implements View.OnClickListener {
    public final GroupLinkDetailDialog target;

    public ClickForwarder(GroupLinkDetailDialog n) {
        target = n;
    }
    @Override
    public void onClick(View view) {
        // Clicks have no effect.
    }

}
