package com.atlassian.crucible.actions;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.LogItem;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.model.managers.LogAction;

import java.util.Date;

/**
 * One entry of a review's audit log as the history tab shows it: when, who, and what was done.
 */
public class HistoryItem {
    private final LogItem logItem;
    private final User user;

    public HistoryItem(LogItem logItem, CrucibleUserManager userManager) {
        this.logItem = logItem;
        this.user = logItem.getUserId() == null ? null : CrucibleUserManager.getUserById(logItem.getUserId());
    }

    public LogItem getLogItem() {
        return logItem;
    }

    /**
     * @return the user who did it, null when unknown
     */
    public User getUser() {
        return user;
    }

    /**
     * @return the logged action, null for an action key this version does not know
     */
    public LogAction getLogAction() {
        return LogAction.getAction(logItem.getAction());
    }

    public Date getDate() {
        return logItem.getCreateDate();
    }

    public String getDescription() {
        return logItem.getDescription();
    }
}
