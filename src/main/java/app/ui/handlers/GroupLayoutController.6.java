package app.ui.handlers;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import java.sql.Timestamp;
import java.util.Locale;

public class GroupLayoutController {

	public int gridColumns = 4;
	public int iconSizeSmall = 156;
	public int iconHeight = 102;
	public int iconSize = 87;

	public MemberSection memberSection = null;
	public AppAccessSection appSection = null;
	public JourneySection placesSection = null;
	public AlertSection alertSection = null;
	public AddMemberSection addMemberSection = null;

	public GroupPage controller;
	public Lev_ThisApplication app;
	public DateTimeHelper logger;
	public Resources resources;

	public LinearLayout contentLayout;
	public RelativeLayout headerLayout;
	public LinearLayout headerLayout2;
	public LinearLayout contentLayout2;

	public GridLayout gridLayout;

	/**
	 * Common state for the collapsible group sections. host is the group record the section
	 * belongs to.
	 */
	public class SectionBase {
		public LevActivity_Main.GroupRecord host;
		public boolean expanded = false;
		public String title = "";
		public Drawable icon = null;
		public boolean selected = false;
		public boolean enabled = false;
	}


	public class MessageSection extends SectionBase {
		public ViewGroup parent;
		public TextView closedTitle = null;
		public TextView openTitle = null;
		public LinearLayout header;
		public LinearLayout detail;
		public RelativeLayout closedHeader;

		public MessageSection(ViewGroup parent, LevActivity_Main.GroupRecord gp) {
			String methodName = String.format("%s.GroupSectionMessaging: ", "MemberIconsGrid");
			// Overwritten at the end of the constructor by the open header's text.
			title = resources.getString(R.string.section_message);
			host = gp;
			this.parent = parent;

			header = parent.findViewById(R.id.llGroupSectionMessaging);
			this.header.setVisibility(View.GONE);
			this.header.setOnClickListener(new MessagingSectionClickListener(this, GroupLayoutController.this, methodName));
			detail = parent.findViewById(R.id.llGroupSectionMessagingDetail);
			this.detail.setOnClickListener(new MessagingDetailClickListener(this, GroupLayoutController.this));
			this.detail.setVisibility(View.GONE);
			closedHeader = parent.findViewById(R.id.rlGroupSectionMessagingHeaderClosed);
			this.closedHeader.setVisibility(View.VISIBLE);
			closedTitle = parent.findViewById(R.id.txtGroupSectionMessagingHeaderClosed);
			this.closedTitle.setVisibility(View.VISIBLE);
			openTitle = parent.findViewById(R.id.txtGroupSectionMessagingHeaderOpen);
			this.openTitle.setVisibility(View.GONE);
			// Index 0 is the left drawable. The title from the open header's text replaces the
			// resource string set above.
			icon = openTitle.getCompoundDrawables()[0];
			title = openTitle.getText().toString();
		}

		/**
		 * The open title stays hidden in both branches. A visible detail hides every header label,
		 * and a hidden detail shows the closed header.
		 */
		public void expand() {
			if (this.detail.getVisibility() == View.VISIBLE) {

				closedTitle.setVisibility(View.GONE);
				closedHeader.setVisibility(View.GONE);
				openTitle.setVisibility(View.GONE);
			} else {
				openTitle.setVisibility(View.GONE);
				closedTitle.setVisibility(View.VISIBLE);
				closedHeader.setVisibility(View.VISIBLE);
			}
		}

	}

	public class MapSection extends SectionBase {
		public ViewGroup parent;
		public TextView closedTitle = null;
		public TextView openTitle = null;
		public LinearLayout header;
		public LinearLayout detail;
		public RelativeLayout closedHeader = null;

		public MapSection(ViewGroup parent, LevActivity_Main.GroupRecord gp) {
			String methodName = String.format("%s.GroupSectionMap: ", "MemberIconsGrid");
			// Overwritten at the end of the constructor by the open header's text.
			title = resources.getString(R.string.section_map);
			host = gp;
			this.parent = parent;

			header = parent.findViewById(R.id.llGroupSectionMap);
			this.header.setVisibility(View.GONE);
			this.header.setOnClickListener(new MapSectionClickListener(this, GroupLayoutController.this, methodName));
			this.header.setOnLongClickListener(new MapSectionLongClickListener(this, GroupLayoutController.this, methodName));

			this.detail = parent.findViewById(R.id.llGroupSectionMapDetail);
			this.detail.setOnClickListener(new MapDetailClickListener(this, GroupLayoutController.this));

			this.detail.setVisibility(View.GONE);
			closedHeader = parent.findViewById(R.id.rlGroupSectionMapHeaderClosed);
			this.closedHeader.setVisibility(View.VISIBLE);
			closedTitle = parent.findViewById(R.id.txtGroupSectionMapHeaderClosed);
			this.closedTitle.setVisibility(View.VISIBLE);
			openTitle = parent.findViewById(R.id.txtGroupSectionMapHeaderOpen);
			this.openTitle.setVisibility(View.GONE);
			icon = openTitle.getCompoundDrawables()[0];
			title = openTitle.getText().toString();
		}

		/**
		 * Same header rule as the messaging section, keyed on detail visibility.
		 */
		public void updateHeader() {
			if (this.detail.getVisibility() == View.VISIBLE) {

				closedTitle.setVisibility(View.GONE);
				closedHeader.setVisibility(View.GONE);
				openTitle.setVisibility(View.GONE);
			} else {
				openTitle.setVisibility(View.GONE);
				closedTitle.setVisibility(View.VISIBLE);
				closedHeader.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * The places section lists place tiles, tracks the selected place, tracks the map home place
	 * and the goto state, and shows menu toggles that depend on them.
	 */
	public class JourneySection extends SectionBase {
		public boolean isGotoMode = false;
		public boolean isStoryMode = false;
		public ViewGroup parent;
		public TextView closedTitle = null;
		public TextView openTitle = null;
		public LinearLayout header;
		public LinearLayout detail;
		public RelativeLayout closedHeader = null;
		public GridLayout placesGrid;
		public GridLayout menuGrid;
		public GridLayout promptGrid;
		public ToggleButton placeBackToggle;
		public LinearLayout placeLayout;
		public ToggleButton placesBackToggle;
		public TextView allPlacesText;
		public ToggleButton addPlaceToggle;
		public ToggleButton placeToggle;
		public ToggleButton editPlaceToggle;
		public ToggleButton placeStoryToggle;
		public ToggleButton mapToggle;
		public ToggleButton journeyToggle;
		public TextView promptText;
		public TextView instructionsText;
		public ToggleButton mapHomeToggle;
		public ToggleButton editGotoToggle;
		public ToggleButton clearGotoToggle;
		public ToggleButton newGotoToggle;
		public ToggleButton gotoToggle;
		public ToggleButton navigationToggle;
		public ToggleButton mapMembersToggle;
		public LocalDatabase.GroupPlacesTable.PlaceRow selectedPlace = null;
		public Long selectedPlaceId = 0L;
		public Long lastUpdate = 0L;
		public Long mapHomePlaceId = 0L;
		public LocalDatabase.GroupPlacesTable.PlaceRow mapHomePlace = null;

		public JourneySection(ViewGroup parent, LevActivity_Main.GroupRecord gp) {
			String methodName = String.format("%s.GroupSectionPlaces: ", "MemberIconsGrid");
			title = resources.getString(R.string.section_places);
			host = gp;
			this.parent = parent;
			// Integer division gives menu columns per 104dp of the shorter screen side. For
			// example, 360dp gives 3 columns.
			int cols = app.getMinScreenDimensionDp() / 104;

			// read the stored map home place of this group
			LocalDatabase.GroupRegisterLocalTable registerTable = app.consentHelper.groupRegisterTable;
			Long storedId = 0L;
			// Reads at most one register row for this group. A missing row or a null column leaves
			// the home id at 0.
			Cursor cursor = registerTable.query(" RegGroupID=" + host.groupId, "RegGroupID DESC", "1");
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				Long value = (Long) registerTable.getValue(registerTable.mapHomePlaceIdColumn, cursor);
				if (value != null) {
					storedId = value;
				}
			}
			mapHomePlaceId = storedId;

			header = parent.findViewById(R.id.llGroupSectionPlaces);
			this.header.setVisibility(View.GONE);
			this.header.setOnClickListener(new PlacesSectionClickListener(this, GroupLayoutController.this, methodName));
			detail = parent.findViewById(R.id.llGroupSectionPlacesDetail);
			this.detail.setOnClickListener(new PlacesDetailClickListener(this, GroupLayoutController.this));
			this.detail.setVisibility(View.GONE);
			placesGrid = parent.findViewById(R.id.gridGroupSectionPlaces);
			// Clears any tiles left from a previous build of this section before places are added.
			placesGrid.setColumnCount(2);
			placesGrid.removeAllViewsInLayout();
			placesGrid.setVisibility(View.VISIBLE);
			menuGrid = parent.findViewById(R.id.gridGroupSectionPlacesMenu);
			menuGrid.setColumnCount(cols);
			menuGrid.setVisibility(View.GONE);
			closedHeader = parent.findViewById(R.id.rlGroupSectionPlacesHeaderClosed);
			this.closedHeader.setVisibility(View.VISIBLE);
			closedTitle = parent.findViewById(R.id.txtGroupSectionPlacesHeaderClosed);
			this.closedTitle.setVisibility(View.VISIBLE);
			openTitle = parent.findViewById(R.id.txtGroupSectionPlacesHeaderOpen);
			this.openTitle.setVisibility(View.GONE);
			icon = openTitle.getCompoundDrawables()[0];
			title = openTitle.getText().toString();
			placesGrid.invalidate();

			promptGrid = parent.findViewById(R.id.gridGroupSectionPlacesPrompt);
			promptGrid.setColumnCount(2);
			promptGrid.setVisibility(View.VISIBLE);
			promptText = parent.findViewById(R.id.txtGroupSectionPlacesPrompt);
			this.promptText.setVisibility(View.VISIBLE);
			instructionsText = parent.findViewById(R.id.txtGroupSectionPlacesInstructions);
			this.instructionsText.setVisibility(View.VISIBLE);
			placeLayout = parent.findViewById(R.id.llPlace);
			placeLayout.setVisibility(View.VISIBLE);
			placeToggle = parent.findViewById(R.id.tbPlace);
			placeToggle.setVisibility(View.VISIBLE);

			host.settings.styleToggle(placeToggle, app.theme.placeToggleStyle);
			String s = resources.getString(R.string.places_select_place);
			placeToggle.setTextOn(s);
			placeToggle.setTextOff(s);
			placeToggle.setText(s);
			placeToggle.setChecked(false);
			placeToggle.setTag(null);
			// The prompt layout carries its toggle in its tag, matching the tile layout -> toggle
			// chain used in the grid.
			placeLayout.setTag(placeToggle);
			placeToggle.setOnClickListener(new PlaceClickListener(this, GroupLayoutController.this));
			editPlaceToggle = parent.findViewById(R.id.tbPlacesEditPlace);
			editPlaceToggle.setOnClickListener(new EditPlaceClickListener(this, GroupLayoutController.this, methodName));
			LinearLayout v = parent.findViewById(R.id.llGroupSectionPlacesPrompt);
			allPlacesText = parent.findViewById(R.id.txtStoryFilterAllPlaces);
			// isStoryMode is still false here, so the all-places link starts hidden.
			allPlacesText.setVisibility(isStoryMode ? View.VISIBLE : View.GONE);
			allPlacesText.setOnClickListener(new AllPlacesClickListener(this, GroupLayoutController.this, methodName));
			addPlaceToggle = parent.findViewById(R.id.tbPlacesAddPlace);
			addPlaceToggle.setOnClickListener(new AddPlaceClickListener(this, GroupLayoutController.this, methodName));
			mapMembersToggle = parent.findViewById(R.id.tbPlacesMapMembers);
			mapMembersToggle.setOnClickListener(new MapMembersClickListener(this, GroupLayoutController.this, methodName));
			mapMembersToggle.setOnLongClickListener(new MapMembersLongClickListener(this, GroupLayoutController.this, methodName));
			placeBackToggle = parent.findViewById(R.id.tbPlaceBack);
			placeBackToggle.setVisibility(View.GONE);
			placeBackToggle.setOnClickListener(new PlaceBackClickListener(this, GroupLayoutController.this, methodName));
			placesBackToggle = parent.findViewById(R.id.tbPlacesBack);
			placesBackToggle.setVisibility(View.GONE);
			placesBackToggle.setOnClickListener(new PlacesBackClickListener(this, GroupLayoutController.this, methodName));
			placeStoryToggle = parent.findViewById(R.id.tbPlaceStory);
			placeStoryToggle.setOnClickListener(new PlaceStoryClickListener(this, GroupLayoutController.this, methodName));
			mapToggle = parent.findViewById(R.id.tbPlacesMapZZZ);
			mapToggle.setOnClickListener(new MapClickListener(this, GroupLayoutController.this, methodName));
			mapHomeToggle = parent.findViewById(R.id.tbPlacesMapHome);
			mapHomeToggle.setOnClickListener(new MapHomeClickListener(this, GroupLayoutController.this, methodName));
			mapHomeToggle.setChecked(false);
			navigationToggle = parent.findViewById(R.id.tbPlacesNavigation);
			navigationToggle.setOnClickListener(new NavigationClickListener(this, GroupLayoutController.this, methodName));
			journeyToggle = parent.findViewById(R.id.tbPlacesJourney);
			journeyToggle.setOnClickListener(new JourneyClickListener(this, GroupLayoutController.this, methodName));
			// The journey toggle is shown only while app.isCancelled is true.
			journeyToggle.setVisibility(!app.isCancelled ? View.GONE : View.VISIBLE);
			editGotoToggle = parent.findViewById(R.id.tbPlacesEditGotoPlace);
			editGotoToggle.setOnClickListener(new EditGotoPlaceClickListener(this, GroupLayoutController.this, methodName));
			clearGotoToggle = parent.findViewById(R.id.tbPlacesClearGotoPlace);
			clearGotoToggle.setOnClickListener(new ClearGotoPlaceClickListener(this, GroupLayoutController.this, methodName));
			clearGotoToggle.setVisibility(View.GONE);
			newGotoToggle = parent.findViewById(R.id.tbPlacesNewGotoPlace);
			newGotoToggle.setVisibility(View.GONE);

			gotoToggle = parent.findViewById(R.id.tbPlacesGoto);
			gotoToggle.setOnClickListener(new GotoClickListener(this, GroupLayoutController.this, methodName));
		}

		public void setMapHomePlace(Long newMapHomePlaceID) {
			String methodName = String.format(app.locale, "%s.SetMapHomePlace:[Group %d] ", "MemberIconsGrid", host.groupId);

			// Checks the tile whose place matches the new id and unchecks all others, so at most
			// one tile shows as home.
			int n = placesGrid.getChildCount();
			boolean found = false;
			Long oldMapHomePlaceID = mapHomePlaceId;
			for (int i = 0; i < n; i++) {
				// Each grid child must be a LinearLayout tagged with its ToggleButton, and that
				// toggle must be tagged with its PlaceRow. Any other child throws here, outside
				// the try blocks below.
				ToggleButton tb = (ToggleButton) ((LinearLayout) placesGrid.getChildAt(i)).getTag();
				LocalDatabase.GroupPlacesTable.PlaceRow rc = (LocalDatabase.GroupPlacesTable.PlaceRow) tb.getTag();
				if (newMapHomePlaceID.longValue() == rc.placeId.longValue()) {
					found = true;
					tb.setChecked(true);
					mapHomePlaceId = newMapHomePlaceID;
					mapHomePlace = rc;
				} else tb.setChecked(false);
				tb.invalidate();
			}
			try {
				// If the id is not in the grid and the grid is not empty, the outcome depends on
				// the id. A non-zero id is only logged, and the previous home stays. Zero makes
				// the first tile the default home. An empty grid changes nothing.
				if (!found) {
					if (n > 0) {
						if (newMapHomePlaceID != 0L)
							logger.log(methodName.concat("newMapHomePlaceID != 0 , but not found in places list"));
						else {
							LinearLayout ll = (LinearLayout) placesGrid.getChildAt(0);
							if (ll == null) logger.log(methodName.concat("ll == null"));
							else {
								ToggleButton tb = (ToggleButton) ll.getTag();
								if (tb == null) logger.log(methodName.concat("tb == null"));
								else {
									LocalDatabase.GroupPlacesTable.PlaceRow rc = (LocalDatabase.GroupPlacesTable.PlaceRow) tb.getTag();
									if (rc == null) logger.log(methodName.concat("rc == null"));
									else {
										mapHomePlaceId = rc.placeId;
										tb.setChecked(true);
										mapHomePlace = rc;
										logger.log(String.format(app.locale, "%s set default MapHomePlaceID=%d %s",
												methodName, mapHomePlaceId, rc.placeName));
										tb.invalidate();
									}
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				app.logException(methodName, ex, null);
			}
			try {
				// Compares longValue because Long objects compared with != would test identity.
				// The register is written only when the home id actually changed.
				if (mapHomePlaceId.longValue() != oldMapHomePlaceID.longValue()) {
					if (null == mapHomePlace)
						logger.log(String.format(app.locale, "%s Setting MapHomePlaceID=%d null",
								methodName, mapHomePlaceId));

					else logger.log(String.format(app.locale, "%s Setting MapHomePlaceID=%d %s",
							methodName, mapHomePlaceId, mapHomePlace.placeName));
					app.consentHelper.groupRegisterTable.setMapHomePlaceId(host.groupId, mapHomePlaceId);
				}
			} catch (Exception ex) {
				app.logException(methodName, ex, null);
			}
			// Runs even after a logged exception, so the menu always reflects the current state.
			renderMenuButtons();
		}

		public void navigateToPlace() {
			String methodName = String.format("%s.GroupSectionPlaces(%s).goto_sat_nav: ",
					"MemberIconsGrid", controller.myGroup.name);
			if (selectedPlace != null) {
				try {
					// An English locale with the user's country keeps %.7f printing a '.' decimal
					// separator. A comma there would run into the comma between the two
					// coordinates. For example, 51.5 and -0.12 become "q=51.5000000,-0.1200000".
					// Seven decimals is about a centimetre.
					Locale usr = new Locale("en", app.countryCode);
					Uri gmmIntentUri = Uri.parse(String.format(usr, "google.navigation:q=%.7f,%.7f",
							selectedPlace.latitude, selectedPlace.longitude));
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
					// Limits the intent to the Google Maps app. If it cannot be started, the
					// exception is caught and logged.
					mapIntent.setPackage("com.google.android.apps.maps");
					app.mainActivity.startActivity(mapIntent);
				} catch (Exception ex) {
					app.logException(methodName, ex, null);
				}
			}
		}

		public void open() {
			// If the listener has expired, the section is not opened and the layout is refreshed
			// instead. Both sides are UTC milliseconds.
			if (host.listener.expiresAt < logger.nowUtcMillis()) {
				refreshLayout();
				return;
			}
			JourneySection.this.header.setVisibility(View.VISIBLE);
			detail.setVisibility(View.VISIBLE);
			setViewWidth(header, ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(header, ViewGroup.LayoutParams.WRAP_CONTENT);
			expanded = true;
			// Clears the selection through the grid. selectedPlace is reset again after it, so
			// nothing stays selected even if a row has id 0.
			showDetail(0L, false);
			selectedPlace = null;
			// In goto mode, opening immediately triggers the place toggle's click handler with no
			// place selected.
			if (isGotoMode) placeToggle.performClick();
			host.settings.onSectionOpened();
			updateHeader();
			onGotoChanged();
		}

		public void onGotoChanged() {
			// Places are reloaded only when the change tracker is newer than the last reload.
			// lastUpdate starts at 0, so the first open after any recorded change reloads.
			if (app.consentHelper.changeTracker.lastChangeMillis > lastUpdate) {
				lastUpdate = app.consentHelper.changeTracker.lastChangeMillis;
				host.settings.reloadPlaces();
			}
			renderMenuButtons();
		}

		public void renderMenuButtons() {
			String methodName = String.format("%s.GroupSectionPlaces(%s).renderMenuButtons: ", "MemberIconsGrid", controller.myGroup.name);
			if (host.localGroup == null) {
				logger.log(methodName.concat("gp.rcl == null"));
				return;
			}
			// A null goto id becomes 0 before the "> 0L" test, which would otherwise throw on
			// unboxing null.
			if (host.localGroup.gotoPlaceId == null) {
				logger.log(methodName.concat("gp.rcl.GotoPlaceID == null, set GotoPlaceID = 0"));
				host.localGroup.gotoPlaceId = 0L;
			}
			if (host.localGroup.gotoPlaceId > 0L) {
				// With no stories, the goto line shows relative intervals. With stories, it shows
				// clock times.
				boolean full = !controller.hasStories;
				String menuText = String.format("%s\n%s",
						resources.getString(R.string.places_menu_goto), getGotoText(host.localGroup, full != false));
				logger.log(methodName.concat(menuText));

				editGotoToggle.setTextOn(menuText);
				editGotoToggle.setTextOff(menuText);
				editGotoToggle.setText(menuText);
				editGotoToggle.setVisibility(View.VISIBLE);
				clearGotoToggle.setVisibility(View.GONE);
				newGotoToggle.setVisibility(View.GONE);
			} else {
				editGotoToggle.setVisibility(View.GONE);
				clearGotoToggle.setVisibility(View.GONE);
			}

			if (null == selectedPlace) {
				editPlaceToggle.setVisibility(View.GONE);
				navigationToggle.setVisibility(View.GONE);
				mapToggle.setVisibility(View.VISIBLE);
				promptText.setVisibility(View.VISIBLE);
				placesGrid.setVisibility(View.VISIBLE);
				// An empty grid always prompts to add places. Otherwise goto mode takes precedence
				// over story mode, which takes precedence over plain selection.
				promptText.setText(placesGrid.getChildCount() > 0
						? isGotoMode
						? resources.getString(R.string.places_select_place_goto)
						: isStoryMode
						? resources.getString(R.string.places_select_place_story)
						: resources.getString(R.string.places_select_place)
						: resources.getString(R.string.places_add_some_places));
				allPlacesText.setVisibility(isStoryMode ? View.VISIBLE : View.GONE);
				promptGrid.setVisibility(View.VISIBLE);
				placeLayout.setVisibility(View.GONE);
				menuGrid.setVisibility(View.GONE);
				placeToggle.setChecked(false);
			} else {
				editPlaceToggle.setVisibility(View.VISIBLE);
				navigationToggle.setVisibility(View.VISIBLE);
				mapToggle.setVisibility(View.VISIBLE);
				promptText.setVisibility(View.VISIBLE);
				promptGrid.setVisibility(View.VISIBLE);
				placesGrid.setVisibility(View.VISIBLE);
				placeLayout.setVisibility(View.GONE);
				menuGrid.setVisibility(View.GONE);
				placeToggle.setTextOn(selectedPlace.placeName);
				placeToggle.setText(selectedPlace.placeName);
				app.setToggleIcon(placeToggle, selectedPlace.icon);
				placeToggle.setChecked(true);
				host.settings.styleToggle(placeToggle, app.theme.placeToggleStyle);
			}
			// Keeps the toggle's tag equal to the selected row, or null, after every render.
			placeToggle.setTag(null != selectedPlace ? selectedPlace : null);
		}

		/**
		 * Builds the place name and, when an ETA exists, a second line. A future ETA shows "eta"
		 * plus time remaining or clock time. A past ETA shows "late" plus overdue interval, or
		 * "due" plus clock time. A null ETA gives the name only. Any exception yields the
		 * goto_bad_goto text instead.
		 */
		String getGotoText(LocalDatabase.GroupRegisterLocalTable.GroupRegisterLocalRow rcl, boolean includeLate) {
			String methodName = String.format("%s.toStringGoto: ", "MemberIconsGrid");
			StringBuilder sb = new StringBuilder();
			try {
				sb.append(String.format("%s", rcl.gotoPlaceName));
				if (rcl.gotoEtaMillis != null) {
					sb.append("\n");
					long nowMs = logger.nowUtcMillis();
					if (rcl.gotoEtaMillis > nowMs)
						sb.append(includeLate
								? String.format("%s %s",
								resources.getString(R.string.goto_eta),
								logger.formatInterval(nowMs, rcl.gotoEtaMillis))
								: String.format("%s %s",
								resources.getString(R.string.goto_eta),
								logger.formatRecentAt(new Timestamp(rcl.gotoEtaMillis),
										"?????", "HH:mm", "MMM dd")));
					else
						sb.append(includeLate
								? String.format("%s %s",
								resources.getString(R.string.goto_late),
								logger.formatInterval(rcl.gotoEtaMillis, nowMs))
								: String.format("%s %s",
								resources.getString(R.string.goto_due),
								logger.formatRecentAt(new Timestamp(rcl.gotoEtaMillis),
										"?????", "HH:mm", "MMM dd")));
				}
			} catch (Exception ex) {
				app.logException(methodName, ex, null);
				return resources.getString(R.string.goto_bad_goto);
			}
			return sb.toString();
		}

		public void refreshSelection() {
			showDetail(selectedPlaceId, false);
		}

		/**
		 * Selection is by place id. An id matching no tile leaves selectedPlace null. The id
		 * itself is kept for refreshSelection.
		 */
		public void showDetail(Long placeID, boolean show) {
			int n = placesGrid.getChildCount();
			selectedPlaceId = placeID;
			selectedPlace = null;
			for (int i = 0; i < n; i++) {
				ToggleButton tb = (ToggleButton) ((LinearLayout) placesGrid.getChildAt(i)).getTag();
				LocalDatabase.GroupPlacesTable.PlaceRow rc = (LocalDatabase.GroupPlacesTable.PlaceRow) tb.getTag();
				// The else binds to the inner "if (show)". On a match, show=true clicks the tile
				// and leaves selectedPlace null. show=false records the row without clicking.
				if (selectedPlaceId.longValue() == rc.placeId.longValue()) if (show) tb.performClick(); else selectedPlace = rc;
				tb.invalidate();
			}
			renderMenuButtons();
		}

		/**
		 * Back is consumed only while the section is expanded, which then refreshes the layout.
		 */
		public boolean onBackPressed() {
			if (this.expanded) {
				refreshLayout();
				return true;
			} else return false;
		}

		public void updateHeader() {
			if (this.detail.getVisibility() == View.VISIBLE) {
				closedTitle.setVisibility(View.GONE);
				closedHeader.setVisibility(View.GONE);
				openTitle.setVisibility(View.GONE);
			} else {
				openTitle.setVisibility(View.GONE);
				closedTitle.setVisibility(View.VISIBLE);
				closedHeader.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Keeps both header labels and the title field in step.
		 */
		public void setTitle(String title_) {
			openTitle.setText(title_);
			closedTitle.setText(title_);
			title = title_;
		}
	}

}
