package com.evbevex.fisheye.web.dirtree;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.web.WaybackSpec;

/**
 * The DirTreeCache as one calculation sees it: emptiness answers for one wayback spec, from the
 * cache, with the spec's path filter applied first.
 */
public class DirTreeContextImpl implements DirTreeCache.Context {
    private final DirTreeCache cache;
    private final WaybackSpec wb;
    private final PathFilterFactory.PathFilter pathFilter;

    public DirTreeContextImpl(DirTreeCache cache, WaybackSpec wb, PathFilterFactory.PathFilter pathFilter) {
        this.cache = cache;
        this.wb = wb;
        this.pathFilter = pathFilter;
    }

    /**
     * Runs the visitor against this context. The index connection is the one the directory
     * information comes from; the cache reads it through the revision cache.
     */
    public void calculateWith(LuceneConnection<LuceneIndexes> conn, DirTreeCache.Visitor v) throws DbException {
        v.visit(this);
    }

    public boolean isEmptyOfFiles(Path p) {
        if (pathFilter != null && pathFilter.shouldIgnore(p)) {
            return true;
        }
        return cache.dirInfoCache.getUnchecked(new DirTreeCache.CacheKey(wb, p)).isEmpty;
    }
}
