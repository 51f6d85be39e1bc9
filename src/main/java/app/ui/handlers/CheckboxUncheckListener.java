package app.ui.handlers;

import android.view.View;

/**
 * Checking objectMemberToggle clears memberToggle. Unchecking it leaves memberToggle as it is.
 */
public class CheckboxUncheckListener implements View.OnClickListener
{
    private final StoryEventMenuDialog form;

    public CheckboxUncheckListener(StoryEventMenuDialog form) {
        this.form = form;
    }

    @Override
    public void onClick(View view) {
        // uncheck the member toggle if this one is checked
        if (form.objectMemberToggle.isChecked())
            form.memberToggle.setChecked(false);
    }

}
