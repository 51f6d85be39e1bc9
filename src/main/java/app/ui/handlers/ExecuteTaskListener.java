package app.ui.handlers;

import android.view.View;

public class ExecuteTaskListener  implements View.OnClickListener {

    public final FlagPresenter fragment;

    public ExecuteTaskListener(FlagPresenter f) {
        fragment = f;
    }

    @Override
    public void onClick(View view) {
        // Each click creates and starts a new ExecuteTask with a null argument.
        fragment.new ExecuteTask(null).execute("");
    }
}
