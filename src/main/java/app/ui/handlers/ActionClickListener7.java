/*
 * Click handler for a sort-style dialog: it refreshes the owner's main view when the main activity
 * reports a refresh is needed, then dismisses the dialog.
 */
package app.ui.handlers;

import android.view.View;

public class ActionClickListener7 implements View.OnClickListener
{
    public final SortStyleDialog owner;

    public ActionClickListener7(SortStyleDialog theDialog)
    {
        owner = theDialog;
    }// constructor

    @Override
    public void onClick(View v) {
        if (owner.app.mainActivity.needsRefresh(owner.mainView, 1))
            owner.mainView.refresh();
        owner.dialog.dismiss();
    }
}
