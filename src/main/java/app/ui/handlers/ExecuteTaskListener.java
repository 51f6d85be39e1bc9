/*
 * Click handler that creates and executes a new UpdatePlaceSmsTask of the journey dialog on every
 * click.
 */
package app.ui.handlers;

import android.view.View;

public class ExecuteTaskListener  implements View.OnClickListener {

    public final JourneyDialog fragment;

    public ExecuteTaskListener(JourneyDialog f) {
        fragment = f;
    }

    @Override
    public void onClick(View view) {
        fragment.new UpdatePlaceSmsTask().execute("");
    }
}
