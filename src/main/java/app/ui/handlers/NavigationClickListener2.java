package app.ui.handlers;

import android.view.View;

/**
 * Selects the item of the holder on click and closes its popup.
 */
public class NavigationClickListener2 implements View.OnClickListener {

    public final ConditionalActionHolder state;

    public NavigationClickListener2(ConditionalActionHolder state) {
        this.state = state;
    }

    @Override
    public void onClick(View v) {
        // select this
        if (state.app.mainActivity.trySelect(state.item, 0)) {
            // activate() runs only when trySelect returns true, and the popup is dismissed in
            // either case.
            state.item.activate();
        }
        // close the popup
        state.popup.dismiss();
    }
}
