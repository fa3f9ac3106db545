package com.evbevex.fisheye.infinitydb;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;

/**
 * Base of the caches kept in one InfinityDB file: gives access to the handle,
 * commits, and reads and writes named long values.
 */
public class InfDbCache {
    private final InfinityDbHandle dbh;

    protected InfDbCache(InfinityDbHandle dbh) {
        this.dbh = dbh;
    }

    public InfinityDbHandle getDatabase() {
        return dbh;
    }

    public void commit() throws DbException {
        try {
            dbh.commit();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * The long stored under table and key, or defaultValue when there is none.
     */
    public long getLongValue(_EntityClass table, String key, long defaultValue) throws DbException {
        _Cu cu = _Cu.alloc().append(table).append(key);
        try {
            int pl = cu.length();
            _ItemSpace db = dbh.get();
            return db.next(cu, pl) ? cu.longAt(pl) : defaultValue;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    /**
     * Replaces the long stored under table and key.
     */
    public void setLongValue(_EntityClass table, String key, long value) throws DbException {
        _Cu cu = _Cu.alloc().append(table).append(key);
        try {
            int pl = cu.length();
            cu.append(value);
            dbh.get().update(cu, pl);
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }
}
