/*
 * Applies the member's changes only when the main activity's canOpen check passes for it with
 * argument 3, then dismisses the dialog either way.
 */
package app.ui.handlers;

import android.view.View;

public class NavigationClickListener implements View.OnClickListener {
    public final ViewModeDialog holder;
    public void onClick(View ignoredView) {
        if (holder.app.mainActivity.canOpen(holder.member, 3))
            holder.member.applyChanges();
        holder.dialog.dismiss();
    }
    public NavigationClickListener(ViewModeDialog holderArg) {
        this.holder = holderArg;
    }
}
