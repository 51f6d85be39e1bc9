/*
 * Refreshes the host dialog's main view only when the main activity's checkRequestFlag with value
 * 2 returns true for it, then dismisses the dialog either way.
 */
package app.ui.handlers;

import android.view.View;

public class ActionTwoClickListener implements View.OnClickListener
{
    private final SortStyleDialog host;

    public ActionTwoClickListener(SortStyleDialog host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        if (host.app.mainActivity.checkRequestFlag(host.mainView, 2))
            host.mainView.refreshView();
        host.dialog.dismiss();
    }

}
