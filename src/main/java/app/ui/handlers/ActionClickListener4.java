/*
 * Click handler that sends every click to its detail section's collectFilterEventTypes; the
 * constructor's controller argument is not kept.
 */
package app.ui.handlers;

import android.view.View;

public class ActionClickListener4
            implements View.OnClickListener
    {
        public final GroupLayoutController.DetailSection holder;

        public ActionClickListener4(GroupLayoutController.DetailSection monkey1, GroupLayoutController monkey2)
        {
            this.holder = monkey1;
        }

        @Override
        public void onClick(View v)
        {
            holder.collectFilterEventTypes();
        }
    }
