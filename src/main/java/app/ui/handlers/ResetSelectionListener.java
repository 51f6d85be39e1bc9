package app.ui.handlers;

import android.view.View;

public class ResetSelectionListener implements View.OnClickListener {
public ResetSelectionListener(FlagPresenter screen) {
    this.screen = screen;
}

public final FlagPresenter screen;

@Override
public void onClick(View v) {
    // The saved choice is restored before refresh. The reset row is then hidden and confirm
    // disabled, since nothing has changed.
    screen.selectedValue = screen.savedValue;
    screen.selectedLabel = screen.savedLabel;
    screen.refresh();
    screen.resetRow.setVisibility(View.GONE);
    screen.confirmButton.setEnabled(false);
}

}
