/*
 * Builds an in-memory item space holding two tables, author to revision id and date to revision
 * id, and checks the revision ids each query yields through revids.
 */
package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.obfuscate.idbn9vw1p._Attribute;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.evbevex.obfuscate.idbn9vw1p._VolatileItemSpace;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Term, range and boolean queries evaluated over an item space.
 */
public class Query3Test {
    private static final _EntityClass AUTHOR_TO_REVID = new _EntityClass(102);
    private static final _EntityClass DATE_TO_REVID = new _EntityClass(103);

    /**
     * asItemSpace gives the query result as an item space whose items begin with a revision id;
     * revids reads them in ascending order and joins them with spaces.
     */
    private static String revids(Query3 q, _ItemSpace db) throws Exception {
        _ItemSpace result = q.asItemSpace(new Query3Params(db, null));
        StringBuilder sb = new StringBuilder();
        _Cu cu = _Cu.alloc();
        while (result.next(cu))
            sb.append(cu.longAt(0)).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void andOrNotOfTermAndRangeQueries() throws Exception {
        _VolatileItemSpace db = new _VolatileItemSpace();
        long[][] revs = {{1, 100}, {2, 200}, {3, 300}, {4, 400}};
        for (long[] r : revs) {
            // Even ids belong to amy and odd ones to bob; revision n has the date n times 100.
            db.insert(_Cu.alloc().append(AUTHOR_TO_REVID).append(r[0] % 2 == 0 ? "amy" : "bob").append(r[0]));
            db.insert(_Cu.alloc().append(DATE_TO_REVID).append(r[1]).append(r[0]));
        }
        Query3 amy = new TermQuery3(AUTHOR_TO_REVID, "amy", (_Attribute) null);
        // The range leaves out 100 and includes 400, so dates 200, 300 and 400 match, giving
        // revisions 2, 3 and 4.
        Query3 dates = new AnyLongRangeQuery3(DATE_TO_REVID, 100, false, 400, true);

        assertEquals("2 4", revids(amy, db));
        assertEquals("2 3 4", revids(dates, db));
        assertEquals("2 4", revids(new AndQuery3().addClause(amy).addClause(dates), db));
        // Taking amy's 2 and 4 out of the dated 2, 3, 4 leaves 3; the Or below adds bob's 1 and 3,
        // which covers every revision.
        assertEquals("3", revids(new AndQuery3().addClause(dates).addClause(new NotQuery3(amy)), db));
        assertEquals("1 2 3 4", revids(new OrQuery3().addClause(amy).addClause(dates)
                .addClause(new TermQuery3(AUTHOR_TO_REVID, "bob", (_Attribute) null)), db));
        // existAny is false for an author who has no items.
        assertFalse(new TermQuery3(AUTHOR_TO_REVID, "cat", (_Attribute) null).existAny(new Query3Params(db, null)));
    }
}
