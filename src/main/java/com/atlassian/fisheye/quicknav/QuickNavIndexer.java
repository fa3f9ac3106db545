package com.atlassian.fisheye.quicknav;

import com.atlassian.fisheye.StoppableVisitor;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.LogicalPathMatcher;
import com.evbevex.fisheye.rep.impl.ChangeSetService;
import com.evbevex.fisheye.util.ObjectReference;
import com.evbevex.fisheye.util.Timer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;

/**
 * Maintains the cross-repository Quick Nav index.
 *
 * @see com.evbevex.fisheye.lucene.CrossRepLuceneIndexes#QUICKNAV
 */
public final class QuickNavIndexer
{
	private final CrossRepLuceneIndex crossRepLuceneIndex;

	public QuickNavIndexer(final CrossRepLuceneIndex crossRepLuceneIndex)
	{
		this.crossRepLuceneIndex = crossRepLuceneIndex;
	}

	/**
	 * The writing of the index is batched by amount of data; a batch is sent once it exceeds 1000 revisions.
	 * @param cache the service the changesets are loaded from
	 * @param repositoryName the name of the repository changesets are in
	 * @param changeSets the list of changesets to work from
	 * @param logicalPathMatcher the path matcher for logical paths
	 * @throws DbException
	 */
	public final void indexChangeSets(final ChangeSetService cache, final String repositoryName, final Iterable<String> changeSets, final LogicalPathMatcher logicalPathMatcher) throws DbException
	{
		Timer timer = new Timer("Indexing quicknav for changesets");

		final List<QuickNavChangesetIndexer> batch = new ArrayList<QuickNavChangesetIndexer>();

		// The counters live in holders because the visitor below can only capture final locals.
		final ObjectReference<Integer> batchCount = new ObjectReference<Integer>(0);
		final ObjectReference<Integer> totalCount = new ObjectReference<Integer>(0);

		for (String csid : changeSets)
		{
			// Each changeset gets its own indexer, added to the batch before any of its revisions.
			final ChangeSet changeSet = cache.getChangeSet(csid);
			final QuickNavChangesetIndexer quickNavChangesetIndexer = new QuickNavChangesetIndexer(repositoryName, changeSet, logicalPathMatcher);
			totalCount.set(0);
			batch.add(quickNavChangesetIndexer);
			changeSet.visitRevisions(new StoppableVisitor<FileRevision>()
			{
				public boolean visit(final FileRevision revision)
				{
					quickNavChangesetIndexer.addFileRevision(revision);
					batchCount.set(batchCount.get() + 1);
					totalCount.set(totalCount.get() + 1);
					// A flush happens once a batch reaches 1001 revisions, in the middle of a
					// changeset if need be.
					if (batchCount.get() > 1000)
					{
						Logs.PERF_LOG.debug("Indexing quicknav of " + batch.size() + " changesets in batch, #revisions=" + batchCount.get());
						sendBatch(batch);
						// sendBatch clears the batch. Re-add the changeset whose remaining revisions are still to come
						batch.add(quickNavChangesetIndexer);
						batchCount.set(0);
					}
					// Stop visiting once the total number of revisions exceeds the CHANGESET_PATHS_LIMIT sysprop
					return totalCount.get() <= FishEyeSysProps.CHANGESET_PATHS_LIMIT;
				}
			});
		}

		// The batch is non-empty even when the last visit just flushed, since the current
		// changeset was re-added. That second flush then writes only its committer entry.
		if (batch.size() > 0)
		{
			Logs.PERF_LOG.debug("Indexing quicknav of " + batch.size() + " changesets in batch, #revisions=" + batchCount.get());
			sendBatch(batch);
		}

		timer.end();
	}

	/**
	 * Sends the passed batch for indexing in the QUICKNAV store.
	 * The batch is then cleared.
	 * @param batch batch to send to {@link com.evbevex.fisheye.lucene.LuceneConnection#withWriter}
	 * @throws DbException from lucene communication
	 */
	private void sendBatch(final List<QuickNavChangesetIndexer> batch) throws DbException
	{
		// All indexers of the batch are written through one index updater.
		crossRepLuceneIndex.getConnection().withWriter(CrossRepLuceneIndexes.QUICKNAV, new LuceneConnection.WriterAction<Void>()
		{
			public Void perform(final IndexWriter writer) throws IOException, DbException
			{
				final IndexUpdater indexUpdater = new IndexUpdater(crossRepLuceneIndex.getConnection(), writer);
				for (QuickNavChangesetIndexer indexer : batch)
				{
					indexer.addToIndex(indexUpdater);
				}
				return null;
			}
		});
		// Cleared only after the update returns. If it throws, the batch is left as it was.
		batch.clear();
	}

	public void deleteRepFromIndex(final String repositoryName) throws DbException
	{
		// Matches the repository name exactly. Both path and committer entries carry this field,
		// so every entry of the repository is removed.
		final Term term = DocumentField.REPOSITORY.termFromText(repositoryName);
		crossRepLuceneIndex.getConnection().withWriter(CrossRepLuceneIndexes.QUICKNAV,
			new LuceneConnection.WriterAction<Void>()
			{
				public Void perform(final IndexWriter writer) throws IOException
				{
					writer.deleteDocuments(term);
					return null;
				}
			});
	}
}
