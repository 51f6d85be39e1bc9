/*
 * Refreshes the tip menu from its state. It sets the title to the group name, gives two toggles
 * the open label, and checks toggleA when settings.activeSince is positive. It then swaps
 * toggleA's left icon to match.
 */
package app.ui.handlers;

import android.graphics.drawable.Drawable;
import android.widget.ToggleButton;

public class RefreshButtonsRunnable implements Runnable {
    public final TipMenuState owner;

    public RefreshButtonsRunnable(TipMenuState owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
            owner.menuTitle.setText(owner.state.groupName);

            owner.closedTitle.setText(owner.state.openLabel);
            owner.closedTitle.setTextOn(owner.state.openLabel);
            // Setting text, textOn and textOff to one label keeps the caption fixed whichever way
            // the toggle is checked.
            owner.closedTitle.setTextOff(owner.state.openLabel);

            owner.otherGroupToggle.setText(owner.state.openLabel);
            owner.otherGroupToggle.setTextOn(owner.state.openLabel);
            owner.otherGroupToggle.setTextOff(owner.state.openLabel);

            owner.toggleA.setChecked(owner.state.settings.activeSince > 0L);

            // swap only the left compound drawable, keep the others
            ToggleButton toggle = owner.toggleA;
            Drawable icon = toggle.isChecked() ? owner.app.iconSet.checkedIcon : owner.app.iconSet.uncheckedIcon;
            Drawable[] drawables = toggle.getCompoundDrawables();
            // getCompoundDrawables returns left, top, right and bottom, so indexes 1 to 3 reuse
            // the current top, right and bottom drawables.
            toggle.setCompoundDrawablesWithIntrinsicBounds(icon, drawables[1], drawables[2], drawables[3]);
    }
}
