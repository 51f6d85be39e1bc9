/*
 * Turns a long press on the privacy section into a click on that section's blank view. Returning
 * true consumes the press so no separate click follows.
 */
package app.ui.handlers;

import android.view.View;

public class HolderLongClickListener
        implements View.OnLongClickListener
{

    public final GroupLayoutController.AppPrivacySection holder;

    public HolderLongClickListener(
            final GroupLayoutController.AppPrivacySection holder,
            GroupLayoutController memberIcons)
    {
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View v)
    {
        holder.blankSectionView.performClick();

        return true;
    }
}
