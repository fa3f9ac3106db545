/*
 * Opens InfinityDbHandle on a file in a temporary folder with a cache size of 100000 and a
 * callback that logs each open and close into events. The tests then write keys built by rev and
 * read them back, across a reopen or with a cursor. A key is an entity class followed by a long
 * id, so items of one class sort by id. JUnit makes a new instance for each test, so events starts
 * empty in each.
 */
package com.evbevex.fisheye.infinitydb;

import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The database handle as a repository engine opens it (data.bin in its cache folder, with a cache
 * size and a state callback): committed items and strings are read back after the handle is
 * closed and a new one opened on the file, and a cursor walks the items in order.
 */
public class InfinityDbHandleTest {
    /**
     * Entity classes used as leading key components: REVS starts the revision keys and STRINGS
     * names the string table.
     */
    private static final _EntityClass REVS = new _EntityClass(7);
    private static final _EntityClass STRINGS = new _EntityClass(8);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> events = new ArrayList<String>();

    /**
     * Every handle gets a callback on the same events list, so the handles' opens and closes are
     * recorded in order.
     */
    private InfinityDbHandle open(File file) {
        return new InfinityDbHandle(file, 100000L, new DbStateChangeCallback() {
            public void onOpen(long cacheSize) {
                events.add("open " + cacheSize);
            }

            public void onClose(long cacheSize) {
                events.add("close " + cacheSize);
            }
        });
    }

    /**
     * Allocates a new cursor on each call, so callers can hand it to insert or exists without
     * sharing it.
     */
    private static _Cu rev(long id) {
        return _Cu.alloc().append(REVS).append(id);
    }

    @Test
    public void committedDataIsReadBackAfterReopen() throws Exception {
        // The nested folders do not exist yet; opening the handle has to succeed on this path all
        // the same.
        File file = new File(tmp.getRoot(), "var/cache/rep/cache/data.bin");
        InfinityDbHandle dbh = open(file);
        for (long id : new long[] {30, 10, 20}) {
            dbh.get().insert(rev(id));
        }
        // The id returned by add is kept so the reopened file can be checked in both directions,
        // id to string and string to id.
        long id = dbh.createUniqueStringTable(STRINGS).add("src/Hello.java");
        dbh.commit();
        // Inserted after the commit and before close, so it must not survive the reopen.
        dbh.get().insert(rev(40));
        dbh.close();

        InfinityDbHandle reopened = open(file);
        _ItemSpace db = reopened.get();
        assertTrue(db.exists(rev(30)));
        assertFalse("not committed", db.exists(rev(40)));
        assertEquals("src/Hello.java", reopened.createUniqueStringTable(STRINGS).get(id));
        assertEquals(id, reopened.createUniqueStringTable(STRINGS).find("src/Hello.java"));
        reopened.close();
        // Each of the two handles reports the same cache size when it opens and when it closes.
        assertEquals("[open 100000, close 100000, open 100000, close 100000]", events.toString());
    }

    @Test
    public void cursorWalksItemsInOrder() throws Exception {
        InfinityDbHandle dbh = open(new File(tmp.getRoot(), "data.bin"));
        _ItemSpace db = dbh.get();
        for (long id : new long[] {30, 10, 20}) {
            db.insert(rev(id));
        }
        // pl is the length of a key holding only REVS; components from pl on hold the id, which
        // longAt reads.
        int pl = _Cu.alloc(REVS).length();
        _Cu cu = _Cu.alloc(REVS);
        StringBuilder walk = new StringBuilder();
        // first and next move among items sharing the first pl components of cu, yielding ids in
        // ascending order whatever the insert order, 30, 10, 20.
        assertTrue(db.first(cu, pl));
        walk.append(cu.longAt(pl));
        while (db.next(cu, pl)) {
            walk.append(' ').append(cu.longAt(pl));
        }
        assertEquals("10 20 30", walk.toString());

        // appendInfinity gives a key after every id in the class, so last from it lands on the
        // highest, 30.
        cu = _Cu.alloc(REVS).appendInfinity();
        assertTrue(db.last(cu, pl));
        assertEquals(30, cu.longAt(pl));
        assertTrue(db.previous(cu, pl));
        assertEquals(20, cu.longAt(pl));
        // setLength(pl) drops the previous id before a new one is appended. first from 20 returns
        // 20 itself, and last from 25 returns the greatest id not above it. previous from 10 finds
        // nothing below the smallest id.
        assertTrue(db.first(cu.setLength(pl).append(20L), pl));
        assertEquals("first includes the key itself", 20, cu.longAt(pl));
        assertTrue(db.last(cu.setLength(pl).append(25L), pl));
        assertEquals(20, cu.longAt(pl));
        assertFalse(db.previous(cu.setLength(pl).append(10L), pl));
        dbh.close();
    }
}
