/*
 * Dialog button handler that ignores which button was pressed and dismisses the dialog held by its
 * owning tip menu state.
 */
package app.ui.handlers;

import android.content.DialogInterface;

public class DismissClickListener4 implements DialogInterface.OnClickListener {
    public final TipMenuState owner;

    public DismissClickListener4(TipMenuState menuState) {
        owner = menuState;
    }// constructor

    @Override
    public void onClick(DialogInterface theDialog,int which)
    {
        owner.dialog.dismiss();
    }
}
