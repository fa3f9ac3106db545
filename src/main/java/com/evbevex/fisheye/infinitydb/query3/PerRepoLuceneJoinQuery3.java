/*
 * Runs a Lucene query against one per-repository index and returns the matched documents' "revid"
 * field values as item ids. Unlike the cross-repository join, no database lookup follows, because
 * each term's text is parsed straight into an int. calculateRequiredPerRepoReaders reports the
 * index that asItemSpace fetches from the context's searchers.
 */
package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.fisheye.infinitydb.BitSetItemSpace;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.lucene.NonOrderedCollector;
import com.evbevex.fisheye.lucene.join.LeftJoinQuery;
import com.evbevex.fisheye.lucene.join.RightJoinEnum;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;
import java.util.BitSet;
import java.util.EnumSet;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

public class PerRepoLuceneJoinQuery3 extends Query3 {
    private final Query luceneQuery;
    private final LuceneIndexes requiredIndex;

    public PerRepoLuceneJoinQuery3(Query luceneQuery, LuceneIndexes requiredIndex) {
        this.luceneQuery = luceneQuery;
        this.requiredIndex = requiredIndex;
    }

    /**
     * Adds requiredIndex to the per-repository set, under the same key that asItemSpace looks the
     * searcher up by.
     */
    protected void calculateRequiredPerRepoReaders(EnumSet<LuceneIndexes> requiredReaders) {
        requiredReaders.add(requiredIndex);
    }

    protected _ItemSpace asItemSpace(QueryContext context) throws DbException {
        try {
            IndexSearcher indexSearcher = (IndexSearcher) context.getIndexSearchers().get(requiredIndex);
            IndexReader indexReader = indexSearcher.getIndexReader();

            // Every matching document is marked in a BitSet sized to maxDoc, and match order plays
            // no part.
            final BitSet docids = new BitSet(indexReader.maxDoc());

            indexSearcher.search(luceneQuery, new NonOrderedCollector() {
                public void collectDocId(int doc) {
                    docids.set(doc);
                }
            });

            // Joins the matched documents onto their "revid" terms, and the enum is reset before
            // it is walked.
            RightJoinEnum revidEnum = LeftJoinQuery.makeRightEnum(docids, indexReader, "revid");

            revidEnum.reset();
            SortedIntSet revids = makeBitSet();
            while (revidEnum.hasNext()) {
                Term term = revidEnum.term();
                // Each term's text is parsed as a decimal int. Text that does not parse makes
                // Integer.parseInt throw NumberFormatException, which the IOException handler does
                // not catch.
                revids.set(Integer.parseInt(term.text()));
            }

            return new BitSetItemSpace(revids);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void toString(StringBuffer s) {
        s.append("Lucene(").append(luceneQuery).append(")");
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PerRepoLuceneJoinQuery3 that = (PerRepoLuceneJoinQuery3) o;
        if (requiredIndex != that.requiredIndex) return false;
        if (!luceneQuery.equals(that.luceneQuery)) return false;
        return true;
    }

    public int hashCode() {
        int result = luceneQuery.hashCode();
        result = 29 * result + requiredIndex.hashCode();
        return result;
    }

}
