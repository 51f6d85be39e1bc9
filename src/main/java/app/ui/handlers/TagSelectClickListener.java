package app.ui.handlers;

import android.view.View;

public class TagSelectClickListener implements View.OnClickListener {
    public TagSelectClickListener(FlagPresenter flagPresenter) {
        this.owner = flagPresenter;
    }

    public final FlagPresenter owner;

    @Override
    public void onClick(View v) {
        // The view's tag must hold an Integer index, or this cast throws.
        owner.selectedTagIndex = (int) owner.tagView.getTag();
        owner.refresh();
    }
}
