/*
 * Builds the Lucene query for searching changesets by commit message or changeset id across the
 * repositories in a search scope, and turns the hits into ChangesetResult objects. generateQuery
 * can narrow the search to the committer names mapped to the scope's user, and returns an empty
 * query when that user has no mappings. buildSearchResults reads each in-scope hit's stored
 * changeset data, drops hits from repositories the scope cannot resolve, and adds highlighted text
 * when the scope asks for it. getSort takes the ordering from the scope's sort order.
 */
package com.atlassian.fecru.search.changesets;

import com.atlassian.fecru.search.common.SearchUtils;
import com.atlassian.fecru.search.common.api.QuickSearcher;
import com.atlassian.fecru.search.common.api.SearchResults;
import com.atlassian.fecru.search.common.api.SearchScope;
import com.atlassian.fecru.search.common.api.SearchType;
import com.atlassian.fecru.search.common.lucene.CrossRepoSearcher;
import com.atlassian.fecru.search.common.lucene.CrossRepoSearcherState;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.plugin.web.helpers.WikiRenderer;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.crossrepo.ChangesetDocInfo;
import com.evbevex.fisheye.crossrepo.ChangesetQueryBuilder;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.searcher.PayloadIndexSearcher;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.syntax.LinkerService;
import com.evbevex.fisheye.user.UserManager;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CommitMessageSearcher extends CrossRepoSearcher<ChangesetResult> implements QuickSearcher<ChangesetResult> {
    private final CommitMessageHighlighter highlighter;
    private final CommitterUserMappingManager userMappingManager;
    private final UserManager userManager;

    @Autowired
    public CommitMessageSearcher(WikiRenderer wikiRenderer, LinkerService linkerService, RootConfig rootConfig,
                                 CrossRepLuceneIndex crossRepLuceneIndex, RepositoryManager repositoryManager,
                                 CommitterUserMappingManager userMappingManager, UserManager userManager) {
        // Ties this searcher to the changeset-comments search type and the METADATA
        // cross-repository index.
        super(SearchType.CHANGESET_COMMENTS, CrossRepLuceneIndexes.METADATA, repositoryManager, crossRepLuceneIndex);
        this.userMappingManager = userMappingManager;
        this.userManager = userManager;
        // The highlighter is built here from the injected rendering services rather than injected
        // itself.
        this.highlighter = new CommitMessageHighlighter(wikiRenderer, linkerService, rootConfig);
    }

    @Override
    protected Query generateQuery(String query, PayloadIndexSearcher<CrossRepoSearcherState> searcher,
                                  SearchScope searchScope, CrossRepoSearcherState state) {
        // Stays empty when the scope names no user or the name does not resolve to an active user,
        // and is then passed unchanged to withCommitters.
        Multimap<String, String> committers = ImmutableMultimap.of();
        final String userName = searchScope.getUser();
        if (!Strings.isNullOrEmpty(userName)) {
            final User user = userManager.getActiveUser(userName);
            if (user != null) {
                // With exactly one repository, only that repository's committer mappings are
                // fetched and keyed by its name; with any other count, the user's mappings for all
                // repositories are fetched.
                if (searchScope.getRepositories().size() == 1) {
                    final String repoName = searchScope.getRepositories().get(0).getName();
                    final List<String> repoMappings = userMappingManager.getAllCommittersForUserInRep(repoName, userName);
                    committers = new ImmutableListMultimap.Builder<String, String>().putAll(repoName, repoMappings).build();
                } else {
                    committers = userMappingManager.getAllCommittersForUser(userName);
                }
                // An active user with no committer mappings gets an empty BooleanQuery, which
                // matches no documents, so the search yields zero hits instead of running without
                // a committer filter.
                if (committers.isEmpty()) {
                    Logs.APP_LOG.debug("Aborting search. No committer mappings for user " + userName);
                    // let's return an empty query to fail fast and hard
                    return new BooleanQuery();
                }
            }
        }
        // The same user text is passed as both the changeset-id pattern and the comment pattern,
        // so a hit on either one matches.
        return ChangesetQueryBuilder.newCrossRepoBuilder()
                .changesetsOnly()
                .lastModifiedIn(searchScope.getTimeBucket())
                .outOfRepos(state.getIncludeRepos(), state.getExcludeRepos())
                .withChangeSetIdOrCommentMatching(query, query, true)
                .withCommitters(committers)
                .boostByRecency()
                .build();
    }

    @Override
    protected SearchResults<ChangesetResult> buildSearchResults(TopDocs topDocs, SearchScope searchScope,
                                                                PayloadIndexSearcher<CrossRepoSearcherState> searcher,
                                                                String queryText, Query query) {

        // The scope length only sets the initial capacity; the list grows if more hits are in
        // scope.
        final List<ChangesetResult> results = new ArrayList<ChangesetResult>(searchScope.length());
        // The index i is the hit's rank in topDocs, and only ranks accepted by inScope(i) have
        // their documents loaded.
        for (int i = 0; i < topDocs.scoreDocs.length; i++) {
            ScoreDoc hit = topDocs.scoreDocs[i];
            try {
                if (searchScope.inScope(i)) {
                    final ChangesetDocInfo doc = ChangesetDocInfo.fromSearchHit(searcher, hit);
                    final String repository = doc.getRepository();
                    final RepositoryHandle handle = searchScope.getRepositoryForName(repository);
                    // A hit from a repository the scope cannot resolve is skipped, but
                    // topDocs.totalHits still counts it.
                    if (handle == null) {
                        Logs.APP_LOG.debug("Omitting result: " + doc.getChangesetId() + ", as it came from an unknown handle " + repository);
                    } else {
                        final String author = doc.getAuthor();
                        final String comment = doc.getCommitMessage();
                        final Date date = doc.getTimestamp();

                        String displayCsid = SearchUtils.getDisplayId(handle.getCfg().getRepositoryType(), doc.getChangesetId());
                        final ChangesetResult result = new ChangesetResult(repository, doc.getChangesetId(), displayCsid);
                        result.setAuthor(author);
                        result.setDate(date);
                        result.setComment(comment);
                        // The display id is highlighted without wiki syntax, while the comment
                        // uses wiki syntax only when the highlighter reports it for this
                        // repository and commit date.
                        if (searchScope.isHighlights()) {
                            result.setHighlightedDisplayCsid(highlighter.highlight(displayCsid, queryText, repository, false));
                            if (result.getComment() != null) {
                                result.setHighlightedComment(highlighter.highlight(comment, queryText, repository, highlighter.isWikiSyntax(handle, date)));
                            }
                        }
                        results.add(result);
                    }
                }
            } catch (IOException e) {
                // A failed document read drops only this hit, and the loop goes on with the next
                // one.
                Logs.APP_LOG.error("Could not fetch result from index: doc ID " + hit.doc, e);
            }
        }
        // The total comes from topDocs.totalHits, not from results.size(), so it can be larger
        // than the list it is returned with.
        return new SearchResults<ChangesetResult>(topDocs.totalHits, results, getType());
    }

    @Override
    protected Sort getSort(SearchScope searchScope) {
        return searchScope.getSortOrder().getLuceneSort();
    }
}
