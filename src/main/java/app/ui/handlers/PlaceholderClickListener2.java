/*
 * Click listener that does nothing: the constructor keeps neither argument and onClick is empty.
 */
package app.ui.handlers;

import android.view.View;

public class PlaceholderClickListener2 implements View.OnClickListener {


    public PlaceholderClickListener2(GroupLayoutController.JourneySection journeySection, GroupLayoutController memberIconsGrid) {}

    @Override
    public void onClick(View view) {
    }
}
