package com.atlassian.fisheye.user;

import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.user.model.RecentlyVisitedItem;
import com.atlassian.fisheye.user.model.RecentlyVisitedItemFactory;

import java.util.List;

/**
 * Keeps, per user and item type, the few items the user visited most recently.
 */
public interface RecentlyVisitedManager {

    RecentlyVisitedItemFactory getFactory(RecentlyVisitedItem.Type type);

    void addItemToHistory(RecentlyVisitedItem.Type type, User user, int entityId);

    /**
     * Records the visit in the background; the oldest items beyond the limit are dropped.
     */
    void addItemToHistory(RecentlyVisitedItem.Type type, User user, String entityId);

    /**
     * @return the user's items of the type, newest first, with their entities loaded
     */
    <T extends RecentlyVisitedItem> List<T> getHistory(RecentlyVisitedItem.Type type, User user);

    <T extends RecentlyVisitedItem> List<T> getAllHistory(User user);

    void removeHistoryForUser(User user);

    void renameUser(String oldUsername, String newUsername);
}
