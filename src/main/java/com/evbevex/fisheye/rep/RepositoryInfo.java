package com.evbevex.fisheye.rep;

import com.atlassian.fisheye.spi.admin.data.ImportMode;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.AllowRules;
import com.evbevex.fisheye.config.IncludeTree;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for repository-type details: start revision, import mode, command timeout and a
 * per-repository temp directory, with path filtering driven by the config's allow rules.
 */
public abstract class RepositoryInfo
{
    private long startRev;


    private String importMode = "none";


    /* Timeout applied to repository commands. */

    private long commandTimeout;


    private File repoTempDir;

    private RepositoryConfig config;

    protected RepositoryInfo(RepositoryConfig repositoryConfig)
    {
        config = repositoryConfig;
        repoTempDir = repositoryConfig.getTempDir();
        // Created at construction; an already existing directory is fine because the mkdirs result
        // is not checked.
        repoTempDir.mkdirs();
    }

    protected void setStartRev(long startRev) {
        this.startRev = startRev;
    }

    public long getStartRev() {
        return startRev;
    }

    /**
     * The import mode specifies a canonical repository structure to be applied to the imported data.
     */
    protected void setImportMode(String importMode) {
        this.importMode = importMode;
    }

    protected void setImportMode(ImportMode importMode) {
        setImportMode(importMode == null ? null : importMode.getKey());
    }

    public String getImportMode() {
        return importMode;
    }

    public boolean isContentIndexingEnabled() {
        return config.isContentIndexingEnabled();
    }

    public boolean isHitHighlightingEnabled() {
        return config.isHitHighlightingEnabled();
    }

    public long getMaxIndexableSize() {
        return config.getMaxIndexableSize();
    }

    public boolean isOfIndexableSize(Path path, long size, String revision) {
        return config.isOfIndexableSize(path, size, revision);
    }

    public String getName() {
        return config.getName();
    }

    public String getRepositoryName() {
        return getName();
    }

    public RepositoryConfig getConfig() {
        return config;
    }

    public File getRepoTempDir() {
        return repoTempDir;
    }

    /**
     * Helper to determine whether a path is within this repository.
     *
     * @param localPath path valid within this repository.
     * @param toRevision desired revision number.
     * @return true iff this is in range.
     */
    public boolean isPathInRepo(Path localPath, long toRevision) {
        // -1 means no revision bound. Otherwise revisions from startRev - 1 upwards pass; for
        // example, startRev 100 accepts 99 and rejects 98.
        if (!(toRevision == -1 || toRevision >= startRev - 1)) {
            return false;
        }

        return isPathInRepo(localPath);
    }

    /**
     * Helper to determine whether a server path is within this repository.
     *
     * @param serverPath path on the server.
     * @param toRevision desired revision number.
     * @return true iff this is in range.
     */
    public boolean isPathInRepo(String serverPath, long toRevision) {
        return isPathInRepo(getLocalPath(serverPath, toRevision), toRevision);
    }

    public boolean isPathInRepo(Path localPath) {
        // A path above the repository root is never inside it.
        if (localPath.isAbove()) {
            return false;
        }

        // Check whole path for ignore
        AllowRules allowRules = config.getAllowRules();
        if (allowRules != null) {
            Path path = localPath;

            // Walks up to, but not including, the root, so an ignored ancestor excludes everything
            // beneath it. The root itself is never tested.
            while (!path.isRoot()) {
                if (allowRules.isIgnored(path)) {
                    return false;
                }

                path = path.getParent();
            }
        }

        return true;
    }

    protected void setCommandTimeout(long commandTimeout) {
        this.commandTimeout = commandTimeout;
    }

    public long getCommandTimeout() {
        return commandTimeout;
    }

    /**
     * Get the server path for a location within the local path.
     *
     * @param localPath path valid within this repository.
     * @param toRevision desired revision number.
     * @return path in server 
     */
    public abstract String getServerPath(Path localPath, long toRevision);

    public abstract Path getLocalPath(String serverPath, long revision);

    public abstract String getRepositoryDescriptor();

    public List<Path> getIncludedPaths() {
        // A new list is built on each call.
        List<Path> paths = new ArrayList<Path>();
        for (IncludeTree includeTree : config.getAllowRules().getIncludes()) {
            paths.add(includeTree.getTree());
        }
        return paths;
    }
}
