/*
 * Combines child queries with AND or OR, and the subclass picks the kind through isAnd.
 * asItemSpace reduces each clause to an item space and adds it to a single _AndSpace or _OrSpace.
 * In an AND, negated clauses are kept aside and added as excluded parts after all the positive
 * ones. The index reader requirements of every clause are gathered into the caller's sets.
 */
package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idbn9vw1p._AndOrSpace;
import com.evbevex.obfuscate.idbn9vw1p._AndSpace;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.evbevex.obfuscate.idbn9vw1p._OrSpace;

import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;

public abstract class BooleanQuery3 extends Query3 {
    private final List<Query3> clauses = new LinkedList<Query3>();

    /**
     * Null clauses are rejected. Returning this lets calls be chained.
     */
    public BooleanQuery3 addClause(Query3 clause) {
        if (clause == null) throw new IllegalArgumentException("clause was null");
        clauses.add(clause);
        return this;
    }

    public Query3 simplify() {
        // A container with only one clause can be discarded in favour of that clause.
        return clauses.size() == 1 ? clauses.get(0).simplify() : this;
    }

    protected void calculateRequiredPerRepoReaders(EnumSet<LuceneIndexes> requiredReaders) {
        for (Query3 clause : clauses) {
            clause.calculateRequiredPerRepoReaders(requiredReaders);
        }
    }

    protected void calculateRequiredCrossRepoReaders(EnumSet<CrossRepLuceneIndexes> requiredReaders) {
        for (Query3 clause : clauses) {
            clause.calculateRequiredCrossRepoReaders(requiredReaders);
        }
    }

    protected _ItemSpace asItemSpace(QueryContext context) throws DbException {
        // A lone clause is evaluated directly, with no AND or OR wrapper around it.
        if (clauses.size() == 1) {
            Query3 clause = clauses.get(0);
            return clause.simplify().asItemSpace(context);
        }

        _AndOrSpace andOr;
        andOr = isAnd() ? new _AndSpace() : new _OrSpace();

        LinkedList<_ItemSpace> negativeParts = new LinkedList<_ItemSpace>();

        for (Query3 clause : clauses) {
            clause = clause.simplify();

            boolean positive = true;
            // Only under AND are stacked NotQuery3 wrappers removed, flipping the polarity once
            // per layer, so Not(Not(x)) becomes a positive x. Under OR the NotQuery3 is left
            // intact and negates its own result.
            while (clause instanceof NotQuery3 && isAnd()) {
                NotQuery3 notClause = (NotQuery3) clause;
                clause = (notClause).getDelegate().simplify();
                positive = !positive;
            }
            _ItemSpace is = clause.asItemSpace(context);
            if (positive) {
                // A positive child of the same kind is flattened into this space by copying its
                // parts together with their polarity. A child of the other kind is added whole.
                if (isAnd() ? is instanceof _AndSpace : is instanceof _OrSpace) {
                    _AndOrSpace nested = (_AndOrSpace) is;
                    for (int j = 0; j < nested.size(); j++) {
                        andOr.add(nested.spaceAt(j), nested.isPositiveAt(j));
                    }
                } else {
                    andOr.add(is);
                }
            } else {
                negativeParts.add(is);
            }
        }
        // deal with an AND query which has all negative sub parts.
        if (andOr.size() == 0 && !negativeParts.isEmpty() && isAnd()) {
            // For And(Not(a), Not(b)), a is negated against all RevInfo items to become the
            // positive base, and b is then excluded from it. This way the AND always has a
            // positive part.
            _ItemSpace first = negativeParts.removeFirst();
            andOr.add(NotQuery3.negateItemSpace(context.getSource(), first));
        }
        // Negative parts are added only after every positive part is in place.
        for (_ItemSpace is : negativeParts) {
            andOr.add(is, false);
        }
        return andOr;
    }

    protected abstract boolean isAnd();

    public void toString(StringBuffer s) {
        s.append(isAnd() ? "And" : "Or").append("(");
        String sep = "";
        for (Query3 clause : clauses) {
            s.append(sep);
            s.append(clause);
            sep = ", ";
        }
        s.append(")");
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BooleanQuery3 that = (BooleanQuery3) o;
        // List equality depends on clause order. The getClass check keeps an And from equaling an
        // Or with the same clauses.
        return clauses.equals(that.clauses);
    }

    public int hashCode() {
        return clauses.hashCode();
    }
}
