package app.ui.handlers;

import android.view.View;

public class ResetSelectionListener implements View.OnClickListener {
public ResetSelectionListener(JourneyDialog screen) {
    this.screen = screen;
}

public final JourneyDialog screen;

@Override
public void onClick(View v) {
    // The saved choice is restored before refresh. The reset row is then hidden and confirm
    // disabled, since nothing has changed.
    screen.smsRecipientPhone = screen.placeAddress;
    screen.smsRecipientName = screen.placeExtra;
    screen.renderSmsFields();
    screen.searchLayout.setVisibility(View.GONE);
    screen.smsPhoneEdit.setEnabled(false);
}

}
