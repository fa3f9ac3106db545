/*
 * Holds the values set on a Builder in final fields, which is how plugin search parameters are
 * made. Each fluent Builder setter returns the builder so calls can be chained. build() wraps the
 * builder's current fields in a new instance, and the getters hand those fields back unchanged.
 */
package com.atlassian.fisheye.activity.external;

import com.atlassian.fisheye.activity.ExternalActivityItemSearchParams;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The plain-value copy of an activity search handed to plugins.
 */
public class ExternalActivityItemSearchParamsImpl implements ExternalActivityItemSearchParams {
    private final List<String> committers;
    private final Date minDate;
    private final Date maxDate;
    private final int maxItems;
    private final Integer projectId;
    private final String repFilter;
    private final SearchDirection searchDirection;
    private final TimeZone tz;
    private final String userFilter;

    /**
     * Reads the builder's fields once, so changing the builder afterwards leaves this object
     * alone, though the committers list and the Date objects are the same references the builder
     * held.
     */
    private ExternalActivityItemSearchParamsImpl(Builder b) {
        committers = b.committers;
        minDate = b.minDate;
        maxDate = b.maxDate;
        maxItems = b.maxItems;
        projectId = b.projectId;
        repFilter = b.repFilter;
        searchDirection = b.searchDirection;
        tz = b.tz;
        userFilter = b.userFilter;
    }

    public List<String> getCommitters() {
        return committers;
    }

    public Date getMinDate() {
        return minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public int getMaxItems() {
        return maxItems;
    }

    public Integer getProjectId() {
        return projectId;
    }

    public String getRepFilter() {
        return repFilter;
    }

    public SearchDirection getSearchDirection() {
        return searchDirection;
    }

    public TimeZone getTz() {
        return tz;
    }

    public String getUserFilter() {
        return userFilter;
    }

    /**
     * Every setter is optional: fields never set stay null, maxItems stays 0 and the direction
     * stays TOWARDS_PAST.
     */
    public static class Builder {
        private List<String> committers;
        private Date minDate;
        private Date maxDate;
        /**
         * Zero until maxItems is called.
         */
        private int maxItems;
        private Integer projectId;
        private String repFilter;
        /**
         * The default direction; passing null to searchDirection replaces it with null.
         */
        private SearchDirection searchDirection = SearchDirection.TOWARDS_PAST;
        private TimeZone tz;
        private String userFilter;

        public Builder committers(List<String> committers) {
            this.committers = committers;
            return this;
        }

        public Builder minDate(Date minDate) {
            this.minDate = minDate;
            return this;
        }

        public Builder maxDate(Date maxDate) {
            this.maxDate = maxDate;
            return this;
        }

        public Builder maxItems(int maxItems) {
            this.maxItems = maxItems;
            return this;
        }

        public Builder projectId(Integer projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder repFilter(String repFilter) {
            this.repFilter = repFilter;
            return this;
        }

        public Builder searchDirection(SearchDirection searchDirection) {
            this.searchDirection = searchDirection;
            return this;
        }

        public Builder tz(TimeZone tz) {
            this.tz = tz;
            return this;
        }

        public Builder userFilter(String userFilter) {
            this.userFilter = userFilter;
            return this;
        }

        /**
         * Each call returns a new instance from the current fields, so one builder can make
         * several parameter sets, e.g. build, change maxDate, build again.
         */
        public ExternalActivityItemSearchParams build() {
            return new ExternalActivityItemSearchParamsImpl(this);
        }
    }
}
