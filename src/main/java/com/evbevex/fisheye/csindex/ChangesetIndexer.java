/*
 * Writes changesets, their authors and changeset comments into the cross-repository METADATA
 * Lucene index in batches, and builds an empty week-keyed count map. Each public index method
 * returns at once on an empty iterator, otherwise turns every source item into a document through
 * a lookup function and hands it to writeInBatches. writeInBatches fills one DocBatch, flushing it
 * through writeBatch whenever it is full and once more at the end. writeBatch opens a writer per
 * batch and passes each document to a LuceneIndexer callback. When a RepositoryStatus is given, a
 * stop request is checked before each item, before each batch and before each document written.
 */
package com.evbevex.fisheye.csindex;

import com.atlassian.fecru.search.index.service.DocInfoManager;
import com.atlassian.fisheye.model.ChangesetComment;
import com.evbevex.fisheye.crossrepo.AuthorDocInfo;
import com.evbevex.fisheye.crossrepo.BatchableDoc;
import com.evbevex.fisheye.crossrepo.ChangesetCommentDoc;
import com.evbevex.fisheye.crossrepo.ChangesetCommentDocInfo;
import com.evbevex.fisheye.crossrepo.ChangesetDoc;
import com.evbevex.fisheye.crossrepo.ChangesetDocInfo;
import com.evbevex.fisheye.crossrepo.ChangesetQueryBuilder;
import com.evbevex.fisheye.crossrepo.CrossRepoDocInfo;
import com.evbevex.fisheye.crossrepo.DocBatch;
import com.evbevex.fisheye.crossrepo.IndexingUtils;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.ChangeSetResolver;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.StopRequestedException;
import com.evbevex.fisheye.util.SumMap;
import com.evbevex.fisheye.util.Timer;
import com.google.common.base.Function;

import it.unimi.dsi.fastutil.objects.Object2IntAVLTreeMap;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

import org.apache.lucene.index.IndexWriter;

/**
 * Indexes changesets.
 */
public class ChangesetIndexer {

    /**
     * Keys start at the current week and step back one week at a time, 52 times, each formatted by
     * formatYearWeek and set to 0, so callers can add counts and still see weeks that had none.
     */
    public static SumMap<String> getEmptyWeekMapForLastYear() {
        SumMap<String> map = new SumMap<String>(new Object2IntAVLTreeMap<String>());
        Calendar cal = Calendar.getInstance();
        for (int i = 0; i < 52; i++) {
            String key = ChangesetIndexDateFormatter.formatYearWeek(cal.getTime());
            map.put(key, 0);
            cal.add(Calendar.WEEK_OF_YEAR, -1);
        }
        return map;
    }

    /**
     * A fresh DocInfoManager is built for each comment; the IOException is rethrown as DbException
     * because the LuceneIndexer callback that calls this declares no checked exceptions.
     */
    public void indexChangesetComment(IndexWriter writer, ChangesetCommentDoc csComment) {
        DocInfoManager<ChangesetCommentDocInfo> docInfoManager = new DocInfoManager<ChangesetCommentDocInfo>(writer, null);
        ChangesetCommentDocInfo changesetDoc = new ChangesetCommentDocInfo(csComment);
        try {
            docInfoManager.updateDoc(changesetDoc);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Given an iterator over changeset comments, index them in Lucene.
     */
    public void indexChangesetComments(
            LuceneConnection<CrossRepLuceneIndexes> crossRepLuceneConnection,
            final ChangeSetResolver csResolver,
            final Iterator<? extends ChangesetComment.Info> changesetComments,
            final RepositoryStatus status)
    {
        // Returning early on an empty iterator skips creating the timer and the lookup function
        // altogether.
        if (!changesetComments.hasNext()) {
            return;
        }
        final Timer timer = new Timer("ChangesetIndexer.indexChangesetComments start");
        // index changesets with comments in batches
        LuceneIndexer<ChangesetCommentDoc> indexer = new LuceneIndexer<ChangesetCommentDoc>() {
            public void index(IndexWriter writer, ChangesetCommentDoc csCommentDoc) {
                indexChangesetComment(writer, csCommentDoc);
            }
        };
        // Comments whose changeset id does not resolve map to null, and writeInBatches skips null
        // documents, so such comments are silently left out of the index.
        writeInBatches(crossRepLuceneConnection, changesetComments, new Function<ChangesetComment.Info, ChangesetCommentDoc>() {
            public ChangesetCommentDoc apply(ChangesetComment.Info comment) {
                ChangeSet cs = csResolver.getChangeSet(comment.getCsid());
                return (null == cs) ? null : ChangesetCommentDoc.fromChangeSetComment(cs, comment);
            }
        }, status, indexer, timer);
        timer.end();
    }

    /**
     * Index both a changeset doc and an associated author doc.
     */
    private void indexChangesetAndAuthor(IndexWriter writer, ChangesetDoc changeset, boolean isUpdate, boolean hasPre24Changesets) {
        DocInfoManager<CrossRepoDocInfo> docInfoManager = new DocInfoManager<CrossRepoDocInfo>(writer, null);
        ChangesetDocInfo changesetDoc = new ChangesetDocInfo(changeset, isUpdate);
        AuthorDocInfo authorDoc = new AuthorDocInfo(changeset.getAuthor(), changeset.getRepName());
        try
        {
            //if we are updating an already previously indexed repository we must make sure we remove all changesets from previous versions
            //of fisheye as they may not exist in the next indexing step
            if(hasPre24Changesets) {
                writer.deleteDocuments(ChangesetQueryBuilder.newBuilder(changeset.getRepName()).changesetsOnly().changesetId(changeset.getId()).build());
            }
            // The changeset document is written before the author document, one author document
            // per changeset; an IOException from either is rethrown as DbException.
            docInfoManager.updateDoc(changesetDoc);
            docInfoManager.updateDoc(authorDoc);
        }
        catch (IOException e)
        {
            throw new DbException(e);
        }
    }

    /**
     * Given an iterator over changeset ids, index changesets and authors in one pass in Lucene.
     */
    public void indexChangesetsAndAuthors(
            LuceneConnection<CrossRepLuceneIndexes> crossRepLuceneConnection,
            final ChangeSetResolver csResolver,
            final Iterable<String> csidIterator,
            final RepositoryStatus status,
            final boolean isUpdate,
            final Collection<String> indexedChangeSets,
            final boolean hasPre24Changesets)
    {
        // Maps the ids to changesets through csResolver and passes them to the iterator overload
        // below.
        Iterable<ChangeSet> changeSets = IndexingUtils.csidsToNotNullChangeSets(csidIterator, csResolver);
        indexChangesetsAndAuthors(crossRepLuceneConnection,
                changeSets.iterator(),
                status,
                isUpdate,
                indexedChangeSets,
                hasPre24Changesets);
    }

    /**
     * Given an iterator over changesets, index changesets and authors in one pass in Lucene.
     */
    public void indexChangesetsAndAuthors(
            LuceneConnection<CrossRepLuceneIndexes> crossRepLuceneConnection,
            final Iterator<? extends ChangeSet> changeSets,
            final RepositoryStatus status,
            final boolean isUpdate,
            final Collection<String> indexedChangeSets,
            final boolean hasPre24Changesets)
    {
        if (!changeSets.hasNext()) {
            return;
        }
        final Timer timer = new Timer("ChangesetIndexer.indexChangesetsAndAuthors start");
        // index changesets in batches
        LuceneIndexer<ChangesetDoc> indexer = new LuceneIndexer<ChangesetDoc>() {
            public void index(IndexWriter writer, ChangesetDoc csDoc) {
                indexChangesetAndAuthor(writer, csDoc, isUpdate, hasPre24Changesets);
                // indexedChangeSets is optional; an id is added only after its documents were
                // written, so if a later document fails the collection holds just the ids already
                // indexed.
                if (null != indexedChangeSets) {
                    indexedChangeSets.add(csDoc.getId());
                }
            }
        };
        // Each changeset becomes one ChangesetDoc; a null result would be skipped by
        // writeInBatches.
        writeInBatches(crossRepLuceneConnection, changeSets, new Function<ChangeSet, ChangesetDoc>() {
            public ChangesetDoc apply(ChangeSet cs) {
                return ChangesetDoc.fromChangeSet(cs);
            }
        }, status, indexer, timer);
        timer.end();
    }

    /**
     * Write documents to Lucene in batches.
     */
    private <D extends BatchableDoc, T> void writeInBatches(
            LuceneConnection<CrossRepLuceneIndexes> crossRepLuceneConnection,
            Iterator<? extends T> iterator,
            Function<T, D> lookUpFn,
            RepositoryStatus status,
            LuceneIndexer<D> indexer,
            Timer timer)
    {
        // A single batch is reused for the whole run, because writeBatch clears it after each
        // successful write.
        DocBatch<D> batch = new DocBatch<D>();
        while (iterator.hasNext()) {
            // Checking before pulling each item lets a stop request end the run without resolving
            // any more changesets.
            throwOnStopRequestedIfStatusProvided(status);
            T value = iterator.next();
            D doc = lookUpFn.apply(value);
            if (null != doc) {
                batch.addDoc(doc);
                // Full batches are written as soon as they fill, which bounds how many documents
                // are held in memory at once.
                if (batch.isFull()) {
                    writeBatch(crossRepLuceneConnection, batch, status, indexer, timer);
                }
            }
        }
        // Final flush for the leftover documents; writeBatch returns immediately if the batch is
        // empty, for example when the item count was an exact multiple of the batch capacity.
        writeBatch(crossRepLuceneConnection, batch, status, indexer, timer);
    }

    /**
     * Callback that writes one document; the two indexing paths supply different implementations
     * of it.
     */
    private interface LuceneIndexer<D extends BatchableDoc> {
        void index(IndexWriter writer, D doc);
    }


    private <D extends BatchableDoc> void writeBatch(LuceneConnection<CrossRepLuceneIndexes> crossRepLuceneConnection,
                                                     final DocBatch<D> batch,
                                                     final RepositoryStatus status,
                                                     final LuceneIndexer<D> indexer,
                                                     Timer timer) {
        // An empty batch opens no writer and leaves no timer marks.
        if (batch.isEmpty()) {
            return;
        }
        // write the batch
        throwOnStopRequestedIfStatusProvided(status);
        timer.mark("About to write batch of " + batch.getDocCount() + " documents and weight of " + batch.getWeight() + " to Lucene");
        // One withWriter call covers the whole batch, and documents are passed to the indexer in
        // the order they were added.
        crossRepLuceneConnection.withWriter(CrossRepLuceneIndexes.METADATA, new LuceneConnection.WriterAction<Void>() {
            public Void perform(IndexWriter writer) throws IOException, DbException {
                for (D csDoc : batch) {
                    // A stop request seen here abandons the rest of the current batch, and the
                    // batch is then not cleared.
                    throwOnStopRequestedIfStatusProvided(status);
                    indexer.index(writer, csDoc);
                }
                return null;
            }
        });
        timer.mark("Lucene write done for batch");
        // Clearing happens only after a successful write; if withWriter throws, this line is not
        // reached.
        batch.clear();
    }

    /**
     * A null status means stop requests are never checked.
     */
    private static void throwOnStopRequestedIfStatusProvided(RepositoryStatus status)
            throws StopRequestedException {
        if (null != status) {
            status.throwOnStopRequested();
        }
    }
}
