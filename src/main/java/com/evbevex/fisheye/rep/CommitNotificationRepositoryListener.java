/*
 * Turns repository updates into commit events. Each update queues a CommitEventNotifier on a
 * single worker thread, so notifications run one at a time in the order they arrive. The notifier
 * loads the repository's stored CommitNotification, asks the cross-repository Lucene metadata
 * index for the changesets indexed since the last check, and publishes one event per changeset ID.
 * It then saves the moved-forward check time and cache serial number.
 */
package com.evbevex.fisheye.rep;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.search.common.lucene.LuceneUtils;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.event.CommitEvent;
import com.atlassian.fisheye.event.CommitEventImpl;
import com.atlassian.fisheye.event.DvcsCommitEventImpl;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.DB0Handle;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneHelper;
import com.evbevex.fisheye.util.ConfigurableThreadFactory;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldDocs;

public class CommitNotificationRepositoryListener implements RepositoryListener {
    private static final FieldSelector SELECTOR = LuceneUtils.singleFieldSelector("csid");

    private final Executor singleThreadExecutor;
    private final RepositoryManager repositoryManager;
    private final DB0Handle dbHandle;
    private final CrossRepLuceneIndex crossRepLuceneIndex;
    private EventPublisher eventPublisher;

    /**
     * Looked up from the Spring context on the first call and kept for later calls.
     */
    public EventPublisher getEventPublisher() {
        if (eventPublisher == null) {
            eventPublisher = SpringContext.getComponent(EventPublisher.class, "eventPublisher");
        }
        return eventPublisher;
    }

    public CommitNotificationRepositoryListener(final RepositoryManager repositoryManager, final DB0Handle dbHandle, final CrossRepLuceneIndex crossRepLuceneIndex) {
        this.repositoryManager = repositoryManager;
        this.dbHandle = dbHandle;
        this.crossRepLuceneIndex = crossRepLuceneIndex;
        final ConfigurableThreadFactory tf = new ConfigurableThreadFactory("CommitNotifier", true);
        this.singleThreadExecutor = Executors.newSingleThreadExecutor(tf);
    }

    public void onRepositoryUpdate(final String repoName) {
        singleThreadExecutor.execute(new CommitEventNotifier(repositoryManager.getRepository(repoName)));
    }

    /**
     * Returns the changeset IDs to notify about and advances the notification state in place; the
     * caller must save that state afterwards so the next run starts where this one stopped. If the
     * cache serial number differs from the stored one, the cache was rebuilt, so nothing is
     * reported and only the state is reset.
     */
    public List<String> getChangeSets(final CommitNotification commitNotification, final RepositoryHandle repositoryHandle, RevisionCache<? extends ChangeSet> revCache) {
        long revLastMod = revCache.getLastModifiedDate();
        final long currentCsn = revCache.getCacheSerialNumber();
        final boolean hasBeenReindexed = currentCsn != commitNotification.getCacheSerialOfLastRevision();
        final long lastChecked = hasBeenReindexed ? System.currentTimeMillis() : commitNotification.getLastChecked();
        // With no known modification time, the current time becomes the upper bound.
        revLastMod = revLastMod > 0 ? revLastMod : System.currentTimeMillis();

        final List<String> csids;
        if (hasBeenReindexed) {
            csids = Collections.emptyList();
        } else {
            // Example: a stored last check of 1000 and a cache modified at 2000 query the range
            // above 1000 up to and including 2000; 2000 then becomes the next lower bound, so a
            // changeset indexed at exactly 2000 is not reported twice.
            csids = findChangesets(repositoryHandle.getName(), lastChecked, revLastMod);
        }

        commitNotification.setCacheSerialOfLastRevision(currentCsn);
        commitNotification.setLastChecked(revLastMod);
        return csids;
    }

    public List<String> findChangesets(final String repoName, final long minIndexingTime, final long maxIndexingTime) {
        return crossRepLuceneIndex.getConnection().withIndexSearcher(CrossRepLuceneIndexes.METADATA, new LuceneConnection.IndexSearcherAction<List<String>>() {
            public List<String> perform(IndexSearcher searcher) throws IOException, DbException {
                // Matches documents of this repository whose indexTimestamp lies in that half-open
                // range, with no limit on results, ordered by LuceneHelper.SORT_TOWARDS_FUTURE;
                // only the stored "csid" field of each hit is read.
                final TopFieldDocs docs = searcher.search(LuceneHelper.combineQueries(
                        BooleanClause.Occur.MUST,
                        new TermQuery(new Term("rep", repoName)),
                        NumericRangeQuery.newLongRange("indexTimestamp", 4, minIndexingTime, maxIndexingTime, false, true)
                ), null, Integer.MAX_VALUE, LuceneHelper.SORT_TOWARDS_FUTURE);

                final List<String> csids = Lists.newArrayListWithCapacity(docs.scoreDocs.length);
                for (ScoreDoc doc : docs.scoreDocs) {
                    csids.add(searcher.doc(doc.doc, SELECTOR).get("csid"));
                }
                return csids;
            }
        });
    }

    public CommitNotification findCommitNotification(final String repoName) {
        return dbHandle.read(new DB0Handle.Reader<CommitNotification>() {
            public CommitNotification read(InfinityDbHandle db) throws DbException {
                // Each read and write builds a CommitNotificationEAV on the handle that the
                // callback supplies, so the EAV lives only for that call.
                final CommitNotificationEAV eav = new CommitNotificationEAV(db);
                return eav.getCommitNotification(repoName);
            }
        });
    }

    public void saveCommitNotification(final CommitNotification commitNotification) {
        dbHandle.write(new DB0Handle.Writer<Void>() {
            public Void write(InfinityDbHandle db) throws DbException {
                final CommitNotificationEAV eav = new CommitNotificationEAV(db);
                eav.saveCommitNotification(commitNotification);
                return null;
            }
        });
    }

    /**
     * Asks for at most two hits but tests totalHits, which counts every matching document, so true
     * means the ID is indexed in more than one document of the cross-repository metadata index.
     */
    public boolean existsInMultipleRepositories(final String csid) {
        Boolean existsInMultipleRepositories = crossRepLuceneIndex.getConnection().withIndexSearcher(CrossRepLuceneIndexes.METADATA, new LuceneConnection.IndexSearcherAction<Boolean>() {
            public Boolean perform(IndexSearcher searcher) throws IOException, DbException {
                TopDocs doc = searcher.search(new TermQuery(new Term("csid", csid)), 2);
                return doc.totalHits > 1;
            }
        });
        return existsInMultipleRepositories;
    }

    class CommitEventNotifier implements Runnable, Function<RepositoryEngine, Void> {
        private final RepositoryHandle repositoryHandle;

        public CommitEventNotifier(RepositoryHandle repositoryHandle) {
            this.repositoryHandle = repositoryHandle;
        }

        /**
         * Any exception is logged here rather than thrown to the executor.
         */
        public void run() {
            try {
                runImpl();
            } catch (Exception e) {
                Logs.APP_LOG.error("Error sending commitEvent", e);
            }
        }

        public void runImpl() throws RepositoryHandle.StateException {
            // Repositories that are not running are skipped, and their stored state stays
            // untouched.
            if (!repositoryHandle.isRunning()) {
                return;
            }
            repositoryHandle.withEngine(this);
        }

        public Void apply(RepositoryEngine engine) {
            final boolean dvcs = repositoryHandle.getCfg().getScmConfig().getRepositoryType().isDvcs();
            final CommitNotification commitNotification = findCommitNotification(repositoryHandle.getName());
            final List<String> csids = getChangeSets(commitNotification, repositoryHandle, engine.getRevisionCache());
            if (csids == null) {
                Logs.APP_LOG.debug("Changeset ID list is null");
            } else {
                Logs.APP_LOG.debug("Changeset ID list contains " + csids.size() + " changesets");
            }
            // DVCS repositories get events that also carry whether the changeset ID appears in
            // more than one indexed document, which costs one extra index search per changeset.
            for (String csid : csids) {
                Logs.APP_LOG.debug("publishing event for changeset id " + csid);
                final CommitEvent event =
                        dvcs ? new DvcsCommitEventImpl(repositoryHandle.getName(), csid, existsInMultipleRepositories(csid)) : new CommitEventImpl(repositoryHandle.getName(), csid);
                getEventPublisher().publish(event);
            }
            // Saved only after all events are published; if publishing throws, the state is not
            // saved and the next run covers the same range again.
            saveCommitNotification(commitNotification);
            return null;
        }
    }
}
