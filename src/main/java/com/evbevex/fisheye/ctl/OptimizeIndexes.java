/*
 * Gathers Lucene index directories from up to three places and optimizes each group quietly with
 * Optimize. The places are the folders of enabled repositories under the repositories directory,
 * the cross-repository folder under the cache directory, and, only in Crucible mode, the Crucible
 * folder under the cache directory. An index is any child whose whole name matches
 * INDEX_NAME_PATTERN. Groups with no matches are skipped without logging.
 */
package com.evbevex.fisheye.ctl;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.google.common.io.PatternFilenameFilter;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * This is designed to find and run the optimization tool over
 * the indexes in the application.
 */
public final class OptimizeIndexes implements Runnable {

    /**
     * Guava's PatternFilenameFilter requires the whole name to match, so idx3 qualifies while
     * idx12 and idx3.bak do not.
     */
    private static final String INDEX_NAME_PATTERN = "idx\\d";

    private static final String CROSS_REPOSITORY_ROOT = "globalfe";

    private static final String CRUCIBLE_ROOT = "cruidx";

    public OptimizeIndexes() {
    }

    public void run() {
        Logs.APP_LOG.info("Optimizing indexes as directed upon last shutdown ... ");

        optimize(" * repository indexes ...", getRepositoryIndexes());
        optimize(" * cross-repository indexes ...", getCrossRepositoryIndexes());

        if (isCrucible()) {
            optimize(" * Crucible index ...", getCrucibleIndex());
        }

        Logs.APP_LOG.info("Done optimising indexes");
    }

    /**
     * An empty group logs nothing and creates no Optimize, and running with verbose false leaves
     * only errors in the log.
     */
    private void optimize(String logEntry, String... indexes) {
        if (indexes.length > 0) {
            Logs.APP_LOG.info(logEntry);
            new Optimize(indexes, false).run();
        }
    }

    private String[] getCrossRepositoryIndexes() {
        File indexRoot = new File(getCacheDir(), CROSS_REPOSITORY_ROOT);
        return getIndexes(indexRoot);
    }

    private String[] getCrucibleIndex() {
        File indexRoot = new File(getCacheDir(), CRUCIBLE_ROOT);
        return getIndexes(indexRoot);
    }

    private String[] getRepositoryIndexes() {
        List<String> indexes = new LinkedList<String>();

        // Disabled repositories are skipped, and each enabled one contributes the index folders
        // found under its own name in the repositories directory.
        for (final RepositoryHandle repositoryHandle : AppConfig.getsConfig().getRepositoryManager().getHandles()) {
            if (repositoryHandle.getCfg().isEnabled()) {
                File indexRoot = new File(AppConfig.getRepositoriesDir(), repositoryHandle.getName());
                Collections.addAll(indexes, getIndexes(indexRoot));
            }
        }
        return indexes.toArray(new String[indexes.size()]);
    }


    private String[] getIndexes(final File indexRoot) {
        File[] files = indexRoot.listFiles(new PatternFilenameFilter(INDEX_NAME_PATTERN));

        // listFiles returns null when the root is missing, is not a directory or cannot be read,
        // and that yields an empty list instead of an error.
        if (files == null) {
            return new String[0];
        }
        else {
            String[] indexes = new String[files.length];
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = files[i].getAbsolutePath();
            }
            return indexes;
        }
    }

    protected File getCacheDir() {
        return AppConfig.getCacheDir();
    }

    protected boolean isCrucible() {
        return AppConfig.isCrucible();
    }
}
