package app.ui.handlers;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.gridlayout.widget.GridLayout;
import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Holds the section views of a group page. The inner sections read the outer fields (resources,
 * app, controller, logger), so those must be set before a section is built, rendered or opened.
 */
public class MemberIconsGrid
{
    public Resources resources;

    public Lev_ThisApplication app;
    public GroupPage controller;
    public Lev_ThisApplication.LocatedDevice deviceInfo;
    public DateTimeHelper logger;

    public ScrollHelper iconLoader;
    public int gridColumns = 4,
            iconSize 		= 87,
            iconHeight 		= 102,
            iconSizeSmall 	= 156;

    public RelativeLayout headerLayout;
    public LinearLayout blankPanel, headerLayout2, contentLayout2;
    public ToggleButton editToggle;

    public TrackingSection statusSection		= null;
    public AlertSection heartbeatSection		= null;
    public EmailSection deviceRow				= null;
    public JourneySection alertSection			= null;
    public AlertsSection alertsSection			= null;
    public MeSectionGroups heartbeatPrivacySection	= null;
    public EmojiSection emojiSection			= null;
    public FavouritesSection favouritesSection	= null;
    public MembersSection patientsSection		= null;
    public ContactsSection appSection			= null;
    public BleScanSection batterySection		= null;
    public AllMembersSection	memberSection	= null;
    public MyDeviceSection		myDeviceSection	= null;
    public AppPrivacySection	appPinSection	= null;
    public ActivityReportSection historySection= null;

    public class MyDeviceSection extends SectionBase
    {
        public ViewGroup container;
        public LinearLayout myDeviceLayout;
        public TextView closedTitle = null, openTitle = null, displayText, appText, locationText, placeText, wifiText, appPinText, sosText,
                motionText, batteryText, heartbeatText, privacySettingsText, privateNotice;
        public ToggleButton journeyToggle, messageToggle, gotoPlaceToggle;
        public ImageView memberIcon, memberPhoto, emojiTileIcon;
        public RelativeLayout closedHeaderLayout;

        public Lev_ThisApplication.LocatedDevice section = null;

        public void render()
        {
            final String prefix = String.format("%s.renderMyDevice: ", "MemberIconsGrid");
            section = null;
            // If host, its settings or the group controller is missing, section stays null and
            // only the default icon is shown.
            if (host != null && host.settings != null && host.settings.groupController != null)
                section = host.settings.groupController.deviceInfo;

            // The runnable reads the field section when it runs, not when render() was called. A
            // second render() before it runs changes what the first one draws.
            container.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // With no main activity, nothing is drawn and only a log line is written. The
                    // views keep whatever they showed before.
                    if (getApp(MemberIconsGrid.this).myActivityMain == null)
                    {
                        getLogger(MemberIconsGrid.this).log(prefix + "myActivityMain == null");
                    }
                    else
                    {
                        try
                        {
                            if (section == null)
                            {
                                memberIcon.setImageDrawable(getApp(MemberIconsGrid.this).iconSet.defaultIcon);
                                memberIcon.setVisibility(View.VISIBLE);
                                memberPhoto.setVisibility(View.GONE);
                            }
                            else
                            {
                                // The host's description2 is set to the member id of the shown
                                // device.
                                host.description2 = section.memberRecord.memberId;

                                String closedText = getResources(MemberIconsGrid.this).getString(R.string.section_me);
                                setHeader(getResources(MemberIconsGrid.this).getString(R.string.section_me), closedText);

                                int p1 = gotoPlaceToggle.getPaddingLeft();
                                int p2 = gotoPlaceToggle.getPaddingTop();
                                int p3 = gotoPlaceToggle.getPaddingRight();
                                int p4 = gotoPlaceToggle.getPaddingBottom();

                                // gotoPlaceId is a boxed Long, and the "> 0" test below unboxes
                                // it, which would throw on null. The 0 is written back into
                                // localGroup, so later readers see 0 instead of null.
                                if (host.localGroup.gotoPlaceId == null)
                                {
                                    getLogger(MemberIconsGrid.this).log(prefix + "gp.rcl.GotoPlaceID == null, set GotoPlaceID = 0");
                                    host.localGroup.gotoPlaceId = (long) 0;
                                }
                                gotoPlaceToggle.setBackgroundDrawable(host.localGroup.gotoPlaceId > 0 ? getApp(MemberIconsGrid.this).iconSet.gotoPlaceOn : getApp(MemberIconsGrid.this).iconSet.gotoPlaceOff);
                                // Setting a background drawable replaces the view's padding with
                                // the drawable's own padding, so the padding read above is put
                                // back here. Without it, the toggle's content shifts whenever the
                                // on/off drawable changes.
                                gotoPlaceToggle.setPadding(p1, p2, p3, p4);

                                // 1535 is 0x5FF, which is bits 1 through 256 plus 1024. It covers
                                // every bit tested below except 512.
                                if (Lev_ThisApplication.notAllBitsSet(section.memberRecord.flags, 1535))
                                    privateNotice.setVisibility(View.VISIBLE);
                                else
                                    privateNotice.setVisibility(View.GONE);

                                // The 0 is stored in the shared member record, not just used
                                // locally.
                                if (section.memberRecord.lastSeenMs == null)
                                    section.memberRecord.lastSeenMs = 0L;

                                if (section.memberRecord.photoKey == null)
                                {
                                    String iconKey = getApp(MemberIconsGrid.this).iconSet.iconKeyForMember(section.memberRecord.memberId);
                                    // This null check must come before the equals call below,
                                    // which would throw on a null iconKey. A stored
                                    // "alphanum_az09_32" key is treated like a missing one and
                                    // replaced by the member's computed key.
                                    if (section.memberRecord.iconKey == null)
                                        section.memberRecord.iconKey = iconKey;
                                    if (section.memberRecord.iconKey.equals("alphanum_az09_32"))
                                        section.memberRecord.iconKey = iconKey;
                                    memberIcon.setImageDrawable(getApp(MemberIconsGrid.this).iconSet.roundedIconFor(section.memberRecord.iconKey, iconKey));
                                    memberIcon.setVisibility(View.VISIBLE);
                                    memberPhoto.setVisibility(View.GONE);
                                }
                                else
                                {
                                    memberIcon.setVisibility(View.GONE);
                                    memberPhoto.setVisibility(View.VISIBLE);
                                    memberPhoto.setTag(section.memberRecord.photoKey);
                                    memberPhoto.setImageDrawable(getApp(MemberIconsGrid.this).iconSet.iconDrawable(getApp(MemberIconsGrid.this).iconSet.iconKeyFor(section.memberRecord.photoKey)));
                                }


                                int status = host.status;
                                boolean unknownLocation = getApp(MemberIconsGrid.this).isLocationUnavailable();
                                privacySettingsText.setAlpha(Lev_ThisApplication.notAllBitsSet(status, 1) ? .6f : 1.0f);
                                heartbeatText.setAlpha(Lev_ThisApplication.notAllBitsSet(status, 2) ? .6f : 1.0f);
                                // The location, place and wifi rows are dimmed to 0.6 whenever the
                                // location is unavailable, whatever their status bit says. The
                                // other rows follow only their own bit in host.status.
                                locationText.setAlpha(unknownLocation || Lev_ThisApplication.notAllBitsSet(status, 4) ? .6f : 1.0f);
                                placeText.setAlpha(unknownLocation || Lev_ThisApplication.notAllBitsSet(status, 8) ? .6f : 1.0f);
                                wifiText.setAlpha(unknownLocation || Lev_ThisApplication.notAllBitsSet(status, 16) ? .6f : 1.0f);
                                appText.setAlpha(Lev_ThisApplication.notAllBitsSet(status, 32) ? .6f : 1.0f);
                                batteryText.setAlpha(Lev_ThisApplication.notAllBitsSet(status, 64) ? .6f : 1.0f);
                                motionText.setAlpha(Lev_ThisApplication.notAllBitsSet(status, 128) ? .6f : 1.0f);
                                displayText.setAlpha(Lev_ThisApplication.notAllBitsSet(status, 256) ? .6f : 1.0f);
                                appPinText.setAlpha(Lev_ThisApplication.notAllBitsSet(status, 512) ? .6f : 1.0f);
                                sosText.setAlpha(Lev_ThisApplication.notAllBitsSet(status, 1024) ? .6f : 1.0f);

                                // View.setBackground exists only from API 16, so older devices
                                // take the setBackgroundDrawable branch. Both branches must pick
                                // the same drawables.
                                if (Build.VERSION.SDK_INT >= 16)
                                {
                                    privacySettingsText.setBackground(Lev_ThisApplication.notAllBitsSet(status, 1) ? getApp(MemberIconsGrid.this).iconSet.flag1Set : getApp(MemberIconsGrid.this).iconSet.flag1Clear);
                                    heartbeatText.setBackground(Lev_ThisApplication.notAllBitsSet(status, 2) ? getApp(MemberIconsGrid.this).iconSet.flag2Set : getApp(MemberIconsGrid.this).iconSet.flag2Clear);
                                    // For the location, place and wifi rows the mapping is
                                    // reversed: an unmet bit or an unavailable location picks the
                                    // flagNClear drawable, while every other row picks flagNSet.
                                    // Keep this in mind when adding rows.
                                    locationText.setBackground(unknownLocation || Lev_ThisApplication.notAllBitsSet(status, 4) ? getApp(MemberIconsGrid.this).iconSet.flag4Clear : getApp(MemberIconsGrid.this).iconSet.flag4Set);
                                    placeText.setBackground(unknownLocation || Lev_ThisApplication.notAllBitsSet(status, 8) ? getApp(MemberIconsGrid.this).iconSet.flag8Clear : getApp(MemberIconsGrid.this).iconSet.flag8Set);
                                    wifiText.setBackground(unknownLocation || Lev_ThisApplication.notAllBitsSet(status, 16) ? getApp(MemberIconsGrid.this).iconSet.flag16Clear : getApp(MemberIconsGrid.this).iconSet.flag16Set);
                                    appText.setBackground(Lev_ThisApplication.notAllBitsSet(status, 32) ? getApp(MemberIconsGrid.this).iconSet.flag32Set : getApp(MemberIconsGrid.this).iconSet.flag32Clear);
                                    batteryText.setBackground(Lev_ThisApplication.notAllBitsSet(status, 64) ? getApp(MemberIconsGrid.this).iconSet.flag64Set : getApp(MemberIconsGrid.this).iconSet.flag64Clear);
                                    motionText.setBackground(Lev_ThisApplication.notAllBitsSet(status, 128) ? getApp(MemberIconsGrid.this).iconSet.flag128Set : getApp(MemberIconsGrid.this).iconSet.flag128Clear);
                                    displayText.setBackground(Lev_ThisApplication.notAllBitsSet(status, 256) ? getApp(MemberIconsGrid.this).iconSet.flag256Set : getApp(MemberIconsGrid.this).iconSet.flag256Clear);
                                    appPinText.setBackground(Lev_ThisApplication.notAllBitsSet(status, 512) ? getApp(MemberIconsGrid.this).iconSet.flag512Set : getApp(MemberIconsGrid.this).iconSet.flag512Clear);
                                    sosText.setBackground(Lev_ThisApplication.notAllBitsSet(status, 1024) ? getApp(MemberIconsGrid.this).iconSet.flag1024Set : getApp(MemberIconsGrid.this).iconSet.flag1024Clear);
                                }
                                else
                                {
                                    privacySettingsText.setBackgroundDrawable(Lev_ThisApplication.notAllBitsSet(status, 1) ? getApp(MemberIconsGrid.this).iconSet.flag1Set : getApp(MemberIconsGrid.this).iconSet.flag1Clear);
                                    heartbeatText.setBackgroundDrawable(Lev_ThisApplication.notAllBitsSet(status, 2) ? getApp(MemberIconsGrid.this).iconSet.flag2Set : getApp(MemberIconsGrid.this).iconSet.flag2Clear);
                                    locationText.setBackgroundDrawable(unknownLocation || Lev_ThisApplication.notAllBitsSet(status, 4) ? getApp(MemberIconsGrid.this).iconSet.flag4Clear : getApp(MemberIconsGrid.this).iconSet.flag4Set);
                                    placeText.setBackgroundDrawable(unknownLocation || Lev_ThisApplication.notAllBitsSet(status, 8) ? getApp(MemberIconsGrid.this).iconSet.flag8Clear : getApp(MemberIconsGrid.this).iconSet.flag8Set);
                                    wifiText.setBackgroundDrawable(unknownLocation || Lev_ThisApplication.notAllBitsSet(status, 16) ? getApp(MemberIconsGrid.this).iconSet.flag16Clear : getApp(MemberIconsGrid.this).iconSet.flag16Set);
                                    appText.setBackgroundDrawable(Lev_ThisApplication.notAllBitsSet(status, 32) ? getApp(MemberIconsGrid.this).iconSet.flag32Set : getApp(MemberIconsGrid.this).iconSet.flag32Clear);
                                    batteryText.setBackgroundDrawable(Lev_ThisApplication.notAllBitsSet(status, 64) ? getApp(MemberIconsGrid.this).iconSet.flag64Set : getApp(MemberIconsGrid.this).iconSet.flag64Clear);
                                    motionText.setBackgroundDrawable(Lev_ThisApplication.notAllBitsSet(status, 128) ? getApp(MemberIconsGrid.this).iconSet.flag128Set : getApp(MemberIconsGrid.this).iconSet.flag128Clear);
                                    displayText.setBackgroundDrawable(Lev_ThisApplication.notAllBitsSet(status, 256) ? getApp(MemberIconsGrid.this).iconSet.flag256Set : getApp(MemberIconsGrid.this).iconSet.flag256Clear);
                                    appPinText.setBackgroundDrawable(Lev_ThisApplication.notAllBitsSet(status, 512) ? getApp(MemberIconsGrid.this).iconSet.flag512Set : getApp(MemberIconsGrid.this).iconSet.flag512Clear);
                                    sosText.setBackgroundDrawable(Lev_ThisApplication.notAllBitsSet(status, 1024) ? getApp(MemberIconsGrid.this).iconSet.flag1024Set : getApp(MemberIconsGrid.this).iconSet.flag1024Clear);
                                }

                            }
                        }
                        catch (Exception ex)
                        {
                            getApp(MemberIconsGrid.this).logError(prefix + "ParentView.post.run: ", ex);
                        }
                    }
                }
            });
        }

        /**
         * title1 goes to the closed header and title2 to the open one. The section's title field
         * follows the open text.
         */
        public void setHeader(String title1, String title2)
        {
            openTitle.setText(title2);
            closedTitle.setText(title1);

            title = title2;
        }
    }

    public class AllMembersSection extends SectionBase
    {
        public GridLayout membersGrid, menuGrid;

        public RelativeLayout headerClosedLayout;
        public TextView closedTitle, openTitle, instructions;
        public LinearLayout header, detailLayout;

        public ToggleButton	inviteToggle, addMemberToggle, backToggle,
                showAllToggle, showAbsTimestampsToggle, viewModeToggle, viewStyleToggle;

        public ViewGroup parentView;
        public int count;

        /**
         * Uses the outer fields resources, app and controller, so these must be assigned before
         * any AllMembersSection is built.
         */
        public AllMembersSection(ViewGroup parent, LevActivity_Main.MobilityGroup owner)
        {
            final String prefix = String.format("%s.GroupSectionAllMembers: ", "MemberIconsGrid");
            title = resources.getString( (app.useUserTerms ? R.string.section_users : R.string.section_members));
            this.host = owner;
            parentView = parent;
            int size = app.getMinScreenDimensionDp();
            header = (LinearLayout) parentView.findViewById(R.id.llGroupSectionAllMembers);
            header.setVisibility(View.GONE);
            header.setOnClickListener(new AllMembersSectionListener(this, MemberIconsGrid.this, prefix));
            header.setOnLongClickListener(new AllMembersLongClickListener(this, MemberIconsGrid.this, prefix));
            detailLayout = (LinearLayout) parentView.findViewById(R.id.llGroupSectionAllMembersDetail);
            detailLayout.setOnClickListener(new EmptyMemberClickListener(this, MemberIconsGrid.this));
            detailLayout.setVisibility(View.GONE);
            membersGrid = (GridLayout) parentView.findViewById(R.id.gridGroupSectionAllMembers);
            membersGrid.setColumnCount(1);
            membersGrid.removeAllViewsInLayout();
            membersGrid.setVisibility(View.VISIBLE);
            menuGrid = (GridLayout) parentView.findViewById(R.id.gridGroupSectionAllMembersMenu);
            // Integer division gives one menu column per full 104 dp of the smaller screen side.
            // For example, 411 dp gives 3 columns and anything under 104 dp gives 0.
            menuGrid.setColumnCount(size / 104);
            menuGrid.setVisibility(View.VISIBLE);
            headerClosedLayout = (RelativeLayout) parentView.findViewById(R.id.rlGroupSectionAllMembersHeaderClosed);
            headerClosedLayout.setVisibility(View.VISIBLE);
            closedTitle = (TextView) parentView.findViewById(R.id.txtGroupSectionAllMembersHeaderClosed);
            closedTitle.setVisibility(View.VISIBLE);
            openTitle = (TextView) parentView.findViewById(R.id.txtGroupSectionAllMembersHeaderOpen);
            openTitle.setVisibility(View.GONE);
            // Index 0 of getCompoundDrawables is the left drawable. It is null when the layout
            // sets none.
            icon = openTitle.getCompoundDrawables()[0];
            // This replaces the title chosen from useUserTerms above with the text already in the
            // open-title view.
            title = openTitle.getText().toString();

            membersGrid.invalidate();

            viewStyleToggle = (ToggleButton) parent.findViewById(R.id.tbAllMembersViewStyle);
            viewStyleToggle.setOnClickListener(new ViewStyleClickListener(this, MemberIconsGrid.this, prefix));
            viewModeToggle = (ToggleButton) parent.findViewById(R.id.tbAllMembersViewMode);
            viewModeToggle.setOnClickListener(new AllMembersViewModeClickListener(this, MemberIconsGrid.this, prefix));
            showAbsTimestampsToggle = (ToggleButton) parent.findViewById(R.id.tbAllMembersShowAbsTimestamps);
            showAbsTimestampsToggle.setOnClickListener(new AllMembersTimestampClick(this, MemberIconsGrid.this, prefix));
            showAbsTimestampsToggle.setChecked(controller.hasStories);
            showAllToggle = (ToggleButton) parent.findViewById(R.id.tbAllMembersShowAll);
            showAllToggle.setOnClickListener(new ShowAllClickListener(this, MemberIconsGrid.this, prefix));
            showAllToggle.setChecked(controller.hasTasks);
            // When connected and member options are not allowed, show-all is hidden and forced
            // off. This overrides the checked state set from controller.hasTasks just above.
            if ( app.isConnected && ! app.memberOptions.allowed )
            {
                showAllToggle.setVisibility(View.GONE);
                controller.setShowAllMembers(Boolean.FALSE);
                showAllToggle.setChecked(false);
            }
            backToggle = (ToggleButton) parent.findViewById(R.id.tbAllmembersBack);
            backToggle.setVisibility(View.GONE);
            backToggle.setOnClickListener(new AllMembersBackListener(this, MemberIconsGrid.this, prefix));
            addMemberToggle = (ToggleButton) parent.findViewById(R.id.tbAllMembersAddMember);
            addMemberToggle.setVisibility( app.isCancelled ? View.GONE : View.VISIBLE);
            addMemberToggle.setOnClickListener(new AddMemberClickListener2(this, MemberIconsGrid.this, prefix));
            // Whatever isCancelled says, the add-member toggle always ends hidden here. It is
            // therefore never placed in menuGrid below.
            addMemberToggle.setVisibility(View.GONE);
            inviteToggle = (ToggleButton) parent.findViewById(R.id.tbAllMembersInvite);
            inviteToggle.setOnClickListener(new AllMembersInviteListener(this, MemberIconsGrid.this, prefix));
            String menuName = resources.getString(app.useUserTerms ? R.string.menu_adduser : R.string.menu_addmember );
            inviteToggle.setTextOff(menuName);
            inviteToggle.setTextOn(menuName);
            inviteToggle.setText(menuName);
            instructions = (TextView) parent.findViewById(R.id.txtGroupSectionAllMembersInstructions);
            if (owner.isOwner && ! app.isCancelled)
                inviteToggle.setVisibility(View.VISIBLE);
            else
                inviteToggle.setVisibility(View.GONE);

            instructions.setVisibility(View.GONE);
            // The menu is rebuilt from scratch, holding only visible toggles in this fixed order.
            // A view can be added only when it has no parent, and removeAllViews detaches the
            // toggles that already sat in menuGrid.
            menuGrid.removeAllViews();
            if (backToggle.getVisibility() == View.VISIBLE)
                menuGrid.addView(backToggle);
            if (addMemberToggle.getVisibility() == View.VISIBLE)
                menuGrid.addView(addMemberToggle);
            if (inviteToggle.getVisibility() == View.VISIBLE)
                menuGrid.addView(inviteToggle);
            if (viewStyleToggle.getVisibility() == View.VISIBLE)
                menuGrid.addView(viewStyleToggle);
            if (viewModeToggle.getVisibility() == View.VISIBLE)
                menuGrid.addView(viewModeToggle);
            if (showAbsTimestampsToggle.getVisibility() == View.VISIBLE)
                menuGrid.addView(showAbsTimestampsToggle);
            if (showAllToggle.getVisibility() == View.VISIBLE)
                menuGrid.addView(showAllToggle);
        }

        public void openSection()
        {
            // The section opens only while host.listener.validUntilMs is still ahead of the
            // current UTC time. Otherwise refreshLayout() is called instead.
            if (host.listener.validUntilMs < logger.nowUtcMillis())
            {
                refreshLayout();
            }
            else
            {
                final String prefix = String.format("%s.GroupSectionAllMembers.openSection: ", "MemberIconsGrid");
                // The extra heartbeat is requested only when the monitor service exists.
                if (app.monitorService != null)
                {
                    logger.log(prefix + "extra HeartbeatStart");
                    app.monitorService.startHeartbeat(true);
                }

                header.setVisibility(View.VISIBLE);
                // detailLayout must be VISIBLE before toggleSection() runs, because
                // toggleSection() picks its branch from this visibility, not from expanded.
                detailLayout.setVisibility(View.VISIBLE);
                setViewWidth(header, ViewGroup.LayoutParams.MATCH_PARENT);
                setHeight(header, ViewGroup.LayoutParams.WRAP_CONTENT);
                expanded = true;
                // Both toggles are taken from host.settings here, while the constructor took them
                // from the outer controller.
                showAbsTimestampsToggle.setChecked(host.settings.hasStories);
                showAllToggle.setChecked(host.settings.hasTasks);
                host.settings.redrawThisGroupPage(true);
                host.settings.refreshGroupHeader();
                toggleSection();
                host.settings.syncAndRedrawThisGroupPageIfStale();
            }
        }

        /**
         * Returns whether the section was expanded before the call. refreshLayout() runs only in
         * that case.
         */
        public boolean closeIfOpen()
        {
            boolean result = expanded;
            if (expanded) refreshLayout();
            return result;
        }

        /**
         * The header state follows detailLayout's visibility. openTitle ends GONE in both
         * branches.
         */
        public void toggleSection()
        {
            boolean visible = detailLayout.getVisibility() == View.VISIBLE;
            if (visible)
            {
                closedTitle.setVisibility(View.GONE);
                headerClosedLayout.setVisibility(View.GONE);
                openTitle.setVisibility(View.GONE);
            }
            else
            {
                openTitle.setVisibility(View.GONE);
                closedTitle.setVisibility(View.VISIBLE);
                headerClosedLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Both header texts and the title field are given the same value.
         */
        public void setTitle(String title)
        {
            openTitle.setText(title);
            closedTitle.setText(title);
            this.title = title;
        }


    }

    /**
     * Shared state for every section. host may be null, which render() checks before use.
     */
    public class SectionBase
    {
        public boolean expanded = false;
        public String title = "";
        public Drawable icon = null;
        public boolean selected = false,
                enabled = false;
        public LevActivity_Main.MobilityGroup host;
    }

}
