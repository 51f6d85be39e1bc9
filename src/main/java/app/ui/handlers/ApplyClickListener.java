/*
 * On click, switches the main view's mode only when the main activity allows mode 3 for that view,
 * then always dismisses the dialog.
 */
package app.ui.handlers;

import android.view.View;

public class ApplyClickListener implements View.OnClickListener {

    public final SortStyleDialog page;

    public ApplyClickListener(SortStyleDialog page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        if (page.app.mainActivity.isModeAllowed(page.mainView, 3)) {
            page.mainView.switchViewMode();
        }
        page.dialog.dismiss();
    }
}
