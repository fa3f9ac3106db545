package com.atlassian.fecru.search.common.lucene;

import com.atlassian.fecru.search.common.api.SearchResult;
import com.atlassian.fecru.search.common.api.SearchScope;
import com.atlassian.fecru.search.common.api.SearchType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.lucene.searcher.PayloadIndexSearcher;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.search.Searchable;

/**
 * Searches a given index in every repository in question
 */
public abstract class MultiIndexRepositorySearcher<T extends SearchResult> extends
		FishEyeQuickSearcher<T, MultiSearcher>
{
	protected MultiIndexRepositorySearcher(final SearchType type, final LuceneIndexes index)
	{
		super(type, index);
	}

	/**
	 * Builds one MultiSearcher over this index in every repository of the scope. Repositories
	 * whose engine can't be acquired are skipped, so an empty scope, or one where every repository
	 * fails, gives a MultiSearcher with no sub-searchers.
	 */
	@Override
	protected MultiSearcher getSearcher(final SearchScope scope) throws IOException
	{
		final ImmutableList.Builder<IndexSearcher> leakedSearchersBuilder = ImmutableList.builder();
		for (final RepositoryHandle handle : scope.getRepositories())
		{
			final IndexSearcher searcher = openSearcher(handle);
			if (searcher == null)
			{
				continue;
			}

			leakedSearchersBuilder.add( searcher );
		}

		final ImmutableList<IndexSearcher> leakedSearchers = leakedSearchersBuilder.build();
		// The array order fixes the sub-searcher indexes that getRepositoryForDocument resolves
		// through subSearcher().
		return new MultiSearcher((Searchable[]) leakedSearchers.toArray(new IndexSearcher[leakedSearchers.size()]));
	}

	/**
	 * Open an {@link IndexSearcher} against the given {@code index} within the given
	 * repository
	 *
	 * @return the searcher, or null if the repository engine couldn't be acquired
	 */
	@SuppressWarnings("unchecked")
	protected IndexSearcher openSearcher(final RepositoryHandle handle)
	{
		final RepositoryEngine engine;
		try
		{
			engine = handle.acquireEngine();
		}
		catch (final RepositoryHandle.StateException e)
		{
			Logs.APP_LOG.debug("Couldn't acquire " + handle.getName() + ", omitting in search");
			return null;
		}
		final LuceneConnection<LuceneIndexes> luceneConnection = engine.getIndexConnection();
		IndexReader reader = luceneConnection.leakIndexReader((LuceneIndexes) index);

		// close() only drops this searcher's reference on the reader obtained from
		// leakIndexReader. Closing the MultiSearcher in cleanup is what releases each reader.
		PayloadIndexSearcher<RepositoryEngine> payloadIndexSearcher = new PayloadIndexSearcher<RepositoryEngine>(reader){
			@Override
			public void close() throws IOException
			{
				reader.decRef();
			}
		};
		// The key must match the one read back in getRepositoryForDocument.
		payloadIndexSearcher.addAttribute("repository-name", engine);
		return payloadIndexSearcher;
	}

	/**
	 * Finds the repository that a hit occurred in. It retrieves the repository engine attached to the sub-searcher
	 * that returned the document.
	 *
	 * @param docNumber the Lucene document number
	 * @param multiSearcher the search that was used to return this document
	 * @return the repository engine
	 */
	protected final RepositoryEngine getRepositoryForDocument(final int docNumber, final MultiSearcher multiSearcher)
	{
		// docNumber must be a document number from this MultiSearcher, not one local to a
		// sub-searcher. The cast holds only while every searchable comes from openSearcher as a
		// PayloadIndexSearcher.
		int searcherIndex = multiSearcher.subSearcher(docNumber);
		@SuppressWarnings("unchecked")
		PayloadIndexSearcher<RepositoryEngine> searcher = (PayloadIndexSearcher) multiSearcher.getSearchables()[searcherIndex];
		return searcher.getAttribute("repository-name");
	}

	@Override
	protected void cleanup(final MultiSearcher multiSearcher)
	{
		// Close failures are logged, not thrown, so cleanup never fails the search.
		if (multiSearcher != null)
		{
			try
			{
				multiSearcher.close();
			}
			catch (IOException e)
			{
				Logs.APP_LOG.warn("Error closing repository searcher: " + e, e);
			}
		}
	}
}
