/*
 * Dismisses the dialog whose button was pressed, whatever the button id; it holds the
 * GroupLinkDetailDialog given to its constructor as owner.
 */
package app.ui.handlers;

import android.content.DialogInterface;

public class DismissDialogListener implements DialogInterface.OnClickListener {
    public final GroupLinkDetailDialog owner;
    public void onClick(DialogInterface dialog, int id) {
        String label = owner.label;
        dialog.dismiss();
    }
    public DismissDialogListener(GroupLinkDetailDialog ownerArg) {
        this.owner = ownerArg;
    }
}
