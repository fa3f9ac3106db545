package com.atlassian.fisheye.user.model;

/**
 * Creates the history items of one {@link RecentlyVisitedItem.Type} and loads their entities.
 */
public interface RecentlyVisitedItemFactory {

    RecentlyVisitedItem.Type getType();

    RecentlyVisitedItem createItem(String username, String entityId, long lastViewed);

    /**
     * Sets the item's entity, or leaves it null if the entity no longer exists.
     */
    void load(RecentlyVisitedItem item);
}
