/*
 * Describes an activity search for plugins using only JDK types: a date range, an item cap, a
 * direction, a time zone, and committer, repository, project and user filters.
 */
package com.atlassian.fisheye.activity;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * An activity search as plugins see it: plain values only.
 */
public interface ExternalActivityItemSearchParams {

    enum SearchDirection {
        TOWARDS_PAST,
        TOWARDS_FUTURE
    }

    List<String> getCommitters();

    Date getMinDate();

    Date getMaxDate();

    int getMaxItems();

    Integer getProjectId();

    String getRepFilter();

    SearchDirection getSearchDirection();

    TimeZone getTz();

    String getUserFilter();
}
