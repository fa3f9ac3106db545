/*
 * Indexes branch metadata into the cross-repository metadata index and removes it again.
 * indexBranchesForChangeSetIds narrows the branches to live ones whose latest changeset is in a
 * given set, then hands them to indexBranches. indexBranches turns each branch into a BranchDoc
 * and collects the docs in a BranchDocBatch keyed by global name. The batch is flushed through
 * sendAndClearBatch into a BranchDocBatchWriterAction, which updates each doc under the
 * connection's writer. The RepositoryStatus is checked per branch and per doc, so a stop request
 * aborts the work midway, and removal deletes docs by key term or by a per-repository query.
 */
package com.evbevex.fisheye.crossrepo;

import com.atlassian.fecru.search.index.service.DocInfoManager;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.ChangeSetResolver;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;

public class BranchIndexer
{

    /**
     * Distinct branch docs gathered before a write is flushed; since the batch is keyed by global
     * name, a repeated branch does not count twice.
     */
    private static final int BRANCH_BATCH_SIZE = 1000;

    /**
     * Caps how many branch entries are rendered into each debug log line.
     */
    private static final int LOG_BRANCH_LIMIT = 100;

    private final CrossRepLuceneIndex crossRepLuceneIndex;

    public BranchIndexer(CrossRepLuceneIndex crossRepLuceneIndex)
    {
        this.crossRepLuceneIndex = crossRepLuceneIndex;
    }

    /**
     * Keeps only branches that are not removed and whose latest changeset id is in changeSetsIds;
     * e.g. ids {a, b} with branches X→a and Y→c index just X. The ids are copied into a set first,
     * so each membership test is a hash lookup against a fixed collection.
     */
    public final <C extends ChangeSet> void indexBranchesForChangeSetIds(Iterable<String> changeSetsIds, final Iterable<Branch> branches, ChangeSetResolver<C> cache, RepositoryStatus status)
    {
        final ImmutableSet<String> csIds = ImmutableSet.copyOf(changeSetsIds);
        final Iterable<Branch> updatedBranches = Iterables.filter(branches, Predicates.and(Branch.NOT_REMOVED, Predicates.compose(Predicates.in(csIds), Branch.TO_LATEST_CHANGESET_ID)));

        indexBranches(updatedBranches, cache, status);
    }

    public final <C extends ChangeSet> void indexBranches(final Iterable<Branch> branches, final ChangeSetResolver<C> cache, RepositoryStatus status)
    {
        // Copied once so a lazily filtered iterable, as passed from indexBranchesForChangeSetIds,
        // is evaluated a single time for the loop and the size in the log.
        ImmutableSet<Branch> branchesToIndex = ImmutableSet.copyOf(branches);

        Logs.APP_LOG.debug(String.format("Indexing %s added branches: %s", branchesToIndex.size(), Iterables.limit(branches, LOG_BRANCH_LIMIT)));

        final BranchDocBatch batch = new BranchDocBatch();
        for (final Branch branch : branchesToIndex)
        {
            // Checked per branch so a stop request throws before more changesets are resolved.
            status.throwOnStopRequested();

            // A branch with no latest changeset id, or one the resolver returns null for, gets
            // timestamp 0; otherwise the changeset's date is used.
            final C lastChangesetOnBranch = branch.getLatestChangeSetId() == null ? null : cache.getChangeSet(branch.getLatestChangeSetId());
            final long timestamp = lastChangesetOnBranch == null ? 0 : lastChangesetOnBranch.getDate();
            batch.add(new BranchDoc(status.getRepositoryName(), branch.getLatestChangeSetId(), timestamp, branch.getName(), branch.getState(), branch.getLastIndexedTimestamp(), branch.getFirstIndexedTimestamp()));
            // Flushes every BRANCH_BATCH_SIZE docs to bound memory; e.g. 2500 branches give writes
            // of 1000, 1000 and a final 500.
            if (batch.getSize() >= BRANCH_BATCH_SIZE)
            {
                sendAndClearBatch(batch, status);
            }
        }

        // The remainder is written only when no stop was requested, and sendAndClearBatch skips it
        // if empty.
        if (null == status || !status.isStopRequested())
        {
            sendAndClearBatch(batch, status);
        }
    }

    public void removeBranches(final String repoName, final Iterable<String> removedBranchNames)
    {
        final Set<String> branchesToRemove = ImmutableSet.copyOf(removedBranchNames);
        Logs.APP_LOG.debug(String.format("Indexing %s removed branches: %s", branchesToRemove.size(), Iterables.limit(branchesToRemove, LOG_BRANCH_LIMIT)));

        // All key terms go to one deleteDocuments call on the metadata index; names with no
        // indexed doc match nothing, and duplicate names collapse in the set.
        getCrossRepLuceneIndex().getConnection().withWriter(CrossRepLuceneIndexes.METADATA, new LuceneConnection.WriterAction<Void>()
        {
            public Void perform(IndexWriter writer) throws IOException, DbException
            {
                Term[] deletedTerms = Iterables.toArray(
                        Iterables.transform(branchesToRemove, new Function<String, Term>()
                        {
                            public Term apply(String branchName)
                            {
                                return BranchDocInfo.getKeyTerm(repoName, branchName);
                            }
                        }), Term.class);

                writer.deleteDocuments(deletedTerms);

                return null;
            }
        });
    }

    public void removeAllBranches(final String repoName)
    {
        Logs.APP_LOG.debug("Removing all indexed branches for " + repoName);
        getCrossRepLuceneIndex().getConnection().withWriter(CrossRepLuceneIndexes.METADATA, new LuceneConnection.WriterAction<Void>()
        {
            public Void perform(IndexWriter writer) throws IOException, DbException
            {
                // Deletes the repository's docs matched by the builder's default query, which
                // carries a MUST_NOT clause for the REMOVED state because inAnyState is not
                // called.
                writer.deleteDocuments(BranchQueryBuilder.newInstance().withRepo(repoName).build());
                return null;
            }
        });
    }

    private void sendAndClearBatch(BranchDocBatch batch, RepositoryStatus status)
    {
        if (batch.isEmpty())
        {
            return;
        }

        Logs.APP_LOG.debug("Committing BranchDocBatch with " + batch.getSize() + " docs");

        sendBatch(batch, status);
        // Cleared only after the write returns; if it throws, the docs stay in the batch.
        batch.clear();
    }

    private CrossRepLuceneIndex getCrossRepLuceneIndex()
    {
        return crossRepLuceneIndex;
    }

    private void sendBatch(BranchDocBatch batch, RepositoryStatus status)
    {
        getCrossRepLuceneIndex().getConnection().withWriter(
                CrossRepLuceneIndexes.METADATA,
                new BranchDocBatchWriterAction(batch, status)
        );
    }

    private static class BranchDocBatchWriterAction implements LuceneConnection.WriterAction<Void>
    {
        private final BranchDocBatch batch;
        private final RepositoryStatus status;

        BranchDocBatchWriterAction(final BranchDocBatch batch, final RepositoryStatus status)
        {
            this.batch = batch;
            this.status = status;
        }

        public Void perform(IndexWriter writer) throws IOException, DbException
        {
            // Built per write over the writer and a reader obtained from it; the reader is closed
            // in finally even when a stop request or IO error breaks the loop.
            DocInfoManager<BranchDocInfo> branchDao = new DocInfoManager<BranchDocInfo>(writer, writer.getReader());
            try
            {
                for (BranchDocInfo branchDocInfo : batch)
                {
                    // Checked per doc, so a stop request can leave part of a batch written.
                    status.throwOnStopRequested();
                    branchDao.updateDoc(branchDocInfo);
                }
            }
            catch (IOException e)
            {
                // IO failures while updating are rethrown as DbException with the original as
                // cause.
                throw new DbException("Error indexing branches", e);
            }
            finally
            {
                branchDao.closeReader();
            }

            return null;
        }
    }

    private static class BranchDocBatch implements Iterable<BranchDocInfo>
    {
        private final Map<String, BranchDoc> branchDocs = Maps.newHashMap();

        public void add(BranchDoc branchDoc)
        {
            // A later doc with the same global name replaces the earlier one within a batch.
            branchDocs.put(branchDoc.getGlobalName(), branchDoc);
        }

        public int getSize()
        {
            return branchDocs.size();
        }

        public boolean isEmpty()
        {
            return branchDocs.isEmpty();
        }

        public void clear()
        {
            branchDocs.clear();
        }

        public Iterator<BranchDocInfo> iterator()
        {
            // Each BranchDoc is converted to a BranchDocInfo lazily as the writer action iterates.
            return Iterators.transform(branchDocs.values().iterator(), new Function<BranchDoc, BranchDocInfo>()
            {
                public BranchDocInfo apply(@Nullable BranchDoc branchDoc)
                {
                    return BranchDocInfo.fromBranchDoc(branchDoc);
                }
            });
        }
    }
}
