/*
 * Builds and shows a member picker for one mobility group as soon as it is constructed. The
 * constructor gathers app-wide state and calls showDialog, which builds the styled dialog, wires
 * its buttons, queries the local member table for the group and posts either ClearViewRunnable or
 * ListPopulateRunnable onto the dialog's root view. renderMember inflates one row into memberList,
 * and the row's button applies the pick according to independent mode flags: map mode opens a map,
 * actor and object modes write into the task record of app.editTaskDialog and redraw it, and
 * showTaskList opens a TaskDetailMenu. The flags are checked in turn, so several of these actions
 * can run on one click.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.log.ActionLog;
import app.log.DateTimeHelper;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import app.util.ColourApplier;

import com.torrenia.mobility.levmobility.LevActivityFrag_Map;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

// Dialog listing the members of a mobility group to pick one from
@SuppressWarnings("FieldCanBeLocal")
public class SelectMemberDialog {
    public Resources resources;
    public Context dialogContext;
    public Context context;
    public Lev_ThisApplication app;
    public DateTimeHelper logger;
    /**
     * Filled from string resources in showDialog; null until then.
     */
    public String closeLabel = null;
    public LevActivity_Main.MobilityGroup group = null;
    /**
     * The group's settings page, written to by renderMember when it draws this device's own row;
     * stays null when no main activity existed at construction.
     */
    public GroupPage myDevice;
    /**
     * Holds the group's colour value, or the icon set's default hue, and is only passed to
     * ColourApplier; stays null when no main activity is present.
     */
    public Long groupId;
    /**
     * Wrapper around the shown AlertDialog; the close and save buttons set it to null after
     * dismissing, so it is only usable while the dialog is open.
     */
    public StyledAlertDialog dialogWrapper;
    /**
     * Container that receives one inflated row per member; located in showDialog.
     */
    public LinearLayout memberList;
    public LinearLayout selectMemberLayout;
    public TextView errorText;
    public String dialogTitle = null;
    public View rootView;
    public TextView allMembersText;
    public LayoutInflater inflater;
    /**
     * The mode flags are independent: each true flag adds its own action to a row click, in the
     * order map, actor, object, task list.
     */
    public boolean isMapMode;
    public boolean isActorMode;
    public boolean isObjectMode;
    public boolean showTaskList;

    /**
     * Constructing the object also shows the dialog; any exception from showDialog is logged under
     * TAG and not rethrown, so the caller gets an instance even if no dialog appeared.
     */
    public SelectMemberDialog(LevActivity_Main.MobilityGroup group, Context dialogContext, boolean isMapMode, boolean isActorMode, boolean isObjectMode, boolean showTaskList) {
        String TAG = "Dialog_SelectMember" + ".NEW: ";
        // Resources and the application come from the process-wide context in AppContextHolder,
        // while dialogContext is used only to build the dialog window.
        context = AppContextHolder.appContext;
        resources = context.getResources();
        app = (Lev_ThisApplication)context.getApplicationContext();
        logger = app.dateTimeHelper;
        this.group = group;
        this.dialogContext = dialogContext;
        this.isMapMode = isMapMode;
        this.isActorMode = isActorMode;
        this.isObjectMode = isObjectMode;
        this.showTaskList = showTaskList;
        // Without a main activity the refresh timer is not restarted and myDevice and groupId stay
        // null, so the dialog is coloured from a null groupId.
        if (app.mainActivity != null) {
            app.mainActivity.restartRefreshTimer();
            myDevice = this.group.settings;
            // A group without settings is coloured with the icon set's default hue, boxed into a
            // Long, instead of its own colour.
            if (myDevice != null) {
                groupId = myDevice.groupColour;
            }
            else {
                groupId = new Long(app.iconSet.defaultHue);
            }
        }
        // showDialog reads group, the mode flags and groupId, so every field above must be set
        // before it is called here.
        try {
            String message = String.format("%s %s", TAG, "version 1.120 last modified 2019-04-03 15:17");
            logger.log(message);
            showDialog();
        } catch (Exception ex) {
            app.logError(TAG, ex, null);
        }
    }

    /**
     * Returns a rounded icon for a member row: a named icon when there is no photo path, otherwise
     * the photo decoded at 64 by 64 pixels and rounded.
     */
    public RoundedBitmapDrawable loadMemberIcon(LocalDatabase.MemberTable.MemberRow record) {
        RoundedBitmapDrawable memberIcon = null;
        if (record.photoPath == null) {
            String alphaIconName = app.iconSet.alphanumIconName(record.label);
            // Both a missing icon name and the generic alphanumeric one are replaced with the name
            // derived from the label, and the replacement is written back into the record itself,
            // so the caller's row keeps it.
            if (record.iconName == null)
                record.iconName = alphaIconName;
            if (record.iconName.equals("alphanum_az09_32"))
                record.iconName = alphaIconName;
            memberIcon = app.iconSet.roundedThumbnailStoryEvent(record.iconName, alphaIconName);
        }
        else {
            Bitmap avatarIcon = app.iconSet.bitmapFromString(record.photoPath, 64, 64, app.iconSet.crossBitmap);
            memberIcon = app.iconSet.roundedBitmapStoryEvent(avatarIcon);
        }
        return memberIcon;
    }

    /**
     * Inflates one list row for a member and binds its icon, name, detail text and label
     * visibility; a null member produces the catch-all row for all members or any member. The
     * row's toggle button carries the selection logic for whichever modes are on. Exceptions are
     * logged under TAG and not thrown.
     */
    public void renderMember(final Lev_ThisApplication.LocatedDevice member, final LocalDatabase.MemberTable.MemberRow record) {
        String TAG = String.format("%s.renderMember: ", "Dialog_SelectMember");
        try {
            LinearLayout vg;
            LinearLayout llMember;
            RelativeLayout rlMemberBtn;
            ToggleButton tbMemberBtn;
            ImageView icon;
            TextView name;
            TextView isPrivate;
            TextView isOwnerOrMe;
            TextView isLocationPrivate;
            TextView distanceFromMe;
            String ownerText = resources.getString(R.string.member_owner);
            String driverText = resources.getString(R.string.member_driver);
            String basicText = resources.getString(R.string.member_basic);
            String isMe = resources.getString(R.string.member_me);

            // The row is added to memberList before its children are looked up, so a failure
            // further down still leaves a partly bound row in the list.
            vg = (LinearLayout) inflater.inflate(R.layout.list_item_member, null);
            memberList.addView(vg);
            llMember = (LinearLayout) vg.findViewById(R.id.llListItemMember);
            rlMemberBtn = (RelativeLayout) vg.findViewById(R.id.rlListItemMemberBtn);
            tbMemberBtn = (ToggleButton) vg.findViewById(R.id.tbListItemMemberBtn);
            icon = (ImageView) vg.findViewById(R.id.imgMember);
            name = (TextView) vg.findViewById(R.id.txtMemberLabel);
            isPrivate = (TextView) vg.findViewById(R.id.txtDevicePrivate);
            isOwnerOrMe = (TextView) vg.findViewById(R.id.txtDeviceIsOwnerOrMe);
            isLocationPrivate = (TextView) vg.findViewById(R.id.txtLocationPrivate);
            distanceFromMe = (TextView) vg.findViewById(R.id.txtDeviceDistanceFromMe);
            llMember.setVisibility(View.VISIBLE);
            rlMemberBtn.setVisibility(View.VISIBLE);
            tbMemberBtn.setVisibility(View.VISIBLE);
            tbMemberBtn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    ActionLog userAction = null;
                    app.logClick(TAG, "pressed tbListItemMemberBtn", userAction.CLICK_CODE, R.id.tbListItemMemberBtn);
                    ToggleButton toggleButton = (ToggleButton) v;
                    // Unchecking at once makes the toggle behave as a plain push button that never
                    // stays selected.
                    toggleButton.setChecked(false);
                    // Map mode opens the map: the whole group when the catch-all row was picked,
                    // otherwise a route for that member's device.
                    if (isMapMode) {
                        if (member == null) {
                            Intent map = new Intent(context, LevActivityFrag_Map.class);
                            map.putExtra("MapMode", "MobilityGroup");
                            app.mainActivity.application.mainActivity.startActivity(map);
                        }
                        else {
                            LocalDatabase.MemberTable.MemberRow device = member.memberRecord;
                            String routeTag = String.format("%s.MapMemberRoute: ", "Dialog_SelectMember");
                            try {
                                Intent map = new Intent(context, LevActivityFrag_Map.class);
                                // The last cached position is passed only when secondaryCache is
                                // present; otherwise the map gets the device extras without a
                                // starting point.
                                if (app.secondaryCache != null) {
                                    String latitude = String.valueOf(app.secondaryCache.latitude);
                                    String longitude = String.valueOf(app.secondaryCache.longitude);
                                    // The logged destination is the cached point moved 0.05
                                    // degrees north and east, e.g. 51.50, -0.12 becomes 51.55,
                                    // -0.07; it is only logged and never put into the intent.
                                    double latEndVal = app.secondaryCache.latitude + 0.05;
                                    double lngEndVal = app.secondaryCache.longitude + 0.05;
                                    logger.log("http://maps.google.com/?saddr=" + latitude + "," + longitude + "&daddr=" + latEndVal + "," + lngEndVal);
                                    map.putExtra("LastLatitude", app.secondaryCache.latitude.doubleValue());
                                    map.putExtra("LastLongitude", app.secondaryCache.longitude.doubleValue());
                                }
                                // tmmId is sent as decimal text, while the other identifiers are
                                // put in as stored in the row.
                                map.putExtra("TMM_ID", String.format("%d", device.tmmId));
                                map.putExtra("LevDeviceID", device.deviceId);
                                map.putExtra("DeviceIMSI", device.deviceImsi);
                                map.putExtra("DeviceIMEI", device.deviceImei);
                                map.putExtra("DeviceName", device.label);
                                map.putExtra("MapMode", "Route");
                                app.mainActivity.application.mainActivity.startActivity(map);
                            } catch (Exception ex) {
                                app.logError(routeTag, ex, null);
                            }
                        }
                        // The dialog is dismissed here, but the remaining mode checks below still
                        // run.
                        dialogWrapper.dismiss();
                    }
                    // Used only as the text logged when the object has no photo.
                    String objectId = "NULL";
                    // Actor mode writes the picked member into the task record being edited; the
                    // catch-all row, or a member without a record, clears every actor field
                    // instead.
                    if (isActorMode) {
                        LocalDatabase.TaskTemplateTable.TaskRecord taskRecord = app.editTaskDialog.taskRecord;
                        boolean actorSet = false;
                        if (member != null) {
                            LocalDatabase.MemberTable.MemberRow actorRef = member.memberRecord;
                            if (actorRef != null) {
                                taskRecord.actorTmmId = actorRef.tmmId;
                                taskRecord.actorRegGroupMemberId = actorRef.regGroupMemberId;
                                taskRecord.actorMemberLabel = actorRef.label;
                                taskRecord.actorMemberName = actorRef.name;
                                taskRecord.actorMemberImage = actorRef.photoPath;
                                taskRecord.actorIcon = actorRef.iconName;
                                // The object defaults to the actor when none is chosen yet
                                if (taskRecord.objectRegGroupMemberId == null) {
                                    taskRecord.objectRegGroupMemberId = actorRef.regGroupMemberId;
                                    taskRecord.objectMemberLabel = actorRef.label;
                                    taskRecord.objectMemberName = actorRef.name;
                                    taskRecord.objectMemberImage = actorRef.photoPath;
                                    taskRecord.objectIcon = actorRef.iconName;
                                }
                                // These lines log the copied values; the photo is logged only as
                                // NULL or NOT NULL.
                                logger.log(String.format(app.locale, "%s Actor_TMM_ID = %d", TAG, taskRecord.actorTmmId));
                                logger.log(String.format(app.locale, "%s Actor_RegGroupMemberID = %d", TAG, taskRecord.actorRegGroupMemberId));
                                logger.log(String.format(app.locale, "%s ActorMemberLabel = %s", TAG, taskRecord.actorMemberLabel));
                                logger.log(String.format(app.locale, "%s ActorMemberName = %s", TAG, taskRecord.actorMemberName));
                                logger.log(String.format(app.locale, "%s ActorMemberIcon = %s", TAG, taskRecord.actorIcon));
                                logger.log(String.format(app.locale, "%s ActorMemberPhoto = %s", TAG, taskRecord.actorMemberImage == null ? "NULL" : "NOT NULL"));
                                actorSet = true;
                            } else
                                logger.log(String.format("%s gdrc = thisDevice.rc IS NULL", TAG));
                        }
                        if (!actorSet) {
                            logger.log(String.format(app.locale, "%s Set Actor_TMM_ID to NULL", TAG));
                            taskRecord.actorTmmId = null;
                            taskRecord.actorRegGroupMemberId = null;
                            taskRecord.actorMemberLabel = null;
                            taskRecord.actorMemberName = null;
                            taskRecord.actorMemberImage = null;
                            taskRecord.actorIcon = null;
                        }
                        // The task dialog is redrawn from the record whether the actor was set or
                        // cleared; object mode below does the same.
                        app.editTaskDialog.renderTask();
                        dialogWrapper.dismiss();
                    }
                    // Object mode sets only the object fields and leaves the actor untouched; a
                    // missing member or record clears the object fields.
                    if (isObjectMode) {
                        LocalDatabase.TaskTemplateTable.TaskRecord taskRecord = app.editTaskDialog.taskRecord;
                        boolean objectSet = false;
                        if (member != null) {
                            LocalDatabase.MemberTable.MemberRow thisRef = member.memberRecord;
                            if (thisRef != null) {
                                taskRecord.objectRegGroupMemberId = thisRef.regGroupMemberId;
                                taskRecord.objectMemberLabel = thisRef.label;
                                taskRecord.objectMemberName = thisRef.name;
                                taskRecord.objectMemberImage = thisRef.photoPath;
                                taskRecord.objectIcon = thisRef.iconName;
                                logger.log(String.format(app.locale, "%s Object_RegGroupMemberID = %d", TAG, taskRecord.objectRegGroupMemberId));
                                logger.log(String.format(app.locale, "%s ObjectMemberLabel = %s", TAG, taskRecord.objectMemberLabel));
                                logger.log(String.format(app.locale, "%s ObjectMemberName = %s", TAG, taskRecord.objectMemberName));
                                logger.log(String.format(app.locale, "%s ObjectMemberIcon = %s", TAG, taskRecord.objectIcon));
                                logger.log(String.format(app.locale, "%s ObjectMemberPhoto = %s", TAG, taskRecord.objectMemberImage != null ? "NOT NULL" : objectId));
                                objectSet = true;
                            } else
                                logger.log(String.format(app.locale, "%s gdrc = thisDevice.rc IS NULL", TAG));
                        }
                        if (!objectSet) {
                            logger.log(String.format(app.locale, "%s Set Object_RegGroupMemberID to NULL", TAG));
                            taskRecord.objectRegGroupMemberId = null;
                            taskRecord.objectMemberLabel = null;
                            taskRecord.objectMemberName = null;
                            taskRecord.objectMemberImage = null;
                            taskRecord.objectIcon = null;
                        }
                        app.editTaskDialog.renderTask();
                        dialogWrapper.dismiss();
                    }
                    // Task-list mode opens a TaskDetailMenu for the picked member's record within
                    // this device's group, then closes the picker.
                    if (showTaskList) {
                        new TaskDetailMenu(myDevice.myGroup, app.mainActivity, null, null, member.memberRecord, null);
                        dialogWrapper.dismiss();
                    }
                }
            });
            // The private marker is hidden on every row of this dialog.
            isPrivate.setVisibility(View.GONE);
            // The catch-all row hides the detail, privacy and distance labels and draws a group
            // icon.
            if (member == null) {
                isOwnerOrMe.setVisibility(View.GONE);
                isLocationPrivate.setVisibility(View.GONE);
                distanceFromMe.setVisibility(View.GONE);
                String label;
                if (isMapMode) {
                    // flagF1 switches the wording between users and members; map mode says all,
                    // the task modes say any.
                    label = resources.getString(app.flagF1 ? R.string.selectuser_all_users : R.string.selectmember_all_members);
                } else {
                    label = resources.getString(app.flagF1 ? R.string.task_actor_any_user : R.string.task_actor_any_member);
                }
                // Padding is 6 dp converted to pixels, e.g. 12 px at density 2.0.
                int px = (int) (6 * app.displayMetrics.density);
                icon.setPadding(px, px, px, px);
                icon.setImageDrawable(app.iconSet.groupIcon(null, label, null, "group32"));
                icon.setVisibility(View.VISIBLE);
                name.setText(label);
            } else {
                // Photos get 1 dp padding so they nearly fill the icon frame, while named icons
                // keep 6 dp; at density 3.0 that is 3 px against 18 px.
                int px = (int) (6 * app.displayMetrics.density);
                if (record.photoPath != null)
                    px = (int) (1 * app.displayMetrics.density);
                icon.setPadding(px, px, px, px);
                icon.setImageDrawable(loadMemberIcon(record));
                icon.setVisibility(View.VISIBLE);
                name.setText(record.label);
                // Drawing this device's own row also updates shared group state: the group counts
                // as ready only when the member's link is null, and the owner and active flags are
                // copied across.
                if (member.isMine) {
                    myDevice.groupStateReady = (member.link == null);
                    myDevice.myGroup.isOwner = member.isOwner;
                    myDevice.myGroup.setActive(member.isActive);
                   if (myDevice.groupStateReady) {
                        logger.log(TAG + "MyGroupPage.IsMyDeviceConfirmedMember == true");
                    } else {
                        logger.log(TAG + "MyGroupPage.IsMyDeviceConfirmedMember == false");
                    }
                }
                // Details join the labels that apply with ", ", e.g. this device as an active
                // owner under trusted transport gives isMe, ownerText and driverText in that
                // order; when none apply the view is hidden.
                String details = member.isMine ? isMe : "";
                if (member.isOwner)
                    details += (details.length() > 0 ? ", " : "") + ownerText;
                else
                    ownerText = "";
                // Under trusted transport active members get the driver text, otherwise the basic
                // text.
                if (app.isTrustedTransport) {
                    if (member.isActive)
                        details += (details.length() > 0 ? ", " : "") + driverText;
                    else
                        driverText = "";
                } else {
                    if (member.isActive)
                        details += (details.length() > 0 ? ", " : "") + basicText;
                    else
                        basicText = "";
                }
                isOwnerOrMe.setVisibility(details.length() > 0 ? View.VISIBLE : View.GONE);
                isOwnerOrMe.setText(details);
                // The formatted distance may be empty, in which case it is never shown.
                String distanceAxis = app.formatDistance(resources, member.memberRecord.distance);
                if (isMapMode) {
                    // In map mode, flags that share no bit with 4 mark the location as private, so
                    // the private label replaces the distance.
                    if (Lev_ThisApplication.noBitsInCommon(member.memberRecord.flags.intValue(), 4)) {
                        isLocationPrivate.setVisibility(View.VISIBLE);
                        distanceFromMe.setVisibility(View.GONE);
                    } else {
                        isLocationPrivate.setVisibility(View.GONE);
                        // Distance is shown only for other members with a non-empty value,
                        // coloured by their proximity code.
                        if ((!member.isMine) && (distanceAxis.length() > 0)) {
                            distanceFromMe.setVisibility(View.VISIBLE);
                            distanceFromMe.setText(distanceAxis);
                            distanceFromMe.setTextColor(app.getProximityCode(member.proximity.code));
                        } else
                            distanceFromMe.setVisibility(View.GONE);
                    }
                } else {
                    // Outside map mode neither distance nor privacy is shown.
                    distanceFromMe.setVisibility(View.GONE);
                    isLocationPrivate.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            app.logError(TAG, ex, null);
        }
    }

    /**
     * Builds the dialog, shows it, wires the remaining views and schedules the member list to be
     * filled. The filling is posted to rootView, so rows appear on the UI thread after this method
     * returns.
     */
    public final void showDialog() {
        String TAG = "Dialog_SelectMember" + ".showDialog: ";
        context = AppContextHolder.appContext;
        resources = context.getResources();
        closeLabel = resources.getString(R.string.btn_close);
        // Map mode uses the map title; other modes pick user or member wording through flagF1.
        if (isMapMode)
            dialogTitle = resources.getString(R.string.map_title);
        else
            dialogTitle = resources.getString(app.flagF1 ? R.string.selectuser_title : R.string.selectmember_title);
        dialogWrapper = new StyledAlertDialog(dialogContext, R.layout.dialog_select_member);
        View v = dialogWrapper.contentView;
        AlertDialog.Builder b = dialogWrapper.builder;
        b.setTitle(dialogTitle);
        b.setView(v);
        b.setPositiveButton(null, null);
        // The negative button gets a listener that does nothing, and updateButtons keeps it
        // disabled.
        b.setNegativeButton(null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // Close dismisses the dialog, drops the wrapper and asks the runtime for a garbage
        // collection; nothing may use dialogWrapper after this.
        b.setNeutralButton(closeLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String TAG = String.format("%s.CloseClick: ", "Dialog_SelectMember");
                try {
                    app.logAction(TAG, "action CloseClick", ActionLog.ACTION_CODE);
                    logger.log(TAG);
                    dialogWrapper.dismiss();
                    dialogWrapper = null;
                    logger.log(TAG + "calling Runtime.getRuntime().gc()");
                    Runtime.getRuntime().gc();
                }catch (Exception ex) {
                    app.logError(TAG, ex, null);
                }
            }
        });
        dialogWrapper.dialog = b.create();
        dialogWrapper.show();
        selectMemberLayout = (LinearLayout) v.findViewById(R.id.llSelectMember);
        rootView = selectMemberLayout;
        // Colours the shown dialog from groupId, which is null when the constructor found no main
        // activity.
        ColourApplier.apply(groupId, dialogWrapper);
        // Save runs updateButtons in its own try so a failure there is logged under the apply tag
        // and the dialog is still dismissed and released.
        dialogWrapper.positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String TAG = String.format("%s.SaveClick: ", "Dialog_SelectMember");
                try {
                    app.logAction(TAG, "action SaveClick", ActionLog.ACTION_CODE);
                    String applyTag = String.format("%s.ApplyFieldChanges: ", "Dialog_SelectMember");
                    try {
                        updateButtons();
                    } catch (Exception ex) {
                        app.logError(applyTag, ex, null);
                    }
                    dialogWrapper.dismiss();
                    dialogWrapper = null;
                    logger.log(TAG + "calling Runtime.getRuntime().gc()");
                    Runtime.getRuntime().gc();
                }catch (Exception ex) {
                    app.logError(TAG, ex, null);
                }
            }
        });

        errorText = (TextView) v.findViewById(R.id.txtError);
        errorText.setVisibility(View.GONE);
        allMembersText = (TextView) v.findViewById(R.id.txtAllMembers);
        // The all-members link opens the group map, but it is hidden right after being wired.
        allMembersText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.logClick(TAG, "pressed txtAllMembers", ActionLog.CLICK_CODE, R.id.txtAllMembers);
                Intent map = new Intent(context, LevActivityFrag_Map.class);
                map.putExtra("MapMode", "MobilityGroup");
                app.mainActivity.application.mainActivity.startActivity(map);
                dialogWrapper.dismiss();
            }
        });
        allMembersText.setVisibility(View.GONE);
        memberList = (LinearLayout) v.findViewById(R.id.llListMember);
        memberList.setVisibility(View.VISIBLE);
        String populateTag = String.format("%s.PopulateMyMembers_FromLocal: ", "Dialog_SelectMember");
        try {
            logger.log(populateTag + "Start");
            if (rootView == null) {
                logger.log(populateTag + "vroot == null");
            }
            else {
                // The filter is built as SQL text, e.g. group 12 outside object mode gives
                // RegGroupID=12 AND TMM_ID IS NOT NULL; object mode drops the TMM_ID condition, so
                // members without one can only be picked as objects.
                String selection = "";
                selection += String.format("RegGroupID=%d", group.groupId);
                if (!isObjectMode)
                    selection += " AND TMM_ID IS NOT NULL";
                // Rows come in the order given by the group settings' memberSortOrder.
                Cursor deviceMembers = app.localDatabase.memberTable.query(selection, group.settings.memberSortOrder(), null);
                LocalDatabase.MemberTable memberHelper = app.localDatabase.memberTable;
                if (memberHelper != null) {
                    deviceMembers.moveToFirst();
                    int ncols = deviceMembers.getColumnCount();
                    int nrows = deviceMembers.getCount();
                    logger.log(String.format("%s MapMembers: ncols=%d, nrows=%d", populateTag, ncols, nrows));
                    // An empty result posts ClearViewRunnable and closes the cursor here;
                    // otherwise the open cursor and its row count are handed to
                    // ListPopulateRunnable, and the cursor is not closed in this method.
                    if (nrows <= 0) {
                        rootView.post(new ClearViewRunnable(this));
                        deviceMembers.close();
                    }
                    else {
                        rootView.post(new ListPopulateRunnable(this, nrows, deviceMembers, memberHelper, populateTag));
                    }
                }
                else
                    logger.log(populateTag + "LTA.LD.GroupDevices == null");
            }
        } catch (Exception ex) {app.logError(populateTag, ex, null); }
        // Runs once the list has been scheduled, not filled; it only sets button states.
        updateButtons();

    }

    /**
     * Leaves the positive button enabled and the negative one disabled, whatever the dialog shows.
     */
    public final void updateButtons() {
        String TAG = String.format("%s.renderResultText: ", "Dialog_SelectMember");
        dialogWrapper.positiveButton.setEnabled(true);
        dialogWrapper.negativeButton.setEnabled(false);
    }
}
