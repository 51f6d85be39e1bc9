package app.ui.handlers;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.gridlayout.widget.GridLayout;
import app.log.ActionLog;
import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;
import java.sql.Timestamp;

// Fills in one member's tile in the group grid: binds the icon, photo, status, location and
// accuracy views from the member record.
public class GroupLayoutController  {
    public Lev_ThisApplication app;
    public GroupPage controller;
    public Lev_ThisApplication.LocatedDevice deviceInfo;
    public Resources resources;
    public DateTimeHelper logger;
    public int iconHeight = 102;
    public static Lev_ThisApplication.LocatedDevice firstDevice;
    public GridLayout gridPanel;
    public ToggleButton editToggle;

    /**
     * Binds one member tile inside rootView for the given device and returns the same rootView. It
     * also mutates the device and member records with defaults and updates controller and app
     * state for your own device. The caption flag switches most texts between expanded and compact
     * forms.
     */
    public View renderMemberIcon(boolean namesAreDimmed, boolean withCaption, boolean showHintTap, LinearLayout rootView, Lev_ThisApplication.LocatedDevice device) {
        String logString = String.format("%s.renderMyMemberIcon_FromLocal: ", "MemberIconsGrid");
        try {
            // With no stories, every time field below uses relative "time ago" wording. Otherwise
            // it uses clock times and dates.
            boolean showHelpOverlay = (!controller.hasStories);
            String distanceString = app.formatDistance(resources, device.member.distance);
            String labelString = device.label;
            // These sections start hidden so that a root view bound before for another state does
            // not keep stale parts. Each branch below shows only what it needs.
            LinearLayout ll_ico_private = rootView.findViewById(R.id.llIcoPrivate);
            ll_ico_private.setVisibility(View.GONE);
            ToggleButton tb_device_privacy1 = rootView.findViewById(R.id.tbDevicePrivacy1);
            TextView txt_device_privacy1 = rootView.findViewById(R.id.txtDevicePrivacy1);
            TextView txt_device_privacy2 = rootView.findViewById(R.id.txtDevicePrivacy2);
            TextView txt_device_private = rootView.findViewById(R.id.txtDevicePrivate);
            txt_device_private.setVisibility(View.GONE);
            LinearLayout ll_ico_object = rootView.findViewById(R.id.llIcoObject);
            ll_ico_object.setVisibility(View.GONE);
            LinearLayout ll_ico_invite = rootView.findViewById(R.id.llIcoInvite);
            ll_ico_invite.setVisibility(View.GONE);
            LinearLayout ll_ico_join_wait = rootView.findViewById(R.id.llIcoJoinWait);
            ll_ico_join_wait.setVisibility(View.GONE);
            TextView txt_ico_key_label = rootView.findViewById(R.id.txtIcoKeyLabel);
            txt_ico_key_label.setVisibility(View.GONE);
            TextView txt_ico_key = rootView.findViewById(R.id.txtIcoKey);
            TextView txt_invite_instructions = rootView.findViewById(R.id.txtInviteInstructions);
            TextView txt_invite_key = rootView.findViewById(R.id.txtInviteKey);
            TextView txt_ico_key_not_entered = rootView.findViewById(R.id.txtIcoKeyNotEntered);
            TextView txt_ico_expires = rootView.findViewById(R.id.txtIcoKeyExpires);
            TextView txt_ico_key_entered = rootView.findViewById(R.id.txtIcoKeyEntered);
            TextView txt_ico_join_confirm = rootView.findViewById(R.id.txtIcoJoinConfirm);
            //bitmap-----------------------------------------------------------------------------------------------
            if (withCaption || showHintTap) {
                ImageView img_member = rootView.findViewById(R.id.imgMember);
                ImageView img_member_photo = rootView.findViewById(R.id.imgMemberPhoto);
                // Defaults are written back into the member record, so they persist after this
                // call and are seen by anyone else holding the record.
                if (device.member.name == null) {
                    device.member.name = "no name";
                }
                if (device.member.photoVersion == null) {
                    device.member.photoVersion = 0L;
                }
                // no photo: show the alphanumeric icon; with photo: show the photo, plus the icon when captioned
                if (device.member.photoData == null) {
                    String alphaNum = app.iconSet.alphanumIconName(device.member.name);
                    if (device.member.iconName == null) {
                        device.member.iconName = alphaNum;
                    }
                    // This exact icon name is treated like null and replaced by the icon derived
                    // from the member's name.
                    if (device.member.iconName.equals("alphanum_az09_32")) {
                        device.member.iconName = alphaNum;
                    }
                    img_member.setImageDrawable( app.iconSet.roundedThumbnail( device.member.iconName, alphaNum ) );
                    img_member.setVisibility(View.VISIBLE);
                    img_member_photo.setVisibility(View.GONE);
                } else {
                    if(withCaption){
                        String alphaNum = app.iconSet.alphanumIconName(device.member.name);
                        img_member.setImageDrawable( app.iconSet.roundedThumbnail( device.member.iconName, alphaNum ) );
                        img_member.setVisibility(View.VISIBLE);
                    }
                    else{
                        img_member.setVisibility(View.GONE);
                    }
                    img_member_photo.setVisibility(View.VISIBLE);
                    img_member_photo.setImageDrawable(app.iconSet.roundedBitmap(app.iconSet.decodeBitmapFromString(device.member.photoData)));
                }
            }
            ImageView img_emoji_tile = rootView.findViewById(R.id.imgEmojiTile);
            ImageView img_emoji = rootView.findViewById(R.id.imgEmoji);
            if (device.member.emojiVersion == null) {
                device.member.emojiVersion = 0L;
            }
            Drawable ico_grp_member_icon_emoji = app.iconSet.emojiTileIcon(device.member.emojiCode);
            img_emoji_tile.setImageDrawable(ico_grp_member_icon_emoji);
            Drawable ico_grp_member_icon_emoji2 = app.iconSet.emojiUnknownDrawable(device.member.emojiCode);
            img_emoji.setImageDrawable(ico_grp_member_icon_emoji2);
            int flagEmoji;
            TextView txt_sos = rootView.findViewById(R.id.txtSOS);
            // A null sosState counts as not SOS. The value is trimmed and must equal SOS_ON
            // exactly. The SOS label appears only when bit 1024 of privacyFlags is also set, and
            // then it replaces both emoji views.
            if (((String) firstNonNull(device.member.sosState, "")).trim().equals("SOS_ON")) {
                if (Lev_ThisApplication.allBitsSet(device.member.privacyFlags.intValue(), 1024)) {
                    txt_sos.setVisibility(View.VISIBLE);
                    flagEmoji = View.GONE;
                    img_emoji_tile.setVisibility(View.GONE);
                } else {
                    txt_sos.setVisibility(View.GONE);
                    flagEmoji = View.VISIBLE;
                    img_emoji_tile.setVisibility(View.VISIBLE);
                }
            } else {
                txt_sos.setVisibility(View.GONE);
                flagEmoji = View.VISIBLE;
                img_emoji_tile.setVisibility(View.VISIBLE);
            }
            img_emoji.setVisibility(flagEmoji);
            TextView txt_icon_screen = rootView.findViewById(R.id.txtIconScreen);
            TextView txt_security = rootView.findViewById(R.id.txtSecurity);
            // The security badge needs a key. A null securityDisabled counts as "0", so the badge
            // is shown unless the value is exactly "1".
            if ((device.member.securityKey != null) && !firstNonNull(device.member.securityDisabled, "0").equals("1")) {
                txt_security.setVisibility(View.VISIBLE);
            } else {
                txt_security.setVisibility(View.GONE);
            }
            String memberName = device.member.displayName;
            TextView txt_ico_member_name = rootView.findViewById(R.id.txtIcoMemberName);
            // A member without a display name shows the tap-to-edit prompt to the group owner and
            // to the member themselves, and an empty name to everyone else.
            if (memberName == null) {
                if (controller.myGroup.isOwner || device.isMe) {
                    memberName = resources.getString(R.string.member_click_to_edit);
                } else {
                    memberName = "";
                }
            }
            txt_ico_member_name.setText(memberName);
            TextView txt_device_label = rootView.findViewById(R.id.txtDeviceLabel);
            txt_device_label.setText(labelString);
            TextView txt_alert_br = rootView.findViewById(R.id.txtAlertBR);
            Timestamp alertTime = device.alertTime;
            txt_alert_br.setVisibility(View.GONE);
            TextView txt_device_is_owner_or_me = rootView.findViewById(R.id.txtDeviceIsOwnerOrMe);
            TextView txt_device_distance_from_me = rootView.findViewById(R.id.txtDeviceDistanceFromMe);
            TextView txt_location_private = rootView.findViewById(R.id.txtLocationPrivate);
            txt_location_private.setVisibility(View.GONE);
            if (device.isMe) {
                // Rendering your own tile writes group state back into the controller.
                // groupStateReady is true only when no invite key is pending, and isOwner and
                // active come from this device. The name placeholder above read isOwner before
                // this update, while the owner test in the join branch below reads the new value.
                controller.groupStateReady = (device.inviteKey == null);
                controller.myGroup.isOwner = device.isOwner;
                controller.myGroup.setActive(device.isActive);
                logger.log( controller.groupStateReady
                        ? logString + "MyGroupPage.IsMyDeviceConfirmedMember == true"
                        : logString + "MyGroupPage.IsMyDeviceConfirmedMember == false" );
            }
            String strOwner = resources.getString(R.string.member_owner);
            String strDriver = resources.getString(R.string.member_driver);
            String strBasic = resources.getString(R.string.member_basic);
            String strMe = resources.getString(R.string.member_me);
            strMe = device.isMe ? strMe : "";
            // A comma goes in front of each part only when text precedes it. An active owner
            // viewing their own device gets me, owner, driver, or basic when trustedTransport is
            // off. An inactive non-owner who is not me gets an empty string, which hides the view.
            strOwner = device.isOwner ? (strMe.length() > 0 ? ", " : "") + strOwner : "";
            String strMeOwner = strMe + strOwner;
            String stateString;
            if (app.trustedTransport) {
                strDriver = device.isActive ? (strMeOwner.length() > 0 ? ", " : "") + strDriver : "";
                stateString = strMeOwner + strDriver;
            } else {
                strBasic = device.isActive ? (strMeOwner.length() > 0 ? ", " : "") + strBasic : "";
                stateString = strMeOwner + strBasic;
            }
            txt_device_is_owner_or_me.setVisibility(stateString.length() > 0 ? View.VISIBLE : View.GONE);
            txt_device_is_owner_or_me.setText(stateString);
            // Distance to yourself is never shown, and an empty formatted distance hides the view.
            if (device.isMe || distanceString.length() <= 0) {
                txt_device_distance_from_me.setVisibility(View.GONE);
            } else {
                txt_device_distance_from_me.setVisibility(View.VISIBLE);
                txt_device_distance_from_me.setText(distanceString);
                txt_device_distance_from_me.setTextColor(app.getProximityCode(device.location.fixTime));
            }
            if (device.imei == null) {
                logger.log(logString + "MyGroupDevice.DeviceIMEI == null, setting to 'No IMEI'");
                device.imei = "No IMEI";
            }
            RelativeLayout rl_selMemberIco = rootView.findViewById(R.id.rlSelectMemberIcon);
            // The outer layout carries the member record, and the tappable layout carries the
            // device record.
            rl_selMemberIco.setTag(device.member);
            LinearLayout ll_selMemberIco = rootView.findViewById(R.id.llSelectMemberIcon);
            ll_selMemberIco.setOnClickListener(new MemberIconClickListener(this, namesAreDimmed, logString, ll_selMemberIco));
            // Long-press editing is attached only while the group subscription is unexpired and
            // the device is editable.
            if ((controller.myGroup.subscription.expiresAt.getTime() > logger.nowAdjusted().getTime()) && device.isEditable) {
                ll_selMemberIco.setOnLongClickListener(new MemberIconLongClickListener(this, logString, device));
            }
            ll_selMemberIco.setTag(device);
            RelativeLayout rl_ico_non_device = rootView.findViewById(R.id.rlIcoNonDevice);
            rl_ico_non_device.setVisibility(View.GONE);
            RelativeLayout rl_ico_normal = rootView.findViewById(R.id.rlIcoNormal);
            LinearLayout ll_ico_normal2 = rootView.findViewById(R.id.llIcoNormal2);
            LinearLayout ll_heartbeat = rootView.findViewById(R.id.llHeartbeat);
            RelativeLayout ll_gps = rootView.findViewById(R.id.llGPS);
            LinearLayout ll_loc = rootView.findViewById(R.id.llLOC);
            LinearLayout ll_place_in_out = rootView.findViewById(R.id.llPlaceInOut);
            ll_loc.setOrientation(LinearLayout.VERTICAL);
            ll_place_in_out.setOrientation(LinearLayout.HORIZONTAL);
            TextView txt_ico_last_comms = rootView.findViewById(R.id.txtIcoLastComms);
            TextView txt_ico_heartbeat = rootView.findViewById(R.id.txtIcoHeartbeat);
            TextView txt_ico_bat_info = rootView.findViewById(R.id.txtIcoBatInfo);
            TextView txt_ico_net_info = rootView.findViewById(R.id.txtIcoNetInfo);
            TextView txt_ico_wifi_info = rootView.findViewById(R.id.txtIcoWifiInfo);
            TextView txt_ico_motion_info = rootView.findViewById(R.id.txtIcoMotionInfo);
            TextView txt_ico_bat_info2 = rootView.findViewById(R.id.txtIcoBatInfo2);
            TextView txt_ico_screen_on = rootView.findViewById(R.id.txtIcoScreenOn);
            TextView txt_ico_screen_off = rootView.findViewById(R.id.txtIcoScreenOff);
            txt_ico_screen_on.setVisibility(View.GONE);
            txt_ico_screen_off.setVisibility(View.GONE);
            TextView txt_ico_net_info2 = rootView.findViewById(R.id.txtIcoNetInfo2);
            TextView txt_ico_wifi_info2 = rootView.findViewById(R.id.txtIcoWifiInfo2);
            TextView txt_ico_motion_info2 = rootView.findViewById(R.id.txtIcoMotionInfo2);
            TextView txt_ico_motion_info_unknown = rootView.findViewById(R.id.txtIcoMotionInfoUnknown);
            TextView txt_ico_motion_info_still = rootView.findViewById(R.id.txtIcoMotionInfoStill);
            TextView txt_ico_motion_info_moving = rootView.findViewById(R.id.txtIcoMotionInfoMoving);
            // Four tile states. A memberId with an inviteKey is a member waiting to be accepted. A
            // memberId without a key is a normal device. An inviteKey without a memberId is an
            // invite nobody has entered yet. Neither is a business object.
            if (device.memberId != null)
            {
                if(device.inviteKey != null) {
                    // member is waiting for the join to be accepted
                    app.setViewBackground(rl_selMemberIco, ResourcesCompat.getDrawable(resources, R.drawable.phonepink, null));
                    txt_icon_screen.setVisibility(controller.showTasks && !withCaption ? View.GONE : View.VISIBLE);
                    txt_ico_member_name.setVisibility(View.GONE);
                    img_emoji_tile.setVisibility(View.GONE);
                    img_emoji.setVisibility(View.GONE);
                    ll_ico_private.setVisibility(View.GONE);
                    rl_ico_normal.setVisibility(View.GONE);
                    ll_ico_invite.setVisibility(View.VISIBLE);
                    ll_ico_join_wait.setVisibility(View.VISIBLE);
                    //Hide the invite key information in confirm state as won't show after this point.
                    txt_ico_expires.setVisibility(View.GONE);
                    txt_invite_instructions.setVisibility(View.GONE);
                    txt_invite_key.setVisibility(View.GONE);
                    txt_ico_key_not_entered.setVisibility(View.GONE);
                    controller.errorCount = 10;
                    resources.getString(app.newUserMode ? R.string.member_new_user : R.string.member_new_member);
                    if (device.label.length() > 0) {
                        device.label.equals("Invite");
                    }
                    String strAll;
                    // The owner sees the waiting-on-you text in the join-confirm view. Everyone
                    // else sees the waiting-on-group text in the key-entered view.
                    if (controller.myGroup.isOwner) {
                        strAll = resources.getString(R.string.member_waiting_on_you_to_accept);
                        txt_ico_key_label.setVisibility(View.GONE);
                        txt_ico_key.setVisibility(View.GONE);
                        txt_ico_key_entered.setVisibility(View.GONE);
                        txt_ico_join_confirm.setText(strAll);
                        txt_ico_join_confirm.setVisibility(View.VISIBLE);
                    } else {
                        strAll = resources.getString(R.string.member_waiting_on_group_to_accept);
                        txt_ico_key_label.setVisibility(View.GONE);
                        txt_ico_key.setVisibility(View.GONE);
                        txt_ico_key_entered.setText(strAll);
                        txt_ico_key_entered.setVisibility(View.VISIBLE);
                        txt_ico_join_confirm.setVisibility(View.GONE);
                    }
                    txt_ico_key.setText(String.format("%06d", device.inviteKey));
                } else {//Normal device ready
                    txt_device_private.setVisibility(View.GONE);
                    if (device.lastCommsTime != null) {
                        Drawable drw_phone = phoneIconFor(device.lastCommsTime);
                        app.setViewBackground(rl_selMemberIco, drw_phone);
                        // With the overlay: detailed age before the controller has loaded and
                        // without a caption, short age otherwise. Without the overlay: a short
                        // recent time with the given fallback.
                        txt_ico_last_comms.setText(showHelpOverlay
                                ? !controller.loadedFlag && !withCaption ? String.format("%s", logger.formatTimeAgoDetailed( device.lastCommsTime ))
                                : String.format("%s", logger.formatTimeAgo( device.lastCommsTime ))
                                : String.format("%s", logger.formatRecentShort( device.lastCommsTime, "?????" )));
                    }
                    if (device.heartbeatTime != null) {
                        // The heartbeat proximity colour is used for all status texts in this
                        // tile. Location texts below are coloured from the fix time instead.
                        int codeReturned = app.getProximityCode(device.heartbeatTime);
                        txt_ico_heartbeat.setText(showHelpOverlay
                                ? !controller.showDevices && !withCaption ? String.format("%s", logger.formatTimeAgoDetailed( device.heartbeatTime ))
                                : String.format("%s", logger.formatTimeAgo( device.heartbeatTime ))
                                : String.format("%s", logger.formatRecent( device.heartbeatTime, "??:??", "HH:mm", "MMM dd" )));
                        if (controller.showTasks && !withCaption) {
                            txt_ico_bat_info.setText("");
                        } else {
                            txt_ico_bat_info.setText(formatSummary(device.battery, controller.showDevices || withCaption));
                        }
                        // battery.level is used directly as an array index, so it must lie within
                        // batteryDrawables22. An out-of-range level throws, is caught below, and
                        // leaves the rest of the tile unbound.
                        Drawable drwIcon = app.iconSet.batteryDrawables22[device.battery.level];
                        txt_ico_bat_info.setCompoundDrawablesWithIntrinsicBounds( drwIcon, null, null, null );
                        txt_ico_bat_info2.setCompoundDrawablesWithIntrinsicBounds( drwIcon, null, null, null );
                        String strNetInfo = device.network.operatorName.trim();
                        // strip surrounding quotes from the operator or network name
                        if (strNetInfo.startsWith("\"")) {
                            // For example "Home" in quotes becomes Home. A quote at only one end
                            // is also removed.
                            strNetInfo = strNetInfo.replaceFirst("\"", "");
                        }
                        if (strNetInfo.endsWith("\"")) {
                            strNetInfo = strNetInfo.substring(0, strNetInfo.length() - 1);
                        }
                        ActionLog.DeviceInfo.NetworkInfo networkInfo = device.network;
                        int networkType = networkInfo.type;
                        // Type 1 selects the Wi-Fi views and the other types the mobile views. In
                        // compact mode, every literal "null" in the name is replaced by WIFI.
                        if (networkType == 1) {
                            if (!controller.showDevices && !withCaption)
                                txt_ico_wifi_info.setText(String.format("%s %s", strNetInfo, networkInfo.typeNames[networkType]));
                            else
                                txt_ico_wifi_info.setText(String.format("%s", strNetInfo.replace("null", "WIFI")));
                            txt_ico_wifi_info.setVisibility(View.VISIBLE);
                            txt_ico_net_info.setVisibility(View.GONE);
                            txt_ico_wifi_info2.setVisibility(View.VISIBLE);
                            txt_ico_net_info2.setVisibility(View.GONE);
                        } else {
                            if (!controller.showDevices && !withCaption)
                                txt_ico_net_info.setText(String.format("%s %s", strNetInfo, networkInfo.typeName));
                            else
                                txt_ico_net_info.setText(String.format("%s", networkInfo.typeName));
                            txt_ico_net_info.setVisibility(View.VISIBLE);
                            txt_ico_wifi_info.setVisibility(View.GONE);
                            txt_ico_net_info2.setVisibility(View.VISIBLE);
                            txt_ico_wifi_info2.setVisibility(View.GONE);
                        }
                        String screenEvent = ((String) firstNonNull(device.member.screenEvent, "")).trim();
                        // Matching is by suffix, so any event ending in ON or OFF counts. Your own
                        // device is always shown as screen on, even after an OFF event.
                        boolean screen_on = (screenEvent.endsWith("ON"));
                        boolean screen_off = (screenEvent.endsWith("OFF"));
                        if (screen_on) {
                            txt_ico_screen_on.setVisibility(View.VISIBLE);
                            txt_ico_screen_off.setVisibility(View.GONE);
                        } else if (screen_off) {
                            if (device.isMe) {
                                txt_ico_screen_on.setVisibility(View.VISIBLE);
                                txt_ico_screen_off.setVisibility(View.GONE);
                            } else {
                                txt_ico_screen_on.setVisibility(View.GONE);
                                txt_ico_screen_off.setVisibility(View.VISIBLE);
                            }
                        } else {
                            txt_ico_screen_on.setVisibility(View.GONE);
                            txt_ico_screen_off.setVisibility(View.GONE);
                        }
                        ActionLog.DeviceInfo.DeviceStatus deviceStatus = device.motion;
                        if (deviceStatus.isUnknown) {
                            // In task view without a caption the text is blank. In compact mode
                            // the " motion" line break collapses to a single space.
                            txt_ico_motion_info_unknown.setText(controller.showTasks && !withCaption ? "" : !controller.showDevices && !withCaption ? deviceStatus.unknownText : deviceStatus.unknownText.replace(" motion\n", " "));
                            txt_ico_motion_info_unknown.setTextColor(codeReturned);
                            txt_ico_motion_info_unknown.setVisibility(View.VISIBLE);
                            txt_ico_motion_info_moving.setVisibility(View.GONE);
                            txt_ico_motion_info_still.setVisibility(View.GONE);
                            txt_ico_motion_info.setVisibility(View.GONE);
                        } else if (deviceStatus.isStill) {
                            StringBuilder sbDuration = new StringBuilder();
                            if (!controller.showTasks || withCaption) {
                                if (!controller.showDevices && !withCaption) {
                                    sbDuration.append(device.motion.stateLabel).append(" ");
                                }
                                if (showHelpOverlay) {
                                    sbDuration.append(!controller.showDevices && !withCaption
                                            ? logger.formatApproxBetween(device.motion.stateSince, device.heartbeatTime)
                                            : logger.formatSingleUnitBetween(device.motion.stateSince, device.heartbeatTime));
                                } else if (device.motion.stateSince != null) {
                                    sbDuration.append(logger.formatRecentAt(new Timestamp(device.motion.stateSince.longValue()), "??:??", "HH:mm", "MMM dd"));
                                }
                                if (!controller.showDevices && !withCaption) {
                                    sbDuration.append("\n").append(device.motion.stateDetail);
                                }
                            }
                            txt_ico_motion_info_still.setText(sbDuration.toString());
                            txt_ico_motion_info_still.setTextColor(codeReturned);
                            txt_ico_motion_info_still.setVisibility(View.VISIBLE);
                            txt_ico_motion_info_moving.setVisibility(View.GONE);
                            txt_ico_motion_info_unknown.setVisibility(View.GONE);
                        } else {
                            StringBuilder sbDuration = new StringBuilder();
                            if (!controller.showTasks || withCaption) {
                                if (!controller.showDevices && !withCaption) {
                                    sbDuration.append(device.motion.stateLabel).append(" ");
                                }
                                if (showHelpOverlay) {
                                    sbDuration.append(!controller.showDevices && !withCaption
                                            ? logger.formatApproxBetween(device.motion.stateSince, device.heartbeatTime)
                                            : logger.formatSingleUnitBetween(device.motion.stateSince, device.heartbeatTime));
                                } else {
                                    sbDuration.append(logger.formatRecentAt(new Timestamp(device.motion.stateSince.longValue()), "??:??", "HH:mm", "MMM dd"));
                                }
                                if (!controller.showDevices && !withCaption) {
                                    sbDuration.append("\n").append(device.motion.stateDetail);
                                }
                            }
                            txt_ico_motion_info_moving.setText(sbDuration.toString());
                            txt_ico_motion_info_moving.setTextColor(codeReturned);
                            txt_ico_motion_info_moving.setVisibility(View.VISIBLE);
                            txt_ico_motion_info_still.setVisibility(View.GONE);
                            txt_ico_motion_info_unknown.setVisibility(View.GONE);
                        }
                        txt_ico_motion_info.setVisibility(device.motion.isShown ? View.VISIBLE : View.GONE);
                        txt_ico_motion_info2.setVisibility(device.motion.isShown ? View.VISIBLE : View.GONE);
                        txt_ico_motion_info_still.setVisibility(View.GONE);
                        txt_ico_motion_info_moving.setVisibility(View.GONE);
                        txt_ico_motion_info_unknown.setVisibility(View.GONE);
                        txt_ico_motion_info.setTextColor(codeReturned);
                        // The summary is the activity label, a newline, then the activity time in
                        // the same relative or clock style as the other fields.
                        StringBuilder sbMotion = new StringBuilder();
                        sbMotion.append(device.activityNames.labelFor(device.motion.activity)).append("\n");
                        if (showHelpOverlay)
                            sbMotion.append(logger.formatTimeAgo(device.motion.activityTime));
                        else
                            sbMotion.append(logger.formatRecentShort(device.motion.activityTime, ""));
                        txt_ico_motion_info.setText(sbMotion.toString());
                        // motion.activity indexes signalDrawables directly and must stay inside
                        // its bounds.
                        Drawable icon_level2 = app.iconSet.signalDrawables[device.motion.activity];
                        txt_ico_motion_info.setCompoundDrawablesWithIntrinsicBounds( icon_level2, null, null, null );
                        txt_ico_motion_info2.setCompoundDrawablesWithIntrinsicBounds( icon_level2, null, null, null );

                        txt_ico_heartbeat.setTextColor(codeReturned);
                        txt_ico_bat_info.setTextColor(codeReturned);
                        txt_ico_net_info.setTextColor(codeReturned);
                        txt_ico_wifi_info.setTextColor(codeReturned);
                        // Task view without a caption blanks the second-row texts. A registered
                        // app shows the heartbeat row in place of the place row.
                        if (controller.showTasks && (!withCaption)) {
                            txt_ico_bat_info2.setText("");
                            txt_ico_motion_info2.setText("");
                            txt_ico_net_info2.setText("");
                            txt_ico_wifi_info2.setText("");
                            ll_ico_normal2.setVisibility(View.VISIBLE);
                            if (app.registered) {
                                ll_place_in_out.setVisibility(View.GONE);
                                txt_device_distance_from_me.setVisibility(View.GONE);
                                ll_heartbeat.setVisibility(View.VISIBLE);
                                txt_ico_bat_info.setVisibility(View.GONE);
                                txt_ico_motion_info.setVisibility(device.motion.isShown ? View.VISIBLE : View.GONE);
                                txt_ico_net_info.setVisibility(View.GONE);
                                txt_ico_wifi_info.setVisibility(View.GONE);
                            } else {
                                ll_place_in_out.setVisibility(View.VISIBLE);
                                ll_heartbeat.setVisibility(View.GONE);
                            }
                        } else {
                            ll_ico_normal2.setVisibility(View.GONE);
                            ll_place_in_out.setVisibility(View.VISIBLE);
                            ll_heartbeat.setVisibility(View.VISIBLE);
                            txt_ico_bat_info.setVisibility(device.battery.isKnown ? View.VISIBLE : View.GONE);
                            txt_ico_motion_info.setVisibility(device.motion.isShown ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        txt_ico_heartbeat.setVisibility(View.GONE);
                        txt_ico_bat_info.setVisibility(View.GONE);
                        txt_ico_motion_info.setVisibility(View.GONE);
                        txt_ico_net_info.setVisibility(View.GONE);
                        txt_ico_wifi_info.setVisibility(View.GONE);
                        ll_ico_normal2.setVisibility(View.GONE);
                    }
                    rl_ico_normal.setVisibility(View.VISIBLE);
                    ll_ico_private.setVisibility(View.GONE);
                    // SOS replaces the emoji, so the emoji views follow the SOS label's
                    // visibility.
                    int flag = (txt_sos.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE;
                    img_emoji_tile.setVisibility(flag);
                    img_emoji.setVisibility(flag);
                    txt_ico_member_name.setVisibility(View.VISIBLE);
                }
            } else if (device.inviteKey != null) {
                // invite waiting for a new member to enter the key
                app.setViewBackground(rl_selMemberIco, ResourcesCompat.getDrawable(resources, R.drawable.panelalphamidr14, null));
                txt_icon_screen.setVisibility(controller.showTasks && !withCaption ? View.GONE : View.VISIBLE);
                txt_icon_screen.setVisibility(View.GONE);
                txt_ico_member_name.setVisibility(View.GONE);
                img_emoji_tile.setVisibility(View.GONE);
                img_emoji.setVisibility(View.GONE);
                ll_ico_private.setVisibility(View.GONE);
                rl_ico_normal.setVisibility(View.GONE);
                ll_ico_invite.setVisibility(View.VISIBLE);
                ll_ico_object.setVisibility(View.GONE);
                rl_ico_non_device.setVisibility(View.VISIBLE);
                ll_ico_join_wait.setVisibility(View.GONE);
                String strAll;
                // inviteExpires is a Long compared with UTC milliseconds; once it passes, the key
                // and instructions are hidden and only the expired text shows. A null value throws
                // on unboxing.
                if (device.inviteExpires < logger.nowUtcMillis()) {
                    txt_invite_instructions.setVisibility(View.GONE);
                    txt_invite_key.setVisibility(View.GONE);
                    txt_ico_key_not_entered.setVisibility(View.GONE);
                    strAll = resources.getString(R.string.member_invite_expired);
                } else {
                    String strTypeMember = resources.getString(app.newUserMode ? R.string.member_new_user : R.string.member_new_member);
                    String strType = (device.label.length() > 0) && !device.label.equals("Invite") ? device.label : strTypeMember;
                    String strExplain = resources.getString(R.string.member_waiting_invite_new_member_instructions);
                    // The " %06d" placeholder is cut from the instructions, leaving only the %s
                    // for the member type, because the key is shown separately in txt_invite_key.
                    String instructionExplain = String.format(app.locale, strExplain.replace(" %06d", ""), strType);
                    txt_invite_instructions.setText(instructionExplain);
                    // %06d pads the key to six digits, so 4217 shows as 004217.
                    String viewText = String.format(app.locale, "%06d", device.inviteKey);
                    txt_invite_key.setText(viewText);
                    txt_invite_instructions.setVisibility(View.VISIBLE);
                    txt_invite_key.setVisibility(View.VISIBLE);
                    txt_ico_key_not_entered.setVisibility(View.GONE);
                    String strAlready = resources.getString(R.string.yesno_expires);
                    strAll = showHelpOverlay ? String.format("%s %s", strAlready, logger.formatTimeAgo(device.inviteExpires)) : String.format("%s %s", strAlready, logger.formatRecentSlash(new Timestamp(device.inviteExpires.longValue()), ""));
                }
                txt_ico_expires.setText(strAll);
                txt_ico_expires.setVisibility(View.VISIBLE);
                controller.errorCount = 10;
                txt_ico_key_entered.setVisibility(View.GONE);
                txt_ico_join_confirm.setVisibility(View.GONE);
                txt_ico_key_label.setVisibility(View.GONE);
                txt_ico_key.setVisibility(View.GONE);
                txt_ico_key.setText(String.format("%06d", device.inviteKey));
            } else {//Not Me and no key i.e. a business object
                TextView txt_ico_tel = rootView.findViewById(R.id.txtIcoTel);
                TextView txt_ico_tel_sms = rootView.findViewById(R.id.txtIcoTelSms);
                TextView txt_ico_tel_android = rootView.findViewById(R.id.txtIcoTelAndroid);
                TextView txt_ico_email = rootView.findViewById(R.id.txtIcoEmail);
                TextView txt_ico_web = rootView.findViewById(R.id.txtIcoWeb);
                // At most one call channel is chosen: Android phone wins over SMS, and plain phone
                // is used otherwise. Each is shown only when a phone number is present.
                boolean flagAndroidPhone = device.member.androidPhone != 0;
                boolean flagSms = !flagAndroidPhone && device.member.smsEnabled != 0;
                boolean flagTel = !flagAndroidPhone && !flagSms;
                boolean flagTel2 = ((String) firstNonNull(device.member.phone, "")).length() > 0;
                boolean flagEmail = ((String) firstNonNull(device.member.email, "")).length() > 0;
                boolean flagWeb = ((String) firstNonNull(device.member.website, "")).length() > 0;
                txt_ico_tel.setVisibility(flagTel2 && flagTel ? View.VISIBLE : View.GONE);
                txt_ico_tel_sms.setVisibility(flagTel2 && flagSms ? View.VISIBLE : View.GONE);
                txt_ico_tel_android.setVisibility(flagTel2 && flagAndroidPhone ? View.VISIBLE : View.GONE);
                txt_ico_email.setVisibility(flagEmail ? View.VISIBLE : View.GONE);
                txt_ico_web.setVisibility(flagWeb ? View.VISIBLE : View.GONE);
                app.setViewBackground(rl_selMemberIco, ResourcesCompat.getDrawable(resources, R.drawable.panelalphamidr14, null));
                txt_icon_screen.setVisibility(controller.showTasks && !withCaption ? View.GONE : View.VISIBLE);
                txt_ico_member_name.setVisibility(View.VISIBLE);
                int flag = (txt_sos.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE;
                img_emoji_tile.setVisibility(flag);
                img_emoji.setVisibility(flag);
                ll_ico_private.setVisibility(View.GONE);
                rl_ico_normal.setVisibility(View.GONE);
                ll_ico_invite.setVisibility(View.GONE);
                ll_ico_object.setVisibility(View.VISIBLE);
                rl_ico_non_device.setVisibility(View.VISIBLE);
                ll_ico_join_wait.setVisibility(View.GONE);
                txt_invite_instructions.setVisibility( View.GONE);
                txt_invite_key.setVisibility( View.GONE);
                txt_ico_key_not_entered.setVisibility( View.GONE);
                txt_ico_expires.setVisibility(View.GONE);
                txt_ico_key_entered.setVisibility(View.GONE);
                txt_ico_join_confirm.setVisibility(View.GONE);
                txt_ico_key_label.setVisibility(View.GONE);
                txt_ico_key.setVisibility(View.GONE);
            }
            TextView txt_loc_info_age = rootView.findViewById(R.id.txtLocInfoAge);
            String accuracyText = "";
            // clear the status fields that the member keeps private
            if (Lev_ThisApplication.noBitsInCommon(device.member.privacyFlags.intValue(), 64)) {
                TextView[] arr_txt_comms_status = new TextView[]{txt_ico_bat_info, txt_ico_bat_info2};
                for(TextView txt : arr_txt_comms_status){
                    app.setLeftDrawable(txt, app.iconSet.batteryHiddenIcon);
                    txt.setText("");
                }
            }
            if (Lev_ThisApplication.noBitsInCommon(device.member.privacyFlags.intValue(), 128)) {
                TextView[] arr_txt_comms_status = new TextView[]{txt_ico_motion_info, txt_ico_motion_info2};
                for(TextView txt : arr_txt_comms_status){
                    app.setLeftDrawable(txt, app.iconSet.motionHiddenIcon);
                    txt.setText("");
                }
            }
            if (Lev_ThisApplication.noBitsInCommon(device.member.privacyFlags.intValue(), 16)) {
                TextView[] arr_txt_comms_status = new TextView[]{txt_ico_net_info, txt_ico_wifi_info, txt_ico_net_info2, txt_ico_wifi_info2};
                for(TextView txt : arr_txt_comms_status){
                    app.setLeftDrawable(txt, app.iconSet.networkHiddenIcon);
                    txt.setText("");
                }
            }
            if (Lev_ThisApplication.noBitsInCommon(device.member.privacyFlags.intValue(), 256)) {
                TextView[] arr_txt_comms_status = new TextView[]{txt_ico_screen_on, txt_ico_screen_off};
                for(TextView txt : arr_txt_comms_status){
                    app.setLeftDrawable(txt, app.iconSet.screenHiddenIcon);
                    txt.setText("");
                }
            }
            ActionLog.DeviceInfo.NetworkInfo googleNetworkInfo = device.network;
            boolean googleLocationDenied = (googleNetworkInfo != null) && (googleNetworkInfo.operatorName != null) && (googleNetworkInfo.operatorName.trim().startsWith( "*****" ));
            // Location is hidden when bit 4 is clear or when the operator name starts with five
            // asterisks. The second case shows the consent-denied text instead of the generic
            // private-location text. The null checks make a missing network record or operator
            // name count as not denied.
            if (Lev_ThisApplication.noBitsInCommon(device.member.privacyFlags.intValue(), 4) || (googleLocationDenied)) {
                txt_location_private.setVisibility(View.VISIBLE);
                if (device.heartbeatTime != null) {
                    txt_location_private.setTextColor(app.getProximityCode(device.heartbeatTime));
                }
                txt_location_private.setText((googleLocationDenied) ? resources.getString(R.string.group_menu_location_consent_denied) : resources.getString(R.string.member_location));
                txt_device_distance_from_me.setVisibility(View.GONE);
                txt_loc_info_age.setVisibility(View.GONE);
                // INVISIBLE rather than GONE, so the GPS and place rows keep their space and the
                // tile does not shrink when location is private.
                ll_gps.setVisibility(View.INVISIBLE);
                ll_place_in_out.setVisibility(View.INVISIBLE);
            } else {
                txt_location_private.setVisibility(View.GONE);
                TextView txt_loc_info_net = rootView.findViewById(R.id.txtLocInfoNet);
                TextView txt_loc_info_gps = rootView.findViewById(R.id.txtLocInfoGps);
                // Any label starting with Invalid is replaced by the no-track-data text.
                String loc_age_label = device.location.formatShort(showHelpOverlay, controller.showDevices || withCaption );
                if(loc_age_label.startsWith("Invalid")){
                    loc_age_label = resources.getString(R.string.map_no_track_data);
                }
                txt_loc_info_net.setVisibility(View.GONE);
                txt_loc_info_gps.setVisibility(View.GONE);
                txt_loc_info_age.setText(loc_age_label);
                txt_loc_info_age.setTextColor(app.getProximityCode(device.location.fixTime));
                TextView txt_loc_info_accuracy_high = rootView.findViewById(R.id.txtLocAccuracyBest);
                TextView txt_loc_info_accuracy_medium = rootView.findViewById(R.id.txtLocAccuracyOk);
                TextView txt_loc_info_accuracy_low = rootView.findViewById(R.id.txtLocAccuracyPoor);
                TextView txt_loc_info_accuracy_none = rootView.findViewById(R.id.txtLocAccuracyNone);
                int iAccuracy = 999999;
                Double dblAccuracy = device.location.accuracy;
                if (dblAccuracy != null) {
                    iAccuracy = dblAccuracy.intValue();
                    accuracyText = (!controller.showDevices && !withCaption) ? app.formatDistanceFormat(resources, "+/-\n%d%s", iAccuracy) : app.formatDistanceFormat(resources, "%d%s", iAccuracy);
                }
                // Accuracy is truncated to an int and banded: below 18 best, below 43 ok, below 83
                // poor, otherwise none. For example 42.9 becomes 42 and shows as ok. A null
                // accuracy keeps 999999, which lands in the none band with empty text.
                if (iAccuracy < 18) {
                    txt_loc_info_accuracy_high.setText(accuracyText);
                    txt_loc_info_accuracy_high.setTextColor(app.getProximityCode(device.location.fixTime));
                    txt_loc_info_accuracy_high.setVisibility(View.VISIBLE);
                    txt_loc_info_accuracy_medium.setVisibility(View.GONE);
                    txt_loc_info_accuracy_low.setVisibility(View.GONE);
                    txt_loc_info_accuracy_none.setVisibility(View.GONE);
                } else {
                    if (iAccuracy < 43) {
                        txt_loc_info_accuracy_medium.setText(accuracyText);
                        txt_loc_info_accuracy_medium.setTextColor(app.getProximityCode(device.location.fixTime));
                        txt_loc_info_accuracy_high.setVisibility(View.GONE);
                        txt_loc_info_accuracy_medium.setVisibility(View.VISIBLE);
                        txt_loc_info_accuracy_low.setVisibility(View.GONE);
                        txt_loc_info_accuracy_none.setVisibility(View.GONE);
                    } else {
                        if (iAccuracy < 83) {
                            txt_loc_info_accuracy_low.setText(accuracyText);
                            txt_loc_info_accuracy_low.setTextColor(app.getProximityCode(device.location.fixTime));
                            txt_loc_info_accuracy_high.setVisibility(View.GONE);
                            txt_loc_info_accuracy_medium.setVisibility(View.GONE);
                            txt_loc_info_accuracy_low.setVisibility(View.VISIBLE);
                            txt_loc_info_accuracy_none.setVisibility(View.GONE);
                        } else {
                            txt_loc_info_accuracy_none.setText(accuracyText);
                            txt_loc_info_accuracy_none.setTextColor(app.getProximityCode(device.location.fixTime));
                            txt_loc_info_accuracy_high.setVisibility(View.GONE);
                            txt_loc_info_accuracy_medium.setVisibility(View.GONE);
                            txt_loc_info_accuracy_low.setVisibility(View.GONE);
                            txt_loc_info_accuracy_none.setVisibility(View.VISIBLE);
                        }
                    }
                }
                TextView txt_speed_info = rootView.findViewById(R.id.txtSpeedInfo);
                TextView txt_parked_info = rootView.findViewById(R.id.txtParkedInfo);
                Boolean flagPassive = device.location.isParked;
                if (flagPassive == null) {
                    txt_speed_info.setVisibility(View.GONE);
                    txt_parked_info.setVisibility(View.GONE);
                } else {
                    if (!flagPassive) {
                        if (device.location.speed == null) {
                            txt_speed_info.setVisibility(View.GONE);
                            txt_parked_info.setVisibility(View.GONE);
                        } else {
                            txt_speed_info.setVisibility(View.VISIBLE);
                            txt_parked_info.setVisibility(View.GONE);
                            // speed is in m/s: 3.6 gives km/h, 2.23694 gives mph
                            txt_speed_info.setText(app.formatSpeedKmph ? (!controller.showDevices && !withCaption) ? String.format("%d\n%s", Double.valueOf(device.location.speed * 3.6D).intValue(), resources.getString(R.string.units_speed_kmph)) : String.format("%d%s", Double.valueOf(device.location.speed * 3.6D).intValue(), resources.getString(R.string.units_speed_kmph)) : (!controller.showDevices && !withCaption) ? String.format("%d\n%s", Double.valueOf(device.location.speed * 2.23694D).intValue(), resources.getString(R.string.units_speed_mph)) : String.format("%d%s", Double.valueOf(device.location.speed * 2.23694D).intValue(), resources.getString(R.string.units_speed_mph)));
                            txt_speed_info.setTextColor(app.getProximityCode(device.location.fixTime));
                        }
                    } else {
                        txt_speed_info.setVisibility(View.GONE);
                        txt_parked_info.setVisibility(View.VISIBLE);
                        txt_parked_info.setTextColor(app.getProximityCode(device.location.fixTime));
                        String strInfo;
                        // Parked time is measured from parkedSince to the fix time. In clock form,
                        // the expanded layout puts the day on a second line.
                        if (showHelpOverlay) {
                            if (!controller.showDevices && !withCaption) {
                                strInfo = String.format("%s", logger.formatApproxBetween( device.location.parkedSince, device.location.fixTime ) );
                            } else {
                                strInfo = String.format("%s", logger.formatSingleUnitBetween( device.location.parkedSince, device.location.fixTime ) );
                            }
                        } else {
                            strInfo = (!controller.showDevices && !withCaption)
                                    ? String.format("%s", logger.formatRecentAt( new Timestamp(device.location.parkedSince.longValue()), "??:??", "HH:mm", "MMM\ndd"))
                                    : String.format("%s", logger.formatRecentAt( new Timestamp(device.location.parkedSince.longValue()), "??:??", "HH:mm", "MMM dd"));
                        }
                        txt_parked_info.setText(strInfo);
                    }
                }
                TextView txt_place_private = rootView.findViewById(R.id.txtPlacePrivate);
                TextView txt_place_enter_icon = rootView.findViewById(R.id.txtEntryIcon);
                TextView txt_place_exit_icon = rootView.findViewById(R.id.txtExitIcon);
                TextView txt_place_goto_icon = rootView.findViewById(R.id.txtGotoIcon);
                TextView txt_place_enter_info = rootView.findViewById(R.id.txtEntryInfo);
                txt_place_enter_info.setText(device.placeEntry.describe(showHelpOverlay, controller.showDevices || withCaption));
                txt_place_enter_info.setTextColor(app.getProximityCode(device.location.fixTime));
                TextView txt_place_exit_info = rootView.findViewById(R.id.txtExitInfo);
                txt_place_exit_info.setText(device.placeExit.describe(showHelpOverlay, controller.showDevices || withCaption));
                txt_place_exit_info.setTextColor(app.getProximityCode(device.location.fixTime));
                TextView txt_place_goto_info = rootView.findViewById(R.id.txtGotoInfo);
                txt_place_goto_info.setText(device.placeGoto.describeGoto(showHelpOverlay, controller.showDevices || withCaption, resources));
                txt_place_goto_info.setTextColor(app.getProximityCode(device.location.fixTime));
                // When bit 8 is clear, place entry, exit and goto are replaced by the
                // private-place label.
                if (Lev_ThisApplication.noBitsInCommon(device.member.privacyFlags.intValue(), 8)) {
                    txt_place_private.setVisibility(View.VISIBLE);
                    txt_place_enter_icon.setVisibility(View.GONE);
                    txt_place_exit_icon.setVisibility(View.GONE);
                    txt_place_goto_icon.setVisibility(View.GONE);
                    txt_place_enter_info.setVisibility(View.GONE);
                    txt_place_exit_info.setVisibility(View.GONE);
                    txt_place_goto_info.setVisibility(View.GONE);
                } else {
                    // placeState 2 is goto, 1 entered and 0 exited. Any other value keeps the exit
                    // icon's space with nothing shown. The value is unboxed, so null throws.
                    if (device.member.placeState == 2L) {
                        txt_place_private.setVisibility(View.GONE);
                        txt_place_enter_icon.setVisibility(View.GONE);
                        txt_place_exit_icon.setVisibility(View.GONE);
                        txt_place_goto_icon.setVisibility(View.VISIBLE);
                        txt_place_enter_info.setVisibility(View.GONE);
                        txt_place_exit_info.setVisibility(View.GONE);
                        txt_place_goto_info.setVisibility(View.VISIBLE);
                    } else {
                        if (device.member.placeState == 1L) {
                            txt_place_private.setVisibility(View.GONE);
                            txt_place_enter_icon.setVisibility(View.VISIBLE);
                            txt_place_exit_icon.setVisibility(View.GONE);
                            txt_place_goto_icon.setVisibility(View.GONE);
                            txt_place_enter_info.setVisibility(View.VISIBLE);
                            txt_place_exit_info.setVisibility(View.GONE);
                        } else {
                            if (device.member.placeState == 0L) {
                                txt_place_private.setVisibility(View.GONE);
                                txt_place_enter_icon.setVisibility(View.GONE);
                                txt_place_exit_icon.setVisibility(View.VISIBLE);
                                txt_place_goto_icon.setVisibility(View.GONE);
                                txt_place_enter_info.setVisibility(View.GONE);
                                txt_place_exit_info.setVisibility(View.VISIBLE);
                            } else {
                                txt_place_private.setVisibility(View.GONE);
                                txt_place_enter_icon.setVisibility(View.GONE);
                                txt_place_exit_icon.setVisibility(View.INVISIBLE);
                                txt_place_goto_icon.setVisibility(View.GONE);
                                txt_place_enter_info.setVisibility(View.GONE);
                                txt_place_exit_info.setVisibility(View.GONE);
                            }
                        }
                        txt_place_goto_info.setVisibility(View.GONE);
                    }
                }
            }
            //set instance variable for current device
            if (app.myDevice.deviceId.equals(device.deviceId)) {
                app.myDevice.sentTime = device.sentTime;
                app.myDevice.heardTime = device.heardTime;
                app.myDevice.statusCode = device.statusCode;
                app.myDevice.deviceName = device.deviceName;
                app.myDevice.statusTime = device.statusTime;
                if(firstDevice  == null){
                    firstDevice = device;
                }
            }
            logger.log(String.format(app.locale, "%s LTA.MyDevice.TMM_ID = %d, MyGroupDevice.TMM_ID = %d, DeviceName=%s, DevicePhone=%s, DeviceIMEI=%s", logString, app.myDevice.memberId, device.memberId, device.deviceName, device.devicePhone, device.imei));
        } catch (Exception e) {
            app.logException( logString, e);
        }
        return rootView;
    }

}
