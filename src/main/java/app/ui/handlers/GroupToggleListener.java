package app.ui.handlers;

import android.view.View;

public class GroupToggleListener implements View.OnClickListener {
	public final MemberIconsGrid.DetailSection owner;

	public GroupToggleListener(MemberIconsGrid.DetailSection f, MemberIconsGrid m) {
		owner = f;
	}

	@Override
	public void onClick(View v) {
		owner.typeAllButton.setChecked(false);
		owner.setAllEventTypes(!owner.eventType125Button.isChecked());
	}
}
