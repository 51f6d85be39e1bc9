/*
 * Confirm handler for a sort-style dialog: runs the main view's apply when the main activity
 * allows it, then closes the dialog.
 */
package app.ui.handlers;

import android.view.View;

public class ConfirmActionListener  implements View.OnClickListener {

    public final SortStyleDialog presenter;

    public ConfirmActionListener(SortStyleDialog p) {
        presenter = p;
    }

    @Override
    public void onClick(View view) {
        if (presenter.app.mainActivity.canRunAction(presenter.mainView,1))
            presenter.mainView.apply();
        // Dismissal happens whether or not apply ran.
        presenter.dialog.dismiss();
    }
}
