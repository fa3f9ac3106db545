/*
 * Declares the administrative operations on repositories, each one naming its repository by a
 * string: lookup and paged search, options and access settings, create, update and delete,
 * lifecycle control, and indexing. Configuration changes report failure through the checked
 * RepositoryConfigException. The indexing calls declare the unchecked RepositoryStateException, so
 * the compiler does not force callers to handle a repository in the wrong state. Indexing work can
 * be started through the RepositoryIndexer that getIndexer returns, or asked for directly through
 * the reindex methods.
 */
package com.atlassian.fisheye.spi.admin.services;

import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fisheye.spi.admin.data.DefaultRepositoryOptions;
import com.atlassian.fisheye.spi.admin.data.RepositoryData;
import com.atlassian.fisheye.spi.admin.data.RepositoryOptions;
import com.atlassian.fisheye.spi.admin.data.RepositoryState;
import com.atlassian.fisheye.spi.admin.data.RepositoryUpdateResult;
import com.atlassian.fisheye.spi.admin.data.UpdateOptions;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * Repository administration: creation, options, enabling, starting, stopping and indexing.
 */
public interface RepositoryAdminService {
    Set<String> getNames();

    boolean exists(String name);

    Set<RepositoryData> getRepositories();

    /**
     * A RepositorySearchCriteria with all three fields null filters nothing, so the page is then
     * taken from every repository.
     */
    Page<RepositoryData> searchRepositories(RepositorySearchCriteria repositorySearchCriteria, PageRequest pageRequest);

    RepositoryData getRepositoryData(String name);

    RepositoryOptions getRepositoryOptions(String repoName);

    void setRepositoryOptions(String repoName, RepositoryOptions options) throws RepositoryConfigException;

    void setRepositoryUpdateOptions(String repositoryName, UpdateOptions options) throws RepositoryConfigException;

    /**
     * Unlike removeRequiredGroup, this also lists IllegalArgumentException; both exceptions are
     * unchecked, so listing them only informs callers.
     */
    boolean addRequiredGroup(String repositoryName,
            String groupName)
            throws NotPermittedException, RepositoryConfigException, NotFoundException, IllegalStateException, IllegalArgumentException;

    boolean removeRequiredGroup(String repositoryName,
            String groupName)
            throws NotPermittedException, RepositoryConfigException, NotFoundException, IllegalStateException;

    Page<String> getRequiredGroups(String repositoryName,
            PageRequest pageRequest) throws NotPermittedException, NotFoundException, IllegalStateException;

    /**
     * The use-defaults, anonymous and logged-in setters each have a getter below that declares
     * NotPermittedException and NotFoundException but not RepositoryConfigException.
     */
    void setUseDefaults(String repositoryName,
            boolean useDefaults) throws NotPermittedException, RepositoryConfigException, NotFoundException;

    boolean getUseDefaults(String repositoryName) throws NotPermittedException, NotFoundException;

    void setAllowAnonymous(String repositoryName,
            boolean allowAnonymous) throws NotPermittedException, RepositoryConfigException, NotFoundException;

    boolean getAllowAnonymous(String repositoryName) throws NotPermittedException, NotFoundException;

    void setAllowLoggedIn(String repositoryName,
            boolean allowLoggedIn) throws NotPermittedException, RepositoryConfigException, NotFoundException;

    boolean getAllowLoggedIn(String repositoryName) throws NotPermittedException, NotFoundException;

    DefaultRepositoryOptions getDefaultOptions();

    void setDefaultOptions(DefaultRepositoryOptions options) throws RepositoryConfigException;

    RepositoryOptions getEffectiveOptions(String name);

    void create(RepositoryData repData) throws RepositoryConfigException;

    void testConnectionFor(RepositoryData repData) throws RepositoryConfigException;

    RepositoryUpdateResult update(RepositoryData repData) throws RepositoryConfigException;

    RepositoryState getState(String name);

    boolean isManaged(String name);

    boolean isPipelined(String name);

    boolean isEnabled(String name);

    void enable(String name) throws RepositoryConfigException;

    void disable(String name) throws RepositoryConfigException;

    RepositoryState stop(String name);

    /**
     * One overload is bounded by timeoutMs in milliseconds and the other takes no timeout; both,
     * like stop and start, return a RepositoryState for the caller to check.
     */
    RepositoryState stopAndWait(String name, long timeoutMs);

    RepositoryState stopAndWait(String name);

    RepositoryState start(String name) throws RepositoryConfigException;

    void delete(String name) throws RepositoryConfigException;

    /**
     * The return type is the base interface, so the range methods of SvnRepositoryIndexer and
     * P4RepositoryIndexer and the full scan of CvsRepositoryIndexer need a type check and a cast.
     */
    RepositoryIndexer getIndexer(String name);

    void disablePolling(String name) throws RepositoryConfigException;

    /**
     * The only indexing call that also declares the checked RepositoryConfigException and
     * TimeoutException, so callers must handle both.
     */
    void fullReindex(String repositoryName, boolean clone) throws RepositoryConfigException, TimeoutException;

    void reindexReviews(String repositoryName) throws RepositoryStateException;

    void reindexLineCount(String repositoryName) throws RepositoryStateException;

    void reindexSearch(String repositoryName) throws RepositoryStateException;

    void reindexChangesetDiscussion(String repositoryName) throws RepositoryStateException;

    void incrementalIndex(String repositoryName, boolean wait) throws RepositoryStateException;

    void fullIncrementalIndex(String repositoryName) throws RepositoryStateException;

    /**
     * Takes the revision range as strings, unlike the long ranges of the Svn and P4 indexers.
     */
    void rescanMetadata(String repositoryName, String fromRevision, String toRevision) throws RepositoryStateException;
}
