/*
 * Caches, per repository engine, whether a directory holds no files on a given branch or tag. It
 * also runs directory-tree calculations against the engine's index connection. Entries are loaded
 * on demand from the engine's revision cache and keyed by wayback spec and directory. The cache
 * holds at most MAX_DIRINFO_ENTRIES and invalidate drops every entry at once. calculateWith builds
 * a context from this cache, the spec and the engine's path filter, then gives it the caller's
 * Visitor; warm runs one such calculation for the root with no spec.
 */
package com.evbevex.fisheye.web.dirtree;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.web.WaybackSpec;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;

public class DirTreeCache {

    private static final int MAX_DIRINFO_ENTRIES = 1000;

    /**
     * Two keys are equal when their directories are equal and their specs are both null or equal,
     * so the same directory on different branches or tags is cached separately.
     */
    static class CacheKey {
        private final WaybackSpec wbSpec;
        private final Path dir;

        public CacheKey(WaybackSpec wbSpec, Path dir) {
            this.wbSpec = wbSpec;
            this.dir = dir;
        }

        WaybackSpec getWbSpec() {
            return wbSpec;
        }

        Path getDir() {
            return dir;
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final CacheKey key = (CacheKey) o;

            if (!dir.equals(key.dir)) return false;
            if (wbSpec == null && key.wbSpec != null) return false;
            if (wbSpec != null && !wbSpec.equals(key.wbSpec)) return false;

            return true;
        }

        public int hashCode() {
            // A null spec hashes as 1 before the directory hash is mixed in with 29, so null-spec
            // keys stay consistent with equals.
            int result = (wbSpec != null ? wbSpec.hashCode() : 1);
            result = 29 * result + dir.hashCode();
            return result;
        }
    }

    static class Node {
        public final boolean isEmpty;

        public Node(boolean empty) {
            isEmpty = empty;
        }
    }

    final RepositoryEngine eng;
    /**
     * Evicts by entry count once 1000 keys are present. Each miss computes emptiness through the
     * engine's revision cache.
     */
    final Cache<CacheKey, Node> dirInfoCache = CacheBuilder.newBuilder().maximumSize(MAX_DIRINFO_ENTRIES).build(new CacheLoader<CacheKey, Node>() {
        @Override
        public Node load(CacheKey key) throws Exception {
            // A null wayback spec becomes a null branch and a null tag for the emptiness check.
            String branchName = key.getWbSpec() != null ? key.getWbSpec().getBranch() : null;
            String tagName = key.getWbSpec() != null ? key.getWbSpec().getTag() : null;
            return new Node(eng.getRevisionCache().isEmptyOfFiles(key.getDir(), branchName, tagName));
        }
    });

    public DirTreeCache(RepositoryEngine eng) {
        this.eng = eng;
    }

    /**
     * Clears every cached emptiness entry for this engine, so the next lookup for any directory
     * reloads it.
     */
    public void invalidate() {
        Logs.APP_LOG.debug("Invalidating cache for " + eng.getName());
        dirInfoCache.invalidateAll();
    }

    public void calculateWith(WaybackSpec wb, Visitor v) throws DbException {
        LuceneConnection<LuceneIndexes> conn = eng.getIndexConnection();
        PathFilterFactory.PathFilter pathFilter = PathFilterFactory.getPathFilter(eng, wb);
        DirTreeContextImpl c = new DirTreeContextImpl(this, wb, pathFilter);
        c.calculateWith(conn, v);
    }

    public interface Visitor {
        void visit(Context calc) throws DbException;
    }


    public interface Context {
        boolean isEmptyOfFiles(Path p);
    }

    /**
     * Runs a calculation with no wayback spec and asks only about the root, then logs the result.
     */
    public void warm() throws DbException {
        calculateWith(null, new Visitor() {
            @Override
            public void visit(Context calc) {
                boolean rootEmpty = calc.isEmptyOfFiles(Path.ROOT);
                Logs.APP_LOG.info("Warming " + eng.getName() + ", rootempty=" + rootEmpty);
            }
        });
    }
}
