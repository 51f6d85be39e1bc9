package app.ui.handlers;

import android.view.View;

// unchecks the object-member toggle whenever the member toggle is checked.
public class CheckBoxLinker implements View.OnClickListener {
    public final StoryEventMenuDialog owner;

    public CheckBoxLinker(StoryEventMenuDialog dialog) {
        owner = dialog;
    }// constructor

    @Override
    public void onClick(View v) {
        // Only checking memberToggle clears the other toggle. Unchecking it leaves
        // objectMemberToggle unchanged.
        if(owner.memberToggle.isChecked()) owner.objectMemberToggle.setChecked(false);
    }
}
