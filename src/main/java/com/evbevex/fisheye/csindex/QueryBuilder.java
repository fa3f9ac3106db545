/*
 * Builds Lucene queries over the changeset index, either in one call from a parameter object (the
 * static getQuery and getCommentQuery overloads) or step by step through a fluent builder that
 * collects constraints into the protected query field. Every criterion becomes a required term,
 * prefix, phrase or date clause. Alternatives such as several committers or paths are grouped as
 * optional clauses inside one required nested query. Most static entry points end by requiring the
 * changeset or comment document type, and a query with no criteria becomes match-all so the type
 * restriction is still applied. The builder adds its chosen document type only when build is
 * called.
 */
package com.evbevex.fisheye.csindex;

import com.atlassian.fecru.search.common.lucene.LuceneUtils;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.RepositoryConstraints;
import com.atlassian.fisheye.spi.services.ChangesetMetricsService;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RecentChangesParams2;
import com.evbevex.fisheye.crossrepo.ChangesetQueryBuilder;
import com.evbevex.fisheye.lucene.FreeTextAnalyzer;
import com.evbevex.fisheye.lucene.LuceneHelper;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.MultiMap;
import com.evbevex.fisheye.util.StringUtil;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Builder of lucene queries for changesets
 */
public class QueryBuilder<T extends QueryBuilder<T>> {
    /**
     * Document-type clause chosen by changesetsOnly or changesetCommentsOnly. It may be set at
     * most once and is only added to the query by build.
     */
    private Query docType;

    /**
     * Each null parameter adds nothing. Hour and day of month are zero-padded to match the indexed
     * two-digit form, while the repository name is the only value not lowercased.
     */
    public static Query getQuery(String repname, ChangesetMetricsService.QueryParameters params) {
        BooleanQuery bq = new BooleanQuery(true);

        LuceneHelper.addDateClause(bq, params.getMinDate(), params.getMaxDate());

        if (params.getHourOfDay() != null)
            addTermClause(bq, padToTwoFigures(params.getHourOfDay().toString()), "dHourOfDay", true);
        if (params.getDayOfWeek() != null) {
            bq.add(new TermQuery(new Term("dDayOfWeek", toDayOfWeek(params.getDayOfWeek()))), BooleanClause.Occur.MUST);
        }
        if (params.getDayOfMonth() != null)
            addTermClause(bq, padToTwoFigures(params.getDayOfMonth().toString()), "dDay", true);

        addTermClause(bq, repname, "rep", false);

        addTermClause(bq, params.getCommitter(), "author", true);
        addTermClause(bq, params.getBranch(), "branch", true);
        addPrefixClause(bq, params.getFileName(), "name", true);
        addTermClause(bq, params.getFileExtension(), "xtn", true);
        addPathClause(bq, params.getPath());
        addCommentClause(bq, params.getComment());

        return addChangesetDocTypeRestriction(matchAllIfNoCriteria(bq));
    }

    /**
     * Goes through Path so that a string naming no components (the root) adds no restriction, and
     * otherwise matches the normalised toString form.
     */
    private static void addPathClause(BooleanQuery bq, String path) {
        if (path != null) {
            Path p = new Path(path);
            if (p.numComponents() > 0) {
                addTermClause(bq, p.toString(), "pathcomponents", false);
            }
        }
    }

    /**
     * Puts the number as a Calendar DAY_OF_WEEK constant into the current date, then formats it
     * with the same pattern the index uses, so the term text equals the stored dDayOfWeek value.
     */
    private static String toDayOfWeek(Integer dayOfWeek) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        return ChangesetIndexDateFormatter.IndexedDateFormat.DAY_OF_WEEK.getSimpleDateFormat().format(cal.getTime());
    }

    /**
     * Example: "7" becomes "07" and "12" is returned unchanged; only a single character is padded.
     */
    private static String padToTwoFigures(String day) {
        if (day.length() == 1) {
            day = "0" + day;
        }
        return day;
    }

    /**
     * Unlike the repository overload, committers may be several alternatives and paths a list,
     * each gathered into its own nested group that must have one match.
     */
    public static Query getQuery(ActivityItemSearchParams params) {
        BooleanQuery bq = new BooleanQuery(true);
        LuceneHelper.addDateClause(bq, params.getMinDate(), params.getMaxDate());

        addTermClause(bq, params.getRepFilter(), "rep", false);

        addTermClause(bq, params.getBranch(), "branch", true);
        addPrefixClause(bq, params.getFileName(), "name", true);
        addTermClause(bq, params.getFileExtension(), "xtn", true);

        //Only add if constraints are added
        BooleanQuery anyOf = new BooleanQuery(true);
        // A compulsory committer is required directly on bq; otherwise each listed committer
        // becomes an optional clause in anyOf.
        addCommitterClause(bq, anyOf, params.getCompulsoryCommitter(), params.getCommitters());
        // When the list holds the root path, no path restriction is added at all. Null and root
        // entries are skipped inside the loop.
        if (!params.getPaths().isEmpty() && !params.getPaths().contains(new Path())) {
            BooleanQuery paths = new BooleanQuery(true);
            for (Path path : params.getPaths()) {
                if (path != null && path.numComponents() > 0) {
                    paths.add(new TermQuery(new Term("pathcomponents", path.getPath())), BooleanClause.Occur.SHOULD);
                }
            }
            bq.add(paths, BooleanClause.Occur.MUST);
        }

        // An empty anyOf is not added, since a required empty BooleanQuery would match nothing.
        if (anyOf.getClauses().length != 0) {
            bq.add(anyOf, BooleanClause.Occur.MUST);
        }

        addCommentClause(bq, params.getCommentSearchText());

        return addChangesetDocTypeRestriction(matchAllIfNoCriteria(bq));
    }

    /**
     * Starts a builder already required to match the given repository.
     */
    public static QueryBuilder newBuilder(String rep) {
        return new QueryBuilder().fromRep(rep);
    }

    public static CrossRepoQueryBuilder newCrossRepoBuilder() {
        return new CrossRepoQueryBuilder();
    }

    /**
     * Accumulates every constraint added by the fluent methods; the true argument disables
     * Lucene's coord scoring factor.
     */
    protected BooleanQuery query = new BooleanQuery(true);

    /**
     * The unchecked cast lets subclass builders such as CrossRepoQueryBuilder keep their own type
     * through chained calls.
     */
    private T getThis() {
        return (T) this;
    }

    public QueryBuilder fromRep(String rep) {
        query.add(new TermQuery(new Term("rep", rep)), BooleanClause.Occur.MUST);
        return this;
    }

    public T inDateRange(long minDate, long maxDate) {
        return inDateRange(new Date(minDate), new Date(maxDate));
    }

    public T inDateRange(Date minDate, Date maxDate) {
        //TODO: eliminate the use of LuceneHelper here
        LuceneHelper.addDateClause(query, minDate, maxDate);
        return getThis();
    }

    /**
     * Throws if changesetCommentsOnly or this method was already called, so the two document types
     * can never both be required.
     */
    public T changesetsOnly() {
        if (docType != null) {
            throw new IllegalStateException("This builder has already had a type specified: " + docType.toString());
        }
        docType = ChangesetQueryBuilder.queryChangesetsDoctype();
        return getThis();
    }

    public T changesetCommentsOnly() {
        if (docType != null) {
            throw new IllegalStateException("This builder has already had a type specified: " + docType.toString());
        }
        docType = ChangesetQueryBuilder.getCommentDocTypeQuery();
        return getThis();
    }

    public T commentsByUser(String username) {
        if (username != null) {
            query.add(new TermQuery(new Term("cscommentauthor", username)), BooleanClause.Occur.MUST);
        }
        return getThis();
    }

    public T onPath(Path path) {
        if (path != null) {
            query.add(new TermQuery(new Term("pathcomponents", path.getPath())), BooleanClause.Occur.MUST);
        }
        return getThis();
    }

    /**
     * One path is delegated to onPath (which subclasses may override). Several paths become
     * optional clauses in one required group, so any of them matches; entries are not null-checked
     * here.
     */
    public T onAnyPath(List<Path> paths) {
        if (paths == null || paths.isEmpty()) {
            return getThis();
        }
        if (paths.size() == 1) {
            return onPath(paths.get(0));
        }

        BooleanQuery bq = new BooleanQuery(true);
        for (Path path : paths) {
            bq.add(new TermQuery(new Term("pathcomponents", path.getPath())), BooleanClause.Occur.SHOULD);
        }
        query.add(bq, BooleanClause.Occur.MUST);
        return getThis();
    }

    /**
     * The branch is lowercased with Locale.US to match the lowercase branch terms added by the
     * static queries.
     */
    public T onBranch(String branch) {
        if (branch != null) {
            query.add(new TermQuery(new Term("branch", branch.toLowerCase(Locale.US))), BooleanClause.Occur.MUST);
        }
        return getThis();
    }

    /**
     * Appends the document-type clause to the accumulated query, if one was chosen, and returns
     * that same query object.
     */
    public Query build() {
        if (docType != null) {
            query.add(docType, BooleanClause.Occur.MUST);
        }
        return query;
    }

    /**
     *
     * Use this builder to include/exclude sets of repositories instead of a single
     *
     */
    public static class CrossRepoQueryBuilder extends QueryBuilder<CrossRepoQueryBuilder> {

        /**
         * Paths here are expressed per repository through withRepoConstraints, so a single global
         * path constraint is rejected.
         */
        public CrossRepoQueryBuilder onPath(Path p) {
            throw new IllegalStateException("This builder does not support a single cross-repository path constraint. Use withConstraints() instead");
        }

        public CrossRepoQueryBuilder onBranch(String branch) {
            throw new IllegalStateException("This builder does not support branch constraints.");
        }

        /**
         * An empty set leaves the query unchanged. Otherwise the document must match at least one
         * listed repository.
         */
        public CrossRepoQueryBuilder fromTheseRepos(Set<String> include) {
            if (include.size() == 0) return this;
            BooleanQuery bq = new BooleanQuery(true);
            for (String rep : include) {
                bq.add(new TermQuery(new Term("rep", rep)), BooleanClause.Occur.SHOULD);
            }
            query.add(bq, BooleanClause.Occur.MUST);
            return this;
        }

        /**
         * Every listed repository goes into one group added as MUST_NOT, so a document from any of
         * them is excluded.
         */
        public CrossRepoQueryBuilder notFromTheseRepos(Set<String> exclude) {
            if (exclude.size() == 0) return this;
            BooleanQuery bq = new BooleanQuery(true);
            for (String rep : exclude) {
                bq.add(new TermQuery(new Term("rep", rep)), BooleanClause.Occur.SHOULD);
            }
            query.add(bq, BooleanClause.Occur.MUST_NOT);
            return this;
        }

        /**
         * If the constraints exclude all reps then we never add anything to the query.
         * The calling code must have caught this case.
         */
        public CrossRepoQueryBuilder withRepoConstraints(RepositoryConstraints constraints) {
            // With no repositories in the constraints, nothing is added.
            if (constraints.getReps().size() == 0) return this;

            Set<String> excludedReps = new HashSet<String>();
            Set<String> includedReps = new HashSet<String>();
            // Collects whole-repository includes and excludes. The first constraint that is
            // neither clears both sets and stops, which forces the per-repository branch below.
            for (RepositoryConstraints.RepositoryConstraint constraint : constraints.getConstraints()) {
                if (constraint.isExcludeWholeRepository()) {
                    excludedReps.add(constraint.getRepository());
                } else if (constraint.isIncludeWholeRepository()) {
                    includedReps.add(constraint.getRepository());
                } else {
                    //This is ok if and only if there are no excludes or includes
                    excludedReps.clear();
                    includedReps.clear();
                    break;
                }
            }
            // Example: two includes and one exclude take the second branch and call
            // notFromTheseRepos with the single exclude. Three excludes and no includes also reach
            // notFromTheseRepos. Equal non-zero sizes use the exclude list.
            if (includedReps.size() > 0 || excludedReps.size() > 0) {
                //Use either an exclude or include list - whichever is shorter
                if (includedReps.size() < excludedReps.size()) {
                    if (includedReps.size() == 0) {
                        return notFromTheseRepos(excludedReps);
                    } else {
                        return fromTheseRepos(includedReps);
                    }
                }
                if (excludedReps.size() == 0) return fromTheseRepos(includedReps);
                return notFromTheseRepos(excludedReps);
            }

            //Add one constraint per repository/directory
            BooleanQuery repoConstraints = new BooleanQuery(true);
            // Each constraint becomes (rep AND (any of its paths OR any of its committers)), and
            // the document must satisfy at least one of these per-repository groups.
            for (RepositoryConstraints.RepositoryConstraint constraint : constraints.getConstraints()) {
                //Add the rep constraint first
                BooleanQuery perRepoConstraint = new BooleanQuery(true);
                perRepoConstraint.add(new TermQuery(new Term("rep", constraint.getRepository())), BooleanClause.Occur.MUST);

                //Then add any path or committer constraints
                if (!constraint.getCommitters().isEmpty() || !constraint.getPaths().isEmpty()) {
                    BooleanQuery pathOrCommitterConstraints = new BooleanQuery(true);
                    //Add path constraints
                    for (Path path : constraint.getPaths()) {
                        pathOrCommitterConstraints.add(new TermQuery(new Term("pathcomponents", path.getPath())), BooleanClause.Occur.SHOULD);
                    }
                    for (String committer : constraint.getCommitters()) {
                        pathOrCommitterConstraints.add(new TermQuery(new Term("author", committer)), BooleanClause.Occur.SHOULD);
                    }

                    perRepoConstraint.add(pathOrCommitterConstraints, BooleanClause.Occur.MUST);
                }

                repoConstraints.add(perRepoConstraint, BooleanClause.Occur.SHOULD);
            }
            query.add(repoConstraints, BooleanClause.Occur.MUST);
            return this;
        }
    }

    /**
     * Each repository's query is built without its own document-type restriction, joined as an
     * optional alternative, and then wrapped once with the changeset type.
     */
    public static Query getQuery(Map<String, RecentChangesParams2> repsToSearch) throws DbException {
        BooleanQuery bq = new BooleanQuery();

        for (Map.Entry<String, RecentChangesParams2> e : repsToSearch.entrySet()) {
            bq.add(getQuery(e.getKey(), e.getValue(), false), BooleanClause.Occur.SHOULD);
        }
        return addChangesetDocTypeRestriction(bq);
    }

    /**
     * Same shape as the changeset map query, but each repository uses getCommentQuery and the
     * result is restricted to the comment document type.
     */
    public static Query getCommentQuery(Map<String, RecentChangesParams2> repsToSearch) throws DbException {
        BooleanQuery bq = new BooleanQuery();
        for (Map.Entry<String, RecentChangesParams2> e : repsToSearch.entrySet()) {
            bq.add(getCommentQuery(e.getKey(), e.getValue()), BooleanClause.Occur.SHOULD);
        }
        return addCommentDocTypeRestriction(bq);
    }

    /**
     * Wraps the query so both it and the changeset document-type clause are required. q may be a
     * MatchAllDocsQuery, which then yields all changeset documents.
     */
    private static Query addChangesetDocTypeRestriction(Query q) {
        BooleanQuery bq = new BooleanQuery();
        bq.add(q, BooleanClause.Occur.MUST);
        bq.add(ChangesetQueryBuilder.queryChangesetsDoctype(), BooleanClause.Occur.MUST);

        return bq;
    }

    private static Query addCommentDocTypeRestriction(Query q) {
        BooleanQuery bq = new BooleanQuery();
        bq.add(q, BooleanClause.Occur.MUST);
        bq.add(ChangesetQueryBuilder.getCommentDocTypeQuery(), BooleanClause.Occur.MUST);

        return bq;
    }

    /**
     * The date range is narrowed by any min or max changeset in params. The base path and
     * compulsory committer are required, while any-committers and any-paths share one anyOf group,
     * so one matching committer or path is enough.
     */
    public static Query getQuery(String rep, RecentChangesParams2 params, boolean restrictToChangesetDoctype) throws DbException {
        BooleanQuery bq = new BooleanQuery(true);
        final BooleanQuery anyOf = new BooleanQuery(true);

        if (rep != null) addTermClause(bq, rep, "rep", false);
        addDateClause(bq, params);
        addPathClause(bq, params.getBasePath());
        addCommitterClause(bq, anyOf, params.getCompulsoryCommitter(), params.getAnyCommitters());
        addAnyOfPaths(anyOf, params);

        addTermClause(bq, params.getBranch(), "branch", true);
        addPrefixClause(bq, params.getFileName(), "name", true);
        addTermClause(bq, params.getFileExtension(), "xtn", true);

        // Example: comment "fix" with job "JOB-1" yields a required group of two optional clauses
        // with minimum one, so either match is enough. With only one of them set, the else branch
        // requires that one.
        if (!StringUtil.nullOrEmpty(params.getCommentSearchText()) && !StringUtil.nullOrEmpty(params.getP4JobFixed())) {
            //When both are set, we should or, not and the comment and the p4JobFixed
            BooleanQuery commentOrJobFixed = new BooleanQuery();
            addCommentClause(commentOrJobFixed, params.getCommentSearchText(), BooleanClause.Occur.SHOULD);
            addTermClause(commentOrJobFixed, params.getP4JobFixed(), "p4.job", BooleanClause.Occur.SHOULD, true);
            commentOrJobFixed.setMinimumNumberShouldMatch(1);

            bq.add(commentOrJobFixed, BooleanClause.Occur.MUST);
        } else {
            //Otherwise, ands as usual
            addCommentClause(bq, params.getCommentSearchText());
            addTermClause(bq, params.getP4JobFixed(), "p4.job", true);
        }

        if (!anyOf.clauses().isEmpty()) {
            bq.add(anyOf, BooleanClause.Occur.MUST);
        }

        // The empty check runs before the type restriction is added, so a parameter set with no
        // criteria still matches all changesets rather than nothing.
        Query finalQuery = matchAllIfNoCriteria(bq);
        if (restrictToChangesetDoctype) {
            finalQuery = addChangesetDocTypeRestriction(finalQuery);
        }
        return finalQuery;
    }

    /**
     * Mirrors the changeset overload but adds no date clause, no match-all fallback and no
     * document-type restriction. The caller (the map overload) adds the comment type.
     */
    public static Query getCommentQuery(String rep, RecentChangesParams2 params) throws DbException {
        BooleanQuery bq = new BooleanQuery(true);
        final BooleanQuery anyOf = new BooleanQuery(true);

        if (rep != null) addTermClause(bq, rep, "rep", false);
        addPathClause(bq, params.getBasePath());
        addCommitterClause(bq, anyOf, params.getCompulsoryCommitter(), params.getAnyCommitters(), "author");
        addAnyOfPaths(anyOf, params);

        addTermClause(bq, params.getBranch(), "branch", true);
        addPrefixClause(bq, params.getFileName(), "name", true);
        addTermClause(bq, params.getFileExtension(), "xtn", true);

        if (!StringUtil.nullOrEmpty(params.getCommentSearchText()) && !StringUtil.nullOrEmpty(params.getP4JobFixed())) {
            //When both are set, we should or, not and the comment and the p4JobFixed
            BooleanQuery commentOrJobFixed = new BooleanQuery();
            addCommentClause(commentOrJobFixed, params.getCommentSearchText(), BooleanClause.Occur.SHOULD);
            addTermClause(commentOrJobFixed, params.getP4JobFixed(), "p4.job", BooleanClause.Occur.SHOULD, true);
            commentOrJobFixed.setMinimumNumberShouldMatch(1);

            bq.add(commentOrJobFixed, BooleanClause.Occur.MUST);
        } else {
            //Otherwise, ands as usual
            addCommentClause(bq, params.getCommentSearchText());
            addTermClause(bq, params.getP4JobFixed(), "p4.job", true);
        }

        if (!anyOf.clauses().isEmpty()) {
            bq.add(anyOf, BooleanClause.Occur.MUST);
        }

        return bq;
    }

    /**
     * Returns all changesets when every argument is empty or root. Otherwise each present argument
     * adds a required clause, and committers form one required group of lowercased alternatives.
     */
    public static Query getQuery(String rep, String branch, List<String> committers, Path path) {
        if (StringUtil.nullOrEmpty(rep) && StringUtil.nullOrEmpty(branch) && (committers == null || committers.size() == 0) && (path == null || path.isRoot()))
            return addChangesetDocTypeRestriction(new MatchAllDocsQuery());


        BooleanQuery bq = new BooleanQuery();
        if (!StringUtil.nullOrEmpty(rep))
            QueryBuilder.addTermClause(bq, rep, "rep", false);
        if (!StringUtil.nullOrEmpty(branch)) {
            QueryBuilder.addTermClause(bq, branch, "branch", false);
        }

        if (committers != null && !committers.isEmpty()) {
            BooleanQuery bqCommmitters = new BooleanQuery();
            for (String committer : committers) {
                QueryBuilder.addTermClause(bqCommmitters, committer, "author", BooleanClause.Occur.SHOULD, true);
            }
            bq.add(bqCommmitters, BooleanClause.Occur.MUST);
        }
        if (path != null && !path.isRoot()) {
            QueryBuilder.addTermClause(bq, path.toString(), "pathcomponents", false);
        }
        return addChangesetDocTypeRestriction(bq);
    }

    /**
     * A null value adds nothing. Lowercasing uses Locale.US so the result does not depend on the
     * default locale.
     */
    private static void addTermClause(BooleanQuery bq, String value, String field, BooleanClause.Occur occur, boolean forceLowerCase) {
        if (value != null) {
            value = forceLowerCase ? value.toLowerCase(Locale.US) : value;
            bq.add(new TermQuery(new Term(field, value)), occur);
        }
    }

    private static void addTermClause(BooleanQuery bq, String value, String field, boolean forceLowerCase) {
        addTermClause(bq, value, field, BooleanClause.Occur.MUST, forceLowerCase);
    }

    /**
     * Requires the field to start with the value, for example a file name beginning with "Foo"
     * after lowercasing.
     */
    private static void addPrefixClause(BooleanQuery bq, String value, String field, boolean forceLowerCase) {
        if (value != null) {
            value = forceLowerCase ? value.toLowerCase(Locale.US) : value;
            bq.add(new PrefixQuery(new Term(field, value)), BooleanClause.Occur.MUST);
        }
    }

    private static void addCommentClause(BooleanQuery bq, String comment) {
        addCommentClause(bq, comment, BooleanClause.Occur.MUST);
    }

    /**
     * The comment text is parsed into a phrase query on the comment field using FreeTextAnalyzer;
     * a null comment adds nothing.
     */
    private static void addCommentClause(BooleanQuery bq, String comment, BooleanClause.Occur occur) {
        if (comment != null) {
            PhraseQuery pq = LuceneUtils.parsePhrase(comment, "comment", new FreeTextAnalyzer());
            bq.add(pq, occur);
        }
    }

    /**
     * Finds the minimum of max date or maxChangeset date, and the maximum of the min date and the minChangeset date.
     * Expects these dates to be date.getTime() format.
     */
    private static void addDateClause(BooleanQuery bq, RecentChangesParams2 params) {
        // Narrows the range to its tightest form. Example: min 100 and min changeset 150 give 150,
        // and max 500 and max changeset 400 give 400. An absent bound takes the changeset date
        // alone.
        Long minDate = params.getMinDate();
        Long maxDate = params.getMaxDate();

        if (params.getMaxChangeset() != null) {
            long d = params.getMaxChangeset().getDate();
            maxDate = maxDate == null ? d : Math.min(maxDate, d);

        }

        if (params.getMinChangeset() != null) {
            long d = params.getMinChangeset().getDate();
            minDate = minDate == null ? d : Math.max(minDate, d);
        }

        LuceneHelper.addDateClause(bq, minDate == null ? null : new Date(minDate), maxDate == null ? null : new Date(maxDate));
    }

    private static void addAnyOfPaths(BooleanQuery anyOf, RecentChangesParams2 params) {
        // If any of the paths is the root, no path alternatives are added, so the path criterion
        // does not narrow the match.
        if (!params.isAnyPathsContainsRoot()) {
            for (Path p : params.getAnyPaths()) {
               anyOf.add(new TermQuery(new Term("pathcomponents", p.getPath())), BooleanClause.Occur.SHOULD);
            }
        }
    }

    private static void addCommitterClause(BooleanQuery bq, BooleanQuery anyOf, String committer, Collection<String> committers) {
        addCommitterClause(bq, anyOf, committer, committers, "author");
    }

    /**
     * A non-null committer is required on bq and the collection is ignored. Otherwise committers
     * must be non-null, and each becomes an optional clause in anyOf.
     */
    private static void addCommitterClause(BooleanQuery bq, BooleanQuery anyOf, String committer, Collection<String> committers, String field) {
        if (committer != null) {
            addTermClause(bq, committer, field, true);
        } else {
            for (String commiter : committers) {
                addTermClause(anyOf, commiter, field, BooleanClause.Occur.SHOULD, true);
            }
        }
    }

    /**
     * basePath must be non-null; the root adds no restriction.
     */
    private static void addPathClause(BooleanQuery bq, Path basePath) {
        if (!basePath.isRoot())
            bq.add(new TermQuery(new Term("pathcomponents", basePath.getPath())), BooleanClause.Occur.MUST);
    }

    /**
     * An empty BooleanQuery matches no documents in Lucene, so it is replaced with
     * MatchAllDocsQuery to keep "no criteria" meaning "everything".
     */
    private static Query matchAllIfNoCriteria(BooleanQuery bq) {
        if (bq.clauses().isEmpty()) {
            return new MatchAllDocsQuery();
        } else {
            return bq;
        }
    }

    public static Query getSingleRepQuery(String repname) {
        return addChangesetDocTypeRestriction(new TermQuery(new Term("rep", repname)));
    }

    /**
     * For each repository in reps that has committers in the map, one optional (rep AND author)
     * pair is added per committer. Repositories absent from the map are skipped.
     */
    public static Query getQuery(MultiMap<String, String> committers, Set<String> reps) {
        BooleanQuery bq = new BooleanQuery();
        for (String rep : reps) {
            final List<String> committersInRep = committers.get(rep);
            if (committersInRep == null) {
                continue;
            }
            for (String committer : committersInRep) {
                BooleanQuery bqRep = new BooleanQuery();
                bqRep.add(new BooleanClause(new TermQuery(new Term("rep", rep)), BooleanClause.Occur.MUST));
                bqRep.add(new BooleanClause(new TermQuery(new Term("author", committer)), BooleanClause.Occur.MUST));
                bq.add(bqRep, BooleanClause.Occur.SHOULD);
            }
        }
        return addChangesetDocTypeRestriction(bq);
    }
}
