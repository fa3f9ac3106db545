/*
 * Keeps one activity-log entry as flat values: the review and user are held as bare ids, and the
 * action, entity text and old and new values as strings. The full constructor stamps the creation
 * time in milliseconds. The no-arg constructor leaves every field null for the setters to fill.
 * getDescription and getCreateDate are read-only views over newValue and createDateTime.
 */
package com.evbevex.crucible.model;

import java.util.Date;

/**
 * One entry of a review's activity log: an action (a LogAction key) done by a user, the entity it
 * concerns (by id, and a second id or a text where needed) and the old and new values.
 */
public class LogItem {
    /**
     * Null until setId is called.
     */
    private Integer id;
    private String action;
    private Integer reviewId;
    private Integer userId;
    private String entityString;
    private Integer entityId;
    private Integer entityId2;
    private String oldValue;
    private String newValue;
    /**
     * Milliseconds since the epoch, as System.currentTimeMillis gives. It is boxed so that null
     * can mean not set.
     */
    private Long createDateTime;

    public LogItem() {
    }

    public LogItem(String action, Integer reviewId, Integer userId, String entityString, Integer entityId,
                   Integer entityId2, String oldValue, String newValue) {
        this.action = action;
        this.reviewId = reviewId;
        this.userId = userId;
        this.entityString = entityString;
        this.entityId = entityId;
        this.entityId2 = entityId2;
        this.oldValue = oldValue;
        this.newValue = newValue;
        // The time is taken when the object is built, not when it is stored. An item built now and
        // saved later keeps the earlier time.
        this.createDateTime = System.currentTimeMillis();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public void setReviewId(Integer reviewId) {
        this.reviewId = reviewId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getEntityString() {
        return entityString;
    }

    public void setEntityString(String entityString) {
        this.entityString = entityString;
    }

    public Integer getEntityId() {
        return entityId;
    }

    public void setEntityId(Integer entityId) {
        this.entityId = entityId;
    }

    public Integer getEntityId2() {
        return entityId2;
    }

    public void setEntityId2(Integer entityId2) {
        this.entityId2 = entityId2;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    /**
     * @return the text the action set, e.g. a comment's message
     */
    public String getDescription() {
        // Returns newValue unchanged, so an action that sets no new value has a null description;
        // oldValue never takes part.
        return newValue;
    }

    public Long getCreateDateTime() {
        return createDateTime;
    }

    public void setCreateDateTime(Long createDateTime) {
        this.createDateTime = createDateTime;
    }

    public Date getCreateDate() {
        // A null time gives null here rather than failing on unboxing. Each call builds a new
        // Date, so changing the returned Date does not change this item.
        return createDateTime == null ? null : new Date(createDateTime);
    }
}
