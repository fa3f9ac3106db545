package com.atlassian.fisheye.user.model;

import java.io.Serializable;

/**
 * One item a user visited recently: the visited entity's type and id, and when it was last viewed.
 * Each {@link Type} has its own subclass, which holds the loaded entity.
 */
public abstract class RecentlyVisitedItem implements Serializable {

    public static enum Type {
        REPOSITORY("repository"),
        PROJECT("project"),
        REVIEW("review"),
        SNIPPET("snippet"),
        USER("user");

        private final String type;

        Type(String type) {
            this.type = type;
        }

        /**
         * @return the value stored in the entity type column
         */
        public String getType() {
            return type;
        }

        /**
         * @throws IllegalArgumentException for an unknown type
         */
        public static Type getByType(String type) {
            for (Type t : values()) {
                if (t.type.equals(type))
                    return t;
            }
            throw new IllegalArgumentException("No such history type '" + type + "'");
        }
    }

    private Integer id;
    private String username;
    private String entityType;
    private String entityId;
    private long lastViewed;

    /**
     * For Hibernate.
     */
    protected RecentlyVisitedItem() {
    }

    protected RecentlyVisitedItem(Type type, String username, String entityId, long lastViewed) {
        this.entityType = type.getType();
        this.username = username;
        this.entityId = entityId;
        this.lastViewed = lastViewed;
    }

    public String getEntityType() {
        return entityType;
    }

    public String getEntityId() {
        return entityId;
    }

    public long getLastViewed() {
        return lastViewed;
    }

    public void setLastViewed(long lastViewed) {
        this.lastViewed = lastViewed;
    }

    /**
     * @return the visited entity once its factory has loaded it, or null
     */
    public abstract Object getEntity();
}
