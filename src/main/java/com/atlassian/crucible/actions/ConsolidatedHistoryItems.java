package com.atlassian.crucible.actions;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.LogItem;
import com.evbevex.crucible.model.managers.LogAction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A group of audit log entries of the same action by the same user within one time period from
 * the first of them, shown as one line of a review's history (e.g. "added comments").
 */
public class ConsolidatedHistoryItems {
    /**
     * How long after its first entry a group takes further entries.
     */
    public enum TimePeriod {
        MINUTE(60L * 1000L),
        HOUR(60L * 60L * 1000L);

        private final long millis;

        TimePeriod(long millis) {
            this.millis = millis;
        }

        public long getMillis() {
            return millis;
        }
    }

    private final List<HistoryItem> items = new ArrayList<HistoryItem>();
    private final HistoryItem first;
    private final long endDate;

    public ConsolidatedHistoryItems(HistoryItem first, TimePeriod timePeriod) {
        this.first = first;
        items.add(first);
        Long start = first.getLogItem().getCreateDateTime();
        endDate = (start == null ? 0L : start) + timePeriod.getMillis();
    }

    public void add(HistoryItem item) {
        items.add(item);
    }

    public List<HistoryItem> getItems() {
        return items;
    }

    public int getCount() {
        return items.size();
    }

    public LogAction getLogAction() {
        return first.getLogAction();
    }

    public User getUser() {
        return first.getUser();
    }

    public Date getDate() {
        return first.getDate();
    }

    /**
     * @return the end of this group's period, in milliseconds since the epoch
     */
    public long getEndDate() {
        return endDate;
    }

    /**
     * @return the description of the action, in the plural form for a group of several entries
     */
    public String getDescription() {
        LogAction action = getLogAction();
        if (action == null) {
            return first.getLogItem().getAction();
        }
        return items.size() > 1 && action.getPluralDescription() != null ? action.getPluralDescription() : action.getDescription();
    }

    /**
     * @return true if the entry is of the same action by the same user as this group
     */
    public boolean canConsolidate(LogItem item) {
        LogItem firstItem = first.getLogItem();
        return firstItem.getAction() != null && firstItem.getAction().equals(item.getAction())
                && (firstItem.getUserId() == null ? item.getUserId() == null : firstItem.getUserId().equals(item.getUserId()));
    }
}
