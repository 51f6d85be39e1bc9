/*
 * Applies the main view's selection only when the main activity allows selecting it with argument
 * 0, then dismisses the sort dialog in every case.
 */
package app.ui.handlers;

import android.view.View;

public class ActionClickListener6 implements View.OnClickListener {
    public final SortStyleDialog host;

    public ActionClickListener6(SortStyleDialog host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        if (host.app.mainActivity.canSelect(host.mainView, 0))
            host.mainView.applySelection();
        host.dialog.dismiss();
    }
}
