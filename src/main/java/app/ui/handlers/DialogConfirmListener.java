/*
 * Applies the story event menu's toggles to the event context when confirmed: the member filter
 * comes from the member or object toggle, and the place filter from the place toggle. It then
 * posts a refresh of the section and dismisses the dialog.
 */
package app.ui.handlers;

import android.content.DialogInterface;

public class DialogConfirmListener implements DialogInterface.OnClickListener {
    public final StoryEventMenuDialog owner;
    public final Runnable onDone;
    public DialogConfirmListener(StoryEventMenuDialog owner, Runnable onDone) {
        this.owner = owner; this.onDone = onDone;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.rootView.invalidate();
        // onDone runs before the context is changed, so it still sees the previous filter values.
        if (onDone != null) onDone.run();
        Long eventItemPersonId, eventItemPlaceId;
        if (owner.memberToggle.isChecked())
            eventItemPersonId = owner.storyEvent.memberKey;
        if (owner.placeFilterToggle.isChecked())
            eventItemPlaceId = owner.storyEvent.placeId;

        // The member toggle takes priority over the object member toggle when both are checked;
        // when neither is checked, the member filter is cleared to null.
        if (owner.memberToggle.isChecked()) {
            owner.eventContext.memberId = owner.storyEvent.memberId;
            owner.eventContext.memberName = owner.storyEvent.memberName;
        } else if (owner.objectMemberToggle.isChecked()) {
            owner.eventContext.memberId = owner.storyEvent.objectId;
            owner.eventContext.memberName = owner.storyEvent.objectName;
        } else {
            owner.eventContext.memberId = null;
            owner.eventContext.memberName = null;
        }

        if (owner.placeFilterToggle.isChecked()) {
            owner.eventContext.placeId = owner.storyEvent.placeId;
            owner.eventContext.placeName = owner.storyEvent.placeName;
            owner.eventContext.placeIconKey = owner.storyEvent.placeIconKey;
        } else {
            owner.eventContext.placeId = null;
            owner.eventContext.placeName = null;
            owner.eventContext.placeIconKey = null;
        }

        // Posted to the root view so the filters are rebuilt on a later pass of the UI thread, and
        // only if the section is expanded at that point.
        owner.rootView.post(new Runnable() {
            @Override
            public void run() {
                if (owner.eventContext.expanded) {
                    owner.eventContext.prepareStoryEventFilters();
                    owner.eventContext.openSection();
                }
            }
        });
        dialog.dismiss();
    }

}
