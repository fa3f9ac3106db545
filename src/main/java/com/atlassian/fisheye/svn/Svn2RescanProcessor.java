/*
 * Re-reads Subversion revision properties for the changesets stored in a revision range, writes
 * changed values into each stored changeset and its file revisions, and then reindexes that range.
 * updateChangesets drives the work. It borrows a client from the pool, updates each changeset
 * under the database write lock, and tracks the lowest and highest ids it sees. It then runs
 * indexChangeSets and reindexMetadata over that span, in that order. A LicensePolicyException
 * raised inside the locked task leaves it wrapped in RuntimeWrappedException and is unwrapped
 * where updateChangesets catches it.
 */
package com.atlassian.fisheye.svn;

import com.atlassian.fisheye.RuntimeWrappedException;
import com.atlassian.fisheye.Visitor;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.crossrepo.BranchIndexer;
import com.evbevex.fisheye.crossrepo.ChangesetQueryBuilder;
import com.evbevex.fisheye.crossrepo.PathIndexer;
import com.evbevex.fisheye.csindex.ChangesetIndexer;
import com.evbevex.fisheye.infinitydb.DbTask;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.ChangeSetIndexingState;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.RevidChangeSet;
import com.evbevex.fisheye.rep.impl.CommonIndexer;
import com.evbevex.fisheye.svn.SvnChangeSet;
import com.evbevex.fisheye.svn.SvnRepositoryInfo;
import com.evbevex.fisheye.svn.SvnThrottledClient;
import com.evbevex.fisheye.svn.db.SvnChangeSetDAO;
import com.evbevex.fisheye.svn.db.SvnRevInfoDAO;
import com.evbevex.fisheye.svn.util.SvnPropertyUtil;
import com.evbevex.fisheye.util.ISO8601DateHelper;
import com.evbevex.fisheye.util.Timer;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.IndexWriter;
import org.apache.subversion.javahl.types.Revision;

/**
 * A substitute rescanner that only updates particular changesets
 */
public class Svn2RescanProcessor
{

    private final Svn2Cache cache;
    private final Svn2ClientPool clientPool;
    private final SvnRepositoryInfo repositoryInfo;
    private final PathIndexer pathIndexer;
    /**
     * Limit on pending weight before reindexMetadata flushes a batch, where each changeset weighs
     * one plus its count of revision infos.
     */
    private static final int BATCH_SIZE = 100;
    private final BranchIndexer branchIndexer;
    private CommonIndexer indexer;
    private ChangesetIndexer changesetIndexer;
    private RepositoryStatus status;
    private final SvnRevInfoDAO fileRevDAO;
    private final SvnChangeSetDAO changesetDAO;

    public Svn2RescanProcessor(Svn2Cache cache, Svn2ClientPool clientPool, SvnRepositoryInfo repositoryInfo, CommonIndexer indexer, ChangesetIndexer changesetIndexer, PathIndexer pathIndexer, BranchIndexer branchIndexer, RepositoryStatus status)
    {
        this.cache = cache;
        this.clientPool = clientPool;
        this.repositoryInfo = repositoryInfo;
        this.indexer = indexer; 
        this.changesetIndexer = changesetIndexer;
        this.status = status;
        this.pathIndexer = pathIndexer;
        this.branchIndexer = branchIndexer;
        fileRevDAO = cache.getFileRevisionDAO();
        changesetDAO = cache.getChangeSetDAO();
    }


    /**
     * Returns one line for each changeset whose indexing state is not yet COMPLETE, or an empty
     * string when every changeset is complete. Those changesets are still updated. The borrowed
     * client goes back to the pool in the finally block even when an exception is thrown.
     */
    public String updateChangesets(long start, long end) throws DbException, RepositoryClientException, LicensePolicyException
    {
        final StringBuilder resultMessage = new StringBuilder();
        final SvnThrottledClient client = clientPool.allocateClient();
        try
        {
            LongSet changesets = changesetDAO.getSvnChangeSetIds(start, end);
            // -1 means no id seen yet. The minimum and maximum are computed explicitly, so the
            // set's iteration order does not matter. For example, ids {12, 7, 9} give first 7 and
            // last 12, and the later indexing then covers the whole span 7..12, gaps included.
            long first = -1;
            long last = -1;

            LongIterator i = changesets.iterator();
            while (i.hasNext())
            {
                long csid = i.nextLong();
                if (first == -1 || first > csid)
                    first = csid;
                if (last == -1 || last < csid)
                    last = csid;
                Logs.APP_LOG.debug("Updating revision:" + csid);
                final SvnChangeSet changeSet = cache.getChangeSet(Long.toString(csid));
                // This check only adds a note to the result; the update below still runs for this
                // changeset.
                if (changeSet.getIndexingState() != ChangeSetIndexingState.COMPLETE)
                {
                    resultMessage.append("Changeset ").append(csid).append(" is still indexing. Please retry\n");
                }
                // The properties are fetched from the server before the write lock is taken, so
                // the server call stays outside the locked section.
                final Map<String, byte[]> revProps = client.revProperties(repositoryInfo.getRepositoryRoot(csid), new Revision.Number(csid));
                // perform cannot throw the checked LicensePolicyException, so it is wrapped here
                // and unwrapped in the catch below.
                cache.withDbWriteLock(20, new DbTask<Void>()
                {
                    public Void perform(_ItemSpace itemSpace)
                    {
                        try
                        {
                            updateChangeSet(cache, changeSet, revProps);
                            return null;
                        }
                        catch (LicensePolicyException e)
                        {
                            throw new RuntimeWrappedException(e);
                        }
                    }
                });
            }

            // Indexing runs only when the range held at least one stored changeset.
            if (first != -1 && last != -1)
            {
                indexChangeSets(first, last, true);
                reindexMetadata(first, last);
            }
        }
        catch (RuntimeWrappedException rwe)
        {
            // Callers see the declared LicensePolicyException when that is the cause, and any
            // other cause goes out as a runtime exception.
            rwe.rethrowCause(LicensePolicyException.class);
            rwe.rethrowAsRuntime();
        }
        finally
        {
            clientPool.returnClient(client);
        }
        return resultMessage.toString();
    }

    /**
     * Updated the revprops; this code tries to incrementally update the following:
     *
     * <ul>
     * <li>Revision comment - Propagated to revisions</li>
     * <li>Revision date - uses iso8601 date helper</li>
     * <li>Revision author - Propagated to revisions</li>
     * </ul>
     */
    private void updateChangeSet(Svn2Cache cache, final SvnChangeSet changeSet, Map<String, byte[]> revProps)
            throws DbException, LicensePolicyException
    {
        Set<String> revPropSet  = new HashSet<String>();
        for (Map.Entry<String, byte[]> entry : revProps.entrySet())
        {
            String name = entry.getKey();
            // A property with a null value is skipped, so its stored value stays unchanged.
            if (entry.getValue() == null)
                continue;
            String value = SvnPropertyUtil.getStringValue(entry.getValue());
            // The log, author and date are written only when they differ from the stored value. A
            // change updates the changeset field and is also pushed to every file revision of the
            // changeset.
            if (name.equals("svn:log"))
            {
                if (!value.equals(changeSet.getComment()))
                {
                    Logs.APP_LOG.debug("Updating svn:log for " + changeSet.getId());
                    changeSet.setComment(value);
                    updateRevisionComment(changeSet, value);
                }
            }
            else if (name.equals("svn:author"))
            {
                if (!value.equals(changeSet.getAuthor()))
                {
                    Logs.APP_LOG.debug("Updating svn:author for " + changeSet.getId());
                    changeSet.setAuthor(value);
                    updateRevisionAuthor(changeSet, value);
                }
            }
            else if (name.equals("svn:date"))
            {
                try
                {
                    // Parses the ISO 8601 text as UTC into epoch milliseconds, so it can be
                    // compared with the stored long date.
                    long newDate = ISO8601DateHelper.parseAsUTC(value).getTime();
                    if (newDate != changeSet.getDate())
                    {
                        Logs.APP_LOG.debug("Updating svn:date for " + changeSet.getId());
                        changeSet.setDate(newDate);
                        updateRevisionDate(changeSet, newDate);
                    }
                }
                catch (ISO8601DateHelper.InvalidDateException e)
                {
                    // An unparseable date is logged, not fatal
                    Logs.APP_LOG.error("Unable to update date value: " + value, e);
                }
            }
            else
            {
                // Any other property is written on every call, without comparing it to the stored
                // value.
                Logs.APP_LOG.debug("Updating " + name + " revprop for " + changeSet.getId());
                updateRevisionProperty(cache, changeSet, name, value);
                revPropSet.add(name);
            }
        }
        // One store at the end persists every field changed by the setters above.
        cache.getChangeSetDAO().store(changeSet);
    }

    private void updateRevisionProperty(Svn2Cache cache, SvnChangeSet changeSet, String name, String value) throws DbException
    {
        // The changeset id must be the numeric revision text, or parseLong throws
        // NumberFormatException.
        long csid = Long.parseLong(changeSet.getId());
        cache.getChangeSetDAO().updateRevProp(csid, name, value);
    }

    private void updateRevisionComment(SvnChangeSet changeSet, final String value) throws DbException
    {
        // Writes the new comment to each file revision of this changeset, looked up by its
        // revision id.
        changeSet.visitRevisions(new Visitor<FileRevision>()
        {
            public void visit(FileRevision revision)
            {
                fileRevDAO.updateComment(revision.getRevID(), value);
            }
        });
    }

    private void updateRevisionAuthor(SvnChangeSet changeSet, final String value) throws DbException
    {
        // Writes the new author to each file revision of this changeset.
        changeSet.visitRevisions(new Visitor<FileRevision>()
        {
            public void visit(FileRevision revision)
            {
                fileRevDAO.updateAuthor(revision.getRevID(), value);
            }
        });
    }

    private void updateRevisionDate(SvnChangeSet changeSet, final long date) throws DbException
    {
        // Writes the new date to each file revision of this changeset.
        changeSet.visitRevisions(new Visitor<FileRevision>()
        {
            public void visit(FileRevision revision)
            {
                fileRevDAO.updateDate(revision.getRevID(), date);
            }
        });
    }

    /**
     * Index files changesets between the given range of revision IDs.
     */
    protected void indexChangeSets(long start, long end, boolean isUpdate) throws DbException
    {
        Timer timer = new Timer("Indexing changesets of " + repositoryInfo.getName());
        List<String> indexableChangeSets = new ArrayList<String>();
        // The ids are read again from the DAO, so the set reflects what is stored when indexing
        // starts.
        final LongSet changesets = changesetDAO.getSvnChangeSetIds(start, end);
        
        cache.getCrossRepLuceneConnection().withWriter(CrossRepLuceneIndexes.METADATA, new LuceneConnection.WriterAction<Void>()
        {
            public Void perform(IndexWriter writer) throws IOException, DbException
            {
                // Walks every number in the range, including numbers with no stored changeset, and
                // deletes that changeset's documents from the metadata index when it no longer
                // exists.
                for (long csid = start; csid <= end; ++csid)
                {
                    if (!changesets.contains(csid))
                    {
                        Logs.APP_LOG.debug(String.format("Removing changeset %s from index, as it doesn't exist anymore", csid));
                        writer.deleteDocuments(ChangesetQueryBuilder.newBuilder(repositoryInfo.getName()).changesetsOnly().changesetId(String.valueOf(csid)).build());
                    }
                }
                return null;
            }
        });
        
        // With no stored changesets there is nothing to reindex, so only the deletions above take
        // effect.
        if (!changesets.isEmpty())
        {
            changesetIndexer.indexChangesetsAndAuthors(cache.getCrossRepLuceneConnection(), cache, Iterables.transform(changesets, Functions.toStringFunction()), status, isUpdate, indexableChangeSets, false);
        }
        timer.end();
    }

    private void reindexMetadata(long startChangeset, long endChangeset) throws DbException
    {
        int count = 0;
        int totalPending = 0;
        // The count shown to the user starts as the size of the span and shrinks by one for each
        // missing changeset. For example, range 5..9 with 6 missing gives a total of 4.
        long total = endChangeset - startChangeset + 1;
        List<RevidChangeSet> changesets = new LinkedList<RevidChangeSet>();
        int batchSize = BATCH_SIZE;
        
        for (long i = startChangeset; i <= endChangeset; ++i)
        {
            // A stop request aborts the walk with an exception partway through the range.
            status.throwOnStopRequested();
            SvnChangeSet cs = cache.getChangeSet(Long.toString(i));
            if (cs != null)
            {
                changesets.add(cs);
                // A changeset with 120 revision infos adds 121 and so triggers a flush at once.
                // Small changesets accumulate until their total reaches BATCH_SIZE.
                totalPending += (1 + cs.getRevisionInfosCount());
                ++count;
            }
            else
            {
                total -= 1;
            }

            // The check on the last id makes sure a final partial batch is still indexed.
            if (totalPending >= batchSize || i == endChangeset)
            {
                status.setMessage("Indexing revision metadata item " + count + " of " + total);
                indexBatch(changesets);
                totalPending = 0;
            }
        }
    }

    /**
     * Indexes paths first, then branches, for the given changesets.
     */
    private void indexBatch(List<RevidChangeSet> changesets) throws DbException
    {
        try
        {
            Timer timer = new Timer("Indexing metadata batch sized " + changesets.size());

            pathIndexer.indexPathsForChangeSets(
                    repositoryInfo.getRepositoryName(), changesets, repositoryInfo.getPathMatcher(), status);

            branchIndexer.indexBranchesForChangeSetIds(Iterables.transform(changesets, ChangeSet.TO_CSID),
                    cache.getBranches(), cache, status);

            timer.end();
        }
        catch (RuntimeException e)
        {
            // The exception is logged here and then rethrown, so the caller still sees the
            // failure.
            Logs.APP_LOG.warn("error in metadata scanning", e);
            throw e;
        }
    }
}
