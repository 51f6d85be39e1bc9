/*
 * A click unchecks the 'all types' button, then passes setAllEventTypes the opposite of
 * eventType125Button's current checked state.
 */
package app.ui.handlers;

import android.view.View;

public class GroupToggleListener implements View.OnClickListener {
	public final GroupLayoutController.DetailSection owner;

	public GroupToggleListener(GroupLayoutController.DetailSection f, GroupLayoutController m) {
		owner = f;
	}

	@Override
	public void onClick(View v) {
		owner.typeAllButton.setChecked(false);
		owner.setAllEventTypes(!owner.eventType125Button.isChecked());
	}
}
