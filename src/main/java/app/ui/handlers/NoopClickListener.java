/*
 * Click listener that does nothing when clicked; its constructor takes a section and a controller
 * and stores neither.
 */
package app.ui.handlers;

import android.view.View;

public class NoopClickListener
            implements View.OnClickListener
    {
        public NoopClickListener(GroupLayoutController.MeSectionGroups monkey1, GroupLayoutController monkey2)
        {
        }

        @Override
        public void onClick(View v)
        {
            // no-op
        }
    }
