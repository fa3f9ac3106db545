/*
 * Serves a review's history views: a details list, a visualisation, a tab wrapper and a CSV export
 * of the review's log. Log items are read in the order LogManager returns them and folded into
 * ConsolidatedHistoryItems groups held in events, while the visualisation also turns state-change
 * log entries into timed intervals held in reviewStates. Both lists belong to the action instance
 * and are filled by the do methods before the view reads them through the getters; until then they
 * stay empty and the date getters fall back to the current time.
 */
package com.atlassian.crucible.actions;

import com.atlassian.fecru.user.User;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.LogItem;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.StateChangeLog;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.util.CsvWriter;
import com.evbevex.fisheye.util.StringUtil;
import com.opensymphony.webwork.interceptor.ServletResponseAware;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class ReviewHistoryAction extends ReviewBaseAction implements ServletResponseAware {
    /**
     * Groups in the order they were created, so the first entry is the group started by the first
     * log item, which the first-event getters report.
     */
    private final List<ConsolidatedHistoryItems> events = new ArrayList<ConsolidatedHistoryItems>();
    /**
     * Intervals of review state built by calculateReviewStates; only doVisualisation fills this
     * list, so getReviewDuration is 0 for every other action.
     */
    private final List<ReviewStateEvent> reviewStates = new ArrayList<ReviewStateEvent>();
    private final CrucibleUserManager userManager = SpringContext.getComponent(CrucibleUserManager.class, "crucibleUserManager");
    /**
     * Name of the selected history tab; getTimeline is true only when it is exactly "timeline".
     */
    private String content;
    private HttpServletResponse response;

    @RequireSecurityToken(false)
    public String doDetails() throws Exception {
        // Minute-level grouping with order preserved, so an item never joins a group created
        // before a later group.
        calculateHistoryItems(ConsolidatedHistoryItems.TimePeriod.MINUTE, true);
        return SUCCESS;
    }

    @RequireSecurityToken(false)
    public String doVisualisation() {
        // Hour-level grouping without preserving order, so an item may join any group that is
        // still open, not just the most recent one.
        calculateHistoryItems(ConsolidatedHistoryItems.TimePeriod.HOUR, false);
        calculateReviewStates();
        return SUCCESS;
    }

    @RequireSecurityToken(false)
    public String doWrapper() {
        // A null or empty content parameter falls back to the tab stored in the user's
        // preferences.
        if (StringUtil.nullOrEmpty(content)) {
            content = getUserPreferences().getReviewHistoryTab();
        }
        return SUCCESS;
    }

    @RequireSecurityToken(false)
    public String doCSV() throws IOException {
        // The CSV rows below are written straight from the raw log items, one row per item, not
        // from the consolidated groups.
        calculateHistoryItems(ConsolidatedHistoryItems.TimePeriod.MINUTE, true);

        response.setContentType("text/csv");
        response.addHeader("Content-Disposition", "attachment;filename=" + getPermaId() + ".csv");

        CsvWriter writer = new CsvWriter(response.getWriter());
        writer.writeHeaderColumn("Date");
        writer.writeHeaderColumn("User");
        writer.writeHeaderColumn("Action");
        writer.writeHeaderColumn("Details");
        writer.writeHeaderColumn("Entity ID");
        writer.writeHeaderColumn("Old value");
        writer.writeHeaderColumn("New value");

        writer.endHeader();

        for (LogItem event : getLogItems()) {
            writer.writeDate(event.getCreateDateTime());

            User user = getUser(event);
            // A log item whose user cannot be found still gets a row, with an empty User column.
            writer.writeString((user == null ? "" : user.getUsername()));

            writer.writeString(event.getAction());
            writer.writeString(event.getDescription());
            writer.writeInt(event.getEntityId());
            writer.writeString(event.getOldValue());
            writer.writeString(event.getNewValue());
            writer.endRow();
        }

        response.getWriter().close();
        return SUCCESS;
    }

    /**
     * Each log item either joins an open group that accepts it or starts a new group appended to
     * events. openItems holds the groups still accepting items and is pruned by
     * getConsolidatingItem as time moves past their end dates.
     */
    private void calculateHistoryItems(ConsolidatedHistoryItems.TimePeriod timePeriod, boolean preserveOrder) {
        List<ConsolidatedHistoryItems> openItems = new LinkedList<ConsolidatedHistoryItems>();
        for (LogItem item : getLogItems()) {
            ConsolidatedHistoryItems consolidatingItem = getConsolidatingItem(item, openItems);

            HistoryItem historyItem = new HistoryItem(item, userManager);
            if (consolidatingItem != null) {
                consolidatingItem.add(historyItem);
            } else {
                consolidatingItem = new ConsolidatedHistoryItems(historyItem, timePeriod);
                events.add(consolidatingItem);
                // Clearing the open list means only the newly created group can take later items,
                // which keeps groups in strict log order.
                if (preserveOrder) {
                    openItems.clear();
                }
                // A group is kept open only when its log action supports consolidation; otherwise
                // it holds just this one item.
                if (consolidatingItem.getLogAction() != null && consolidatingItem.getLogAction().supportsConsolidation()) {
                    openItems.add(consolidatingItem);
                }
            }
        }
    }

    private User getUser(LogItem item) {
        return CrucibleUserManager.getUserById(item.getUserId());
    }

    private List<LogItem> getLogItems() {
        return LogManager.getLogForReview(getReview().getId());
    }

    /**
     * Returns the first open group that accepts the item, or null. As a side effect it removes
     * from the caller's list every group it passes whose end date is earlier than the item's time.
     */
    private ConsolidatedHistoryItems getConsolidatingItem(LogItem item, List<ConsolidatedHistoryItems> openItems) {
        // search for a group of items that the log item can be consolidated into
        Iterator<ConsolidatedHistoryItems> openItemIterator = openItems.iterator();
        while (openItemIterator.hasNext()) {
            ConsolidatedHistoryItems openItem = openItemIterator.next();
            if (item.getCreateDateTime() > openItem.getEndDate()) {
                // groups that end before this item are considered closed
                openItemIterator.remove();
            } else if (openItem.canConsolidate(item)) {
                return openItem;
            }
        }
        return null;
    }

    private void calculateReviewStates() {
        // the visualization needs to have intervals of review state,
        // but all the Log knows is the transitions
        List<StateChangeLog> stateChanges = LogManager.getStateChanges(getReviewid(), false);
        // Each state lasts from its own transition to the next one. For example, transitions at
        // t1, t2 and t3 give two intervals, t1 to t2 and t2 to t3.
        for (int i = 0; i < stateChanges.size() - 1; i++) {
            StateChangeLog thisState = stateChanges.get(i);
            StateChangeLog nextState = stateChanges.get(i + 1);
            reviewStates.add(new ReviewStateEvent(
                    thisState.getNewState(),
                    thisState.getDateTimeStamp(),
                    nextState.getDateTimeStamp()
            ));
        }

        StateChangeLog lastStateChange = stateChanges.get(stateChanges.size() - 1);
        State state = StateManager.INSTANCE.getStateByName(lastStateChange.getNewState());
        // The last state is added as an interval ending now only while the review is in a draft or
        // open meta-state, so a finished review ends at its final transition.
        if (state.isDraftMetaState() || state.isOpenMetaState()) {
            reviewStates.add(new ReviewStateEvent(
                    lastStateChange.getNewState(),
                    lastStateChange.getDateTimeStamp(),
                    System.currentTimeMillis()
            ));
        }
    }

    /**
     * With no events the current time is returned, so the view always has a start date.
     */
    public String getFirstEventDate() {
        if (events.size() > 0) {
            return events.get(0).getDate().toString();
        } else {
            return new Date().toString();
        }
    }

    public Long getFirstEventDateLong() {
        if (events.size() > 0) {
            return events.get(0).getDate().getTime();
        } else {
            return System.currentTimeMillis();
        }
    }

    public List<ConsolidatedHistoryItems> getEvents() {
        return events;
    }

    public List<ReviewStateEvent> getReviewStates() {
        return reviewStates;
    }

    public String getContent() {
        return content;
    }

    public void setContent(final String content) {
        this.content = content;
    }

    public boolean getTimeline() {
        return "timeline".equals(content);
    }

    @Override
    public void setServletResponse(HttpServletResponse httpServletResponse) {
        this.response = httpServletResponse;
    }

    public long getReviewDuration() {
        if (reviewStates.size() == 0) {
            return 0L;
        }
        long timeStart = reviewStates.get(0).getTimeStart();
        long timeEnd = reviewStates.get(reviewStates.size() - 1).getTimeEnd();
        // Whole minutes from the start of the first interval to the end of the last, truncated.
        // For example, a start of 0 and an end of 150000 ms gives 2.
        return (timeEnd - timeStart) / (60 * 1000);
    }

}
