/*
 * Exposes transaction control for one _TransactionalItemSpace through the _TransactionManager
 * interface by forwarding each call to that space, so this object holds no state besides the
 * reference to it.
 */
package com.evbevex.obfuscate.idbn9vw1p;

import java.io.IOException;
import java.io.PrintStream;

public class _ItemSpaceTransactionManager implements _TransactionManager {

    /**
     * The single space every method forwards to; it is set only in the constructor and never
     * reassigned here.
     */
    _TransactionalItemSpace transactionalItemSpace;

    /**
     * Package-private, so only code in this package can create a manager.
     */
    _ItemSpaceTransactionManager(_TransactionalItemSpace transactionalItemSpace) {
        this.transactionalItemSpace = transactionalItemSpace;
    }

    public _TransactionalItemSpace getTransactionalItemSpace() {
        return transactionalItemSpace;
    }

    /**
     * Returns whatever new space the wrapped space creates, while the field keeps pointing at the
     * original space.
     */
    public _TransactionalItemSpace getNewTransactionalItemSpace() throws IOException {
        return transactionalItemSpace.getNewTransactionalItemSpace();
    }

    public void begin() {
        transactionalItemSpace.begin();
    }

    public void setTransactionIsolationLevel(_TransactionIsolationLevel transactionIsolationLevel) {
        transactionalItemSpace.setTransactionIsolationLevel(transactionIsolationLevel);
    }

    public _TransactionIsolationLevel getTransactionIsolationLevel() {
        return transactionalItemSpace.getTransactionIsolationLevel();
    }

    public void commit() {
        transactionalItemSpace.commit();
    }

    public void commit(boolean onePhase) {
        transactionalItemSpace.commit();
    }

    public void rollback() {
        transactionalItemSpace.rollback();
    }

    public int getStatus() {
        return transactionalItemSpace.getStatus();
    }

    public _Transaction getTransaction() {
        return transactionalItemSpace.getTransaction();
    }

    public void resume(_Transaction transaction) {
        transactionalItemSpace.resume(transaction);
    }

    public void setRollbackOnly() throws IllegalStateException {
        transactionalItemSpace.setRollbackOnly();
    }

    public void setTransactionTimeout(int seconds) {
        transactionalItemSpace.setTransactionTimeout(seconds);
    }

    public _Transaction suspend() {
        return transactionalItemSpace.suspend();
    }

    /**
     * Disposes the wrapped space itself, not just this manager, so any other code holding that
     * space must not use it afterwards.
     */
    public void dispose() {
        getTransactionalItemSpace().dispose();
    }

    public void dumpLocks(PrintStream out) {
        transactionalItemSpace.dumpLocks(out);
    }
}
