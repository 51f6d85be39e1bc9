/*
 * On click, redraws the sort-style panel's main view only when needsRedraw returns true for it
 * with argument 2. It then closes the dialog either way.
 */
package app.ui.handlers;

import android.view.View;

public class MemberGridClickListener extends Object implements View.OnClickListener {

    public final SortStyleDialog panel;

    public MemberGridClickListener(SortStyleDialog panelSortStyle) {
        super();
        panel = panelSortStyle;
    }

    @Override
    public void onClick(View v) {
        // The check runs before close so the view is updated while the panel still references it.
        if (this.panel.app.mainActivity.needsRedraw(this.panel.mainView, 2)) {
            this.panel.mainView.redraw();
        }
        this.panel.dialog.close();
        return;
    }

}
