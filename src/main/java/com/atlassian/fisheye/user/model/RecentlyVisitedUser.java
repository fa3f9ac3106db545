/*
 * Records a visit to another user's page, storing the visited username as the entity id. The
 * nested factory creates these items and resolves the User through UserDAO.getActiveByUsername.
 * The entity is set only by that load.
 */
package com.atlassian.fisheye.user.model;

import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserDAO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A recently visited user page, kept by username.
 */
public class RecentlyVisitedUser extends RecentlyVisitedItem {
    /**
     * This field is transient, so Java serialization drops the loaded user and leaves it null
     * until load is called again.
     */
    private transient User entity;

    protected RecentlyVisitedUser() {
    }

    /**
     * The first username is passed to the base class as the owner of the history; the second is
     * the visited user and becomes the entity id.
     */
    RecentlyVisitedUser(String username, String visitedUsername, long lastViewed) {
        super(Type.USER, username, visitedUsername, lastViewed);
    }

    public User getEntity() {
        return entity;
    }

    @Component
    public static class Factory implements RecentlyVisitedItemFactory {
        private final UserDAO userDAO;

        @Autowired
        public Factory(UserDAO userDAO) {
            this.userDAO = userDAO;
        }

        public Type getType() {
            return Type.USER;
        }

        public RecentlyVisitedItem createItem(String username, String entityId, long lastViewed) {
            return new RecentlyVisitedUser(username, entityId, lastViewed);
        }

        /**
         * Only an item created by this factory passes the cast; any other subclass throws
         * ClassCastException.
         */
        public void load(RecentlyVisitedItem item) {
            ((RecentlyVisitedUser) item).entity = userDAO.getActiveByUsername(item.getEntityId());
        }
    }
}
