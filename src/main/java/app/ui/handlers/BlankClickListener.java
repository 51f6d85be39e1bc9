/*
 * Click listener that keeps neither constructor argument and does nothing when its view is
 * clicked.
 */
package app.ui.handlers;

import android.view.View;

public class BlankClickListener implements View.OnClickListener {

    public BlankClickListener(GroupLayoutController.FavouritesSection owner, GroupLayoutController controller) {
    }

    @Override
    public void onClick(View v) {
    }
}
