package com.evbevex.fisheye.lucene;

import com.evbevex.fisheye.rep.DbException;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;

/**
 * Walks the terms of an index in order from a start term.
 */
public class TermVisitor {

    public interface Visitor {
        /**
         * @return false to stop the walk
         */
        boolean visit(Term t);
    }

    /**
     * Visits the terms of one field.
     */
    public static void visitTermDocs(IndexReader reader, final String field, final Visitor visitor) throws DbException {
        visitTermDocs(reader, field, "", new Visitor() {
            public boolean visit(Term t) {
                return field.equals(t.field()) && visitor.visit(t);
            }
        });
    }

    /**
     * Visits the terms from (field, startText) on, across later fields too, until the visitor
     * returns false or the terms run out.
     */
    public static void visitTermDocs(IndexReader reader, String field, String startText, Visitor visitor) throws DbException {
        try {
            TermEnum terms = reader.terms(new Term(field, startText));
            try {
                do {
                    Term t = terms.term();
                    if (t == null || !visitor.visit(t)) {
                        break;
                    }
                } while (terms.next());
            } finally {
                terms.close();
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }
}
