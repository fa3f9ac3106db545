/*
 * Marks in a bit set every document that has any term in the field. It walks the field's terms in
 * the index's term order and sets each term's documents. Equality and hash go by the field alone.
 */
package com.evbevex.fisheye.lucene;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.Filter;
import org.apache.lucene.util.OpenBitSet;

/**
 * Passes the documents that have at least one term in a field.
 */
public class HasTermFilter extends Filter {
    private final String field;

    public HasTermFilter(String field) {
        this.field = field;
    }

    public DocIdSet getDocIdSet(IndexReader reader) throws IOException {
        OpenBitSet bits = new OpenBitSet(reader.maxDoc());
        // The enum starts at the first term not before the given one. That term may belong to a
        // later field, or be null when no term follows.
        TermEnum terms = reader.terms(new Term(field, ""));
        TermDocs docs = reader.termDocs();
        try {
            do {
                Term t = terms.term();
                // Terms are sorted by field first, so a term of another field, or null, ends this
                // field's run.
                if (t == null || !field.equals(t.field())) {
                    break;
                }
                // Points the shared TermDocs at the documents of the enum's current term.
                docs.seek(terms);
                while (docs.next()) {
                    bits.set(docs.doc());
                }
            } while (terms.next());
        } finally {
            docs.close();
            terms.close();
        }
        return bits;
    }

    public boolean equals(Object o) {
        return o instanceof HasTermFilter && field.equals(((HasTermFilter) o).field);
    }

    public int hashCode() {
        return field.hashCode();
    }

    public String toString() {
        return "HasTerm(" + field + ")";
    }
}
