/*
 * On click, clears the journey section's place selection: unchecks and untags the place toggle,
 * shows detail for id 0 with the flag off, nulls the selected place and redraws the menu buttons.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

public class EmojiClearClickListener implements View.OnClickListener {

    public final GroupLayoutController.JourneySection holder;

    public EmojiClearClickListener(GroupLayoutController.JourneySection holder, GroupLayoutController myMemberIconsGrid) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        ToggleButton button = (ToggleButton) view;
        holder.placeToggle.setChecked(false);
        holder.placeToggle.setTag(null);
        holder.showDetail(0L, false);
        holder.selectedPlace = null;
        holder.renderMenuButtons();
    }
}
