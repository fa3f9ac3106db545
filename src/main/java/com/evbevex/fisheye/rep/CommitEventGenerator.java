/*
 * Turns repository update events into per-commit and per-scan events by asking the
 * cross-repository Lucene index what was indexed since the last check. onRepositoryUpdate only
 * queues a CommitEventNotifier on the executor. That task loads the repository's
 * CommitNotification record, and getRepositoryChanges compares its stored cache serial and index
 * serial with the current ones. When both match, findChanges queries the time window since the
 * stored last-checked time. The task then publishes one CommitEvent per changeset id, publishes a
 * RepositoryScanProcessedEvent, and saves the advanced record, which is the only state carried
 * from one run to the next.
 */
package com.evbevex.fisheye.rep;

import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.search.index.service.NonScoringCollector;
import com.atlassian.fisheye.event.CommitEvent;
import com.atlassian.fisheye.event.CommitEventImpl;
import com.atlassian.fisheye.event.DvcsCommitEventImpl;
import com.atlassian.fisheye.event.RepositoryScanProcessedEvent;
import com.atlassian.fisheye.event.RepositoryUpdatedEvent;
import com.atlassian.fisheye.search.SearchSortOrder;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.crossrepo.BranchDocInfo;
import com.evbevex.fisheye.crossrepo.BranchQueryBuilder;
import com.evbevex.fisheye.crossrepo.ChangesetDocInfo;
import com.evbevex.fisheye.crossrepo.ChangesetQueryBuilder;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneHelper;
import com.evbevex.fisheye.util.ConfigurableThreadFactory;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;

/**
 * Listens for repository update events and find out which changesets and branches have been indexed since the last update.
 * Those entities are broadcasted as events of interest to event subscribers.
 */
public class CommitEventGenerator {
    /**
     * Runs CommitEventNotifier tasks so the listener call itself does no index or database work.
     */
    private final Executor executor;
    /** The executor created by this bean, if any; a caller-supplied executor is not shut down here. */
    private ExecutorService ownedExecutor;
    /**
     * Wraps the reads and writes of CommitNotification records in transactions.
     */
    private final TxTemplate txTemplate;
    /**
     * Gives access to the METADATA index, used both for the serial check and for the changeset and
     * branch queries.
     */
    private final CrossRepLuceneIndex crossRepLuceneIndex;
    private final CommitNotificationDAO commitNotificationDAO;
    private final RepositoryManager repositoryManager;
    private final EventPublisher eventPublisher;

    /**
     * Default wiring creates a single-thread executor, so notifier tasks for all repositories run
     * one at a time in submission order. It records that executor in ownedExecutor so release can
     * shut it down.
     */
    @Autowired
    public CommitEventGenerator(TxTemplate txTemplate,
                                  CommitNotificationDAO commitNotificationDAO,
                                  CrossRepLuceneIndex crossRepLuceneIndex,
                                  RepositoryManager repositoryManager,
                                  EventPublisher eventPublisher) {
        this(txTemplate, commitNotificationDAO, crossRepLuceneIndex, repositoryManager, eventPublisher,
                Executors.newSingleThreadExecutor(new ConfigurableThreadFactory("CommitNotifier", true)));
        // The cast holds because the executor just handed to the other constructor is the
        // ExecutorService created above.
        this.ownedExecutor = (ExecutorService) this.executor;
    }

    /**
     * Accepts any Executor and leaves ownedExecutor null, so release never shuts down an executor
     * supplied here.
     */
    public CommitEventGenerator(TxTemplate txTemplate,
                                CommitNotificationDAO commitNotificationDAO,
                                CrossRepLuceneIndex crossRepLuceneIndex,
                                RepositoryManager repositoryManager,
                                EventPublisher eventPublisher,
                                Executor executor) {
        this.txTemplate = txTemplate;
        this.commitNotificationDAO = commitNotificationDAO;
        this.crossRepLuceneIndex = crossRepLuceneIndex;
        this.repositoryManager = repositoryManager;
        this.eventPublisher = eventPublisher;
        this.executor = executor;
    }

    @PostConstruct
    public void init() {
        // Registration makes the publisher deliver RepositoryUpdatedEvent to onRepositoryUpdate;
        // no notifications are produced before init runs.
        eventPublisher.register(this);   
    }

    @PreDestroy
    public void release() {
        // Unregistering first stops new tasks from being queued. ExecutorService.shutdown then
        // lets already queued tasks finish rather than interrupting them.
        eventPublisher.unregister(this);
        if (ownedExecutor != null) {
            ownedExecutor.shutdown();
        }
    }

    @SuppressWarnings("unused")
    @EventListener
    public void onRepositoryUpdate(RepositoryUpdatedEvent repositoryUpdatedEvent) {
        // The repository is resolved by name here, but all index and database work is deferred to
        // the queued task.
        CommitEventNotifier notifierTask = new CommitEventNotifier(repositoryManager.getRepository(repositoryUpdatedEvent.getRepositoryName()));
        Logs.APP_LOG.debug("Submitting CommitEventNotifier (" + notifierTask + ") for repository " + repositoryUpdatedEvent.getRepositoryName());     
        executor.execute(notifierTask);
    }

    /**
     * Get the list of changeset ids that are new for the current repository
     */
    protected RepositoryScanProcessedEvent getRepositoryChanges(CommitNotification commitNotification, String repoName, RevisionCache<? extends ChangeSet> revCache) {
        Logs.APP_LOG.debug("CommitNotification is: " + commitNotification);
        // The current state is the revision cache's last-modified time, its serial number and the
        // METADATA index serial. These are compared with the values stored in commitNotification
        // and then written back into it.
        long revLastMod = revCache.getLastModifiedDate();
        long currentCsn = revCache.getCacheSerialNumber();
        final long currentCsIndexSerial;
        try {
            currentCsIndexSerial = crossRepLuceneIndex.getConnection().getIndexSerial(CrossRepLuceneIndexes.METADATA);
        } catch (IOException e) {
            // The empty event is returned before commitNotification is changed, so the stored
            // window and serials stay as they were and the same range is tried again on the next
            // update.
            Logs.APP_LOG.error("Error fetching index version, not emitting commit notifications", e);
            return new RepositoryScanProcessedEvent(repoName, Collections.<String>emptySet(), Collections.<BranchChange>emptySet());
        }

        Logs.APP_LOG.debug(String.format("Current state is: revLastMod=%s, currentCsn=%s, currentCsIndexSerial=%s", revLastMod, currentCsn, currentCsIndexSerial));

        // A changed cache serial or index serial means the cache or the index was rebuilt since
        // the last run, so the stored lastChecked time is not used as a query boundary.
        boolean cacheSerialDiffers = currentCsn != commitNotification.getCacheSerialOfLastRevision();
        boolean indexVersionDiffers = currentCsIndexSerial != commitNotification.getChangesetIndexSerial();
        boolean hasBeenReindexed = cacheSerialDiffers || indexVersionDiffers;
        long lastChecked = hasBeenReindexed ? System.currentTimeMillis() : commitNotification.getLastChecked();

        Logs.APP_LOG.debug(String.format("cacheSerialDiffers=%s, indexVersionDiffers=%s -> hasBeenReindexed=%s", cacheSerialDiffers, indexVersionDiffers, hasBeenReindexed));

        // A non-positive last-modified date is replaced by the current time, so both the query's
        // upper bound and the saved lastChecked are real timestamps.
        revLastMod = revLastMod > 0 ? revLastMod : System.currentTimeMillis();        // ensure that revLastMod is a valid value
        // After a rebuild this round emits nothing and only records the new baseline. With
        // matching serials, stored lastChecked 1000 and revLastMod 1500, the call is
        // findChanges(repo, 1000, 1500), and lastChecked then becomes 1500.
        RepositoryScanProcessedEvent changesEvent = hasBeenReindexed ? new RepositoryScanProcessedEvent(repoName, Collections.<String>emptySet(), Collections.<BranchChange>emptySet())
                                                                : findChanges(repoName, lastChecked, revLastMod);
        // These setters change only the in-memory record; the caller persists it after publishing.
        commitNotification.setCacheSerialOfLastRevision(currentCsn);
        // The window's upper end is saved as lastChecked and becomes the lower end of the next
        // query.
        commitNotification.setLastChecked(revLastMod);
        commitNotification.setChangesetIndexSerial(currentCsIndexSerial);

        Logs.APP_LOG.debug("Updating CommitNotification: " + commitNotification);
        return changesEvent;
    }

    protected RepositoryScanProcessedEvent findChanges(final String repoName, final long minIndexingTime, final long maxIndexingTime) {
        // Both queries run against the one searcher passed to perform, so changesets and branches
        // come from the same index view.
        return crossRepLuceneIndex.getConnection().withIndexSearcher(CrossRepLuceneIndexes.METADATA, new LuceneConnection.IndexSearcherAction<RepositoryScanProcessedEvent>() {
            public RepositoryScanProcessedEvent perform(final IndexSearcher searcher) throws IOException, DbException {
                Logs.APP_LOG.debug(String.format("Looking for changesets and branches indexed between %s and %s", minIndexingTime, maxIndexingTime));
                // Changesets are fetched without a count limit and sorted with
                // SearchSortOrder.TOWARDS_FUTURE. Their ids are returned and published in that
                // order.
                TopDocs csDocs = searcher.search(ChangesetQueryBuilder.queryChangesetsIndexedBetween(repoName, minIndexingTime, maxIndexingTime),
                                                 null, // no filter
                                                 Integer.MAX_VALUE, // get 'em all
                                                 SearchSortOrder.TOWARDS_FUTURE.getLuceneSort());

                // Lists.transform is a lazy view, so ImmutableList.copyOf forces every document
                // lookup while the searcher is still open. The Function cannot throw IOException,
                // hence the wrap in DbException, which perform declares.
                List<String> csids = ImmutableList.copyOf(Lists.transform(Arrays.asList(csDocs.scoreDocs), new Function<ScoreDoc, String>() {
                    public String apply(final ScoreDoc input) {
                        try{
                            return ChangesetDocInfo.fromSearchHitRepCsidOnly(searcher, input).getChangesetId();
                        } catch (IOException e) {
                            throw new DbException(e);
                        }
                    }
                }));

                // The collector appends one BranchChange per matching branch document. Branches
                // are matched in any state, so removed branches are found as well.
                final ImmutableList.Builder<BranchChange> branchChanges = ImmutableList.builder();
                searcher.search(BranchQueryBuilder
                        .newInstance()
                        .withRepo(repoName)
                        .updatedBetween(minIndexingTime, maxIndexingTime)
                        .inAnyState()
                        .build(),
                        new NonScoringCollector(){
                            public void collect(final int doc) throws IOException {
                                final BranchDocInfo branchDocInfo = BranchDocInfo.fromDocumentToBranchDocInfo(this.currentReader.document(doc));
                                final Long firstIndexed = branchDocInfo.getFirstIndexedTimestamp();
                                final String branchState = branchDocInfo.getBranchState();
                                // A removed state takes precedence over everything else. Otherwise
                                // a branch first indexed after the window start is ADDED, and
                                // every other branch, including one with no firstIndexed value, is
                                // MODIFIED. With minIndexingTime 1000, firstIndexed 1200 gives
                                // ADDED and 800 gives MODIFIED.
                                if (branchState != null && BranchState.of(branchState).isRemovedState()) {
                                    branchChanges.add(new BranchChange(branchDocInfo.getBranch(), BranchChange.ChangeType.REMOVED));
                                } else if (firstIndexed != null && firstIndexed > minIndexingTime) {
                                    branchChanges.add(new BranchChange(branchDocInfo.getBranch(), BranchChange.ChangeType.ADDED));
                                } else {
                                    branchChanges.add(new BranchChange(branchDocInfo.getBranch(), BranchChange.ChangeType.MODIFIED));
                                }
                            }
                        });

                final ImmutableList<BranchChange> branches = branchChanges.build();

                Logs.APP_LOG.debug(String.format("Returning RepositoryScanProcessedEvent with %s csids and %s branches", csids.size(), branches.size()));

                return new RepositoryScanProcessedEvent(repoName, csids, branches);
            }
        });
    }

    /**
     * Reads the record in its own transaction. When none exists, a new unsaved CommitNotification
     * is returned, and it is first persisted by saveOrUpdateCommitNotification at the end of the
     * notifier run.
     */
    public CommitNotification findOrCreateCommitNotification(final String repoName) {
        CommitNotification commitNotification = txTemplate.execute(new TxCallback<CommitNotification>(){
            public CommitNotification doInTransaction(TransactionStatus status) throws Exception {
                return commitNotificationDAO.getCommitNotification(repoName);
            }
        });
        if (commitNotification != null) {
            return commitNotification;
        }
        CommitNotification newCommitNotification = new CommitNotification(repoName);

        Logs.APP_LOG.debug("No CommitNotification found, created new one: " + newCommitNotification);
        return newCommitNotification;
    }

    /**
     * Writes the record in a transaction separate from the one that read it.
     */
    public void saveOrUpdateCommitNotification(final CommitNotification commitNotification) {
        txTemplate.execute(new TxCallback<Void>(){
            public Void doInTransaction(TransactionStatus status) throws Exception {
                commitNotificationDAO.saveOrUpdateCommitNotification(commitNotification);
                return null;
            }
        });
    }

    /**
     * Counts changeset documents with this id across repositories in the METADATA index; more than
     * one match means the same commit is indexed more than once. It is called once per changeset
     * for DVCS repositories.
     */
    public boolean existsInMultipleRepositories(final String csid) {
        return crossRepLuceneIndex.getConnection().withIndexSearcher(CrossRepLuceneIndexes.METADATA, new LuceneConnection.IndexSearcherAction<Boolean>() {
            public Boolean perform(IndexSearcher indexSearcher) throws IOException, DbException {
                return LuceneHelper.countMatchingDocuments(indexSearcher, ChangesetQueryBuilder.newCrossRepoBuilder().changesetsOnly().withChangeSetId(csid).build()) > 1;
            }
        });
    }

    /**
     * One task is queued per update event. Each run reads, advances and saves that repository's
     * CommitNotification.
     */
    class CommitEventNotifier implements Runnable {
        private final RepositoryHandle repositoryHandle;

        public CommitEventNotifier(RepositoryHandle repositoryHandle) {
            this.repositoryHandle = repositoryHandle;
        }

        public void run() {
            try {
                Logs.APP_LOG.debug("Processing CommitEventNotifier (" + this + ") for repository " + repositoryHandle.getName());
                // A repository that is not running is skipped without loading or saving its
                // record, so its window stays where it was.
                if (!repositoryHandle.isRunning()) {
                    Logs.APP_LOG.debug("Repository not running, aborting");
                    return;
                }

                repositoryHandle.withEngine(new Function<RepositoryEngine,Void>() {
                    public Void apply(RepositoryEngine engine) {
                        // Only DVCS repositories get DvcsCommitEventImpl, which costs one extra
                        // index query per changeset through existsInMultipleRepositories.
                        boolean dvcs = CommitEventNotifier.this.repositoryHandle.getCfg().getRepositoryType().isDvcs();
                        final CommitNotification commitNotification = findOrCreateCommitNotification(engine.getName());

                        final RepositoryScanProcessedEvent scanProcessedEvent = getRepositoryChanges(commitNotification, engine.getName(), engine.getRevisionCache());
                        Logs.APP_LOG.debug("Changeset ID list contains " + scanProcessedEvent.getChangesetIds().size() + " changesets");
                        // publish events for each changeset id
                        for(String csid : scanProcessedEvent.getChangesetIds()) {
                            // Every per-changeset CommitEvent is published before the aggregate
                            // scan event.
                            Logs.APP_LOG.debug("publishing event for changeset id " + csid);
                            CommitEvent event = dvcs
                                                    ? new DvcsCommitEventImpl(engine.getName(), csid, existsInMultipleRepositories(csid))
                                                    : new CommitEventImpl(engine.getName(), csid);
                            eventPublisher.publish(event);
                        }

                        // broadcast RepositoryScanProcessedEvent events
                        if (scanProcessedEvent.hasItems()) {
                            Logs.APP_LOG.debug("Publishing RepositoryScanProcessedEvent: " + scanProcessedEvent);
                            eventPublisher.publish(scanProcessedEvent);
                        }

                        // The record is saved only after publishing. If anything above throws, the
                        // save is skipped, the next run queries the same window again, and
                        // subscribers may receive the same changeset twice.
                        saveOrUpdateCommitNotification(commitNotification);
                        return null;
                    }
                });

            } catch (Exception e) {
                // The exception is logged and not rethrown, so it does not escape to the executor
                // thread, which serves later tasks.
                Logs.APP_LOG.error("Error sending commitEvent", e);
            } finally {
                // The Hibernate session is closed whether or not the run succeeded, since the
                // executor thread is reused for later tasks.
                HibernateUtil.closeSession();
            }
        }
    }
}
