/*
 * Dialog button listener that dismisses the dialog held by its TipMenuState owner, whichever
 * button index was pressed.
 */
package app.ui.handlers;

import android.content.DialogInterface;

public class CloseDialogClickListener
    implements DialogInterface.OnClickListener
{
    public final TipMenuState owner;

    public CloseDialogClickListener(TipMenuState myOwner)
    {
        owner = myOwner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // close the dialog
        owner.dialog.dismiss();
    }
}
