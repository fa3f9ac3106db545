/*
 * Holds an ordered list of sub-clauses and one flag chosen by the subclass through the protected
 * constructor: true joins them with "and", false with "or". A visitor receives the whole node and
 * walks the sub-clauses itself through the iterator. toString writes them in insertion order, and
 * equality compares that text, so the same sub-clauses added in another order give unequal
 * clauses.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.search.ClauseVisitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Sub-clauses joined by "and" (all required) or by "or".
 */
public abstract class BoolClause extends Clause {
    private final List<Clause> clauses = new ArrayList<Clause>();
    private final boolean required;

    protected BoolClause(boolean required) {
        this.required = required;
    }

    public void addClause(Clause clause) {
        clauses.add(clause);
    }

    public int getNumSubClases() {
        return clauses.size();
    }

    public Iterator getSubClauses() {
        return clauses.iterator();
    }

    public boolean isRequired() {
        return required;
    }

    public void accept(ClauseVisitor visitor) throws DbException, IOException {
        visitor.visitBoolClause(this);
    }

    /**
     * A single sub-clause is written as it is; several are joined and put in parentheses.
     */
    void toString(StringBuffer buf) {
        // A single sub-clause is written bare so "(a)" never appears; with no sub-clauses the loop
        // adds nothing and the output is just "()".
        if (clauses.size() == 1) {
            clauses.get(0).toString(buf);
            return;
        }
        buf.append('(');
        String sep = "";
        for (Clause clause : clauses) {
            buf.append(sep);
            clause.toString(buf);
            // The separator is set only after the first sub-clause is written, so it falls between
            // sub-clauses: a, b, c with required false gives "(a or b or c)".
            sep = required ? " and " : " or ";
        }
        buf.append(')');
    }
}
