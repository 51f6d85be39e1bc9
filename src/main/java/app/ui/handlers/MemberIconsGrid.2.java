package app.ui.handlers;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.gridlayout.widget.GridLayout;
import app.log.ActionLog;
import app.log.DateTimeHelper;
import b.h.d.b.h;
import b.h.e.l.b_2;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class MemberIconsGrid
{
    public Lev_ThisApplication app;
    public TabPageGroup controller;

    public DateTimeHelper logger;

    public GridLayout gridLayout;
    public LinearLayout contentLayout;
    public RelativeLayout headerLayout;
    public LogoVersionView iconLoader;
    public ToggleButton editToggle;

    public Resources resources;

    public Lev_ThisApplication.LocatedDevice deviceInfo;

    public int gridColumns = 4;
    public int iconSizeSmall = 156;
    public int iconHeight = 102;
    public int iconSize = 87;

    public MessageSection locationSection = null;
    public EmailSection deviceRow = null;
    public BatterySection activityReportSection = null;
    public JourneySection alertSection = null;
    public MeSectionGroups heartbeatPrivacySection = null;
    public ContactsSection appSection = null;
    public AppPrivacySection appPinSection = null;
    public ActivityReportSection historySection = null;
    public GroupLinksSection mapSection = null;

    /**
     * Binds deviceInfo into views that already exist inside itemLayout and returns that same
     * layout; nothing is inflated here. It also writes back to the record: a null lastSeenMs
     * becomes 0, a missing or placeholder iconName is replaced, and a null imei becomes "No IMEI".
     * Any exception is logged and the partly bound layout is still returned.
     */
    public View renderMember(final boolean readOnly, boolean forceEdit, LinearLayout itemLayout, Lev_ThisApplication.LocatedDevice deviceInfo, boolean showPhone, boolean showEmail, boolean showWeb, boolean allowIconEdit, boolean showIconInfo)
    {
        final String logTag = String.format("%s.renderMemberContactIcon_FromLocal: ", "MemberIconsGrid");
        try
        {
            // isLTA is true exactly when the controller has no stories. It selects "time ago"
            // formatting and is passed to the location update.
            boolean isLTA = this.controller.hasStories ? false : true;
            String name = deviceInfo.deviceLabel;

            final RelativeLayout panel = (RelativeLayout) itemLayout.findViewById(R.id.rlSelectMemberIcon);
            panel.setTag(deviceInfo.memberRecord);
            final LinearLayout settingsIcon = (LinearLayout)itemLayout.findViewById(R.id.llSelectMemberIcon);
            settingsIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (!readOnly)
                    {
                        app.logEvent(logTag, "pressed llSelectMemberIcon", ((ActionLog)null).screenName, R.id.llSelectMemberIcon);

                        // The tag is read when the click happens, not when the listener is
                        // attached, so it gets the device object set on settingsIcon further down
                        // in this method. If rendering throws before that point, the tag keeps
                        // whatever value it had before.
                        Lev_ThisApplication.LocatedDevice deviceInfo2 = (Lev_ThisApplication.LocatedDevice)settingsIcon.getTag();

                        new MemberDetailDialog(controller, deviceInfo2).showDialog(false);
                    }
                }
            });
            final LinearLayout addDetailsLayout = (LinearLayout)itemLayout.findViewById(R.id.llAddDetails);
            final LinearLayout webAddressLayout = (LinearLayout)itemLayout.findViewById(R.id.llWeb);
            webAddressLayout.setVisibility(View.GONE);
            final ImageView imgMember = (ImageView)itemLayout.findViewById(R.id.imgMember);
            final ImageView imgMemberPhoto = (ImageView)itemLayout.findViewById(R.id.imgMemberPhoto);
            // Icon and photo are only loaded when tasks are shown or an edit, info or web mode is
            // on. Otherwise both image views keep their previous content and visibility.
            if(!controller.showTasks && !forceEdit && !showIconInfo && !allowIconEdit && !showWeb)
            {
            }
            else
            {
                if (deviceInfo.memberRecord.lastSeenMs == null)
                {
                    deviceInfo.memberRecord.lastSeenMs = (long) 0;
                }
                b_2 bitmap = null;
                if(deviceInfo.memberRecord.photoName == null)
                {
                    String iconName = app.iconSet.alphanumIconName(deviceInfo.memberRecord.displayName);

                    // A null iconName is filled in first, because the equals call below would
                    // otherwise throw.
                    if ((deviceInfo.memberRecord.iconName == null))
                    {
                        deviceInfo.memberRecord.iconName = iconName;
                    }
                    // The generic placeholder icon is replaced by the member's own letter icon
                    if ((deviceInfo.memberRecord.iconName.equals("alphanum_az09_32")))
                    {
                        deviceInfo.memberRecord.iconName = iconName;
                    }
                    String iconName2 = deviceInfo.memberRecord.iconName;

                    // With neither edit nor info mode, the icon uses the huge size when showWeb is
                    // set and the default size otherwise. Either edit or info mode selects the
                    // large size.
                    if(!allowIconEdit && !showIconInfo)
                    {
                        if (showWeb)
                        {
                            bitmap = app.iconSet.iconDrawableSized(iconName2, iconName, app.iconSet.hugeWidth, app.iconSet.hugeHeight, app.iconSet.hugeScale);
                        }
                        else
                        {
                            bitmap = app.iconSet.iconDrawable(iconName2, iconName);
                        }
                    }
                    else
                    {
                        bitmap = app.iconSet.iconDrawableSized(iconName2, iconName, app.iconSet.largeWidth, app.iconSet.largeHeight, app.iconSet.largeScale);
                    }
                    imgMember.setImageDrawable(bitmap);
                    imgMember.setVisibility(View.VISIBLE);
                    imgMemberPhoto.setVisibility(View.GONE);
                    webAddressLayout.setVisibility(View.GONE);
                }
                else
                {
                    webAddressLayout.setVisibility(View.GONE);
                    imgMember.setVisibility(View.GONE);
                    imgMemberPhoto.setVisibility(View.VISIBLE);

                    String uniqueId = deviceInfo.memberRecord.photoName;
                    imgMemberPhoto.setTag(uniqueId);

                    if(!allowIconEdit && !showIconInfo)
                    {
                        if (showWeb)
                        {
                            // In web mode the photo is loaded at 136x136, with blankBitmap passed
                            // as the fallback.
                            Bitmap bitmapSmall = app.iconSet.loadPhotoScaled(uniqueId, 136, 136, app.iconSet.blankBitmap);
                            bitmap = app.iconSet.webPhotoDrawable(bitmapSmall);
                        }
                        else
                        {
                            Bitmap bitmap2 = app.iconSet.loadPhoto(uniqueId);
                            bitmap = app.iconSet.photoDrawable(bitmap2);
                        }
                    }
                    else
                    {
                        // In edit or info mode the large photo is set first, and then the 96x96
                        // edit drawable set below replaces it on the same view.
                        Bitmap bitmap2 = app.iconSet.loadPhoto(uniqueId);
                        bitmap = app.iconSet.photoDrawableSized(bitmap2, true, app.iconSet.largeWidth, app.iconSet.largeHeight, app.iconSet.largeScale);
                        imgMemberPhoto.setImageDrawable(bitmap);

                        Bitmap bitmapSmall = app.iconSet.loadPhotoScaled(uniqueId, 96, 96, app.iconSet.blankBitmap);
                        bitmap = app.iconSet.editPhotoDrawable(bitmapSmall);
                    }
                    imgMemberPhoto.setImageDrawable(bitmap);
                }
            }

            ToggleButton tbEditPhone = (ToggleButton) itemLayout.findViewById(R.id.tbEditPhone);
            tbEditPhone.setVisibility(View.GONE);
            ToggleButton tbEditEmail = (ToggleButton) itemLayout.findViewById(R.id.tbEditEmail);
            tbEditEmail.setVisibility(View.GONE);
            ToggleButton tbEditWeb = (ToggleButton) itemLayout.findViewById(R.id.tbEditWeb);
            tbEditWeb.setVisibility(View.GONE);

            LinearLayout phoneLayout = (LinearLayout)itemLayout.findViewById(R.id.llPhone);
            phoneLayout.setVisibility(View.GONE);
            final TextView memberPhone = (TextView) itemLayout.findViewById(R.id.txtMemberDetailTelephone);
            final ToggleButton tbMemberCall = (ToggleButton) itemLayout.findViewById(R.id.tbPhoneCall);
            final ToggleButton tbMemberTxt = (ToggleButton) itemLayout.findViewById(R.id.tbPhoneTxt);
            String phone = (String) firstNonNull(deviceInfo.memberRecord.phoneNumber, "");
            // "+" marks a field that still has to be filled in
            boolean isPhoneEdit = phone.equals("+") && allowIconEdit;
            if (isPhoneEdit)
            {
                tbEditPhone.setVisibility(View.VISIBLE);
                tbEditPhone.setTag(deviceInfo);
                tbEditPhone.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Unchecking right away makes the toggle act as a plain button, so it
                        // never stays pressed.
                        tbEditPhone.setChecked(false);
                        // Owner status is read at click time. It is set when the own device's row
                        // is rendered, so a row rendered before that one still acts on the current
                        // value when tapped. Non-owners get an information dialog with only a
                        // close button.
                        if (controller.myGroup.isOwner)
                        {
                            if (!readOnly)
                            {
                                app.logEvent(logTag, "pressed tbEditPhone", ((ActionLog)null).screenName, R.id.tbEditPhone);
                                Lev_ThisApplication.LocatedDevice deviceInfo2 = (Lev_ThisApplication.LocatedDevice) tbEditPhone.getTag();
                                if(allowIconEdit) {
                                    new EditMemberDialog(controller, deviceInfo2, 2);
                                }
                                else {
                                    new EditMemberDialog(controller, deviceInfo2, 4);
                                }
                            }
                        }
                        else
                        {
                            String verb = resources.getString(R.string.yesno_phone_number_ask);
                            String title = resources.getString(R.string.yesno_phone_number);
                            new YesNoCancelDialog(title, null, verb, null,
                                    null, null, resources.getString(R.string.btn_close), null,
                                    null, null, app.mainActivity, null);
                        }
                    }
                });
            }
            else
            {
                tbEditPhone.setVisibility(View.GONE);
            }
            if(showPhone) {
                // A "+" placeholder number is never shown as text or offered for calling.
                if (phone.length() > 0 && !isPhoneEdit)
                {
                    Drawable icon = app.iconSet.telephone22;
                    // The phone type takes precedence over the SMS flag when choosing the icon.
                    // telephone22 is used only when both are 0.
                    if (deviceInfo.memberRecord.phoneType != 0)
                        icon = app.iconSet.phoneAndroid22;
                    else if (deviceInfo.memberRecord.smsFlag != 0)
                        icon = app.iconSet.phone22;
                    memberPhone.setText(String.format("%s: %s", resources.getString(R.string.member_tel), phone));
                    memberPhone.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                    memberPhone.setVisibility(View.VISIBLE);
                    phoneLayout.setVisibility(View.VISIBLE);
                    // The call button appears only for other members' devices, and only while the
                    // own device is sharing.
                    if (!deviceInfo.isMine && app.myDeviceInfo.isSharing)
                    {
                        tbMemberCall.setVisibility(View.VISIBLE);
                        tbMemberCall.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                tbMemberCall.setChecked(false);
                                try
                                {
                                    Intent intent = new Intent(Intent.ACTION_DIAL);
                                    // The number is read from the record at click time, not from
                                    // the phone snapshot above. A null number makes concat throw,
                                    // and that exception, like a missing dialer, is caught and
                                    // logged rather than crashing.
                                    intent.setData(Uri.parse("tel:".concat(deviceInfo.memberRecord.phoneNumber)));
                                    app.mainActivity.startActivity(intent);
                                }
                                catch(Exception e)
                                {
                                    app.logErrorDetail(logTag, e, null);
                                }
                            }
                        });
                    }
                    else
                    {
                        tbMemberCall.setVisibility(View.GONE);
                    }
                    // Texting additionally requires the member's SMS flag to be non-zero.
                    if (deviceInfo.memberRecord.smsFlag != 0 && !deviceInfo.isMine && app.myDeviceInfo.isSharing)
                    {
                        tbMemberTxt.setVisibility(View.VISIBLE);
                        tbMemberTxt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tbMemberTxt.setChecked(false);
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("smsto:".concat(deviceInfo.memberRecord.phoneNumber)));
                                    app.mainActivity.startActivity(intent);
                                }
                                catch(Exception e)
                                {
                                    app.logErrorDetail(logTag, e, null);
                                }
                            }
                        });
                    }
                    else
                    {
                        tbMemberTxt.setVisibility(View.GONE);
                    }
                }
                else
                {
                    memberPhone.setVisibility(View.GONE);
                    tbMemberCall.setVisibility(View.GONE);
                    tbMemberTxt.setVisibility(View.GONE);
                    phoneLayout.setVisibility(View.GONE);

                }
                phoneLayout.setVisibility(View.VISIBLE);
            }

            LinearLayout emailLayout = (LinearLayout)itemLayout.findViewById(R.id.llEmail);
            emailLayout.setVisibility(View.GONE);
            final TextView memberEmail = (TextView)itemLayout.findViewById(R.id.txtMemberDetailEmail);
            final ToggleButton tbMemberEmail = (ToggleButton)itemLayout.findViewById(R.id.tbSendEmail);

            String email = (String) firstNonNull(deviceInfo.memberRecord.emailAddress, "");
            boolean isEmailEdit = email.equals("+") && allowIconEdit;
            if (isEmailEdit)
            {
                tbEditEmail.setVisibility(View.VISIBLE);
                tbEditEmail.setTag(deviceInfo);
                tbEditEmail.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        tbEditEmail.setChecked(false);
                        if (controller.myGroup.isOwner)
                        {
                            if (!readOnly)
                            {
                                app.logEvent(logTag, "pressed tbEditEmail", ((ActionLog)null).screenName, R.id.tbEditEmail);
                                Lev_ThisApplication.LocatedDevice deviceInfo2 = (Lev_ThisApplication.LocatedDevice) tbEditEmail.getTag();

                                if(allowIconEdit)
                                {
                                    new EditMemberDialog(controller, deviceInfo2, 2);
                                }
                                else
                                {
                                    new EditMemberDialog(controller, deviceInfo2, 4);
                                }
                            }
                        }
                        else
                        {
                            String verb = resources.getString(R.string.yesno_email_address_ask);
                            String title = resources.getString(R.string.yesno_email_address);
                            new YesNoCancelDialog(title, null, verb, null,
                                    null, null, resources.getString(R.string.btn_close), null,
                                    null, null, app.mainActivity, null);
                        }
                    }
                });
            }
            else
            {
                tbEditEmail.setVisibility(View.GONE);
            }
            if(showEmail)
            {
                if (email.length() > 0 && !isEmailEdit)
                {
                    memberEmail.setText(String.format("%s: %s", resources.getString(R.string.member_email), email));
                    memberEmail.setVisibility(View.VISIBLE);
                    emailLayout.setVisibility(View.VISIBLE);
                    tbMemberEmail.setVisibility(View.VISIBLE);
                    tbMemberEmail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            tbMemberEmail.setChecked(false);
                            try
                            {
                                // ACTION_SENDTO with a bare "mailto:" restricts the chooser to
                                // mail apps. The recipient goes in EXTRA_EMAIL as a one-element
                                // array.
                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                intent.setData(Uri.parse("mailto:"));
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{deviceInfo.memberRecord.emailAddress});
                                app.mainActivity.startActivity(intent);
                            }
                            catch(Exception e)
                            {
                                app.logErrorDetail(logTag, e, null);
                            }
                        }
                    });

                }
                else
                {
                    memberEmail.setVisibility(View.GONE);
                    tbMemberEmail.setVisibility(View.GONE);
                    emailLayout.setVisibility(View.GONE);
                }
                emailLayout.setVisibility(View.VISIBLE);
            }

            final TextView memberWeb = (TextView)itemLayout.findViewById(R.id.txtMemberDetailWeb);
            final ToggleButton tbMemberWeb = (ToggleButton)itemLayout.findViewById(R.id.tbBrowseWeb);

            String web = (String) firstNonNull(deviceInfo.memberRecord.webAddress, "");
            // Unlike phone and email, the web edit button depends on showWeb, not on
            // allowIconEdit.
            boolean isWebEdit = web.equals("+") && showWeb;
            if (isWebEdit)
            {
                tbEditWeb.setVisibility(View.VISIBLE);
                tbEditWeb.setTag(deviceInfo);
                tbEditWeb.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        tbEditWeb.setChecked(false);
                        if (controller.myGroup.isOwner)
                        {
                            if (!readOnly)
                            {
                                app.logEvent(logTag, "pressed tbEditWeb", ((ActionLog)null).screenName, R.id.tbEditWeb);
                                Lev_ThisApplication.LocatedDevice deviceInfo2 = (Lev_ThisApplication.LocatedDevice) tbEditWeb.getTag();
                                new EditMemberDialog(controller, deviceInfo2, 3);
                            }
                        }
                        else
                        {
                            String verb = resources.getString(R.string.yesno_web_address_ask);
                            String title = resources.getString(R.string.yesno_web_address);
                            new YesNoCancelDialog(title, null, verb, null,
                                    null, null, resources.getString(R.string.btn_close), null,
                                    null, null, app.mainActivity, null);
                        }
                    }
                });
            }
            else
            {
                tbEditWeb.setVisibility(View.GONE);
            }
            if(showWeb)
            {
                if (web.length() > 0 && !isWebEdit)
                {
                    memberWeb.setText(String.format("%s", web));
                    memberWeb.setVisibility(View.VISIBLE);
                    tbMemberWeb.setVisibility(View.VISIBLE);
                    tbMemberWeb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tbMemberWeb.setChecked(false);
                            try {
                                String web = deviceInfo.memberRecord.webAddress;
                                Uri uriData = Uri.parse(!web.contains("://") ? "http://".concat(web) : web);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uriData);
                                app.mainActivity.startActivity(intent);
                            }
                            catch(Exception e)
                            {
                                app.logErrorDetail(logTag, e, null);
                            }
                        }
                    });
                    // webAddressLayout starts hidden, and a long press on either image toggles it.
                    // A tap on an image opens the member dialog through settingsIcon while the
                    // layout is shown, and opens the web address otherwise.
                    final LinearLayout webLayout = webAddressLayout;
                    final LinearLayout mainLayout = settingsIcon;
                    imgMember.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (webLayout.getVisibility() == View.VISIBLE)
                                mainLayout.performClick();
                            else
                                tbMemberWeb.performClick();
                        }
                    });
                    imgMemberPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (webLayout.getVisibility() == View.VISIBLE)
                                mainLayout.performClick();
                            else
                                tbMemberWeb.performClick();
                        }
                    });
                    imgMember.setOnLongClickListener(new View.OnLongClickListener()
                    {
                        @Override
                        public boolean onLongClick(View v)
                        {
                            boolean show = webLayout.getVisibility() == View.VISIBLE ? false : true;
                            webLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                            return true;
                        }
                    });
                    imgMemberPhoto.setOnLongClickListener(new View.OnLongClickListener()
                    {
                        @Override
                        public boolean onLongClick(View v)
                        {
                            boolean show = webLayout.getVisibility() == View.VISIBLE ? false : true;
                            webLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                            return true;
                        }
                    });
                }
                else
                {
                    memberWeb.setVisibility(View.GONE);
                    tbMemberWeb.setVisibility(View.GONE);
                    webAddressLayout.setVisibility(View.GONE);
                }
            }
            final TextView memberSecurity = (TextView)itemLayout.findViewById(R.id.txtSecurity);
            // The security note appears only in plain mode, when a key exists and securityEnabled
            // is not "1". A null securityEnabled counts as "0", so the note is shown.
            if(!showIconInfo && !allowIconEdit && !showWeb)
            {
                if (deviceInfo.memberRecord.securityKey != null)
                {
                    String enabled = (String) firstNonNull(deviceInfo.memberRecord.securityEnabled, "0");
                    if(!enabled.equals("1"))
                        memberSecurity.setVisibility(View.VISIBLE);
                    else
                        memberSecurity.setVisibility(View.GONE);
                }
                else
                    memberSecurity.setVisibility(View.GONE);
            }
            else
            {
                memberSecurity.setVisibility(View.GONE);
            }

            TextView deviceTitle = (TextView) itemLayout.findViewById(R.id.txtDeviceLabel);
            deviceTitle.setText(name);

            TextView deviceTitle2 = (TextView) itemLayout.findViewById(R.id.txtDeviceIsOwnerOrMe);
            // Rendering the own device's row changes controller state. groupStateReady is true
            // only when this device is in no sharing group, and the owner flag and active state
            // are copied from this device. The edit buttons on every row read the owner flag when
            // clicked.
            if(deviceInfo.isMine)
            {
                controller.groupStateReady = deviceInfo.sharingGroup == null;
                controller.myGroup.isOwner = deviceInfo.isOwnerRole;
                controller.myGroup.setActive(deviceInfo.isDriver);
                if(controller.groupStateReady)
                    logger.log(logTag + "MyGroupPage.IsMyDeviceConfirmedMember == true");
                else
                    logger.log(logTag + "MyGroupPage.IsMyDeviceConfirmedMember == false");
            }
            // The caption joins the parts "me", "owner" and "driver" with ", " only between
            // non-empty parts. For example, an own device that is both owner and driver gives
            // "<me>, <owner>, <driver>", and an owner's device that is not one's own gives
            // "<owner>". An empty caption hides the view.
            String owner = resources.getString(R.string.member_owner);
            String trustee = resources.getString(R.string.member_driver);
            String basic = resources.getString(R.string.member_basic);
            String me = resources.getString(R.string.member_me);
            if(!deviceInfo.isMine) {me = "";}
            String suff1 = "";
            String suff2 = "";
            if(deviceInfo.isOwnerRole)
            {
                suff1 = (me.length() > 0 ? ", " : "") + owner;
            }
            String title2 = me + suff1;

            // The driver role is labelled member_driver in trusted-transport mode and member_basic
            // otherwise.
            if(app.isTrustedTransport)
            {
                if(deviceInfo.isDriver)
                {
                    suff2 = (title2.length() > 0 ? ", " : "") + trustee;
                }
                title2 = title2 + suff2;

            }
            else
            {
                if(deviceInfo.isDriver)
                {
                    suff2 = (title2.length() > 0 ? ", " : "") + basic;
                }
                title2 = title2 + suff2;
            }
            deviceTitle2.setVisibility(title2.length() > 0 ? View.VISIBLE : View.GONE);
            deviceTitle2.setText(title2);

            // The placeholder is stored on the device itself, so later logging and rendering never
            // see a null imei.
            if (deviceInfo.imei == null)
            {
                logger.log(logTag + "MyGroupDevice.DeviceIMEI == null, setting to 'No IMEI'");
                deviceInfo.imei = "No IMEI";
            }
            settingsIcon.setTag(deviceInfo);
            Drawable selectIconBackground = null;
            boolean phoneExists = false;
            boolean smsReady = false;
            boolean emailExists = false;
            boolean webExists = false;

            // Panel background: with a deviceId and no sharing group it is panelalphamidr14, and
            // with a deviceId and a sharing group it is phonepink. With no deviceId but a sharing
            // group it is panelalphamidr14 and controller.errorCount is set to 10. With neither,
            // it is panelalphamidr14 and the contact fields are reread.
            if(deviceInfo.deviceId != null)
            {
                if(deviceInfo.sharingGroup == null)
                {
                    selectIconBackground = ((h) null).a(resources, R.drawable.panelalphamidr14, null);
                    app.setViewBackground(panel, selectIconBackground);
                    if(deviceInfo.locationTime != null)
                    {
                        // The cleaned name and last-seen text are built but not displayed
                        name = deviceInfo.rawName.value.trim();
                        if (name.startsWith("\""))
                        {
                            // One quote is removed at each end, so "\"abc\"" becomes "abc". A lone
                            // quote is removed by the first step alone, which leaves an empty
                            // name.
                            name = name.replaceFirst("\"", "");
                        }
                        if (name.endsWith("\""))
                        {
                            name = name.substring(0, name.length() - 1);
                        }
                        String nameValue = deviceInfo.lastSeenFormatter.formatTime(deviceInfo.lastLocation.timestamp) + "\n" + (isLTA ? logger.formatTimeAgo(deviceInfo.lastLocation.timeMillis) : logger.formatRecentShort(deviceInfo.lastLocation.timeMillis, ""));
                    }
                }
                else
                {
                    selectIconBackground = ((h) null).a(resources, R.drawable.phonepink, null);
                    app.setViewBackground(panel, selectIconBackground);
                }
            }
            else if(deviceInfo.sharingGroup != null)
            {
                selectIconBackground = ((h) null).a(resources, R.drawable.panelalphamidr14, null);
                app.setViewBackground(panel, selectIconBackground);
                controller.errorCount = 10;
            }
            else
            {
                phoneExists = deviceInfo.memberRecord.phoneType != 0 ? true : false;
                smsReady = deviceInfo.memberRecord.smsFlag != 0;
                phone = (String) firstNonNull(deviceInfo.memberRecord.phoneNumber, "");
                email = (String) firstNonNull(deviceInfo.memberRecord.emailAddress, "");
                web = (String) firstNonNull(deviceInfo.memberRecord.webAddress, "");
                phoneExists = phone.length() > 0;
                emailExists = email.length() > 0;
                webExists = web.length() > 0;
                selectIconBackground = ((h) null).a(resources, R.drawable.panelalphamidr14, null);
                app.setViewBackground(panel, selectIconBackground);

            }

            // The second argument is true when the controller has loaded or when editing is
            // forced.
            deviceInfo.locationInfo.update(isLTA, controller.loadedFlag || forceEdit);
            Double accuracyMeters = deviceInfo.locationInfo.accuracyMeters;
            if (accuracyMeters != null)
            {
                // intValue truncates toward zero, so 12.9 m becomes 12.
                int accuracy = accuracyMeters.intValue();
                // The accuracy label is formatted but not displayed
                if (controller.loadedFlag || forceEdit)
                {
                    String.format("%dm", accuracy);
                }
                else
                {
                    String.format("+/-\n%dm", accuracy);
                }
            }

            // For the own device, battery, signal, type, name and status are copied into
            // app.myDeviceInfo on every render. firstDevice is static and is set only by the first
            // such render, then kept across all instances.
            if(app.myDeviceInfo.uniqueId.equals(deviceInfo.uniqueId))
            {
                app.myDeviceInfo.batteryLevel = deviceInfo.batteryLevel;
                app.myDeviceInfo.signalStrength = deviceInfo.signalStrength;
                app.myDeviceInfo.deviceType = deviceInfo.deviceType;
                app.myDeviceInfo.deviceName = deviceInfo.deviceName;
                app.myDeviceInfo.status = deviceInfo.status;
                if(firstDevice == null)
                    firstDevice = deviceInfo;
            }
            ActionLog baseApp = app;
            // A null deviceId is printed as "null" by %d rather than failing.
            logger.log(String.format(baseApp.locale, "%s LTA.MyDevice.TMM_ID = %d, MyGroupDevice.TMM_ID = %d, DeviceName=%s, DevicePhone=%s, DeviceIMEI=%s", logTag, baseApp.myDeviceInfo.deviceId, deviceInfo.deviceId, deviceInfo.deviceName, deviceInfo.devicePhone, deviceInfo.imei));

        }
        catch(Exception e)
        {
            app.logError(logTag, e);

        }
        return itemLayout;

    }
    /**
     * Static, so it is shared by all grids and survives for the life of the class.
     */
    public static Lev_ThisApplication.LocatedDevice firstDevice;
    /**
     * Plain per-section state. Every instance starts collapsed, unselected and disabled, with an
     * empty title and no icon.
     */
    public class SectionBase
    {
        public LevActivity_Main.MobilityGroup host;
        public boolean expanded = false;
        public String title = "";
        public Drawable icon = null;
        public boolean selected = false;
        public boolean enabled = false;

    }

}
