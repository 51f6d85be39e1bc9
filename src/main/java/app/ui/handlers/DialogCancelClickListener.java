/*
 * Dialog button handler that closes the view-mode panel's dialog whichever button was pressed.
 */
package app.ui.handlers;

import android.content.DialogInterface;

public class DialogCancelClickListener implements DialogInterface.OnClickListener {
    public final ViewModeDialog panel;

    public DialogCancelClickListener(ViewModeDialog panelViewMode){
        this.panel = panelViewMode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so every button this listener is attached to cancels the
        // dialog.
        this.panel.dialog.close();
    }
}
