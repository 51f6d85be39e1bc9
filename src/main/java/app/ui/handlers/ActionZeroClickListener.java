/*
 * Refreshes the host dialog's main view only when the main activity's checkRequestFlag with value
 * 0 returns true for it, then dismisses the dialog either way.
 */
package app.ui.handlers;

import android.view.View;

public class ActionZeroClickListener implements View.OnClickListener
{
    private final SortStyleDialog host;

    public ActionZeroClickListener(SortStyleDialog host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        if (host.app.mainActivity.checkRequestFlag(host.mainView, 0))
            host.mainView.refreshView();
        host.dialog.dismiss();
    }

}
