/*
 * Base for queries that first find a set of string ids and then map each one to item ids through
 * an index entity. Subclasses supply the ids through search, and asItemSpace scans the index keys
 * for every id.
 */
package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.fisheye.infinitydb.BitSetItemSpace;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;

public abstract class BaseStringMatchingQuery3 extends Query3 {
    protected final _EntityClass index;

    protected BaseStringMatchingQuery3(_EntityClass index) {
        this.index = index;
    }

    protected _ItemSpace asItemSpace(QueryContext context) throws DbException {
        try {
            _ItemSpace source = context.getSource();
            SortedIntSet stringids = search(context);
            SortedIntSet revids = makeBitSet();

            _Cu cu = _Cu.alloc();
            // Visits every set bit in ascending order. An empty id set yields an empty item space.
            for (int strid = stringids.nextSetBit(0); strid >= 0; strid = stringids.nextSetBit(strid + 1)) {
                // One cu is reused, so it is cleared before each index entity and string id are
                // appended.
                cu.clear();
                cu.append(index).append(strid);

                int prefixLength = cu.length();
                while (source.next(cu, prefixLength)) {
                    // The long that follows the entity and string id prefix is the item id,
                    // narrowed to an int.
                    int revid = (int) cu.longAt(prefixLength);
                    revids.set(revid);
                }
            }

            return new BitSetItemSpace(revids);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    protected abstract SortedIntSet search(QueryContext context) throws IOException, DbException;
}
