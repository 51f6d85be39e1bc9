/*
 * Rebuilds a group page's story event list from a cursor and tallies timestamps and
 * acknowledgement counts for the story header. run reads up to count rows through
 * events.rowFromCursor, updating running maxima and counters for each one. When the story section
 * is expanded it also adds a date header whenever the day changes, inflates a row layout chosen by
 * pushed and acknowledged state, and attaches a click handler that either acknowledges the event
 * in the local database or opens the event menu. After the loop the totals are written into the
 * section's fields, logged, and both the story and tasks headers are redrawn.
 */
package app.ui.handlers;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.torrenia.mobility.trustedlocationaid.R;

import java.sql.Timestamp;
import app.ui.handlers.GroupLayoutController.AppAccessSection;
import app.ui.handlers.GroupLayoutController.DetailSection;
import app.ui.handlers.LocalDatabase.StoryEventTable;
import app.ui.handlers.LocalDatabase.StoryEventTable.StoryEventRow;
import app.ui.handlers.LocalDatabase.TaskTemplateTable.TaskRecord;

/**
 * All inputs are fixed at construction, and run starts again from the cursor's first row each time
 * it executes.
 */
public class StoryUpdateTask implements Runnable {
    public final StoryEventTable events;
    public final String tag;
    public final GroupPage presenter;
    public final Cursor cursor;
    /**
     * Caps how many cursor rows are read; it is also how many child views are invalidated after an
     * expanded build.
     */
    public final int count;
    /**
     * When true, every date header gets the story_new text appended, whatever the event's own
     * acknowledgement state.
     */
    public final boolean markNew;

    public StoryUpdateTask(GroupPage presenter, String tag, int count, Cursor cursor, StoryEventTable events, boolean markNew) {
        this.presenter = presenter;
        this.tag = tag;
        this.count = count;
        this.cursor = cursor;
        this.events = events;
        this.markNew = markNew;
    }

    @Override
    public void run() {
        int i;
        // Returning here skips the whole build, so the section's stored totals keep whatever
        // values they held before.
        if (presenter.app.mainActivity == null) {
            presenter.logger.log(tag.concat("myActivityMain == null"));
            return;
        }

        try {
            String todayString;
            String yesterdayString;
            DetailSection sectionStatus = presenter.groupController.storySection;
            AppAccessSection sectionDevices = presenter.groupController.tasksSection;
            sectionStatus.host = presenter.myGroup;
            LinearLayout eventsLayout;
            // Running maxima and counters start at zero, so an empty cursor stores zeros into the
            // section after the loop.
            long maxEventTime = 0;
            long maxEventLastUpdateTime = 0;
            long maxAckTime = 0;
            int unackCount = 0;
            int unackAlertCount = 0;
            int totalCount = 0;
            long maxAckEventTime = 0;
            // Errors inside this block are caught below, so the totals gathered up to the failing
            // row are still stored and the headers still redrawn.
            try {
                todayString = String.format("%s", presenter.logger.formatMillis(presenter.logger.nowUtcMillis(), "EEE dd MMM"));
                // 86,400,000 ms is 24 hours, so this is the label for the previous day, in the
                // same "EEE dd MMM" format used for event headers, which lets the two be compared
                // as plain strings.
                yesterdayString = String.format("%s", presenter.logger.formatMillis(presenter.logger.nowUtcMillis() - 86400000L, "EEE dd MMM"));
                sectionStatus.filterGroupLayout.setVisibility(View.VISIBLE);
                sectionStatus.menuLayout.setVisibility(View.GONE);
                sectionStatus.filterByLayout.setVisibility(View.GONE);

                final int noOfGroupMemberEvents = count;
                LayoutInflater inflater = LayoutInflater.from(presenter.context);
                String lastEventDateString = "";
                eventsLayout = sectionStatus.eventsLayout;
                eventsLayout.setBackgroundColor(presenter.groupColour.intValue());
                // Views and cached images from the previous build are cleared first, so rows do
                // not pile up when the task runs again.
                eventsLayout.removeAllViewsInLayout();
                presenter.memberImageCache.clear();
                presenter.drawableCache.clear();
                if (cursor.moveToFirst()) {
                    // Converts 32 dp to pixels; for example, a density of 2.0 gives a row height
                    // of 64.
                    final int storyEventRowHeight = (int) (presenter.app.displayMetrics.density * 32.0F);
                    i = 0;
                    // Stops after count rows or when the cursor runs out, whichever comes first;
                    // for example, count 5 with a 3-row cursor reads 3 rows.
                    while (true) {
                        if (i >= count) {
                            break;
                        }
                        final StoryEventRow storyEvent = this.events.rowFromCursor(cursor);
                        if (maxEventTime < storyEvent.createTimestamp.getTime()) {
                            maxEventTime = storyEvent.createTimestamp.getTime();
                        }
                        if (maxEventLastUpdateTime < storyEvent.lastUpdate.getTime()) {
                            maxEventLastUpdateTime = storyEvent.lastUpdate.getTime();
                        }
                        ++totalCount;

                        boolean pushed = storyEvent.pushed;
                        // Acknowledgement is judged here by ackTimestamp, while the layout choice
                        // and the "new" marker below test ackTime instead.
                        boolean acked = storyEvent.ackTimestamp != null;
                        // Unacknowledged events raise the unacknowledged count, and pushed ones
                        // also raise the alert count; acknowledged events feed the latest creation
                        // time among acknowledged rows and the latest acknowledgement time.
                        if (!acked) {
                            ++unackCount;
                            if (pushed) {
                                ++unackAlertCount;
                            }
                        } else {
                            if (maxAckEventTime < storyEvent.createTimestamp.getTime()) {
                                maxAckEventTime = storyEvent.createTimestamp.getTime();
                            }
                            if (maxAckTime < storyEvent.ackTimestamp) {
                                maxAckTime = storyEvent.ackTimestamp;
                            }
                        }

                        // In a collapsed section rows are only tallied; no views are created.
                        if (sectionStatus.expanded) {
                            final String eventDate = String.format("%s", presenter.logger.formatMillis(storyEvent.eventMillis, "EEE dd MMM"));
                            // A header is added only when this row's date string differs from the
                            // previous row's, so consecutive rows from the same day share one
                            // header.
                            if (!eventDate.equals(lastEventDateString)) {
                                String extraDate = "";
                                // At most one of these two labels can match, because today's and
                                // yesterday's strings name different days.
                                if(eventDate.equals(todayString))
                                    extraDate = String.format(" (%s)", presenter.resources.getString(R.string.story_today));
                                if(eventDate.equals(yesterdayString))
                                    extraDate = String.format(" (%s)", presenter.resources.getString(R.string.story_yesterday));
                                if (markNew)
                                    extraDate += " " + presenter.resources.getString(R.string.story_new);

                                final LinearLayout storyEventGroupLayout = (LinearLayout) inflater.inflate(R.layout.story_event_group, null);

                                final TextView txtEventGroupDate = (TextView) storyEventGroupLayout.findViewById(R.id.txtStoryEventGroupText);
                                txtEventGroupDate.setText(eventDate + extraDate);
                                storyEventGroupLayout.setTag(null);
                                eventsLayout.addView(storyEventGroupLayout);

                                lastEventDateString = eventDate;
                            }
                            final LinearLayout storyEventHolder;
                            // Chooses among four layouts: a plain event or an alert depending on
                            // pushed, each with an acknowledged variant when ackTime is set.
                            if (!pushed) {
                                storyEventHolder = (LinearLayout)(storyEvent.ackTime != null?
                                        inflater.inflate(R.layout.story_event_acked, null):
                                        inflater.inflate(R.layout.story_event, null));
                            } else {
                                storyEventHolder = (LinearLayout)(storyEvent.ackTime == null?
                                        inflater.inflate(R.layout.story_alert, null):
                                        inflater.inflate(R.layout.story_alert_acked, null));
                            }
                            eventsLayout.addView(storyEventHolder);

                            ((LinearLayout) storyEventHolder.findViewById(R.id.llStoryEvent)).setVisibility(View.VISIBLE);
                            presenter.renderStoryEvent(storyEventHolder, storyEvent, storyEventRowHeight);

                            final TextView txtNewEvent = (TextView)storyEventHolder.findViewById(R.id.txtEventAckNew);

                            // The "new" marker shows only on rows that have no ackTime yet.
                            txtNewEvent.setVisibility((storyEvent.ackTime == null?View.VISIBLE:View.GONE));

                            final LinearLayout llStoryEventBtn = (LinearLayout) storyEventHolder.findViewById(R.id.llStoryEventBtn);
                            llStoryEventBtn.setOnClickListener(
                                    new View.OnClickListener() {

                                        @Override
                                        public void onClick(View btnView) {
                                            // A first tap stamps the current time into both
                                            // acknowledgement fields and saves it with updateAck;
                                            // counters, icons, badge and headers change only if
                                            // the database reports that the row was updated.
                                            if (storyEvent.ackTime == null) {
                                                storyEvent.ackTimestamp = presenter.logger.nowUtcMillis();
                                                storyEvent.ackTime = new Timestamp(storyEvent.ackTimestamp.longValue());
                                                final boolean itemUpdated = presenter.app.localDatabase.storyEvents.updateAck(storyEvent.id, null, storyEvent.ackTimestamp, null);
                                                if (itemUpdated) {
                                                    presenter.app.refreshNotifications(tag.concat("llStoryEventBtn.OnClick"));
                                                    // The counters are decremented in place and never go
                                                    // below zero; oldestUnackTime holds the count of
                                                    // unacknowledged pushed events stored at the end of
                                                    // run, so it is lowered only for pushed events.
                                                    if(sectionStatus.unackTotal > 0)
                                                        sectionStatus.unackTotal--;
                                                    if (storyEvent.pushed) {
                                                        if (sectionStatus.oldestUnackTime > 0)
                                                            sectionStatus.oldestUnackTime--;
                                                        presenter.app.setViewBackground(llStoryEventBtn, presenter.app.iconSet.checkedDrawable);
                                                    } else {
                                                        presenter.app.setViewBackground(llStoryEventBtn, presenter.app.iconSet.uncheckedDrawable);

                                                    }
                                                    txtNewEvent.setVisibility(View.GONE);
                                                    presenter.app.mainActivity.updateStoryBadge(false);
                                                    if(storyEvent.taskId != null) {
                                                        TaskRecord taskDone = presenter.app.localDatabase.taskTemplates.findById(storyEvent.taskId.intValue());
                                                        if(taskDone != null) {
                                                            // Only types strictly between 200 and 299 pass the
                                                            // event time on to the task menu; for example, 221
                                                            // does, while 200 and 299 pass null.
                                                            final Long completedGroupMember = (storyEvent.type > 200 && storyEvent.type<299) ? storyEvent.eventMillis : null;
                                                            new TaskDetailMenu(presenter.myGroup, presenter.app.mainActivity, taskDone, completedGroupMember, null, null);
                                                        }
                                                    }
                                                    presenter.redrawStoryHeader();
                                                    presenter.redrawTasksHeader();
                                                    // Once no unacknowledged events remain, the whole
                                                    // story list is reloaded rather than patched.
                                                    if(sectionStatus.unackTotal <= 0L)
                                                        // no unacknowledged events left: reload the story events
                                                        presenter.loadMyStoryEvents();
                                                }
                                            } else {
                                                // A tap on an event that is already acknowledged
                                                // opens the event menu dialog instead, passing it
                                                // the event and the section.
                                                new StoryEventMenuDialog(presenter.resources.getString(R.string.story_event_menu_title), null, null,
                                                        presenter.resources.getString(R.string.btn_ok), null,
                                                        presenter.resources.getString(R.string.btn_close), null,
                                                        null, null, presenter.app.mainActivity, storyEvent, sectionStatus);
                                            }
                                        }
                                });

                            // highlight type 221 events of the last 24 hours whose task has status 3
                            if(storyEvent.type.longValue()==221L && storyEvent.taskId != null
                                && storyEvent.eventMillis > (presenter.logger.nowUtcMillis() - 86400000L)) {
                                // Costs one database lookup per qualifying row, and only for type
                                // 221 events from the last 24 hours that have a task.
                                final TaskRecord taskEvent = presenter.app.localDatabase.taskTemplates.findById(storyEvent.taskId.intValue());
                                if (taskEvent!=null){
                                    final int taskStatus = taskEvent.getStatus();
                                if( taskStatus > 0
                                    && taskStatus == 3 ) {
                                    // Increments the tasks section's count for each task found
                                    // with status 3; run never resets this counter, so repeated
                                    // runs keep adding to it.
                                    long actionRequired = ++sectionDevices.unackCount;
                                    presenter.logger.log(String.format(presenter.app.locale,
                                            "%s TaskActionRequiredCount: %d, TaskEnabledCount: %d, TaskTotalCount: %d", tag, Long.valueOf(actionRequired),
                                                Long.valueOf(sectionDevices.scheduledCount), Long.valueOf(sectionDevices.notScheduledCount)));
                                    Drawable cd = ResourcesCompat.getDrawable(presenter.resources, R.drawable.panelalert, null);
                                    // The alert panel background is applied after the button's
                                    // click handler is set, and this branch is the last step for
                                    // the row.
                                    presenter.app.iconSet.applyPanelBackground(llStoryEventBtn, cd);
                                }
                                }
                            }
                        }
                        // moveToNext returning false ends the loop before i is incremented.
                        if (!cursor.moveToNext()) {
                            break;
                        }
                        i++;
                    }
                    if (sectionStatus.expanded) {
                        eventsLayout.setTag(null);

                        // The child indices also cover date header views, so these first count
                        // children mix headers and event rows.
                        for (int i2 = 0; i2 < noOfGroupMemberEvents; i2++) {
                            eventsLayout.getChildAt(i2).invalidate();
                        }
                        eventsLayout.invalidate();
                        presenter.logger.log(String.format(presenter.app.locale,
                                "%s NoOfGroupMemberEvents=%d llStoryEvents.getChildCount()=%d", tag, Integer.valueOf(noOfGroupMemberEvents), Integer.valueOf(eventsLayout.getChildCount())));
                    }
                }

            } catch (Exception inner) {
                presenter.app.logException(tag.concat("vroot.post.run inner: "), inner, null);
            }

            // These fields receive, in order, the latest creation time, the latest acknowledgement
            // time and the latest update time from the rows read.
            sectionStatus.unackCount = maxEventTime;
            sectionStatus.lastSeenTime = maxAckTime;
            sectionStatus.lastAckTime = maxEventLastUpdateTime;

            // Overwrites any decrements made by earlier taps with fresh counts: unacknowledged
            // events, total rows read, and unacknowledged pushed events.
            sectionStatus.unackTotal = unackCount;
            sectionStatus.alertTime = totalCount;
            sectionStatus.oldestUnackTime = unackAlertCount;

            presenter.logger.log(String.format(presenter.app.locale, "%s TaskEnabledCount: %d, TaskTotalCount: %d", tag, Long.valueOf(sectionStatus.unackTotal), Long.valueOf(sectionStatus.alertTime)));

            presenter.logger.log(String.format(presenter.app.locale,
                    "%s getMaxCreateTimestamp: %d %s", tag, Long.valueOf(sectionStatus.unackCount), presenter.logger.formatIsoUtcMillis(sectionStatus.unackCount)));
            presenter.logger.log(String.format(presenter.app.locale,
                    "%s getMaxAckTimestamp: %d %s", tag, Long.valueOf(sectionStatus.lastSeenTime), presenter.logger.formatIsoUtcMillis(sectionStatus.lastSeenTime)));
            presenter.logger.log(String.format(presenter.app.locale,
                    "%s getMaxLastUpdate: %d %s", tag, Long.valueOf(sectionStatus.lastAckTime), presenter.logger.formatIsoUtcMillis(sectionStatus.lastAckTime)));
            // Both of these lines always log a zero timestamp formatted as UTC.
            presenter.logger.log(String.format(presenter.app.locale, "%s    LTA.TMM.DB_LastEventTimestamp_ms: %d %s",
                    tag,
                    0L, presenter.logger.formatUtc(0L, "yyyy-MM-dd HH:mm:ss.sss")));
            presenter.logger.log(String.format(presenter.app.locale, "%s LTA.TMM.Local_LastEventTimestamp_ms: %d %s",
                    tag,
                    0L, presenter.logger.formatUtc(0L, "yyyy-MM-dd HH:mm:ss.sss")));
            // The headers are redrawn after the totals are stored, even if the inner build failed
            // partway through.
            presenter.redrawStoryHeader();
            presenter.redrawTasksHeader();

        } catch (Exception outer) {
            // Catches failures outside the inner build, such as in section lookup, storing totals,
            // logging or redrawing.
            presenter.app.logException(tag.concat("vroot.post.run: "), outer, null);
        }
    }
}
