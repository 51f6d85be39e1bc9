package app.ui.handlers;

import android.view.View;

/**
 * Click handler of the section's detail panel. Taps on the panel itself do nothing.
 */
public class EmojiDetailClickListener implements View.OnClickListener {

    public EmojiDetailClickListener(GroupLayoutController.EmojiSection section, GroupLayoutController grid) {
    }

    @Override
    public void onClick(View view) {
    }
}
