package com.evbevex.fisheye.crossrepo;

import com.atlassian.fecru.search.common.api.QuickSearchTimeBucket;
import com.atlassian.fecru.search.common.lucene.LuceneUtils;
import com.atlassian.fecru.search.common.lucene.RecencyBoostingQuery;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.RepositoryConstraints;
import com.atlassian.fisheye.bucket.TimeZoneVariables;
import com.atlassian.fisheye.spi.services.ChangesetMetricsService;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RecentChangesParams2;
import com.evbevex.fisheye.csindex.ChangesetIndexDateFormatter;
import com.evbevex.fisheye.lucene.FreeTextAnalyzer;
import com.evbevex.fisheye.lucene.HasTermFilter;
import com.evbevex.fisheye.lucene.LuceneHelper;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanFilter;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilterClause;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

public class ChangesetQueryBuilder<T extends ChangesetQueryBuilder>
        extends AbstractRepositoryQueryBuilder<T>
{

    public static Query getQuery(String repname, ChangesetMetricsService.QueryParameters params)
    {
        // true disables coord scoring, so hits are not scaled by the fraction of optional clauses
        // matched.
        BooleanQuery bq = new BooleanQuery(true);
        LuceneHelper.addDateClause(bq, params.getMinDate(), params.getMaxDate());
        if (params.getHourOfDay() != null)
        {
            // The hour is padded to the indexed two-digit form: 7 becomes "07".
            addTermClause(bq, padToTwoFigures(params.getHourOfDay().toString()), "dHourOfDay", true);
        }
        if (params.getDayOfWeek() != null)
        {
            // The day of week is formatted with the same formatter used for the index, so the term
            // text agrees. The value is a Calendar constant, 1 to 7.
            bq.add(new TermQuery(new Term("dDayOfWeek", toDayOfWeek(params.getDayOfWeek()))), BooleanClause.Occur.MUST);
        }
        if (params.getDayOfMonth() != null)
        {
            addTermClause(bq, padToTwoFigures(params.getDayOfMonth().toString()), "dDay", true);
        }
        // rep is matched exactly as given. The other fields are lower-cased with Locale.US, and
        // null values add no clause.
        addTermClause(bq, repname, "rep", false);
        addTermClause(bq, params.getCommitter(), "author", true);
        addTermClause(bq, params.getBranch(), "branch", true);
        addPrefixClause(bq, params.getFileName(), "name", true);
        addTermClause(bq, params.getFileExtension(), "xtn", true);
        addPathClause(bq, params.getPath());
        addCommentClause(bq, params.getComment());
        // An empty BooleanQuery matches nothing, so with no criteria this becomes match-all before
        // the doctype restriction. No criteria therefore yields every changeset document.
        return addChangesetDocTypeRestriction(matchAllIfNoCriteria(bq));
    }

    private static void addPathClause(BooleanQuery bq, String path)
    {
        if (path != null)
        {
            Path p = new Path(path);
            // The root has no components, so it adds no restriction.
            if (p.numComponents() > 0)
            {
                addTermClause(bq, p.toString(), "pathcomponents", false);
            }
        }
    }

    private static String toDayOfWeek(Integer dayOfWeek)
    {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        return ChangesetIndexDateFormatter.IndexedDateFormat.DAY_OF_WEEK.getDateFormat().format(cal.getTime());
    }

    private static String padToTwoFigures(String day)
    {
        // pad single digit values with a leading zero to match the indexed two-digit form
        if (day.length() == 1)
        {
            day = "0" + day;
        }
        return day;
    }

    public static Query getQuery(ActivityItemSearchParams params)
    {
        BooleanQuery bq = new BooleanQuery(true);
        LuceneHelper.addDateClause(bq, params.getMinDate(), params.getMaxDate());
        addTermClause(bq, params.getRepFilter(), "rep", false);
        addTermClause(bq, params.getBranch(), "branch", true);
        addPrefixClause(bq, params.getFileName(), "name", true);
        addTermClause(bq, params.getFileExtension(), "xtn", true);


        BooleanQuery anyOf = new BooleanQuery(true);
        addCommitterClause(bq, anyOf, params.getCompulsoryCommitter(), params.getCommitters());
        // An empty path list, or one containing the root, applies no path restriction, since the
        // root covers every path. Null and root entries are skipped inside the loop.
        if (!(params.getPaths().isEmpty() || params.getPaths().contains(Path.ROOT)))
        {
            BooleanQuery paths = new BooleanQuery(true);
            for (Path path : params.getPaths())
            {
                if (path != null && path.numComponents() > 0)
                {
                    paths.add(new TermQuery(new Term("pathcomponents", path.getPath())), BooleanClause.Occur.SHOULD);
                }
            }
            bq.add(paths, BooleanClause.Occur.MUST);
        }
        // Added only when non-empty, because an empty required sub-query would match nothing.
        if (anyOf.getClauses().length != 0)
        {
            bq.add(anyOf, BooleanClause.Occur.MUST);
        }
        addCommentClause(bq, params.getCommentSearchText());
        return addChangesetDocTypeRestriction(matchAllIfNoCriteria(bq));
    }

    public static Query queryChangesetsIndexedBetween(String repoName, long minIndexingTime, long maxIndexingTime)
    {
        return newBuilder(repoName)
                    .changesetsOnly()
                    .indexedBetween(minIndexingTime, maxIndexingTime)
                    .build();
    }

    public static TermQuery getCommentDocTypeQuery()
    {
        return new TermQuery(new Term("doctype", CrossRepoDocInfo.DocType.COMMENT.getId()));
    }

    public T indexedBetween(long minIndexingTime, long maxIndexingTime)
    {
        // The precision step of 4 should equal the step "indexTimestamp" was indexed with. The
        // range is (min, max], so consecutive windows share no documents: (100, 200] then (200,
        // 300] never count 200 twice.
        query.add(NumericRangeQuery.newLongRange("indexTimestamp",
                4,
                minIndexingTime,
                maxIndexingTime,
                false /* exclusive lower bound */,
                true  /* inclusive upper bound */),
              BooleanClause.Occur.MUST);
        return getThis();
    }

    public T withCommitter(String committerName)
    {
        // A null or empty name adds nothing. The name is lower-cased with Locale.US.
        if (Strings.emptyToNull(committerName) != null)
        {
            query.add(new BooleanClause(
                new TermQuery(new Term("author", committerName.toLowerCase(Locale.US))),
                BooleanClause.Occur.MUST));
        }
        return getThis();
    }
    
    /**
     * Each entry requires that repository and that committer. Entries are OR'ed, then restricted
     * to changeset documents.
     */
    public static Query queryCommittersInRepositories(Multimap<String, String> committerMappings)
    {
        BooleanQuery committerQuery = new BooleanQuery();
        for (Map.Entry<String, String> entry : committerMappings.entries())
        {
            committerQuery.add(
                newBuilder(entry.getKey())
                    .withCommitter(entry.getValue())
                    .build(),
                BooleanClause.Occur.SHOULD);
        }
        return LuceneHelper.combineQueries(BooleanClause.Occur.MUST,
                                           committerQuery,
                                           queryChangesetsDoctype());
    }

    public static TermQuery queryChangesetsDoctype()
    {
        return new TermQuery(new Term("doctype", CrossRepoDocInfo.DocType.CHANGESET.getId()));
    }

    protected boolean changesetCommentsOnly;

    public static ChangesetQueryBuilder newBuilder(String rep)
    {
        return new ChangesetQueryBuilder().fromRep(rep);
    }

    public static QueryBuilder newCrossRepoBuilder()
    {
        return new QueryBuilder();
    }

    public T fromRep(String rep)
    {
        query.add(new TermQuery(new Term("rep", rep)),
                BooleanClause.Occur.MUST);
        return getThis();
    }

    /**
     * Dates are held and applied once in build(), so they may be set in any order relative to
     * other criteria. The last call wins.
     */
    private Date minDate, maxDate;
    public T inDateRange(long minDate, long maxDate)
    {
        return inDateRange(new Date(minDate), new Date(maxDate));
    }

    public T inDateRange(Date minDate, Date maxDate)
    {
        this.minDate = minDate;
        this.maxDate = maxDate;
        return getThis();
    }

    @Override
    public Query build()
    {
        // Relies on the superclass returning a BooleanQuery; any other type raises
        // ClassCastException here.
        final BooleanQuery query = (BooleanQuery) super.build();
        LuceneHelper.addDateClause(query, minDate, maxDate);
        return query;
    }

    public T changesetsOnly()
    {
        setDocType(queryChangesetsDoctype());
        return getThis();
    }

    /**
     * Restricts this query to comment documents and marks it as a changeset comment query.
     *
     * @return this
     */
    public T changesetCommentsOnly()
    {
        // Read by QueryBuilder.build(): it skips path and committer constraints and allows
        // comment-author clauses.
        changesetCommentsOnly = true;
        setDocType(getCommentDocTypeQuery());
        return getThis();
    }

    /**
     * Restricts the query to return comments made by the given user.
     * Does nothing if the username is null.
     *
     * @param username   username to require for matching comments
     * @return this
     */
    public T commentsByUser(String username)
    {
        if (username != null)
        {
            query.add(new TermQuery(new Term("cscommentauthor", username)),
                    BooleanClause.Occur.MUST);
        }
        return getThis();
    }

    public T onPath(Path path)
    {
        if (path != null && !path.isRoot())
        {
            query.add(new TermQuery(new Term("pathcomponents", path.getPath())),
                    BooleanClause.Occur.MUST);
        }
        return getThis();
    }

    public T changesetId(String csid)
    {
        if (Strings.emptyToNull(csid) != null)
        {
            query.add(new TermQuery(new Term("csid", csid)),
                    BooleanClause.Occur.MUST);
        }
        return getThis();
    }

    /**
     * A single path goes through onPath. Root entries are skipped, and if every entry is the root,
     * no clause is added.
     */
    public T onAnyPath(List<Path> paths)
    {
        if (paths != null && !paths.isEmpty())
        {
            if (paths.size() == 1)
            {
                return onPath(paths.get(0));
            }
            BooleanQuery bq = new BooleanQuery(true);

            for (Path path : paths)
            {
                if (!(path.isRoot()))
                {
                    bq.add(new TermQuery(new Term("pathcomponents", path.getPath())),
                            BooleanClause.Occur.SHOULD);
                }
            }
            if (!bq.clauses().isEmpty())
            {
                query.add(bq, BooleanClause.Occur.MUST);
            }
        }
        return getThis();

    }

    public T withComment(String comment)
    {
        if (!Strings.isNullOrEmpty(comment))
        {
            // Wrapped so that the comment's own SHOULD alternatives stay grouped under one
            // required clause.
            BooleanQuery commentQuery = new BooleanQuery();
            addCommentClause(commentQuery, comment);
            query.add(commentQuery, BooleanClause.Occur.MUST);
        }
        return getThis();
    }

    public T onBranch(String branch)
    {
        if (branch != null)
        {
            query.add(new TermQuery(new Term("branch", branch.toLowerCase(Locale.US))),
                    BooleanClause.Occur.MUST);
        }
        return getThis();
    }

    /**
     * Returns a filter that only lets through documents which have no <var>crossid</var> term.
     *
     * @return a Filter excluding documents with a <var>crossid</var> field
     */
    public static Filter noCrossRepoIdFilter()
    {
        // Only documents without a "crossid" term pass.
        BooleanFilter pre24filter = new BooleanFilter();
        pre24filter.add(new FilterClause(new HasTermFilter("crossid"), BooleanClause.Occur.MUST_NOT));
        return pre24filter;
    }

    /**
     * Adds a required range clause to the query such that it requires hits to have a
     * last-modification time at or after the start of the given bucket. Nothing is added for
     * {@link QuickSearchTimeBucket#ANY_DATE}.
     *
     * @param timeBucket the bucket to hit
     * @return this
     */
    public T lastModifiedIn(QuickSearchTimeBucket timeBucket)
    {
        if (timeBucket != QuickSearchTimeBucket.ANY_DATE)
        {
            // Matches documents whose lastUpdateHours is at or after the bucket start hour. The
            // upper bound is open.
            final int hoursSinceEpoch = TimeZoneVariables.reduceMillisToHours(timeBucket.getStartTime().getMillis());
            query.add(NumericRangeQuery.newIntRange("lastUpdateHours",
                                  Integer.valueOf(hoursSinceEpoch), null, true, true),
                     BooleanClause.Occur.MUST);
        }
        return getThis();
    }


    /**
     * Cross-repository builder. Repository restrictions come only from withRepoConstraints and are
     * applied in build().
     */
    public static class QueryBuilder extends ChangesetQueryBuilder<QueryBuilder>
    {
        /**
         * The exact id outranks prefix-only matches, which keep the default boost of 1.
         */
        private static final float CHANGESET_ID_BOOST = 5f;
        private static final float EXACT_CHANGESET_ID_BOOST = 10f;

        /**
         * Boost multiplier to apply to the subquery in things boosted by recency.
         */
        private static final float RECENCY_BOOST_MULTIPLIER = 10.0f;

        private RepositoryConstraints constraints;

        @Override
        public QueryBuilder onPath(Path path)
        {
            // Paths are given per repository through withRepoConstraints.
            throw new IllegalStateException("This builder does not support a single cross-repository path constraint. Use withConstraints() instead");
        }

        @Override
        public QueryBuilder onBranch(String branch)
        {
            throw new IllegalStateException("This builder does not support branch constraints.");
        }

        public QueryBuilder withCommentMatching(String commentSearchText, boolean allowNonPhraseCommentMatches)
        {
            if (!Strings.isNullOrEmpty(commentSearchText))
            {
                final Query commentQuery = buildCommentQuery(commentSearchText, allowNonPhraseCommentMatches);
                if (commentQuery != null)
                {
                    query.add(commentQuery, BooleanClause.Occur.MUST);
                }
            }
            return this;
        }

        /**
         * For each key, matches the key in the comment or the exact lower-cased "p4.job" term.
         */
        public QueryBuilder withAnyIssueKey(Iterable<String> issues)
        {
            BooleanQuery issueQuery = new BooleanQuery(true);

            for (String issue : issues)
            {
                addCommentClause(issueQuery, issue, BooleanClause.Occur.SHOULD, false);
                // A comment that contains the key preceded by a dash excludes the document for the
                // whole issue query, even if another key or the job matches. With no keys, the
                // empty query is still required and matches nothing.
                addCommentClause(issueQuery, "-" + issue, BooleanClause.Occur.MUST_NOT, false);
                addTermClause(issueQuery, issue, "p4.job", BooleanClause.Occur.SHOULD, true);
            }

            query.add(issueQuery, BooleanClause.Occur.MUST);

            return this;
        }

        /**
         *
         * @param repoCommiterMappings     The actual committers by repository to match against
         * @return this
         */
        public QueryBuilder withCommitters(Multimap<String, String> repoCommiterMappings)
        {
            // Each repository requires its rep plus at least one of its committers. Repositories
            // are OR'ed.
            if (!repoCommiterMappings.isEmpty())
            {
                // RepoName== X AND committer in [ Y ]
                BooleanQuery bq = new BooleanQuery();

                for (Map.Entry<String, Collection<String>> mapping : repoCommiterMappings.asMap().entrySet())
                {
                    BooleanQuery repoQuery = new BooleanQuery();
                    final String repo = mapping.getKey();
                    addTermClause(repoQuery, repo, "rep", BooleanClause.Occur.MUST, false);

                    for (String committer : mapping.getValue())
                    {
                        addTermClause(repoQuery, committer, "author", BooleanClause.Occur.SHOULD, true);
                    }

                    // The rep clause is MUST, which makes the author SHOULD clauses optional.
                    // Requiring one of them stops every changeset in the repository from matching.
                    repoQuery.setMinimumNumberShouldMatch(1);
                    bq.add(repoQuery, BooleanClause.Occur.SHOULD);
                }

                query.add(bq, BooleanClause.Occur.MUST);
            }

            return this;
        }

        /**
         * Returns null for empty text. Text containing a dash must equal the job exactly, so
         * "JOB-12" matches only "job-12". Text without a dash matches any job starting with it.
         */
        private BooleanQuery buildCommentQuery(String commentSearchText, boolean allowNonPhraseCommentMatches)
        {
            BooleanQuery bq;
            if (Strings.isNullOrEmpty(commentSearchText))
            {
                return null;
            }

            bq = new BooleanQuery(true);
            //We need to handle jobs and issue keys differently

            // build for comment
            BooleanQuery commentOrJobFixed = new BooleanQuery();
            addCommentClause(commentOrJobFixed, commentSearchText, BooleanClause.Occur.SHOULD, allowNonPhraseCommentMatches);

            // match the job field: exact term when the text contains a dash, prefix otherwise
            if (commentSearchText.contains("-"))
            {
                addTermClause(commentOrJobFixed, commentSearchText, "p4.job", BooleanClause.Occur.SHOULD, true);
            }
            else
            {
                addPrefixClause(commentOrJobFixed, commentSearchText, "p4.job", BooleanClause.Occur.SHOULD, true);
            }
            //ensure that the query matches on at least one term
            commentOrJobFixed.setMinimumNumberShouldMatch(1);

            bq.add(commentOrJobFixed, BooleanClause.Occur.MUST);
            return bq;
        }

        public QueryBuilder withChangeSetId(String changeSetId)
        {
            if (!Strings.isNullOrEmpty(changeSetId))
            {
                query.add(buildChangeSetQuery(changeSetId), BooleanClause.Occur.MUST);
            }
            return this;
        }

        private BooleanQuery buildChangeSetQuery(String changeSetId)
        {
            final BooleanQuery bq = new BooleanQuery(true);
            // Never null here, because callers pass a non-empty id. An exact id match also
            // satisfies the prefix clause, so it scores from both.
            final TermQuery exactChangesetQuery = addTermClause(bq, changeSetId, "csid", BooleanClause.Occur.SHOULD, false);
            exactChangesetQuery.setBoost(EXACT_CHANGESET_ID_BOOST);
            //use a prefix query instead of a wildcard
            addPrefixClause(bq, changeSetId, "csid", BooleanClause.Occur.SHOULD, false);
            return bq;
        }

        /**
         * When both are given, either may match, and the changeset-id side is boosted 5 over the
         * comment side. When neither is given, everything matches.
         */
        public QueryBuilder withChangeSetIdOrCommentMatching(String csid, String comment, boolean allowNonPhraseCommentMatches)
        {
            final boolean isSetCsid = !Strings.isNullOrEmpty(csid);
            final boolean isSetComment = !Strings.isNullOrEmpty(comment);
            if (isSetComment && !isSetCsid)
            {
                withCommentMatching(comment, allowNonPhraseCommentMatches);
            }
            else if (isSetCsid && !isSetComment)
            {
                withChangeSetId(csid);
            }
            else if (isSetCsid)
            {
                BooleanQuery bq = new BooleanQuery(true);
                final BooleanQuery changeSetQuery = buildChangeSetQuery(csid);
                changeSetQuery.setBoost(CHANGESET_ID_BOOST);
                bq.add(changeSetQuery, BooleanClause.Occur.SHOULD);
                bq.add(buildCommentQuery(comment, allowNonPhraseCommentMatches), BooleanClause.Occur.SHOULD);

                query.add(bq, BooleanClause.Occur.MUST);
            }
            else
            {
                // no csid or comment, magically return everything
                query.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
            }
            return this;
        }


        /**
         * Boost documents by recency.
         *
         * @return this
         */
        public QueryBuilder boostByRecency()
        {
            // Wraps everything added so far. Clauses added after this, including those from
            // build(), are still required but are not scaled by recency, so call this last.
            BooleanQuery bq = new BooleanQuery(true);
            bq.add(new RecencyBoostingQuery(query, RECENCY_BOOST_MULTIPLIER, "lastUpdateHours")
                           , BooleanClause.Occur.MUST);
            query = bq; // update query with boosted version
            return this;
        }

        public QueryBuilder withRepoConstraints(RepositoryConstraints constraints)
        {
            this.constraints = constraints;
            return this;
        }

        @Override
        public Query build()
        {
            // Chooses how to express the repository constraints. If every constraint includes or
            // excludes a whole repository, the shorter of the two lists is turned into rep
            // clauses. For example, 3 included and 1 excluded gives a single exclusion of that one
            // repository. If any constraint is partial, both lists are cleared and each repository
            // gets its own path or committer clause instead.
            if (constraints != null && constraints.getReps().size() != 0)
            {

                //  Calculate what would be less expensive to do
                //  Include some repoNames OR exclude all others
                //  Or vice-versa

                final Set<String> excludedReps = new HashSet<String>();
                final Set<String> includedReps = new HashSet<String>();
                for (RepositoryConstraints.RepositoryConstraint constraint : constraints.getConstraints())
                {
                    if (constraint.isExcludeWholeRepository())
                    {
                        excludedReps.add(constraint.getRepository());
                    }
                    else if (constraint.isIncludeWholeRepository())
                    {
                        includedReps.add(constraint.getRepository());
                    }
                    else
                    {
                        // inclusions and exclusions are mixed in here
                        // we can't specify a union for this case.
                        excludedReps.clear();
                        includedReps.clear();
                        break;
                    }
                }
                // if we have include or exclude filters
                if (includedReps.size() > 0 || excludedReps.size() > 0)
                {
                    if (includedReps.size() >= excludedReps.size())
                    {
                        if (excludedReps.size() == 0)
                        {
                            fromTheseRepos(includedReps);
                            // With inclusions only, users' comments outside excluded repositories
                            // are offered as an alternative to the original query.
                            addAuthorClauseWithExclusions(getQuery());

                        }
                        else
                        {
                            notFromTheseRepos(excludedReps);
                            addAuthorClauseWithExclusions(getQuery());
                        }
                    }
                    else
                    {
                        if (includedReps.size() == 0)
                        {
                            notFromTheseRepos(excludedReps);
                            // With exclusions only, the comment-author requirement is added on top
                            // of the other clauses rather than offered as an alternative.
                            addAuthorClause(getQuery());
                        }
                        else
                        {
                            fromTheseRepos(includedReps);
                            addAuthorClauseWithExclusions(getQuery());
                        }
                    }
                }
                else
                {
                    // Repositories that are wholly excluded contribute no alternative, so they are
                    // excluded by omission from this OR.
                    BooleanQuery repoConstraints = new BooleanQuery(true);
                    for (RepositoryConstraints.RepositoryConstraint constraint : constraints.getConstraints())
                    {
                        if (!constraint.isExcludeWholeRepository())
                        {
                            // if the whole rep is excluded don't bother checking committers for it
                            // rep must-> (path or committer)
                            BooleanQuery perRepoConstraint = new BooleanQuery(true);
                            perRepoConstraint.add(new TermQuery(new Term("rep", constraint.getRepository())),
                                BooleanClause.Occur.MUST);
                            // if we are searching on specific paths and committers
                            if (!changesetCommentsOnly &&
                                (!constraint.getCommitters().isEmpty() || !constraint.getPaths().isEmpty()))
                            {
                                // then require them
                                BooleanQuery pathOrCommitterConstraints = new BooleanQuery(true);
                                for (Path path : constraint.getPaths())
                                {
                                    pathOrCommitterConstraints.add(new TermQuery(new Term("pathcomponents", path.getPath())), BooleanClause.Occur.SHOULD);
                                }
                                for (String committer : constraint.getCommitters())
                                {
                                    addTermClause(pathOrCommitterConstraints, committer, "author", BooleanClause.Occur.SHOULD, true);
                                }
                                // if more than one path/committer is specified, require only one of them to apply
                                // to the document
                                perRepoConstraint.add(pathOrCommitterConstraints, BooleanClause.Occur.MUST);
                            }
                            repoConstraints.add(perRepoConstraint, BooleanClause.Occur.SHOULD);
                        }
                    }
                    query.add(repoConstraints, BooleanClause.Occur.MUST);
                    // if we have some comment authors to query for
                    addAuthorClauseWithExclusions(getQuery());
                }
            }
            return super.build();
        }

        private void addAuthorClauseWithExclusions(BooleanQuery originalQuery)
        {
            // if we have some users to query for AND this query is for changeset comments
            if (changesetCommentsOnly && !constraints.getUsers().isEmpty())
            {
                // require that the author is one of specified names
                // except for repositories that are wholly excluded
                BooleanQuery changesetCommentAnyRepo = new BooleanQuery(true);

                BooleanQuery exclusions = new BooleanQuery(true);
                for (RepositoryConstraints.RepositoryConstraint constraint : constraints.getConstraints())
                {
                    if (constraint.isExcludeWholeRepository())
                    {
                        // if the whole repositories is excluded
                        exclusions.add(new TermQuery(new Term("rep", constraint.getRepository())),
                            BooleanClause.Occur.SHOULD);
                    }
                }
                if (!exclusions.clauses().isEmpty())
                {
                    changesetCommentAnyRepo.add(exclusions, BooleanClause.Occur.MUST_NOT);
                }

                changesetCommentAnyRepo.add(createAuthorQuery(), BooleanClause.Occur.MUST);
                // This replaces the builder's whole query with "originalQuery OR comments by the
                // given users outside wholly excluded repositories". Any clause held in query but
                // not reachable from originalQuery is dropped, so callers must pass the query
                // holding every clause that has to survive.
                query = new BooleanQuery(true);
                final BooleanQuery mustQuery = new BooleanQuery(true);
                mustQuery.add(originalQuery, BooleanClause.Occur.SHOULD);
                mustQuery.add(changesetCommentAnyRepo, BooleanClause.Occur.SHOULD);
                query.add(mustQuery, BooleanClause.Occur.MUST);
            }
        }

        private void addAuthorClause(BooleanQuery query)
        {
            if (changesetCommentsOnly && !constraints.getUsers().isEmpty())
            {
                final BooleanQuery userQuery = createAuthorQuery();
                query.add(userQuery, BooleanClause.Occur.MUST);
            }
        }

        private BooleanQuery createAuthorQuery()
        {
            BooleanQuery userQuery = new BooleanQuery(true);
            for (String name : constraints.getUsers())
            {
                // Comment authors are matched exactly as given, not lower-cased, just as in
                // commentsByUser.
                addTermClause(userQuery, name, "cscommentauthor", BooleanClause.Occur.SHOULD, false);
            }
            return userQuery;
        }
    }

    // limit to _changesets_ index
    public static Query getQuery(Map<String, RecentChangesParams2> repsToSearch) throws DbException
    {
        // Each repository's query is OR'ed, and the doctype restriction is applied once around the
        // lot. An empty map leaves an empty query that matches nothing.
        BooleanQuery bq = new BooleanQuery();
        for (Map.Entry<String, RecentChangesParams2> e : repsToSearch.entrySet())
        {
            bq.add(getQuery(e.getKey(), e.getValue(), false), BooleanClause.Occur.SHOULD);
        }
        return addChangesetDocTypeRestriction(bq);
    }

    private static Query addChangesetDocTypeRestriction(Query q)
    {
        BooleanQuery bq = new BooleanQuery();
        bq.add(q, BooleanClause.Occur.MUST);
        bq.add(queryChangesetsDoctype(), BooleanClause.Occur.MUST);
        return bq;
    }

    private static Query addCommentDocTypeRestriction(Query q)
    {
        BooleanQuery bq = new BooleanQuery();
        bq.add(q, BooleanClause.Occur.MUST);
        bq.add(getCommentDocTypeQuery(), BooleanClause.Occur.MUST);
        return bq;
    }

    /**
     * A null rep adds no repository clause. basePath must be non-null. When no compulsory
     * committer is given, the any-committers collection must be non-null.
     */
    public static Query getQuery(String rep, RecentChangesParams2 params, boolean restrictToChangesetDoctype) throws DbException
    {

        BooleanQuery bq = new BooleanQuery(true);

        BooleanQuery anyOf = new BooleanQuery(true);

        if (rep != null)
        {
            addTermClause(bq, rep, "rep", false);
        }
        addPathClause(bq, params.getBasePath());
        addCommitterClause(bq, anyOf, params.getCompulsoryCommitter(), params.getAnyCommitters());
        addAnyOfPaths(anyOf, params);

        addTermClause(bq, params.getBranch(), "branch", true);
        addPrefixClause(bq, params.getFileName(), "name", true);
        addTermClause(bq, params.getFileExtension(), "xtn", true);


        // Only when both comment text and job are given can either one satisfy the query.
        // Otherwise each present value is required on its own.
        if (!StringUtil.nullOrEmpty(params.getCommentSearchText()) && !StringUtil.nullOrEmpty(params.getP4JobFixed()))
        {
            BooleanQuery commentOrJobFixed = new BooleanQuery();
            addCommentClause(commentOrJobFixed, params.getCommentSearchText(), BooleanClause.Occur.SHOULD, false);
            addTermClause(commentOrJobFixed, params.getP4JobFixed(), "p4.job", BooleanClause.Occur.SHOULD, true);
            commentOrJobFixed.setMinimumNumberShouldMatch(1);
            bq.add(commentOrJobFixed, BooleanClause.Occur.MUST);
        }
        else
        {
            addCommentClause(bq, params.getCommentSearchText());
            addTermClause(bq, params.getP4JobFixed(), "p4.job", true);
        }

        if (!anyOf.clauses().isEmpty())
        {

            bq.add(anyOf, BooleanClause.Occur.MUST);
        }
        Query finalQuery = matchAllIfNoCriteria(bq);

        if (restrictToChangesetDoctype)
        {
            finalQuery = addChangesetDocTypeRestriction(finalQuery);
        }
        return finalQuery;
    }

    /**
     * When rep, branch, committers and path are all absent, every changeset document matches.
     */
    public static Query getQuery(String rep, String branch, List<String> committers, Path path)
    {
        if (StringUtil.nullOrEmpty(rep) && StringUtil.nullOrEmpty(branch) && (committers == null || committers.size() == 0) &&
            (path == null || path.isRoot()))
        {
            return addChangesetDocTypeRestriction(new MatchAllDocsQuery());
        }
        BooleanQuery bq = new BooleanQuery();

        if (!StringUtil.nullOrEmpty(rep))
        {
            addTermClause(bq, rep, "rep", false);
        }
        if (!StringUtil.nullOrEmpty(branch))
        {
            addTermClause(bq, branch, "branch", true);
        }
        if (committers != null && !committers.isEmpty())
        {
            BooleanQuery bqCommmitters = new BooleanQuery();
            for (String committer : committers)
            {
                addTermClause(bqCommmitters, committer, "author", BooleanClause.Occur.SHOULD, true);
            }
            bq.add(bqCommmitters, BooleanClause.Occur.MUST);
        }
        if (path != null && !path.isRoot())
        {
            addTermClause(bq, path.toString(), "pathcomponents", false);
        }
        return addChangesetDocTypeRestriction(bq);
    }

    // <editor-fold desc="Query helper methods">
    /**
     * Creates a new {@link TermQuery} clause and adds it to the given {@link BooleanQuery} with
     * the given {@link org.apache.lucene.search.BooleanClause.Occur}.
     *
     * @param bq            Querying structure where the new Term query is to be added
     * @param value         value of the term that this clause should match against
     * @param field         the field name
     * @param occur         occurs conditions to be applied for this clause in the query
     * @param forceLowerCase should the value be lower cased?
     * @return the added TermQuery
     */
    private static TermQuery addTermClause(BooleanQuery bq, String value, String field, BooleanClause.Occur occur, boolean forceLowerCase)
    {
        // A null value adds nothing and returns null.
        if (value != null)
        {
            value = forceLowerCase ? value.toLowerCase(Locale.US) : value;
            final TermQuery termQuery = new TermQuery(new Term(field, value));
            bq.add(termQuery, occur);
            return termQuery;
        }
        return null;
    }

    /**
     * Creates a new {@link TermQuery} clause and adds it to the given {@link BooleanQuery} with
     * the default {@link org.apache.lucene.search.BooleanClause.Occur} constraint -- {@link org.apache.lucene.search.BooleanClause.Occur#MUST}.
     *
     * @param bq            Querying structure where the new Term query is to be added
     * @param value         value of the term that this clause should match against
     * @param field         the field name
     * @param forceLowerCase should the value be lower cased?
     * @return the added TermQuery
     */
    private static TermQuery addTermClause(BooleanQuery bq, String value, String field, boolean forceLowerCase)
    {
        return addTermClause(bq, value, field, BooleanClause.Occur.MUST, forceLowerCase);
    }

    /**
     * Creates a clause that will match a prefix term. It will be added to the
     * given query using the default {@link org.apache.lucene.search.BooleanClause.Occur} constraint -- {@link org.apache.lucene.search.BooleanClause.Occur#MUST}.
     *
     * @param bq            Querying structure where the new Term query is to be added
     * @param value         value of the term that this clause should match against
     * @param field         the field name
     * @param forceLowerCase should the value be lower cased?
     */
    private static void addPrefixClause(BooleanQuery bq, String value, String field, boolean forceLowerCase)
    {
        addPrefixClause(bq, value, field, BooleanClause.Occur.MUST, forceLowerCase);
    }
    
    /**
     * Creates a clause that will match a prefix term, with the rightful Occur jazz and adds it to the
     * given querying structure.
     *
     * @param bq            Querying structure where the new Term query is to be added
     * @param value         value of the term that this clause should match against
     * @param field         the field name
     * @param occur         occurs conditions to be applied for this clause in the query
     * @param forceLowerCase should the value be lower cased?
     */
    private static void addPrefixClause(BooleanQuery bq, String value, String field, BooleanClause.Occur occur, boolean forceLowerCase)
    {
        if (value != null)
        {
            value = forceLowerCase ? value.toLowerCase(Locale.US) : value;
            bq.add(new PrefixQuery(new Term(field, value)), occur);
        }
    }

    private static void addCommentClause(BooleanQuery bq, String comment)
    {
        addCommentClause(bq, comment, BooleanClause.Occur.MUST, false);
    }

    /**
     * Matches a single whitespace character. omitEmptyStrings absorbs runs of spaces.
     */
    private static final Pattern WORD_BOUNDARY = Pattern.compile("\\s");

    private static void addCommentClause(BooleanQuery bq, String comment, BooleanClause.Occur occur, boolean allowNonPhraseMatch)
    {
        if (comment != null)
        {
            // Strips a single leading wildcard character. For example, "?abc*" becomes "abc*", and
            // "*" becomes empty, which adds no clause.
            if (comment.startsWith("*") || comment.startsWith("?"))
            {
                comment = comment.substring(1);
            }
            if (comment.isEmpty())
            {
                return;
            }
            Query commentQuery;
            // A trailing "*" gives a raw WildcardQuery. This text is neither analysed nor
            // lower-cased, and any spaces stay literal.
            if (comment.endsWith("*"))
            {
                commentQuery = new WildcardQuery(new Term("comment", comment));
            }
            else
            {
                //build the query as a phrase query and then parse an additional set of OR'ed
                //boolean query that will satisfy subsets of this phrase
                FreeTextAnalyzer analyzer = new FreeTextAnalyzer();
                PhraseQuery wholePhraseQuery = LuceneUtils.parsePhrase(comment, "comment", analyzer);
                Iterable<String> subPhrases = Splitter.on(WORD_BOUNDARY).omitEmptyStrings().split(comment);
                // Scores a whole-phrase match at 10, all words in any order at 5, and any single
                // word at 1. For "fix build", the comment "fix build" beats "build fix", which
                // beats "fix tests".
                if (allowNonPhraseMatch && !Iterables.isEmpty(subPhrases))
                {
                    BooleanQuery phraseOrWordsQuery = new BooleanQuery();
                    phraseOrWordsQuery.add(new BooleanClause(wholePhraseQuery, BooleanClause.Occur.SHOULD));
                    //boost whole phrase matches
                    wholePhraseQuery.setBoost(10f);

                    final BooleanQuery wordsQuery = new BooleanQuery();
                    wordsQuery.setBoost(5f);
                    final BooleanQuery someWordsQuery = new BooleanQuery();
                    for (String subPhrase: subPhrases)
                    {
                        final Query subPhraseQuery = LuceneUtils.parsePhrase(subPhrase, "comment", analyzer);
                        wordsQuery.add(new BooleanClause(subPhraseQuery, BooleanClause.Occur.MUST));
                        someWordsQuery.add(new BooleanClause(subPhraseQuery, BooleanClause.Occur.SHOULD));
                    }

                    //boost all words matches lower than just the whole phrase matches
                    phraseOrWordsQuery.add(new BooleanClause(wordsQuery, BooleanClause.Occur.SHOULD));
                    //boost some words matches even lower than all words matches
                    phraseOrWordsQuery.add(new BooleanClause(someWordsQuery, BooleanClause.Occur.SHOULD));
                    commentQuery = phraseOrWordsQuery;
                }
                else
                {
                    commentQuery = wholePhraseQuery;
                }

            }
            bq.add(commentQuery, occur);
        }
    }

    private static void addAnyOfPaths(BooleanQuery anyOf, RecentChangesParams2 params)
    {
        // A root among the paths means no path restriction.
        if (!params.isAnyPathsContainsRoot())
        {
            for (Path p : params.getAnyPaths())
            {
                anyOf.add(new TermQuery(new Term("pathcomponents", p.getPath())),
                        BooleanClause.Occur.SHOULD);
            }
        }
    }

    private static void addCommitterClause(BooleanQuery bq, BooleanQuery anyOf, String committer, Collection<String> committers)
    {
        addCommitterClause(bq, anyOf, committer, committers, "author");
    }

    private static void addCommitterClause(BooleanQuery bq, BooleanQuery anyOf, String committer, Collection<String> committers, String field)
    {
        // A compulsory committer is required and the any-of list is then ignored. Otherwise the
        // list must be non-null and each name goes into anyOf.
        if (committer != null)
        {
            addTermClause(bq, committer, field, true);
        }
        else        // any of
        {
            for (String commiter : committers)
            {
                addTermClause(anyOf, commiter, field, BooleanClause.Occur.SHOULD, true);
            }
        }
    }

    private static void addPathClause(BooleanQuery bq, Path basePath)
    {
        // basePath must be non-null. The root adds nothing.
        if (!basePath.isRoot())
        {
            bq.add(new TermQuery(new Term("pathcomponents", basePath.getPath())), BooleanClause.Occur.MUST);
        }
    }

    /**
     * This value will essentially short-circuit a query. This is used when constructing queries that may have nothing
     * to actually query for (things that are commonly checked for null/empty String).
     * If no clause was added to the query, anything in the index will match.
     *
     * @return a {@link MatchAllDocsQuery} if the query has no clauses, otherwise the query itself
     */
    private static Query matchAllIfNoCriteria(BooleanQuery bq)
    {
        // An empty BooleanQuery would match nothing, so match-all stands in for "no criteria".
        if (bq.clauses().isEmpty())
        {
            return new MatchAllDocsQuery();
        }
        return bq;
    }
    // </editor-fold>


    public static ChangesetQueryBuilder changesetsForIssueKeys(Iterable<String> issueKeys)
    {
        // Cross-repository changesets whose comment or job mentions any of the keys.
        return newCrossRepoBuilder()
                .changesetsOnly()
                .withAnyIssueKey(issueKeys);
    }
}
