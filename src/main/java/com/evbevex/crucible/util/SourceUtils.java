package com.evbevex.crucible.util;

import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.crucible.revision.source.Source;

/**
 * Questions about review sources.
 */
public class SourceUtils {
    private SourceUtils() {
    }

    /**
     * @return true for a git repository indexed by this program (its revisions are commit hashes,
     * not per-file numbers)
     */
    public static boolean isGit(Source source) {
        return source instanceof RepositorySource
                && ((RepositorySource) source).getRepoEngine().getCfg().getRepositoryType().isGit();
    }
}
