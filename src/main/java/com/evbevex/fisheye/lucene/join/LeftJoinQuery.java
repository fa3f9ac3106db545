package com.evbevex.fisheye.lucene.join;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;

/**
 * Joins matched Lucene documents to the values of one of their fields.
 */
public class LeftJoinQuery {

    /**
     * @param docids the matched documents
     * @param field  the field whose values are joined on (e.g. "revid" or "csid")
     * @return the distinct terms of the field that occur in at least one matched document
     */
    public static RightJoinEnum makeRightEnum(BitSet docids, IndexReader reader, String field) throws IOException {
        List<Term> result = new ArrayList<Term>();
        if (!docids.isEmpty()) {
            TermEnum terms = reader.terms(new Term(field, ""));
            TermDocs docs = reader.termDocs();
            try {
                do {
                    Term t = terms.term();
                    if (t == null || !field.equals(t.field())) {
                        break;
                    }
                    docs.seek(terms);
                    while (docs.next()) {
                        if (docids.get(docs.doc())) {
                            result.add(t);
                            break;
                        }
                    }
                } while (terms.next());
            } finally {
                docs.close();
                terms.close();
            }
        }
        return new RightJoinEnum(result);
    }
}
