/*
 * Dialog button listener that closes the wrapped SortStyleDialog, whichever button index fired.
 */
package app.ui.handlers;

import android.content.DialogInterface;

public class DismissClickListener3
    implements DialogInterface.OnClickListener
{
    public final SortStyleDialog dialog;

    public DismissClickListener3(SortStyleDialog d)
    {
        dialog = d;
    }

    @Override
    public void onClick(DialogInterface d, int which)
    {
        dialog.dismiss();
    }
}
