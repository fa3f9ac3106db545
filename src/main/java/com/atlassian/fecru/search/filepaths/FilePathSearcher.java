/*
 * Searches the cross-repository metadata index for file and directory paths and builds
 * FilePathResult objects. The query is limited by the searcher state's include and exclude
 * repository lists, by the scope's last-modified time bucket and by the path text. Each in-scope
 * hit is read from the index. Without details it becomes a path-only result. With details, the
 * repository engine is resolved from the searcher state, and the revision cache supplies the
 * default-branch head, up to MAX_NUM_REVISIONS head revisions and the directory status.
 * TOWARDS_PAST sorts by most recent modification.
 */
package com.atlassian.fecru.search.filepaths;

import com.atlassian.fecru.search.common.SearchUtils;
import com.atlassian.fecru.search.common.api.QuickSearcher;
import com.atlassian.fecru.search.common.api.SearchResults;
import com.atlassian.fecru.search.common.api.SearchScope;
import com.atlassian.fecru.search.common.api.SearchType;
import com.atlassian.fecru.search.common.lucene.CrossRepoSearcher;
import com.atlassian.fecru.search.common.lucene.CrossRepoSearcherState;
import com.atlassian.fisheye.search.SearchSortOrder;
import com.atlassian.fugue.Option;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.crossrepo.PathDocInfo;
import com.evbevex.fisheye.crossrepo.PathQueryBuilder;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.searcher.PayloadIndexSearcher;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Searches for filepaths based on a Query
 */
@Component
public class FilePathSearcher extends CrossRepoSearcher<FilePathResult> implements QuickSearcher<FilePathResult>
{
    /**
     * Caps how many head revisions are loaded and kept for each path; the total count is still
     * reported separately.
     */
    private static final int MAX_NUM_REVISIONS = 3;

    @Autowired
    public FilePathSearcher(RepositoryManager repositoryManager, CrossRepLuceneIndex crossRepLuceneIndex)
    {
        super(SearchType.FILE_PATHS, CrossRepLuceneIndexes.METADATA, repositoryManager, crossRepLuceneIndex);
    }

    @Override
    protected Query generateQuery(String queryText,
                                  PayloadIndexSearcher<CrossRepoSearcherState> searcher, SearchScope scope,
                                  CrossRepoSearcherState state)
    {
        try
        {
            // The include and exclude repository lists come from the per-search state, not from
            // the scope.
            PathQueryBuilder qb = PathQueryBuilder.newPathCrossRepoQueryBuilder()
                    .outOfRepos(state.getIncludeRepos(), state.getExcludeRepos());
            // All three constraints, repositories, time bucket and path text, are combined in one
            // built query.
            return qb.lastModifiedIn(scope.getTimeBucket()).queryByPath(queryText).build();
        }
        catch (IOException e)
        {
            Logs.APP_LOG.info("Could not create query for " + queryText + " " + e.getMessage(), e);
            // When the query cannot be built, the failure is logged and null is returned in place
            // of a query.
            return null;
        }
    }

    @Override
    protected SearchResults<FilePathResult> buildSearchResults(TopDocs docResults, SearchScope scope,
                                                               PayloadIndexSearcher<CrossRepoSearcherState> searcher, String queryText, Query query)
    {
        final List<FilePathResult> results = new ArrayList<FilePathResult>(scope.length());

        // One highlighter built from the query text is reused for every hit.
        final FilePathHighlighter highlighter = new FilePathHighlighter(queryText);

        for (int i = 0; i < docResults.scoreDocs.length; i++) {
            final ScoreDoc hit = docResults.scoreDocs[i];

            try
            {
                if (scope.inScope(i))
                {
                    final PathDocInfo pathDocInfo = PathDocInfo.fromSearchHit(searcher, hit);
                    // A hit that cannot be read as a path document is skipped without logging.
                    if (pathDocInfo != null)
                    {
                        final String fullPathString = pathDocInfo.getPath();
                        final String repName = pathDocInfo.getRepository();
                        // Highlighting is done only when the scope asks for it; otherwise the
                        // highlighted path stays null.
                        final String highlightedPath = scope.isHighlights() ? highlighter.highlight(fullPathString) : null;

                        // Without details no repository engine is touched. The result gets an
                        // empty revision list, a count of 0, no default branch and the directory
                        // flag stored in the index.
                        if (!scope.isDetails())
                        {
                            results.add(new FilePathResult(repName, fullPathString, highlightedPath, Collections.<FileRevision>emptyList(),
                                                                0, null, null, pathDocInfo.isDir()));
                        }
                        else
                        {
                            try
                            {
                                // If the engine cannot be obtained from the searcher state, the
                                // hit is dropped with a debug log, although totalHits still counts
                                // it.
                                final Option<RepositoryEngine> maybeEngine = getSearcherState(searcher).getEngine(repName);

                                if (maybeEngine.isDefined())
                                {
                                    final RepositoryEngine engine = maybeEngine.get();
                                    final RevisionCache revisionCache = engine.getRevisionCache();
                                    final Path fullPath = new Path(fullPathString);

                                    String defaultBranchName = revisionCache.getDefaultBranch();
                                    FileRevision fileRevisionOnDefault = null;

                                    // With no default branch configured, fileRevisionOnDefault
                                    // stays null, and getTopRevision then falls back to the first
                                    // head revision.
                                    if (defaultBranchName != null)
                                    {
                                        fileRevisionOnDefault = revisionCache.getHeadRevisionOnBranchAtPath(defaultBranchName, fullPath);
                                    }

                                    final List<FileRevision> headRevisions = new ArrayList<FileRevision>(3);
                                    // headRevisions receives at most MAX_NUM_REVISIONS entries,
                                    // while the returned count, stored as the branches count, is
                                    // the total found and can be larger than the list.
                                    final int totalHeadRevisions = SearchUtils.loadLatestRevisions(engine, fullPath, headRevisions, MAX_NUM_REVISIONS);

                                    final boolean isDirectory;
                                    // With no head revisions there is nothing to ask, so the
                                    // revision cache decides whether the path is a directory;
                                    // otherwise the first head revision decides.
                                    if (headRevisions.isEmpty())
                                    {
                                        isDirectory = revisionCache.isDir(fullPath);
                                    }
                                    else
                                    {
                                        isDirectory = headRevisions.get(0).isDir();
                                    }

                                    // The repository name is taken from the engine rather than
                                    // from the index document.
                                    final FilePathResult result = new FilePathResult(engine.getName(), fullPathString, highlightedPath, headRevisions, totalHeadRevisions,
                                                                fileRevisionOnDefault, defaultBranchName,
                                                                isDirectory);
                                    results.add(result);
                                }
                                else
                                {
                                    Logs.APP_LOG.debug("Omitting result: " + fullPathString + ", as it came from an unacquirable repo " + repName);
                                }
                            }
                            catch (DbException e)
                            {
                                // A revision-cache failure drops only this hit; the loop continues
                                // with the rest.
                                Logs.APP_LOG.error("Can't fetch branches or directory status for " + fullPathString, e);
                            }
                        }
                    }
                }
            }
            catch (IOException e)
            {
                Logs.APP_LOG.error("Could not fetch result from index: doc ID " + hit.doc, e);
            }
        }

        // totalHits is the index hit count, so it can exceed the number of results built here.
        return new SearchResults<FilePathResult>(docResults.totalHits, results, this.getType());
    }

    @Override
    protected Sort getSort(SearchScope scope)
    {
        if (scope.getSortOrder() == SearchSortOrder.TOWARDS_PAST)
        {
            // Sorts on the integer field lastModifiedHrs in reverse, so the most recently modified
            // paths come first; other orders return null and no sort is given.
            return new Sort(new SortField("lastModifiedHrs", SortField.INT, true));
        }

        return null;
    }
}
