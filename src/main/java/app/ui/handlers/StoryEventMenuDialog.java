/*
 * Shows a context menu dialog for one story event row. The constructor collects the application,
 * logger, group state and group page from the detail section, registers itself as
 * app.storyEventMenuDialog, restarts the main activity's refresh timer and picks groupId as the
 * dialog colour. It then calls showDialog and logs any exception instead of throwing it.
 * showDialog builds the dialog and uses renderTask to show either the event's task or its story
 * item, then fills the member, object and place rows from the row's fields. When a task template
 * was found and rendered, it opens a TaskDetailMenu and dismisses this dialog right after showing
 * it.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.appcompat.app.AlertDialog;

import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class StoryEventMenuDialog {
    public Context appContext;
    public Resources resources;
    public AppCompatActivity activity;
    public Lev_ThisApplication app;
    public DateTimeHelper logger;
    /**
     * Wrapper holding the alert builder, content view, built dialog and its buttons; replaced on
     * every showDialog call.
     */
    public StyledAlertDialog dialog;
    /**
     * Same LinearLayout as menuLayout; both are set from llStoryEventMenu once the dialog is
     * shown.
     */
    public View menuView;
    // the content view of the dialog; its listeners post to it
    public View rootView;
    public TextView promptText;

    public LinearLayout menuLayout;
    public LinearLayout storyItemLayout;
    public LinearLayout taskLayout;
    /**
     * Toggle in the member row; it is unchecked and given listeners only when showMember is true.
     */
    public ToggleButton memberToggle;
    public ToggleButton objectMemberToggle;
    /**
     * Place toggle labelled with the row's placeLabel; shown only when the row has a placeId.
     */
    public ToggleButton placeFilterToggle;
    /**
     * Taken from groupState.page and may be null; then nothing is drawn into the story item, and
     * the member and object rows stay hidden.
     */
    public GroupPage groupPage = null;
    public LevActivity_Main.MobilityGroup groupState = null;
    public LocalDatabase.StoryEventTable.StoryEventRow storyEvent;
    /**
     * Button labels kept from the constructor for showDialog to read.
     */
    public String positiveButtonText = null;
    public String neutralButtonText = null;
    public String negativeButtonText = null;
    /**
     * Task record that renderTask found for storyEvent.taskId; together with taskRendered it
     * decides whether showDialog hands over to TaskDetailMenu.
     */
    public LocalDatabase.TaskTemplateTable.TaskRecord taskTemplate = null;
    /**
     * Result of groupPage.renderTask for that record; stays false when renderTask returns early or
     * throws before the call.
     */
    public boolean taskRendered = false;
    public GroupLayoutController.DetailSection eventContext;
    /**
     * Colour passed to dialog.applyStyle: groupPage.groupColour, or the icon set's default hue
     * when there is no group page, and null when there is no main activity.
     */
    public Long groupId;

    public StoryEventMenuDialog(String title, Drawable icon,
                                String startText, String positiveButtonText, String neutralButtonText, String negativeButtonText,
                                Runnable positive, Runnable neutral, Runnable negative,
                                AppCompatActivity activity, LocalDatabase.StoryEventTable.StoryEventRow sev, GroupLayoutController.DetailSection ec) {
        final String where = "Dialog_StoryEventMenu" + ".NEW" + ": ";
        appContext = AppContextHolder.appContext;
        resources = appContext.getResources();
        app = (Lev_ThisApplication) appContext.getApplicationContext();
        logger = app.dateTimeHelper;
        // Registers this as the application's current story event menu dialog; a later instance
        // replaces it.
        app.storyEventMenuDialog = this;
        this.activity = activity;
        storyEvent = sev;
        eventContext = ec;
        // groupState and groupPage come from the detail section; groupPage is checked for null
        // below and in showDialog.
        groupState = eventContext.host;
        groupPage = groupState.page;
        this.positiveButtonText = positiveButtonText;
        this.neutralButtonText = neutralButtonText;
        this.negativeButtonText = negativeButtonText;

        // Restart refresh timer and capture color theme
        LevActivity_Main m = app.mainActivity;
        // Without a main activity the timer is not restarted and groupId stays null, so the dialog
        // is styled with null.
        if (m != null) {
            m.restartRefreshTimer();

            // pick the group's colour, or the default hue when there is no group page
            if (groupPage != null) {
                logger.log(where + "myGSS.gp.GroupLabel = " + eventContext.host.groupName);
                logger.log(where + "MyGroupPage.MyThemeName = " + groupPage.lastError);
                groupId = groupPage.groupColour;
            } else {
                logger.log(where + "MyGroupPage == null, MyThemeName = greygrass");
                groupId = (long) app.iconSet.defaultHue;
            }
        }

        // Exceptions from showDialog are logged here, so the constructor returns normally even if
        // the dialog is only partly built.
        try {
            logger.log(String.format("%s %s", where, "version 1.70 last modified 2017-05-24 14:55"));
            showDialog(title, icon, positive, neutral, negative);
        } catch (Exception e) {
            app.logError(where, e, null);
        }
    }

    /**
     * Clears the task layout and, when the story event has a taskId, loads its template and asks
     * the group page to draw it there. Returns true when that load and draw ran without an
     * exception; the draw result itself goes to taskRendered, so true can come with nothing drawn.
     * A missing taskId hides the layout, a missing template table leaves it as is, and an
     * exception is logged. All three return false, and showDialog then shows the story item
     * instead.
     */
    public boolean renderTask() {
        final String where = "Dialog_StoryEventMenu" + ".renderTask" + ": ";
        boolean result = false;
        // Cleared first so that repeated calls do not stack old task views.
        taskLayout.removeAllViews();
        if (storyEvent.taskId == null) {
            taskLayout.setVisibility(View.GONE);
            return result;
        } else
            try {
                if (app.localDatabase.taskTemplates == null) {
                    logger.log(where + "LTA.LD.TaskTemplates == null");
                    return result;
                }
                taskTemplate = app.localDatabase.taskTemplates.findById(storyEvent.taskId.intValue());
                taskLayout.setVisibility(View.VISIBLE);
                taskRendered = groupPage.renderTask(taskLayout, taskTemplate, storyEvent.taskFlag);
                result = true;
                return result;
            } catch (Exception e) {
                app.logError(where, e, null);
                return result;
            }
    }

    /**
     * Builds the story event menu from its layout and shows it; when a task was rendered the task view is opened instead.
     * @param context2Menu dialog title
     * @param icon dialog icon
     * @param positive run by the positive button
     * @param neutral run by the neutral button
     * @param negative run by the negative button
     */
    public void showDialog(String context2Menu, Drawable icon, Runnable positive, Runnable neutral, Runnable negative) {
        final String where = "Dialog_StoryEventMenu" + ".showDialog" + ": ";
        int icon32Px;
        boolean showMember = true;
        ImageView im;
        RoundedBitmapDrawable mi;

        appContext = AppContextHolder.appContext;
        resources = appContext.getResources();
        // A new dialog is built from dialog_story_event_menu on each call; its content view
        // becomes rootView, which every lookup below searches.
        dialog = new StyledAlertDialog(activity, R.layout.dialog_story_event_menu);
        rootView = dialog.contentView;
        AlertDialog.Builder builder = dialog.builder;
        builder.setTitle(context2Menu);
        builder.setIcon(icon);
        builder.setView(rootView);
        // Each button gets a listener that wraps one of the passed runnables together with this
        // dialog.
        builder.setPositiveButton(this.positiveButtonText, new DialogConfirmListener(this, positive));
        builder.setNegativeButton(this.neutralButtonText, new RunAndDismissListenerAlt(this, neutral));
        builder.setNeutralButton(this.negativeButtonText, new RunAndDismissListener(this, negative));
        dialog.dialog = builder.create();
        // The dialog is shown before its views are looked up and filled; show() is called again
        // once all rows are set.
        dialog.show();

        menuView = menuLayout = (LinearLayout) rootView.findViewById(R.id.llStoryEventMenu);

        // A null groupId, which happens when there was no main activity, passes null to
        // applyStyle.
        dialog.applyStyle(groupId == null ? null : groupId.intValue());

        app.setLeftDrawable(dialog.neutralButton, app.iconSet.leftRound32);

        // assign pixels for story event menu icon
        icon32Px = (int) (app.displayMetrics.density * 32f);

        storyItemLayout = (LinearLayout) rootView.findViewById(R.id.llThisStoryItem);
        taskLayout = (LinearLayout) rootView.findViewById(R.id.llThisTask);

        // A task event with a loaded template hides the story item; showMember then stays true, so
        // the member row is still prepared.
        if (renderTask()) {
            storyItemLayout.setVisibility(View.GONE);
        } else {
            storyItemLayout.setVisibility(View.VISIBLE);
            // icon32Px is 32 dp in pixels, truncated, e.g. 64 at density 2.0 or 48 at 1.5; without
            // a group page showMember becomes false and nothing is drawn into the story item.
            showMember = groupPage != null && groupPage.renderStoryEvent(rootView, this.storyEvent, icon32Px);
        }

        LinearLayout memberLayout = (LinearLayout) rootView.findViewById(R.id.llListItemMember);
        if (showMember) {
            memberLayout.setVisibility(View.VISIBLE);
            RelativeLayout tbHolder = (RelativeLayout) rootView.findViewById(R.id.rlListItemMemberBtn);
            tbHolder.setVisibility(View.VISIBLE);
            memberToggle = (ToggleButton) rootView.findViewById(R.id.tbListItemMemberBtn);
            memberToggle.setVisibility(View.VISIBLE);
            memberToggle.setChecked(false);
            memberToggle.setOnClickListener(new CheckBoxLinker(this));
            memberToggle.setOnLongClickListener(new MemberLongClickListener(this, where));

            // Without a memberId, the member row made visible above is hidden again.
            if (storyEvent.memberId != null) {
                // render member icon and label
                ImageView imFilterMember = (ImageView) rootView.findViewById(R.id.imgFilterMember);
                // With no stored photo, a letter icon named from fromMemberLabel is used. A
                // missing name or the generic alphanum_az09_32 name is replaced in the row by that
                // label-specific name, and the cached icon is fetched with it.
                if (storyEvent.memberIcon == null) {
                    String alphanumName = app.iconSet.alphanumIconName(storyEvent.fromMemberLabel);
                    if (storyEvent.memberIconName == null) storyEvent.memberIconName = alphanumName;
                    if (storyEvent.memberIconName.equals("alphanum_az09_32"))
                        storyEvent.memberIconName = alphanumName;
                    mi = groupPage.getCachedRoundedMemberIcon(storyEvent, alphanumName);
                } else {
                    // With a photo, the cached photo's bitmap is turned into a rounded drawable.
                    PhotoCacheItem  pci = groupPage.getCachedRoundedMemberPhoto(storyEvent);
                    mi = app.iconSet.roundedBitmap(pci.bitmap);
                }
                imFilterMember.setImageDrawable(mi);
                imFilterMember.setVisibility(View.VISIBLE);

                // hide padlock for private device
                TextView lockPrivateDevice = (TextView) rootView.findViewById(R.id.txtDevicePrivate);
                lockPrivateDevice.setVisibility((View.GONE));

                // adjust padding depending on if an alphanum or a photo
                im = imFilterMember;
                int pad = 6; // if alphanum with coloured background, pad a bit

                if (storyEvent.memberIcon != null) pad = 1; // if photo, don't pad much
                // The dp padding is scaled by density and truncated: at density 2.0 a letter icon
                // gets 12 px and a photo 2 px; at 1.5 they get 9 and 1.
                pad = (int) (pad * app.displayMetrics.density);
                im.setPadding(pad, pad, pad, pad);

                TextView tv = ((TextView) rootView.findViewById(R.id.txtMemberLabel));
                tv.setText(storyEvent.fromMemberLabel);
                Drawable d2 = resources.getDrawable(R.drawable.filter_empty_24);
                app.setRightDrawable(tv, d2);

                memberLayout.setVisibility(View.VISIBLE);
            } else {
                memberLayout.setVisibility(View.GONE);
            }

            // no device info for story items
            {
                TextView tvIsMe = (TextView) rootView.findViewById(R.id.txtDeviceIsOwnerOrMe);
                tvIsMe.setVisibility(View.GONE);
                TextView tvDistanceFrom = (TextView) rootView.findViewById(R.id.txtDeviceDistanceFromMe);
                tvDistanceFrom.setVisibility(View.GONE);
                TextView tvLocationPrivate = (TextView) rootView.findViewById(R.id.txtLocationPrivate);
                tvLocationPrivate.setVisibility(View.GONE);
            }
        } else
            memberLayout.setVisibility(View.GONE);

        // The object row starts hidden. It is shown only when the record has a group page and both
        // member and object ids are set and differ.
        LinearLayout memberObjectLayout = (LinearLayout) rootView.findViewById(R.id.llListItemObjectMember);
        memberObjectLayout.setVisibility(View.GONE);
        RelativeLayout stbHolder = (RelativeLayout) rootView.findViewById(R.id.rlListItemObjectMemberBtn);
        // The object toggle and its listeners are set up whatever the checks below decide, so they
        // exist even when the row stays hidden.
        stbHolder.setVisibility(View.VISIBLE);
        objectMemberToggle = (ToggleButton) rootView.findViewById(R.id.tbListItemObjectMemberBtn);
        objectMemberToggle.setVisibility(View.VISIBLE);
        objectMemberToggle.setChecked(false);
        objectMemberToggle.setOnClickListener(new CheckboxUncheckListener(this));
        objectMemberToggle.setOnLongClickListener(new RegGroupLongClickListener(this, where));

        if (storyEvent.memberId != null && groupPage != null) {
            if (storyEvent.objectMemberId != null) {

                // show the object only when it differs from the member
                if (storyEvent.memberId.longValue() != storyEvent.objectMemberId.longValue()) {
                    memberObjectLayout.setVisibility(View.VISIBLE);
                    // render object icon and label
                    ImageView imFilterObjectMember = (ImageView) rootView.findViewById(R.id.imgObjectMember);
                    // Same icon choice, name write-back and padding as the member row, using
                    // objectMemberLabel, objectIconName and objectIcon.
                    if (storyEvent.objectIcon == null) {
                        String alphanumName = app.iconSet.alphanumIconName(storyEvent.objectMemberLabel);
                        if (storyEvent.objectIconName == null) storyEvent.objectIconName = alphanumName;
                        if (storyEvent.objectIconName.equals("alphanum_az09_32"))
                            storyEvent.objectIconName = alphanumName;
                        mi = groupPage.getCachedRoundedObjectMemberIcon(storyEvent, alphanumName);
                    } else {
                        PhotoCacheItem pci = groupPage.getCachedRoundedObjectMemberPhoto(storyEvent);
                        mi = app.iconSet.roundedBitmap(pci.bitmap);
                    }
                    imFilterObjectMember.setImageDrawable(mi);
                    imFilterObjectMember.setVisibility(View.VISIBLE);

                    // hide padlock for private device
                    TextView lockPrivateDevice = (TextView) rootView.findViewById(R.id.txtObjectDevicePrivate);
                    lockPrivateDevice.setVisibility((View.GONE));

                    // adjust padding depending on if an alphanum or a photo
                    im = imFilterObjectMember;
                    int pad = 6; // if alphanum with coloured background, pad a bit

                    if (storyEvent.objectIcon != null) pad = 1; // if photo, don't pad much
                    pad = (int) (pad * app.displayMetrics.density);
                    im.setPadding(pad, pad, pad, pad);

                    TextView tv = ((TextView) rootView.findViewById(R.id.txtObjectMemberLabel));
                    tv.setText(storyEvent.objectMemberLabel);
                    Drawable d2 = resources.getDrawable(R.drawable.filter_empty_24);
                    app.setRightDrawable(tv, d2);

                    memberObjectLayout.setVisibility(View.VISIBLE);
                } else { // member and object are the same
                    memberObjectLayout.setVisibility(View.GONE);
                }
            }
        }

        // no location, device info for story items
        {
            TextView tvIsMe = (TextView) rootView.findViewById(R.id.txtObjectDeviceIsOwnerOrMe);
            tvIsMe.setVisibility(View.GONE);
            TextView tvDistanceFrom = (TextView) rootView.findViewById(R.id.txtObjectDeviceDistanceFromMe);
            tvDistanceFrom.setVisibility(View.GONE);
            TextView tvLocationPrivate = (TextView) rootView.findViewById(R.id.txtObjectLocationPrivate);
            tvLocationPrivate.setVisibility(View.GONE);
        }

        // adapt to story item
        {
            // The colour strip starts hidden and is shown only together with the place toggle.
            TextView placeColour = (TextView) rootView.findViewById(R.id.txtStoryEventMenuPlaceColour);
            placeColour.setVisibility(View.GONE);
            int colourIndex = 0;
            Drawable leftDrawable;

            // colourIndex falls back to 0 when it is null, negative, or not below the tile
            // drawable count; e.g. with 8 tiles, 9 becomes 0 and 3 stays 3. The result picks the
            // strip background from panelPlaceDrawablesAlt.
            if(storyEvent.colourIndex != null) colourIndex = storyEvent.colourIndex.intValue();
            if (colourIndex < 0) colourIndex = 0;
            if (colourIndex >= app.iconSet.tileDrawables.length) colourIndex = 0;

            Drawable backGroundDrawable = app.iconSet.panelPlaceDrawablesAlt[colourIndex];
            app.setViewBackground(placeColour, backGroundDrawable);

            placeFilterToggle = (ToggleButton) rootView.findViewById(R.id.tbDialogFilterGroupStoryByPlace);
            placeFilterToggle.setOnClickListener(new NoOpClickListener2(this));
            placeFilterToggle.setOnLongClickListener(new ResetLongClickListener(this));
            // The same placeLabel is used for the off, on and current text, so checking the toggle
            // does not change its label.
            placeFilterToggle.setTextOff(storyEvent.placeLabel);
            placeFilterToggle.setTextOn(storyEvent.placeLabel);
            placeFilterToggle.setText(storyEvent.placeLabel);

            if (storyEvent.placeId != null) {
                // A missing place icon name defaults to map_geofence_32, and that default is
                // written back into the row.
                if (storyEvent.placeIcon == null) storyEvent.placeIcon = "map_geofence_32";
                leftDrawable = app.iconSet.placeIconDrawable(storyEvent.placeIcon);

                app.setLeftDrawable(placeFilterToggle, leftDrawable);
                placeFilterToggle.setVisibility(View.VISIBLE);
                placeColour.setVisibility(View.VISIBLE);
            } else {
                placeFilterToggle.setVisibility(View.GONE);
                placeColour.setVisibility(View.GONE);
            }
            // Left unchecked whether or not the place row is shown.
            placeFilterToggle.setChecked(false);
        }

        promptText = (TextView) rootView.findViewById(R.id.txtPrompt);
        {
            // Builds a multi-line summary of the event: text and type, the to-member pair only
            // with a toTmmId, the from-member pair, and the place pair only with a placeId. The
            // prompt view is hidden straight after, so the text is set but not displayed.
            StringBuilder sb = new StringBuilder("Context story event menu for:");
            sb.append("\n");
            sb.append("EventText: ");
            sb.append(storyEvent.eventText).append("\n").append("EventType: ");
            sb.append(storyEvent.eventType);
            if (storyEvent.toTmmId != null) {
                sb.append("\n");
                sb.append("To_TMM_ID: ");
                sb.append(storyEvent.toTmmId);
                sb.append("\n");
                sb.append("ToMemberLabel: ");
                sb.append(storyEvent.toMemberLabel);
            }
            sb.append("\n");
            sb.append("From_TMM_ID: ");
            sb.append(storyEvent.fromTmmId);
            sb.append("\n");
            sb.append("FromMemberLabel: ");
            sb.append(storyEvent.fromMemberLabel);
            if (storyEvent.placeId != null) {
                sb.append("\n");
                sb.append("PlaceID: ");
                sb.append(storyEvent.placeId);
                sb.append("\n");
                sb.append("PlaceLabel: ");
                sb.append(storyEvent.placeLabel);
            }
            promptText.setText(sb.toString());
        }
        promptText.setVisibility(View.GONE);
        dialog.show();
        // A rendered task hands over to a new TaskDetailMenu built from the group state, main
        // activity, template and taskFlag, which is not kept in a field. This dialog is then
        // dismissed right after being shown, so only the task view stays.
        if (taskTemplate != null && taskRendered) {
            new TaskDetailMenu(groupState, app.mainActivity, taskTemplate, storyEvent.taskFlag, null, null);
            dialog.dismiss();
        }
    }
}
