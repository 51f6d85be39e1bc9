/*
 * A click handler whose onClick body is empty, so clicks on its view run no action.
 */
package app.ui.handlers;

import android.view.View;

public class EmptyClickListener3 implements View.OnClickListener {
    public EmptyClickListener3(GroupLayoutController.GotoPlaceSection s, GroupLayoutController handler) {}

    @Override
    public void onClick(View v) {
    }
}
