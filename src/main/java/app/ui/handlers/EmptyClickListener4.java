/*
 * Click listener with empty constructor and onClick bodies; a view given it accepts taps and does
 * nothing with them.
 */
package app.ui.handlers;

import android.view.View;
import app.ui.handlers.GroupLayoutController.DetailSection;

public class EmptyClickListener4 implements View.OnClickListener {
    public EmptyClickListener4(DetailSection section, GroupLayoutController grid) {
    }

    @Override
    public void onClick(View view)
    {
    }
}
