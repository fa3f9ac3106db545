/*
 * Finds every item stored under an entity, whatever term the key holds. The key layout is the
 * entity, one term component, then the item's long, and the term component is skipped over while
 * scanning.
 */
package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.fisheye.infinitydb.BitSetItemSpace;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;

public class HasTermQuery3 extends Query3 {
    private final _Cu prefix;

    public HasTermQuery3(_EntityClass entity) {
        // The prefix is built once from the entity. It also serves as the query's identity in
        // toString, equals and hashCode.
        this.prefix = _Cu.alloc().append(entity);
    }

    protected _ItemSpace asItemSpace(QueryContext context) throws DbException {
        try {
            _ItemSpace source = context.getSource();
            // Each call begins a new cu from prefix, and its length limits next to keys under the
            // entity.
            _Cu cu = _Cu.alloc(prefix);
            int prefixLength = cu.length();
            SortedIntSet bs = makeBitSet();
            while (source.next(cu, prefixLength)) {
                // The term component after the prefix is skipped, and the long after it becomes
                // the set member once narrowed to an int.
                int valueOffset = cu.skipComponent(prefixLength);
                int val = (int) cu.longAt(valueOffset);
                bs.set(val);
            }
            return new BitSetItemSpace(bs);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void toString(StringBuffer s) {
        s.append("HasTerm(").append(prefix).append(")");
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HasTermQuery3 that = (HasTermQuery3) o;
        return prefix.equals(that.prefix);
    }

    public int hashCode() {
        return prefix.hashCode();
    }

}
