/*
 * Builds a Lucene query over branch documents in the cross-repository index. The constructor
 * restricts it to the branch doc type. Each with-style method adds a clause to the shared boolean
 * query and returns the builder for chaining, and build() appends the state exclusions last. By
 * default branches in REMOVED state are filtered out unless inAnyState() is called before build().
 */
package com.evbevex.fisheye.crossrepo;

import com.atlassian.fecru.search.common.lucene.LuceneUtils;
import com.atlassian.guava.collect.Sets;
import com.evbevex.fisheye.lucene.FreeTextAnalyzer;
import com.evbevex.fisheye.rep.BranchState;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class BranchQueryBuilder<T extends BranchQueryBuilder> extends AbstractRepositoryQueryBuilder<T>
{
    /**
     * Turned into MUST_NOT clauses only in build(), so inAnyState can clear it at any point before
     * building.
     */
    private Set<BranchState> excludedBranchStates = Sets.newHashSet(BranchState.REMOVED);

    public static BranchQueryBuilder<BranchQueryBuilder> newInstance()
    {
        return new BranchQueryBuilder();
    }

    private BranchQueryBuilder()
    {
        setDocType(queryByDocType());
    }

    public static Query queryByDocType()
    {
        return new TermQuery(new Term("doctype", CrossRepoDocInfo.DocType.BRANCH.getId()));
    }

    public T withIssueKey(final Iterable<String> issueKeys)
    {
        return withAnyStringInName(issueKeys);
    }

    /**
     * Each string is parsed as an analyzed phrase on the branch field. The phrases are SHOULD
     * clauses inside one MUST clause, so a branch matches when its name contains at least one of
     * them.
     */
    public T withAnyStringInName(final Iterable<String> strings)
    {
        BooleanQuery stringsQuery = new BooleanQuery();
        for (String string : strings)
        {
            PhraseQuery stringQuery = LuceneUtils.parsePhrase(string, "branch", new FreeTextAnalyzer()); //TODO: add synonyms support?
            stringsQuery.add(stringQuery, BooleanClause.Occur.SHOULD);
        }

        getQuery().add(stringsQuery, BooleanClause.Occur.MUST);
        return getThis();
    }

    public T withLastModified(final Long min, final Long max, final boolean minInclusive, final boolean maxInclusive)
    {
        if (min != null || max != null)
        {
            // A null bound leaves that end of the range open, so one of min or max is enough.
            NumericRangeQuery<Long> rangeQuery = NumericRangeQuery.newLongRange("lastModified", min, max, minInclusive, maxInclusive);
            getQuery().add(rangeQuery, BooleanClause.Occur.MUST);
        }
        return getThis();
    }

    public T withRepo(final String repository)
    {
        if (repository != null)
        {
            getQuery().add(new TermQuery(new Term("rep", repository)), BooleanClause.Occur.MUST);
        }
        return getThis();
    }

    public T withPrefix(final String queryString)
    {
        if (StringUtils.isNotBlank(queryString))
        {
            getQuery().add(LuceneUtils.generatePrefixPhraseQuery(queryString, "branch", new FreeTextAnalyzer()), BooleanClause.Occur.MUST);
        }
        return getThis();
    }

    public T includeExactMatch(final String repo, final String branch)
    {
        if (StringUtils.isNotBlank(branch))
        {
            Query exact = new TermQuery(BranchDocInfo.getKeyTerm(repo, branch));
            // Being a SHOULD clause, the exact key match does not restrict results; the large
            // boost ranks that branch first when it matches.
            exact.setBoost(1000000);
            getQuery().add(exact, BooleanClause.Occur.SHOULD);
        }
        return getThis();
    }

    public T inAnyState()
    {
        excludedBranchStates.clear();
        return getThis();
    }

    public T updatedBetween(long min, long max)
    {
        // Excludes min and includes max, so adjacent windows such as (0,100] and (100,200] never
        // both match one timestamp.
        query.add(
                NumericRangeQuery.newLongRange("lastIndexedTimestamp", min, max, false, true),
                BooleanClause.Occur.MUST
        );
        return getThis();
    }

    @Override
    public Query build()
    {
        // Each excluded state becomes a MUST_NOT term clause on the branchState field.
        for (BranchState excludedState : excludedBranchStates)
        {
            query.add(new BooleanClause(new TermQuery(new Term("branchState", excludedState.getValue())), BooleanClause.Occur.MUST_NOT));
        }
        return super.build();
    }
}
