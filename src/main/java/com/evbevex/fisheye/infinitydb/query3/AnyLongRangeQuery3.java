/*
 * Collects the int values stored under keys of the form entity, long key, value whose long key
 * falls between startPK and endPK. Each bound is inclusive or exclusive according to its flag. The
 * scan starts at the start key and stops at the first key past the end bound, so it depends on the
 * source yielding keys in ascending order of that long.
 */
package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.fisheye.infinitydb.BitSetItemSpace;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;

/**
 * Find any items which are of a certain type and have a number between two values
 */
public class AnyLongRangeQuery3 extends Query3 {
    private final _EntityClass entity;
    private final long startPK;
    private final long endPK;
    private final boolean incStart;
    private final boolean incEnd;

    public AnyLongRangeQuery3(_EntityClass entity, long startPk, boolean incStart, long endPk, boolean incEnd) {
        this.entity = entity;
        this.startPK = startPk;
        this.endPK = endPk;
        this.incStart = incStart;
        this.incEnd = incEnd;
    }

    protected _ItemSpace asItemSpace(QueryContext context) throws DbException {
        try {
            _ItemSpace source = context.getSource();
            SortedIntSet bs = makeBitSet();
            _Cu cursor = _Cu.alloc();
            // prefixLength covers only the entity, so next may move the cursor past the appended
            // start value but never out of the entity's keys.
            cursor.append(entity);
            int prefixLength = cursor.length();
            cursor.append(startPK);

            // Each key is read as the entity class, then the long key, then a long whose low 32
            // bits become the set member.
            while (source.next(cursor, prefixLength)) {
                int offset = cursor.skipEntityClass(0);
                long pk = cursor.longAt(offset);
                offset = cursor.skipLong(offset);
                int val = (int) cursor.longAt(offset);

                // With startPK 5 and incStart false, endPK 9 and incEnd true, the key 5 is
                // skipped, 6 through 9 are set, and 10 stops the loop. Only the start key is
                // skipped; every key after the end bound ends the scan.
                if (pk == startPK && !incStart) continue;
                if (pk > endPK) break;
                if (pk == endPK && !incEnd) break;
                bs.set(val);
            }
            return new BitSetItemSpace(bs);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }


    public void toString(StringBuffer s) {
        s.append("AnyLongRange(").append(entity).append(",");
        s.append(startPK).append(", ").append(incStart);
        s.append(", ").append(endPK).append(", ").append(incEnd);
        s.append(")");
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AnyLongRangeQuery3 that = (AnyLongRangeQuery3) o;

        if (endPK != that.endPK) return false;
        if (incEnd != that.incEnd) return false;
        if (incStart != that.incStart) return false;
        if (startPK != that.startPK) return false;
        if (!entity.equals(that.entity)) return false;

        return true;
    }

    public int hashCode() {
        int result;
        result = entity.hashCode();
        // Each long is folded to an int by XORing its upper 32 bits into its lower 32.
        result = 29 * result + (int) (startPK ^ (startPK >>> 32));
        result = 29 * result + (int) (endPK ^ (endPK >>> 32));
        result = 29 * result + (incStart ? 1 : 0);
        result = 29 * result + (incEnd ? 1 : 0);
        return result;
    }
}
