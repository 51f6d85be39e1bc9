package app.ui.handlers;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public class GroupLayoutController {
    public Lev_ThisApplication app;
    public GroupPage controller;
    public DateTimeHelper logger;

    public LinearLayout contentLayout2;
    public LinearLayout headerLayout2;

    public Resources resources;
    public DetailSection statusSection = null;
    public AllMembersSection memberSection = null;

    /**
     * Tasks section of the group page. It holds the views found under the parent it was built
     * with, plus the filter state and the task counts shown in the header.
     */
    public class AppAccessSection extends SectionBase {
        public ViewGroup parentView;
        public LinearLayout sectionHeaderLayout;
        public LinearLayout sectionDetailLayout;

        public GridLayout menuGrid;
        public ToggleButton backButton;
        public ToggleButton editTasksButton;
        public ToggleButton filterByMemberButton;

        public RelativeLayout headerClosedLayout = null;
        public TextView headerClosedText = null;
        public TextView headerOpenText = null;
        public RelativeLayout unackAlertClosedLayout = null;
        public RelativeLayout unackClosedLayout = null;
        public TextView unackAlertClosedText = null;
        public TextView unackClosedText = null;
        public TextView unackOpenText = null;

        public TableRow filtersRow;
        public TextView filterMemberText;
        public TextView filterPlaceText;
        public TextView filterTypeText;
        public LinearLayout filtersLayout;
        public TextView filterPromptText = null;
        public TextView filterWhereText = null;
        public TextView filterGroupTasksText = null;
        public ToggleButton filterTasksButton;

        public LinearLayout memberLayout;
        public RelativeLayout memberButtonLayout;
        public ToggleButton memberButton;
        public ImageView memberImage;
        public TextView devicePrivateText;
        public TextView memberLabelText;
        public TextView deviceOwnerText;
        public TextView deviceDistanceText;
        public TextView locationPrivateText;

        public TextView myTasksText;
        public TextView myTasksDueText;
        public TextView myTasksEndedText;
        public TextView myTasksScheduledText;
        public TextView myTasksNotScheduledText;
        public LinearLayout myTasksDueLayout;
        public LinearLayout myTasksEndedLayout;
        public LinearLayout myTasksScheduledLayout;
        public LinearLayout myTasksNotScheduledLayout;

        public TextView otherTasksText;
        public LinearLayout otherTasksLayout;
        public TextView disabledTasksText;
        public LinearLayout disabledTasksLayout;

        public String sectionTitle = "";
        public String filterEventType = "";
        public String filterWhere = "";
        /**
         * Per-category task counts; they start at zero until tasks are loaded.
         */
        public long dueCount=0;
        public long endedCount=0;
        public long scheduledCount=0;
        public long notScheduledCount=0;
        public long unackCount=0;

        /**
         * Runs as an inner class of GroupLayoutController, so resources, app and logger on the
         * outer instance must already be set before construction. Otherwise the first use of
         * resources throws.
         */
        public AppAccessSection(ViewGroup parent, final LevActivity_Main.GroupRecord group2) {
            // Section for Tasks.
            final String A = String.format("%s.GroupSectionTasks: ", "MemberIconsGrid");

            this.title = resources.getString(R.string.section_tasks);
            this.host = group2;
            this.parentView = parent;
            int minDim=app.getMinScreenDimensionDp();

            sectionHeaderLayout = parent.findViewById(R.id.llGroupSectionTasks);
            sectionHeaderLayout.setVisibility(View.VISIBLE);
            sectionHeaderLayout.setOnClickListener(new TasksToggleListener(this, GroupLayoutController.this, A));
            sectionHeaderLayout.setOnLongClickListener(new TasksLongClickListener(this, GroupLayoutController.this, A));

            sectionDetailLayout = parent.findViewById(R.id.llGroupSectionTasksDetail);
            sectionDetailLayout.setOnClickListener(new EmptyClickListener(this, GroupLayoutController.this));
            // The detail starts hidden, so a new section is always closed until openSection()
            // runs.
            sectionDetailLayout.setVisibility(View.GONE);

            // Number of menu columns depends on the smaller screen dimension.
            menuGrid = parent.findViewById(R.id.gridGroupSectionTasksMenu);
            // Integer division by 104 gives one column per 104 dp of the smaller screen side, so
            // 360 dp gives 3 columns and 600 dp gives 5.
            menuGrid.setColumnCount(minDim/104);
            menuGrid.setVisibility(View.VISIBLE);

            backButton = parent.findViewById(R.id.tbTasksBack);
            backButton.setVisibility(View.GONE);
            backButton.setOnClickListener(new TasksBackClickListener(this, GroupLayoutController.this, A));

            editTasksButton = parent.findViewById(R.id.tbTasksEditTasks);
            editTasksButton.setOnClickListener(new TasksEditListener(this, GroupLayoutController.this, A));

            filterByMemberButton = parent.findViewById(R.id.tbFilterTasksByMember);
            filterByMemberButton.setVisibility(View.VISIBLE);
            filterByMemberButton.setOnClickListener(new MemberFilterClickListener(this, GroupLayoutController.this, A));

            headerClosedLayout = parent.findViewById(R.id.rlGroupSectionTasksHeaderClosed);
            headerClosedLayout.setVisibility(View.VISIBLE);

            headerClosedText = parent.findViewById(R.id.txtGroupSectionTasksHeaderClosed);
            headerClosedText.setVisibility(View.VISIBLE);
            headerOpenText = parent.findViewById(R.id.txtGroupSectionTasksHeaderOpen);
            headerOpenText.setVisibility(View.VISIBLE);
            unackAlertClosedLayout = parent.findViewById(R.id.rlGroupSectionTasksHeaderUnackAlertClosed);
            unackAlertClosedLayout.setVisibility(View.GONE);
            unackClosedLayout = parent.findViewById(R.id.rlGroupSectionTasksHeaderUnackClosed);
            unackClosedLayout.setVisibility(View.GONE);
            unackAlertClosedText = parent.findViewById(R.id.txtGroupSectionTasksHeaderUnackAlertClosed);
            unackAlertClosedText.setVisibility(View.GONE);
            unackClosedText = parent.findViewById(R.id.txtGroupSectionTasksHeaderUnackClosed);
            unackClosedText.setVisibility(View.GONE);
            unackOpenText = parent.findViewById(R.id.txtGroupSectionTasksHeaderUnackOpen);
            unackOpenText.setVisibility(View.GONE);

            // getCompoundDrawables() returns left, top, right, bottom, so index 0 is the left
            // drawable. It is null if the header text has none.
            this.icon = headerOpenText.getCompoundDrawables()[0];
            // This overwrites the title taken from R.string.section_tasks above, so the header
            // text in the layout is what the section reports.
            this.title = headerOpenText.getText().toString();

            // Tasks filter section.
            filtersRow =  parent.findViewById(R.id.trGroupSectionTasksFilters);
            // The filter row and all its texts start hidden; clearTaskFilters() hides the row
            // again later.
            filtersRow.setVisibility(View.GONE);
            filterMemberText = parent.findViewById(R.id.txtFilterGroupTasksByMember);
            filterMemberText.setText("");
            filterMemberText.setVisibility(View.GONE);
            filterPlaceText = parent.findViewById(R.id.txtFilterGroupTasksByPlace);
            filterPlaceText.setText("");
            filterPlaceText.setVisibility(View.GONE);
            filterTypeText = parent.findViewById(R.id.txtFilterGroupTasksByType);
            filterTypeText.setVisibility(View.GONE);
            filtersLayout = parent.findViewById(R.id.llGroupSectionTasksFilters);
            filtersLayout.setVisibility(View.GONE);
            filterTasksButton = parent.findViewById(R.id.tbFilterGroupTasks);
            filterTasksButton.setOnClickListener(new UncheckClickListener(this, GroupLayoutController.this));
            filterPromptText = parent.findViewById(R.id.txtFilterGroupTasksPrompt);
            filterPromptText.setVisibility(View.GONE);
            filterWhereText = parent.findViewById(R.id.txtFilterGroupTasksWhere);
            // filterWhere still holds its field initializer "" here, so both filter texts start
            // out empty.
            filterWhereText.setText(filterWhere);
            filterWhereText.setVisibility(View.GONE);
            filterGroupTasksText = parent.findViewById(R.id.txtFilterGroupTasks);
            filterGroupTasksText.setText(filterWhere);
            filterGroupTasksText.setVisibility(View.GONE);

            // Single-member controls.
            memberLayout = parent.findViewById(R.id.llListItemMember);
            memberLayout.setVisibility(View.GONE);

            memberButtonLayout = parent.findViewById(R.id.rlListItemMemberBtn);

            memberButton = parent.findViewById(R.id.tbListItemMemberBtn);

            memberImage = parent.findViewById(R.id.imgMember);

            devicePrivateText = parent.findViewById(R.id.txtDevicePrivate);

            memberLabelText = parent.findViewById(R.id.txtMemberLabel);

            deviceOwnerText = parent.findViewById(R.id.txtDeviceIsOwnerOrMe);

            deviceDistanceText = parent.findViewById(R.id.txtDeviceDistanceFromMe);

            locationPrivateText = parent.findViewById(R.id.txtLocationPrivate);

            // Layout for Tasks section.
            myTasksText = parent.findViewById(R.id.txtMyTasks);
            myTasksText.setVisibility(View.GONE);
            myTasksDueText = parent.findViewById(R.id.txtMyTasksDue);
            myTasksDueText.setVisibility(View.VISIBLE);
            myTasksEndedText = parent.findViewById(R.id.txtMyTasksEnded);
            myTasksEndedText.setVisibility(View.VISIBLE);
            myTasksScheduledText = parent.findViewById(R.id.txtMyTasksScheduled);
            myTasksScheduledText.setVisibility(View.VISIBLE);
            myTasksNotScheduledText = parent.findViewById(R.id.txtMyTasksNotScheduled);
            myTasksNotScheduledText.setVisibility(View.VISIBLE);
            // The simple view shows the "My tasks" heading and uses the short now, later, done and
            // not-today labels. The full view hides the heading and uses longer labels that name
            // the task state.
            if (app.simpleTasksView) {
                myTasksText.setVisibility(View.VISIBLE);
                myTasksDueText.setText(resources.getString(R.string.tasks_now));
                myTasksScheduledText.setText(resources.getString(R.string.tasks_later));
                myTasksEndedText.setText(resources.getString(R.string.tasks_done));
                myTasksNotScheduledText.setText(resources.getString(R.string.tasks_not_today));
            }
            else {
                myTasksText.setVisibility(View.GONE);
                myTasksDueText.setText(resources.getString(R.string.tasks_my_tasks_due));
                myTasksScheduledText.setText(resources.getString(R.string.tasks_my_tasks_scheduled));
                myTasksEndedText.setText(resources.getString(R.string.tasks_my_tasks_ended));
                myTasksNotScheduledText.setText(resources.getString(R.string.tasks_my_tasks_not_scheduled));
            }
            myTasksDueLayout = parent.findViewById(R.id.llMyTasksDue);
            // removeAllViewsInLayout() drops old task rows without requesting a layout pass, so
            // invalidate() follows to redraw the emptied list.
            myTasksDueLayout.removeAllViewsInLayout();
            myTasksDueLayout.setVisibility(View.VISIBLE);
            myTasksDueLayout.invalidate();
            myTasksEndedLayout = parent.findViewById(R.id.llMyTasksEnded);
            myTasksEndedLayout.removeAllViewsInLayout();
            myTasksEndedLayout.setVisibility(View.VISIBLE);
            myTasksEndedLayout.invalidate();
            myTasksScheduledLayout = parent.findViewById(R.id.llMyTasksScheduled);
            myTasksScheduledLayout.removeAllViewsInLayout();
            myTasksScheduledLayout.setVisibility(View.VISIBLE);
            myTasksScheduledLayout.invalidate();
            myTasksNotScheduledLayout = parent.findViewById(R.id.llMyTasksNotScheduled);
            myTasksNotScheduledLayout.removeAllViewsInLayout();
            myTasksNotScheduledLayout.setVisibility(View.VISIBLE);
            myTasksNotScheduledLayout.invalidate();

            otherTasksText = parent.findViewById(R.id.txtOtherTasks);
            otherTasksText.setVisibility(View.VISIBLE);
            otherTasksText.setText(resources.getString(R.string.tasks_other_tasks));
            otherTasksLayout = parent.findViewById(R.id.llOtherTasks);
            otherTasksLayout.removeAllViewsInLayout();
            otherTasksLayout.setVisibility(View.VISIBLE);
            otherTasksLayout.invalidate();
            disabledTasksText = parent.findViewById(R.id.txtDisabledTasks);
            disabledTasksText.setVisibility(View.VISIBLE);
            disabledTasksText.setText(resources.getString(R.string.tasks_disabled_tasks));
            disabledTasksLayout = parent.findViewById(R.id.llDisabledTasks);
            disabledTasksLayout.removeAllViewsInLayout();
            disabledTasksLayout.setVisibility(View.VISIBLE);
            disabledTasksLayout.invalidate();

            sectionDetailLayout.invalidate();

            // Filters start empty on every construction. clearTaskFilters() also hides the filter
            // row and empties filterWhere, so the logged values below are always empty here.
            filterEventType = "";
            clearTaskFilters();
            logger.log(A+"AndFilterEventTypeList="+filterEventType);
            logger.log(A+"AndFilterWhere="+filterWhere);
        }
        /**
         * Only resets the filter row and the where text; filterEventType is left as it is. The log
         * says "Skipped." because no filter is built.
         */
        public void clearTaskFilters() {
            String A = String.format("%s.GroupSectionTasks.PrepareTasksTaskFilters: ", "MemberIconsGrid");
            filtersRow.setVisibility(View.GONE);
            filterWhere="";
            logger.log(A+"Skipped.");
        }
        public void openSection() {
            // An expired group (validUntil earlier than now) only gets refreshLayout(); no
            // heartbeat, task load or visibility change happens on that path.
            if (host.group.validUntil < logger.nowUtcMillis()) {
                refreshLayout();
                return;
            }
            String A = String.format("%s.GroupSectionTasks.openSection: ", "MemberIconsGrid");

            // The extra heartbeat starts only when the monitor service exists; without it the
            // section still opens.
            if (app.monitorService !=null) {
                logger.log(A + "extra HeartbeatStart");
                app.monitorService.startHeartbeat(true);
            }
            sectionHeaderLayout.setVisibility(View.VISIBLE);
            // This must come before updateSectionVisibility() below, which reads this visibility
            // to decide between the open and closed header.
            sectionDetailLayout.setVisibility(View.VISIBLE);
            setViewWidth(sectionHeaderLayout, ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(sectionHeaderLayout, ViewGroup.LayoutParams.WRAP_CONTENT);
            // expanded is set before loadMyTasks() and onSectionOpened(), so both see the section
            // as open.
            expanded = true;
            controller.loadMyTasks();
            host.owner.onSectionOpened();
            updateSectionVisibility();
        }
        /**
         * Keys off the detail layout's actual visibility, not the expanded flag, so it must run
         * after sectionDetailLayout has been shown or hidden. When open, every header text is
         * hidden, including headerOpenText.
         */
        public void updateSectionVisibility() {
            if (sectionDetailLayout.getVisibility()==View.VISIBLE) {
                // If the section is open:
                headerClosedText.setVisibility(View.GONE);
                headerClosedLayout.setVisibility(View.GONE);
                unackAlertClosedText.setVisibility(View.GONE);
                unackClosedText.setVisibility(View.GONE);
                unackAlertClosedLayout.setVisibility(View.GONE);
                unackClosedLayout.setVisibility(View.GONE);
                headerOpenText.setVisibility(View.GONE);
                unackOpenText.setVisibility(View.GONE);
            } else {
                // If the section is closed:
                headerOpenText.setVisibility(View.GONE);
                unackOpenText.setVisibility(View.GONE);
                headerClosedText.setVisibility(View.VISIBLE);
                headerClosedLayout.setVisibility(View.VISIBLE);
                // The alert layout appears only for a positive count. With zero unacknowledged
                // tasks, the closed header shows no unack indicator at all.
                if (unackCount > 0) {
                    // One or more unack tasks ("Alert").
                    unackAlertClosedText.setVisibility(View.VISIBLE);
                    unackClosedText.setVisibility(View.GONE);
                    unackAlertClosedLayout.setVisibility(View.VISIBLE);
                } else {
                    // No unack tasks.
                    unackAlertClosedText.setVisibility(View.GONE);
                    unackClosedText.setVisibility(View.GONE);
                    unackAlertClosedLayout.setVisibility(View.GONE);
                }
                // The plain unack layout stays hidden in both the open and closed states.
                unackClosedLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shared state for a section. It is non-static, so every section needs a GroupLayoutController
     * instance.
     */
    public class SectionBase {
        // Properties common to all sections.
        public LevActivity_Main.GroupRecord host;

        public boolean expanded;
        public String title;
        public Drawable icon;
        public boolean selected;
        public boolean enabled;

        /**
         * A new section starts closed, unselected and disabled, with an empty title and no icon,
         * until the subclass fills them in.
         */
        SectionBase() {
            // Minimum default values.
            this.expanded = false;
            this.title = "";
            this.icon = null;
            this.selected = false;
            this.enabled = false;
        }
    }
}
