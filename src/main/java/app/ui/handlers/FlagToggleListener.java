package app.ui.handlers;

import android.view.View;

/**
 * Flips the dialog's near-place SMS flag on each click and redraws the fields that depend on it.
 */
public class FlagToggleListener implements View.OnClickListener
{
    public final JourneyDialog presenter;

    public FlagToggleListener(JourneyDialog Owner)
    {
        presenter = Owner;

    } //end constructor

    @Override
    public void onClick(View tbDialogPatRecord)
    {
        // flip the flag and redraw the dependent fields
        presenter.nearPlaceSmsEnabled = !presenter.nearPlaceSmsEnabled;
        presenter.renderSmsFields();

    }//end void onClick(View tbDialogPatRecord)
}//endof class FlagToggleListener implements View.OnClickListener
