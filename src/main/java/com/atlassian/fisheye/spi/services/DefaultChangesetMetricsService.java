/*
 * Answers changeset count and commit-volume queries for a repository by turning the caller's
 * filters into a cross-repository Lucene query and running a ChangesetStatsCalculator over a
 * connection from the application's cross-repository index. Each query builds a new calculator
 * through ChangesetQueryBuilder and runs it between Disposer.pushThreadInstance and
 * popThreadInstance, with the pop in a finally block. The three commit-volume methods share that
 * bracket through generateCommitVolumeMap. Each method supplies only its calculator call as an
 * ActivityMapGenerator. Callers get filters from getQueryBuilder, whose builder produces an
 * immutable QueryParametersImpl.
 */
package com.atlassian.fisheye.spi.services;

import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.crossrepo.ChangesetQueryBuilder;
import com.evbevex.fisheye.csindex.ChangesetIndexer;
import com.evbevex.fisheye.csindex.ChangesetStatsCalculator;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.Disposer;

import java.util.Date;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * See {@see com.atlassian.fisheye.spi.services.ChangesetMetricsService}
 * <p/>
 * This implementation depends heavily on behaviour internal to fisheye
 * and directly references internal APIs.
 */
@Component
@AvailableToPlugins
public class DefaultChangesetMetricsService implements ChangesetMetricsService
{
    /**
     * Assigned only in the constructor, so the index in effect when this bean is created serves
     * every later query.
     */
    private CrossRepLuceneIndex crossRepLuceneIndex;

    public DefaultChangesetMetricsService()
    {
        crossRepLuceneIndex = AppConfig.getsConfig().getCrossRepLuceneIndex();
    }

    /**
     * The calculator is built before the push, so a failure while building the query leaves the
     * thread's Disposer stack untouched.
     */
    public Long getChangesetCount(final String repository, final QueryParameters parameters)
    {
        final ChangesetStatsCalculator calc = buildCalculator(repository, parameters);
        Disposer.pushThreadInstance();
        try
        {
            // The connection is obtained inside the pushed scope, in the same try as the count.
            return calc.count(getConnection());
        }
        finally
        {
            // Runs whether count returns or throws, keeping each push matched by one pop.
            Disposer.popThreadInstance();
        }
    }


    public Map<String, Integer> getCommitVolumeByDay(final String repository, final QueryParameters parameters)
    {
        // The anonymous generator captures repository and parameters and builds its calculator
        // inside generate, so here the query is built inside the pushed scope, unlike in
        // getChangesetCount.
        return generateCommitVolumeMap(new ActivityMapGenerator()
        {
            @Override
            protected Map<String, Integer> generate(LuceneConnection<CrossRepLuceneIndexes> lc) throws DbException
            {
                return buildCalculator(repository,  parameters).activityByDay(lc);
            }
        });
    }

    public Map<String, Integer> getCommitVolumeByHour(final String repository, final QueryParameters parameters)
    {
        return generateCommitVolumeMap(new ActivityMapGenerator()
        {
            @Override
            protected Map<String, Integer> generate(LuceneConnection<CrossRepLuceneIndexes> lc) throws DbException
            {
                return buildCalculator(repository, parameters).activityByHour(lc);
            }
        });
    }

    public Map<String, Integer> getCommitVolumeForLastYearByWeek(final String repository, final QueryParameters parameters)
    {
        return generateCommitVolumeMap(new ActivityMapGenerator()
        {
            @Override
            protected Map<String, Integer> generate(LuceneConnection<CrossRepLuceneIndexes> lc) throws DbException
            {
                // Unlike the by-day and by-hour variants, this call also hands the calculator a
                // starting map from ChangesetIndexer along with the connection.
                return buildCalculator(repository, parameters).getCommitVolumeForPastYearByWeek(lc,
                        ChangesetIndexer.getEmptyWeekMapForLastYear());
            }
        });
    }

    /**
     * The push/try/pop bracket shared by all three volume queries. generate declares DbException
     * but this method declares nothing, so that exception must be unchecked and reaches the caller
     * unchanged.
     */
    private Map<String, Integer> generateCommitVolumeMap(ActivityMapGenerator generator)
    {
        Disposer.pushThreadInstance();
        try
        {
            return generator.generate(getConnection());
        }
        finally
        {
            Disposer.popThreadInstance();
        }
    }

    /**
     * A non-static inner class used as a callback, so each volume query supplies only its
     * calculation while generateCommitVolumeMap handles the connection and the Disposer.
     */
    private abstract class ActivityMapGenerator
    {
        protected abstract Map<String, Integer> generate(LuceneConnection<CrossRepLuceneIndexes> lc)
                throws DbException;
    }

    /**
     * Creates a new calculator on every call. The query is derived from the repository name
     * together with the filters in parameters.
     */
    private ChangesetStatsCalculator buildCalculator(final String repository, final QueryParameters parameters)
    {
        return new ChangesetStatsCalculator(ChangesetQueryBuilder.getQuery(repository, parameters));
    }

    public QueryParameters.Builder getQueryBuilder()
    {
        return new QueryParametersImpl.BuilderImpl();
    }

    /**
     * Asks the index for a connection on each call. Nothing is cached in this class.
     */
    private LuceneConnection<CrossRepLuceneIndexes> getConnection()
    {
        return crossRepLuceneIndex.getConnection();
    }

    /**
     * A value object with no setters, so it is fixed once built. A field is null when its builder
     * method was never called or was given null.
     */
    public static class QueryParametersImpl implements QueryParameters
    {
        private Date minDate;
        private Date maxDate;
        private Integer dayOfWeek;
        private Integer hourOfDay;
        private Integer dayOfMonth;
        private String committer;
        private String branch;
        private String fileName;
        private String fileExtension;
        private String path;
        private String comment;

        /**
         * The parameter order puts hourOfDay before dayOfWeek, unlike the field order. build()
         * passes its arguments in this same order, so edit both together.
         */
        private QueryParametersImpl(Date minDate, Date maxDate, Integer hourOfDay, Integer dayOfWeek,
                                    Integer dayOfMonth, String committer, String branch, String fileName, String
                fileExtension, String path, String comment)
        {
            this.minDate = minDate;
            this.maxDate = maxDate;
            this.dayOfWeek = dayOfWeek;
            this.hourOfDay = hourOfDay;
            this.dayOfMonth = dayOfMonth;
            this.committer = committer;
            this.branch = branch;
            this.fileName = fileName;
            this.fileExtension = fileExtension;
            this.path = path;
            this.comment = comment;
        }

        public Date getMinDate()
        {
            return minDate;
        }

        public Date getMaxDate()
        {
            return maxDate;
        }

        public Integer getDayOfWeek()
        {
            return dayOfWeek;
        }

        public Integer getHourOfDay()
        {
            return hourOfDay;
        }

        public Integer getDayOfMonth()
        {
            return dayOfMonth;
        }

        public String getCommitter()
        {
            return committer;
        }

        public String getBranch()
        {
            return branch;
        }

        public String getFileName()
        {
            return fileName;
        }

        public String getFileExtension()
        {
            return fileExtension;
        }

        public String getPath()
        {
            return path;
        }

        public String getComment()
        {
            return comment;
        }

        /**
         * Each setter overwrites the earlier value and returns this for chaining. build() can be
         * called repeatedly, and each call returns a new QueryParametersImpl holding the current
         * values.
         */
        public static class BuilderImpl implements Builder
        {
            private Date minDate;
            private Date maxDate;
            private Integer dayOfWeek;
            private Integer hourOfDay;
            private Integer dayOfMonth;
            private String committer;
            private String branch;
            private String fileName;
            private String fileExtension;
            private String path;
            private String comment;

            private BuilderImpl()
            {
                /* force invocation via getQueryBuilder() */
            }

            public QueryParameters build()
            {
                // Arguments follow the constructor's order, hourOfDay then dayOfWeek, not the
                // order of the fields.
                return new QueryParametersImpl(minDate, maxDate, hourOfDay, dayOfWeek, dayOfMonth, committer, branch,
                        fileName, fileExtension, path, comment);
            }

            public Builder minDate(Date minDate)
            {
                this.minDate = minDate;
                return this;
            }

            public Builder maxDate(Date maxDate)
            {
                this.maxDate = maxDate;
                return this;
            }

            /**
             * The int is autoboxed into the Integer field, so once set it cannot return to null.
             * No range is checked, and a value such as 9 goes straight into the query.
             */
            public Builder dayOfWeek(int dayOfWeek)
            {
                this.dayOfWeek = dayOfWeek;
                return this;
            }

            public Builder hourOfDay(int hourOfDay)
            {
                this.hourOfDay = hourOfDay;
                return this;
            }

            public Builder dayOfMonth(int dayOfMonth)
            {
                this.dayOfMonth = dayOfMonth;
                return this;
            }

            public Builder committer(String committer)
            {
                this.committer = committer;
                return this;
            }

            public Builder branch(String branch)
            {
                this.branch = branch;
                return this;
            }

            public Builder fileExtension(String fileExtension)
            {
                this.fileExtension = fileExtension;
                return this;
            }

            public Builder fileName(String fileName)
            {
                this.fileName = fileName;
                return this;
            }

            public Builder path(String path)
            {
                this.path = path;
                return this;
            }

            public Builder comment(String comment)
            {
                this.comment = comment;
                return this;
            }
        }
    }




}
