/*
 * Keeps one RepositoryHandle per configured repository, creates and removes handles to match the
 * configuration, starts and stops them, and records last-modified times. init runs after
 * injection: it checks for duplicate repository names, builds the IndexingContext and
 * PassivateManager that every handle shares, and calls reloadList to create the handles. It then
 * registers METADATA and INDEXING pipeline processors, each of which passes a changeset entry to
 * its repository's SCM-specific processor, and starts the pipeline. runRepository takes a run
 * permit from RootConfig. The permit is released at once if the run is never attempted, and
 * otherwise when a RepositoryStoppedEvent arrives. Timestamps are kept in per-repository
 * AtomicLongs plus one global AtomicLong.
 */
package com.evbevex.fisheye.config;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.properties.RepositoryPropertyManager;
import com.atlassian.fecru.search.common.lucene.LuceneUtils;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fisheye.StoppableVisitor;
import com.atlassian.fisheye.event.RepositoryStoppedEvent;
import com.atlassian.fisheye.pipeline.ChangeSetEntry;
import com.atlassian.fisheye.pipeline.ChangeSetPipeline;
import com.atlassian.fisheye.pipeline.PhaseProcessor;
import com.atlassian.fisheye.pipeline.PipelinePhase;
import com.atlassian.guava.collect.Lists;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.RepositoryModificationTracker;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.crossrepo.BranchIndexer;
import com.evbevex.fisheye.crossrepo.PathIndexer;
import com.evbevex.fisheye.crossrepo.PathIndexerCache;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.PassivateManager;
import com.evbevex.fisheye.rep.PassivationStats;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.impl.DefaultLicenseEnforcer;
import com.evbevex.fisheye.rep.ping.PingManager;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.ConfigurableThreadFactory;
import com.evbevex.fisheye.util.NamedExecution;
import com.evbevex.fisheye.util.StringComparator;
import com.google.common.collect.MapMaker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;

/**
 * This produces a set of {@link com.evbevex.fisheye.rep.RepositoryHandle}s representing
 * the configured repositories.
 */
@AvailableToPlugins({RepositoryManager.class})
public class DefaultRepositoryManager implements RepositoryManager, RepositoryModificationTracker {
    private static final long MAX_HANDLE_WAIT = 1000 * 60;
    // reloadList takes this lock, so two reloads cannot interleave when deciding which handles to
    // add or remove. Readers use the concurrent map directly, without the lock.
    private final Object mLock = new Object();

    private PassivateManager passivateManager;
    // The comparator makes lookups ignore case, so "Repo" and "repo" reach the same handle, and
    // values come back sorted by name ignoring case.
    private final Map<String, RepositoryHandle> mRepMap = new ConcurrentSkipListMap<String, RepositoryHandle>(StringComparator.IGNORE_CASE_INSTANCE);
    // Set once in init. reloadList and getRepositoryDefinition read the repository list from it.
    private ConfigDocument.Config mConfig;

    private final RootConfig rootConfig;

    @Resource
    private EventPublisher eventPublisher;

    @Resource
    private ChangeSetPipeline changeSetPipeline;

    @Resource
    private EffectiveUserProvider effectiveUserProvider;

    @Resource
    private UserManager userManager;

    @Resource
    private RepositoryPropertyManager repositoryPropertyManager;

    @Resource
    private PathIndexerCache pathCrossRepoIndexerCache;

    @Resource
    private RepositoryConfigFactory repositoryConfigFactory;

    private IndexingContext indexingContext;

    // Recounted on every reloadList from the definitions that have a ClearCase element.
    private int clearCaseRepoCount;

    private final ConcurrentMap<String, AtomicLong> perRepoLastModified = new MapMaker().makeMap();
    // Starts at AppConfig.START_TIME in init. setModified only raises it, never lowers it.
    private final AtomicLong globalLastModified = new AtomicLong();

    public DefaultRepositoryManager(RootConfig rootConfig) {
        this.rootConfig = rootConfig;
    }

    /**
     * This can be null!
     */
    public RepositoryHandle getRepository(String name) {
        // The lookup ignores case because of the map's comparator.
        return mRepMap.get(name);
    }


    // Stops the passivation background thread and the changeset pipeline, asks every handle to
    // stop, and then polls until all handles report stopped.
    public void fullShutdown() {

        if (this.passivateManager != null) {
            this.passivateManager.stopBackgroundThread();
        }

        if (changeSetPipeline != null && changeSetPipeline.isStarted()) {
            changeSetPipeline.shutdown();
        }

        // for all reps issue shutdown call
        //
        for (RepositoryHandle rep : getHandles()) {
            Logs.APP_LOG.info("shutdown " + rep.getName());
            rep.stop();
        }

        // Now for up to 20 attempts, with growing pauses, we wait for the reps to quit
        //
        try {
            // The pause doubles each pass up to 2000 ms: 100, 200, 400, 800 and 1600, then 2000
            // fifteen times. That is about 33.1 s of waiting across the 20 attempts.
            int sleep = 100;
            int attempts = 0;
            boolean stillStopping;
            do {
                attempts++;
                // On the 21st pass it stops waiting and logs which handles are still running.
                // Those handles are left as they are.
                if (attempts > 20) {
                    issueShutdownWarning();
                    return;
                }
                Thread.sleep(sleep);
                sleep = Math.min(sleep * 2, 2000);

                // Every handle is checked again on each pass, and any handle that is not yet
                // stopped triggers another round.
                stillStopping = false;
                for (RepositoryHandle rep : getHandles()) {
                    if (!rep.isStopped()) {
                        stillStopping = true;
                    }
                }
            } while (stillStopping);
        } catch (InterruptedException e) {
            Logs.APP_LOG.info("shutdown interrupted", e);
        }
    }

    private void issueShutdownWarning() {
        Logs.APP_LOG.warn("Could not shutdown some repositories after 20 attempts");
        for (RepositoryHandle rep : getHandles()) {
            if (!rep.isStopped()) {
                Logs.APP_LOG.debug("Still running: " + rep.getName());
            }
        }
    }

    // The order matters: indexingContext and passivateManager must exist before reloadList,
    // because every new RepositoryHandle receives both, and the processors are registered before
    // the pipeline is started.
    @PostConstruct
    public void init() throws ConfigException {
        ConfigDocument.Config config = rootConfig.getConfig();
        // Duplicate names are rejected before mConfig is stored or any handle is built.
        checkConfig(config);
        this.mConfig = config;
        this.indexingContext = new IndexingContext(this.rootConfig.getCrossRepLuceneIndex(),
                this.changeSetPipeline,
                this.eventPublisher,
                this.rootConfig.isCrucibleOnly(),
                this,
                new PathIndexer(this.rootConfig.getCrossRepLuceneIndex(), this.pathCrossRepoIndexerCache),
                new BranchIndexer(this.rootConfig.getCrossRepLuceneIndex()));

        this.passivateManager = new PassivateManager(this.repositoryPropertyManager);
        this.passivateManager.load();
        // The PingManager thread settings are applied only when the configuration has a resources
        // element.
        if (this.mConfig.isSetResources())
            PingManager.setThreadConfig(this.mConfig.getResources());

        this.globalLastModified.set(AppConfig.START_TIME);

        reloadList();

        changeSetPipeline.registerPhaseProcessor(PipelinePhase.METADATA, new PhaseProcessor() {
            @Override
            public boolean processChangesetEntry(ChangeSetEntry entry) throws Exception {
                // Finds the handle by the entry's repository name and hands the entry to the
                // METADATA processor of that repository's SCM config. The boolean it returns goes
                // back to the pipeline.
                RepositoryHandle repo = getRepository(entry.getRepository());
                return repo.getCfg().getScmConfig().getProcessorForPhase(PipelinePhase.METADATA)
                        .processChangesetEntry(repo, entry);
            }
        }, FishEyeSysProps.PIPELINE_METADATA_THREAD_COUNT);

        changeSetPipeline.registerPhaseProcessor(PipelinePhase.INDEXING, new PhaseProcessor() {
            @Override
            public boolean processChangesetEntry(ChangeSetEntry entry) throws Exception {
                // Works the same way as the METADATA processor, but uses the SCM config's INDEXING
                // processor.
                RepositoryHandle repo = getRepository(entry.getRepository());
                return repo.getCfg().getScmConfig().getProcessorForPhase(PipelinePhase.INDEXING)
                        .processChangesetEntry(repo, entry);
            }
        }, FishEyeSysProps.PIPELINE_INDEXING_THREAD_COUNT);

        changeSetPipeline.startup(this);
        // repositoryStopped releases the run permit of a stopped repository
        eventPublisher.register(this);
    }

    // Uses a HashSet, so names count as duplicates only when String.equals matches them exactly,
    // case included.
    private static void checkConfig(ConfigDocument.Config config) throws ConfigException {
        RepositoryType[] reps = config.getRepositoryArray();

        Set<String> repnames = new HashSet<String>();
        for (RepositoryType rep : reps) {
            String name = rep.getName();
            if (repnames.contains(name)) {
                throw new ConfigException("Configuration contains duplicate <repository>, named: " + name);
            }
            repnames.add(name);
        }
    }

    @EventListener
    public void repositoryStopped(final RepositoryStoppedEvent repositoryStoppedEvent) {
        this.rootConfig.releaseRunPermit(repositoryStoppedEvent.getRepositoryName());
    }

    public List<RepositoryHandle> getHandles() {
        // Returns a copy, so callers can iterate while reloadList changes the map.
        return new ArrayList<RepositoryHandle>(mRepMap.values());
    }

    public int getNumberNotStopped() {
        int count = 0;
        for (RepositoryHandle handle : this.mRepMap.values()) {
            if (!handle.isStopped()) count++;
        }
        return count;
    }

    // Returns true when no repositories are configured.
    public boolean isRepositoriesAllRunning() {
        for (RepositoryHandle handle : this.mRepMap.values()) {
            if (!handle.isRunning()) {
                return false;
            }
        }
        return true;
    }

    public int getNumberNotRunning() {
        int count = 0;
        for (RepositoryHandle handle : this.mRepMap.values()) {
            if (!handle.isRunning()) count++;
        }
        return count;
    }

    public Map<String, RepositoryHandle> getHandleMap() {
        // The returned view is read-only but live, so later reloads show through it.
        return Collections.unmodifiableMap(mRepMap);
    }

    public int getClearCaseRepoCount() {
        return clearCaseRepoCount;
    }

    /**
     * Brings the repository handles in line with the configuration.
     * <p/>
     * handle is removed if the repository is no longer configured
     * handle is added if the repository is newly configured.
     */
    public void reloadList() throws ConfigException {

        synchronized (this.mLock) {
            Set<String> existingNames = new TreeSet<String>(StringComparator.IGNORE_CASE_INSTANCE);
            existingNames.addAll(mRepMap.keySet());

            int clearCaseCount = 0;
            RepositoryType[] repEls = this.mConfig.getRepositoryArray();
            for (RepositoryType repositoryDef : repEls) {
                String name = repositoryDef.getName();

                if (repositoryDef.isSetClearcase()) {
                    clearCaseCount++;
                }

                // The name is taken off the list even when its handle already exists, so kept
                // repositories are not removed.
                existingNames.remove(name);
                // Existing handles are not rebuilt here; runRepository parses a fresh
                // configuration each time a repository is run.
                if (!mRepMap.containsKey(name)) {
                    RepositoryConfig config = createRepositoryConfig(repositoryDef);

                    // A configuration problem is logged, and the handle is still created with that
                    // config.
                    if (config.getConfigException() != null) {
                        Logs.APP_LOG.error("Configuration Problem", config.getConfigException());
                    }

                    RepositoryHandle handle = new RepositoryHandle(name, config, this.indexingContext, this.passivateManager);
                    setModified(name, AppConfig.START_TIME);
                    mRepMap.put(name, handle);
                    // Only enabled repositories are passed to the passivate manager as runnable.
                    if (config.isEnabled()) {
                        this.passivateManager.repositoryBecameRunnable(handle);
                    }
                }
            }

            this.clearCaseRepoCount = clearCaseCount;

            //
            // reps that are not in the config are removed
            mRepMap.keySet().removeAll(existingNames);

            perRepoLastModified.keySet().removeAll(existingNames);

            // The Lucene boolean clause limit is adjusted to the current number of repositories,
            // and cross-repository index entries for names no longer in the map are purged.
            LuceneUtils.adjustBooleanQueryClauseCount(mRepMap.size());
            rootConfig.getCrossRepLuceneIndex().purgeOldReps(mRepMap.keySet());
        }
    }

    private RepositoryConfig parseRepositoryConfig(String repositoryName)
            throws ConfigException {
        RepositoryType repositoryDef = getRepositoryDefinition(repositoryName);
        return createRepositoryConfig(repositoryDef);
    }

    private RepositoryConfig createRepositoryConfig(final RepositoryType repositoryDef) throws ConfigException {
        final LicenseInfo license = this.rootConfig.getLicense();
        // Without a license, maxCommitters is 0 for the enforcer.
        final int maxCommitters = license == null ? 0 : license.getMaxCommitters();

        return this.repositoryConfigFactory.createRepositoryConfig(repositoryDef, new DefaultLicenseEnforcer(maxCommitters));
    }

    // Scans the configured definitions, ignoring case, and returns the first match. It throws
    // ConfigException when no definition matches.
    private RepositoryType getRepositoryDefinition(String repositoryName) throws ConfigException {
        RepositoryType[] repEls = this.mConfig.getRepositoryArray();
        for (RepositoryType repositoryType : repEls) {
            final String name = repositoryType.getName();
            if (name.equalsIgnoreCase(repositoryName)) {
                return repositoryType;
            }
        }
        throw new ConfigException("Unable to find repository " + repositoryName);
    }

    public boolean runRepository(String name) throws RepositoryHandle.StateException, IOException, DbException, ConfigException, LicensePolicyException {

        // The permit is taken before anything else. The finally block gives it back if parsing
        // fails, if the config carries an exception, or if handle.run throws.
        this.rootConfig.obtainRunPermit(name);

        boolean attemptedRun = false;
        try {
            RepositoryConfig updatedConfig = parseRepositoryConfig(name);
            if (updatedConfig.getConfigException() != null) {
                throw updatedConfig.getConfigException();
            }
            RepositoryHandle handle = getRepository(name);
            boolean success = handle.run(updatedConfig);
            // Once run has returned, even with false, the permit is kept and is released by
            // repositoryStopped.
            attemptedRun = true;
            return success;
        } finally {
            if (!attemptedRun) {
                this.rootConfig.releaseRunPermit(name);
            }
        }
    }

    public void testConnection(String repositoryName)
            throws ConfigException {
        RepositoryConfig config = parseRepositoryConfig(repositoryName);
        if (config.getConfigException() != null) {
            throw config.getConfigException();
        }
        config.testConnection();
    }

    // Visits, in name order, only the repositories the effective principal may access. It stops as
    // soon as visit returns false.
    public final void visitAccessibleRepositories(StoppableVisitor<RepositoryHandle> visitor) {
        final Principal principal = this.effectiveUserProvider.getEffectivePrincipal();
        for (RepositoryHandle repository : getHandles()) {
            if (userManager.hasPermissionToAccess(principal, repository)) {
                if (!visitor.visit(repository)) {
                    return;
                }
            }
        }
    }

    @Override
    public void runRepositories() {
        runRepositories(true);
    }

    public void runRepositories(boolean sync) {
        // The pool size comes from PingManager.getInitialIndexingThreads. Each enabled repository
        // is started by its own task on this pool.
        final ExecutorService repoStartExecutor = Executors.newFixedThreadPool(PingManager.getInitialIndexingThreads(),
                new ConfigurableThreadFactory("RepoStarter-", true));

        final List<Future<Boolean>> results = Lists.newArrayList();

        for (final RepositoryHandle rep : getHandles()) {
            if (rep.getCfg().isEnabled()) {
                results.add(repoStartExecutor.submit(new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        return new NamedExecution(rep.getName()).call(new Callable<Boolean>() {
                            public Boolean call() throws Exception {
                                boolean running = false;
                                try {
                                    // Exceptions from runRepository are logged and the task
                                    // returns false, so one failed repository does not stop the
                                    // others.
                                    running = runRepository(rep.getName());
                                } catch (Exception e) {
                                    Logs.APP_LOG.warn("Problem starting repository " + rep.getName(), e);
                                }
                                return running;
                            }
                        });
                    }
                }));
            }
        }

        // Called after all tasks are submitted: queued starts still run, but no new tasks are
        // accepted.
        repoStartExecutor.shutdown();

        // With sync set, the method waits for every start to finish. Otherwise it returns while
        // repositories are still starting.
        if (sync) {
            for (Future<Boolean> result : results) {
                try {
                    result.get();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                } catch (ExecutionException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    // The first call for a name creates its entry; putIfAbsent keeps a single entry if two threads
    // race. Later calls overwrite the per-repository value, even with an older time. The global
    // value only rises, through a single compare-and-set: for example, 100 then 150 gives 150, and
    // then 90 leaves it at 150.
    public void setModified(final String repoName, final long timestamp) {
        final AtomicLong lastModified = this.perRepoLastModified.get(repoName);
        if (lastModified == null) {
            this.perRepoLastModified.putIfAbsent(repoName, new AtomicLong(timestamp));
        } else {
            lastModified.compareAndSet(lastModified.get(), timestamp);
        }
        final long oldGlobalTimestamp = this.globalLastModified.get();
        if (oldGlobalTimestamp < timestamp) {
            this.globalLastModified.compareAndSet(oldGlobalTimestamp, timestamp);
        }
    }

    public long getLastModified(final String repoName) {
        final AtomicLong lastModified = this.perRepoLastModified.get(repoName);
        if (lastModified != null) {
            return lastModified.get();
        }

        // Returns -1 for a name that has no recorded timestamp.
        return -1;
    }

    public long getLastModified() {
        return this.globalLastModified.get();
    }

    // Copies the cache directory of one repository into another's. An IOException is added to
    // errors as a message instead of being thrown.
    public void copyRepositoryIndex(String fromName, String toName, List<String> errors) {
        RepositoryHandle from = getRepository(fromName);
        RepositoryHandle to = getRepository(toName);
        try {
            FileUtils.copyDirectory(from.getCfg().getCacheDir(), to.getCfg().getCacheDir());
        } catch (IOException e) {
            errors.add("Could not copy the index of " + fromName + " to " + toName + ": " + e.getMessage());
        }
    }

    public PassivationStats getPassivationStats() {
        // Returns null until init has created the passivate manager.
        return this.passivateManager == null ? null : this.passivateManager.getPassivationStats();
    }

}
