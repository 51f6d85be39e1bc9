/*
 * Click listener that does nothing; the dialog passed to its constructor is not kept.
 */
package app.ui.handlers;

import android.view.View;

public class NoOpClickListener2  implements View.OnClickListener{

    public NoOpClickListener2(StoryEventMenuDialog g) {
    }

    // Clicks are intentionally ignored.
    @Override
    public void onClick(View view) {
    }
}
