/*
 * Adds clauses to the query inherited from AbstractRepositoryQueryBuilder to find path documents.
 * The constructor restricts the doctype to paths, lastModifiedIn adds a lower bound on the hour of
 * last change, and queryByPath requires a match on the file name, its camel-case parts or the full
 * path. Each method returns the builder so calls chain.
 */
package com.evbevex.fisheye.crossrepo;

import com.atlassian.fecru.search.common.api.QuickSearchTimeBucket;
import com.atlassian.fisheye.bucket.TimeZoneVariables;
import com.evbevex.fisheye.lucene.camelcases.CamelCaseAnalyser;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

/**
 * Builds queries for the path documents of the cross-repository index.
 */
public class PathQueryBuilder extends AbstractRepositoryQueryBuilder<PathQueryBuilder> {

    private PathQueryBuilder() {
        setDocType(new TermQuery(new Term("doctype", CrossRepoDocInfo.DocType.PATH.getId())));
    }

    public static PathQueryBuilder newPathCrossRepoQueryBuilder() {
        return new PathQueryBuilder();
    }

    /**
     * Only paths changed since the start of the bucket; any date adds nothing.
     */
    public PathQueryBuilder lastModifiedIn(QuickSearchTimeBucket timeBucket) {
        if (timeBucket != QuickSearchTimeBucket.ANY_DATE) {
            // The field holds last-modified time in whole hours, so the bucket start is reduced
            // the same way before comparing.
            int hoursSinceEpoch = TimeZoneVariables.reduceMillisToHours(timeBucket.getStartTime().getMillis());
            // The range is open-ended: the lower bound is inclusive and the upper bound is null,
            // so every path changed from that hour on matches.
            getQuery().add(NumericRangeQuery.newIntRange(PathDocInfo.FLD_LAST_MODIFIED_HRS, Integer.valueOf(hoursSinceEpoch), null, true, true),
                    BooleanClause.Occur.MUST);
        }
        return this;
    }

    /**
     * Paths matching the text typed: a file name starting with its words (whole words or the
     * capitals of a camel-cased name), or a path containing it.
     */
    public PathQueryBuilder queryByPath(String text) throws IOException {
        BooleanQuery anyOf = new BooleanQuery();
        // Each field's text is analyzed with the analyzer matching that field, so query terms line
        // up with indexed terms. The three alternatives are SHOULD clauses inside one MUST, so at
        // least one has to match.
        anyOf.add(allPrefixes(PathDocInfo.FLD_FILENAME,
                AnalyzedTerms.of(new CamelCaseAnalyser(false), PathDocInfo.FLD_FILENAME, text)), BooleanClause.Occur.SHOULD);
        anyOf.add(allPrefixes(PathDocInfo.FLD_CAMEL_CASED_FILENAME,
                AnalyzedTerms.of(new CamelCaseAnalyser(true), PathDocInfo.FLD_CAMEL_CASED_FILENAME, text)), BooleanClause.Occur.SHOULD);
        // The raw, unanalyzed text is wrapped in wildcards, so it must appear as typed within the
        // stored path; any * or ? it contains acts as a wildcard too.
        anyOf.add(new WildcardQuery(new Term(PathDocInfo.FLD_PATH, "*" + text + "*")), BooleanClause.Occur.SHOULD);
        getQuery().add(anyOf, BooleanClause.Occur.MUST);
        return this;
    }

    private static BooleanQuery allPrefixes(String field, List<String> terms) {
        BooleanQuery all = new BooleanQuery();
        // Every term must prefix-match. With no terms, the clause has no parts, and an empty
        // BooleanQuery matches nothing in Lucene.
        for (String term : terms) {
            all.add(new PrefixQuery(new Term(field, term)), BooleanClause.Occur.MUST);
        }
        return all;
    }
}
