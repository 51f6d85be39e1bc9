/*
 * On click, redraws the panel's member view only if needsRedraw returns true for it with argument
 * 0. It then closes the dialog either way.
 */
package app.ui.handlers;

import android.view.View;

public class GridRefreshClickListener implements View.OnClickListener {
    public final ViewModeDialog panel;

    public GridRefreshClickListener(ViewModeDialog panelViewMode){
        this.panel = panelViewMode;
    }

    @Override
    public void onClick(View v) {
        // The redraw check comes before close so the view is updated while the panel still holds
        // it.
        if (this.panel.app.mainActivity.needsRedraw(this.panel.member, 0)) {
            this.panel.member.redraw();
        }
        this.panel.dialog.close();
    }
}
