/*
 * Indexes four small documents in memory, each with a stored, untokenised revid and an analysed
 * contents field. The ids of documents whose contents hold parser go into a bit set, which is
 * given with the reader to LeftJoinQuery.makeRightEnum. The returned enumeration must yield the
 * revid of each matched document once, after reset.
 */
package com.evbevex.fisheye.lucene.join;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evbevex.fisheye.lucene.NonOrderedCollector;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.RAMDirectory;
import org.junit.Test;

/**
 * Text clauses of the query language find Lucene documents and join them to revision ids through
 * their "revid" terms (job: parse query-language, run its text clauses).
 */
public class LeftJoinQueryTest {

    @Test
    public void matchedDocumentsJoinToTheirDistinctRevids() throws Exception {
        RAMDirectory dir = new RAMDirectory();
        // WhitespaceAnalyzer splits text only at white space; the true argument creates a new
        // index in the directory.
        IndexWriter writer = new IndexWriter(dir, new WhitespaceAnalyzer(), true, IndexWriter.MaxFieldLength.UNLIMITED);
        add(writer, "7", "fix the parser");
        add(writer, "3", "add parser tests");
        add(writer, "5", "unrelated change");
        add(writer, "3", "parser again");
        writer.close();

        IndexReader reader = IndexReader.open(dir, true);
        IndexSearcher searcher = new IndexSearcher(reader);
        // The bit set is indexed by document number, so it is sized by maxDoc; the collector only
        // records which documents matched.
        final BitSet docs = new BitSet(reader.maxDoc());
        searcher.search(new TermQuery(new Term("contents", "parser")), new NonOrderedCollector() {
            public void collectDocId(int doc) {
                docs.set(doc);
            }
        });

        // Three documents match, two with revid 3 and one with 7, so 3 and 7 are expected once
        // each.
        RightJoinEnum revids = LeftJoinQuery.makeRightEnum(docs, reader, "revid");
        // reset comes before the first hasNext.
        revids.reset();
        List<String> found = new ArrayList<String>();
        while (revids.hasNext()) {
            found.add(revids.term().text());
        }
        // each revision once, in term order; revision 5 did not match
        assertEquals(2, found.size());
        assertEquals("3", found.get(0));
        assertEquals("7", found.get(1));
        assertFalse(revids.hasNext());
        reader.close();
    }

    /**
     * NOT_ANALYZED keeps revid as a single term equal to the given string; contents is analysed
     * for searching but not stored.
     */
    private static void add(IndexWriter writer, String revid, String text) throws Exception {
        Document doc = new Document();
        doc.add(new Field("revid", revid, Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field("contents", text, Field.Store.NO, Field.Index.ANALYZED));
        writer.addDocument(doc);
    }
}
