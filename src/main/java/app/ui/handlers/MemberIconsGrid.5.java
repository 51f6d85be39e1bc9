package app.ui.handlers;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.gridlayout.widget.GridLayout;
import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Holds the sections of a group, among them the story section with its event filters.
 */
public class MemberIconsGrid {

    public DetailSection storySection = null;
    public IconsSection iconsSection = null;
	public Lev_ThisApplication app;
	public DateTimeHelper logger;
    /** the controller */
    public GroupPage controller;
	public Resources resources;
    public LinearLayout blankPanel;
    public LinearLayout headerLayout;
    public LinearLayout contentLayout;



	public class SectionBase {
		public boolean expanded = false;
		public LevActivity_Main.MobilityGroup host;
		public String title = "";
		public Drawable icon = null;
		public boolean selected = false;
		public boolean enabled = false;
	}




    /**
     * The constructor reads resources, app, logger and controller from the enclosing
     * MemberIconsGrid, so those must be set before a section is created.
     */
    public class DetailSection extends SectionBase {
        public LinearLayout detailLayout;

		public ToggleButton filterNewButton;
		public ToggleButton showAllButton;
		public ToggleButton ackAllButton;

		public DetailSection(ViewGroup parent, LevActivity_Main.MobilityGroup group) {
            String TAG = String.format("%s.GroupSectionStory: ", "MemberIconsGrid");
            DetailSection detail = this;

			title = resources.getString(R.string.section_story);

			this.host=group;
			this.parentView=parent;

			sectionLayout = (LinearLayout)parent.findViewById(R.id.llGroupSectionStory);
			sectionLayout.setVisibility(View.VISIBLE);
			sectionLayout.setOnClickListener(new GroupSectionStoryClickListener(detail,MemberIconsGrid.this,TAG));
			sectionLayout.setOnLongClickListener(new StorySectionLongClickListener(detail,MemberIconsGrid.this,TAG));

			detailLayout = (LinearLayout)parent.findViewById(R.id.llGroupSectionStoryDetail);
			detailLayout.setOnClickListener(new EmptyClickListener4(detail,MemberIconsGrid.this));
			detailLayout.setVisibility(View.GONE);

			menuLayout = (LinearLayout)parent.findViewById(R.id.llGroupSectionStoryMenu);
			menuLayout.setVisibility(View.GONE);

			headerClosedLayout = (RelativeLayout)parent.findViewById(R.id.rlGroupSectionStoryHeaderClosed);
			headerClosedLayout.setVisibility(View.VISIBLE);

			headerClosedText = (TextView)parent.findViewById(R.id.txtGroupSectionStoryHeaderClosed);
			headerClosedText.setVisibility(View.VISIBLE);

			headerOpenText = (TextView)parent.findViewById(R.id.txtGroupSectionStoryHeaderOpen);
			headerOpenText.setVisibility(View.VISIBLE);

			unackAlertClosedLayout = (RelativeLayout)parent.findViewById(R.id.rlGroupSectionStoryHeaderUnackAlertClosed);
			unackAlertClosedLayout.setVisibility(View.GONE);
			unackClosedLayout = (RelativeLayout)parent.findViewById(R.id.rlGroupSectionStoryHeaderUnackClosed);
			unackClosedLayout.setVisibility(View.GONE);
			unackAlertClosedText = (TextView)parent.findViewById(R.id.txtGroupSectionStoryHeaderUnackAlertClosed);
			unackAlertClosedText.setVisibility(View.GONE);
			unackClosedText = (TextView)parent.findViewById(R.id.txtGroupSectionStoryHeaderUnackClosed);
			unackClosedText.setVisibility(View.GONE);
			unackOpenText = (TextView)parent.findViewById(R.id.txtGroupSectionStoryHeaderUnackOpen);
			unackOpenText.setVisibility(View.GONE);


			// Index 0 is the left compound drawable and may be null. The title read from the view
			// replaces the resource string assigned earlier.
			Drawable[] drws = headerOpenText.getCompoundDrawables();
			icon = drws[0];
			title = headerOpenText.getText().toString();

			filterNewButton = (ToggleButton)parent.findViewById(R.id.tbFilterNewGroupStory);
			filterNewButton.setVisibility(View.GONE);
			filterNewButton.setChecked(false);
			filterNewButton.setOnClickListener(new ToggleRefreshListener(detail,MemberIconsGrid.this));
			showAllButton = (ToggleButton)parent.findViewById(R.id.tbShowAllGroupStory);
			showAllButton.setVisibility(View.GONE);
			showAllButton.setChecked(true);
			showAllButton.setOnClickListener(new ToggleRefreshListener2(detail,MemberIconsGrid.this));
			ackAllButton = (ToggleButton)parent.findViewById(R.id.tbAckAllGroupStory);
			ackAllButton.setOnClickListener(new ResetClickListener3(detail,MemberIconsGrid.this));

			filtersRow = (TableRow)parent.findViewById(R.id.trGroupSectionStoryFilters);
			filtersRow.setVisibility(View.GONE);

			filterMemberText = (TextView)parent.findViewById(R.id.txtFilterGroupStoryByMember);
			filterMemberText.setText("");
			filterMemberText.setVisibility(View.GONE);
			filterOffButton = (ToggleButton)parent.findViewById(R.id.tbFilterGroupStoryOff);
			filterOffButton.setChecked(false);
			filterOffButton.setVisibility(View.GONE);
			filterOffButton.setOnClickListener(new EditModeClickListener(detail,MemberIconsGrid.this));

			backButton = (ToggleButton)parent.findViewById(R.id.tbStoryBack);
			backButton.setVisibility(View.GONE);
			backButton.setOnClickListener(new StoryBackClickListener(detail,MemberIconsGrid.this,TAG));
			backButton2 = (ToggleButton)parent.findViewById(R.id.tbStoryBack2);
			backButton2.setVisibility(View.GONE);
			backButton2.setOnClickListener(new StoryBackListener(detail,MemberIconsGrid.this,TAG));
			filterMemberButton =  (ToggleButton)parent.findViewById(R.id.tbFilterGroupStoryByMember);
			// The same text is used for off, on and the current label, so the button caption does
			// not change when it is toggled.
			String txt = app.userMode ? resources.getString(R.string.story_filter_user) : resources.getString(R.string.story_filter_member);

			filterMemberButton.setTextOff(txt);
			filterMemberButton.setTextOn(txt);
			filterMemberButton.setText(txt);
			filterMemberButton.setChecked(false);
			filterMemberButton.setOnClickListener(new ShowPanelClickListener(detail,MemberIconsGrid.this));
			filterPlaceText = (TextView)parent.findViewById(R.id.txtFilterGroupStoryByPlace);
			filterPlaceText.setText("");
			filterPlaceText.setVisibility(View.GONE);
			filterPlaceButton =  (ToggleButton)parent.findViewById(R.id.tbFilterGroupStoryByPlace);
			filterPlaceButton.setChecked(false);
			filterPlaceButton.setOnClickListener(new StoryOpenClickListener(detail,MemberIconsGrid.this));
			filterTypeText =  (TextView)parent.findViewById(R.id.txtFilterGroupStoryByType);
			filterTypeText.setVisibility(View.GONE);
			filterTypeButton =  (ToggleButton)parent.findViewById(R.id.tbFilterGroupStoryByType);
			filterTypeButton.setChecked(false);
			filterTypeButton.setOnClickListener(new FilterToggleListener(detail,MemberIconsGrid.this));

			filtersLayout = (LinearLayout)parent.findViewById(R.id.llGroupSectionStoryFilters);
			filtersLayout.setVisibility(View.GONE);


			filterButton = (ToggleButton)parent.findViewById(R.id.tbFilterGroupStory);
			filterButton.setOnClickListener(new ToggleSectionListener(detail,MemberIconsGrid.this));
			filterGroupLayout = (LinearLayout)parent.findViewById(R.id.llFilterGroupStory);
			filterGroupLayout.setVisibility(View.VISIBLE);
			filterByLayout = (LinearLayout)parent.findViewById(R.id.llFilterGroupStoryBy);
			filterByLayout.setVisibility(View.GONE);
			typeGrid = (GridLayout)parent.findViewById(R.id.gridFilterGroupStoryByType);
			typeGrid.setVisibility(View.VISIBLE);
			typeLayout = (LinearLayout)parent.findViewById(R.id.llFilterGroupStoryByType);
			typeLayout.setVisibility(View.GONE);

			eventType200Button=(ToggleButton)parent.findViewById(R.id.tbEventType200);
			eventType200Button.setOnClickListener(new ActionClickListener(detail,MemberIconsGrid.this));
			eventType151Button=(ToggleButton)parent.findViewById(R.id.tbEventType151);
			eventType151Button.setOnClickListener(new DelegateClickListener(detail,MemberIconsGrid.this));
			eventType115Button=(ToggleButton)parent.findViewById(R.id.tbEventType115);
			eventType115Button.setOnClickListener(new ForwardingClickListener(detail,MemberIconsGrid.this));
			eventType116Button=(ToggleButton)parent.findViewById(R.id.tbEventType116);
			eventType116Button.setOnClickListener(new ActionClickListener2(detail,MemberIconsGrid.this));
			eventType118Button=(ToggleButton)parent.findViewById(R.id.tbEventType118);
			eventType118Button.setOnClickListener(new DismissClickListener(detail,MemberIconsGrid.this));
			eventType152Button=(ToggleButton)parent.findViewById(R.id.tbEventType152);
			eventType152Button.setOnClickListener(new DismissClickListener2(detail,MemberIconsGrid.this));
			eventType120Button=(ToggleButton)parent.findViewById(R.id.tbEventType120);
			eventType120Button.setOnClickListener(new DeviceRefreshClickListener(detail,MemberIconsGrid.this));
			eventType121Button=(ToggleButton)parent.findViewById(R.id.tbEventType121);
			eventType121Button.setOnClickListener(new ActionClickListener4(detail,MemberIconsGrid.this));
			eventType123Button=(ToggleButton)parent.findViewById(R.id.tbEventType123);
			eventType123Button.setOnClickListener(new RefreshClick(detail,MemberIconsGrid.this));
			eventType125Button=(ToggleButton)parent.findViewById(R.id.tbEventType125);
			eventType125Button.setOnClickListener(new ActionClickListener5(detail,MemberIconsGrid.this));
			eventType129Button=(ToggleButton)parent.findViewById(R.id.tbEventType129);
			eventType129Button.setOnClickListener(new ButtonClickListener(detail,MemberIconsGrid.this));
			eventType131Button=(ToggleButton)parent.findViewById(R.id.tbEventType131);
			eventType131Button.setOnClickListener(new RefreshClickListener(detail,MemberIconsGrid.this));

			typeDefaultButton=(ToggleButton)parent.findViewById(R.id.tbFilterGroupStoryByTypeDefault);
			typeDefaultButton.setChecked(false);
			typeDefaultButton.setOnClickListener(new ResetClickListener(detail,MemberIconsGrid.this));
			typeAllButton=(ToggleButton)parent.findViewById(R.id.tbFilterGroupStoryByTypeAll);
			typeAllButton.setChecked(false);
			typeAllButton.setOnClickListener(new GroupToggleListener(detail,MemberIconsGrid.this));
			typeNoneButton=(ToggleButton)parent.findViewById(R.id.tbFilterGroupStoryByTypeNone);
			typeNoneButton.setChecked(false);
			typeNoneButton.setOnClickListener(new ResetToggleClickListener(detail,MemberIconsGrid.this));
			typeGoButton=(ToggleButton)parent.findViewById(R.id.tbFilterGroupStoryByTypeGo);
			typeGoButton.setVisibility(View.VISIBLE);
			typeGoButton.setChecked(false);
			typeGoButton.setOnClickListener(new ResetClickListener2(detail,MemberIconsGrid.this));
			filterPromptText = (TextView)parent.findViewById(R.id.txtFilterGroupStoryPrompt);
			filterPromptText.setVisibility(View.GONE);

			filterWhereText=(TextView)parent.findViewById(R.id.txtFilterGroupStoryWhere);
			// whereClause is still "" here, since prepareStoryEventFilters has not yet run.
			filterWhereText.setText(whereClause);
			filterWhereText.setVisibility(View.GONE);
			filterText=(TextView)parent.findViewById(R.id.txtFilterGroupStory);
			filterText.setText(whereClause);
			filterText.setVisibility(View.GONE);

			eventsLayout=(LinearLayout)parent.findViewById(R.id.llStoryEvents);
			// removeAllViewsInLayout does not request a layout pass itself, hence the invalidate
			// that follows.
			eventsLayout.removeAllViewsInLayout();
			eventsLayout.setVisibility(View.VISIBLE);
			eventsLayout.invalidate();

			// Keep these two calls after every findViewById above. selectDefaultEventTypes ends in
			// syncFilterToggles, which needs the four filter toggles, and prepareStoryEventFilters
			// writes to the filter rows and texts; calling either earlier hits a null field.
			selectDefaultEventTypes();
			prepareStoryEventFilters();

			logger.log(TAG + "AndFilterEventTypeList=" + eventTypeList);
			logger.log(TAG + "AndFilterWhere=" + whereClause);

		}

		public void ackAllEvents() {
			String TAG = "MemberIconsGrid" + ".AckAllGroupEvents: ";
			// Unacknowledged state is reset and refreshed only when the store reports success. The
			// story list is reloaded either way.
			boolean consentAll = app.consentHelper.eventStore.ackEvents(null, host.groupId, logger.nowUtcMillis(), null);
			if (consentAll) {
				app.resetGroupUnackState(host.groupId);

				app.refreshUnackState(TAG);
			}

			controller.loadMyStoryEvents();
		}


		/**
		 * A null memberId or placeId means no filter on that field; the names are only shown as
		 * labels.
		 */
		public Long memberId=null;
		public String memberName="";
		public Long placeId=null;
		public String placeName="";
		public String placeIconKey="";
		/**
		 * This holds comma-separated button tags. Empty means no restriction on event type.
		 */
		public String eventTypeList="";
		/**
		 * An " AND "-prefixed SQL fragment built by prepareStoryEventFilters; empty when no filter
		 * is set.
		 */
		public String whereClause="";

		/**
		 * Rebuilds whereClause as a fragment where every condition starts with " AND ", so it is
		 * appended to an existing WHERE. With memberId 7, placeId 3 and list "200,151" it reads "
		 * AND ( RegGroupMemberID = 7 OR ObjectRegGroupMemberID = 7) AND PlaceID = 3 AND EventType
		 * IN (200,151)". With no filter set it is "".
		 */
		public void prepareStoryEventFilters() {
			String TAG = String.format("%s.GroupSectionStory.PrepareStoryEventFilters: ", "MemberIconsGrid");

			StringBuilder boxWhere = new StringBuilder(); //where part of the list query
			StringBuilder boxFilter = new StringBuilder(); //textual part of the query for display

			// The row starts hidden and is shown only by a filter that is set, so it stays hidden
			// when no filter is active.
			filtersRow.setVisibility(View.GONE);

			if (memberId!=null) {
				boxWhere.append(String.format(app.sqlFormat, " AND ( RegGroupMemberID = %d OR ObjectRegGroupMemberID = %d)", memberId, memberId));
				boxFilter.append(String.format("member=%s", memberName ));
				filterMemberText.setText(memberName);
				filterMemberText.setVisibility(View.VISIBLE);
				filtersRow.setVisibility(View.VISIBLE);
				// The toggles are only checked here, never cleared in the else branches;
				// syncFilterToggles is what turns them off.
				filterMemberButton.setChecked(true);
			}
			else {
				filterMemberText.setText("");
				filterMemberText.setVisibility(View.GONE);
			}
			if (placeId!=null) {
				boxWhere.append(String.format(app.sqlFormat, " AND PlaceID = %d", placeId ));
				if (boxFilter.length() > 0) {
					boxFilter.append(" AND ");
				}
				boxFilter.append(String.format("place=%s", placeName ));
				filterPlaceText.setText(placeName);
				// Only null falls back to the default key; an empty key is passed to getIcon
				// unchanged.
				if (placeIconKey == null) {
					placeIconKey = "map_geofence_32";
                }
				controller.setLeftDrawable(filterPlaceText, app.iconSet.getIcon(placeIconKey));
				filterPlaceText.setVisibility(View.VISIBLE);
				filtersRow.setVisibility(View.VISIBLE);
				filterPlaceButton.setChecked(true);
			}
			else {
				filterPlaceText.setText("");
				filterPlaceText.setVisibility(View.GONE);
			}
			logger.log(TAG + "AndFilterEventTypeList=" + eventTypeList);
			if (eventTypeList.length()>0) {
				// The list goes into the clause as it is, so it must hold only the comma-separated
				// button tags built by collectFilterEventTypes.
				boxWhere.append(String.format( " AND EventType IN (%s)", eventTypeList) );
				if (boxFilter.length() > 0) {
					boxFilter.append(" AND ");
				}
				boxFilter.append(String.format("EventType IN (%s)", eventTypeList));
				filterTypeText.setVisibility(View.VISIBLE);
				filtersRow.setVisibility(View.VISIBLE);
				filterTypeButton.setChecked(true);
			}
			else {
				filterTypeText.setVisibility(View.GONE);
			}

			String andwhere = boxWhere.toString();
			logger.log(String.format("%s andwhere = %s", TAG, andwhere));
			String andfilter = boxFilter.toString();
			logger.log(String.format("%s andfilter = %s", TAG, andfilter));

			whereClause=andwhere;
			filterWhereText.setText(andwhere);
			filterWhereText.setVisibility(View.GONE);
			filterText.setText(andfilter);
			filterText.setVisibility(View.GONE);

			filterPromptText.setVisibility(View.GONE);
		}

		/** Builds the event type list from the checked type buttons; an empty list means all types. */
		public void collectFilterEventTypes() {
			String TAG = String.format("%s.GroupSectionStory.getFilterEventTypes: ", "MemberIconsGrid");
			StringBuilder box = new StringBuilder();

			boolean allTypes = true;

			if (eventType200Button.isChecked()) {
				box.append(",");
				box.append((String)eventType200Button.getTag());
			} else {
				allTypes = false;
			}
			if (eventType151Button.isChecked()) {
				box.append(",");
				box.append((String)eventType151Button.getTag());
			} else {
				allTypes = false;
			}
			if (eventType115Button.isChecked()) {
				box.append(",");
				box.append((String)eventType115Button.getTag());
			} else {
				allTypes = false;
			}
			if (eventType116Button.isChecked()) {
				box.append(",");
				box.append((String)eventType116Button.getTag());
			} else {
				allTypes = false;
			}
			if (eventType118Button.isChecked()) {
				box.append(",");
				box.append((String)eventType118Button.getTag());
			} else {
				allTypes = false;
			}
			if (eventType152Button.isChecked()) {
				box.append(",");
				box.append((String)eventType152Button.getTag());
			} else {
				allTypes = false;
			}
			if (eventType120Button.isChecked()) {
				box.append(",");
				box.append((String)eventType120Button.getTag());
			} else {
				allTypes = false;
			}
			if (eventType121Button.isChecked()) {
				box.append(",");
				box.append((String)eventType121Button.getTag());
			} else {
				allTypes = false;
			}
			if (eventType123Button.isChecked()) {
				box.append(",");
				box.append((String)eventType123Button.getTag());
			} else {
				allTypes = false;
			}
			if (eventType125Button.isChecked()) {
				box.append(",");
				box.append((String)eventType125Button.getTag());
			} else {
				allTypes = false;
			}
			if (eventType129Button.isChecked()) {
				box.append(",");
				box.append((String)eventType129Button.getTag());
			} else {
				allTypes = false;
			}
			if (eventType131Button.isChecked()) {
				box.append(",");
				box.append((String)eventType131Button.getTag());
			} else {
				allTypes = false;
			}
			// When all twelve buttons are checked, the list is emptied so no EventType clause is
			// added. When none are checked, the list is empty too, because box stays empty.
			if (allTypes) {
				eventTypeList = "";
			} else {
				eventTypeList = box.toString();
				// Only the first comma is removed, and it is always the leading one, so the
				// separators between tags stay.
				if (eventTypeList.startsWith(",")) {
					eventTypeList = eventTypeList.replaceFirst(",", "");
				}
			}

			logger.log(TAG + "AndFilterEventTypeList=" + eventTypeList);
			logger.log(TAG + "AndFilterWhere=" + whereClause);
			this.syncFilterToggles();
		}

		public void openSection() {

			// Once validUntil is earlier than now, opening acknowledges everything and runs
			// refreshLayout instead. No heartbeat is set, the section is not expanded and the
			// story is not marked as opened.
			if (host.listener.validUntil < logger.nowUtcMillis()) {
				ackAllEvents();
				refreshLayout();
				return;
			}

			String TAG = String.format("%s.GroupSectionStory.openSection: ", "MemberIconsGrid");

			// The extra heartbeat is requested only while a monitor service is bound; without one
			// the section still opens.
			if (app.monitorService!=null) {
				logger.log(TAG + "extra HeartbeatStart");
                app.monitorService.setExtraHeartbeat(true);
			}

			sectionLayout.setVisibility(View.VISIBLE);
			detailLayout.setVisibility(View.VISIBLE);
			setViewWidth(sectionLayout, ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(sectionLayout, ViewGroup.LayoutParams.WRAP_CONTENT);
			expanded = true;

			controller.loadMyStoryEvents();

			host.settings.markStoryOpened();

			// This reads detailLayout's visibility, so it must run after detailLayout is made
			// visible above.
			updateSectionVisibility();
		}

		/**
		 * Returns true when the section was expanded and has been handed to refreshLayout, and
		 * false when there was nothing to collapse.
		 */
		public boolean tryCollapse() {
			if (expanded) {
				refreshLayout();
				return true;
			}
			return false;
		}

		/**
		 * The off toggle is checked only when no member, no place and no type filter is active.
		 */
		public void syncFilterToggles() {
			filterMemberButton.setChecked(memberId!=null);
			filterPlaceButton.setChecked(placeId!=null);
			filterTypeButton.setChecked(eventTypeList.length()>0);
			filterOffButton.setChecked(memberId==null && placeId==null && eventTypeList.length()==0);
		}

		public void updateSectionVisibility() {
			// This local shadows the expanded field. The header state follows the detail view's
			// visibility, not the flag.
			boolean expanded = detailLayout.getVisibility() == View.VISIBLE;
			if (expanded) {
				headerClosedText.setVisibility(View.GONE);
				headerClosedLayout.setVisibility(View.GONE);
				unackAlertClosedText.setVisibility(View.GONE);
				unackClosedText.setVisibility(View.GONE);
				unackAlertClosedLayout.setVisibility(View.GONE);
				unackClosedLayout.setVisibility(View.GONE);
				headerOpenText.setVisibility(View.GONE);
				long total = unackTotal;
				int unackSign = total < 0L ? -1 : total == 0L ? 0 : 1;
				unackOpenText.setVisibility(View.GONE);
			}
			else {
				headerOpenText.setVisibility(View.GONE);
				unackOpenText.setVisibility(View.GONE);
				headerClosedText.setVisibility(View.VISIBLE);
				headerClosedLayout.setVisibility(View.VISIBLE);
				// An alert badge needs both unacknowledged events and an oldestUnackTime above
				// zero. Otherwise the plain badge shows, and the return keeps unackClosedLayout
				// visible past the final hide below.
				if (unackTotal > 0) {
					if (oldestUnackTime > 0) {
						unackAlertClosedText.setVisibility(View.VISIBLE);
						unackClosedText.setVisibility(View.GONE);
						unackAlertClosedLayout.setVisibility(View.VISIBLE);
					}
					else {
						unackAlertClosedText.setVisibility(View.GONE);
						unackClosedText.setVisibility(View.VISIBLE);
						unackAlertClosedLayout.setVisibility(View.GONE);
						unackClosedLayout.setVisibility(View.VISIBLE);
						return;
					}
				}
				else {
					unackAlertClosedText.setVisibility(View.GONE);
					unackClosedText.setVisibility(View.GONE);
					unackAlertClosedLayout.setVisibility(View.GONE);
				}
				// This is reached on the alert and zero-count paths only, so the plain badge
				// layout is hidden on both.
				unackClosedLayout.setVisibility(View.GONE);
			}
		}




        /**
         * Both true and false leave eventTypeList empty: all checked means every type, and none
         * checked adds nothing. Only the list and toggles are recomputed, not whereClause.
         */
        public void setAllEventTypes(boolean selected) {
            eventType200Button.setChecked(selected);
            eventType151Button.setChecked(selected);
            eventType115Button.setChecked(selected);
            eventType116Button.setChecked(selected);
            eventType118Button.setChecked(selected);
            eventType152Button.setChecked(selected);
            eventType120Button.setChecked(selected);
            eventType121Button.setChecked(selected);
            eventType123Button.setChecked(selected);
            eventType125Button.setChecked(selected);
            eventType129Button.setChecked(selected);
            eventType131Button.setChecked(selected);

            collectFilterEventTypes();
        }
        /**
         * The defaults check every type except 123 and 125, so the resulting list holds ten tags
         * and the type filter is active.
         */
        public void selectDefaultEventTypes() {
            eventType200Button.setChecked(true);
            eventType151Button.setChecked(true);
            eventType115Button.setChecked(true);
            eventType116Button.setChecked(true);
            eventType118Button.setChecked(true);
            eventType152Button.setChecked(true);
            eventType120Button.setChecked(true);
            eventType121Button.setChecked(true);
            eventType123Button.setChecked(false);
            eventType125Button.setChecked(false);
            eventType129Button.setChecked(true);
            eventType131Button.setChecked(true);
            collectFilterEventTypes();
        }

        public long unackAlertCount=0;
        public long unackCount=0;

        public long lastSeenTime=0;
        public long lastAckTime=0;
        /**
         * Positive means unacknowledged events exist; only a positive value shows a closed-header
         * badge.
         */
        public long unackTotal=0;
        public long alertTime=0;
        /**
         * Above zero selects the alert badge rather than the plain one while the section is
         * closed.
         */
        public long oldestUnackTime=0;

        public LinearLayout sectionLayout;
        public RelativeLayout headerClosedLayout = null;
        public RelativeLayout unackAlertClosedLayout = null;
        public RelativeLayout unackClosedLayout = null;
        public LinearLayout menuLayout;

        public TextView headerClosedText = null;
        public TextView headerOpenText = null;
        public ViewGroup parentView;
        public TextView unackAlertClosedText = null;
        public TextView unackClosedText = null;
        public TextView unackOpenText = null;
        public LinearLayout filtersLayout;
        public LinearLayout filterGroupLayout;
        public LinearLayout filterByLayout;
        public TextView filterPromptText = null;
        public TextView filterText = null;
        public TextView filterWhereText = null;
        public TextView filterMemberText;
        public TextView filterPlaceText;
        public TextView filterTypeText;
        public TableRow filtersRow;
        public LinearLayout eventsLayout;

        public LinearLayout typeLayout;

        public GridLayout typeGrid;

        public ToggleButton filterButton;
        public ToggleButton filterOffButton;

        public ToggleButton filterMemberButton;
        public ToggleButton filterPlaceButton;
        public ToggleButton filterTypeButton;

        public ToggleButton typeDefaultButton;
        public ToggleButton typeGoButton;
        public ToggleButton typeNoneButton;
        public ToggleButton typeAllButton;

        public ToggleButton eventType200Button;
        public ToggleButton eventType151Button;
        public ToggleButton eventType115Button;
        public ToggleButton eventType116Button;
        public ToggleButton eventType118Button;
        public ToggleButton eventType152Button;
        public ToggleButton eventType120Button;
        public ToggleButton eventType121Button;
        public ToggleButton eventType123Button;
        public ToggleButton eventType125Button;
        public ToggleButton eventType129Button;
        public ToggleButton eventType131Button;

        public ToggleButton backButton;

        public ToggleButton backButton2;
    }

}
