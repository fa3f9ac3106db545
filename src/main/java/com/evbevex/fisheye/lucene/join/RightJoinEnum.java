package com.evbevex.fisheye.lucene.join;

import java.util.List;

import org.apache.lucene.index.Term;

/**
 * The distinct terms of one field over a set of documents, in term order: the right-hand side of
 * a join from Lucene documents to another store. Call {@link #reset} before walking it with
 * {@link #hasNext} and {@link #term}.
 */
public class RightJoinEnum {
    private final List<Term> terms;
    private int next;
    private Term current;

    RightJoinEnum(List<Term> terms) {
        this.terms = terms;
    }

    public void reset() {
        next = 0;
        current = null;
    }

    /**
     * Moves to the next term.
     *
     * @return false when there is none
     */
    public boolean hasNext() {
        if (next >= terms.size()) {
            current = null;
            return false;
        }
        current = terms.get(next++);
        return true;
    }

    /** @return the term moved to by the last {@link #hasNext} */
    public Term term() {
        return current;
    }

    public int size() {
        return terms.size();
    }
}
