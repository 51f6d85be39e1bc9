/*
 * Click listener that does nothing; its constructor ignores both the email section and the
 * controller.
 */
package app.ui.handlers;

import android.view.View;

public class NoOpClickListener implements View.OnClickListener
{

    public NoOpClickListener(GroupLayoutController.EmailSection emailSection, GroupLayoutController controller) {
    }

    @Override
    public void onClick(View view) {
    }

}
