/*
 * Passes the clicked view, cast to ToggleButton, to the BLE scan section's selectTab; attaching
 * this listener to any other view type throws ClassCastException on click.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

public class ToggleButtonClickListener
            implements View.OnClickListener
    {
        public final GroupLayoutController.BleScanSection holder;

        public ToggleButtonClickListener(GroupLayoutController.BleScanSection monkey1, GroupLayoutController monkey2)
        {
            this.holder = monkey1;
        }

        @Override
        public void onClick(View v)
        {
            holder.selectTab((ToggleButton) v);
        }
    }
