/*
 * Holds one row of a review's state history: the state entered, kept by name, the review by id,
 * the acting user and the entry time in milliseconds. The three-argument constructor stamps the
 * current time. supersededTime stays null until setSupersededTime is called. getTimeStamp gives
 * the entry time as a Date.
 */
package com.evbevex.crucible.model;

import com.atlassian.fecru.user.User;

import java.util.Date;

/**
 * A review entering a state: which state, when, and by whose action. supersededTime, when set, is
 * when the review left that state.
 */
public class StateChangeLog {
    private Integer id;
    /**
     * A state name string, not a State object.
     */
    private String newState;
    private Integer reviewId;
    private User user;
    /**
     * Milliseconds since the epoch. It is boxed so that null can mean not set, as after the no-arg
     * constructor.
     */
    private Long dateTimeStamp;
    private Long supersededTime;

    public StateChangeLog() {
    }

    public StateChangeLog(String newState, Integer reviewId, User user) {
        this.newState = newState;
        this.reviewId = reviewId;
        this.user = user;
        // The entry time is the moment of construction, not of saving.
        this.dateTimeStamp = System.currentTimeMillis();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getNewState() {
        return newState;
    }

    public void setNewState(String newState) {
        this.newState = newState;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public void setReviewId(Integer reviewId) {
        this.reviewId = reviewId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Long getDateTimeStamp() {
        return dateTimeStamp;
    }

    public void setDateTimeStamp(Long dateTimeStamp) {
        this.dateTimeStamp = dateTimeStamp;
    }

    public Date getTimeStamp() {
        // Null stays null. Otherwise each call builds a new Date from the milliseconds.
        return dateTimeStamp == null ? null : new Date(dateTimeStamp);
    }

    public Long getSupersededTime() {
        return supersededTime;
    }

    public void setSupersededTime(Long supersededTime) {
        this.supersededTime = supersededTime;
    }
}
