/*
 * Collects items of one entity whose keys fall in a range bounded by two optional keys. Items are
 * read through an _EntityItemSpace over the source, and the leading long of each key, narrowed to
 * an int, is set in the result. A null start or end leaves that side of the range open.
 */
package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.fisheye.infinitydb.BitSetItemSpace;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._EntityItemSpace;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;

public class EntityRangeQuery3 extends Query3 {
    private final _EntityClass entity;
    private final _Cu start;
    private final _Cu end;

    public EntityRangeQuery3(_EntityClass entity, _Cu start, _Cu end) {
        this.entity = entity;
        this.start = start;
        this.end = end;
    }

    protected _ItemSpace asItemSpace(QueryContext context) throws DbException {
        _EntityItemSpace entitySpace = new _EntityItemSpace(context.getSource(), _Cu.alloc(entity));
        try {
            SortedIntSet bs = makeBitSet();
            _Cu cu = _Cu.alloc();
            // With a start key, the scan begins from start with decrementSuffix(0) applied. With a
            // null start, it begins from an empty cu and covers the entity from its first key.
            if (start != null) {
                cu.append(start);
                cu.decrementSuffix(0);
            }

            while (entitySpace.next(cu)) {
                // The end bound is exclusive: a key that compares equal to end stops the scan. A
                // null end scans to the last key of the entity.
                if (end != null && cu.compare(end) >= 0) {
                    break;
                }
                // The leading long of the key is narrowed to an int and used as the set member.
                int val = (int) cu.longAt(0);
                bs.set(val);
            }
            return new BitSetItemSpace(bs);
        }catch (IOException e) {
            throw new DbException(e);
        }
    }


    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EntityRangeQuery3 that = (EntityRangeQuery3) o;

        // Start and end may be null, so each is compared with a null-aware check.
        if (end == null ? that.end != null : !end.equals(that.end)) return false;
        if (!entity.equals(that.entity)) return false;
        if (start == null ? that.start != null : !start.equals(that.start)) return false;

        return true;
    }

    public int hashCode() {
        int result;
        result = entity.hashCode();
        result = 31 * result + (start != null ? start.hashCode() : 0);
        result = 31 * result + (end != null ? end.hashCode() : 0);
        return result;
    }

    public void toString(StringBuffer s) {
        s.append("EntityRange(").append(entity).append(",").append(start).append(",");
        s.append(end).append(")");
    }
}
