/*
 * Builds and wires a detail view for one group link: renderGroupLinkDetail fills a caller-supplied
 * layout with the link's contact fields, expiry text, images and action buttons, and each button
 * gets a click listener chosen from the link's state, the user's permissions and the group's
 * subscription. The constructor stores the owning GroupPage and a link row, and the block, unblock
 * and delete paths read that stored row (groupLink), not the row passed to the render call. The
 * confirmations open YesNoDialog instances that run blockRunnable, unblockRunnable, deleteRunnable
 * or grantPhoneRunnable. Most of those paths end by calling listener.dismiss(), so the caller must
 * set listener before the user can tap.
 */
package app.ui.handlers;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.log.ActionLog;
import app.log.DateTimeHelper;

import com.torrenia.mobility.levmobility.LevActivityFrag_EditImage;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class GroupLinkDetailDialog {

    //widgets
    public LinearLayout layout;

    //parents
    public GroupPage groupPage = null;
    /**
     * Row captured at construction. The block, unblock and delete confirmations and their
     * runnables use this field, even when a different row is passed to renderGroupLinkDetail.
     */
    public LocalDatabase.GroupLinkTable.LocatedGroupLink groupLink;
    /**
     * Dialog closed by story navigation, by permission prompts, by delete, and by each runnable.
     * It is never assigned in this class, so it must be set from outside before those taps.
     */
    public StyledAlertDialog listener;

    //member fields
    public Context context;
    public Resources resources;
    public Lev_ThisApplication app;
    public DateTimeHelper log;
    /**
     * Set to true by the constructor and read when the navigation menu's visibility is first
     * computed in renderGroupLinkDetail.
     */
    public boolean menuHidden = false;
    /**
     * Colour passed to the image editor as the "MyThemeColour" extra. It comes from the group when
     * there is one, otherwise from the icon set's default.
     */
    public Long themeColour;
    public String label = null;

    /**
     * Takes its Context from AppContextHolder.appContext, not from the page, and tells mainActivity a
     * dialog was created. listener is not assigned here, so callers must set it before any click
     * that dismisses.
     */
    public GroupLinkDetailDialog(GroupPage newGroupPage, LocalDatabase.GroupLinkTable.LocatedGroupLink row) {
        String logPrefix = String.format("%s.NEW: ", "Dialog_GroupLinkDetail");
        //set context, resources, and app
        context = AppContextHolder.appContext;
        // Resources and the application object both come from the shared application context, so
        // they do not depend on the lifetime of the page that opened the dialog.
        resources = context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        log = app.dateTimeHelper;
        // Tells the main activity that a dialog now exists, before any view work is done.
        app.mainActivity.onDialogCreated();

        //set parent
        groupPage = newGroupPage;
        groupLink = row;

        menuHidden = true;

        // Without a page, the default theme colour is widened from the icon set's value to a long,
        // so themeColour always ends non-null.
        if (groupPage != null) {
            themeColour = groupPage.groupColour;
        } else {
            String defaultThemeName = app.iconSet.defaultThemeName;
            themeColour = (long) app.iconSet.defaultThemeColour;
        }

        log.log(String.format("%s %s", logPrefix, "version 1.65 last modified 2017-02-21 12:45"));
    }

    /**
     * Render the details of a group link from local data.
     *
     * @param layout    the view to render into
     * @param thisGroupLink the group link to display
     */
    public void renderGroupLinkDetail(View layout, LocalDatabase.GroupLinkTable.LocatedGroupLink thisGroupLink) {
        // Every step runs inside one try block. An exception logs through app.logError and leaves
        // the views as far as they were set up. groupPage must be non-null here: it is
        // dereferenced at once, unlike in the constructor.
        String logPrefix = String.format("%s.renderThisGroupLinkDetail_FromLocal: ", "Dialog_GroupLinkDetail");
        try {
            log.log(logPrefix + "Start");
            // True when the page has no stories. It only selects which wording the expiry label
            // uses below.
            boolean isThisGroupAdmin = !groupPage.hasStories;

            LinearLayout lNavigation = (LinearLayout) layout.findViewById(R.id.llGroupLinkMenu);
            // The second call below sets the menu to VISIBLE, so that call decides the menu's
            // final state.
            lNavigation.setVisibility((!(menuHidden)) ? View.VISIBLE : View.GONE);
            lNavigation.setVisibility(View.VISIBLE);

            LinearLayout llGroupDetailDetail = (LinearLayout)layout.findViewById(R.id.llGroupLinkDetails);

            llGroupDetailDetail.setVisibility(View.VISIBLE);
            final LinearLayout trPhone = (LinearLayout)layout.findViewById(R.id.trGroupPhone);
            final LinearLayout trEmail = (LinearLayout)layout.findViewById(R.id.trGroupEmail);
            final LinearLayout trWeb = (LinearLayout)layout.findViewById(R.id.trGroupWeb);
            TextView editPhone = (TextView)layout.findViewById(R.id.editGroupPhone);
            TextView editEmail = (TextView)layout.findViewById(R.id.editGroupEmail);
            TextView editWeb = (TextView)layout.findViewById(R.id.editGroupWeb);
            final TextView tvPhoneCall = (TextView)layout.findViewById(R.id.tvPhoneCall);
            final TextView tvPhoneTxt = (TextView)layout.findViewById(R.id.tvPhoneTxt);
            final TextView tvSendEmail = (TextView)layout.findViewById(R.id.tvSendEmail);
            final TextView tvBrowseWeb = (TextView)layout.findViewById(R.id.tvBrowseWeb);

            TextView txtGroupLinkID = (TextView)layout.findViewById(R.id.txtGroupLinkID);

            final LinearLayout llGroupIncludeDetails = (LinearLayout)layout.findViewById(R.id.llGroupLinkInclude);
            // Clears earlier children before the page renders the link summary, so rendering twice
            // into the same layout does not stack two summaries.
            llGroupIncludeDetails.removeAllViews();
            groupPage.renderGroupLink(llGroupIncludeDetails, thisGroupLink, null, false);

            // A null phone becomes "", which hides the phone row. The same string is stored as the
            // tag of both phone buttons, and their click handlers read it back from the view.
            final String LPhone = app.ifNull(thisGroupLink.phone, "");
            trPhone.setVisibility((LPhone.length() > 0) ? View.VISIBLE : View.GONE);
            editPhone.setText(LPhone);
            tvPhoneCall.setTag(LPhone);
            tvPhoneTxt.setTag(LPhone);
            // A phone of exactly "+" counts as no number. Its row still shows, because the length
            // is 1, but it falls to the dimmed no-op branch below. For example, "+" leaves both
            // buttons at 0.4 alpha, while "+4412" gets live handlers.
            boolean LIsBlankPhone = LPhone.equals("+");
            if (LPhone.length() > 0 && LIsBlankPhone == false) {
                // Without phone permission, the call button stays fully opaque but only starts a
                // permission prompt. The prompt appears when the device runs API 23 or later and
                // READ_PHONE_STATE is still not granted; otherwise the tap does nothing.
                if (!(app.permissionState.hasPhonePermission)) {
                    tvPhoneCall.setVisibility(View.VISIBLE);
                    tvPhoneCall.setAlpha(1f);
                    tvPhoneCall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //ask for the telephone permission if it has not been granted
                            if (Build.VERSION.SDK_INT >= 23
                                    && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                String LLabel=resources.getString(R.string.yesno_permission_required_for_telephone);
                                // Confirming runs grantPhoneRunnable. This detail dialog is
                                // dismissed at once, while the permission question stays open.
                                new YesNoDialog(resources.getString(R.string.yesno_permissions),
                                        null, LLabel,
                                        null,
                                        resources.getString(R.string.btn_grant),
                                        null,
                                        resources.getString(R.string.btn_cancel),
                                        grantPhoneRunnable,
                                        null, null, app.mainActivity, null);
                                listener.dismiss();
                            }
                        }
                    });
                } else {
                    tvPhoneCall.setVisibility(View.VISIBLE);
                    tvPhoneCall.setAlpha(1f);
                    // With phone permission, a tap opens the dialer rather than placing a call.
                    // The tag's length is checked, but the URI is built from thisGroupLink.phone.
                    tvPhoneCall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                String LPhone = (String) v.getTag();
                                if (LPhone.length() > 0) {
                                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                    callIntent.setData(Uri.parse("tel:".concat(thisGroupLink.phone)));
                                    app.mainActivity.startActivity(callIntent);
                                }
                            } catch (Exception ex) {
                                // A failure to start the dialer, for example when no app handles
                                // the intent, is logged, and the dialog stays open.
                                app.logException(logPrefix, ex, null);
                            }
                        }
                    });
                }
                // SMS goes live only when the link is marked SMS-capable (any nonzero value) and
                // phone permission is held. In every other case the button gets the
                // permission-prompt handler. So with permission held but smsCapable 0, a tap
                // passes the permission check and does nothing.
                if (thisGroupLink.smsCapable != 0L && app.permissionState.hasPhonePermission) {
                    tvPhoneTxt.setVisibility(View.VISIBLE);
                    tvPhoneTxt.setAlpha(1f);
                    tvPhoneTxt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                String LPhone = (String) v.getTag();
                                if (LPhone.length() > 0) {
                                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                                    // The smsto: scheme opens a messaging app addressed to the
                                    // number taken from the view tag.
                                    smsIntent.setData(Uri.parse("smsto:"+LPhone));
                                    app.mainActivity.startActivity(smsIntent);
                                }
                            } catch (Exception ex) {
                                app.logException(logPrefix, ex, null);
                            }
                        }
                    });
                } else {
                    tvPhoneTxt.setVisibility(View.VISIBLE);
                    tvPhoneTxt.setAlpha(1f);
                    tvPhoneTxt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //ask for the telephone permission if it has not been granted
                            if (Build.VERSION.SDK_INT >= 23
                                    && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                String LLabel=resources.getString(R.string.yesno_permission_required_for_telephone);
                                new YesNoDialog(resources.getString(R.string.yesno_permissions),
                                        null, LLabel,
                                        null,
                                        resources.getString(R.string.btn_grant),
                                        null,
                                        resources.getString(R.string.btn_cancel),
                                        grantPhoneRunnable,
                                        null, null, app.mainActivity, null);
                                listener.dismiss();
                            }
                        }
                    });
                }
            } else {
                // Empty or "+" numbers leave both phone buttons visible but dimmed, with handlers
                // that do nothing.
                tvPhoneCall.setVisibility(View.VISIBLE);
                tvPhoneCall.setAlpha(0.4f);
                tvPhoneCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //do nothing because phone number not defined
                    }
                });
                tvPhoneTxt.setVisibility(View.VISIBLE);
                tvPhoneTxt.setAlpha(0.4f);
                tvPhoneTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //do nothing because phone number not defined
                    }
                });
            }

            // Email follows the phone pattern: null becomes "", "" hides the row, and "+" only
            // dims the send button.
            final String LEmail = app.ifNull(thisGroupLink.email, "");
            trEmail.setVisibility((LEmail.length() > 0) ? View.VISIBLE : View.GONE);
            editEmail.setText(LEmail);
            tvSendEmail.setTag(LEmail);
            boolean LIsBlankEmail = LEmail.equals("+");
            if (LEmail.length() > 0 && LIsBlankEmail == false) {
                tvSendEmail.setVisibility(View.VISIBLE);
                tvSendEmail.setAlpha(1f);
            } else {
                tvSendEmail.setVisibility(View.VISIBLE);
                tvSendEmail.setAlpha(0.4f);
            }
            // One listener is attached whatever the dimming. It acts whenever the tag is
            // non-empty, so the 0.4 alpha is a visual cue only.
            tvSendEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String LEmail = (String)v.getTag();
                        if (LEmail.length()>0) {
                            // ACTION_SENDTO with a bare mailto: URI limits the chooser to email
                            // apps, and the recipient travels in EXTRA_EMAIL as a one-element
                            // array.
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                            emailIntent.setData(Uri.parse("mailto:"));
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{LEmail});
                            app.mainActivity.startActivity(emailIntent);
                        }
                    } catch (Exception ex) {
                        app.logException(logPrefix,ex,null);
                    }
                }
            });

            // The web address gets the same null, empty and "+" handling as phone and email.
            final String LWeb = app.ifNull(thisGroupLink.webAddress, "");
            trWeb.setVisibility((LWeb.length() > 0) ? View.VISIBLE : View.GONE);
            editWeb.setText(LWeb);
            tvBrowseWeb.setTag(LWeb);
            boolean LIsBlankWeb = LWeb.equals("+");
            if (LWeb.length() > 0 && LIsBlankWeb == false) {
                tvBrowseWeb.setVisibility(View.VISIBLE);
                tvBrowseWeb.setAlpha(1f);
            } else {
                tvBrowseWeb.setVisibility(View.VISIBLE);
                tvBrowseWeb.setAlpha(0.4f);
            }
            tvBrowseWeb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String LURI = (String)v.getTag();
                        if (LURI.length()>0) {
                            Uri webpage;
                            if (LURI.contains("://"))  {
                                webpage = Uri.parse(LURI);
                            }  else {
                                webpage = Uri.parse("http://" +LURI);
                            }

                            Intent webIntent = new Intent(Intent.ACTION_VIEW,webpage);
                            app.mainActivity.startActivity(webIntent);
                        }
                    } catch (Exception ex) {
                        app.logException(logPrefix,ex,null);
                    }
                }
            });

            //additional details
            TextView txtExpiry = (TextView)layout.findViewById(R.id.txtExpiry);

            // When expiryTime is present a label is built, though both branches set txtExpiry to
            // GONE.
            final Long LExpires = thisGroupLink.expiryTime;
            if (LExpires != null) {
                txtExpiry.setVisibility(View.GONE);
                // Picks one of three wordings. If the expiry is before the adjusted current time,
                // it is the key plus "expired". Otherwise, when isThisGroupAdmin, it is key,
                // "expires", "in" and the relative time with every '-' stripped, so a future time
                // reads as a plain duration. Otherwise it is key, "expires" and formatRecent's
                // short form ("HH:mm" or "MMM dd", with "??:??" as the fallback).
                String LLabel = (LExpires < log.nowAdjusted().getTime()) ?
                        String.format("%s %s", resources.getString(R.string.linkgroup_subscription_key),
                                resources.getString(R.string.yesno_expired)) :
                        ((isThisGroupAdmin)) ? String.format("%s %s %s %s", resources.getString(R.string.linkgroup_subscription_key),
                                resources.getString(R.string.yesno_expires), resources.getString(R.string.member_in),
                                log.formatTimeAgo(LExpires).replace("-", "")) :
                                String.format("%s %s %s", resources.getString(R.string.linkgroup_subscription_key),
                                        resources.getString(R.string.yesno_expires), log.formatRecent(LExpires, "??:??", "HH:mm", "MMM dd"));
                txtExpiry.setText(LLabel);
            } else {
                txtExpiry.setVisibility(View.GONE);
            }

            //records instructions for publishing or sharing link
            final LinearLayout llPublishInstructions = (LinearLayout) layout.findViewById(R.id.llPublishInstructions);
            // The instructions panel starts hidden. Only the pending, unexpired subscription-key
            // case near the end turns it on.
            llPublishInstructions.setVisibility(View.GONE);
            final TextView txtPublishInstructions0 = (TextView)layout.findViewById(R.id.txtPublishInstructions0);

            final LinearLayout llGroupLinkMenuNonAdmin = (LinearLayout) layout.findViewById(R.id.llGroupLinkMenuNonAdmin);
            llGroupLinkMenuNonAdmin.setVisibility(View.VISIBLE);

            final LinearLayout llGroupLinkMenuAdmin = (LinearLayout) layout.findViewById(R.id.llGroupLinkMenuAdmin);
            // The admin menu shows only for group admins, and the non-admin menu starts visible.
            // Which buttons appear inside them is decided further down.
            llGroupLinkMenuAdmin.setVisibility((groupPage.myGroup.isAdmin) ? View.VISIBLE : View.GONE);

            final ToggleButton tbStory = (ToggleButton)layout.findViewById(R.id.tbGroupLinkStory);
            String LButtonLabel = resources.getString(R.string.linkgroup_story);
            tbStory.setTextOff(LButtonLabel); tbStory.setTextOn(LButtonLabel); tbStory.setText(LButtonLabel);
            // The story button is live only while the group's subscription validUntil is at or
            // after the current UTC time. On the boundary (equal) it still counts as valid.
            if (groupPage.myGroup.subscription.validUntil >= log.nowUtcMillis()) {
                tbStory.setVisibility(View.VISIBLE);
                tbStory.setAlpha(1f);
                tbStory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        app.logButtonPress(logPrefix,"pressed tbGroupLinkStory", ActionLog.TYPE_BUTTON, R.id.tbGroupLinkStory);
                        ToggleButton tb = (ToggleButton)v;
                        // These toggle buttons act as one-shot buttons: each handler unchecks
                        // itself, so no pressed state remains.
                        tb.setChecked(false);
                        // Opens the page's story section, then syncs its filter toggles and
                        // refreshes its visibility before the dialog closes, so the section is
                        // ready when the detail view goes away.
                        groupPage.groupController.storySection.openSection();
                        GroupLayoutController.DetailSection actionTarget = groupPage.groupController.storySection;
                        actionTarget.syncFilterToggles();actionTarget.updateSectionVisibility();
                        listener.dismiss();
                    }});
            } else {
                tbStory.setVisibility(View.VISIBLE);
                tbStory.setAlpha(0.4f);
                // With an expired subscription the button stays visible at 0.4 alpha, and its
                // handler only clears the checked state.
                tbStory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToggleButton tb = (ToggleButton)v;
                        tb.setChecked(false);
                    }});
            }
            // Resets the checked state after wiring, whichever branch ran.
            tbStory.setChecked(false);

            final ToggleButton tbTasks = (ToggleButton)layout.findViewById(R.id.tbGroupLinkTasks);
            if (groupPage.myGroup.subscription.validUntil >= log.nowUtcMillis()) {
                tbTasks.setVisibility(View.VISIBLE);
                tbTasks.setAlpha(1f);
                tbTasks.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        app.logButtonPress(logPrefix,"pressed tbGroupLinkTasks", ActionLog.TYPE_BUTTON, R.id.tbGroupLinkTasks);
                        ToggleButton tb = (ToggleButton)v;
                        tb.setChecked(false);
                        // Builds a TaskDetailMenu for this group and link, hosted by the main
                        // activity. The instance is not kept after the handler returns.
                        TaskDetailMenu taskLauncher = new TaskDetailMenu(groupPage.myGroup, app.mainActivity, null, null, null, thisGroupLink);
                    }
                });
            } else {
                tbTasks.setVisibility(View.VISIBLE);
                tbTasks.setAlpha(0.4f);
                tbTasks.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToggleButton tb = (ToggleButton)v;
                        tb.setChecked(false);
                    }
                });
            }
            tbTasks.setChecked(false);

            // The view-image link starts hidden. The image check near the end decides whether it
            // appears.
            final TextView txtViewImage = (TextView)layout.findViewById(R.id.txtViewImage);
            txtViewImage.setVisibility(View.GONE);
            txtViewImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent editIntent = new Intent(context, LevActivityFrag_EditImage.class);
                    // The two base64 images travel through the shared iconSet fields tempLabel and
                    // tempTag. The intent extras named for them carry only fixed text, so the
                    // editor activity has to read the shared fields.
                    app.iconSet.tempLabel = thisGroupLink.imageString64;
                    app.iconSet.tempTag = thisGroupLink.paintString64;
                    editIntent.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                    editIntent.putExtra("PaintString64", "Use LTA.IH.PaintString64");
                    editIntent.putExtra("MyThemeColour", themeColour);
                    log.log(String.format("%s startActivity LevActivityFrag_EditImage ", logPrefix));
                    app.mainActivity.startActivity(editIntent);
                }
            });

            final ImageView imgGroupProfilePhoto = (ImageView)layout.findViewById(R.id.imgGroupProfilePhoto);
            imgGroupProfilePhoto.setVisibility(View.GONE);
            // Tags and bitmaps are cleared before the listeners are wired. The real image strings
            // are set at the end of the method, and the rotate handler reads them back from these
            // tags.
            imgGroupProfilePhoto.setTag(null);
            imgGroupProfilePhoto.setImageBitmap(null);
            imgGroupProfilePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the photo does the same as tapping the view-image link, which opens
                    // the editor.
                    txtViewImage.performClick();
                }
            });

            final ImageView imgGroupProfilePaint = (ImageView)layout.findViewById(R.id.imgGroupProfilePaint);
            imgGroupProfilePaint.setVisibility(View.GONE);
            imgGroupProfilePaint.setTag(null);
            imgGroupProfilePaint.setImageBitmap(null);

            final TextView txtRotate = (TextView)layout.findViewById(R.id.txtRotate);
            txtRotate.setVisibility(View.GONE);
            txtRotate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both images are rotated, then whatever each view's tag holds afterwards is
                    // copied into the link. This changes the in-memory row even when it is not
                    // saved.
                    app.iconSet.rotateImage(imgGroupProfilePhoto,true);
                    app.iconSet.rotateImage(imgGroupProfilePaint,true);
                    thisGroupLink.imageString64 = (String)imgGroupProfilePhoto.getTag();
                    thisGroupLink.paintString64 = (String)imgGroupProfilePaint.getTag();
                    // Saving is skipped for a null or non-positive linkId, so rows without a
                    // stored id are only changed in memory.
                    if (thisGroupLink.linkId != null && thisGroupLink.linkId > 0L) {
                        //save the rotated images to the local group link table
                        LocalDatabase database = app.localDatabase;
                        LocalDatabase.GroupLinkTable groupLinkTable = database.groupLinkTable;
                        String updatePrefix = String.format(database.app.locale, "%s.%s.Update: ", "Lev_Sqlite",
                                groupLinkTable.tableName);
                        try {
                            database.logger.log(String.format(database.app.locale, "%s MyGroupID=%d LinkID=%d RegGroupID=%d",
                                    updatePrefix, thisGroupLink.myGroupId, thisGroupLink.linkId, thisGroupLink.regGroupId));
                            ContentValues values = groupLinkTable.toContentValues(thisGroupLink);
                            // The table name is given as a literal, while groupLinkTable.tableName
                            // only appears in the log prefix. The row is matched on the pair
                            // MyGroupID and LinkID.
                            if (database.db.update("L2GroupLinks", values,
                                    String.format(database.app.locale, "MyGroupID=%d AND LinkID=%d",
                                            thisGroupLink.myGroupId, thisGroupLink.linkId), null) > 0) {
                                // The group-name sync in the register and cache runs only when the
                                // update touched at least one row and the link has a regGroupId.
                                if (thisGroupLink.regGroupId != null) {
                                    database.groupRegister.syncGroupName(thisGroupLink.regGroupId, thisGroupLink.linkName);
                                    database.groupCache.syncGroupLinkName(thisGroupLink.regGroupId, thisGroupLink.linkName);
                                }
                            }
                        } catch (Exception ex) {
                            // A database failure is logged under the update prefix and does not
                            // reach the render try block, because this handler runs later, on a
                            // click.
                            database.app.logException(updatePrefix, ex, null);
                        }
                    }
                }
            });

            final TextView tvGroupProfileText = (TextView)layout.findViewById(R.id.tvGroupProfileText);
            tvGroupProfileText.setText(thisGroupLink.profileText);

            final LinearLayout llGroupDetails = (LinearLayout)layout.findViewById(R.id.llGroupDetails);

            final ToggleButton tbInfoMessage = (ToggleButton)layout.findViewById(R.id.tbInfoMessage);
            // The message button is hidden once the link is blocked by any group.
            tbInfoMessage.setVisibility((thisGroupLink.blockedByGroupId == null) ? View.VISIBLE : View.GONE);
            if (groupPage.myGroup.subscription.validUntil>= log.nowUtcMillis()) {
                tbInfoMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        app.logButtonPress(logPrefix,"pressed tbInfoMessage", ActionLog.TYPE_BUTTON, R.id.tbInfoMessage);
                        ToggleButton tb = (ToggleButton)v;
                        tb.setChecked(false);
                        // A message dialog opens only when the page's device info and its member
                        // record both exist. Each missing piece is logged and nothing opens.
                        Lev_ThisApplication.LocatedDevice MyDevice = groupPage.groupController.deviceInfo;
                        if (MyDevice != null) {
                            if (MyDevice.memberRecord != null) {
                                NewMessageDialog myNewMessageDialog = new NewMessageDialog(
                                        groupPage, MyDevice, null,
                                        thisGroupLink);
                            } else {
                                log.log(String.format("%s MyDevice.rc == null", logPrefix));
                            }
                        } else {
                            log.log(String.format("%s MyDevice == null", logPrefix));
                        }
                    }});
            } else {
                // With an expired subscription the message button is dimmed. Unlike the story and
                // task buttons, its visibility stays as the block check set it.
                tbInfoMessage.setAlpha(0.4f);
                tbInfoMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //button disabled
                        ToggleButton tb = (ToggleButton)v;
                        tb.setChecked(false);
                    }
                });
            }
            tbInfoMessage.setChecked(false);

            final ToggleButton tbLinkBlock = (ToggleButton)layout.findViewById(R.id.tbLinkBlock);
            // Block, unblock and delete all start hidden. The targetId check near the end shows
            // the ones that apply.
            tbLinkBlock.setVisibility(View.GONE);
            tbLinkBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logButtonPress(logPrefix,"pressed tbLinkBlock", ActionLog.TYPE_BUTTON, R.id.tbLinkBlock);
                    ToggleButton tb = (ToggleButton)v;
                    tb.setChecked(false);
                    BlockGroupLinkClick();
                }

                private void BlockGroupLinkClick() {
                    String logPrefix = String.format("%s.BlockGroupLinkClick: ", "Dialog_GroupLinkDetail");
                    app.logAction(logPrefix, "action BlockGroupLinkClick", ActionLog.TYPE_ACTION);
                    // The prompt names the stored groupLink and this page's group on separate
                    // lines with a "<-->" line between them. Confirming runs blockRunnable, which
                    // starts the page's block task.
                    String LLabel = String.format("%s,\n%s\n<-->\n%s", resources.getString(R.string.yesno_block_group_link), groupLink.linkName, groupPage.myGroup.groupName);
                    new YesNoDialog(resources.getString(R.string.btn_confirm),
                            null, LLabel,
                            null,
                            resources.getString(R.string.btn_block),
                            null,
                            resources.getString(R.string.btn_cancel),
                            blockRunnable,
                            null, null, app.mainActivity, null);
                }});

            final ToggleButton tbLinkUnblock = (ToggleButton)layout.findViewById(R.id.tbLinkUnblock);
            tbLinkUnblock.setVisibility(View.GONE);
            tbLinkUnblock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logButtonPress(logPrefix,"pressed tbLinkUnblock", ActionLog.TYPE_BUTTON, R.id.tbLinkUnblock);
                    ToggleButton tb = (ToggleButton)v;
                    tb.setChecked(false);
                    UnblockGroupLinkClick();
                }
                private void UnblockGroupLinkClick() {
                    String logPrefix = String.format("%s.UnblockGroupLinkClick: ", "Dialog_GroupLinkDetail");
                    app.logAction(logPrefix, "action UnblockGroupLinkClick", ActionLog.TYPE_ACTION);
                    // Mirrors the block prompt. Confirming runs unblockRunnable, and this dialog
                    // stays open until that runnable dismisses it.
                    String LLabel = String.format("%s,\n%s\n<-->\n%s", resources.getString(R.string.yesno_unblock_group_link), groupLink.linkName, groupPage.myGroup.groupName);
                    new YesNoDialog(resources.getString(R.string.btn_confirm),
                            null, LLabel,
                            null,
                            resources.getString(R.string.btn_unblock),
                            null,
                            resources.getString(R.string.btn_cancel),
                            unblockRunnable,
                            null, null, app.mainActivity, null);
                }});

            final ToggleButton tbLinkDelete = (ToggleButton)layout.findViewById(R.id.tbLinkDelete);
            tbLinkDelete.setVisibility(View.GONE);
            tbLinkDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logButtonPress(logPrefix,"pressed tbLinkDelete", ActionLog.TYPE_BUTTON, R.id.tbLinkDelete);
                    ToggleButton tb = (ToggleButton)v;
                    tb.setChecked(false);
                    DeleteGroupLinkClick();
                }
                private void DeleteGroupLinkClick() {
                    String logPrefix = String.format("%s.DeleteGroupLinkClick: ", "Dialog_GroupLinkDetail");
                    app.logAction(logPrefix, "action DeleteGroupLinkClick", ActionLog.TYPE_ACTION);
                    // A link with a subscription key is described by that key instead of by its
                    // name. %06d pads it to six digits, so key 4217 shows as "004217".
                    if (groupLink.subscriptionKey != null) {
                        //confirm removal of the subscription key
                        String LLabel = String.format("%s %06d %s %s.",
                                resources.getString(R.string.yesno_confirm_remove_subscription_key), groupLink.subscriptionKey,
                                resources.getString(R.string.yesno_from_group),
                                groupPage.myGroup.groupName);
                        new YesNoDialog(resources.getString(R.string.yesno_confirm_remove_subscription_key),
                                null, LLabel,
                                null,
                                resources.getString(R.string.btn_remove),
                                null,
                                resources.getString(R.string.btn_cancel),
                                deleteRunnable,
                                null, null, app.mainActivity, null);

                    } else {
                        //confirm removal
                        String LLabel = String.format("%s %s %s %s.",
                                resources.getString(R.string.yesno_delete_group_link),
                                groupLink.linkName,
                                resources.getString(R.string.yesno_from_group),
                                groupPage.myGroup.groupName
                        );
                        new YesNoDialog(resources.getString(R.string.yesno_confirm_remove_group_link),
                                null, LLabel,
                                null,
                                resources.getString(R.string.btn_delete),
                                null,
                                resources.getString(R.string.btn_cancel),
                                deleteRunnable,
                                null, null, app.mainActivity, null);

                    }
                    // Runs after either prompt opens, so this dialog closes while the confirmation
                    // is still on screen. deleteRunnable calls dismiss again if the user confirms.
                    listener.dismiss();
                }});

            final ToggleButton tbLinkPublishSMS = (ToggleButton) layout.findViewById(R.id.tbLinkPublishSMS);
            tbLinkPublishSMS.setVisibility(View.GONE);
            tbLinkPublishSMS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logButtonPress(logPrefix,"pressed tbLinkPublishSMS", ActionLog.TYPE_BUTTON, R.id.tbLinkPublishSMS);
                    ToggleButton tb = (ToggleButton)v;
                    tb.setChecked(false);
                    log.log(logPrefix + "Invite by SMS: has permission == false");
                    // Hands the SMS publishing to the page, passing this link and true.
                    groupPage.publishGroupLinkBySms(thisGroupLink, true);
                }
            });

            final ToggleButton tbLinkPublishEmail = (ToggleButton)layout.findViewById(R.id.tbLinkPublishEmail);
            tbLinkPublishEmail.setVisibility(View.GONE);
            tbLinkPublishEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logButtonPress(logPrefix,"pressed tbLinkPublishEmail", ActionLog.TYPE_BUTTON, R.id.tbLinkPublishEmail);
                    ToggleButton tb = (ToggleButton)v;
                    tb.setChecked(false);
                    //send the subscription instructions by email
                    String publishPrefix = "TabPageGroup".concat(".PublishGroupLinkByEmail: ");
                    // Nothing happens without a subscription key. With a key but a null
                    // expiryTime, the longValue call throws inside the try, and the exception is
                    // logged instead of opening an email.
                    if (thisGroupLink.subscriptionKey != null) {
                        try {
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                            emailIntent.setData(Uri.parse("mailto:"));
                            String LSubject = String.format("%s: %s", groupPage.resources.getString(R.string.app_name),
                                    groupPage.resources.getString(R.string.linkgroup_subscribe));
                            // The instructions template is filled in order: group name,
                            // subscription key, then the expiry formatted in UTC as "HH:mm z". The
                            // same template and order are used for the on-screen instructions near
                            // the end.
                            String LBody = String.format(groupPage.resources.getString(R.string.linkgroup_susbscribe_instructions),
                                    groupPage.myGroup.groupName, thisGroupLink.subscriptionKey,
                                    groupPage.dateHelper.formatUtc(thisGroupLink.expiryTime.longValue(), "HH:mm z"));
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, LSubject);
                            emailIntent.putExtra(Intent.EXTRA_TEXT, LBody);
                            groupPage.app.mainActivity.startActivity(emailIntent);
                        } catch (Exception ex) {
                            groupPage.app.logException(publishPrefix, ex, null);
                        }
                    }
                }});

            //patient task presets
            final LinearLayout llTaskPresetsPatient = (LinearLayout) layout.findViewById(R.id.llTaskPresetsPatient);
            // The patient preset panel is hidden here and is never made visible in this method,
            // though all five buttons below get handlers.
            llTaskPresetsPatient.setVisibility(View.GONE);
            final TextView tvTaskPresetLabelPatient = (TextView)layout.findViewById(R.id.txtTaskPresetLabelPatient);
            // Captured once at render time, so every preset tap uses the parent id the group had
            // when the view was built.
            final Long parentID = groupPage.myGroup.parentId;
            final ToggleButton tbTasksAddTaskPatientDocument = (ToggleButton)layout.findViewById(R.id.tbTasksAddTaskPatientDocument);
            tbTasksAddTaskPatientDocument.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logButtonPress(logPrefix,"pressed tbTasksAddTaskPatientDocument", ActionLog.TYPE_BUTTON, R.id.tbTasksAddTaskPatientDocument);
                    ToggleButton tb = (ToggleButton)v;
                    tb.setChecked(false);
                    // Each preset button passes its own fixed code to scheduleNowOnce for this
                    // group and parent. The resulting task record is saved through a new
                    // SaveTaskTemplateTask, which needs the record attached before execute is
                    // called.
                    LocalDatabase.TaskTemplateTable.TaskRecord presetTask = app.taskHelper.scheduleNowOnce(groupPage.myGroup,
                            101, null, parentID);
                    TaskHelper.SaveTaskTemplateTask saveTaskTemplateTask = app.taskHelper.new SaveTaskTemplateTask();
                    saveTaskTemplateTask.attachTask(presetTask);
                    saveTaskTemplateTask.execute("");
                }
            });
            final ToggleButton tbTasksAddTaskPatientPrescribe = (ToggleButton)layout.findViewById(R.id.tbTasksAddTaskPatientPrescribe);
            tbTasksAddTaskPatientPrescribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logButtonPress(logPrefix,"pressed tbTasksAddTaskPatientPrescribe", ActionLog.TYPE_BUTTON, R.id.tbTasksAddTaskPatientPrescribe);
                    ToggleButton tb = (ToggleButton)v;
                    tb.setChecked(false);
                    // Same flow as the document preset, with this button's own code.
                    LocalDatabase.TaskTemplateTable.TaskRecord presetTask = app.taskHelper.scheduleNowOnce(groupPage.myGroup,
                            102, null, parentID);
                    TaskHelper.SaveTaskTemplateTask saveTaskTemplateTask = app.taskHelper.new SaveTaskTemplateTask();
                    saveTaskTemplateTask.attachTask(presetTask);
                    saveTaskTemplateTask.execute("");
                }
            });
            final ToggleButton tbTasksAddTaskPatientSurvey1 = (ToggleButton)layout.findViewById(R.id.tbTasksAddTaskPatientSurvey1);
            tbTasksAddTaskPatientSurvey1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logButtonPress(logPrefix,"pressed tbTasksAddTaskPatientSurvey1", ActionLog.TYPE_BUTTON, R.id.tbTasksAddTaskPatientSurvey1);
                    ToggleButton tb = (ToggleButton)v;
                    tb.setChecked(false);
                    // Same flow, with the first survey button's code.
                    LocalDatabase.TaskTemplateTable.TaskRecord presetTask = app.taskHelper.scheduleNowOnce(groupPage.myGroup,
                            111, null, parentID);
                    TaskHelper.SaveTaskTemplateTask saveTaskTemplateTask = app.taskHelper.new SaveTaskTemplateTask();
                    saveTaskTemplateTask.attachTask(presetTask);
                    saveTaskTemplateTask.execute("");
                }
            });
            final ToggleButton tbTasksAddTaskPatientSurvey2 = (ToggleButton)layout.findViewById(R.id.tbTasksAddTaskPatientSurvey2);
            tbTasksAddTaskPatientSurvey2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logButtonPress(logPrefix,"pressed tbTasksAddTaskPatientSurvey2", ActionLog.TYPE_BUTTON, R.id.tbTasksAddTaskPatientSurvey2);
                    ToggleButton tb = (ToggleButton)v;
                    tb.setChecked(false);
                    // Same flow, with the second survey button's code.
                    LocalDatabase.TaskTemplateTable.TaskRecord presetTask = app.taskHelper.scheduleNowOnce(groupPage.myGroup,
                            112, null, parentID);
                    TaskHelper.SaveTaskTemplateTask saveTaskTemplateTask = app.taskHelper.new SaveTaskTemplateTask();
                    saveTaskTemplateTask.attachTask(presetTask);
                    saveTaskTemplateTask.execute("");
                }
            });
            final ToggleButton tbTasksAddTaskPatientSurvey3 = (ToggleButton)layout.findViewById(R.id.tbTasksAddTaskPatientSurvey3);
            tbTasksAddTaskPatientSurvey3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logButtonPress(logPrefix,"pressed tbTasksAddTaskPatientSurvey3", ActionLog.TYPE_BUTTON, R.id.tbTasksAddTaskPatientSurvey3);
                    ToggleButton tb = (ToggleButton)v;
                    tb.setChecked(false);
                    // Same flow, with the third survey button's code.
                    LocalDatabase.TaskTemplateTable.TaskRecord presetTask = app.taskHelper.scheduleNowOnce(groupPage.myGroup,
                            113, null, parentID);
                    TaskHelper.SaveTaskTemplateTask saveTaskTemplateTask = app.taskHelper.new SaveTaskTemplateTask();
                    saveTaskTemplateTask.attachTask(presetTask);
                    saveTaskTemplateTask.execute("");
                }
            });

            String LImageString64 = thisGroupLink.imageString64;
            // The raw strings go into the tags so the rotate handler can read them back. The photo
            // falls back to the blank bitmap when decoding gives nothing, while the paint layer
            // falls back to null.
            imgGroupProfilePhoto.setTag(LImageString64);
            Bitmap markerBitmap = app.iconSet.bitmapFromStringFullSize(LImageString64, app.iconSet.blankBitmap);
            imgGroupProfilePhoto.setImageBitmap(markerBitmap);
            String LPaintString64 = thisGroupLink.paintString64;
            imgGroupProfilePaint.setTag(LPaintString64);
            Bitmap paintBitmap = app.iconSet.bitmapFromStringFullSize(LPaintString64, null);
            imgGroupProfilePaint.setImageBitmap(paintBitmap);

            // The photo, paint layer, rotate and view links show together only when the image
            // string is non-null and not the literal "DELETE". A null string or "DELETE" hides all
            // four.
            if (LImageString64!= null) {
                if (!LImageString64.equals("DELETE")) {
                    imgGroupProfilePhoto.setVisibility(View.VISIBLE);
                    imgGroupProfilePaint.setVisibility(View.VISIBLE);
                    txtRotate.setVisibility(View.VISIBLE);
                    txtViewImage.setVisibility(View.VISIBLE);
                } else {
                    imgGroupProfilePhoto.setVisibility(View.GONE);
                    imgGroupProfilePaint.setVisibility(View.GONE);
                    txtRotate.setVisibility(View.GONE);
                    txtViewImage.setVisibility(View.GONE);
                }
            } else {
                imgGroupProfilePhoto.setVisibility(View.GONE);
                imgGroupProfilePaint.setVisibility(View.GONE);
                txtRotate.setVisibility(View.GONE);
                txtViewImage.setVisibility(View.GONE);
            }

            // A non-null targetId means the link joins two groups. A null one takes the branch
            // below, where the link is identified by a subscription key instead.
            if (thisGroupLink.targetId != null) {
                if (thisGroupLink.blockedByGroupId == null) {
                    tbLinkDelete.setVisibility(View.VISIBLE);
                    tbLinkBlock.setVisibility(View.VISIBLE);
                    tbLinkUnblock.setVisibility(View.GONE);
                } else {
                    tbLinkBlock.setVisibility(View.GONE);
                    // Comparing intValue() compares numbers, not boxed object identity. Blocked by
                    // this group (e.g. 7 and 7) shows delete and unblock; blocked by another group
                    // (9 against 7) hides both, so only that group can undo it.
                    if (thisGroupLink.blockedByGroupId.intValue() == groupPage.myGroup.groupId.intValue()) {
                        //blocked by this group
                        tbLinkDelete.setVisibility(View.VISIBLE);
                        tbLinkUnblock.setVisibility(View.VISIBLE);
                    } else {
                        tbLinkDelete.setVisibility(View.GONE);
                        tbLinkUnblock.setVisibility(View.GONE);
                    }
                }
                tbLinkPublishSMS.setVisibility(View.GONE);
                tbLinkPublishEmail.setVisibility(View.GONE);

                // Shows the three ids as "LinkID: link-source-target". linkId and sourceId are
                // unboxed here, so a null in either throws and ends the render through the outer
                // catch.
                String s0 = String.format(app.locale, "LinkID: %d-%d-%d",
                        Integer.valueOf(thisGroupLink.linkId.intValue()), Integer.valueOf(thisGroupLink.sourceId.intValue()),
                        Integer.valueOf(thisGroupLink.targetId.intValue()));
                txtGroupLinkID.setText(s0);
                log.log(String.format("%s thisGroupLink.LinkID = %d %s", logPrefix, thisGroupLink.linkId,
                        txtGroupLinkID.getText().toString()));
                llGroupDetails.setVisibility(View.VISIBLE);
                llPublishInstructions.setVisibility(View.GONE);
                llGroupLinkMenuNonAdmin.setVisibility(View.VISIBLE);
            } else {
                tbLinkBlock.setVisibility(View.GONE);
                tbLinkUnblock.setVisibility(View.GONE);
                tbLinkDelete.setVisibility(View.VISIBLE);
                // Pending subscription-key link: without a key or without an expiry, the
                // instructions and publish buttons keep their hidden state. Only delete is
                // offered.
                if (thisGroupLink.subscriptionKey != null && thisGroupLink.expiryTime != null) {
                    StringBuilder sbInstructions = new StringBuilder("");
                    // An expired key hides the instructions and both publish buttons. The error
                    // string is appended to the builder, but the builder is not shown in this
                    // branch.
                    if (thisGroupLink.expiryTime < log.nowUtcMillis()) {
                        //set error - link expired
                        sbInstructions.append(resources.getString(R.string.linkgrouperror_expired_key));
                        llPublishInstructions.setVisibility(View.GONE);
                        tbLinkPublishSMS.setVisibility(View.GONE);
                        tbLinkPublishEmail.setVisibility(View.GONE);
                    } else {
                        sbInstructions.append(resources.getString(R.string.linkgroup_susbscribe_instructions));
                        // The unexpired case fills the instructions template as the email
                        // publisher does. SMS publishing appears only with phone permission, while
                        // email publishing always appears here.
                        txtPublishInstructions0.setText(String.format(sbInstructions.toString(), groupPage.myGroup.groupName, thisGroupLink.subscriptionKey, log.formatUtc(thisGroupLink.expiryTime, "HH:mm z")));
                        llPublishInstructions.setVisibility(View.VISIBLE);
                        tbLinkPublishSMS.setVisibility(app.permissionState.hasPhonePermission ? View.VISIBLE : View.GONE);
                        tbLinkPublishEmail.setVisibility(View.VISIBLE);
                    }
                }
                String s0 = String.format(app.locale, "LinkID: %d-%d",
                        Integer.valueOf(thisGroupLink.linkId.intValue()), Integer.valueOf(thisGroupLink.sourceId.intValue()));
                txtGroupLinkID.setText(s0);
                log.log(String.format("%s thisGroupLink.LinkID = %d %s", logPrefix, thisGroupLink.linkId,
                        txtGroupLinkID.getText().toString()));
                llGroupDetails.setVisibility(View.VISIBLE);
                // The non-admin menu is hidden for pending links, so the message button in it is
                // not reachable here.
                llGroupLinkMenuNonAdmin.setVisibility(View.GONE);
            }

            // Asks the root view to redraw after all visibility and text changes.
            layout.invalidate();

        } catch (Exception ex) {
            app.logError(logPrefix, ex);
        }
    }

    //click events
    public Runnable blockRunnable = new Runnable() {
        @Override
        public void run() {
            String logPrefix = String.format("%s.RunnableGroupLinkBlock.run: ", "Dialog_GroupLinkDetail");
            // Puts the constructor's link into groupPage.groupImage before starting the page's
            // block task, so that field holds this link when the task starts.
            groupPage.groupImage = groupLink;
            log.log(String.format("%s:MyGroupPage.SelectedGroupLink.LinkID = %d", logPrefix, groupLink.linkId));
            groupPage.new GroupLinkBlockTask().execute("");
            listener.dismiss();
        }
    };

    public Runnable unblockRunnable = new Runnable() {
        @Override
        public void run() {
            String logPrefix = String.format("%s.RunnableGroupLinkUnblock.run: ", "Dialog_GroupLinkDetail");
            // Same order as the block runnable: set the page's selected link, start the unblock
            // task, then dismiss.
            groupPage.groupImage = groupLink;
            log.log(String.format("%s:MyGroupPage.SelectedGroupLink.LinkID = %d", logPrefix, groupLink.linkId));
            groupPage.new GroupLinkUnblockTask().execute("");
            listener.dismiss();
        }
    };

    public Runnable deleteRunnable = new Runnable() {
        @Override
        public void run() {
            String logPrefix = String.format("%s.RunnableGroupLinkDelete.run: ", "Dialog_GroupLinkDetail");
            // Same order again for deletion. The dismiss here can follow the one already made when
            // the confirmation opened.
            groupPage.groupImage = groupLink;
            log.log(String.format("%s:MyGroupPage.SelectedGroupLink.LinkID = %d", logPrefix, groupLink.linkId));
            groupPage.new DeleteLinkTask().execute("");
            listener.dismiss();
        }
    };

    public Runnable grantPhoneRunnable = new Runnable() {
        @Override
        public void run() {
            String logPrefix = String.format("%s.RunnableGrantPermissionTelephone: ", "Dialog_GroupLinkDetail");
            app.logAction(logPrefix, "action RunnableGrantPermissionTelephone", ActionLog.TYPE_ACTION);
            // Asks the system for READ_PHONE_STATE on the main activity. Request code 160 tags
            // this request in the activity's permission-result callback.
            ActivityCompat.requestPermissions(app.mainActivity,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, 160);
        }
    };

}
