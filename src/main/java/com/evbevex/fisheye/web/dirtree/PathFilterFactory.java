package com.evbevex.fisheye.web.dirtree;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.web.WaybackSpec;

/**
 * Filters of the directory tree for a wayback spec: on a branch or tag, directories that hold no
 * files there are left out.
 */
public class PathFilterFactory {
    private PathFilterFactory() {
    }

    /**
     * Decides whether a directory is left out of the tree.
     */
    public interface PathFilter {
        boolean shouldIgnore(Path dir);
    }

    /**
     * @return the filter for the spec's branch or tag, or null when there is nothing to filter
     */
    public static PathFilter getPathFilter(final RepositoryEngine engine, final WaybackSpec wb) {
        if (wb == null || (!wb.isBranchSet() && !wb.isTagSet())) {
            return null;
        }
        return new PathFilter() {
            public boolean shouldIgnore(Path dir) {
                try {
                    return engine.getRevisionCache().isEmptyOfFiles(dir, wb.getBranch(), wb.getTag());
                } catch (DbException e) {
                    Logs.APP_LOG.warn("Could not tell whether " + dir + " is empty", e);
                    return false;
                }
            }
        };
    }
}
