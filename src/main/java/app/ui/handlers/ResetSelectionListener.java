package app.ui.handlers;

import android.view.View;

public class ResetSelectionListener implements View.OnClickListener {
public ResetSelectionListener(JourneyDialog screen) {
    this.screen = screen;
}

public final JourneyDialog screen;

@Override
public void onClick(View v) {
    // The recipient is taken from the chosen place (its address and extra) before the SMS fields
    // are redrawn. The search row is then hidden and the phone field locked.
    screen.smsRecipientPhone = screen.placeAddress;
    screen.smsRecipientName = screen.placeExtra;
    screen.renderSmsFields();
    screen.searchLayout.setVisibility(View.GONE);
    screen.smsPhoneEdit.setEnabled(false);
}

}
