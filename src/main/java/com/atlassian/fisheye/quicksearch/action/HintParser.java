package com.atlassian.fisheye.quicksearch.action;

import com.atlassian.fecru.search.common.api.SearchType;
import com.atlassian.fecru.search.common.api.Searcher;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.Validate;

/**
 * Parses the user query for a search type hint, which selects the searcher that shall receive the query.
 */
public class HintParser
{

    /**
     * A regex matching the hints of the known search types;
     * the content after the hint is the query to send to that searcher.
     */
    private final Pattern searchtypeHint;

    /**
     * These hold the result of the last parse, so one instance must not be shared by concurrent
     * parses.
     */
    private String query;
    private SearchType hintType;

    /**
     * Create a parser looking for the types of all given searchers.
     * @param availableSearchers all searchers
     */
    public HintParser(Collection<Searcher<?>> availableSearchers)
    {
        // This throws on a null or empty collection. With no types, createPattern would trim the
        // opening parenthesis instead of a '|'.
        Validate.notEmpty(availableSearchers);
        SearchType[] types = new SearchType[availableSearchers.size()];
        int i = 0;
        for (Searcher<?> searcher : availableSearchers)
        {
            types[i++] = searcher.getType();
        }
        this.searchtypeHint = createPattern(types);
    }

    /**
     * Create a parser for the specified search types.
     * @param types a subset of search types to look for
     */
    public HintParser(Iterable<SearchType> types)
    {
        this(com.google.common.collect.Iterables.toArray(types, SearchType.class));
    }

    public HintParser(SearchType[] types)
    {
        Validate.notEmpty(types);
        this.searchtypeHint = createPattern(types);
    }

    /**
     * Parse the user query string.
     *
     * @param userQuery a user query
     * @return this
     */
    public HintParser parse(final String userQuery)
    {
        final Matcher matcher = searchtypeHint.matcher(userQuery);

        // The whole input must match, so the hint has to start the query. Without a match,
        // hintType is null and the query passes through unchanged.
        if (matcher.matches())
        {
            // Group 1 is the hint and group 2 is everything after the colon, e.g. "h : abc" gives
            // hint "h" and query "abc".
            hintType = SearchType.byHint(matcher.group(1));
            query = matcher.group(2);
        }
        else
        {
            hintType = null;
            query = userQuery;
        }
        return this;
    }

    public String getQuery()
    {
        return query;
    }

    public String getDisplayQuery()
    {
        return query;
    }

    public SearchType getHintType()
    {
        return hintType;
    }

    private Pattern createPattern(SearchType[] types)
    {
        StringBuilder pattern = new StringBuilder("^(");
        for (SearchType type : types)
        {
            pattern.append(type.getHint()).append('|');
        }
        // Drops the trailing '|'. For example, hints "a" and "b" give "^(a|b)\s*:\s?(\S.*)".
        pattern.setLength(pattern.length() - 1);
        // Whitespace is allowed before the colon, but at most one space after it. The query must
        // then start with non-whitespace, so "a:" and "a:  x" are not treated as hinted.
        pattern.append(")\\s*:\\s?(\\S.*)");

        return Pattern.compile(pattern.toString());
    }
}
