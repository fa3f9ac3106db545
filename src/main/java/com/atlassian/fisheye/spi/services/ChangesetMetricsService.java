/*
 * Declares queries for a repository's changeset count and its commit volume per day, per hour and
 * per week over the last year. Callers get a builder from getQueryBuilder, set only the filters
 * they want, build a QueryParameters, and pass it with the repository name to each query.
 */
package com.atlassian.fisheye.spi.services;

import java.util.Date;
import java.util.Map;

/**
 * Changeset counts and commit volumes of a repository, filtered by query parameters.
 */
public interface ChangesetMetricsService {
    /**
     * Filters for the queries of this service; made by {@link #getQueryBuilder()}.
     */
    interface QueryParameters {
        Date getMinDate();

        Date getMaxDate();

        /**
         * Day of week, hour and day of month are read back as boxed Integer while the builder
         * takes int, so a filter that was never set can come back as null.
         */
        Integer getDayOfWeek();

        Integer getHourOfDay();

        Integer getDayOfMonth();

        String getCommitter();

        String getBranch();

        String getFileName();

        String getFileExtension();

        String getPath();

        String getComment();

        interface Builder {
            QueryParameters build();

            Builder minDate(Date minDate);

            Builder maxDate(Date maxDate);

            Builder dayOfWeek(int dayOfWeek);

            Builder hourOfDay(int hourOfDay);

            Builder dayOfMonth(int dayOfMonth);

            Builder committer(String committer);

            Builder branch(String branch);

            Builder fileExtension(String fileExtension);

            Builder fileName(String fileName);

            Builder path(String path);

            Builder comment(String comment);
        }
    }

    /**
     * The count is a boxed Long, while the volume queries return maps from a String label to an
     * Integer count.
     */
    Long getChangesetCount(String repository, QueryParameters parameters);

    Map<String, Integer> getCommitVolumeByDay(String repository, QueryParameters parameters);

    Map<String, Integer> getCommitVolumeByHour(String repository, QueryParameters parameters);

    Map<String, Integer> getCommitVolumeForLastYearByWeek(String repository, QueryParameters parameters);

    /**
     * Gives a fresh builder, the way to make the QueryParameters that the queries above take.
     */
    QueryParameters.Builder getQueryBuilder();
}
