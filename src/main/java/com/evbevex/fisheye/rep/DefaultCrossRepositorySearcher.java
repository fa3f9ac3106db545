package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.crossrepo.BranchDocInfo;
import com.evbevex.fisheye.crossrepo.BranchQueryBuilder;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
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
 * Searches the cross-repository index for what the changelog's autocomplete offers.
 */
public class DefaultCrossRepositorySearcher {

    /**
     * The branches of the repository whose name starts with the text typed, most recently
     * changed first.
     *
     * @return the number of branches matching and the names of the first {@code limit} of them
     */
    public Pair<Integer, List<String>> findRecentlyModifiedBranches(final String repName, final String query, final int limit)
            throws DbException {
        LuceneConnection<CrossRepLuceneIndexes> connection = AppConfig.getsConfig().getCrossRepLuceneIndex().getConnection();
        return connection.withIndexSearcher(CrossRepLuceneIndexes.METADATA,
                new LuceneConnection.IndexSearcherAction<Pair<Integer, List<String>>>() {
                    public Pair<Integer, List<String>> perform(IndexSearcher searcher) throws IOException, DbException {
                        Sort newestFirst = new Sort(new SortField(BranchDocInfo.FLD_LAST_MODIFIED, SortField.LONG, true));
                        TopDocs hits = searcher.search(
                                BranchQueryBuilder.newInstance().withRepo(repName).withPrefix(query).build(),
                                null, Math.max(1, limit), newestFirst);
                        List<String> branches = new ArrayList<String>();
                        for (ScoreDoc hit : hits.scoreDocs) {
                            branches.add(BranchDocInfo.CONVERTER.convert(searcher, hit).getBranch());
                        }
                        return new Pair<Integer, List<String>>(hits.totalHits, branches);
                    }
                });
    }
}
