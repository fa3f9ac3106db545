/*
 * Opens the db0 store and brings its stored schema version up to CURRENT_DBVERSION. open creates
 * the file if needed. A new store gets one DBVERSION item holding the current version. An existing
 * store goes through upgradeSchema, which reads the stored version and applies one-step upgrades
 * until it matches. If setup or upgrade throws, the handle is closed before the exception leaves
 * open, so callers get a handle only on success.
 */
package com.evbevex.fisheye.config;

import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.InfinityDbUtil;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.obfuscate.idbmbeb4c._Cu;
import com.evbevex.obfuscate.idbmbeb4c._EntityClass;
import com.evbevex.obfuscate.idbmbeb4c._ItemSpace;
import com.evbevex.obfuscate.idbmbeb4c._Schema;

import java.io.File;
import java.io.IOException;

public class DB0EAV {
    static final public _Schema SCHEMA = new _Schema(_Cu.alloc()); // the DATABASE root

    // TYPE 1 ENTITIES
    static final public _EntityClass DBVERSION = new _EntityClass(1);
    /**
     * New stores are written with this version. upgradeSchema rejects any stored version above it
     * and keeps looping until the stored version equals it.
     */
    static final public int CURRENT_DBVERSION = 2;

    // TYPE 50 ENTITIES
    static final public _EntityClass CONSTANTS = new _EntityClass(50);

    // TYPE 100 ENTITIES
    static final public _EntityClass FEUSER = new _EntityClass(100);
    static final public _EntityClass INDEX_EMAIL_TO_FEUSER = new _EntityClass(101);
    static final public _EntityClass PERSISTENT_LOGIN = new _EntityClass(102);
    static final public _EntityClass FEGROUP = new _EntityClass(103);

    // TYPE 200 ENTITIES
    static final public _EntityClass WATCH = new _EntityClass(200);
    static final public _EntityClass INDEX_REP_TO_WATCH = new _EntityClass(201);
    static final public _EntityClass INDEX_USER_TO_WATCH = new _EntityClass(202);

    // TYPE 300 ENTITIES
    static final public _EntityClass COMMIT_NOTIFICATION = new _EntityClass(300);

    public static InfinityDbHandle open(File file) throws IOException {
        boolean isNew = InfinityDbUtil.createIfNeccessary(file);
        InfinityDbHandle db = new InfinityDbHandle(file);
        // This is set only after setup or upgrade returns normally, so the finally block closes
        // the handle on any exception.
        boolean opened = false;
        try {
            if (isNew) {
                initialSetup(db);
            } else
                upgradeSchema(db);
            opened = true;
        } finally {
            if (!opened) {
                db.close();
            }
        }

        return db;
    }

    private static void upgradeSchema(InfinityDbHandle db) throws IOException {
        _Cu cu = _Cu.alloc();
        mainloop:
        while (true) {
            cu.clear();
            cu.append(DBVERSION);
            // major_ marks where the DBVERSION prefix ends, so the version number is the component
            // read at that offset.
            int major_ = cu.length();
            // If nothing is found under the DBVERSION prefix, the version cannot be read and the
            // open fails instead of guessing.
            if (!db.get().first(cu, major_)) {
                throw new IOException("could not determine current version of db0 schema");
            }
            int v = (int)cu.longAt(major_);
            if (v>CURRENT_DBVERSION) {
                throw new IOException("db version is more recent that what we support " + v);
            }
            if (v == CURRENT_DBVERSION) {
                break mainloop;
            }
            // Each pass upgrades one step and then rereads the version. For example, a stored 1
            // runs upgrade1to2 and writes 2, and the next pass breaks. A version with no upgrade
            // path makes upgradeSchemaFrom throw, which ends the loop.
            upgradeSchemaFrom(db, v);
        }
    }

    private static void upgradeSchemaFrom(InfinityDbHandle db, int v) throws IOException {
        if (v==1) {
            upgrade1to2(db.get());
            v++;
            int major_;
            _Cu cu = _Cu.alloc().append(DBVERSION);
            major_ = cu.length();
            // The version item is rewritten only after the data changes are done, and one commit
            // then covers both the deletions and the new version.
            cu.append(v);
            db.get().update(cu,major_);
            db.commit();
            Logs.APP_LOG.info("upgrade done");
        } else {
            throw new IOException("cannot upgrade from schema " + v);
        }
    }

    private static void upgrade1to2(_ItemSpace db0) throws IOException {
        Logs.APP_LOG.info("upgrading db0 from schema 1 to 2");
        _Cu cu = _Cu.alloc();
        // delete every item whose leading component has type code 2
        while (db0.next(cu)) {
            if (cu.typeAt(0) == 2) {
                db0.delete(cu);
            }
        }
    }

    private static void initialSetup(InfinityDbHandle db) throws IOException {
        _Cu cu = _Cu.alloc();
        // A fresh store holds only this version item, already current, so no upgrade runs on it at
        // a later open.
        cu.append(DBVERSION).append(CURRENT_DBVERSION);
        db.get().insert(cu);
        db.commit();
    }

}
