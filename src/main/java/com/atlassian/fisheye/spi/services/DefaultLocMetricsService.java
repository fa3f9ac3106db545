/*
 * Totals revision counts and line-count changes for a repository by querying the repository
 * engine's bucket graph with the caller's filters. getRevisionCount and getLocCount each create an
 * AtomicLong accumulator and a BucketProcessor that adds one field of each bucket element. They
 * then call queryBuckets, which acquires the engine inside a Disposer push/pop bracket, converts
 * the parameters with asBucketQuery and walks every element of every returned bucket.
 * StateException and InvalidBucketException are logged at debug level and rethrown wrapped in
 * RuntimeException. The builder allows at most one groupBy option, and asBucketQuery maps it to a
 * BreakdownOption.
 */
package com.atlassian.fisheye.spi.services;

import com.atlassian.fisheye.bucket.BreakdownOption;
import com.atlassian.fisheye.bucket.BucketDataCollectionTotalled;
import com.atlassian.fisheye.bucket.BucketDataElement;
import com.atlassian.fisheye.bucket.BucketDataElementTotalled;
import com.atlassian.fisheye.bucket.BucketDataTotalled;
import com.atlassian.fisheye.bucket.BucketGraph;
import com.atlassian.fisheye.bucket.ParameterSetQuery;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.Disposer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
@AvailableToPlugins
public class DefaultLocMetricsService implements LocMetricsService
{
    @Resource
    private RepositoryManager repositoryManager;

    public Long getRevisionCount(String repository, QueryParameters parameters)
    {
        // An AtomicLong serves as a mutable holder that the anonymous processor can update, since
        // captured locals must be effectively final.
        final AtomicLong revs = new AtomicLong();
        BucketProcessor processor = new BucketProcessor()
        {
            public void processBucket(BucketDataElement bde)
            {
                // Sums over every breakdown group and every bucket. For example, elements with
                // revcounts 3 and 5 give 8.
                revs.addAndGet(bde.getRevcount());
            }
        };

        queryBuckets(repository, parameters, processor);
        return revs.get();
    }

    public Long getLocCount(String repository, QueryParameters parameters)
    {
        final AtomicLong loc = new AtomicLong();
        BucketProcessor processor = new BucketProcessor()
        {
            public void processBucket(BucketDataElement bde)
            {
                // Adds each element's line-count change. For example, changes of 120 and 30 give
                // 150.
                loc.addAndGet(bde.getLinecountChange());
            }
        };

        queryBuckets(repository, parameters, processor);
        return loc.get();
    }

    public QueryParameters.Builder getQueryBuilder()
    {
        return new QueryParametersImpl.BuilderImpl();
    }

    /**
     * A callback run once per bucket element. It may throw InvalidBucketException, which
     * processBucketData wraps.
     */
    private interface BucketProcessor
    {
        void processBucket(BucketDataElement bde) throws BucketGraph.InvalidBucketException;
    }

    /**
     * Repository lookup, engine acquisition and the bucket query all run after the thread's
     * Disposer push and before the pop in finally.
     */
    private void queryBuckets(String repoName, QueryParameters queryParameters, BucketProcessor processor)
    {
        Disposer.pushThreadInstance();
        try
        {
            RepositoryHandle repository = repositoryManager.getRepository(repoName);
            // acquireEngine can throw RepositoryHandle.StateException, which the catch below
            // handles.
            RepositoryEngine engine = repository.acquireEngine();
            final BucketGraph bucketGraph = engine.getBucketGraph();
            // The whole totalled collection is fetched before any processor call runs.
            final BucketDataCollectionTotalled data = bucketGraph.getBuckets(asBucketQuery(engine, queryParameters));
            processBucketData(data, processor);
        }
        catch (RepositoryHandle.StateException e)
        {
            // Logged only at debug level, then rethrown unchecked with the original exception as
            // its cause, so public callers see a RuntimeException.
            Logs.APP_LOG.debug("Repository State Exception", e);
            throw new RuntimeException(e);
        }
        finally
        {
            Disposer.popThreadInstance();
        }
    }


    /**
     * Visits every bucket in getValueList and every entry of each bucket's data map, in the order
     * those collections iterate.
     */
    private void processBucketData(BucketDataCollectionTotalled data, BucketProcessor bp)
            throws DbException
    {
        try
        {
            for (BucketDataTotalled bucket : data.getValueList())
            {
                for (Map.Entry<Integer, BucketDataElementTotalled> e : bucket.getData().entrySet())
                {
                    // The map keys are not used. Each value is cast to BucketDataElement, the type
                    // the processor reads.
                    bp.processBucket((BucketDataElement) e.getValue());
                }
            }
        }
        catch (BucketGraph.InvalidBucketException e)
        {
            Logs.APP_LOG.debug("Invalid Bucket", e);
            throw new RuntimeException(e);
        }
    }

    private ParameterSetQuery asBucketQuery(RepositoryEngine engine, QueryParameters queryParameters)
    {
        // Stays NONE when no groupBy flag is set. The checks run author, then extension, then
        // subdirectory, which decides the winner if more than one were true. The builder itself
        // allows only one.
        BreakdownOption groupBy = BreakdownOption.NONE;

        if(queryParameters.isGroupByAuthor())
        {
            groupBy = BreakdownOption.AUTHOR;
        }
        else if(queryParameters.isGroupByExtension())
        {
            groupBy = BreakdownOption.EXTN;
        }
        else if(queryParameters.isGroupBySubdirectory())
        {
            groupBy = BreakdownOption.SUBDIR;
        }

        final Path path = new Path(queryParameters.getPath());
        String branch = queryParameters.getBranch();
        // The branch is inferred only when the caller gave none and the path is not the root. For
        // example, a path of trunk/src with no branch asks the revision cache for the implied
        // branch, while the root path with no branch leaves branch null.
        if (branch == null && !path.isRoot())
        {
            branch = engine.getRevisionCache().getImpliedBranch(path);
        }

        // Only path, branch, extensions, committers and grouping go into the bucket query.
        return new ParameterSetQuery(path, branch,
                queryParameters.getFileExtensions(), queryParameters.getCommitters(), groupBy);
    }

    public static class QueryParametersImpl implements QueryParameters
    {
        private Date minDate;
        private Date maxDate;
        private Integer dayOfWeek;
        private Integer hourOfDay;
        private Integer dayOfMonth;
        private Boolean groupBySubdirectory;
        private Boolean groupByExtension;
        private Boolean groupByAuthor;
        private List<String> committers;
        private List<String> fileExtensions;
        private String branch;
        private String path;

        private QueryParametersImpl(Date minDate, Date maxDate, Integer hourOfDay, Integer dayOfWeek,
                                    Integer dayOfMonth, List<String> committers,
                                    String branch, List<String> fileExtensions, String path,
                                    Boolean groupBySubdirectory, Boolean groupByExtension, Boolean groupByAuthor)
        {
            this.minDate = minDate;
            this.maxDate = maxDate;
            this.dayOfWeek = dayOfWeek;
            this.hourOfDay = hourOfDay;
            this.dayOfMonth = dayOfMonth;
            // Null group flags are turned into false, so the boolean getters below never unbox a
            // null.
            this.groupBySubdirectory = groupBySubdirectory == null ? false : groupBySubdirectory;
            this.groupByExtension = groupByExtension == null ? false : groupByExtension;
            this.groupByAuthor = groupByAuthor == null ? false : groupByAuthor;
            // Copied, then wrapped as unmodifiable, so later changes to the caller's list do not
            // reach this object. Null stays null.
            this.committers = immutable(committers);
            this.branch = branch;
            this.fileExtensions = immutable(fileExtensions);
            this.path = path;
        }

        /**
         * For example, a list containing "java" becomes an independent read-only list, and null
         * returns null.
         */
        private List<String> immutable(List<String> argList)
        {
            return argList == null ? null : Collections.<String> unmodifiableList(new ArrayList<String>(argList));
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

        /**
         * Unboxes the field, which the constructor guarantees is never null.
         */
        public boolean isGroupBySubdirectory()
        {
            return groupBySubdirectory;
        }

        public boolean isGroupByExtension()
        {
            return groupByExtension;
        }

        public boolean isGroupByAuthor()
        {
            return groupByAuthor;
        }

        public List<String> getCommitters()
        {
            return committers;
        }

        public String getBranch()
        {
            return branch;
        }

        public List<String> getFileExtensions()
        {
            return fileExtensions;
        }

        public String getPath()
        {
            return path;
        }

        public static class BuilderImpl implements Builder
        {
            private Date minDate;
            private Date maxDate;
            private Integer dayOfWeek;
            private Integer hourOfDay;
            private Integer dayOfMonth;
            /**
             * The three flags start null and are set only to true. checkGroupByUnset tests whether
             * they are null, not their value.
             */
            private Boolean groupBySubdirectory;
            private Boolean groupByExtension;
            private Boolean groupByAuthor;
            private List<String> committers;
            private List<String> fileExtensions;
            private String branch;
            private String path;

            private BuilderImpl() { /* force creation via getQueryBuilder() */ }

            public QueryParameters build()
            {
                // Arguments follow the constructor's order, with hourOfDay before dayOfWeek.
                return new QueryParametersImpl(minDate, maxDate, hourOfDay, dayOfWeek, dayOfMonth, committers,
                        branch, fileExtensions, path, groupBySubdirectory, groupByExtension, groupByAuthor);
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

            /**
             * Stores the caller's reference. The copy is made only in the QueryParametersImpl
             * constructor, so changes made to the list before build() are included.
             */
            public Builder committers(List<String> committers)
            {
                this.committers = committers;
                return this;
            }

            public Builder branch(String branch)
            {
                this.branch = branch;
                return this;
            }

            public Builder fileExtensions(List<String> fileExtensions)
            {
                this.fileExtensions = fileExtensions;
                return this;
            }

            public Builder path(String path)
            {
                this.path = path;
                return this;
            }

            public Builder groupBySubdirectory()
            {
                checkGroupByUnset();
                this.groupBySubdirectory = true;
                return this;
            }

            public Builder groupByExtension()
            {
                checkGroupByUnset();
                this.groupByExtension = true;
                return this;
            }

            public Builder groupByAuthor()
            {
                checkGroupByUnset();
                this.groupByAuthor = true;
                return this;
            }

            /**
             * Throws on any second groupBy call, including a repeat of the same option: calling
             * groupByAuthor twice fails. The message shows which flags were already set.
             */
            private void checkGroupByUnset()
            {
                if(groupBySubdirectory != null || groupByExtension != null || groupByAuthor != null)
                {
                    throw new IllegalArgumentException("Can not set multiple 'groupBy' options" +
                            " (groupBySubdirectory:" + (groupBySubdirectory != null) +
                            " groupByExtension:" + (groupByExtension != null) +
                            " groupByAuthor:" + (groupByAuthor != null));
                }
            }
        }
    }
}
