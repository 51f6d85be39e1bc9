package app.ui.handlers;

import android.view.View;

/**
 * Opens the member when the main activity allows it, then dismisses the dialog.
 */
public class ConditionalActionListener implements View.OnClickListener
{
    public final ViewModeDialog section;

    public ConditionalActionListener(ViewModeDialog Owner) {
        section = Owner;
    } //end constructor

    @Override
    public void onClick(View memberClick2)
    {
        // The dialog closes whether or not checkMemberAccess allows opening the member.
        if (section.app.mainActivity.checkMemberAccess(section.member, 2))
             section.member.open();

        section.dialog.dismiss();

    }//endof void onClick(View memberClick2)
}
