/*
 * Searches the diff-text indexes of several repositories for text that was added or removed and
 * turns the hits into DiffResult objects. generateQuery builds the query and getSort picks the
 * order. buildSearchResults then makes three passes over the same list, in a fixed order. The
 * first pass turns each in-scope hit into a result with one file and a highlighter. The second
 * fills in author, commit message and date from each repository's cross-repository metadata index.
 * The third generates the highlights.
 */
package com.atlassian.fecru.search.diffs;

import com.atlassian.fecru.search.common.SearchUtils;
import com.atlassian.fecru.search.common.api.QuickSearcher;
import com.atlassian.fecru.search.common.api.SearchResults;
import com.atlassian.fecru.search.common.api.SearchScope;
import com.atlassian.fecru.search.common.api.SearchType;
import com.atlassian.fecru.search.common.lucene.MultiIndexRepositorySearcher;
import com.atlassian.fecru.search.index.model.DiffDocInfo;
import com.atlassian.fecru.search.index.model.RevisionDocInfo;
import com.atlassian.fecru.search.index.service.DocConverter;
import com.atlassian.fisheye.search.SearchSortOrder;
import com.evbevex.fisheye.crossrepo.ChangesetDocInfo;
import com.evbevex.fisheye.crossrepo.ChangesetQueryBuilder;
import com.evbevex.fisheye.cvsrep.CvsRepositoryEngine;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;
import org.springframework.stereotype.Component;

/**
 * Searches repositories for text that was added or removed in diffs
 */
@Component
public class DiffSearcher extends MultiIndexRepositorySearcher<DiffResult> implements QuickSearcher<DiffResult>
{
    public DiffSearcher ()
    {
        super(SearchType.CHANGESET_DIFFS, LuceneIndexes.DIFFTEXT);
    }

    /**
     * @return A lucene query combining the original query with a 'must match added or removed' clause.
     */
    @Override
    protected Query generateQuery(String queryText, MultiSearcher searcher, SearchScope scope)
    {
        // The searcher argument is not consulted here; the query depends only on the text and the
        // scope.
        return DiffDocInfo.queryByAddedOrRemoved(queryText, scope);
    }

    /**
     * The three passes must run in this order. The changeset lookup needs the engine and csid set
     * in the first pass, and the highlight pass needs the highlighters that addFile attached
     * there. The total reported is docResults.totalHits, the index hit count. That count includes
     * hits outside the scope and hits dropped after an IOException.
     */
    @Override
    protected SearchResults<DiffResult> buildSearchResults(TopDocs docResults, SearchScope scope,
                                                           MultiSearcher searcher, String queryText,
                                                           Query query)
    {
        final List<DiffResult> results = getFileDiffMatches(docResults, searcher, query, scope);

        fetchChangesetInformation(results);

        generateHighlights(results);

        return new SearchResults<DiffResult>(docResults.totalHits, results, getType());
    }

    /**
     * @param topDocs results
     * @param multiSearcher searcher the results were obtained from
     * @param query  query used against the index
     * @return a list of DiffResult where all DiffFile objects contain the information about where the terms were found
     */
    private List<DiffResult> getFileDiffMatches(TopDocs topDocs, MultiSearcher multiSearcher,
                                                Query query,
                                                SearchScope scope)
    {
        // The scope length is only a capacity hint; the list can end up shorter, for example when
        // hits fail to load.
        final List<DiffResult> results = new ArrayList<DiffResult>(scope.length());

        DiffDocInfo docInfo;
        final DocConverter<DiffDocInfo> converter = DiffDocInfo.CONVERTER;

        String csid;
        String revid;
        String filename;
        String directory;

        // The index i is the hit's rank, and scope.inScope(i) decides which ranks become results.
        // A scope accepting only ranks 10 to 19 would skip hits 0 to 9 without converting them.
        for (int i = 0; i < topDocs.scoreDocs.length; i++)
        {
            final ScoreDoc hit = topDocs.scoreDocs[i];

            // An IOException on one hit is logged and that hit is skipped, so a single unreadable
            // document does not fail the whole search.
            try
            {
                if (scope.inScope(i))
                {
                    docInfo = converter.convert(multiSearcher, hit);

                    // The searcher spans several repository indexes, so the owning repository is
                    // resolved from the document id of each hit.
                    final RepositoryEngine repositoryEngine = getRepositoryForDocument(hit.doc, multiSearcher);
                    // CVS documents carry a revision id instead of a changeset id, so the
                    // changeset is looked up through the revision cache; that lookup can yield
                    // null. Other repositories store the csid directly.
                    csid = repositoryEngine instanceof CvsRepositoryEngine ? findCvsCSID(repositoryEngine, docInfo.getRevId()) : docInfo.getCsid();
                    // For CVS the per-file revision identifies the file version; elsewhere the
                    // changeset id doubles as the revision.
                    revid = repositoryEngine instanceof CvsRepositoryEngine ? docInfo.getCvsFileRevision() : csid;
                    filename = docInfo.getFilename();
                    directory = docInfo.getDirPath();

                    // The highlighter only records the searcher, document and query here; the
                    // highlight text is produced later in generateHighlights.
                    final DiffFieldHighlighter highlighter = new DiffFieldHighlighter(multiSearcher, hit.doc, query);

                    // The display id is derived from the repository type and the csid, which may
                    // be null for CVS hits.
                    final DiffResult result = new DiffResult(repositoryEngine, csid, SearchUtils.getDisplayId(repositoryEngine.getCfg().getRepositoryType(), csid));

                    // Every hit becomes its own result holding one file, so two hits from the same
                    // changeset yield two separate results.
                    result.addFile(filename, directory, revid, highlighter);

                    results.add(result);
                }
            }
            catch (IOException e)
            {
                Logs.APP_LOG.info("Could not fetch result from index: doc ID " + hit.doc, e);
            }
        }

        return results;
    }

    /**
     * Updates the results in-place by looking up the date, author and commit message for the
     * changeset.
     *
     */
    private void fetchChangesetInformation(List<DiffResult> results)
    {
        // The metadata index is opened once per result, not once per repository.
        for (final DiffResult result : results)
        {
            final RepositoryEngine repository = result.getEngine();

            try
            {
                repository.getCrossRepLuceneConnection().withIndexSearcher(CrossRepLuceneIndexes.METADATA,
                        new LuceneConnection.IndexSearcherAction<Void>()
                        {
                            public Void perform(IndexSearcher indexSearcher) throws IOException, DbException
                            {
                                // A null csid (a failed CVS lookup) leaves author, comment and
                                // date unset; the check runs only after the index has been opened.
                                if (result.getCsid() == null)
                                {
                                    return null;
                                }

                                // The query matches on repository name and changeset id and asks
                                // for at most one hit; only the top hit is used.
                                final TopDocs csHits = indexSearcher.search(ChangesetQueryBuilder.newBuilder(repository.getName()).changesetId(result.getCsid()).build(), 1);

                                if (csHits.totalHits > 0)
                                {
                                    try
                                    {
                                        final ChangesetDocInfo docInfo = ChangesetDocInfo.fromSearchHit(indexSearcher, csHits.scoreDocs[0]);
                                        result.setAuthor(docInfo.getAuthor());
                                        result.setComment(docInfo.getCommitMessage());
                                        result.setDate(docInfo.getTimestamp());
                                    }
                                    catch (IOException e)
                                    {
                                        // A read failure here leaves the three fields unset but
                                        // does not stop the other results.
                                        Logs.APP_LOG.info("Could not fetch csid " + result.getCsid() + "from index ", e);
                                    }
                                }
                                else
                                {
                                    Logs.APP_LOG.debug("Search: no changeset found for csid " + result.getCsid());
                                }

                                return null;
                            }
                        });
            }
            catch (DbException e)
            {
                // When the metadata index cannot be opened, this result keeps no changeset details
                // and the loop moves on to the next result.
                Logs.APP_LOG.info("Could not open metadata index for repository " + repository.getName(), e);
            }
        }
    }

    @Override
    protected Sort getSort(SearchScope scope)
    {
        // Only TOWARDS_PAST gets an explicit sort, by revision date; any other order returns null
        // and no sort is given.
        return scope.getSortOrder() == SearchSortOrder.TOWARDS_PAST ? RevisionDocInfo.getDateSort() : null;
    }

    /**
     * Generates the highlights for all the results.
     *
     * @param results the list of results to generate highlights for
     */
    private void generateHighlights(List<DiffResult> results)
    {
        for (final DiffResult result: results)
        {
            for (final DiffResult.DiffFile file: result.getFiles())
            {
                file.generateHighlight();
            }
        }
    }

    /**
     * Parses revid as an integer key into the revision cache; for example "42" looks up file
     * revision 42. A non-numeric id such as "1.3" or a DbException yields null without logging.
     */
    private String findCvsCSID(RepositoryEngine repositoryEngine, String revid)
    {
        try
        {
            final FileRevision fr = repositoryEngine.getRevisionCache().getFileRevision(Integer.parseInt(revid));
            return fr.getChangeSetId();
        }
        catch (NumberFormatException e)
        {
        }
        catch (DbException e)
        {
        }

        return null;
    }
}
