package app.ui.handlers;

import android.view.View;

public class SelectedIndexClickListener implements View.OnClickListener {
    public final FlagPresenter host;

    public SelectedIndexClickListener(FlagPresenter host) {
        this.host = host;
    }
    @Override
    public void onClick(View v) {
        // The tag must hold an Integer; null or any other type throws at this cast.
        host.selectedIndex = (int) host.tagHolder.getTag();
        host.refresh(host.selectedFlag);
    }
}
