package com.evbevex.fisheye.lucene;

import com.evbevex.fisheye.rep.DbException;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;

/**
 * Walks the terms of one field from a start term, and the documents of each term.
 */
public class TermDocVistor {

    public interface Visitor {
        /**
         * @return false to skip the documents of this term
         */
        boolean visitTerm(Term t);

        /**
         * @return false to skip the remaining documents of the current term
         */
        boolean visitDoc(int docId);
    }

    /**
     * @param start the first term; the walk stays within its field
     * @param end   the term to stop before, or null to walk to the end of the field
     */
    public static void visitTermDocs(IndexReader reader, Term start, Term end, Visitor visitor) throws DbException {
        try {
            TermEnum terms = reader.terms(start);
            TermDocs docs = reader.termDocs();
            try {
                do {
                    Term t = terms.term();
                    if (t == null || !start.field().equals(t.field()) || (end != null && t.compareTo(end) >= 0)) {
                        break;
                    }
                    if (visitor.visitTerm(t)) {
                        docs.seek(terms);
                        while (docs.next() && visitor.visitDoc(docs.doc())) {
                        }
                    }
                } while (terms.next());
            } finally {
                docs.close();
                terms.close();
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }
}
