/*
 * Builds a review's history for display and CSV export. Log items for the review are grouped into
 * consolidated history entries and stored in `events`. For the visualisation, the review's
 * state-change log is also turned into timed state intervals in `reviewStates`. `doDetails` and
 * `doCSV` group by minute and keep log order. `doVisualisation` groups by hour and lets an item
 * join any still-open group. The first-event getters and `getReviewDuration` read the lists those
 * actions fill, so they return fallbacks if called before them.
 */
package com.atlassian.crucible.actions;

import com.atlassian.fecru.user.User;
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

/**
 * View the history of a review.
 */
public class ReviewHistoryAction extends ReviewBaseAction implements ServletResponseAware
{
    /**
     * Filled in log order by calculateHistoryItems; the first-event getters treat element 0 as the
     * earliest event.
     */
    private final List<ConsolidatedHistoryItems> events = new ArrayList<ConsolidatedHistoryItems>();
    private final List<ReviewStateEvent> reviewStates = new ArrayList<ReviewStateEvent>();
    /**
     * Handed to every HistoryItem built in calculateHistoryItems.
     */
    private final CrucibleUserManager userManager = SpringContext.getComponent(CrucibleUserManager.class, "crucibleUserManager");

    /**
     * Tab name chosen by the request; "timeline" makes getTimeline true, and doWrapper fills it
     * from user preferences only when it is null or empty.
     */
    private String content;
    private HttpServletResponse response;

    public String doDetails() throws Exception
    {
        calculateHistoryItems(ConsolidatedHistoryItems.TimePeriod.MINUTE, true);
        return SUCCESS;
    }

    public String doVisualisation()
    {
        // Hour buckets with preserveOrder false, so a group stays open after other groups start
        // and later matching items can still join it.
        calculateHistoryItems(ConsolidatedHistoryItems.TimePeriod.HOUR, false);
        calculateReviewStates();
        return SUCCESS;
    }

    /**
     * check the users browser preferences to see which tab to display
     */
    public String doWrapper()
    {
        if (StringUtil.nullOrEmpty(content))
        {
            content = getUserPreferences().getReviewHistoryTab();
        }
        return SUCCESS;
    }

    public String doCSV() throws IOException
    {
        calculateHistoryItems(ConsolidatedHistoryItems.TimePeriod.MINUTE, true);

        response.setContentType("text/csv");
        // The download file name is the review's perma id plus ".csv".
        response.addHeader("Content-Disposition","attachment;filename=" + getPermaId() + ".csv");

        final CsvWriter writer = new CsvWriter(response.getWriter());
        writer.writeHeaderColumn("Date");
        writer.writeHeaderColumn("User");
        writer.writeHeaderColumn("Action");
        writer.writeHeaderColumn("Details");
        writer.writeHeaderColumn("Entity ID");
        writer.writeHeaderColumn("Old value");
        writer.writeHeaderColumn("New value");
        writer.endHeader();

        // Rows come from a fresh fetch of the raw log items, one row per item, not from the
        // consolidated groups.
        for (LogItem event : getLogItems())
        {
            writer.writeDate(event.getCreateDateTime());
            final User user = getUser(event);
            // A user lookup that returns null is written as an empty cell rather than failing the
            // export.
            writer.writeString(user == null ? "" : user.getUsername());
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
     * openItems holds the groups that may still absorb later items; each log item either joins the
     * first open group that accepts it or starts a new group appended to events. With
     * preserveOrder the new group clears every earlier open group, so only the latest group can
     * grow; for items A, B, A2 where A2 could merge with A, the result is three groups, whereas
     * with preserveOrder false A2 joins A's group while it is still open.
     */
    private void calculateHistoryItems(ConsolidatedHistoryItems.TimePeriod timePeriod, boolean preserveOrder)
    {
        List<ConsolidatedHistoryItems> openItems = new LinkedList<ConsolidatedHistoryItems>();
        for (LogItem item : getLogItems())
        {
            ConsolidatedHistoryItems consolidatingItem = getConsolidatingItem(item, openItems);
            HistoryItem historyItem = new HistoryItem(item, userManager);

            if (consolidatingItem != null)
            {
                consolidatingItem.add(historyItem);
            }
            else
            {
                consolidatingItem = new ConsolidatedHistoryItems(historyItem, timePeriod);
                events.add(consolidatingItem);
                if (preserveOrder)
                {
                    openItems.clear();
                }
                // Only groups whose log action supports consolidation become open; any other group
                // stays a single entry.
                if (consolidatingItem.getLogAction() != null && consolidatingItem.getLogAction().supportsConsolidation())
                {
                    openItems.add(consolidatingItem);
                }
            }
        }
    }

    private User getUser(LogItem item)
    {
        return CrucibleUserManager.getUserById(item.getUserId());
    }

    private List<LogItem> getLogItems()
    {
        return LogManager.getLogForReview(getReview().getId());
    }

    /**
     * Walks the open groups in the order they were opened, permanently dropping each group whose
     * end date is earlier than this item's creation time, and returns the first remaining group
     * that accepts the item, or null.
     */
    private ConsolidatedHistoryItems getConsolidatingItem(LogItem item, List<ConsolidatedHistoryItems> openItems)
    {
        Iterator<ConsolidatedHistoryItems> openItemIterator = openItems.iterator();
        while (openItemIterator.hasNext())
        {
            ConsolidatedHistoryItems openItem = openItemIterator.next();
            if (item.getCreateDateTime() > openItem.getEndDate())
            {
                // this item is too old to be a consolidation candidate
                openItemIterator.remove();
            }
            else if (openItem.canConsolidate(item))
            {
                return openItem;
            }
        }
        return null;
    }

    /**
     * Each consecutive pair of state changes yields one interval for the earlier state, from its
     * timestamp to the next change's timestamp; e.g. changes at t1, t2, t3 give intervals [t1,t2]
     * and [t2,t3]. The last entry is always read, so the list must hold at least one change.
     */
    private void calculateReviewStates()
    {
        final List<StateChangeLog> stateChanges = LogManager.getStateChanges(getReviewid(), false);

        for (int i = 0; i < stateChanges.size() - 1; i++)
        {
            final StateChangeLog thisState = stateChanges.get(i);
            final StateChangeLog nextState = stateChanges.get(i + 1);

            reviewStates.add(new ReviewStateEvent(
                    thisState.getNewState(),
                    thisState.getDateTimeStamp(),
                    nextState.getDateTimeStamp()));
        }

        // Handle the current state of the review
        final StateChangeLog lastStateChange = stateChanges.get(stateChanges.size() - 1);
        // The final state only gets an interval when it is a draft or open meta-state, running
        // from its timestamp until now; otherwise the last interval ends at the final transition.
        final State state = StateManager.INSTANCE.getStateByName(lastStateChange.getNewState());
        // Draft or Open state.
        if (state.isDraftMetaState() || state.isOpenMetaState())
        {
            // The Last state has lasted until 'now'
            reviewStates.add(new ReviewStateEvent(
                    lastStateChange.getNewState(),
                    lastStateChange.getDateTimeStamp(),
                    System.currentTimeMillis()));
        }
    }

    /**
     * @return the date of the first event
     */
    public String getFirstEventDate()
    {
        // With no events, for example before any calculate step has run, the current time is
        // returned instead.
        if (events.size() > 0)
        {
            return events.get(0).getDate().toString();
        }
        else
        {
            return new Date().toString();
        }
    }

    public Long getFirstEventDateLong()
    {
        if (events.size() > 0)
        {
            return events.get(0).getDate().getTime();
        }
        else
        {
            return System.currentTimeMillis();
        }
    }

    public List<ConsolidatedHistoryItems> getEvents()
    {
        return events;
    }

    /**
     * @return a collection of review states with start/end duration 
     */
    public List<ReviewStateEvent> getReviewStates()
    {
        return reviewStates;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    /**
     * Only the exact string "timeline" selects the timeline view; null or any other value gives
     * false.
     */
    public boolean getTimeline()
    {        
        return "timeline".equals(content);
    }

    public void setServletResponse(HttpServletResponse response)
    {
        this.response = response;
    }

    /**
     * @return review duration in minutes
     */
    public long getReviewDuration()
    {
        // Measures from the start of the first interval to the end of the last, using integer
        // division, so 150000 ms gives 2 minutes; returns 0 when no intervals exist, such as
        // before doVisualisation runs.
        if (reviewStates.size() == 0)
        {
            return 0 ;
        }

        final long timeStart = reviewStates.get(0).getTimeStart();
        final long timeEnd = reviewStates.get(reviewStates.size() - 1).getTimeEnd();

        return (timeEnd - timeStart)/60000;
    }
}
