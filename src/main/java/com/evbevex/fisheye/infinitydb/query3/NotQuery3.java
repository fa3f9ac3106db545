/*
 * Complements the items of a wrapped query against all items under CommonSchema.RevInfo.ENTITY.
 * The result is an _AndSpace that holds that full space as its positive part and the wrapped
 * result as its excluded part. BooleanQuery3 unwraps these queries under AND and calls
 * negateItemSpace directly for an AND made only of negated clauses.
 */
package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.obfuscate.idbn9vw1p._AndSpace;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityItemSpace;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.util.EnumSet;

public class NotQuery3 extends Query3 {
    private final Query3 delegate;

    public NotQuery3(Query3 delegate) {
        this.delegate = delegate;
    }

    /**
     * Exposes the wrapped query so an enclosing AND can remove the negation and exclude the
     * delegate's space itself.
     */
    public Query3 getDelegate() { return delegate; }

    /**
     * Readers needed by the wrapped query are still reported, because its search still runs in
     * order to be excluded.
     */
    protected void calculateRequiredPerRepoReaders(EnumSet<LuceneIndexes> requiredReaders) {
        delegate.calculateRequiredPerRepoReaders(requiredReaders);
    }

    protected void calculateRequiredCrossRepoReaders(EnumSet<CrossRepLuceneIndexes> requiredReaders) {
        delegate.calculateRequiredCrossRepoReaders(requiredReaders);
    }

    protected _ItemSpace asItemSpace(QueryContext context) throws DbException {
        _ItemSpace neg = delegate.asItemSpace(context);
        return negateItemSpace(context.getSource(), neg);
    }

    /**
     * Static so callers can negate an item space they already hold without building a NotQuery3.
     * The universe is every item under the RevInfo entity in source, and neg is added with
     * positive set to false.
     */
    public static _ItemSpace negateItemSpace(_ItemSpace source, _ItemSpace neg) {
        // Need to use an AndSpace and exclude the items that match
        _Cu posPrefix = _Cu.alloc();
        posPrefix.append(CommonSchema.RevInfo.ENTITY);
        _ItemSpace pos = new _EntityItemSpace(source, posPrefix);
        _AndSpace result = new _AndSpace();
        result.add(pos);
        result.add(neg, false);
        return result;
    }

    public void toString(StringBuffer s) {
        s.append("Not(").append(delegate).append(")");
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NotQuery3 notQuery3 = (NotQuery3) o;
        return delegate.equals(notQuery3.delegate);
    }

    public int hashCode() {
        return delegate.hashCode();
    }
}
