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
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;
import app.log.DateTimeHelper;

/**
 * Holds the views and shared services for a group page's collapsible sections. The section classes
 * are inner classes and read resources, app, logger and controller from this object in their
 * constructors, so those fields must be set before any section is built, or construction fails
 * with a NullPointerException.
 */
public class MemberIconsGrid {
	public LinearLayout headerLayout2;
	public LinearLayout contentLayout2;
	public LinearLayout blankPanel;
	public GridLayout gridPanel;
	public RelativeLayout headerLayout;
	public Lev_ThisApplication.AppSettings deviceInfo;
	public OverviewSection overviewSection = null;
	public DetailsSection detailsSection = null;
	public GroupPage controller;
	public Lev_ThisApplication app;
	public Resources resources;
	public DateTimeHelper logger;

	/**
	 * State shared by every section. A section starts collapsed, unselected and disabled; title
	 * and icon are filled in by each subclass constructor.
	 */
	public class SectionBase {
		public LevActivity_Main.MobilityGroup host;
		public boolean expanded = false;
		public String title = "";
		public Drawable icon = null;
		public boolean selected = false;
		public boolean enabled = false;
	}
	/**
	 * Section backed by the llGroupSectionBlank views. It starts hidden with only its closed
	 * header showing.
	 */
	public class AppPrivacySection extends SectionBase {
		public LinearLayout blankSectionView;
		public LinearLayout blankDetail;
		public RelativeLayout closedHeader = null;
		public TextView closedTitle = null;
		
		public TextView openTitle = null;
		public ViewGroup parentView;
		public AppPrivacySection(ViewGroup parent_View, LevActivity_Main.MobilityGroup group) {
			super();
			String logTag = String.format("%s.GroupSectionBlank: ", "MemberIconsGrid");
			title = "";
			host = group;
			parentView = parent_View ;

			blankSectionView = (LinearLayout) parentView.findViewById(R.id.llGroupSectionBlank);
			blankSectionView.setVisibility(LinearLayout.GONE);
			// Listeners get both this section and the enclosing grid so they can reach the
			// section's views and the shared outer fields.
			blankSectionView.setOnClickListener(new BlankSectionClickListener(this, MemberIconsGrid.this, logTag));
			blankSectionView.setOnLongClickListener(new BlankSectionLongClickListener(this, MemberIconsGrid.this));
			blankDetail = (LinearLayout) parentView.findViewById(R.id.llGroupSectionBlankDetail);
			blankDetail.setOnClickListener(new BlankDetailClickListener(this, MemberIconsGrid.this));
			blankDetail.setVisibility(LinearLayout.GONE);
			closedHeader = (RelativeLayout) parentView.findViewById(R.id.rlGroupSectionBlankHeaderClosed);
			closedHeader.setVisibility(RelativeLayout.VISIBLE);
			closedTitle = (TextView) parentView.findViewById(R.id.txtGroupSectionBlankHeaderClosed);
			closedTitle.setVisibility(TextView.VISIBLE);
			
			openTitle = (TextView) parentView.findViewById(R.id.txtGroupSectionBlankHeaderOpen);
			openTitle.setVisibility(TextView.GONE);
			// getCompoundDrawables returns four entries ordered start/left, top, end/right,
			// bottom. Index 0 is the left drawable and is null when the layout sets none.
			Drawable[] drawables = openTitle.getCompoundDrawables();
			icon = drawables[0];
			// The title comes from the layout's open-header text, replacing the empty string set
			// above.
			title = openTitle.getText().toString();
		}
		/**
		 * While the detail panel is visible, every header is hidden. Otherwise only the closed
		 * header shows. The open title is GONE in both branches, so this method never shows it.
		 */
		public void updateVisibility() {
			boolean visible =   (blankDetail.getVisibility()==View.VISIBLE);
			if (visible) {
				closedTitle.setVisibility(TextView.GONE);
				closedHeader.setVisibility(RelativeLayout.GONE);
				openTitle.setVisibility(TextView.GONE);
			} else {
				openTitle.setVisibility(TextView.GONE);
				closedTitle.setVisibility(TextView.VISIBLE);
				closedHeader.setVisibility(RelativeLayout.VISIBLE);
			}
		}
	}

	/**
	 * Section listing the group's subscriptions, subscription keys and subscribers, with link
	 * buttons that only the owner sees.
	 */
	public class GroupLinksSection extends SectionBase {
		public RelativeLayout closedHeader = null;
		public TextView closedTitle = null;
		public TextView openTitle = null;
		public long lastUpdate = 0;
		public ViewGroup parentView;
		public LinearLayout linksGrid;
		public GridLayout linksGridSmall;
		public LinearLayout linksDetail;
		public ToggleButton backButton;
		public ToggleButton publicLinkButton;
		public ToggleButton privateLinkButton;
		public ToggleButton inviteLinkButton;
		public ToggleButton refreshLinkButton;
		public TextView myLinksLabel;
		public TextView subscriptionsLabel;
		public TextView subscriptionKeysLabel;
		public TextView subscribersLabel;

		public LinearLayout subscriptionsList;
		public LinearLayout subscriptionKeysList;
		public LinearLayout subscribersList;

		public GroupLinksSection(ViewGroup parent_View, LevActivity_Main.MobilityGroup group) {
			super();
			final String logTag = String.format("%s.GroupSectionGroupLinks: ", "MemberIconsGrid");
			title = resources.getString(R.string.section_group_links);
			host = group;
			parentView = parent_View ;

			linksGrid = (LinearLayout) parentView.findViewById(R.id.llGroupLinksGrid);
			linksGrid.setVisibility(LinearLayout.VISIBLE);
			linksGrid.setOnClickListener(new GroupLinksToggleListener(this, MemberIconsGrid.this, logTag));

			// Column count is the smaller screen dimension in dp divided by the block width.
			// Integer division drops the remainder, so a 360dp screen gives 360 / 104 = 3 columns,
			// using 312dp.
			int screenWidth = app.getMinScreenDimensionDp();
			linksDetail = (LinearLayout) parentView.findViewById(R.id.llGroupLinksGridDetailSmall);
			linksDetail.setOnClickListener(new EmptyClickListener2(this,MemberIconsGrid.this));
			linksDetail.setVisibility(LinearLayout.VISIBLE);
			linksGridSmall = (GridLayout) parentView.findViewById(R.id.gridGroupLinksGridSmall);
			int blockWidth = 104;
			if (app.language.equals("ru") || app.language.equals("ja")) blockWidth = 104;
			linksGridSmall.setColumnCount(screenWidth / blockWidth);
			linksGridSmall.setVisibility(GridLayout.VISIBLE);
			closedHeader = (RelativeLayout) parentView.findViewById(R.id.rlGroupLinksGridHeaderSmallClosed);
			closedHeader.setVisibility(RelativeLayout.VISIBLE);
			closedTitle = (TextView) parentView.findViewById(R.id.txtGroupLinksGridHeaderSmallClosed);
			closedTitle.setVisibility(TextView.VISIBLE);
			closedTitle.setText(title);
			openTitle = (TextView) parentView.findViewById(R.id.txtGroupLinksGridHeaderSmallOpen);
			// The resource title is written into the open header and then read back below, so
			// title and both headers carry the same text.
			openTitle.setText(title);
			openTitle.setVisibility(TextView.GONE);
			Drawable[] drawables = openTitle.getCompoundDrawables();
			icon = drawables[0];
			title = openTitle.getText().toString();

			LinearLayout menuPanel = (LinearLayout) parentView.findViewById(R.id.llMenu);
			backButton = (ToggleButton) parentView.findViewById(R.id.tbGroupLinksBack);
			backButton.setVisibility(ToggleButton.GONE);
			backButton.setOnClickListener(new GroupLinksBackListener(this, MemberIconsGrid.this, logTag));

			publicLinkButton = (ToggleButton) parentView.findViewById(R.id.tbLinkToPublic);
			privateLinkButton = (ToggleButton) parentView.findViewById(R.id.tbLinkToPrivate);
			inviteLinkButton = (ToggleButton) parentView.findViewById(R.id.tbLinkInvite);
			refreshLinkButton = (ToggleButton) parentView.findViewById(R.id.tbLinkRefresh);
			// While the app is cancelled, all four link buttons are hidden. Owner status is
			// applied after this, at the end of the constructor.
			publicLinkButton.setVisibility(app.isCancelled ? ToggleButton.GONE : ToggleButton.VISIBLE);
			privateLinkButton.setVisibility(app.isCancelled ? ToggleButton.GONE : ToggleButton.VISIBLE);
			inviteLinkButton.setVisibility(app.isCancelled ? ToggleButton.GONE : ToggleButton.VISIBLE);
			refreshLinkButton.setVisibility(app.isCancelled ? ToggleButton.GONE : ToggleButton.VISIBLE);
			publicLinkButton.setOnClickListener(new PublicLinkClickListener(this, MemberIconsGrid.this, logTag));
			privateLinkButton.setOnClickListener(new LinkToPrivateClickListener(this, MemberIconsGrid.this, logTag));
			inviteLinkButton.setOnClickListener(new LinkInviteClickListener(this, MemberIconsGrid.this, logTag));
			refreshLinkButton.setOnClickListener(new LinkRefreshClickListener(this, MemberIconsGrid.this, logTag));

			myLinksLabel = (TextView) parentView.findViewById(R.id.txtMyGroupLinks);
			myLinksLabel.setVisibility(TextView.GONE);
			subscriptionsLabel = (TextView) parentView.findViewById(R.id.tvGroupLinkSubscriptions);
			subscriptionKeysLabel = (TextView) parentView.findViewById(R.id.tvGroupLinkSubscriptionKeys);
			subscribersLabel = (TextView) parentView.findViewById(R.id.tvGroupLinkSubscribers);

			subscriptionsLabel.setVisibility(TextView.VISIBLE);
			subscriptionKeysLabel.setVisibility(TextView.VISIBLE);
			subscribersLabel.setVisibility(TextView.VISIBLE);

			myLinksLabel.setVisibility(View.GONE);
			subscriptionsLabel.setText(resources.getString(R.string.linkgroup_subscriptions));
			subscriptionKeysLabel.setText(resources.getString(R.string.linkgroup_subscription_keys));
			subscribersLabel.setText(resources.getString(R.string.linkgroup_subscribers));

			subscriptionsList = (LinearLayout) parentView.findViewById(R.id.llGroupLinkSubscriptions);
			// removeAllViewsInLayout clears rows left on these parent views from an earlier build
			// without requesting a layout pass. The invalidate that follows only schedules a
			// redraw.
			subscriptionsList.removeAllViewsInLayout();
			subscriptionsList.setVisibility(LinearLayout.VISIBLE);
			subscriptionsList.invalidate();
			subscriptionKeysList = (LinearLayout) parentView.findViewById(R.id.llGroupLinkSubscriptionKeys);
			subscriptionKeysList.removeAllViewsInLayout();
			subscriptionKeysList.setVisibility(LinearLayout.VISIBLE);
			subscriptionKeysList.invalidate();
			subscribersList = (LinearLayout) parentView.findViewById(R.id.llGroupLinkSubscribers);
			subscribersList.removeAllViewsInLayout();
			subscribersList.setVisibility(LinearLayout.VISIBLE);
			subscribersList.invalidate();

			// Non-owners never see the public, private or invite buttons, whatever the cancelled
			// state. The refresh button is not in this check, so it depends only on isCancelled.
			if(host.isOwner) {
				publicLinkButton.setVisibility(app.isCancelled?ToggleButton.GONE:ToggleButton.VISIBLE);
				privateLinkButton.setVisibility(app.isCancelled?ToggleButton.GONE:ToggleButton.VISIBLE);
				inviteLinkButton.setVisibility(app.isCancelled?ToggleButton.GONE:ToggleButton.VISIBLE);
			}
			else {
				publicLinkButton.setVisibility(ToggleButton.GONE);
				privateLinkButton.setVisibility(ToggleButton.GONE);
				inviteLinkButton.setVisibility(ToggleButton.GONE);
			}
		}
		/**
		 * If the listener's lastUpdate is earlier than the current UTC time, the layout is rebuilt
		 * and the section is not expanded. Otherwise it expands and starts loading links.
		 */
		public void refresh() {
			if(host.listener.lastUpdate < logger.nowUtcMillis()) {
				refreshLayout();
				return;
			}
			linksGrid.setVisibility(LinearLayout.VISIBLE);
			linksDetail.setVisibility(LinearLayout.VISIBLE);
			// -1 and -2 match ViewGroup.LayoutParams MATCH_PARENT and WRAP_CONTENT: full width,
			// height fitted to the content.
			setViewWidth(linksGrid, -1);
			setHeight(linksGrid, -2);
			expanded =true;
			// load the group's links in the background
			String linksLogTag = String.format("%s.GetMyGroupLinks: ", "TabPageGroup");
			// Loading runs on a new thread so the UI thread is not blocked. The section is already
			// marked expanded before any links arrive.
			new Thread(new MyGroupLinksLoader(controller, linksLogTag)).start();
			host.settings.onSectionExpanded();
			updateVisibility();
		}
		public void updateVisibility() {
			boolean visible = (linksDetail.getVisibility() == View.VISIBLE);
			if (visible) {
				closedTitle.setVisibility(TextView.GONE);
				closedHeader.setVisibility(RelativeLayout.GONE);
				openTitle.setVisibility(TextView.GONE);
			} else {
				openTitle.setVisibility(TextView.GONE);
				closedTitle.setVisibility(TextView.VISIBLE);
				closedHeader.setVisibility(RelativeLayout.VISIBLE);
			}
		}

	}


	/**
	 * Group menu section holding help, free-tester offer, group actions and display toggles.
	 */
	public class ActivityReportSection extends SectionBase {
		public RelativeLayout closedHeader = null;
		public TextView closedTitle = null;
		public TextView openTitle = null;
		public ViewGroup parentView;
		public LinearLayout menuGrid;
		public GridLayout menuGridSmall;
		public LinearLayout menuDetail;

		public LinearLayout helpPanel;
		public LinearLayout freeTesterPanel;
		public LinearLayout purchasePanel;
		public ToggleButton sendEmailButton;
		public ToggleButton declineButton;
		public ToggleButton buyFreeButton;
		public ToggleButton buyFreeDeclineButton;

		public TextView helpImproveLabel;
		public TextView groupNameLabel;

		public ToggleButton menuBackButton;
		public ToggleButton groupMapButton;
		public ToggleButton addPlaceButton;
		public ToggleButton addMemberButton;
		public ToggleButton inviteButton;
		public ToggleButton viewModeButton;

		public ToggleButton themeButton;
		public ToggleButton absTimestampsButton;
		public ToggleButton creditButton;
		public ToggleButton editButton;
		public ToggleButton deleteButton;
		public ToggleButton allGroupsButton;
		public ToggleButton mainMenuButton;

		/**
		 * Delegates to the group's settings. Running it has no effect on this section's views.
		 */
		public Runnable refreshTask = new Runnable() {

			@Override
			public void run() {
				host.settings.runPendingUpdate();
			}
		};



		public ActivityReportSection(ViewGroup parent_View, LevActivity_Main.MobilityGroup group) {
			super();
			final String logTag = String.format("%s.GroupSectionMenuGrid: ", "MemberIconsGrid");
			title = resources.getString(R.string.section_group_menu);
			host = group;
			parentView = parent_View ;

			menuGrid = (LinearLayout) parentView.findViewById(R.id.llGroupMenuGrid);
			menuGrid.setVisibility(LinearLayout.VISIBLE);
			menuGrid.setOnClickListener(new GroupMenuToggleListener(this, MemberIconsGrid.this, logTag));

			int screenWidth = app.getMinScreenDimensionDp();
			menuDetail = (LinearLayout) parentView.findViewById(R.id.llGroupMenuGridDetailSmall);
			menuDetail.setOnClickListener(new ListenerTargetClickListener(this,MemberIconsGrid.this));
			menuDetail.setVisibility(LinearLayout.VISIBLE);
			menuGridSmall = (GridLayout) parentView.findViewById(R.id.gridGroupMenuGridSmall);
			int blockWidth = 104;
			if (app.language.equals("ru") || app.language.equals("ja")) blockWidth = 104;
			menuGridSmall.setColumnCount(screenWidth / blockWidth);
			menuGridSmall.setVisibility(GridLayout.VISIBLE);
			closedHeader = (RelativeLayout) parentView.findViewById(R.id.rlGroupMenuGridHeaderSmallClosed);
			closedHeader.setVisibility(RelativeLayout.VISIBLE);
			closedTitle = (TextView) parentView.findViewById(R.id.txtGroupMenuGridHeaderSmallClosed);
			closedTitle.setVisibility(TextView.VISIBLE);
			closedTitle.setText(title);
			openTitle = (TextView) parentView.findViewById(R.id.txtGroupMenuGridHeaderSmallOpen);
			openTitle.setText(title);
			openTitle.setVisibility(TextView.GONE);


			Drawable[] drawables = openTitle.getCompoundDrawables();
			icon = drawables[0];
			title = openTitle.getText().toString();


			ToggleButton button = (ToggleButton) parentView.findViewById(R.id.tbTracking);
			LinearLayout menu = (LinearLayout) parentView.findViewById(R.id.llMenu);




			helpPanel = (LinearLayout) parentView.findViewById(R.id.llGetHelp);
			helpPanel.setVisibility(LinearLayout.VISIBLE);
			sendEmailButton = (ToggleButton) parentView.findViewById(R.id.btnGetHelpSendEmail);
			sendEmailButton.setOnClickListener(new SendEmailClickListener(this, MemberIconsGrid.this, logTag));
			declineButton = (ToggleButton) parentView.findViewById(R.id.btnGetHelpDecline);
			declineButton.setVisibility(ToggleButton.GONE);
			freeTesterPanel = (LinearLayout) parentView.findViewById(R.id.llFreeTester);
			// 604800000 ms = one week
			if(controller.myGroup.listener.lastUpdate < logger.nowUtcMillis()+604800000L && controller.myGroup.isOwner &&controller.myGroup.listener.purchase==null) {
				freeTesterPanel.setVisibility(LinearLayout.VISIBLE);
				//Offer purchase of free SKU:
				purchasePanel = (LinearLayout) parentView.findViewById(R.id.llPurchaseItemFree);
				purchasePanel.setVisibility(LinearLayout.GONE);
				helpImproveLabel = (TextView) parentView.findViewById(R.id.txtHelpImprove);
				helpImproveLabel.setText(resources.getString(R.string.iab_tester_offer_extra));
				buyFreeButton = (ToggleButton) parentView.findViewById(R.id.btnBuyFree);
				buyFreeButton.setOnClickListener(new BuyFreeClickListener(this, MemberIconsGrid.this, logTag));
				buyFreeDeclineButton = (ToggleButton) parentView.findViewById(R.id.btnBuyFreeDecline);
				buyFreeDeclineButton.setVisibility(ToggleButton.GONE);
			}
			else freeTesterPanel.setVisibility(LinearLayout.GONE);
			groupNameLabel = (TextView) parentView.findViewById(R.id.txtGroupName);

			menuBackButton = (ToggleButton) parentView.findViewById(R.id.tbMenuBack);
			menuBackButton.setVisibility(ToggleButton.GONE);
			menuBackButton.setOnClickListener(new MenuBackClickListener(this, MemberIconsGrid.this, logTag));

			groupMapButton = (ToggleButton) parentView.findViewById(R.id.tbGroupMap);
			groupMapButton.setVisibility(ToggleButton.GONE);
			addPlaceButton = (ToggleButton) parentView.findViewById(R.id.tbAddPlace);
			// Add place is hidden only for a cancelled non-owner. An owner keeps it even while
			// cancelled.
			addPlaceButton.setVisibility(app.isCancelled && !controller.myGroup.isOwner ? ToggleButton.GONE : ToggleButton.VISIBLE);
			addMemberButton = (ToggleButton) parentView.findViewById(R.id.tbAddMember);
			addMemberButton.setVisibility(app.isCancelled ? ToggleButton.GONE : ToggleButton.VISIBLE);
			inviteButton = (ToggleButton) parentView.findViewById(R.id.tbInvite);
			inviteButton.setVisibility(app.isCancelled ? ToggleButton.GONE : ToggleButton.VISIBLE);
			String addMemberLabel = resources.getString(app.useUserLabels ? R.string.menu_adduser : R.string.menu_addmember);

			// A ToggleButton shows textOn or textOff depending on its checked state. Setting all
			// three keeps the label the same in both states.
			addMemberButton.setTextOff(addMemberLabel);
			addMemberButton.setTextOn(addMemberLabel);
			addMemberButton.setText(addMemberLabel);
			String inviteLabel = resources.getString(app.useUserLabels ? R.string.member_menu_invite_user : R.string.member_menu_invite);
			inviteButton.setTextOff(inviteLabel);
			inviteButton.setTextOn(inviteLabel);
			inviteButton.setText(inviteLabel);
			viewModeButton = (ToggleButton) parentView.findViewById(R.id.tbViewMode);
			themeButton = (ToggleButton) parentView.findViewById(R.id.tbTheme);
			absTimestampsButton = (ToggleButton) parentView.findViewById(R.id.tbShowAbsTimestamps);
			creditButton = (ToggleButton) parentView.findViewById(R.id.tbGroupCredit);
			creditButton.setVisibility(app.isCancelled ? ToggleButton.GONE : ToggleButton.VISIBLE);
			editButton = (ToggleButton) parentView.findViewById(R.id.tbGroupEdit);
			deleteButton = (ToggleButton) parentView.findViewById(R.id.tbGroupDelete);
			allGroupsButton = (ToggleButton) parentView.findViewById(R.id.tbAllGroups);
			mainMenuButton = (ToggleButton) parentView.findViewById(R.id.tbMainMenu);

			editButton.setOnClickListener(new GroupEditListener(this, MemberIconsGrid.this, logTag));
			deleteButton.setOnClickListener(new GroupDeleteListener(this, MemberIconsGrid.this, logTag));
			allGroupsButton.setOnClickListener(new AllGroupsClickListener(this, MemberIconsGrid.this, logTag));
			mainMenuButton.setOnClickListener(new MainMenuClickListener(this, MemberIconsGrid.this, logTag));
			creditButton.setOnClickListener(new GroupCreditClickListener(this, MemberIconsGrid.this, logTag));
			absTimestampsButton.setOnClickListener(new AbsTimestampsClickListener(this, MemberIconsGrid.this, logTag));
			themeButton.setOnClickListener(new ThemeClickListener(this, MemberIconsGrid.this, logTag));
			viewModeButton.setOnClickListener(new ViewModeClickListener2(this, MemberIconsGrid.this, logTag));
			addMemberButton.setOnClickListener(new AddMemberClickListener3(this, MemberIconsGrid.this, logTag));
			inviteButton.setOnClickListener(new InviteClickListener3(this, MemberIconsGrid.this, logTag));
			groupMapButton.setOnClickListener(new GroupMapClickListener2(this, MemberIconsGrid.this, logTag));
			addPlaceButton.setOnClickListener(new AddPlaceClickListener(this, MemberIconsGrid.this, logTag));
		}
		/**
		 * Back is consumed only while the section is expanded. It rebuilds the layout and returns
		 * true. When collapsed it returns false so the caller handles back.
		 */
		public boolean handleBack() {
			if(expanded){
				refreshLayout();
				return true;
			}
			return false;
		}
		/**
		 * Same expansion as in GroupLinksSection.refresh, but it starts no background load.
		 */
		public void show() {
			menuGrid.setVisibility(LinearLayout.VISIBLE);
			menuDetail.setVisibility(LinearLayout.VISIBLE);
			setViewWidth(menuGrid, -1);
			setHeight(menuGrid, -2);
			expanded = true;
			host.settings.onSectionExpanded();
			updateVisibility();
		}
		/**
		 * Same rule as the other sections: with the detail visible, every header is hidden, and
		 * the open title is never shown.
		 */
		public void updateVisibility() {
			boolean visible = (menuDetail.getVisibility() == View.VISIBLE);
			if (visible) {
				closedTitle.setVisibility(TextView.GONE);
				closedHeader.setVisibility(RelativeLayout.GONE);
				openTitle.setVisibility(TextView.GONE);
			} else {
				openTitle.setVisibility(TextView.GONE);
				closedTitle.setVisibility(TextView.VISIBLE);
				closedHeader.setVisibility(RelativeLayout.VISIBLE);
			}
		}

	}


}
