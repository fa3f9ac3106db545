package com.evbevex.obfuscate.idbn9vw1p;

import java.io.IOException;

/**
 * The item locks and commits of the transactional item spaces of one
 * database. An item locked by one transactional item space cannot be locked by
 * another until the first commits or rolls back.
 */
class _ItemLockManager {
    /** Monitor guarding the locks. */
    final Object monitor = new Object();

    /** Every item locked by any transactional item space. */
    final _VolatileItemSpace lockedItems = new _VolatileItemSpace();

    private final _n9vw1pIDB idb;

    _ItemLockManager(_n9vw1pIDB idb) {
        this.idb = idb;
    }

    /**
     * Locks the first {@code length} chars of {@code cu} for {@code owner}.
     *
     * @throws IOException when another transactional item space holds the lock
     */
    void lock(_Cu cu, int length, _TransactionalItemSpace owner) throws IOException {
        if (length == 0)
            return;
        _Cu key = _Cu.alloc(cu).setLength(length);
        try {
            synchronized (monitor) {
                if (owner.locks.exists(key))
                    return;
                if (lockedItems.exists(key))
                    throw new IOException("item locked by another transaction: " + key);
                lockedItems.insert(key);
                owner.locks.insert(key);
            }
        } finally {
            key.dispose();
        }
    }

    /**
     * Applies the pending changes of {@code owner} to the database, commits
     * the database and releases the locks of {@code owner}.
     */
    void commit(boolean allLocal, _TransactionalItemSpace owner) throws IOException {
        synchronized (monitor) {
            owner.deltaItemSpace.applyTo(idb);
            idb.commit();
            owner.resetTransaction();
        }
    }

    /**
     * A new transactional item space on the database.
     */
    _TransactionalItemSpace getNewTransactionalItemSpace() throws IOException {
        return new _TransactionalItemSpace(idb);
    }
}
