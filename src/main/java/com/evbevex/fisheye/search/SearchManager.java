package com.evbevex.fisheye.search;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.search.query.FishQuery;
import com.evbevex.fisheye.search.query.QueryEvaluator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs queries for one repository and keeps the results of the last few, so that paging through
 * a result does not run the query again. Cached results are dropped once the repository changes,
 * and a refresh always runs the query.
 */
public class SearchManager {
    private static final int CACHED_QUERIES = 10;

    private final QueryEvaluator evaluator;
    private final Map<FishQuery, SearchResults> cache = new LinkedHashMap<FishQuery, SearchResults>(16, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<FishQuery, SearchResults> eldest) {
            return size() > CACHED_QUERIES;
        }
    };
    private long cachedVersion;

    public SearchManager(QueryEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    public SearchResults runQuery(FishQuery query, boolean refresh) throws DbException {
        long version = evaluator.getDataVersion();
        synchronized (cache) {
            if (version != cachedVersion) {
                cache.clear();
                cachedVersion = version;
            }
            if (!refresh) {
                SearchResults cached = cache.get(query);
                if (cached != null) {
                    return cached;
                }
            }
        }
        // the results keep the query, so later changes by the caller must not reach the cache key
        FishQuery key = query.getShallowCopy();
        SearchResults results = new SearchResults(key, evaluator.evaluate(key));
        synchronized (cache) {
            if (cachedVersion == version) {
                cache.put(key, results);
            }
        }
        return results;
    }
}
