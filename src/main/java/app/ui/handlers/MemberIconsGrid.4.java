package app.ui.handlers;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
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
 * Builds and toggles the collapsible group sections. The sections are inner classes, so they read
 * app, resources, controller, logger and memberSection from this enclosing grid. Those fields must
 * be set before any section is built or opened.
 */
public class MemberIconsGrid {

    public Lev_ThisApplication app;
    public Resources resources;
    public LinearLayout headerLayout2, contentLayout2, contentLayout;
    public GroupPage controller;
    public DateTimeHelper logger;

    public Lev_ThisApplication.AppCallbacks deviceInfo = null;

    public TrackingSection statusSection = null;
    public MessageSection locationSection = null;
    public LinksSection memberSection = null;

    public class SectionBase {
        /**
         * Set by expand and collapse. It can differ from the views, because the header sync reads
         * detailLayout visibility instead.
         */
        public boolean expanded = false;                   //Icon is Technically Expanded
        public String title = "";
        public Drawable icon =  null;
        public boolean selected = false;
        public boolean enabled = false;
        public LevActivity_Main.MobilityGroup host;
    }
    //-------------------------------------------------------
    public class AlertSection extends SectionBase {
        public ViewGroup root;
        public LinearLayout header;
        public LinearLayout detailLayout;
        public GridLayout menuGrid;
        public GridLayout listGrid;
        public TextView headerText = null;

        public int count;
        public ToggleButton inviteToggle;
        public ToggleButton backToggle;

        public LinearLayout instructionsLayout;
        public TextView instructions0;
        public TextView instructions1;
        public TextView instructions2;

        /**
         * Wires the invites section. Header, detail, back and invite buttons start hidden, the
         * list is emptied and the instruction texts are filled. Every id looked up must exist
         * under root.
         */
        public AlertSection(ViewGroup root, LevActivity_Main.MobilityGroup group)
        {
            super();
            String TAG = String.format("%s.GroupSectionInvites: ", "MemberIconsGrid");

            this.title =             resources.getString(R.string.section_invites);
            this.host = group;
            this.root = root;
            int screenWidth_dp = app.getMinScreenDimensionDp();

            this.header = (LinearLayout)root.findViewById(R.id.llGroupSectionInvites);
            header.setVisibility(View.GONE);
            header.setOnClickListener(new InvitesClickListener(this, MemberIconsGrid.this, TAG));
            this.detailLayout = (LinearLayout)root.findViewById(R.id.llGroupSectionInvitesDetail);
            detailLayout.setOnClickListener(new InviteDetailListener(this, MemberIconsGrid.this));
            detailLayout.setVisibility(View.GONE);

            listGrid = (GridLayout)root.findViewById(R.id.gridGroupSectionInvites);
            // One column, so each list entry takes its own row.
            listGrid.setColumnCount(1);
            // Clears old rows without requesting a layout pass. The invalidate at the end of the
            // constructor redraws the grid.
            listGrid.removeAllViewsInLayout();
            listGrid.setVisibility(View.VISIBLE);

            menuGrid = (GridLayout)root.findViewById(R.id.gridGroupSectionInvitesMenu);
            // Integer division gives one menu column per full 104 dp of
            // app.getMinScreenDimensionDp(). For example, 360 dp gives 3 columns, 411 gives 3 and
            // 600 gives 5. Anything under 104 gives 0.
            menuGrid.setColumnCount((screenWidth_dp/104));
            menuGrid.setVisibility(View.VISIBLE);

            backToggle = root.findViewById(R.id.tbInvitesBack);
            backToggle.setVisibility(View.GONE);
            backToggle.setOnClickListener(new InvitesBackListener(this, MemberIconsGrid.this, TAG));

            inviteToggle = root.findViewById(R.id.tbInvitesInvite);
            inviteToggle.setVisibility(View.GONE);
            inviteToggle.setOnClickListener(new InviteClickListener(this, MemberIconsGrid.this, TAG));
            String addString = resources.getString(app.useUserWording?
                    R.string.menu_adduser :
                    R.string.menu_addmember);
            // The same label is used for off, on and current text, so the toggle reads the same
            // whether checked or not. The wording follows app.useUserWording.
            inviteToggle.setTextOff(addString);
            inviteToggle.setTextOn(addString);
            inviteToggle.setText(addString);

            instructionsLayout = root.findViewById(R.id.llInviteInstructions);
            instructionsLayout.setVisibility(View.VISIBLE);

            instructions0 = root.findViewById(R.id.txtInviteInstructions0);
            instructions1 = root.findViewById(R.id.txtInviteInstructions1);
            instructions2 = root.findViewById(R.id.txtInviteInstructions2);

            String instr0Next = resources.getString(R.string.member_install_and_join_instructions);
            // The resource must hold exactly one format specifier. A second one throws
            // MissingFormatArgumentException, while surplus arguments are ignored.
            String instr10 = String.format(instr0Next,
                                    app.useUserWording?
                                            resources.getString(R.string.member_new_user):
                                            resources.getString(R.string.member_new_member));
            instructions0.setText(instr10);
            String instr11Next = resources.getString(R.string.member_install_and_join_instructions1);
            // The app_name string is inserted into the one specifier. The same one-argument rule
            // applies.
            String instr11 = String.format(instr11Next,
                    resources.getString(R.string.app_name));
            instructions1.setText(instr11);
            String instr12 = resources.getString(R.string.member_install_and_join_instructions2b);
            instructions2.setText(instr12);
            //-------end INSTRUCTIONS ---------

            this.headerText = (TextView)root.findViewById(R.id.txtGroupSectionInvitesHeader);
            headerText.setVisibility(View.VISIBLE);

            // getCompoundDrawables always returns four entries (left, top, right, bottom). Index 0
            // is the left drawable and is null when the layout sets none.
            this.icon = headerText.getCompoundDrawables()[0];
            // Overwrites the title taken from section_invites above. The final title is whatever
            // the layout's header text holds, and the resource string lasts only until this line.
            this.title = headerText.getText().toString();
            listGrid.invalidate();

        }
        public void syncHeader() {
            // The header arrow follows the detail panel's actual visibility, not the expanded
            // flag. Call this only after detailLayout has been changed.
            boolean invitesVisible = detailLayout.getVisibility() == View.VISIBLE;
            controller.setExpandedDrawable(headerText, invitesVisible, null);
        }
        /**
         * Hides only the header. detailLayout keeps its visibility and the arrow is not resynced,
         * so expand shows the detail again itself.
         */
        public void collapse() {
            header.setVisibility(View.GONE);
            expanded = false;
        }

        public void expand() {
            header.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
            setViewWidth(header, LinearLayout.LayoutParams.MATCH_PARENT);
            expanded = true;

            // Reads memberSection.expanded from the outer grid, so memberSection must be assigned
            // before this runs. It starts as null and would throw here.
            menuGrid.setVisibility(memberSection.expanded?View.GONE:View.VISIBLE);
            host.settings.refreshSections();
            syncHeader();
            // Runs last, after the sections are refreshed and the arrow already shows the open
            // state.
            host.settings.onSectionOpened();
        }

        /**
         * Keeps the title field equal to the displayed header text.
         */
        public void setTitle(String text) {
            headerText.setText(text);
            title = text;
        }
    }
    //-------------------------------------------------------
    public class BatterySection extends SectionBase {
        public ViewGroup root;
        public LinearLayout header;
        public LinearLayout detailLayout;
        public GridLayout menuGrid;
        public GridLayout listGrid;
        public RelativeLayout headerClosed = null;
        public TextView headerClosedText = null;
        public TextView headerOpenText = null;

        public ToggleButton sortButton;
        public ToggleButton addButton;
        public ToggleButton backButton;

        public int count;

        /**
         * Wires the web section. The header starts hidden with its closed variant visible, and the
         * menu grid is filled from the buttons that are visible at this point.
         */
        public BatterySection(ViewGroup root, LevActivity_Main.MobilityGroup group)
        {
            super();
            String TAG = String.format("%s.GroupSectionWeb: ", "MemberIconsGrid");
            this.title =             resources.getString(R.string.section_web);
            this.host = group;
            this.root = root;
            int screenWidth_dp = app.getMinScreenDimensionDp();

            this.header = (LinearLayout)root.findViewById(R.id.llGroupSectionWeb);
            header.setVisibility(View.GONE);
            header.setOnClickListener(new GroupSectionWebClickListener(this, MemberIconsGrid.this, TAG));

            this.detailLayout = (LinearLayout)root.findViewById(R.id.llGroupSectionWebDetail);
            detailLayout.setOnClickListener(new EmptyWebClickListener(this, MemberIconsGrid.this));
            detailLayout.setVisibility(View.GONE);

            listGrid = (GridLayout)root.findViewById(R.id.gridGroupSectionWeb);
            listGrid.setColumnCount(1);
            listGrid.removeAllViewsInLayout();
            listGrid.setVisibility(View.VISIBLE);

            menuGrid = (GridLayout)root.findViewById(R.id.gridGroupSectionWebMenu);
            menuGrid.setColumnCount((screenWidth_dp/104));
            menuGrid.setVisibility(View.VISIBLE);

            this.headerClosed = root.findViewById(R.id.rlGroupSectionWebHeaderClosed);
            headerClosed.setVisibility(View.VISIBLE);
            this.headerClosedText = root.findViewById(R.id.txtGroupSectionWebHeaderClosed);
            headerClosedText.setVisibility(View.VISIBLE);

            this.headerOpenText = root.findViewById(R.id.txtGroupSectionWebHeaderOpen);
            headerOpenText.setVisibility(View.GONE);
            this.icon = headerOpenText.getCompoundDrawables()[0];
            // As in AlertSection, the title ends up as the open header's layout text, not the
            // section_web string.
            this.title = headerOpenText.getText().toString();
            listGrid.invalidate();

            backButton = root.findViewById(R.id.tbWebBack);
            backButton.setVisibility(View.GONE);
            backButton.setOnClickListener(new WebBackClickListener(this, MemberIconsGrid.this, TAG));

            addButton = root.findViewById(R.id.tbWebAddMember);
            // Decided once, at construction, from host.isOwner and app.isCancelled. Later changes
            // to either neither show nor hide the button, and the menu grid is not rebuilt.
            addButton.setVisibility(host.isOwner && !app.isCancelled?View.VISIBLE:View.GONE);
            addButton.setOnClickListener(new WebAddMemberClick(this, MemberIconsGrid.this, TAG));

            sortButton = root.findViewById(R.id.tbWebSort);
            sortButton.setOnClickListener(new WebSortClickListener(this, MemberIconsGrid.this, TAG));

            // The three buttons must be direct children of this menu grid in the layout.
            // removeAllViews detaches them so addView can take them back, and a button still held
            // by another parent makes addView throw IllegalStateException. The order is back, add,
            // sort. Back was hidden above, so it is never added here, and this is the only place
            // the grid is filled.
            menuGrid.removeAllViews();
            if (backButton.getVisibility() == View.VISIBLE) { menuGrid.addView(backButton); }
            if (addButton.getVisibility() == View.VISIBLE) { menuGrid.addView(addButton); }
            if (sortButton.getVisibility() == View.VISIBLE) { menuGrid.addView(sortButton); }
        }
        public void expand() {
            // Compares epoch milliseconds strictly. Once expiryTime has passed, refreshLayout()
            // runs instead and the section stays closed with expanded unchanged. An expiryTime
            // equal to now still opens it.
            if (host.listener.expiryTime < logger.nowUtcMillis()) {
                refreshLayout();
                return;
            }
            this.header.setVisibility(View.VISIBLE);
            this.detailLayout.setVisibility(View.VISIBLE);
            setViewWidth(header, LinearLayout.LayoutParams.MATCH_PARENT);
            setHeight(header, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Set only after the expiry check has passed.
            this.expanded = true;
            host.settings.setSectionOpen(true);
            host.settings.refreshSections();
            refreshHeader();
        }
        public void refreshHeader() {
            // Driven by detailLayout visibility. When open, every header view is hidden.
            // headerOpenText is GONE in both branches, so only the closed header ever shows.
            boolean isExpanded = detailLayout.getVisibility() == View.VISIBLE;
            if(isExpanded) {
                headerClosedText.setVisibility(View.GONE);
                headerClosed.setVisibility(View.GONE);
                headerOpenText.setVisibility(View.GONE);
            }
            else {
                headerOpenText.setVisibility(View.GONE);
                headerClosedText.setVisibility(View.VISIBLE);
                headerClosed.setVisibility(View.VISIBLE);
            }
        }
        /**
         * Sets both header texts, so the title shows whichever header state is visible, and the
         * title field matches what is displayed.
         */
        public void setTitle(String text) {
            headerOpenText.setText(text);
            headerClosedText.setText(text);
            title = text;
        }
    }
    //-------------------------------------------------------
    public class EmailSection extends SectionBase {
        public ViewGroup root;
        public LinearLayout header;
        public LinearLayout detailLayout;
        public GridLayout menuGrid;
        public GridLayout listGrid;
        public RelativeLayout headerClosed = null;
        public TextView headerClosedText = null;
        public TextView headerOpenText = null;


        public int count;

        /**
         * Same layout as BatterySection, but with no menu buttons. Its menu grid starts hidden.
         */
        public EmailSection(ViewGroup root, LevActivity_Main.MobilityGroup group)
        {
            super();
            String TAG = String.format("%s.GroupSectionEmail: ", "MemberIconsGrid");
            this.title =             resources.getString(R.string.section_email);
            this.host = group;
            this.root = root;
            int screenWidth_dp = app.getMinScreenDimensionDp();

            this.header = (LinearLayout)root.findViewById(R.id.llGroupSectionEmail);
            header.setVisibility(View.GONE);
            header.setOnClickListener(new GroupEmailToggleListener(this, MemberIconsGrid.this, TAG));

            this.detailLayout = (LinearLayout)root.findViewById(R.id.llGroupSectionEmailDetail);
            detailLayout.setOnClickListener(new NoOpClickListener(this, MemberIconsGrid.this));
            detailLayout.setVisibility(View.GONE);

            listGrid = (GridLayout)root.findViewById(R.id.gridGroupSectionEmail);
            listGrid.setColumnCount(1);
            listGrid.removeAllViewsInLayout();
            listGrid.setVisibility(View.VISIBLE);

            menuGrid = (GridLayout)root.findViewById(R.id.gridGroupSectionEmailMenu);
            menuGrid.setColumnCount((screenWidth_dp/104));
            // Starts GONE, unlike the web section's menu. Nothing in this class shows it again.
            menuGrid.setVisibility(View.GONE);

            this.headerClosed = root.findViewById(R.id.rlGroupSectionEmailHeaderClosed);
            headerClosed.setVisibility(View.VISIBLE);
            this.headerClosedText = root.findViewById(R.id.txtGroupSectionEmailHeaderClosed);
            headerClosedText.setVisibility(View.VISIBLE);

            this.headerOpenText = root.findViewById(R.id.txtGroupSectionEmailHeaderOpen);
            headerOpenText.setVisibility(View.GONE);
            this.icon = headerOpenText.getCompoundDrawables()[0];
            this.title = headerOpenText.getText().toString();
            listGrid.invalidate();

        }
        public void expand() {
            // Same expiry rule as BatterySection.expand: a past expiryTime skips opening.
            if (host.listener.expiryTime < logger.nowUtcMillis()) {
                refreshLayout();
                return;
            }
            this.header.setVisibility(View.VISIBLE);
            this.detailLayout.setVisibility(View.VISIBLE);
            setViewWidth(header, LinearLayout.LayoutParams.MATCH_PARENT);
            setHeight(header, LinearLayout.LayoutParams.WRAP_CONTENT);
            this.expanded = true;
            host.settings.setSectionOpen(true);
            host.settings.refreshSections();
            refreshHeader();
        }
        public void refreshHeader() {
            // Same rule as BatterySection.refreshHeader: only the closed header ever shows.
            boolean isExpanded = detailLayout.getVisibility() == View.VISIBLE;
            if(isExpanded) {
                headerClosedText.setVisibility(View.GONE);
                headerClosed.setVisibility(View.GONE);
                headerOpenText.setVisibility(View.GONE);
            }
            else {
                headerOpenText.setVisibility(View.GONE);
                headerClosedText.setVisibility(View.VISIBLE);
                headerClosed.setVisibility(View.VISIBLE);
            }
        }
        public void setTitle(String text) {
            headerOpenText.setText(text);
            headerClosedText.setText(text);
            title = text;
        }
    }
    //-------------------------------------------------------
    public class MessageSection extends SectionBase {
        public ViewGroup root;
        public LinearLayout header;
        public LinearLayout detailLayout;
        public GridLayout menuGrid;
        public GridLayout listGrid;
        public RelativeLayout headerClosed = null;
        public TextView headerClosedText = null;
        public TextView headerOpenText = null;


        public int count;

        /**
         * Same layout as BatterySection, but with no menu buttons. Its menu grid starts hidden.
         */
        public MessageSection(ViewGroup root, LevActivity_Main.MobilityGroup group)
        {
            super();
            String TAG = String.format("%s.GroupSectionPhones: ", "MemberIconsGrid");
            this.title =             resources.getString(R.string.section_phones);
            this.host = group;
            this.root = root;
            int screenWidth_dp = app.getMinScreenDimensionDp();

            this.header = (LinearLayout)root.findViewById(R.id.llGroupSectionPhones);
            header.setVisibility(View.GONE);
            header.setOnClickListener(new GroupPhonesToggleClick(this, MemberIconsGrid.this, TAG));

            this.detailLayout = (LinearLayout)root.findViewById(R.id.llGroupSectionPhonesDetail);
            detailLayout.setOnClickListener(new IdleClickListener(this, MemberIconsGrid.this));
            detailLayout.setVisibility(View.GONE);

            listGrid = (GridLayout)root.findViewById(R.id.gridGroupSectionPhones);
            listGrid.setColumnCount(1);
            listGrid.removeAllViewsInLayout();
            listGrid.setVisibility(View.VISIBLE);

            menuGrid = (GridLayout)root.findViewById(R.id.gridGroupSectionPhonesMenu);
            menuGrid.setColumnCount((screenWidth_dp/104));
            menuGrid.setVisibility(View.GONE);

            this.headerClosed = root.findViewById(R.id.rlGroupSectionPhonesHeaderClosed);
            headerClosed.setVisibility(View.VISIBLE);
            this.headerClosedText = root.findViewById(R.id.txtGroupSectionPhonesHeaderClosed);
            headerClosedText.setVisibility(View.VISIBLE);

            this.headerOpenText = root.findViewById(R.id.txtGroupSectionPhonesHeaderOpen);
            headerOpenText.setVisibility(View.GONE);
            this.icon = headerOpenText.getCompoundDrawables()[0];
            this.title = headerOpenText.getText().toString();
            listGrid.invalidate();

        }
        public void expand() {
            // Same expiry rule as BatterySection.expand: a past expiryTime skips opening.
            if (host.listener.expiryTime < logger.nowUtcMillis()) {
                refreshLayout();
                return;
            }
            this.header.setVisibility(View.VISIBLE);
            this.detailLayout.setVisibility(View.VISIBLE);
            setViewWidth(header, LinearLayout.LayoutParams.MATCH_PARENT);
            setHeight(header, LinearLayout.LayoutParams.WRAP_CONTENT);
            this.expanded = true;
            host.settings.setSectionOpen(true);
            host.settings.refreshSections();
            refreshHeader();
        }
        public void refreshHeader() {
            // Same rule as BatterySection.refreshHeader: only the closed header ever shows.
            boolean isExpanded = detailLayout.getVisibility() == View.VISIBLE;
            if(isExpanded) {
                headerClosedText.setVisibility(View.GONE);
                headerClosed.setVisibility(View.GONE);
                headerOpenText.setVisibility(View.GONE);
            }
            else {
                headerOpenText.setVisibility(View.GONE);
                headerClosedText.setVisibility(View.VISIBLE);
                headerClosed.setVisibility(View.VISIBLE);
            }
        }
        public void setTitle(String text) {
            headerOpenText.setText(text);
            headerClosedText.setText(text);
            title = text;
        }
    }
    //----------------------------------------------------
    public class GotoPlaceSection extends SectionBase {
        public ViewGroup root;
        public LinearLayout header;
        public LinearLayout detailLayout;
        public GridLayout menuGrid;
        public GridLayout listGrid;
        public TextView headerText = null;

        public int count;

        public ToggleButton promptToggle;
        public ToggleButton backToggle;
        public ToggleButton refreshToggle;

        /**
         * Wires the pending section. All three toggles start hidden and the menu grid is left
         * empty here.
         */
        public GotoPlaceSection(ViewGroup root, LevActivity_Main.MobilityGroup group)
        {
            super();
            String TAG = String.format("%s.GroupSectionPending: ", "MemberIconsGrid");
            this.title =             resources.getString(R.string.section_pending);
            this.host = group;
            this.root = root;
            int screenWidth_dp = app.getMinScreenDimensionDp();

            this.header = (LinearLayout)root.findViewById(R.id.llGroupSectionPending);
            header.setVisibility(View.GONE);
            header.setOnClickListener(new PendingSectionListener(this, MemberIconsGrid.this, TAG));

            this.detailLayout = (LinearLayout)root.findViewById(R.id.llGroupSectionPendingDetail);
            detailLayout.setOnClickListener(new PendingDetailClickListener(this, MemberIconsGrid.this));
            detailLayout.setVisibility(View.GONE);

            listGrid = (GridLayout)root.findViewById(R.id.gridGroupSectionPending);
            listGrid.setColumnCount(1);
            listGrid.removeAllViewsInLayout();
            listGrid.setVisibility(View.VISIBLE);

            menuGrid = (GridLayout)root.findViewById(R.id.gridGroupSectionPendingMenu);
            menuGrid.setColumnCount((screenWidth_dp/104));
            menuGrid.setVisibility(View.VISIBLE);

            this.headerText = (TextView)root.findViewById(R.id.txtGroupSectionPendingHeader);
            headerText.setVisibility(View.VISIBLE);

            backToggle = root.findViewById(R.id.tbPendingBack);
            backToggle.setOnClickListener(new PendingBackClickListener(this, MemberIconsGrid.this, TAG));
            backToggle.setVisibility(View.GONE);

            promptToggle = root.findViewById(R.id.tbPendingPrompt);
            promptToggle.setOnClickListener(new PendingCancelClickListener(this, MemberIconsGrid.this));
            promptToggle.setVisibility(View.GONE);

            refreshToggle = root.findViewById(R.id.tbPendingRefresh);
            refreshToggle.setOnClickListener(new PendingRefreshClickListener(this, MemberIconsGrid.this, TAG));
            refreshToggle.setVisibility(View.GONE);

            this.icon = headerText.getCompoundDrawables()[0];
            this.title = headerText.getText().toString();
            listGrid.invalidate();
        }
        /**
         * Arrow follows detailLayout visibility, so call this after showing or hiding the detail.
         */
        public void syncHeader() {
            boolean detailVisible = detailLayout.getVisibility() == View.VISIBLE;
            controller.setExpandedDrawable(headerText, detailVisible, null);
        }

        /**
         * Only reveals the header. Detail stays hidden and expanded stays false, and settings are
         * not refreshed. showDetail is what opens the panel.
         */
        public void expand() {
            header.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.GONE);
            setViewWidth(header, LinearLayout.LayoutParams.MATCH_PARENT);
            // Stays false here. Only showDetail sets it true, so expanded means the detail panel
            // is open.
            expanded = false;
            syncHeader();
        }

        public void collapse() {
            header.setVisibility(View.GONE);
            expanded = false;
        }

        /**
         * Opens the panel in the same order as AlertSection.expand: refresh sections, sync the
         * arrow, then onSectionOpened.
         */
        public void showDetail() {
            header.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
            setViewWidth(header, LinearLayout.LayoutParams.MATCH_PARENT);
            expanded = true;
            host.settings.refreshSections();
            syncHeader();
            host.settings.onSectionOpened();
        }
        public void setTitle(String text) {
            headerText.setText(text);
            title = text;
        }

    }
}
