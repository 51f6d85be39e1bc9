/*
 * Rebuilds the tasks section of a group page from a cursor of task template rows and stores
 * summary totals on that section. run reads at most taskLimit rows from the cursor's first
 * position, tracking the latest creation and update times, the enabled count, the total count and
 * how many rows have overall status 3. When the section is expanded it also sorts each row into
 * one of six layouts by its status for the device's member, renders it, then labels each layout
 * with its child count and shows only the non-empty ones. A failure during the rebuild is logged,
 * and the totals gathered up to that point are still written before GroupPage.refreshPage runs.
 */
package app.ui.handlers;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

public class TaskSummaryUpdater implements Runnable {
    public final GroupPage host;
    public final String logPrefix;
    /**
     * Upper bound on cursor rows read per run; with 0 no row is read even when the cursor has
     * rows, so all totals stay 0.
     */
    public final int taskLimit;
    /**
     * run moves this cursor, starting with moveToFirst, but never closes it.
     */
    public final Cursor cursor;

    public TaskSummaryUpdater(GroupPage host, String logPrefix, int taskLimit, Cursor cursor) {
        this.host = host;
        this.logPrefix = logPrefix;
        this.taskLimit = taskLimit;
        this.cursor = cursor;
    }

    @Override
    public void run() {
        // These totals start at 0 and are written to the section at the end even if the rebuild
        // throws part-way, so they may then hold partial values.
        int countOfReadToActTasks = 0;
        int countOfEnabledTasks = 0;
        int countOfAllTasks = 0;
        long lastCreateTimestamp = 0;
        long lastUpdateTimestamp = 0;
        long maxAckTimestamp = 0;

        // Without a main activity the run stops here, so no view is touched, no totals are stored
        // and the page is not refreshed.
        if (GroupPage.getApp(host).mainActivity == null) {
            GroupPage.getLogger(host).log(logPrefix + "myActivityMain == null");
            return;
        }

        try {
            final GroupLayoutController.AppAccessSection sectionState = host.groupController.tasksSection;
            // Points the section state at this page's group record before any of its views are
            // updated.
            sectionState.host = host.groupRecord;
            try {
                final String ittm = String.format("%s", GroupPage.getLogger(host).formatMillis(GroupPage.getLogger(host).nowUtcMillis(), "EEE dd MMM"));
                String mittm = String.format("%s", GroupPage.getLogger(host).formatMillis(GroupPage.getLogger(host).nowUtcMillis() - GroupPage.getLogger(host).hoursToMs(24), "EEE dd MMM"));
                int NoOfTasks = taskLimit;
                LayoutInflater inflater = LayoutInflater.from(GroupPage.getAppContext(host));
                GroupLayoutController.MyDeviceSection deviceSection = host.groupController.myDeviceSection;
                LocalDatabase.MemberTable.MemberRow deviceRecord = deviceSection.section.memberRecord;

                // The member row is shown as a button instead of the member layout.
                sectionState.memberLayout.setVisibility(View.GONE);
                sectionState.memberButtonLayout.setVisibility(View.VISIBLE);
                sectionState.memberButton.setVisibility(View.VISIBLE);

                sectionState.memberButton
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The toggle is unchecked right away, so the button does not stay
                                // in the pressed state after the select-member dialog is opened
                                // for this group.
                                host.app.logAction(logPrefix, "pressed tbListItemMemberBtn", ActionLog.BUTTON_PRESSED, R.id.tbListItemMemberBtn);
                                ToggleButton b = (ToggleButton) v;
                                b.setChecked(false);
                                new SelectMemberDialog(host.groupRecord, host.app.mainActivity, false, false, false, true);
                            }
                        });
                sectionState.memberImage.setImageDrawable(
                        GroupPage.getApp(host).iconSet.iconFromItem(deviceRecord));
                sectionState.memberImage.setVisibility(View.VISIBLE);
                // Padding is 6 dp when the device record has no photo and 1 dp when it has one;
                // with density 1.5 that gives 9 px or 1 px, because the cast truncates 1.5 to 1.
                int imagePadding = (int) ((deviceRecord.photo == null ? 6 : 1) * GroupPage.getApp(host).displayMetrics.density);
                sectionState.memberImage.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);

                sectionState.devicePrivateText.setVisibility(View.GONE);
                sectionState.memberLabelText.setText(deviceRecord.name);
                // A record with no member id gets the whiteEe colour for its name, any other
                // record gets plain white.
                sectionState.memberLabelText.setTextColor(deviceRecord.memberId == null
                        ? GroupPage.getApp(host).iconSet.whiteEeColor
                        : GroupPage.getApp(host).iconSet.whiteColor);
                String deviceOwnerText = "";
                String ownerText = GroupPage.getResources(host).getString(R.string.member_owner);
                String driverText = GroupPage.getResources(host).getString(R.string.member_driver);
                String basicText = GroupPage.getResources(host).getString(R.string.member_basic);
                String memberText = GroupPage.getResources(host).getString(R.string.member_me);
                boolean isMember = host.linkedPage.isCurrentMember(deviceRecord.memberId);
                // The filter toggle is checked when the device's member is not the current member
                // of the linked page.
                sectionState.filterByMemberButton.setChecked(!isMember);

                // An owner value of null or 0 means not owner; flags count as basic when null or
                // when bit 0 is clear, so flags 2 is basic and flags 3 is not.
                boolean isOwner = deviceRecord.owner != null && deviceRecord.owner != 0;
                boolean isBasic = deviceRecord.flags == null || (deviceRecord.flags & 1) == 0;
                deviceOwnerText = isMember ? memberText : "";
                // Parts are joined with ", " only after a non-empty prefix; a current member who
                // is an owner and basic yields the me, owner and driver or basic texts in that
                // order, and nothing matching leaves the text empty and hidden.
                deviceOwnerText = deviceOwnerText + (isOwner ? (deviceOwnerText.length() > 0 ? ", " : "") + ownerText : "");
                // With trusted transport a basic member is labelled with the driver text,
                // otherwise with the basic text.
                if (GroupPage.getApp(host).isTrustedTransport) {
                    deviceOwnerText = deviceOwnerText + (isBasic
                            ? (deviceOwnerText.length() > 0 ? ", " : "") + driverText
                            : "");
                } else {
                    deviceOwnerText = deviceOwnerText + (isBasic
                            ? (deviceOwnerText.length() > 0 ? ", " : "") + basicText
                            : "");
                }
                sectionState.deviceOwnerText.setVisibility(deviceOwnerText.length() > 0
                        ? View.VISIBLE
                        : View.GONE);
                sectionState.deviceOwnerText.setText(deviceOwnerText);
                sectionState.deviceDistanceText.setVisibility(View.GONE);
                sectionState.locationPrivateText.setVisibility(View.GONE);

                sectionState.myTasksDueLayout.setBackgroundColor(host.groupColour.intValue());
                sectionState.myTasksEndedLayout.setBackgroundColor(host.groupColour.intValue());
                sectionState.myTasksScheduledLayout.setBackgroundColor(host.groupColour.intValue());
                sectionState.myTasksNotScheduledLayout.setBackgroundColor(host.groupColour.intValue());
                sectionState.otherTasksLayout.setBackgroundColor(host.groupColour.intValue());
                sectionState.disabledTasksLayout.setBackgroundColor(host.groupColour.intValue());

                // The old rows must be removed before rendering, because the heading counts below
                // are read from each layout's child count and would otherwise include rows from
                // earlier runs.
                sectionState.myTasksDueLayout.removeAllViewsInLayout();
                sectionState.myTasksEndedLayout.removeAllViewsInLayout();
                sectionState.myTasksScheduledLayout.removeAllViewsInLayout();
                sectionState.myTasksNotScheduledLayout.removeAllViewsInLayout();
                sectionState.otherTasksLayout.removeAllViewsInLayout();
                sectionState.disabledTasksLayout.removeAllViewsInLayout();

                // All six layouts start hidden, and after rendering only those with at least one
                // child are shown again.
                sectionState.myTasksDueLayout.setVisibility(View.GONE);
                sectionState.myTasksEndedLayout.setVisibility(View.GONE);
                sectionState.myTasksScheduledLayout.setVisibility(View.GONE);
                sectionState.myTasksNotScheduledLayout.setVisibility(View.GONE);
                sectionState.otherTasksLayout.setVisibility(View.GONE);
                sectionState.disabledTasksLayout.setVisibility(View.GONE);

                sectionState.myTasksDueLayout.invalidate();
                sectionState.myTasksEndedLayout.invalidate();
                sectionState.myTasksScheduledLayout.invalidate();
                sectionState.myTasksNotScheduledLayout.invalidate();
                sectionState.otherTasksLayout.invalidate();
                sectionState.disabledTasksLayout.invalidate();
                sectionState.sectionDetailLayout.invalidate();

                host.memberImageCache.clear();
                host.drawableCache.clear();

                // An empty cursor skips both the counting and the rendering, leaving every layout
                // cleared and hidden and every total at 0.
                if (cursor.moveToFirst()) {
                    // Reads at most NoOfTasks rows; with a limit of 10 and a cursor of 4 rows, the
                    // loop stops after the fourth row, when moveToNext returns false.
                    for (int i = 0; i < NoOfTasks; i++) {
                        LocalDatabase.TaskTemplateTable.TaskRecord task =
                                GroupPage.getApp(host).localDatabase.taskTemplates.rowFromCursor(cursor);
                        // A row that rowFromCursor could not turn into a record is skipped for
                        // both the counts and the rendering, but still uses up one step of the
                        // limit.
                        if (task != null) {
                            // The latest creation and update times are kept as epoch milliseconds;
                            // because both start at 0, rows dated before the epoch never raise
                            // them.
                            if ( lastCreateTimestamp < task.createdAt.getTime() ) {
                                lastCreateTimestamp = task.createdAt.getTime();
                            }
                            if ( lastUpdateTimestamp < task.updatedAt.getTime() ) {
                                lastUpdateTimestamp = task.updatedAt.getTime();
                            }
                            countOfAllTasks++;
                            if ( task.enabled != 0 ) {
                                countOfEnabledTasks++;
                            }
                            // The action-required count uses the task's overall status, while the
                            // placement below uses its status for the device's member, so the
                            // count and the due layout can differ.
                            int taskGroupCode = task.getStatusCode();
                            if (taskGroupCode > 0){
                                // status 3: action required
                                if ( taskGroupCode == 3 ) {
                                    countOfReadToActTasks++;
                                }
                            }
                        }
                        // Rows are rendered only while the section is expanded; a collapsed
                        // section still gets its totals from the same pass over the cursor.
                        if (task != null && sectionState.expanded) {
                            LinearLayout llTargetLayout;
                            int taskGroupCode = task.getStatusCodeFor(deviceRecord.memberId);
                            // Status 3 goes to due, 2 to scheduled, 4 to ended, and any other
                            // positive status such as 1 or 5 goes to not scheduled.
                            if (taskGroupCode > 0){
                                if ( taskGroupCode == 3 ) {
                                    llTargetLayout = sectionState.myTasksDueLayout;
                                } else {
                                    if ( taskGroupCode == 2 ) {
                                        llTargetLayout = sectionState.myTasksScheduledLayout;
                                    } else {
                                        if ( taskGroupCode == 4 ) {
                                            llTargetLayout = sectionState.myTasksEndedLayout;
                                        } else {
                                            llTargetLayout = sectionState.myTasksNotScheduledLayout;
                                        }
                                    }
                                }
                            }
                            else {
                                // A status of zero or less sends disabled tasks to the disabled
                                // layout and every other task to the other-tasks layout.
                                if (task.isDisabled()) {
                                    llTargetLayout = sectionState.disabledTasksLayout;
                                } else {
                                    llTargetLayout = sectionState.otherTasksLayout;
                                }
                            }
                            // Each row is rendered into the layout chosen above, and those
                            // layouts' child counts later become the heading numbers.
                            host.renderTask(llTargetLayout, task, null);
                        } // section expanded

                        // Advancing at the end of the body means the first row is read without a
                        // moveToNext, and running out of rows ends the loop before the limit is
                        // reached.
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }

                    // Each of the six layouts gets the same steps in turn: its tag is cleared, its
                    // heading is set to the label followed by the child count in brackets, it is
                    // shown only when that count is above zero, its children and itself are
                    // invalidated, and the count is logged.
                    if (sectionState.expanded) {
                        sectionState.myTasksDueLayout.setTag(null);
                        int taskCount = sectionState.myTasksDueLayout.getChildCount();
                        // With simpleLabels on, the shorter now label is used; for example two due
                        // rows give that label followed by " (2)".
                        sectionState.myTasksDueText.setText(String.format("%s (%d)",
                                GroupPage.getApp(host).simpleLabels ?
                                        GroupPage.getResources(host).getString(R.string.tasks_now)
                                        : GroupPage.getResources(host).getString(R.string.tasks_my_tasks_due)
                                , taskCount));
                        if (taskCount > 0) {
                            sectionState.myTasksDueLayout.setVisibility(View.VISIBLE);
                        }
                        for (int i = 0; i < taskCount; i++) {
                            sectionState.myTasksDueLayout
                                    .getChildAt(i)
                                    .invalidate();
                        }
                        sectionState.myTasksDueLayout.invalidate();
                        GroupPage.getLogger(host).log(String.format(GroupPage.getApp(host).locale,
                                "%s NoOfTasks=%d llMyTasksDue.getChildCount()=%d",
                                logPrefix,
                                NoOfTasks,
                                sectionState.myTasksDueLayout.getChildCount()));

                        sectionState.myTasksScheduledLayout.setTag(null);
                        taskCount = sectionState.myTasksScheduledLayout.getChildCount();
                        // With simpleLabels on, the later label is used instead of the
                        // scheduled-tasks label.
                        sectionState.myTasksScheduledText.setText(String.format("%s (%d)",
                                GroupPage.getApp(host).simpleLabels ?
                                        GroupPage.getResources(host).getString(R.string.tasks_later)
                                        : GroupPage.getResources(host).getString(R.string.tasks_my_tasks_scheduled)
                                , taskCount));
                        if (taskCount > 0) {
                            sectionState.myTasksScheduledLayout.setVisibility(View.VISIBLE);
                        }
                        for (int i = 0; i < taskCount; i++) {
                            sectionState.myTasksScheduledLayout
                                    .getChildAt(i)
                                    .invalidate();
                        }
                        sectionState.myTasksScheduledLayout.invalidate();
                        GroupPage.getLogger(host).log(String.format(GroupPage.getApp(host).locale,
                                "%s NoOfTasks=%d llMyTasksScheduled.getChildCount()=%d",
                                logPrefix,
                                NoOfTasks,
                                sectionState.myTasksScheduledLayout.getChildCount()));

                        sectionState.myTasksEndedLayout.setTag(null);
                        taskCount = sectionState.myTasksEndedLayout.getChildCount();
                        // With simpleLabels on, the done label is used instead of the ended-tasks
                        // label.
                        sectionState.myTasksEndedText.setText(String.format("%s (%d)",
                                GroupPage.getApp(host).simpleLabels ?
                                        GroupPage.getResources(host).getString(R.string.tasks_done)
                                        : GroupPage.getResources(host).getString(R.string.tasks_my_tasks_ended)
                                , taskCount));
                        if (taskCount > 0) {
                            sectionState.myTasksEndedLayout.setVisibility(View.VISIBLE);
                        }
                        for (int i = 0; i < taskCount; i++) {
                            sectionState.myTasksEndedLayout
                                    .getChildAt(i)
                                    .invalidate();
                        }
                        sectionState.myTasksEndedLayout.invalidate();
                        GroupPage.getLogger(host).log(String.format(GroupPage.getApp(host).locale,
                                "%s NoOfTasks=%d llMyTasksEnded.getChildCount()=%d",
                                logPrefix,
                                NoOfTasks,
                                sectionState.myTasksEndedLayout.getChildCount()));

                        sectionState.myTasksNotScheduledLayout.setTag(null);
                        taskCount = sectionState.myTasksNotScheduledLayout.getChildCount();
                        // With simpleLabels on, the not-today label is used instead of the
                        // not-scheduled label.
                        sectionState.myTasksNotScheduledText.setText(String.format("%s (%d)",
                                GroupPage.getApp(host).simpleLabels ?
                                        GroupPage.getResources(host).getString(R.string.tasks_not_today)
                                        : GroupPage.getResources(host).getString(R.string.tasks_my_tasks_not_scheduled)
                                , taskCount));
                        if (taskCount > 0) {
                            sectionState.myTasksNotScheduledLayout.setVisibility(View.VISIBLE);
                        }
                        for (int i = 0; i < taskCount; i++) {
                            sectionState.myTasksNotScheduledLayout
                                    .getChildAt(i)
                                    .invalidate();
                        }
                        sectionState.myTasksNotScheduledLayout.invalidate();
                        GroupPage.getLogger(host).log(String.format(GroupPage.getApp(host).locale,
                                "%s NoOfTasks=%d llMyTasksNotScheduled.getChildCount()=%d",
                                logPrefix,
                                NoOfTasks,
                                sectionState.myTasksNotScheduledLayout.getChildCount()));

                        sectionState.otherTasksLayout.setTag(null);
                        taskCount = sectionState.otherTasksLayout.getChildCount();
                        // The other-tasks heading has no simpleLabels variant, so it always uses
                        // the same label.
                        sectionState.otherTasksText.setText(String.format("%s (%d)"
                                , GroupPage.getResources(host).getString(R.string.tasks_other_tasks)
                                , taskCount));
                        if (taskCount > 0) {
                            sectionState.otherTasksLayout.setVisibility(View.VISIBLE);
                        }
                        for (int i = 0; i < taskCount; i++) {
                            sectionState.otherTasksLayout
                                    .getChildAt(i)
                                    .invalidate();
                        }
                        sectionState.otherTasksLayout.invalidate();
                        GroupPage.getLogger(host).log(String.format(GroupPage.getApp(host).locale,
                                "%s NoOfTasks=%d llOtherTasks.getChildCount()=%d",
                                logPrefix,
                                NoOfTasks,
                                sectionState.otherTasksLayout.getChildCount()));

                        sectionState.disabledTasksLayout.setTag(null);
                        taskCount = sectionState.disabledTasksLayout.getChildCount();
                        // The disabled-tasks heading also has no simpleLabels variant and always
                        // uses the same label.
                        sectionState.disabledTasksText.setText(String.format("%s (%d)"
                                , GroupPage.getResources(host).getString(R.string.tasks_disabled_tasks)
                                , taskCount));
                        if (taskCount > 0) {
                            sectionState.disabledTasksLayout.setVisibility(View.VISIBLE);
                        }
                        for (int i = 0; i < taskCount; i++) {
                            sectionState.disabledTasksLayout
                                    .getChildAt(i)
                                    .invalidate();
                        }
                        sectionState.disabledTasksLayout.invalidate();
                        GroupPage.getLogger(host).log(String.format(GroupPage.getApp(host).locale,
                                "%s NoOfTasks=%d llDisabledTasks.getChildCount()=%d",
                                logPrefix,
                                NoOfTasks,
                                sectionState.disabledTasksLayout.getChildCount()));

                        sectionState.sectionDetailLayout.invalidate();
                    } // section expanded
                } // cursor not empty
                else {
                    // The totals are set to 0 again here, which is the value they already hold
                    // when the cursor has no first row.
                    countOfAllTasks = 0;
                    countOfReadToActTasks = 0;
                    countOfEnabledTasks = 0;
                }

            } catch (Exception ex) {
                // An exception anywhere in the rebuild is logged here and does not stop the totals
                // from being stored or the page from being refreshed.
                GroupPage.getApp(host).logException(logPrefix + "vroot.post.run inner: ", ex);
            }

            // Per the assignments, dueCount receives the latest creation time, endedCount the
            // latest update time, unackCount the status-3 count, scheduledCount the enabled count
            // and notScheduledCount the total count.
            sectionState.dueCount = lastCreateTimestamp;
            sectionState.endedCount = lastUpdateTimestamp;
            sectionState.unackCount = countOfReadToActTasks;
            sectionState.scheduledCount = countOfEnabledTasks;
            sectionState.notScheduledCount = countOfAllTasks;
            GroupPage.getLogger(host).log(String.format(GroupPage.getApp(host).locale,
                    "%s TaskActionRequiredCount: %d, TaskEnabledCount: %d, TaskTotalCount: %d"
                    , logPrefix
                    , sectionState.unackCount
                    , sectionState.scheduledCount
                    , sectionState.notScheduledCount
                    ));
            // Each timestamp is logged both as raw milliseconds and in ISO local form; a value of
            // 0 means no row raised it.
            GroupPage.getLogger(host).log(String.format(GroupPage.getApp(host).locale,
                      "%s getMaxCreateTimestamp: %d %s"
                    , logPrefix
                    , sectionState.dueCount
                    , GroupPage.getLogger(host).formatIsoLocal(sectionState.dueCount)));
            GroupPage.getLogger(host).log(String.format(GroupPage.getApp(host).locale,
                      "%s getMaxAckTimestamp: %d %s"
                    , logPrefix
                    , maxAckTimestamp
                    , GroupPage.getLogger(host).formatIsoLocal(maxAckTimestamp)));
            GroupPage.getLogger(host).log(String.format(GroupPage.getApp(host).locale,
                      "%s getMaxLastUpdate: %d %s"
                    , logPrefix
                    , sectionState.endedCount
                    , GroupPage.getLogger(host).formatIsoLocal(sectionState.endedCount)));

            // The refresh comes after the section fields are written, so it runs with this pass's
            // totals in place.
            GroupPage.refreshPage(host);

        } catch (Exception ex) {
            // Errors outside the inner rebuild, such as reaching the section state, are logged
            // here, and in that case the totals are not stored and the page is not refreshed.
            GroupPage.getApp(host).logException(logPrefix + "vroot.post.run: ", ex);
        }

    }

}
