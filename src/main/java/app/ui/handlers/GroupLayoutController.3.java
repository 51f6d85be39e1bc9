package app.ui.handlers;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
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

public class GroupLayoutController {

	public Lev_ThisApplication.LocatedDevice device;

	public Lev_ThisApplication app = null;
	public DateTimeHelper logger = null;

	public GroupPage controller = null;

	public ScrollHelper iconLoader = null;
	public int 	iconHeight = 102;
	public int 	iconSize = 87;
	public int 	iconSizeSmall = 156;
	public int 	gridColumns = 4;

	public Resources	resources = null;

	public MembersSection 	patientsSection = null;
	public DetailSection	statusSection = null;
	public AllMembersSection		memberSection = null;
	public MeSectionGroups heartbeatPrivacySection = null;
	public AlertsSection 	alertsSection = null;
	public JourneySection		alertSection = null;
	public BatterySection		activityReportSection = null;
	public MessageSection	locationSection = null;
	public EmailSection 		deviceRow = null;
	public ContactsSection		appSection = null;
	public FavouritesSection	favouritesSection = null;
	public GotoPlaceSection		membersSection = null;
	public EmojiSection			emojiSection = null;
	public ActivityReportSection				historySection = null;
	public AlertSection			heartbeatSection = null;
	public BleScanSection batterySection = null;

	public MyDeviceSection         myDeviceSection = null;
    public AppAccessSection devicesSection = null;
    public AppPrivacySection appPinSection = null;

    public LinearLayout 	contentLayout = null,
							headerLayout2 = null,
	contentLayout2 = null;
	public LinearLayout	blankPanel	= null;
	public GridLayout		gridPanel = null;
	public GridLayout		gridLayout = null;
	public RelativeLayout	headerLayout = null;
	public ToggleButton editToggle = null;

	/**
	 * Shared state for every section. It is an inner class, so each section needs a
	 * GroupLayoutController instance.
	 */
	public class SectionBase {
		public LevActivity_Main.MobilityGroup	host = null;
		public boolean	expanded = false;
		public String	title = "";
		public Drawable icon = null;
		public boolean selected = false;
		public boolean enabled = false;
		public SectionBase(
		) {
		}

	}

	public void refreshLayout() {
		iconLoader.revisedVersionView.setVisibility(View.GONE);
		// The loading state opens the heartbeat/privacy section. It shows detail when it already
		// has items and otherwise just expands it. Both branches then fall through to the full
		// refresh and header refresh.
		if(controller.groupStateReady == false) {
			renderLoadingState();
			if(heartbeatPrivacySection.itemCount > 0) {
				heartbeatPrivacySection.showDetail();
			} else {
				heartbeatPrivacySection.expand();
			}
		} else {
			renderGroupDetails();
		}
		refreshAll();
		controller.refreshGroupHeader();
	}

	public void setHeight(
			View	v,
			int		h
	) {
		// The view must already have layout params, as inflated or attached views do;
		// getLayoutParams() returns null otherwise.
		ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
		layoutParams.height = h;
		v.setLayoutParams(layoutParams);
	}

	public void setViewWidth(
			View	v,
			int		w
	) {
		ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
		layoutParams.width = w;
		v.setLayoutParams(layoutParams);
	}

	public void setViewSizeDp(
			View	v,
			int		w,
			int		h
	) {
		ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
		// scaledDensity includes the user's font scale, so sizes follow text size settings as well
		// as screen density. For example, scaledDensity 2.0 and w = 50 gives 100 px; fractions are
		// truncated.
		layoutParams.width = (int) (app.displayMetrics.scaledDensity * w);
		layoutParams.height = (int) (app.displayMetrics.scaledDensity * h);
		v.setLayoutParams(layoutParams);
	}

	public class MyDeviceSection extends SectionBase {
		public LinearLayout myDeviceLayout;
		public LinearLayout myDeviceDetailLayout;
		public Lev_ThisApplication.LocatedDevice the_device = null;
		public GridLayout	myDeviceGrid;
		public GridLayout	myDeviceMenuGrid;
		public RelativeLayout closedHeaderLayout;
		public ViewGroup container;
		public TextView closedTitle = null;
		public TextView openTitle = null;
		public ImageView memberIcon;
		public ImageView memberPhoto;
		public TextView privateNotice;
		public ToggleButton meBackToggle;
		//	Emoji/status
		public ToggleButton emojiToggle;
		public ImageView emojiTileIcon;
		public ImageView emojiIcon;
		//	Sharing
		public ToggleButton trackingToggle;
		public ToggleButton messageToggle;
		public ToggleButton sharingToggle;
		public ToggleButton sharingToggle2;
		public ToggleButton gotoPlaceToggle;
		public ToggleButton activityReportToggle;
		public ToggleButton journeyToggle;

		//	Privacy texts
		public TextView privacySettingsText, heartbeatText, locationText, placeText, wifiText, appText, batteryText, motionText, displayText, appPinText, sosText;

		public MyDeviceSection(
				final ViewGroup cv,
				LevActivity_Main.MobilityGroup	cp
		) {
			final String logKey = String.format("%s.GroupSectionMyDevice: ", "MemberIconsGrid");
			title = resources.getString(R.string.section_me);
			host = cp;
			container = cv;
			final int myScreenMinDimensionDp = app.getMinScreenDimensionDp();
			myDeviceLayout = cv.findViewById(R.id.llGroupSectionMyDevice);
			myDeviceLayout.setVisibility(View.VISIBLE);
			myDeviceLayout.setOnClickListener(new MyDeviceSectionClickListener(this, GroupLayoutController.this, logKey));
			myDeviceDetailLayout = cv.findViewById(R.id.llGroupSectionMyDeviceDetail);
			myDeviceDetailLayout.setOnClickListener(new MyDeviceDetailClickListener(this, GroupLayoutController.this));
			myDeviceDetailLayout.setVisibility(View.GONE);
			myDeviceGrid = cv.findViewById(R.id.gridGroupSectionMyDevice);
			// This removes children without requesting a layout; the grid is invalidated further
			// down once setup is done.
			myDeviceGrid.removeAllViewsInLayout();
			myDeviceGrid.setColumnCount(1);
			myDeviceGrid.setVisibility(View.VISIBLE);
			myDeviceMenuGrid = cv.findViewById(R.id.gridGroupSectionMyDeviceMenu);
			// Integer division gives one menu column per full 104dp of the shorter screen side,
			// e.g. 360dp / 104 = 3 columns and 600dp / 104 = 5. A shorter side under 104dp gives
			// 0.
			myDeviceMenuGrid.setColumnCount(myScreenMinDimensionDp / 104);
			myDeviceMenuGrid.setVisibility(View.VISIBLE);
			closedHeaderLayout = cv.findViewById(R.id.rlGroupSectionMyDeviceHeaderClosed);
			closedHeaderLayout.setVisibility(View.VISIBLE);
			memberIcon = cv.findViewById(R.id.imgMember);
			memberPhoto = cv.findViewById(R.id.imgMemberPhoto);
			memberPhoto.setImageDrawable(app.iconSet.drawable(R.drawable.blank32));
			privateNotice = cv.findViewById(R.id.txtDevicePrivate);
			privateNotice.setVisibility(View.GONE);
			// render() runs before closedTitle and openTitle are looked up, so at this point both
			// are still null and render() must not touch them.
			render();
			closedTitle = cv.findViewById(R.id.txtGroupSectionMyDeviceHeaderClosed);
			closedTitle.setVisibility(View.VISIBLE);	//	CLOSED is visible
			openTitle = cv.findViewById(R.id.txtGroupSectionMyDeviceHeaderOpen);
			openTitle.setVisibility(View.GONE);
			// Index 0 of getCompoundDrawables() is the left drawable, which is null if the layout
			// sets none.
			icon = openTitle.getCompoundDrawables()[0];
			// This overwrites the section_me title set at the start of the constructor with the
			// open header's text.
			title = openTitle.getText().toString();
			myDeviceGrid.invalidate();
			meBackToggle = cv.findViewById(R.id.tbMeBack);
			meBackToggle.setVisibility(View.GONE);
			meBackToggle.setOnClickListener(new MeBackClickListener(this, GroupLayoutController.this, logKey));
			emojiToggle = cv.findViewById(R.id.tbEmoji);
			emojiTileIcon = cv.findViewById(R.id.imgEmojiTileTB);
			emojiIcon = cv.findViewById(R.id.imgEmojiTB);
			trackingToggle = cv.findViewById(R.id.tbTracking);
			messageToggle = cv.findViewById(R.id.tbMessage);
			sharingToggle = cv.findViewById(R.id.tbSharing);
			sharingToggle.setVisibility(View.GONE);
			sharingToggle2 = cv.findViewById(R.id.tbSharing2);
			gotoPlaceToggle = cv.findViewById(R.id.tbGotoPlace);

			activityReportToggle = cv.findViewById(R.id.tbActivityReport);
			journeyToggle = cv.findViewById(R.id.tbJourney);
			//	once the membership has expired, these items are dimmed and get the locked listener
			if(controller.myGroup.membership.expiryMillis >= logger.nowUtcMillis() ) {
				journeyToggle.setOnClickListener(new JourneyClickListener(this, GroupLayoutController.this, logKey));
			} else {
				// An expired membership dims the toggle to 40% and installs the locked listener in
				// place of the normal one. The toggle stays clickable.
				journeyToggle.setAlpha(0.4F);
				journeyToggle.setOnClickListener(new JourneyLockedClickListener(this, GroupLayoutController.this));
			}
			// Visibility follows app.isCancelled, but the listener is installed either way.
			journeyToggle.setVisibility(app.isCancelled?View.VISIBLE:View.GONE);
			if(controller.myGroup.membership.expiryMillis >= logger.nowUtcMillis() ) {
				gotoPlaceToggle.setOnClickListener(new GotoPlaceClickListener(this, GroupLayoutController.this, logKey));
			} else {
				gotoPlaceToggle.setAlpha(0.4F);
				gotoPlaceToggle.setOnClickListener(new GotoPlaceLockedClickListener(this, GroupLayoutController.this));
			}
			activityReportToggle.setVisibility(app.featureFlags.enabled?View.VISIBLE:View.GONE);
			if(controller.myGroup.membership.expiryMillis >= logger.nowUtcMillis() ) {
				activityReportToggle.setOnClickListener(new ActivityReportClickListener(this, GroupLayoutController.this, logKey));
			} else {
				activityReportToggle.setAlpha(0.4F);
				activityReportToggle.setOnClickListener(new ActivityReportLockedClickListener(this, GroupLayoutController.this));
			}
			// The same label goes into textOn, textOff and the current text. The label then stays
			// fixed whether the toggle is checked or not, and it shows at once without waiting for
			// a state change.
			String text = app.isConnected ? resources.getString(R.string.group_menu_status) : resources.getString(R.string.group_menu_emoji);
			emojiToggle.setTextOn(text);
			emojiToggle.setTextOff(text);
			emojiToggle.setText(text);
			if(controller.myGroup.membership.expiryMillis >= logger.nowUtcMillis() ) {
				emojiToggle.setOnClickListener(new EmojiClickListener(this, GroupLayoutController.this, logKey));
			} else {
				emojiToggle.setAlpha(0.4F);
				emojiToggle.setOnClickListener(new EmojiLockedClickListener(this, GroupLayoutController.this));
			}
			// Tracking and both sharing toggles are not gated by membership expiry and always get
			// their normal listener.
			trackingToggle.setOnClickListener(new TrackingClickListener(this, GroupLayoutController.this, logKey));
			if(controller.myGroup.membership.expiryMillis >= logger.nowUtcMillis() ) {
				messageToggle.setOnClickListener(new MessageClickListener(this, GroupLayoutController.this, logKey));
			} else {
				messageToggle.setAlpha(0.4F);
				messageToggle.setOnClickListener(new MessageLockedClickListener(this, GroupLayoutController.this));
			}
			sharingToggle.setOnClickListener(new SharingClickListener(this, GroupLayoutController.this, logKey));
			sharingToggle2.setOnClickListener(new Sharing2ClickListener(this, GroupLayoutController.this, logKey));
			privacySettingsText = cv.findViewById(R.id.txtPrivacyTheseSettings);
			heartbeatText = cv.findViewById(R.id.txtPrivacyHeartbeat);
			locationText = cv.findViewById(R.id.txtPrivacyLocation);
			placeText = cv.findViewById(R.id.txtPrivacyPlace);
			wifiText = cv.findViewById(R.id.txtPrivacyWifi);
			appText = cv.findViewById(R.id.txtPrivacyApp);
			batteryText = cv.findViewById(R.id.txtPrivacyBattery);
			motionText = cv.findViewById(R.id.txtPrivacyMotion);
			displayText = cv.findViewById(R.id.txtPrivacyDisplay);
			appPinText = cv.findViewById(R.id.txtPrivacyAppAccessPIN);
			sosText = cv.findViewById(R.id.txtPrivacySOS);
		}

		public void expand() {
			setViewWidth(myDeviceLayout, ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(myDeviceLayout, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The detail must be visible before refreshVisibility(), which reads that visibility
			// to decide which header to hide.
			myDeviceDetailLayout.setVisibility(View.VISIBLE);
			myDeviceLayout.setVisibility(View.VISIBLE);
			// expanded is set before the page redraw so the redraw sees the section as open.
			expanded = true;
			host.settings.redrawThisGroupPage(true);
			host.settings.refreshGroupHeader();
			this.refreshVisibility();
			// the_device must be assigned before expand(); it starts null here.
			emojiTileIcon.setImageDrawable(app.iconSet.drawableSmall(the_device.status.emoji));
			emojiIcon.setImageDrawable(app.iconSet.drawableLarge(the_device.status.emoji));
			host.settings.syncAndRedrawThisGroupPageIfStale();
		}

		public void refreshVisibility() {
			// With the detail open, every header view is hidden, including the open title. When
			// closed, only the closed header and title show.
			boolean b = myDeviceDetailLayout.getVisibility() == View.VISIBLE;
			if(b) {
				closedHeaderLayout.setVisibility(View.GONE);
				closedTitle.setVisibility(View.GONE);
				openTitle.setVisibility(View.GONE);
			} else {
				openTitle.setVisibility(View.GONE);
				closedTitle.setVisibility(View.VISIBLE);
				closedHeaderLayout.setVisibility(View.VISIBLE);
			}
		}
	}
}
