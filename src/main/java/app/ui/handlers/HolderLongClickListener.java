package app.ui.handlers;

import android.view.View;

public class HolderLongClickListener
        implements View.OnLongClickListener
{

    public final MemberIconsGrid.AppPrivacySection holder;

    public HolderLongClickListener(
            final MemberIconsGrid.AppPrivacySection holder,
            MemberIconsGrid memberIcons)
    {
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View v)
    {
        // A long press acts as a tap on the blank section view and is always consumed.
        holder.blankSectionView.performClick();

        return true;
    }
}
