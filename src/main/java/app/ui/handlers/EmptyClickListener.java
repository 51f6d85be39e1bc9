/*
 * Click listener that keeps neither constructor argument and does nothing when clicked.
 */
package app.ui.handlers;

import android.view.View;

public class EmptyClickListener implements View.OnClickListener {

    public EmptyClickListener(GroupLayoutController.AppAccessSection section, GroupLayoutController owner) {
    }

    @Override
    public void onClick(View v) {
    }
}
