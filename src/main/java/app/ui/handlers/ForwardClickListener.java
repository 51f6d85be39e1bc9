package app.ui.handlers;

import android.view.View;

/**
 * Forwards any click on this view as a click on presenter.clickTarget.
 */
public class ForwardClickListener implements View.OnClickListener {
    public final FlagPresenter presenter;
    public ForwardClickListener(FlagPresenter presenter) {
        this.presenter = presenter;
    }
    @Override
    public void onClick(View v) {
        presenter.clickTarget.performClick();
    }
}
