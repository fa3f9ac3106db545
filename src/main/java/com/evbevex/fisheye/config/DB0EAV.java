/*
 * Opens a database file and makes sure its stored schema version matches CURRENT_DBVERSION before
 * the handle is returned. open checks whether the file was just created: a new file gets a single
 * version entry from initialSetup, and an existing one goes to upgradeSchema. upgradeSchema reads
 * the number stored under DBVERSION in a loop and calls upgradeSchemaFrom until that number equals
 * CURRENT_DBVERSION. It throws if the stored version is newer than CURRENT_DBVERSION or has no
 * upgrade path. The _EntityClass constants give each kind of record its own number within the
 * database.
 */
package com.evbevex.fisheye.config;

import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.InfinityDbUtil;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.evbevex.obfuscate.idbn9vw1p._Schema;

import java.io.File;
import java.io.IOException;

public class DB0EAV {
    public final static _Schema SCHEMA = new _Schema(_Cu.alloc());

    /**
     * Holds one entry: this entity class followed by the schema version as a long. initialSetup
     * and upgradeSchemaFrom write it, and upgradeSchema reads it.
     */
    public static final _EntityClass DBVERSION = new _EntityClass(1);
    public static final int CURRENT_DBVERSION = 2;                          // this version number


    /**
     * Each record kind is stored under its own number, so these values must stay distinct and
     * unchanged, or entries already written would no longer be found under the right constant.
     */
    public static final _EntityClass CONSTANTS = new _EntityClass(50);
    public static final _EntityClass FEUSER = new _EntityClass(100);
    public static final _EntityClass INDEX_EMAIL_TO_FEUSER = new _EntityClass(101);
    public static final _EntityClass PERSISTENT_LOGIN = new _EntityClass(102);
    public static final _EntityClass FEGROUP = new _EntityClass(103);
    public static final _EntityClass WATCH = new _EntityClass(200);
    public static final _EntityClass INDEX_REP_TO_WATCH = new _EntityClass(201);
    public static final _EntityClass INDEX_USER_TO_WATCH = new _EntityClass(202);

    public static final _EntityClass COMMIT_NOTIFICATION = new _EntityClass(300);


    /**
     * The caller receives an open handle only after setup or upgrade has succeeded, and then owns
     * it and must close it.
     */
    public static InfinityDbHandle open(File file) throws IOException {
        boolean newdb = InfinityDbUtil.createIfNeccessary(file);
        InfinityDbHandle h = new InfinityDbHandle(file);
        // If initialSetup or upgradeSchema throws, opened is still false and the finally block
        // closes the handle before the exception propagates.
        boolean opened = false;
        try {
            if (newdb) {
                initialSetup(h);
            } else {
                upgradeSchema(h);
            }
            opened = true;
        } finally {
            if (!opened) {
                h.close();
            }
        }
        return h;
    }

    private static void upgradeSchema(InfinityDbHandle h) throws IOException {
        _Cu query = _Cu.alloc();
        // The version is read again on every pass, so upgrade steps can follow one another until
        // the stored number reaches CURRENT_DBVERSION.
        while (true) {
            query.clear();
            query.append(DBVERSION);
            // cell is the position just after the DBVERSION component, which is where the stored
            // version number starts.
            int cell = query.length();

            // When first returns true, the code reads the version from query at cell. A false
            // result, meaning no version entry exists, is treated as an unreadable database.
            if (!h.get().first(query, cell)) {
                throw new IOException("could not determine current version of db0 schema");
            }
            int dbversionnumber = (int) query.longAt(cell);

            if (dbversionnumber > CURRENT_DBVERSION) {
                throw new IOException("db version is more recent that what we support " + dbversionnumber);
            }

            if (dbversionnumber == CURRENT_DBVERSION) {
                return;
            }
            upgradeSchemaFrom(h, dbversionnumber);
        }
    }

    private static void upgradeSchemaFrom(InfinityDbHandle h, int dbversionnumber) throws IOException {
        // Version 1 is the only upgradable version. A stored 1 runs upgrade1to2, writes 2 and
        // commits; on its next pass upgradeSchema reads 2 and returns.
        if (dbversionnumber == 1) {
            upgrade1to2(h.get());
            int newversion = CURRENT_DBVERSION;
            _Cu entry = _Cu.alloc().append(DBVERSION);
            int c = entry.length();
            entry.append(newversion);
            h.get().update(entry, c);
            // The commit persists the deletions and the new version together before the next read
            // in upgradeSchema.
            h.commit();
            Logs.APP_LOG.info("upgrade done");
        } else {
            throw new IOException("cannot upgrade from schema " + dbversionnumber);
        }
    }


    /**
     * Starts from an empty cursor, walks every item in the space and deletes those whose first
     * component has type code 2.
     */
    private static void upgrade1to2(_ItemSpace is) throws IOException {
        Logs.APP_LOG.info("upgrading db0 from schema 1 to 2");
        _Cu col = _Cu.alloc();
        while (is.next(col)) {
            if (col.typeAt(0) == 2) {
                is.delete(col);
            }
        }
    }


    private static void initialSetup(InfinityDbHandle h) throws IOException {
        _Cu entry = _Cu.alloc();
        // The version is appended as a long because upgradeSchema reads it back with longAt.
        entry.append(DBVERSION).append((long) CURRENT_DBVERSION);
        h.get().insert(entry);
        h.commit();
    }


}
