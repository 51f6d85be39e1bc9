package app.ui.handlers;

import android.view.View;

/**
 * Selects the item of the holder on click and closes its popup.
 */
public class NavigationClickListener2 implements View.OnClickListener {

    public final ViewModeDialog state;

    public NavigationClickListener2(ViewModeDialog state) {
        this.state = state;
    }

    @Override
    public void onClick(View v) {
        // select this
        if (state.app.mainActivity.trySelect(state.member, 0)) {
            // activate() runs only when trySelect returns true, and the popup is dismissed in
            // either case.
            state.member.activate();
        }
        // close the popup
        state.dialog.dismiss();
    }
}
