/*
 * Declares queries that count revisions and lines of code in a repository. A QueryParameters value
 * is made through the builder from getQueryBuilder, then passed with the repository name to either
 * count.
 */
package com.atlassian.fisheye.spi.services;

import java.util.List;
import java.util.Date;

/**
 * Revision and line-of-code counts of a repository, filtered by query parameters.
 */
public interface LocMetricsService {
    /**
     * Filters for the queries of this service; made by {@link #getQueryBuilder()}.
     */
    interface QueryParameters {
        Date getMinDate();

        Date getMaxDate();

        Integer getDayOfWeek();

        Integer getHourOfDay();

        Integer getDayOfMonth();

        /**
         * Grouping flags are plain booleans, and the builder's groupBy methods take no argument,
         * so the builder can switch a grouping on but has no call that switches it off.
         */
        boolean isGroupBySubdirectory();

        boolean isGroupByExtension();

        boolean isGroupByAuthor();

        /**
         * Committers and file extensions are lists here, unlike the single committer and extension
         * of the changeset metrics filters.
         */
        List<String> getCommitters();

        String getBranch();

        List<String> getFileExtensions();

        String getPath();

        interface Builder {
            QueryParameters build();

            Builder minDate(Date minDate);

            Builder maxDate(Date maxDate);

            /**
             * Taken as int but read back as Integer, so an unset value can come back as null.
             */
            Builder dayOfWeek(int dayOfWeek);

            Builder hourOfDay(int hourOfDay);

            Builder dayOfMonth(int dayOfMonth);

            Builder committers(List<String> committers);

            Builder branch(String branch);

            Builder fileExtensions(List<String> fileExtensions);

            Builder path(String path);

            Builder groupBySubdirectory();

            Builder groupByExtension();

            Builder groupByAuthor();
        }
    }

    Long getRevisionCount(String repository, QueryParameters parameters);

    Long getLocCount(String repository, QueryParameters parameters);

    QueryParameters.Builder getQueryBuilder();
}
