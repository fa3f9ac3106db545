/*
 * Builds an in-memory item space of term postings and revision attributes, wraps it in term
 * subspaces and an entity space, and checks which items AND, OR, negated bit-set and entity spaces
 * yield going forward and backward. The readers take the long at offset 0, so each subspace yields
 * its keys with the prefix removed.
 */
package com.evbevex.obfuscate.idbn9vw1p;

import com.evbevex.fisheye.infinitydb.BitSetItemSpace;
import com.evbevex.fisheye.util.bitset.SegmentedIntSet;
import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertEquals;

/**
 * The item spaces the queries are evaluated with: subspaces, entity spaces,
 * bit sets, and their AND / OR / NOT combinations.
 */
public class QuerySpacesTest {
    private static final _EntityClass TERM = new _EntityClass(102);
    private static final _EntityClass REV = new _EntityClass(100);
    private static final _Attribute KEY = new _Attribute(1);

    /**
     * Starts from an empty key so the first next() yields the first item.
     */
    private static String items(_ItemSpace space) throws IOException {
        StringBuilder sb = new StringBuilder();
        _Cu cu = _Cu.alloc();
        while (space.next(cu))
            sb.append(cu.longAt(0)).append(' ');
        return sb.toString().trim();
    }

    /**
     * Posting keys are TERM, term, revid; x holds 1 3 5 7 9000 and y holds 3 4 5 9000. Revision 3
     * gets a second attribute so the entity space must still list it once.
     */
    private static _VolatileItemSpace source() {
        _VolatileItemSpace db = new _VolatileItemSpace();
        for (long revid : new long[] {1, 3, 5, 7, 9000})
            db.insert(_Cu.alloc().append(TERM).append("x").append(revid));
        for (long revid : new long[] {3, 4, 5, 9000})
            db.insert(_Cu.alloc().append(TERM).append("y").append(revid));
        for (long revid : new long[] {2, 3, 8})
            db.insert(_Cu.alloc().append(REV).append(revid).append(KEY).append("k" + revid));
        db.insert(_Cu.alloc().append(REV).append(3L).append(new _Attribute(2)).append(1L));
        return db;
    }

    private static _ItemSpace term(_ItemSpace db, String term) {
        return new _ItemSubspace(db, _Cu.alloc().append(TERM).append(term));
    }

    @Test
    public void andOrAndNotCombineTheTermSubspaces() throws IOException {
        _VolatileItemSpace db = source();
        // AND keeps the revids found under both terms, 3 5 9000; OR keeps those under either.
        assertEquals("3 5 9000", items(new _AndSpace().add(term(db, "x")).add(term(db, "y"))));
        assertEquals("1 3 4 5 7 9000", items(new _OrSpace().add(term(db, "x")).add(term(db, "y"))));

        SegmentedIntSet bs = new SegmentedIntSet();
        bs.set(5);
        bs.set(9000);
        // Passing false excludes the bit set, so x minus {5, 9000} leaves 1 3 7.
        _AndOrSpace and = new _AndSpace().add(term(db, "x")).add(new BitSetItemSpace(bs), false);
        assertEquals("1 3 7", items(and));

        StringBuilder reverse = new StringBuilder();
        _ItemSpace or = new _OrSpace().add(term(db, "y")).add(new BitSetItemSpace(bs));
        // A key above every revid makes previous() walk down the union of y and the bit set, where
        // 5 and 9000, present in both, appear once.
        _Cu last = _Cu.alloc().append(100000L);
        while (or.previous(last))
            reverse.append(last.longAt(0)).append(' ');
        assertEquals("9000 5 4 3", reverse.toString().trim());
    }

    @Test
    public void entitySpaceListsEachEntityOnce() throws IOException {
        _ItemSpace revs = new _EntityItemSpace(source(), _Cu.alloc(REV));
        assertEquals("2 3 8", items(revs));
        // A key just below 3, so next() lands on 3 itself.
        _Cu cu = _Cu.alloc().append(3L).decrementSuffix(0);
        assertEquals(true, revs.next(cu));
        assertEquals(3L, cu.longAt(0));
        _Cu end = _Cu.alloc().append(8L);
        // previous() from 8 gives the entity before it, 3, not 8 itself.
        assertEquals(true, revs.previous(end));
        assertEquals(3L, end.longAt(0));
    }
}
