/*
 * Click handler whose constructor keeps nothing and whose onClick does nothing, so clicks on the
 * view have no effect.
 */
package app.ui.handlers;

import android.view.View;

public class EmptyMemberClickListener implements View.OnClickListener {

    public EmptyMemberClickListener(GroupLayoutController.AllMembersSection AmSectionIn, GroupLayoutController group) {
    }

    @Override
    public void onClick(View v) {
    }

}
