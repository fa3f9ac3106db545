/*
 * Adds a branch-name lookup on top of the inherited searches. findRecentlyModifiedBranches opens a
 * connection on the cross-repository index and runs a branch query for one repository and name
 * prefix on the METADATA index. It sorts the hits by their last-modified field, turns each hit
 * into its branch name in that order, and returns the names with the total hit count. The work
 * happens inside the searcher callback, so the searcher is only used while the connection holds
 * it.
 */
package com.evbevex.fisheye.rep;

import com.atlassian.fisheye.model.managers.ChangesetCommentManager;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.crossrepo.BranchDocInfo;
import com.evbevex.fisheye.crossrepo.BranchQueryBuilder;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;

/**
 * The cross-repository searcher the application runs with: the searches of
 * {@link CrossRepositorySearcher} plus the branch lookups the changelog's autocomplete offers.
 * Declared in applicationContext.xml under the name "crossRepositorySearcher".
 */
public class DefaultCrossRepositorySearcher extends CrossRepositorySearcher {

    /**
     * The same index the superclass receives; it is kept here because the branch lookup opens its
     * own connection on it.
     */
    private final CrossRepLuceneIndex crossRepLuceneIndex;

    public DefaultCrossRepositorySearcher(UserManager userManager, RepositoryManager repositoryManager, ChangesetCommentManager changesetCommentManager,
                                          CommitterUserMappingManager committerMappingManager, CrossRepLuceneIndex crossRepLuceneIndex) {
        super(userManager, repositoryManager, changesetCommentManager, committerMappingManager, crossRepLuceneIndex);
        this.crossRepLuceneIndex = crossRepLuceneIndex;
    }

    /**
     * The branches of the repository whose name starts with the text typed, most recently
     * changed first.
     *
     * @return the number of branches matching and the names of the first {@code limit} of them
     */
    public Pair<Integer, List<String>> findRecentlyModifiedBranches(final String repName, final String query, final int limit)
            throws DbException {
        LuceneConnection<CrossRepLuceneIndexes> connection = crossRepLuceneIndex.getConnection();
        return connection.withIndexSearcher(CrossRepLuceneIndexes.METADATA,
                new LuceneConnection.IndexSearcherAction<Pair<Integer, List<String>>>() {
                    public Pair<Integer, List<String>> perform(IndexSearcher searcher) throws IOException, DbException {
                        // The reverse flag is true, so the largest FLD_LAST_MODIFIED values,
                        // compared as longs, come first.
                        Sort newestFirst = new Sort(new SortField(BranchDocInfo.FLD_LAST_MODIFIED, SortField.LONG, true));
                        // Math.max keeps the requested hit count at 1 or more. A limit of 0
                        // therefore still returns one name: with 5 matches it gives (5, [most
                        // recent branch]).
                        TopDocs hits = searcher.search(
                                BranchQueryBuilder.newInstance().withRepo(repName).withPrefix(query).build(),
                                null, Math.max(1, limit), newestFirst);
                        List<String> branches = new ArrayList<String>();
                        for (ScoreDoc hit : hits.scoreDocs) {
                            // Each hit's stored document is converted on its own, and the list
                            // keeps the order of the sort.
                            branches.add(BranchDocInfo.CONVERTER.convert(searcher, hit).getBranch());
                        }
                        // totalHits counts every match, not only those returned. For example, 40
                        // matching branches with limit 10 give (40, ten names).
                        return new Pair<Integer, List<String>>(hits.totalHits, branches);
                    }
                });
    }
}
