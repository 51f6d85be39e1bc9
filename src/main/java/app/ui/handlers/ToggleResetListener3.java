/*
 * On click, unchecks the clicked ToggleButton, undoing the toggle Android applies before listeners
 * run, so the button never stays checked.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

public class ToggleResetListener3 implements View.OnClickListener {

    public ToggleResetListener3(GroupLayoutController.MyDeviceSection myDeviceHolder, GroupLayoutController myMemberIconsGrid) {
    }

    @Override
    public void onClick(View view) {
        ToggleButton holder = (ToggleButton) view;
        holder.setChecked(false);
    }
}
