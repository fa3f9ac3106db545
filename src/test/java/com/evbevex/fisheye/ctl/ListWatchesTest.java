/*
 * Writes two watches straight into a fresh data0.bin through DB0Handle, closes the file, then runs
 * ListWatches.main on it with System.out captured and compares the printed CSV. storeWatch stores
 * each watch as an entity with user and path attributes. It adds a separate INV_REP entry keyed by
 * the watch id for the repository.
 */
package com.evbevex.fisheye.ctl;

import com.evbevex.crucible.hibernate.upgrade.WatchEAV;
import com.evbevex.fisheye.config.DB0Handle;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;

/**
 * The watch listing command: one CSV row per watch stored in data0.bin.
 */
public class ListWatchesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static void storeWatch(DB0Handle db0, final long id, final String user, final String rep, final String path) {
        // The writer runs inside db0.write, and IOException from the entity calls is wrapped in
        // DbException because Writer.write declares only that.
        db0.write(new DB0Handle.Writer<Void>() {
            public Void write(InfinityDbHandle db) throws DbException {
                try {
                    EavEntityCu eav = new EavEntityCu(db.get(), WatchEAV.ENTITY, id);
                    eav.createPK();
                    eav.updateString(WatchEAV.A_USER, user);
                    eav.updateString(WatchEAV.A_PATH, path);
                    WatchEAV.INV_REP.update(db.get(), _Cu.alloc().append(id), _Cu.alloc().append(rep));
                    return null;
                } catch (IOException e) {
                    throw new DbException(e);
                }
            }
        });
    }

    @Test
    public void printsOneRowPerWatch() throws Exception {
        File data0 = new File(tmp.getRoot(), "data0.bin");
        DB0Handle db0 = new DB0Handle(data0);
        storeWatch(db0, 1, "alice", "rep1", "/src");
        storeWatch(db0, 2, "bob", "rep2", "/");
        // Closed before ListWatches reads the same file.
        db0.close();

        PrintStream out = System.out;
        ByteArrayOutputStream listing = new ByteArrayOutputStream();
        // Output is captured as UTF-8, and System.out is restored in finally even if main throws.
        System.setOut(new PrintStream(listing, true, "UTF-8"));
        try {
            ListWatches.main(new String[] {data0.getPath()});
        } finally {
            System.setOut(out);
        }
        assertEquals("User,Repository,Path\nalice,rep1,/src\nbob,rep2,/\n", listing.toString("UTF-8"));
    }
}
