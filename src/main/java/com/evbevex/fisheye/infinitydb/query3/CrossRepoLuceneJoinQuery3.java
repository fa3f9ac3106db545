/*
 * Runs a Lucene query against one cross-repository index and turns the matching documents into
 * item ids. The documents are joined to their "csid" terms, and each term's text is then looked up
 * under the E_CSID_TO_REVID keys of the source. calculateRequiredCrossRepoReaders reports the
 * index that asItemSpace later fetches from the context's searchers.
 */
package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.fisheye.infinitydb.BitSetItemSpace;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.NonOrderedCollector;
import com.evbevex.fisheye.lucene.join.LeftJoinQuery;
import com.evbevex.fisheye.lucene.join.RightJoinEnum;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.util.bitset.SegmentedIntSet;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;
import java.util.BitSet;
import java.util.EnumSet;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

public class CrossRepoLuceneJoinQuery3 extends Query3 {
    private final Query luceneQuery;
    private final CrossRepLuceneIndexes requiredIndex;

    public CrossRepoLuceneJoinQuery3(Query luceneQuery, CrossRepLuceneIndexes requiredIndex) {
        this.luceneQuery = luceneQuery;
        this.requiredIndex = requiredIndex;
    }

    protected void calculateRequiredCrossRepoReaders(EnumSet<CrossRepLuceneIndexes> requiredReaders) {
        // Adds the same key that asItemSpace uses to fetch its searcher, so it takes part in the
        // set of readers gathered across the query tree.
        requiredReaders.add(requiredIndex);
    }

    protected _ItemSpace asItemSpace(QueryContext context) throws DbException {
        try {
            // The searcher map is keyed by requiredIndex, and its value is cast to IndexSearcher.
            IndexSearcher indexSearcher = (IndexSearcher) context.getIndexSearchers().get(requiredIndex);
            IndexReader indexReader = indexSearcher.getIndexReader();

            // The bit set is sized to maxDoc, so every document id the index can return fits
            // without growing it.
            final BitSet docids = new BitSet(indexReader.maxDoc());

            indexSearcher.search(luceneQuery, new NonOrderedCollector() {
                public void collectDocId(int doc) {
                    docids.set(doc);
                }
            });

            // Builds the join from the matched documents onto the values of their "csid" field.
            final RightJoinEnum csidEnum = LeftJoinQuery.makeRightEnum(docids, indexReader, "csid");
            final SortedIntSet revIds = getRevIds(context.getSource(), csidEnum);

            return new BitSetItemSpace(revIds);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    private SortedIntSet getRevIds(_ItemSpace db, RightJoinEnum csIds) throws IOException {
        // The enum is reset before it is walked.
        csIds.reset();
        SortedIntSet result = new SegmentedIntSet();
        // keyLength marks the end of the entity prefix. Each csid text is appended after it, and
        // every long that follows that text becomes a result id.
        _Cu cu = _Cu.alloc().append(CommonSchema.E_CSID_TO_REVID);
        int keyLength = cu.length();
        while (csIds.hasNext()) {
            cu.append(csIds.term().text());
            int csKeyLength = cu.length();
            while (db.next(cu, csKeyLength)) {
                int revId = (int) cu.longAt(csKeyLength);
                result.set(revId);
            }
            // Cutting the key back to the entity prefix keeps one csid from being appended onto
            // the previous one.
            cu.setLength(keyLength);
        }
        return result;
    }

    public void toString(StringBuffer s) {
        s.append("Lucene(").append(luceneQuery).append(")");
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CrossRepoLuceneJoinQuery3 that = (CrossRepoLuceneJoinQuery3) o;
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
