package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

public class ToggleClickListener implements View.OnClickListener {
    public final MemberIconsGrid.BleScanSection toggleHandler;
    /**
     * The clicked view must be a ToggleButton. It is handed to selectTab as the chosen tab.
     */
    public void onClick(View header) {
        ToggleButton tb = (ToggleButton) header;
        toggleHandler.selectTab(tb);
    }
    public ToggleClickListener(MemberIconsGrid.BleScanSection action, MemberIconsGrid grid) {
        this.toggleHandler = action;
    }
}
