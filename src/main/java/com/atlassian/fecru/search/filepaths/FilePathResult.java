package com.atlassian.fecru.search.filepaths;

import com.atlassian.fecru.search.common.api.SearchResult;
import com.atlassian.fecru.search.common.api.SearchType;
import com.evbevex.fisheye.rep.FileRevision;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Represents a single file result item returned by a FilePathSearcher.
 */
public final class FilePathResult implements SearchResult
{
    private final String repository;
    private final String logicalPath;
    private final String highlightedPath;
    private final boolean isDir;
    /**
     * The list is kept as passed in, not copied, so later changes by the caller show through
     * getHeadRevisions. It must not be null, because isHasRevisions and getTopRevision call it
     * directly.
     */
    private final List<FileRevision> headRevisions;
    private final FileRevision fileRevisionOnDefault;
    private final String defaultBranchName;
    /**
     * This may be larger than headRevisions.size(), which is a capped subsample. It is 0 when
     * details were not loaded.
     */
    private final int numHeadRevisions;

    /**
     *
     * @param repository   The name of the repository in which this file is located.
     * @param logicalPath  The logical path to this file.
     * @param highlightedPath the path with the matched parts highlighted, may be null
     * @param headRevisions The revisions of this file/directory found at the head of active repository branches.
     * @param numHeadRevisions the total number of head revisions found for this path
     * @param fileRevisionOnDefault may be null
     * @param defaultBranchName may be null
     * @param isDir indicates whether or not this file represents a directory, note it may be a directory even if headRevisions is empty
     */
    public FilePathResult(final String repository, final String logicalPath,
                          final String highlightedPath, final List<FileRevision> headRevisions,
                          final int numHeadRevisions, final FileRevision fileRevisionOnDefault,
                          final String defaultBranchName, final boolean isDir)
    {
        this.repository = repository;
        this.logicalPath = logicalPath;
        this.highlightedPath = highlightedPath;
        this.headRevisions = headRevisions;
        this.numHeadRevisions = numHeadRevisions;
        this.isDir = isDir;
        this.fileRevisionOnDefault = fileRevisionOnDefault;
        this.defaultBranchName = defaultBranchName;
    }

    public String getRepository()
    {
        return repository;
    }

    /**
     * This can be true while headRevisions is empty, because directory status is set independently
     * of the revision list.
     */
    public boolean isDir()
    {
        return isDir;
    }

    public boolean isHasRevisions()
    {
        return !headRevisions.isEmpty();
    }

    /**
     * Shows a subsample of the branch head revisions (maximum 3).
     *
     * @return a {@link List} of {@link FileRevision}
     */
    public List<FileRevision> getHeadRevisions()
    {
        return headRevisions;
    }

    /**
     * Returns the file revision that should be considered the top head revision of
     * this file.
     * <p>
     * If a default codeline is configured, this method
     * will return the head revision on that default codeline. Otherwise it will
     * return the head revision on the first codeline on which this
     * file is found to contain revisions.
     *
     * @return a {@link FileRevision}, or <code>null</code> if the file doesn't
     *         have any revisions.
     */
    public FileRevision getTopRevision()
    {
        // A default-codeline revision wins even when headRevisions is empty. With neither, the
        // result is null.
        if (fileRevisionOnDefault != null)
        {
            return fileRevisionOnDefault;
        }
        return isHasRevisions() ? headRevisions.get(0) : null;
    }

    /**
     * Gets the head revision on the default codeline. This may
     * return <code>null</code> if no default codeline is configured or the
     * file has no revision on it.
     *
     * @return a {@link FileRevision} or <code>null</code>.
     */
    public FileRevision getFileRevisionOnDefault()
    {
        return fileRevisionOnDefault;
    }

    /**
     * Gets the name of the default codeline, if one is configured.
     *
     * @return a {@link String}, or <code>null</code>
     */
    public String getDefaultBranchName()
    {
        return defaultBranchName;
    }

    /**
     * @return The total number of head revisions found for this path.
     */
    public int getBranchesCount()
    {
        // This is the total, not getHeadRevisions().size(). With three revisions shown out of ten
        // branches, it returns 10.
        return numHeadRevisions;
    }

    public String getLogicalPath()
    {
        return logicalPath;
    }

    @Nullable public String getHighlightedPath()
    {
        return highlightedPath;
    }

    /**
     * Always FILE_PATHS, matching the searcher that builds these results.
     */
    public SearchType getType()
    {
        return SearchType.FILE_PATHS;
    }

}
