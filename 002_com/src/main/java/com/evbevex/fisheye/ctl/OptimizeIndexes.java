/*
 * Finds Lucene index directories under the cache locations and optimizes them with Optimize in
 * non-verbose mode. Repository indexes go first, then cross-repository ones, then the Crucible
 * index when the application runs as Crucible. Each group is found by listing entries whose names
 * match idx followed by one digit. A group with no matches is skipped without logging.
 */
package com.evbevex.fisheye.ctl;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.logging.Logs;
import com.google.common.io.PatternFilenameFilter;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class OptimizeIndexes implements Runnable {
    /**
     * Guava's PatternFilenameFilter matches the whole name, so idx0 to idx9 qualify but idx10 or
     * idx1.bak do not.
     */
    private static final String INDEX_NAME_PATTERN = "idx\\d";
    private static final String CROSS_REPOSITORY_ROOT = "globalfe";
    private static final String CRUCIBLE_ROOT = "cruidx";

    public void run() {
        Logs.CONSOLE.info("Optimizing indexes as directed upon last shutdown ... ");
        optimize(" * repository indexes ...", getRepositoryIndexes());
        optimize(" * cross-repository indexes ...", getCrossRepositoryIndexes());
        if (isCrucible()) {
            optimize(" * Crucible index ...", getCrucibleIndex());
        }
        Logs.CONSOLE.info("Done optimising indexes");
    }

    private void optimize(String logEntry, String... indexes) {
        if (indexes.length > 0) {
            Logs.CONSOLE.info(logEntry);
            new Optimize(indexes, false).run();
        }
    }

    private String[] getCrossRepositoryIndexes() {
        File indexRoot = new File(getCacheDir(), CROSS_REPOSITORY_ROOT);
        final String[] indexes = getIndexes(indexRoot);
        return indexes;
    }

    private String[] getCrucibleIndex() {
        File indexRoot = new File(getCacheDir(), CRUCIBLE_ROOT);
        final String[] indexes = getIndexes(indexRoot);
        return indexes;
    }

    private String[] getRepositoryIndexes() {
        final RepositoryType[] repositoryTypes = getRepositoryTypes();
        final List<String> indexes = new LinkedList<String>();
        for (RepositoryType repositoryType : repositoryTypes) {
            if (repositoryType.getEnabled()) {
                // Only enabled repositories are searched, each in a subfolder named after the
                // repository under the var directory's cache folder.
                File indexRoot = new File(getRepositoriesDir(), repositoryType.getName());
                Collections.addAll(indexes, getIndexes(indexRoot));
            }
        }
        // Indexes from all enabled repositories are merged into one array, so a single Optimize
        // run covers them.
        return indexes.toArray(new String[indexes.size()]);
    }

    private String[] getIndexes(File indexRoot) {
        final File[] files = indexRoot.listFiles(new PatternFilenameFilter(INDEX_NAME_PATTERN));
        // listFiles returns null when the root does not exist or cannot be read. The empty array
        // returned here then makes optimize skip the group.
        if (files == null) {
            return new String[0];
        }

        final String[] indexes = new String[files.length];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = files[i].getAbsolutePath();
        }
        return indexes;
    }

    protected File getRepositoriesDir() {
        return new File(AppConfig.getVarDir(), "cache");
    }

    protected File getCacheDir() {
        return AppConfig.getCacheDir();
    }

    protected RepositoryType[] getRepositoryTypes() {
        return AppConfig.getsConfig().getConfig().getRepositoryArray();
    }

    protected boolean isCrucible() {
        return AppConfig.isCrucible();
    }
}
