/*
 * Shows a dialog for choosing the member by whom a group's story events are filtered. The
 * constructor stores the group, the detail section and the dialog's context, picks the style hue
 * from the group's settings or the icon set, then calls showDialog. showDialog builds the styled
 * alert and makes the all-members entry clear the section's member filter and reopen it. It then
 * queries the local member table for the group and posts a runnable on the dialog's layout that
 * fills or clears the list. Closing posts a reload runnable, drops the dialog reference and
 * requests garbage collection.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import app.log.ActionLog;
import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class StoryFilterMemberDialog {
    /**
     * Context the dialog is built on, given by the caller; appContext is the application context
     * used for resources.
     */
    public Context context;
    public Context appContext;

    /**
     * Container that the posted list runnables fill or clear.
     */
    public LinearLayout memberList;
    public LinearLayout filterLayout;
    public TextView errorText;
    public TextView allMembersText;
    public StyledAlertDialog dialog;

    public Resources resources;
    public Lev_ThisApplication app;
    /**
     * The group's settings; when present, their groupColour gives the dialog's hue.
     */
    public GroupPage groupDevice;
    public DateTimeHelper log;
    /**
     * Detail section whose member filter and toggles the dialog updates.
     */
    public GroupLayoutController.DetailSection mapOwner;
    /**
     * Holds the hue for applyStyle: the group's groupColour, or the icon set's default hue.
     */
    public Long groupId;
    public View rootView;

    public String closeLabel = null;
    /**
     * Group whose members are listed; its groupId selects the rows.
     */
    public LevActivity_Main.MobilityGroup filterTarget = null;

    /**
     * With a main activity present, target must be non-null since its settings are read. Without
     * one, groupId stays null and applyStyle in showDialog throws into the catch here.
     */
    public StoryFilterMemberDialog(LevActivity_Main.MobilityGroup target, Context dialogContext, GroupLayoutController.DetailSection actionTarget) {
        String tag = ("Dialog_StoryFilterMember".concat(".NEW: "));
        this.appContext = AppContextHolder.appContext;
        this.resources = this.appContext.getResources();
        this.app = (Lev_ThisApplication) this.appContext.getApplicationContext();
        this.log = this.app.dateTimeHelper;
        this.filterTarget = target;
        this.mapOwner = actionTarget;
        this.context = dialogContext;
        if (this.app.mainActivity != null) {
            this.app.mainActivity.restartRefreshTimer();
            this.groupDevice = this.filterTarget.settings;
            // A group without settings falls back to the icon set's default hue.
            if (this.groupDevice != null) {
                this.groupId = this.groupDevice.groupColour;
            } else {
                ImageHelper localImageSet = this.app.iconSet;
                String str = localImageSet.defaultColorKey;
                this.groupId = (long) localImageSet.defaultHue;
            }
        }
        try {
            DateTimeHelper dateTimeHelper = this.log;
            Object[] objArr = new Object[2];
            objArr[0] = tag;
            objArr[1] = "version 1.90 last modified 2017-09-08 13:24";
            dateTimeHelper.log(String.format("%s %s", objArr));
            showDialog();
        } catch (Exception excep) {
            this.app.logError(tag, excep, null);
        }
    }

    /**
     * Returns the member's rounded icon: a custom bitmap stored as a string is decoded at 64 by 64
     * together with the icon set's crossBitmap. Otherwise a thumbnail is built from iconKey and
     * the label's alphanumeric icon name. It also rewrites mem.iconKey in place when it is null or
     * equals "alphanum_az09_32".
     */
    public RoundedBitmapDrawable loadMemberIcon(LocalDatabase.MemberTable.MemberRow mem) {
        String customBitmapBase64String = mem.customBitmap;
        if (customBitmapBase64String == null) {
            String iconName = this.app.iconSet.alphanumIconName(mem.memberLabel);
            if (mem.iconKey == null) {
                mem.iconKey = iconName;
            }
            // Runs after the null check, so iconKey is non-null here.
            if (mem.iconKey.equals("alphanum_az09_32")) {
                mem.iconKey = iconName;
            }
            return this.app.iconSet.roundedThumbnail(mem.iconKey, iconName);
        }
        ImageHelper localImageSet = this.app.iconSet;
        return localImageSet.roundedBitmap(localImageSet.bitmapFromString(customBitmapBase64String, 64, 64, localImageSet.crossBitmap));
    }

    /**
     * Needs filterTarget, mapOwner and groupId from the constructor. Only the member query has its
     * own try; any other failure propagates to the caller, which is the constructor's catch when
     * called from there.
     */
    public final void showDialog() {
        final String tag = "Dialog_StoryFilterMember".concat(".showDialog: ");
        this.appContext = AppContextHolder.appContext;
        this.resources = this.appContext.getResources();
        this.closeLabel = this.resources.getString(R.string.btn_close);
        this.dialog = new StyledAlertDialog(this.context, R.layout.dialog_storyfilter_member);
        View alertRoot = this.dialog.contentView;
        AlertDialog.Builder alertBuilder = this.dialog.builder;
        // The title and the all-members text use the user wording when app.isUserView is set.
        alertBuilder.setTitle(this.resources.getString(this.app.isUserView ? R.string.story_event_filter_title_user : R.string.story_event_filter_title));
        alertBuilder.setView(alertRoot);
        alertBuilder.setPositiveButton(null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogue, int which) {
                // Posting defers the toggle sync until this click handler has returned.
                StoryFilterMemberDialog.this.rootView.post(new Runnable() {
                    public void run() {
                        StoryFilterMemberDialog.this.mapOwner.syncFilterToggles();
                    }
                });
                dialogue.dismiss();
            }
        });
        alertBuilder.setNegativeButton(null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogue, int which) {
            }
        });
        alertBuilder.setNeutralButton(this.closeLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogue, int which) {
                String tag = String.format("%s.CloseClick: ", new Object[]{"Dialog_StoryFilterMember"});
                try {
                    StoryFilterMemberDialog.this.app.logEvent(tag, "action CloseClick", ActionLog.ACTION_EVENT);
                    StoryFilterMemberDialog.this.log.log(tag);
                    // ReloadRunnable is posted on the layout before the dialog is dismissed and
                    // the reference cleared.
                    StoryFilterMemberDialog.this.rootView.post(new ReloadRunnable(StoryFilterMemberDialog.this));
                    StoryFilterMemberDialog.this.dialog.dismiss();
                    // Drops this object's reference to the dismissed dialog; gc() only asks the
                    // runtime for a collection.
                    StoryFilterMemberDialog.this.dialog = null;
                    StoryFilterMemberDialog.this.log.log(tag.concat("calling Runtime.getRuntime().gc()"));
                    Runtime.getRuntime().gc();
                } catch (Exception excep) {
                    StoryFilterMemberDialog.this.app.logError(tag, excep, null);
                }
            }
        });
        // The built AlertDialog goes into the wrapper before show() so the wrapper has a dialog to
        // display.
        this.dialog.dialog = alertBuilder.create();
        this.dialog.show();
        this.filterLayout = (LinearLayout) alertRoot.findViewById(R.id.llStoryFilterMember);
        this.rootView = this.filterLayout;
        // groupId must be non-null here; see the constructor.
        this.dialog.applyStyle(this.groupId.intValue());
        this.errorText = (TextView) alertRoot.findViewById(R.id.txtError);
        this.errorText.setVisibility(8);
        this.allMembersText = (TextView) alertRoot.findViewById(R.id.txtStoryFilterAllMembers);
        this.allMembersText.setText(this.resources.getString(this.app.isUserView ? R.string.story_event_filter_all_users : R.string.story_event_filter_all_members));
        this.allMembersText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StoryFilterMemberDialog.this.app.logViewEvent(tag, "pressed txtStoryFilterAllMembers",
                        ActionLog.PRESS_EVENT, R.id.txtStoryFilterAllMembers);
                // Clearing both id and name removes the member filter. The posted runnable then
                // syncs the toggles, rebuilds the story event filters and reopens the section, in
                // that order, once this handler and its dismiss have returned.
                StoryFilterMemberDialog.this.mapOwner.memberId = null;
                StoryFilterMemberDialog.this.mapOwner.memberName = null;
                StoryFilterMemberDialog.this.rootView.post(new Runnable() {
                    public void run() {
                        StoryFilterMemberDialog.this.mapOwner.syncFilterToggles();
                        StoryFilterMemberDialog.this.mapOwner.prepareStoryEventFilters();
                        StoryFilterMemberDialog.this.mapOwner.openSection();
                    }
                });
                StoryFilterMemberDialog.this.dialog.dismiss();
            }
        });
        this.memberList = (LinearLayout) alertRoot.findViewById(R.id.llListStoryFilterMember);
        this.memberList.setVisibility(View.VISIBLE);
        String tag2 = String.format("%s.PopulateMyMembers_FromLocal: ", new Object[]{"Dialog_StoryFilterMember"});
        try {
            this.log.log(tag2.concat("Start"));
            // rootView was just set to the filter layout, so this branch is taken only if that
            // view is missing from the layout.
            if (this.rootView == null) {
                this.log.log(tag2.concat("vroot == null"));
            } else {
                // intValue narrows the long id to int; for group 12 the query reads "RegGroupID=12
                // AND RegGroupMemberID IS NOT NULL", ordered by TMM_ID descending, then by
                // MemberLabel ascending.
                String selectionWithId = String.format("RegGroupID=%d", new Object[]{Integer.valueOf(this.filterTarget.groupId.intValue())});
                Cursor groupMembers = this.app.localDatabase.memberTable.query(selectionWithId + " AND RegGroupMemberID IS NOT NULL", "TMM_ID DESC, MemberLabel ASC", null);
                LocalDatabase.MemberTable memberTable = this.app.localDatabase.memberTable;
                if (memberTable != null) {
                    groupMembers.moveToFirst();
                    int ncols = groupMembers.getColumnCount();
                    int nrows = groupMembers.getCount();
                    DateTimeHelper dateTimeHelper = this.log;
                    Object[] objArr = new Object[3];
                    objArr[0] = tag2;
                    objArr[1] = Integer.valueOf(ncols);
                    objArr[2] = Integer.valueOf(nrows);
                    dateTimeHelper.log(String.format("%s Members: ncols=%d, nrows=%d", objArr));
                    // With no rows the cursor is closed here and the list is cleared on the UI
                    // thread; otherwise the cursor stays open and passes, with the row count, to
                    // MemberListRunnable.
                    if (nrows <= 0) {
                        groupMembers.close();
                        this.rootView.post(new ClearMemberListRunnable(this));
                    } else {
                        this.rootView.post(new MemberListRunnable(this, nrows, groupMembers, memberTable, tag2));
                    }
                } else {
                    this.log.log(tag2.concat("LTA.LD.GroupDevices == null"));
                }
            }
        } catch (Exception excep) {
            this.app.logError(tag2, excep, null);
        }
        String.format("%s.renderSelectMapMemberFields: ", new Object[]{"Dialog_StoryFilterMember"});
        // The positive button is enabled even though its label is null; the negative button stays
        // disabled.
        this.dialog.positiveButton.setEnabled(true);
        this.dialog.negativeButton.setEnabled(false);
    }
}
