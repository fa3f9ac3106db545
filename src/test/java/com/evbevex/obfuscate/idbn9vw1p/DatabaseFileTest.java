/*
 * Exercises the database file through InfinityDbWrapper: each test starts from a freshly created
 * empty file under a temporary folder, writes keys, and checks what survives commit, rollback,
 * close and reopen, and a file with stray bytes after its last commit. Keys are built as entity
 * class, string and long, and under() reads them back as "string:long" in key order.
 */
package com.evbevex.obfuscate.idbn9vw1p;

import com.evbevex.fisheye.infinitydb.InfinityDbWrapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The database file: keys in order, commit, rollback and reopen.
 */
public class DatabaseFileTest {
    private static final _EntityClass REVS = new _EntityClass(5);
    private static final _EntityClass OTHER = new _EntityClass(4);
    private static final _Attribute NAME = new _Attribute(1);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file;
    private InfinityDbWrapper db;

    @Before
    public void setUp() throws IOException {
        // The file sits two folders deep, so the parent folders are made before the file is
        // created.
        file = new File(tmp.getRoot(), "data/cache/idb.dat");
        file.getParentFile().mkdirs();
        // Creates the empty file and closes it at once, so the test then opens it afresh, just as
        // reopen() does.
        _n9vw1pIDB.create(file.getPath(), false).close();
        db = new InfinityDbWrapper(_n9vw1pIDB.open(file.getPath(), true, 1000000L));
    }

    @After
    public void tearDown() throws IOException {
        db.close();
    }

    /**
     * Closes without committing, so anything uncommitted at this point is gone after the reopen.
     */
    private void reopen() throws IOException {
        db.close();
        db = new InfinityDbWrapper(_n9vw1pIDB.open(file.getPath(), true, 1000000L));
    }

    /**
     * Scans the keys that extend prefix; the test relies on next(cu, pl) keeping the first pl
     * units of cu fixed and returning false after the last such key.
     */
    private List<String> under(_Cu prefix) throws IOException {
        List<String> found = new ArrayList<String>();
        _Cu cu = _Cu.alloc(prefix);
        int pl = cu.length();
        while (db.next(cu, pl))
            found.add(cu.stringAt(pl) + ":" + cu.longAt(cu.skipString(pl)));
        return found;
    }

    @Test
    public void committedKeysComeBackInOrderAfterReopen() throws IOException {
        db.insert(_Cu.alloc().append(REVS).append("b").append(2L));
        db.insert(_Cu.alloc().append(REVS).append("ab").append(1L));
        db.insert(_Cu.alloc().append(REVS).append("a").append(10L));
        db.insert(_Cu.alloc().append(REVS).append("a").append(-3L));
        db.insert(_Cu.alloc().append(OTHER).append("z").append(0L));
        db.insert(_Cu.alloc().append(REVS).append("a").append(10L));
        db.commit();
        reopen();

        // Inserted twice, a:10 is listed once; -3 sorts before 10, "a" before "ab" before "b", and
        // the OTHER key stays out.
        assertEquals("[a:-3, a:10, ab:1, b:2]", under(_Cu.alloc(REVS)).toString());
        // A key after every REVS key, so previous() lands on the last one.
        _Cu last = _Cu.alloc(REVS).appendInfinity();
        assertTrue(db.previous(last, _Cu.alloc(REVS).length()));
        assertEquals("b", last.stringAt(5));
        assertTrue(db.exists(_Cu.alloc().append(OTHER).append("z").append(0L)));
        // exists() matches whole keys only; a prefix of a stored key gives false.
        assertFalse(db.exists(_Cu.alloc().append(OTHER).append("z")));
    }

    @Test
    public void rollbackAndCloseDropUncommittedChanges() throws IOException {
        _Cu kept = _Cu.alloc().append(REVS).append("kept").append(1L);
        db.insert(kept);
        db.commit();
        db.delete(kept);
        db.insert(_Cu.alloc().append(REVS).append("new").append(2L));
        assertTrue(db.isDirty());
        // Rollback brings back the deleted kept key and drops the uncommitted new key.
        db.rollback();
        assertEquals("[kept:1]", under(_Cu.alloc(REVS)).toString());

        db.insert(_Cu.alloc().append(REVS).append("lost").append(3L));
        reopen();
        assertEquals("[kept:1]", under(_Cu.alloc(REVS)).toString());
    }

    @Test
    public void updateReplacesTheValueUnderThePrefix() throws IOException {
        _Cu cu = _Cu.alloc().append(REVS).append(7L).append(NAME);
        int pl = cu.length();
        // update() replaces whatever follows the first pl units, so after both calls only "new"
        // remains; setLength(pl) cuts cu back to the prefix between them.
        db.update(cu.append("old"), pl);
        db.update(cu.setLength(pl).append("new"), pl);
        db.commit();
        reopen();
        _Cu read = _Cu.alloc().append(REVS).append(7L).append(NAME);
        assertTrue(db.next(read, pl));
        assertEquals("new", read.stringAt(pl));
        assertFalse(db.next(read, pl));
    }

    @Test
    public void aTornLastBatchIsDroppedOnOpen() throws IOException {
        db.insert(_Cu.alloc().append(REVS).append("a").append(1L));
        db.commit();
        db.close();
        // Appends five stray bytes after the last commit, as a batch cut off mid-write would
        // leave.
        FileOutputStream out = new FileOutputStream(file, true);
        out.write(new byte[] {1, 0, 9, 0, 7});
        out.close();
        db = new InfinityDbWrapper(_n9vw1pIDB.open(file.getPath(), true, 0));
        // The reopened file still takes new commits, and a:1 survives beside b:2.
        db.insert(_Cu.alloc().append(REVS).append("b").append(2L));
        db.commit();
        reopen();
        assertEquals("[a:1, b:2]", under(_Cu.alloc(REVS)).toString());
    }
}
