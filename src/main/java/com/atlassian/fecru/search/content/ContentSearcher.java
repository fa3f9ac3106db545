/*
 * Runs content searches over the repositories in the search scope and turns the Lucene hits into
 * ContentResult items. The query comes from the user's text and the scope. Each hit kept by the
 * scope is converted into a record with its repository, path, changeset id, date and highlighter.
 * Results are sorted by date when the scope asks for newest first.
 */
package com.atlassian.fecru.search.content;

import com.atlassian.fecru.search.common.SearchUtils;
import com.atlassian.fecru.search.common.api.QuickSearcher;
import com.atlassian.fecru.search.common.api.SearchResults;
import com.atlassian.fecru.search.common.api.SearchScope;
import com.atlassian.fecru.search.common.api.SearchType;
import com.atlassian.fecru.search.common.lucene.MultiIndexRepositorySearcher;
import com.atlassian.fecru.search.index.model.ContentDocInfo;
import com.atlassian.fecru.search.index.model.RevisionDocInfo;
import com.atlassian.fisheye.search.SearchSortOrder;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cvsrep.CvsRepositoryEngine;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.RepositoryEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;
import org.springframework.stereotype.Component;

@Component
public class ContentSearcher extends MultiIndexRepositorySearcher<ContentResult> implements QuickSearcher<ContentResult>
{
	public ContentSearcher()
	{
		super(SearchType.CONTENT, LuceneIndexes.CONTENT);
	}

	@Override
	protected Query generateQuery(final String userQuery, final MultiSearcher searcher, final SearchScope scope)
	{
		return ContentDocInfo.queryByContent(userQuery, scope);
	}

	@Override
	protected SearchResults<ContentResult> buildSearchResults(final TopDocs topDocs, final SearchScope scope, final MultiSearcher searcher, String queryText, Query query)
	{
		final List<ContentResult> results = new ArrayList<ContentResult>(scope.length());
		for (int i = 0; i < topDocs.scoreDocs.length; i++)
		{
			final ScoreDoc hit = topDocs.scoreDocs[i];
			try
			{
				// Filtering uses the hit's rank i in topDocs, not its document number.
				if (scope.inScope(i))
				{
					final ContentDocInfo info = ContentDocInfo.CONVERTER.convert(searcher, hit);
					final String filename = info.getFilename();
					final String directory = info.getDirPath();
					String csid = info.getCsid();

					final Date date = info.getTimestamp();
					final RepositoryEngine repositoryEngine = getRepositoryForDocument(hit.doc, searcher);
					final String repository = repositoryEngine.getName();
					// CVS repositories are given the per-file revision instead of the changeset id
					// from the index.
					if (repositoryEngine instanceof CvsRepositoryEngine)
						csid = info.getCvsFileRevision();

					// A null or "/" directory drops the prefix, so "Foo.java" in the root gives
					// "/Foo.java", and "src" with "Foo.java" gives "src/Foo.java".
					final Path path = new Path(((directory == null || "/".equals(directory)) ? "" : directory) + "/" + filename);
					final ContentResult result = new ContentResult(repository, path, csid, date);
					result.setDisplayCsid(SearchUtils.getDisplayId(repositoryEngine.getCfg().getRepositoryType(), csid));
					result.setHighlighter(new ContentHighlighter(searcher, hit.doc, query));
					result.generateHighlight();
					results.add(result);
				}
			}
			catch (final IOException e)
			{
				// A hit that fails to load is logged and skipped, and the rest of the results are
				// still built.
				Logs.APP_LOG.error("Could not fetch result from index: doc ID " + hit.doc, e);
			}
		}
		// The total is the raw hit count from topDocs, so it can be larger than the list after
		// scope filtering or skipped hits.
		return new SearchResults<ContentResult>(topDocs.totalHits, results, getType());
	}

	@Override
	protected Sort getSort(SearchScope scope)
	{
		// Any order other than TOWARDS_PAST returns null, so no date sort is applied.
		return scope.getSortOrder() == SearchSortOrder.TOWARDS_PAST
				? RevisionDocInfo.getDateSort()
				: null;
	}
}
